/*
 * On each alarm broadcast, passes the context, the intent and FileDownloaderService's class to a
 * static call in the expansion downloader package, ignoring any exception it throws.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			com.google.android.vending.expansion.downloader.b.a(context, intent, FileDownloaderService.class);
		} catch (Exception e) {
		}
	}

}
