/*
 * Static helpers that read JSON values without throwing, falling back to 0 or null. Others render
 * an exception's message and stack frames as text and write it to the Android error log under a
 * module name.
 */
package com.pribetra.plugin.util;

import android.util.Log;

import org.json.JSONObject;

public final class JsonHelper {
	/**
	 * 取出指定的值，出错时返回0（不使用defaultValue）
	 */
	public static int getIntOrZero(JSONObject jsObj, String key,
			int defaultValue) {
		try {
			// A null object, a missing key or a value that cannot be read as an int all throw here
			// and end in the 0 below.
			return jsObj.getInt(key);
		} catch (Exception e) {

		}
		return 0;
	}

	public static String stackTraceToString(Exception ex) {
		StackTraceElement[] stackEles = null;

		// A null message becomes the text "null".
		String info = ex.getMessage() + ":\n";
		stackEles = ex.getStackTrace();

		int i = 0;
		for (i = 0; i < stackEles.length; i++) {
			// Each frame goes on its own line after the message header.
			info = info + stackEles[i] + "\n";
		}

		return info;

	}

	/**
	 * 取出指定的值，出错时返回null
	 */
	public static String getStringOrNull(JSONObject jsObj, String key) {
		try {
			return jsObj.getString(key);
		} catch (Exception ignore) {
			// Will return default null later.
		}
		return null;
	}

	public static void logException(Exception ex, String module) {
		Log.e("Exception",
				module + "产生了例外：" + JsonHelper.stackTraceToString(ex));
	}
}
