/*
 * Broadcast receiver that, on any intent it gets, asks the expansion downloader library to start
 * HXDownloaderService if a download is still required; a NameNotFoundException is printed and
 * otherwise ignored.
 */
package com.zalberen.wydzg.dm.obb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class HXAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,	intent, HXDownloaderService.class); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
