/*
 * Schedules local notifications as wake-up alarms that broadcast to DMNotificationsAlarmReceiver,
 * and keeps a map of the scheduled ones that is serialized to a private file after each change so
 * it can be reloaded on the next start. While the activity is resumed, a notification shown now
 * goes straight to native code; otherwise it is posted to the status bar with a tap intent that
 * opens the launch activity named in the manifest metadata. Extras from a launching or new intent
 * are held as a pending identifier and payload until processStartup hands them to native code
 * once.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DMNotifications {

	/**
	 * Reads the launch activity and icon names from manifest metadata and loads saved
	 * notifications; without metadata the icon ids stay 0 and the map starts empty.
	 */
	public DMNotifications( Context context )
	{
		trace( "DMNotifications.<init>(" + context + ")" );
		
		m_context = context;
		m_pendingNotifications = new HashMap<String, PendingNotification>();
		
		String packageName = m_context.getPackageName();
		Resources resources = m_context.getResources();
		PackageManager packageManager = context.getPackageManager();
		
		ApplicationInfo appInfo = null;
		if( packageManager != null )
		{
			try
			{
				appInfo = packageManager.getApplicationInfo( packageName, PackageManager.GET_META_DATA );
			}
			catch( Exception e ) {}
		}
		
		if( appInfo != null && appInfo.metaData != null )
		{
			m_launchActivityName = appInfo.metaData.getString( "com.elritia.phoenix.DMNotifications.LaunchActivity" );
			
			String smallIconName = appInfo.metaData.getString( "com.elritia.phoenix.DMNotifications.SmallNotificationIcon" );
			if( smallIconName == null )
				smallIconName = "ic_notification";
			// getIdentifier returns 0 when no drawable has this name.
			m_smallIconId = resources.getIdentifier( smallIconName, "drawable", packageName );
			
			String largeIconName = appInfo.metaData.getString( "com.elritia.phoenix.DMNotifications.LargeNotificationIcon" );
			if( largeIconName == null )
				largeIconName = "ic_notification_large";
			// A 0 here makes createNotificationBuilder skip the large icon.
			m_largeIconId = resources.getIdentifier( largeIconName, "drawable", packageName );
			
			// resurrect existing pending notifications
			loadPendingNotifications();
		}
	}
	
	
	/**
	 * Order matters: the map is loaded first, then saved entries are delivered or rescheduled,
	 * then the launch intent's extras are read, which also cancels that notification, and only
	 * then is the native side initialized.
	 */
	public DMNotifications( Context context, String intentAction, Bundle intentExtras )
	{
		this( context );
		processPendingNotifications();
		
		trace( "DMNotifications.<init>(" + context + ", " + intentAction + ", " + intentExtras + ")" );
		
		handleIntentExtras( intentExtras, intentAction );
		nativeInit();
	}
	
	
	/**
	 * Cancels each stored alarm and any posted notification with that tag and id 0, then empties
	 * the map and writes the empty map to the file.
	 */
	public void cancelAllNotifications()
	{
		trace( "DMNotifications.cancelAllNotifications()" );
		
		for( String notificationId : m_pendingNotifications.keySet() )
		{
			PendingIntent intent = m_pendingNotifications.get(notificationId).intent;
			getAlarmManager().cancel( intent );
			getNotificationManager().cancel( notificationId, 0 );
		}
		
		m_pendingNotifications.clear();
		
		savePendingNotifications();
	}
	
	
	/**
	 * A posted notification is cancelled and the file rewritten even when the identifier is not in
	 * the map.
	 */
	public void cancelNotification( String identifier )
	{
		trace( "DMNotifications.cancelNotification(" + identifier + ")" );
		
		if( m_pendingNotifications.containsKey(identifier) )
		{
			PendingNotification notification = m_pendingNotifications.get(identifier);
			// Entries reloaded from the file and not rescheduled have a null intent, since that
			// field is transient.
			if( notification.intent != null )
				getAlarmManager().cancel( notification.intent );
			m_pendingNotifications.remove( identifier );
		}
		
		getNotificationManager().cancel( identifier, 0 );
		
		savePendingNotifications();
	}
	
	
	/**
	 * True between resume and pause; while true, showNotificationNow delivers to native code
	 * instead of posting.
	 */
	public boolean isActive()
	{
		return m_active;
	}
	
	
	/**
	 * Treats an intent delivered to a running activity like launch extras; its payload reaches
	 * native code on the next processStartup.
	 */
	public void newIntent( Activity activity, Intent intent )
	{
		if( intent != null )
		{
			Bundle extras = intent.getExtras();
			if( extras != null )
				handleIntentExtras( extras, intent.getAction() );
		}
	}
	
	
	public void pause( Activity activity )
	{
		trace( "DMNotifications.pause(" + activity + ")" );
		
		m_active = false;
	}
	
	
	/**
	 * Delivers the identifier and payload saved by handleIntentExtras, then clears both so each is
	 * delivered only once.
	 */
	public void processStartup()
	{
		trace( "DMNotifications.processStartup()" );
		
		// check if launched from an alarm intent
		if( m_pendingIdentifier != null )
		{
			if( m_pendingUserData != null )
			{
				nativeReceiveLocalNotification( m_pendingIdentifier,
												m_pendingUserData,
												m_pendingUserData.length );
			}
			else
				nativeReceiveLocalNotification( m_pendingIdentifier, null, 0 );
			
			m_pendingIdentifier = null;
			m_pendingUserData = null;
		}
	}
	
	
	/**
	 * Marks the app active and delivers any notification that launched or reopened it.
	 */
	public void resume( Activity activity )
	{
		trace( "DMNotifications.resume(" + activity + ")" );
		
		m_active = true;
		processStartup();
	}
	
	
	/**
	 * secondsSince2001 is an absolute time counted from 2001. For example, 100 gives 1000
	 * * 978307300 = 978307300000 ms.
	 */
	public void showNotificationAtTime( String identifier, long secondsSince2001, String body, byte[] userData )
	{
		trace( "DMNotifications.showNotificationAtTime(" + identifier + ", " + secondsSince2001 + ", " + body + ", " + userData + ")" );
		
		// convert time based from 1/1/2001 at 12AM to Unix epoch from 1/1/1970
		// 11323 days or 978307200 seconds or 978307200000 milliseconds
		showNotificationAtUnixTime( identifier, 1000*(978307200L+secondsSince2001), body, userData );
	}
	
	
	/**
	 * RTC_WAKEUP fires at the given wall-clock time even if the device sleeps; scheduling the same
	 * identifier again replaces both the alarm, through the equal PendingIntent, and the stored
	 * entry.
	 */
	public void showNotificationAtUnixTime( String identifier, long unixTimeMillis, String body, byte[] userData )
	{
		trace( "DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTimeMillis + ", " + body + ", " + userData + ")" );
		
		PendingIntent pendingIntent = createAlarmIntent( identifier, body, userData );
		getAlarmManager().set( AlarmManager.RTC_WAKEUP, unixTimeMillis, pendingIntent );
		
		storeNotification( identifier, unixTimeMillis, body, userData, pendingIntent );
	}
	
	
	public void showNotificationDelayed( String identifier, long delaySeconds, String body, byte[] userData )
	{
		trace( "DMNotifications.showNotificationDelayed(" + identifier + ", " + delaySeconds + ", " + body + ", " + userData + ")" );
		
		// E.g. a 60 second delay at now = 1,000,000 ms gives a trigger time of 1,060,000 ms.
		long triggerTime = 1000*delaySeconds + System.currentTimeMillis();
		PendingIntent pendingIntent = createAlarmIntent( identifier, body, userData );
		getAlarmManager().set( AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent );
		
		storeNotification( identifier, triggerTime, body, userData, pendingIntent );
	}
	
	
	public void showNotificationNow( String identifier, String body, byte[] userData, boolean isRemoteNotification )
	{
		trace( "DMNotifications.showNotificationNow(" + identifier + ", " + body + ", " + userData + "); m_active = " + m_active );
		
		// When active, no system notification is made and body is not used.
		if( m_active == true )
		{
			if( userData != null )
				nativeReceiveLocalNotification( identifier, userData, userData.length );
			else
				nativeReceiveLocalNotification( identifier, null, 0 );
		}
		else
		{
			NotificationCompat.Builder builder = createNotificationBuilder( identifier, body, userData, isRemoteNotification );
			// Posted with the identifier as tag and id 0, the pair the cancel calls use.
			getNotificationManager().notify( identifier, 0, builder.build() );
		}
	}
	
	
	/**
	 * Builds the broadcast the alarm fires; the extras use the same keys handleIntentExtras reads,
	 * and a null identifier gives request code 0.
	 */
	private PendingIntent createAlarmIntent( String identifier, String body, byte[] userData )
	{
		trace( "DMNotifications.createAlarmIntent(" + identifier + ", " + body + ", " + userData + ")" );
		
		Intent intent = new Intent( m_context, DMNotificationsAlarmReceiver.class );
		intent.setAction( DMNotifications.ACTION_ALARM_NOTIFY );
		
		if( identifier != null )
			intent.putExtra( "com.elritia.phoenix.DMNotifications.identifier", identifier );
		if( body != null )
			intent.putExtra( "com.elritia.phoenix.DMNotifications.body", body );
		if( userData != null )
			intent.putExtra( "com.elritia.phoenix.DMNotifications.userdata", userData );
		
		// The identifier's hash is the request code, so each notification keeps an alarm of its own.
		return PendingIntent.getBroadcast( m_context, Objects.hashCode( identifier ), intent, PendingIntent.FLAG_UPDATE_CURRENT );
	}
	
	
	/**
	 * Builds the tap intent for the launch activity, with an action that records whether the
	 * notification was remote. If the class name is null or cannot be loaded, the exception is
	 * swallowed and null is returned, so the notification has no tap action. E.g. an identifier
	 * hashing to 10 gets request code 194775.
	 */
	private PendingIntent createImmediateIntent( final String identifier, final byte[] userData, boolean isRemoteNotification )
	{
		trace( "DMNotifications.createImmediateIntent(" + identifier + ", " + userData + ", " + isRemoteNotification + ")" );
		
		try
		{
			Class<?> launchActivityClass = Class.forName( m_launchActivityName );
			Intent intent = new Intent( m_context, launchActivityClass );
			intent.setAction( isRemoteNotification ? ACTION_REMOTE_NOTIFY : ACTION_LOCAL_NOTIFY );
			
			if( identifier != null )
				intent.putExtra( "com.elritia.phoenix.DMNotifications.identifier", identifier );
			if( userData != null )
				intent.putExtra( "com.elritia.phoenix.DMNotifications.userdata", userData );
			
			// Offset by the identifier's hash, so each notification's tap keeps its own extras.
			return PendingIntent.getActivity( m_context, ACTIVITY_ID_NOTIFY + Objects.hashCode( identifier ), intent, PendingIntent.FLAG_UPDATE_CURRENT );
		}
		catch( Exception e ) {}
		return null;
	}
	
	
	/**
	 * The title is the app name, which is null if the lookup fails; the message serves as both
	 * text and ticker.
	 */
	private NotificationCompat.Builder createNotificationBuilder( final String identifier, final String message, final byte[] userData, boolean isRemoteNotification )
	{
		trace( "DMNotifications.createNotificationBuilder(" + identifier + ", " + message + ", " + userData + ", " + isRemoteNotification + ")" );
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder( m_context );
		builder.setSmallIcon( m_smallIconId );
		if( m_largeIconId != 0 )
			builder.setLargeIcon( BitmapFactory.decodeResource( m_context.getResources(), m_largeIconId ) );
		
		// set title
		builder.setContentTitle( getAppName() );
		
		// set message
		builder.setContentText( message );
		builder.setTicker( message );
		
		// set content intent
		builder.setContentIntent( createImmediateIntent( identifier, userData, isRemoteNotification ) );
		
		return builder;
	}
	
	
	/**
	 * Starts from an empty map, so a missing file on first run, an unreadable file or a wrong type
	 * leaves an empty map instead of an exception.
	 */
	private void loadPendingNotifications()
	{
		m_pendingNotifications = new HashMap<String, PendingNotification>();
		
		try( FileInputStream fin = m_context.openFileInput( PENDING_FILENAME ) )
		{
			ObjectInputStream ois = new ObjectInputStream( fin );
			m_pendingNotifications = (HashMap<String, PendingNotification>)ois.readObject();
			
			ois.close();
		}
		catch( Exception e ) {}
	}
	
	
	/**
	 * Run only by the game's module, so an alarm that starts the app without the game (and its
	 * native library) just reads the file.
	 */
	private void processPendingNotifications()
	{
		// Read once, so every entry is judged against the same moment.
		long now = System.currentTimeMillis();
		
		// process notifications; iterate over a copy since expired entries are removed
		for( String notificationId : new ArrayList<String>( m_pendingNotifications.keySet() ) )
		{
			// An entry whose trigger time is past is delivered to native code now and cancelled,
			// which rewrites the file; a future one gets a fresh alarm and intent, since its
			// reloaded intent is null.
			PendingNotification notification = m_pendingNotifications.get(notificationId);
			
			// check if expired
			if( notification.triggerTime < now )
			{
				// process immediately
				if( notification.userData != null )
					nativeReceiveLocalNotification( notificationId, notification.userData, notification.userData.length );
				else
					nativeReceiveLocalNotification( notificationId, null, 0 );
				
				cancelNotification( notificationId );
			}
			else
			{
				// schedule new notification
				showNotificationAtUnixTime( notificationId, notification.triggerTime, notification.body, notification.userData );
			}
		}
	}
	
	
	/**
	 * Stores the identifier and payload for processStartup and sets m_remoteNotification only for
	 * the remote action. The cancel removes the entry and the posted notification, so an opened
	 * notification is not delivered again as past due on the next start.
	 */
	private void handleIntentExtras( Bundle intentExtras, String intentAction )
	{
		trace( "DMNotifications.handleIntentExtras(" + intentExtras + ", " + intentAction + ")" );
		
		if( intentExtras != null )
		{
			m_pendingIdentifier = intentExtras.getString( "com.elritia.phoenix.DMNotifications.identifier" );
			m_pendingUserData = intentExtras.getByteArray( "com.elritia.phoenix.DMNotifications.userdata" );
			m_remoteNotification = ACTION_REMOTE_NOTIFY.equals( intentAction );
			
			// cancel this notification
			cancelNotification( m_pendingIdentifier );
		}
	}
	
	
	/**
	 * Empty, so trace messages are discarded, though callers still build their strings.
	 */
	private static void trace( String text )
	{
	}
	
	
	/**
	 * An entry with the same identifier is replaced, and the whole map is rewritten after each
	 * store.
	 */
	private void storeNotification( String identifier, long triggerTime, String body, byte[] userData, PendingIntent pendingIntent )
	{
		trace( "DMNotifications.storeNotification(" + identifier + ", " + body + ", " + userData + ", " + pendingIntent + ")" );
		
		PendingNotification notification = new PendingNotification();
		notification.triggerTime = triggerTime;
		notification.body = body;
		notification.userData = userData;
		notification.intent = pendingIntent;
		
		m_pendingNotifications.put( identifier, notification );
		savePendingNotifications();
	}
	
	
	/**
	 * MODE_PRIVATE overwrites the file with the whole map; the transient intents are not written,
	 * and any error is ignored.
	 */
	private void savePendingNotifications()
	{
		try
		{
			FileOutputStream fout = m_context.openFileOutput( PENDING_FILENAME, Context.MODE_PRIVATE );
			ObjectOutputStream oos = new ObjectOutputStream( fout );
			oos.writeObject( m_pendingNotifications );
			oos.close();
			fout.close();
		}
		catch( Exception e ) {}
	}
	
	
	
	
	
	
	/**
	 * Returns the manifest label, replaced by the com.elritia.phoenix.AppNameFull metadata value
	 * when present, or null if the lookup throws.
	 */
	private String getAppName()
	{
		String applicationName = null;
		
		try
		{
			PackageManager packageManager = m_context.getPackageManager();
			if( packageManager != null )
			{
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo( m_context.getPackageName(), PackageManager.GET_META_DATA );
				applicationName = (String)packageManager.getApplicationLabel( applicationInfo );
				
				// a <meta-data> entry, if present, overrides the application label
				Bundle metaData = applicationInfo.metaData;
				if( metaData != null )
				{
					String fullName = metaData.getString( "com.elritia.phoenix.AppNameFull" );
					if( fullName != null )
						applicationName = fullName;
				}
			}
		}
		catch( Exception e ) {}
		
		return applicationName;
	}
	
	
	private NotificationManager getNotificationManager()
	{
		return (NotificationManager)m_context.getSystemService( Context.NOTIFICATION_SERVICE );
	}
	
	
	private AlarmManager getAlarmManager()
	{
		return (AlarmManager)m_context.getSystemService( Context.ALARM_SERVICE );
	}
	
	
	
	
	
	
	// request code of the launch activity intent
	public static final int ACTIVITY_ID_NOTIFY = 194765;
	
	// pending notifications
	public static final String PENDING_FILENAME = "pending.not";
	
	// intent actions
	public static final String ACTION_ALARM_NOTIFY = "com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY";
	/**
	 * Action on the tap intent of a local notification.
	 */
	public static final String ACTION_LOCAL_NOTIFY = "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY";
	/**
	 * Action on the tap intent of a remote notification; handleIntentExtras compares against it.
	 */
	public static final String ACTION_REMOTE_NOTIFY = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";

	// native methods
	private native void nativeInit();
	/**
	 * length is userData.length, or 0 when userData is null.
	 */
	private native void nativeReceiveLocalNotification( String identifier, byte[] userData, int length );

	// internal variables
	private Map<String, PendingNotification> m_pendingNotifications = null;
	private Context m_context = null;
	private int m_smallIconId = 0;
	private int m_largeIconId = 0;
	/**
	 * Class name from metadata; null when the entry is absent.
	 */
	private String m_launchActivityName = null;
	/**
	 * Set from intent extras and cleared by processStartup after delivery.
	 */
	private String m_pendingIdentifier = null;
	private byte[] m_pendingUserData = null;
	private boolean m_remoteNotification = false;
	private boolean m_active = false;
	
	
	
	
	
	
	/**
	 * Written to the pending file; the intent is transient, so it is null after loading until the
	 * entry is scheduled again.
	 */
	private static class PendingNotification implements Serializable
	{
		/**
		 * Absolute trigger time in Unix milliseconds.
		 */
		public long triggerTime = 0;
		public String body = null;
		public byte[] userData = null;
		public transient PendingIntent intent = null;
	}
}
