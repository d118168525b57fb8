/*
 * Common no-op base for advertising providers. Subclasses override only the lifecycle hooks they
 * need.
 */
package com.elritia.phoenix.ads;

import android.app.Activity;

/**
 * Base of every advertising provider. DMAdvertising creates each one by class name through a
 * public no-argument constructor and forwards the activity lifecycle, the back button and the
 * per-frame update to it. The defaults do nothing and never take the back press.
 */
public abstract class Provider {
	/**
	 * Returns true when the provider consumed the back press, which stops it going further.
	 */
	public boolean backPressed() { return false; }
	
	public void destroy(Activity activity) {}
	
	public void pause(Activity activity) {}
	
	public void resume(Activity activity) {}
	
	public void start(Activity activity) {}
	
	public void stop(Activity activity) {}
	
	/**
	 * Called from DCCore.surfaceUpdate on the GL thread once a frame; activity may be null.
	 */
	public void update(Activity activity) {}
}
