/*
 * Supplies the three values the DownloaderService base asks its subclass for: the licensing public
 * key, a salt, and the alarm receiver's class name.
 */
package com.zalberen.wydzg.dm.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The expansion-file download service named by HXDownloaderActivity and HXAlarmReceiver.
 */
public class HXDownloaderService extends DownloaderService {
	/**
	 * The app's base64 licensing public key (Play Console, "Monetization setup") is the app's to
	 * fill in here. None is made up, so it stays empty until then.
	 */
	private static final String BASE64_PUBLIC_KEY = "";

	/** Any 20 bytes; they salt the licence answer the downloader caches. */
	private static final byte[] SALT = new byte[] { 17, -83, 5, 92, -61, 40, 7, -118, 33, -9, 71, -2, 108, -47, 26, 3, -99, 58, 12, -76 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	/**
	 * The same array is returned on every call, so a caller that writes to it changes the salt for
	 * all later calls.
	 */
	@Override
	public byte[] getSALT() {
		return SALT;
	}

	/**
	 * The name is taken from the class itself, so renaming HXAlarmReceiver keeps this value in
	 * step.
	 */
	@Override
	public String getAlarmReceiverClassName() {
		return HXAlarmReceiver.class.getName();
	}
}
