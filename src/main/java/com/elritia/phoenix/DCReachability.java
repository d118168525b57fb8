/*
 * Reports whether the device has a network that is up or coming up, and registers with native code
 * when constructed.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DCReachability 
{
	public DCReachability()
	{
		nativeInit();
	}
	
	private native void nativeInit();
	
	public boolean isReachable()
	{
		ConnectivityManager connectivity = (ConnectivityManager)DCCore.getInstance().getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        
        // With no active network the info is null, which counts as unreachable.
        return ( networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting() );
	}
}
