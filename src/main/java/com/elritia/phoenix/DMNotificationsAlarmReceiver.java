/*
 * Handles a fired notification alarm. Any of the three extras may be missing and then arrives as
 * null. Without a running game module, a new DMNotifications is built on the receiver's context,
 * so the alarm is handled even when the game is not running.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that DMNotifications sets and shows their notifications.
 */
public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		String identifier = intent.getStringExtra( "com.elritia.phoenix.DMNotifications.identifier" );
		String body = intent.getStringExtra( "com.elritia.phoenix.DMNotifications.body" );
		byte[] userData = intent.getByteArrayExtra( "com.elritia.phoenix.DMNotifications.userdata" );
		
		// The running game's module sends it to native while active, else to the status bar
		DCCore core = DCCore.getInstance();
		DMNotifications notifications = core != null ? core.getDMNotifications() : null;
		if( notifications == null )
			notifications = new DMNotifications( context );
		
		// The alarm has fired, so its stored entry is dropped before the notification shows
		notifications.cancelNotification( identifier );
		notifications.showNotificationNow( identifier, body, userData, false );
	}
}
