/*
 * Holds the most recently registered activity for code that has only the application.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;

/**
 * Application that keeps the current activity, so that the core and its modules can reach it.
 */
public class PhoenixApplication extends Application
{
	/** Activity registered last, in its onCreate or onResume */
	private volatile Activity activity = null;

	/**
	 * @return Current activity, or null before one has registered
	 */
	public Activity getActivity()
	{
		return activity;
	}

	/**
	 * Register the current activity
	 */
	public void setActivity(Activity activity)
	{
		// volatile makes a set on one thread visible to getActivity on any other.
		this.activity = activity;
	}
}
