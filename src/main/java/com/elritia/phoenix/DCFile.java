/*
 * Sets up the native file layer. It passes in the asset manager, the APK path as asset root and a
 * save folder under the app data directory as storage, then registers pack files. Setup errors are
 * swallowed, so later native paths may stay unset.
 */
package com.elritia.phoenix;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;

public class DCFile
{
	/**
	 * Constructor
	 */
	public DCFile()
	{
		nativeInit(DCCore.getInstance().getApplication().getAssets());
		
		initialise();
	}

	private void initialise()
	{
		try
		{
			PhoenixApplication application = DCCore.getInstance().getApplication();

			// Get app info
			String packageName = application.getPackageName();
			PackageManager packageManager = application.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);

			// Initialise the asset path
			nativeSetAssetPath(appInfo.sourceDir);

			// Initialise the storage path and make save folder
			String savePath = appInfo.dataDir + "/save";

			try
			{
				// A failed mkdir, for example when the folder already exists, is ignored.
				new File(savePath).mkdir();
			}
			catch (Exception e)
			{
			}

			registerPackFiles();

			nativeSetStoragePath(savePath);
		}
		catch (Exception e)
		{
		}
	}

	public void registerPackFiles()
	{
		// Clearing first lets registration run again without duplicate packs; subclass extras are
		// registered before the core pack.
		nativeUnregisterPackFiles();

		registerExtraPackFiles();

		// Register the core pack
		nativeRegisterPackFile("packres-android_core.png", true);
	}

	/**
	 * Empty hook for subclasses, which can call nativeRegisterPackFile.
	 */
	public void registerExtraPackFiles()
	{
	}

	/* Native functions */
	private native void nativeInit(AssetManager assetManager);
	private native void nativeSetAssetPath(String path);
	private native void nativeSetStoragePath(String path);
	private native void nativeUnregisterPackFiles();
	protected native void nativeRegisterPackFile(String path, boolean core);
}
