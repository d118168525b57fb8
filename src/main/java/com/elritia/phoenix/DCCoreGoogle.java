/*
 * Adds the Google build's pieces to the core lifecycle: licensing, a scoring client, a pack-file
 * registry as file module, the store, expansion downloads and an advertising ID lookup. Each
 * override also runs the base version, in a set order. While an expansion download is pending, the
 * per-frame update reports its progress to native instead of running the base update.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import java.io.IOException;

public class DCCoreGoogle extends DCCore
{
	/* Native functions */
	private native void nativeUpdateDownload(int state, long completedBytes, long totalBytes, float percent, long averageSpeedBytesPerMs);

	/** Constructor */
	public DCCoreGoogle(Activity activity, Bundle bundle)
	{
		super(activity, bundle);
	}

	@Override
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		// The store sees the activity result before social services and Facebook do in the base
		// class.
		if (DDStoreGoogle.getInstance() != null)
			DDStoreGoogle.getInstance().activityResult(requestCode, resultCode, data);

		super.activityResult(requestCode, resultCode, data);
	}

	/**
	 * Build modules we want early (like before the gl thread exists)
	 */
	@Override 
	public void buildEarlyModules()
	{
		super.buildEarlyModules();

		if (licensing == null)
			licensing = new DCLicensingGoogle();

		if (socialServices == null)
			socialServices = new ScoringClient();
	}

	@Override
	public void buildModules()
	{
		// Setting this first makes the base null check skip creating a plain DCFile.
		if (file == null)
			file = new PackFileRegistry();

		super.buildModules();
	}

	@Override
	public void destroy(Activity activity)
	{
		super.destroy(activity);

		// Shutdown expansion file manager
		ExpansionFileManager efm = ExpansionFileManager.getInstance();

		if (efm != null)
			efm.disconnect();
	}

	/**
	 * licensing is created in buildEarlyModules, which must have run before this.
	 */
	@Override
	public void finishInitialisation()
	{
		// Get google play expansion file manager started
		ExpansionFileManager.initialize(getActivity());

		// Setup DD store client
		DDStoreGoogle.createInstance();

		// Init licensing
		licensing.init();

		// Look up the advertising ID in the background
		fetchAdvertisingId();

		// Carry on in base class
		super.finishInitialisation();
	}

	@Override
	public String getPlatformName()
	{
		return "Google";
	}

	@Override
	public void resume(Activity activity)
	{
		// The expansion manager connects only after the base resume has notified the modules and
		// native code.
		super.resume(activity);

		// Connect the expansion file manager
		ExpansionFileManager efm = ExpansionFileManager.getInstance();

		if (efm != null)
			efm.connect();
	}

	@Override
	public void update()
	{
		// Store update
		DDStoreGoogle store = DDStoreGoogle.getInstance();
		if (store != null)
			store.update();

		GoogleRemoteNotifications.getInstance().saveRegistrationId();

		ExpansionFileManager efm = ExpansionFileManager.getInstance();

		// Do expansion file update?
		if (efm != null && efm.needsDownload())
		{
			// Without progress info, native gets zero of one byte at zero percent; otherwise the
			// info fields supply completed bytes, total bytes, percent and average speed in that
			// order.
			DownloadProgressInfo info = efm.getProgressInfo();
			if (info != null)
				nativeUpdateDownload(efm.getDownloadState(), info.b, info.a, info.d, info.c);
			else
				nativeUpdateDownload(efm.getDownloadState(), 0, 1, 0.0f, 0L);
		}
		else
		{
			// Native update, Facebook update and error report flushing run only when no download
			// is pending.
			super.update();
		}
	}

	/**
	 * The lookup blocks on Google Play services, so it runs on a new thread and posts its result
	 * to the UI thread.
	 */
	private void fetchAdvertisingId()
	{
		Runnable lookup = new Runnable()
		{
			@Override
			public void run()
			{
				final DCPlatform platform = getDCPlatform();

				final Runnable disableAdvertising = new Runnable()
				{
					@Override
					public void run()
					{
						platform.disableAdvertisingID();
					}
				};

				com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = null;
				try
				{
					adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
				}
				catch (IOException | com.google.android.gms.common.e | com.google.android.gms.common.d e)
				{
					// A failed lookup disables the advertising ID, the same as limited tracking.
					runOnUiThread(disableAdvertising);
					return;
				}

				final String advertisingId = adInfo.getId();
				final boolean limitTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
				// The ID is passed to the platform only when the user has not limited ad tracking.
				if (!limitTrackingEnabled)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							platform.enableAdvertisingID(advertisingId);
						}
					});
				}
				else
				{
					runOnUiThread(disableAdvertising);
				}
			}
		};
 
		new Thread(lookup).start();
	}
}
