/*
 * Supplies device ids from two fallbacks. all() returns a new array with ANDROID_ID first and the
 * build serial second. Each getId either returns a usable value or throws IdUnavailableException,
 * so a caller can move on to the next source.
 */
package com.pribetra.plugin.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.pribetra.plugin.exception.IdUnavailableException;

/**
 * A source of the device id.
 */
public abstract class IdSource {

	public abstract String getId(Context context) throws IdUnavailableException;

	/**
	 * The sources in the order they are tried: Settings.Secure.ANDROID_ID, then the build serial.
	 */
	public static IdSource[] all() {
		return new IdSource[] {
			new IdSource() {
				public String getId(Context context) throws IdUnavailableException {
					return known(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
				}
			},
			new IdSource() {
				public String getId(Context context) throws IdUnavailableException {
					return known(Build.SERIAL);
				}
			}
		};
	}

	/**
	 * Null, empty and Build.UNKNOWN all count as no id; a serial reported as Build.UNKNOWN throws,
	 * just as a missing one does.
	 */
	private static String known(String id) throws IdUnavailableException {
		if (id == null || id.length() == 0 || Build.UNKNOWN.equals(id)) {
			throw new IdUnavailableException();
		}
		return id;
	}
}
