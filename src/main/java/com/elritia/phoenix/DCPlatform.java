/*
 * Collects device facts for native code and tracks screen orientation. Construction sends the
 * model, a per-install id and the OS version to native code once. surfaceChanged() must be called
 * with each new surface size to refresh rotation and orientation, which the getters then report.
 * Other methods read the locale, compute the physical screen diagonal and open links in another
 * app.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.UUID;

public class DCPlatform 
{
	public static enum Orientation
    {
        PORTRAIT,
        PORTRAIT_FLIPPED,
        LANDSCAPE_LEFT,
        LANDSCAPE_RIGHT,
    };
    
	/**
	 * Raw Surface.ROTATION_* value from the display, returned unchanged by
	 * getRelativeOrientation().
	 */
	private int rotation;
    private Orientation orientation;
	
	public DCPlatform()
	{
        rotation = android.view.Surface.ROTATION_0;
		orientation = Orientation.PORTRAIT;
        
		registerDevice();
	}
	
	private void registerDevice()
	{
		// Any failure, such as a missing DCCore or missing preferences, skips nativeInit()
		// entirely, so native code then gets no device info.
		try
		{
	        String manufacturerModel = Build.MANUFACTURER + " " + Build.MODEL;
	        String productSanitized = manufacturerModel.replaceAll("", "");
	
	        DCCore dcCore = DCCore.getInstance();
	        SharedPreferences preferences = dcCore.getSharedPreferences();
	        
	        String uuid = preferences.getString("UUID", "");
	        
	        // The id is created once and kept in preferences, so it stays the same across launches
	        // until the app's data is cleared.
	        if ( uuid.isEmpty() )
	        {
	        	// create unique ID
	        	uuid = UUID.randomUUID().toString();
	        	
	        	SharedPreferences.Editor editor = preferences.edit();
	        	editor.putString("UUID", uuid);
	        	// commit() writes synchronously, before the id is passed on.
	        	editor.commit();
	        }
	        
	        nativeInit(manufacturerModel, productSanitized, uuid, Build.VERSION.RELEASE);
		}
		catch (Exception e)
		{
			// something went wrong so bail quietly ...
		}
	}
	
	public void disableAdvertisingID()
	{
		nativeDisableAdvertisingID();
	}
	
	private native void nativeDisableAdvertisingID();
	
	public void enableAdvertisingID( String advertisingIDToken )
	{
		nativeEnableAdvertisingID(advertisingIDToken);
	}
	
	private native void nativeEnableAdvertisingID( String advertisingIDToken );
	
	private native void nativeInit(String productModel, String productModelSanitized, String uuid, String osVersion);
    
	public String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
	
	public String getLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}
    
	public int getOrientation()
	{
		// Orientation ordinal: 0 portrait, 1 portrait flipped, 2 landscape left, 3 landscape
		// right.
		return orientation.ordinal();
	}
	
	public int getRelativeOrientation()
	{
	    return rotation;
	}
    
	public float getScreenSize()
	{
	    DisplayMetrics dm = DCCore.getInstance().getActivity().getResources().getDisplayMetrics();
	    
	    // Pixels divided by dots per inch gives each side in inches; for example 1080 by 1920
	    // pixels at 420 dpi gives about 2.57 and 4.57 inches, so the diagonal is about 5.25.
	    float x = dm.widthPixels / dm.xdpi;
	    float y = dm.heightPixels / dm.ydpi;
	    
	    return (float)Math.sqrt((x * x) + (y * y));
	}
	
	public void gotoURL( String urlString )
	{
		try
		{
			if ( !urlString.contains("://") && !urlString.contains("mailto:") )
			{
				urlString = "http://" + urlString;
			}
			
			DCCore dcCore = DCCore.getInstance();
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			// A null URL, a missing activity or no app able to open the link raises an exception
			// that the catch below swallows.
			dcCore.getActivity().startActivity(intent);
		}
		catch (Exception e)
		{
			// something's wrong with the url so do nothing.
		}
	}
	
	public void surfaceChanged(int width, int height)
	{
        DCCore dcCore = DCCore.getInstance();
        
		WindowManager windowManager = (WindowManager)dcCore.getApplication().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		rotation = display.getRotation();
		
		// A square surface falls into the portrait branch.
		if (width > height)
		{
			// This default is kept for any rotation value outside the four cases.
			orientation = Orientation.LANDSCAPE_LEFT;
			
			switch(rotation)
			{
				case android.view.Surface.ROTATION_0:		orientation = Orientation.LANDSCAPE_LEFT;	break;
				case android.view.Surface.ROTATION_90:		orientation = Orientation.LANDSCAPE_RIGHT;	break;
				case android.view.Surface.ROTATION_180:		orientation = Orientation.LANDSCAPE_RIGHT;	break;
				case android.view.Surface.ROTATION_270:		orientation = Orientation.LANDSCAPE_LEFT;	break;
			}
		}	
		else
		{
			orientation = Orientation.PORTRAIT;
			
			switch(rotation)
			{
				case android.view.Surface.ROTATION_0:		orientation = Orientation.PORTRAIT;			break;
				case android.view.Surface.ROTATION_90:		orientation = Orientation.PORTRAIT_FLIPPED;	break;
				case android.view.Surface.ROTATION_180:		orientation = Orientation.PORTRAIT_FLIPPED;	break;
				case android.view.Surface.ROTATION_270:		orientation = Orientation.PORTRAIT;			break;
			}
		}
	}
}
