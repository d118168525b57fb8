/*
 * Implements DCLicensing by handing itself to a checker built from com.a.a.u classes, while its
 * two a(...) methods set status from the codes they receive. The constructor arms the base-class
 * retry, so update() calls checkLicense() 5000 ms later even if init() found no key.
 * getLicenseStatus() gives callers the LicenseResponse ordinal.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.provider.Settings;

import com.a.a.u.n;

public class DCLicensingGoogle extends DCLicensing implements com.a.a.u.g
{
	private static final byte[] SALT = new byte[] {};
	
	private com.a.a.u.f		checker;
	private LicenseResponse	status;
	private int		errorCount;
	
	public DCLicensingGoogle()
	{
		super();
		
		checker = null;
		// Ordinal 5 is what getLicenseStatus() returns until a callback changes it.
		status = LicenseResponse.CHECK_IN_PROGRESS;	
		errorCount = 0;
		recordCheckTime();
	}
	
	private native String getGoogleValue();
	private boolean isPirated()
	{
		return false;
	}
	
	public String getPublicKey()
	{
		return getGoogleValue();
	}

	public byte[] getSalt()
	{
		return SALT;
	}
	
	@Override
	public void init()
	{
		PhoenixApplication activity = DCCore.getInstance().getApplication();
		
		String publicKey = getPublicKey();
		// With no key nothing is built and checker stays null, so later checks go to a(5) and
		// status becomes BAD_PUBLIC_KEY.
		if (publicKey != null)
		{
			String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			byte[] salt = getSalt();		
			
			com.a.a.u.a obfuscator = new com.a.a.u.a(salt, activity.getPackageName(), deviceId);
			n policy = new n(activity, obfuscator);
			
			checker = new com.a.a.u.f( activity, policy, publicKey );
			
			checkLicense();
		}
	}

	@Override
	public void a(int reason) 
	{
		// Codes outside 1 to 6 leave status unchanged.
		switch(reason)
		{		
			case 1: status = LicenseResponse.BAD_PACKAGE_NAME;
				break;
			
			case 2: status = LicenseResponse.BAD_UID;
				break;
				
			case 3: status = LicenseResponse.NOT_MARKET_MANAGED;
				break;
				
			case 4: status = LicenseResponse.CHECK_IN_PROGRESS;
				break;
				
			case 5: status = LicenseResponse.BAD_PUBLIC_KEY;
				break;						
				
			case 6: status = LicenseResponse.BAD_PERMISSION;
				break;
		
			default:
				break;
		}
	}

	@Override
	public void a(int reply, int reason) 
	{	
		// The native result, not reply, decides the outcome; 2 means licensed.
		int status = nativePlip(reply, reason);
		switch (status)
		{			
			case 2: 				
			{
				if(isPirated())
					this.status = LicenseResponse.NOT_LICENSED_PIRATE;
				else
					this.status = LicenseResponse.LICENSED;
			}				
				break;
				
			default:
				{			
					// Retry a few times before giving up
					errorCount++;
					
					// The fifth failure sets NOT_LICENSED; earlier ones re-arm the retry through
					// recordCheckTime(), which update() acts on 5000 ms later.
					if (errorCount == 5)
						this.status = LicenseResponse.NOT_LICENSED;
					else 
						recordCheckTime();
				}
				break;
		}
	}

	@Override
	public void onResume(Activity activity) 
	{
		if (checker != null)
			checker.a();
	}
	
	@Override
	public int getLicenseStatus() 
	{
		return status.ordinal();
	}	

	@Override	
	public void checkLicense()
	{
		if (checker != null)
			checker.a(this);
		else 
			a(5);
	}	
}
