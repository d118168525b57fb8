package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleRemoteNotifications {
	
	/**
	 * Unlocked lazy creation; volatile only makes the reference visible across threads.
	 */
	private static volatile GoogleRemoteNotifications instance = null;
	
	private com.a.a.r.a gcmClient = null;	
	private String registrationId = null;
	
	public static GoogleRemoteNotifications getInstance(){
		if(instance == null){
			instance = new GoogleRemoteNotifications();
		}
		
		return instance;
	}
	
	private GoogleRemoteNotifications() {
		if (isPlayServicesAvailable()) {
			this.gcmClient = com.a.a.r.a.a(DCCore.getInstance().getActivity());
			// If we have not stored the registration id for the current version code then request one
			if (this.getStoredRegistrationId().isEmpty()) {
				this.registerInBackground();
			}
		}
	}
	
	private void registerInBackground() {
		DCCore.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				(new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {	
						try {
							final String senderId = getSenderId();
							
							// Remember the registration id so saveRegistrationId can pass it to the native code later.
							GoogleRemoteNotifications.this.registrationId = gcmClient.a(senderId);
						} catch (Exception e) {
							
						}
						return null;
					}
				}).execute();
			}
		});
	}
	
	private boolean isPlayServicesAvailable() {
		return com.google.android.gms.common.f.a(DCCore.getInstance().getApplication()) == ConnectionResult.SUCCESS;
	}
	
	private String getSenderId() {
		// Required if requesting a Registration ID
    	Bundle metadata = DCCore.getInstance().getMetadataBundle();
    	if (metadata == null) {
    		// getString below may still return null if the key is absent.
    		return "";
    	}
    	
        return metadata.getString("com.elritia.phoenix.GoogleRemoteNotifications.SenderID");
	}
	
	private String getStoredRegistrationId() {
		final SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
		
		// Check if we have stored a build id that is different to the current build id
		// If we have then we are running a different version of the application so we should
		// discard the existing GCM Registration ID
		if (prefs.getInt("CurrentVersionCode", Integer.MIN_VALUE) != getAppVersionCode()) {
			return "";
		}
		
		return prefs.getString("GCMRegistrationID", "");
	}
	
	private int getAppVersionCode() {
		int versionCode = Integer.MIN_VALUE;
		
		try {
			Activity activity = DCCore.getInstance().getActivity();
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			
		}
		
		return versionCode;
	}
	
	private native void nativeProcessRegistrationID(String registrationId);
	
	public void saveRegistrationId() {
		if (this.registrationId != null) {
			// Store the ids in our app preferences.
			final SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("CurrentVersionCode", getAppVersionCode());
			editor.putString("GCMRegistrationID", this.registrationId);
			// Committed synchronously before native code is told about the id.
			editor.commit();
			
			// Pass the GCM Registration ID to the native code
			this.nativeProcessRegistrationID(this.registrationId);
			
			// Clear the stored registration ID. We will get the ID from preferences in future.
			this.registrationId = null;
		}
	}
}
