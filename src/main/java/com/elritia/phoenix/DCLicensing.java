/*
 * Base for a license check driven by the app lifecycle with a single timed retry:
 * recordCheckTime() arms it, and update() calls checkLicense() once 5000 ms have passed.
 */
package com.elritia.phoenix;

import android.app.Activity;

public abstract class DCLicensing
{		
	private long		lastCheckTime = 0L;
	
	public void init()
	{
	}
	
	public void onResume(Activity activity)
	{
		
	}
	
	public void update()
	{
		retryIfStale();
	}
	
	public void destroy(Activity activity)
	{
	}
	
	public abstract int getLicenseStatus();
	
	protected void recordCheckTime()
	{												
		lastCheckTime = System.currentTimeMillis();
	}
	
	protected abstract void checkLicense();
	
	public void retryIfStale()
	{
		// 0 means no retry is armed; it is cleared before checkLicense() so each recording causes
		// at most one retry.
		if (lastCheckTime == 0)
			return;
		
		if ((System.currentTimeMillis() - lastCheckTime) >= 5000)
		{
			lastCheckTime = 0;
			checkLicense();
		}			
	}
	
	protected enum LicenseResponse
	{
		NOT_LICENSED,
		BAD_PACKAGE_NAME,
		BAD_UID,
		LICENSED,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		BAD_PUBLIC_KEY,
		BAD_PERMISSION,
		NOT_LICENSED_PIRATE,
	};

	protected native int nativePlip(int reply, int reason);
}
