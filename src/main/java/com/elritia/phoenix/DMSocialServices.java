/*
 * Default, do-nothing social services. The core calls the lifecycle and result hooks without
 * checking for a subclass. The empty strings and false results here are what native code sees when
 * no service is present.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the platform's social services, called by the core for activity results and lifecycle.
 * On its own it offers no scoring service: never signed in, and sign-in does nothing. A platform
 * subclass (ScoringClient) overrides the scoring calls and reports sign-in changes to native code.
 */
public class DMSocialServices
{
	/* Native functions, for subclasses to report sign-in changes */
	protected native void nativeScoringSignedIn();
	protected native void nativeScoringSignedOut();

	/**
	 * Results of screens a service starts come back here with their request code; the base has
	 * none and ignores them.
	 */
	public void activityResult(int requestCode, int resultCode, Intent intent)
	{
	}


	public void destroy(Activity activity)
	{
	}


	public void pause(Activity activity)
	{
	}


	public void resume(Activity activity)
	{
	}


	public void start(Activity activity)
	{
	}


	public void stop(Activity activity)
	{
	}


	/**
	 * Called once a frame from DCCore.surfaceUpdate, on the GL thread.
	 */
	public void update(Activity activity)
	{
	}


	/* Scoring: without a service there is no player, and nothing is supported or signed in */

	public String getScoringCurentPlayerDisplayName()
	{
		// An empty name, not null, so callers can use the result without a null check.
		return "";
	}


	public String getScoringCurrentPlayerID()
	{
		return "";
	}


	public String getScoringLastPlayerID()
	{
		return "";
	}


	public boolean isScoringSignedIn()
	{
		return false;
	}


	public boolean isScoringSigningIn()
	{
		return false;
	}


	public boolean isScoringSupported()
	{
		return false;
	}


	/**
	 * fallbackToManual lets the service ask the user when a silent sign-in is not possible.
	 */
	public void scoringSignIn(boolean fallbackToManual)
	{
	}


	public void scoringSignOut()
	{
	}
}
