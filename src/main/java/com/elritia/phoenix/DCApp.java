/*
 * Gathers the app's label, an optional full name from manifest metadata, the version name and the
 * package name, and remembers the version first installed, then passes all four to native code
 * once during construction. Values come from the DCCore singleton's application, metadata bundle
 * and shared preferences, so the core must exist first; the getters return the cached strings,
 * which stay null if setup fails.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DCApp
{
	private String appName = null;
	private String appFullName = null;
	private String currentVersion = null;
	private String firstVersion = null;
	private String packageName = null;

	/**
	 * Constructor
	 */
	public DCApp()
	{
		initialise();
	}

	private void initialise()
	{
		try
		{
			DCCore core = DCCore.getInstance();
			// Without a core, every field stays null and native code is never told.
			if (core == null)
				return;

			PhoenixApplication application = core.getApplication();
			Bundle metadataBundle = core.getMetadataBundle();

			packageName = application.getPackageName();

			Context context = application.getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			appName = (String)packageManager.getApplicationLabel(applicationInfo);
			// The full name falls back to the label when there is no metadata bundle or no
			// AppNameFull key.
			if (metadataBundle != null)
			{
				appFullName = metadataBundle.getString("com.elritia.phoenix.AppNameFull");
				if (appFullName == null)
					appFullName = appName;
			}
			else
			{
				appFullName = appName;
			}

			currentVersion = packageInfo.versionName;

			// Finally, look up the first version
			SharedPreferences preferences = core.getSharedPreferences();
			// An empty string means no first version is stored yet; e.g. a first run at 1.2 stores
			// 1.2, and after an upgrade to 1.3 firstVersion stays 1.2.
			firstVersion = preferences.getString("FirstVersion", "");
			if (firstVersion.isEmpty())
			{
				firstVersion = currentVersion;

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("FirstVersion", firstVersion);
				editor.commit();
			}

			// Reached only if every lookup above succeeded; any exception skips this call and
			// leaves the remaining fields null.
			nativeInit(appName, currentVersion, firstVersion, packageName);
		}
		catch (Exception e)
		{
		}
	}

	/* Native functions */
	private native void nativeInit(String appName, String currentVersion, String firstVersion, String packageName);

	/**
	 * @return Application full name
	 */
	public String getAppFullName()
	{
		return appFullName;
	}

	/**
	 * @return Application name
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @return Current version of the app
	 */
	public String getCurrentVersion()
	{
		return currentVersion;
	}

	/**
	 * @return First version of the app
	 */
	public String getFirstVersion()
	{
		return firstVersion;
	}

	/**
	 * @return App's package name
	 */
	public String getPackageName()
	{
		return packageName;
	}

	/**
	 * Terminate and close app
	 */
	public void terminate()
	{
		DCCore.getInstance().close();
	}
}
