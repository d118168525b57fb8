/*
 * Forwards activity lifecycle calls and back presses to a list of ad providers in registration
 * order. The constructor loads a fixed set of provider classes by name, and any class that fails
 * to load is logged and left out.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.util.Log;

import com.elritia.phoenix.ads.Provider;

import java.util.ArrayList;
import java.util.List;

public class DMAdvertising {

	/**
	 * Returns true as soon as one provider handles the back press; later providers are not asked.
	 */
	public boolean backPressed()
	{
		boolean result = false;
		
		for( Provider provider : providers )
		{
			if( provider.backPressed() )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	public void destroy( Activity activity )
	{
		for( Provider provider : providers )
			provider.destroy( activity );
	}
	
	
	public void pause( Activity activity )
	{
		for( Provider provider : providers )
			provider.pause( activity );
	}
	
	
	/**
	 * Adds the provider unless an equal one is already listed.
	 */
	public void registerProvider( Provider provider )
	{
		if( providers.contains( provider ) == false )
			providers.add( provider );
	}
	
	
	/**
	 * The class needs a public no-argument constructor and must implement Provider; any failure is
	 * logged and the list stays unchanged.
	 */
	public void registerProvider( String providerClassName )
	{
		try
		{
			Class<?> clazz = Class.forName( providerClassName );
			Provider provider = (Provider) clazz.getConstructor().newInstance();
			registerProvider( provider );
		}
		catch(Exception e)
		{
			Log.e( "Phoenix", "Failed to register advertising provider'" + providerClassName + "'. (" + e.getMessage() + ")" );
			e.printStackTrace();
		}
	}
	
	
	public void resume( Activity activity )
	{
		for( Provider provider : providers )
			provider.resume( activity );
	}
	
	
	public void start( Activity activity )
	{
		for( Provider provider : providers )
			provider.start( activity );
	}
	
	
	public void stop( Activity activity )
	{
		for( Provider provider : providers )
			provider.stop( activity );
	}
	
	
	public void update( Activity activity )
	{
		for( Provider provider : providers )
			provider.update( activity );
	}
	
	
	/**
	 * Providers register in this order, which sets the order of every forwarded call.
	 */
	public DMAdvertising()
	{
		providers = new ArrayList<Provider>();
		
		registerProvider( "com.elritia.phoenix.ads.AdColonyProvider" );
		registerProvider( "com.elritia.phoenix.ads.ChartboostProvider" );
		registerProvider( "com.elritia.phoenix.ads.VungleProvider" );
		registerProvider( "com.elritia.phoenix.ads.AdXProvider" );
		registerProvider( "com.elritia.phoenix.ads.FlurryProvider" );
		registerProvider( "com.elritia.phoenix.ads.AmazonProvider" );
	}
	
	
	
	
	
	
	private List<Provider> providers = null;
}
