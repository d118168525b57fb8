/*
 * Wraps the Chartboost SDK for interstitials and rewarded videos, addressed either by a named
 * location or by the fixed location "Default", and relays interstitial and video delegate events
 * to native code via JNI. startSession only records the app ID and signature. The first update
 * call that has an activity and both values starts the SDK on the UI thread, installs the delegate
 * and sets ready. Until then, every cache, show, query and lifecycle method does nothing or
 * returns false. Once started, a Default interstitial is requested right away, and each dismissed
 * interstitial's location is requested again.
 */
package com.elritia.phoenix.ads;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartboostProvider extends Provider {
	/**
	 * Bridges SDK callbacks to native code. Each should method returns true, so every request and
	 * display the SDK asks about goes ahead.
	 */
	private ChartboostDelegate delegate = new ChartboostDelegate() {
		// callbacks for interstitial
		@Override
		public void didDisplayInterstitial(String location) {
			nativeShowedInterstitial(location);
		}

		@Override
		public void didCacheInterstitial(String location) {
			nativeCachedInterstitial(location);
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			nativeFailedLoadInterstitial(location);
		}

		// Asking for the same location right after a dismissal starts loading a fresh interstitial
		// without waiting for native code to request one.
		@Override
		public void didDismissInterstitial(String location) {
			nativeDismissedInterstitial(location);
			Chartboost.cacheInterstitial(location);
		}

		@Override
		public void didCloseInterstitial(String location) {
			nativeClosedInterstitial(location);
		}
		
		@Override
		public void didClickInterstitial(String location) {
			nativeClickedInterstitial(location);
		}
		
		// callbacks for more apps
		@Override
		public boolean shouldRequestMoreApps(String location) {
			return true;
		}

		@Override
		public boolean shouldDisplayMoreApps(String location) {
			return true;
		}

		@Override
		public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
			
		}

		@Override
		public void didCacheMoreApps(String location) {
		}

		@Override
		public void didDismissMoreApps(String location) {
		}

		@Override
		public void didCloseMoreApps(String location) {}

		@Override
		public void didClickMoreApps(String location) {}
		
		@Override
		public boolean shouldRequestInterstitial(String location) {
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			return true;
		}

		// callbacks for rewarded video
		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			return true;
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			nativeCachedVideo(location); 
		}

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			nativeFailedLoadVideo(location); 
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			nativeDismissedVideo(location);
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			nativeClosedVideo(location);
		}

		@Override
		public void didClickRewardedVideo(String location) {
			nativeClickedVideo(location);
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			nativeCompletedVideo(location, reward); 
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
			nativeShowedVideo(location);
		}
		
		// Reported to native code as the start of the video, separately from the displayed
		// callback.
		@Override
		public void willDisplayVideo(String location) {
			nativeStartVideo(location);
		}

		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {
			
		}
	};
	
	/**
	 * configured flips on the calling thread as soon as startup is posted, so update never posts
	 * it twice. ready flips only inside the UI runnable, after the SDK has been started.
	 */
	private boolean configured = false;
	private String appId = null;
	private String appSignature = null;
	private boolean ready = false;
	
	// callback functions
	private native void nativeInitForInterstitial();
	private native void nativeInitForVideo(); 
	private native void nativeShowedInterstitial(String location);
	private native void nativeClosedInterstitial(String location);
	private native void nativeDismissedInterstitial(String location);
	private native void nativeCachedInterstitial(String location);
	private native void nativeFailedLoadInterstitial(String location);
	private native void nativeClickedInterstitial(String location);
	
	private native void nativeDismissedVideo(String location); 
	private native void nativeClosedVideo(String location); 
	private native void nativeCachedVideo(String location); 
	private native void nativeFailedLoadVideo(String location);
	private native void nativeCompletedVideo(String location, int reward);
	private native void nativeShowedVideo(String location);
	private native void nativeClickedVideo(String location);
	private native void nativeStartVideo(String location);

	public ChartboostProvider() {
		nativeInitForInterstitial();
		nativeInitForVideo();
	}

	// Provider methods
	@Override
	public boolean backPressed() { return ready ? Chartboost.onBackPressed() : false; }
	
	/**
	 * Requests a load only when none is held, so repeated calls do not reissue requests. Before
	 * ready, the call does nothing.
	 */
	public void cacheInterstitial() {
		if (ready && !hasInterstitialCached())
			Chartboost.cacheInterstitial("Default");
	}
	
	public void cacheNamedInterstitial(String location) {
		if (ready && !hasNamedInterstitialCached(location))
			Chartboost.cacheInterstitial(location);
	}
	
	public void cacheNamedVideo(String location) {
		if (ready && !hasNamedVideoCached(location))
			Chartboost.cacheRewardedVideo(location);
	}
	
	public void cacheVideo() {
		if (ready && !hasVideoCached())
			Chartboost.cacheRewardedVideo("Default");
	}
	
	@Override
	public void destroy(Activity activity) { if (ready) Chartboost.onDestroy(activity); }
	
	/**
	 * Each query answers false before ready instead of asking the SDK, which has not been started
	 * at that point.
	 */
	public boolean hasInterstitialCached() { return ready ? Chartboost.hasInterstitial("Default") : false; }
	public boolean hasNamedInterstitialCached(String location) { return ready ? Chartboost.hasInterstitial(location) : false; }
	public boolean hasNamedVideoCached(String location) { return ready ? Chartboost.hasRewardedVideo(location) : false; }
	public boolean hasVideoCached() { return ready ? Chartboost.hasRewardedVideo("Default") : false; }
	
	@Override
	public void pause(Activity activity) { if (ready) Chartboost.onPause(activity); }
	
	@Override
	public void resume(Activity activity) { if (ready) Chartboost.onResume(activity); }
	
	public void showInterstitial() { if (ready) Chartboost.showInterstitial("Default"); }
	public void showNamedInterstitial(String location) { if (ready) Chartboost.showInterstitial(location); }
	public void showNamedVideo(String location) { if (ready) Chartboost.showRewardedVideo(location); }
	public void showVideo() { if (ready) Chartboost.showRewardedVideo("Default"); }
	
	@Override
	public void start(Activity activity) { if (ready) Chartboost.onStart(activity); }
	
	/**
	 * Only stores the credentials. Nothing reaches the SDK until a later update call with a
	 * non-null activity.
	 */
	public void startSession(String _appId, String _appSignature) {
		appId = _appId;
		appSignature = _appSignature;
	}
	
	@Override
	public void stop(Activity activity) { if (ready) Chartboost.onStop(activity); }
	
	@Override
	public void update(final Activity activity) {
		// Returns early on every call after the first one that gets past this check. Until then,
		// it keeps waiting while the activity or either credential is missing.
		if (configured || activity == null || appId == null || appSignature == null)
			return;
		
		configured = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK is started, the delegate is set, and the create and start lifecycle
				// calls are made in this order before ready is set. The lifecycle methods of this
				// provider are skipped until ready is true.
				Chartboost.startWithAppId(activity, appId, appSignature);
				Chartboost.setImpressionsUseActivities(true);
				Chartboost.setDelegate(delegate);
				Chartboost.onCreate(activity);
				Chartboost.onStart(activity);
				ready = true;
				
				// Runs after ready is true, so the readiness check in cacheInterstitial passes and
				// a Default interstitial starts loading.
				cacheInterstitial();
			}
		});
	}
}
