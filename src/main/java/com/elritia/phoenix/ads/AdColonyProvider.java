/*
 * Wraps the AdColony SDK for interstitial and rewarded-video ads, keyed by zone, and passes each
 * SDK event to native code through the JNI methods. Zones and an app ID are collected first. Once
 * startSession has been called, the next update call configures the SDK on the UI thread and sets
 * ready, and only then do the cache, show and has-cached methods act. Each cache request creates a
 * per-zone entry whose listener reports failure or close back to this provider, and update polls
 * every entry so that a newly ready ad is reported as cached once. Showing removes the entry from
 * its map, so a zone must be cached again before it can be shown again.
 */
package com.elritia.phoenix.ads;

import android.app.Activity;

import com.elritia.phoenix.DCCore;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdColonyProvider extends Provider implements AdColonyAdAvailabilityListener, AdColonyV4VCListener {
	/**
	 * Only a successful reward is passed on. It is credited to the zone of the video that
	 * showVideo last started, and that reference is then cleared so a later reward cannot reuse
	 * it.
	 */
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		if (reward.success()) {
			onCompletedVideo(playingVideo.getZone(), reward.amount());
			playingVideo = null;
		}
	}

	/**
	 * Tracks one interstitial request for a zone. The cached flag turns true at most once, when
	 * update finds the SDK ad ready, and show does nothing until it does.
	 */
	private class InterstitialEntry {
		private AdColonyProvider provider = null;
		private String zone = null;
		private AdColonyVideoAd ad = null;
		private boolean cached = false;
		
		public InterstitialEntry(String _zone, AdColonyProvider _provider) {
			zone = _zone;
			provider = _provider;
			ad = new AdColonyVideoAd(zone);
			// A no-fill, unshown or skipped attempt counts as a failed cache, while a shown ad
			// counts as closed. Both report this entry as well as the zone, so the provider
			// removes only this entry.
			ad.withListener(new AdColonyAdListener() {
				@Override
				public void onAdColonyAdAttemptFinished(AdColonyAd _ad) {
					// ad attempt finished, check for various cases
					if (_ad.noFill() || _ad.notShown() || _ad.skipped())
						// video failed for some reason
						provider.onFailedCacheInterstitial(zone, InterstitialEntry.this);
					else if (_ad.shown())
						// the ad was shown, report it as closed
						provider.onClosedInterstitial(zone, InterstitialEntry.this);
				}

				@Override
				public void onAdColonyAdStarted(AdColonyAd _ad) {}
			});
		}
		
		/**
		 * Called from update on each call. The cached flag stops the native cached callback from
		 * firing more than once per entry.
		 */
		public void checkCache() {
			if (!cached && ad.isReady()) {
				cached = true;
				provider.onCachedInterstitial(zone);
			}
		}
		
		/**
		 * Does nothing until cached. The SDK show call is handed to DCCore.runOnUiThread rather
		 * than made on the calling thread.
		 */
		public void show() {
			if (cached) {
				DCCore.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ad.show();
					}
				});
			}
		}
		
		public boolean isCached() { return cached; }
	}
	
	/**
	 * Follows the same lifecycle as InterstitialEntry, but for a rewarded ad. Its zone is read
	 * back through playingVideo when the reward arrives.
	 */
	private class VideoEntry {
		private AdColonyProvider provider = null;
		private String zone = null;
		private AdColonyV4VCAd ad = null;
		private boolean cached = false;
		
		public VideoEntry(String _zone, AdColonyProvider _provider) {
			zone = _zone;
			provider = _provider;
			ad = new AdColonyV4VCAd(_zone);
			ad.withListener(new AdColonyAdListener() {
				@Override
				public void onAdColonyAdAttemptFinished(AdColonyAd _ad) {
					// ad attempt finished, check for various cases
					if (_ad.noFill() || _ad.notShown() || _ad.skipped())
						// video failed for some reason
						provider.onFailedCacheVideo(zone, VideoEntry.this);
					else if (_ad.shown())
						// the ad was shown, report it as closed
						provider.onClosedVideo(zone, VideoEntry.this);
				}

				@Override
				public void onAdColonyAdStarted(AdColonyAd _ad) {}
			});
		}
		
		public void checkCache() {
			if (!cached && ad.isReady()) {
				cached = true;
				provider.onCachedVideo(zone);
			}
		}
		
		/**
		 * The two flags decide whether the SDK's confirmation dialog and results dialog are
		 * enabled for this showing. Nothing happens unless the entry is cached.
		 */
		public void showWithDialogs(final boolean showConfirmation, final boolean showResults) {
			if (cached) {
				DCCore.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ad.withConfirmationDialog(showConfirmation).withResultsDialog(showResults).show();
					}
				});
			}
		}
		
		public String getZone() { return zone; }
		public boolean isCached() { return cached; }
	}
	
	private String appId = null;
	/**
	 * Zone IDs handed to AdColony.configure. They are copied when the configure runnable runs, so
	 * zones added after that never reach the SDK.
	 */
	private ArrayList<String> zones = new ArrayList<String>();
	private HashMap<String, InterstitialEntry> interstitialAds = new HashMap<String, InterstitialEntry>();
	private HashMap<String, VideoEntry> videoAds = new HashMap<String, VideoEntry>();
	
	/**
	 * Entry of the video most recently shown. It has already left videoAds, so the reward callback
	 * uses it to find the zone.
	 */
	private VideoEntry playingVideo = null;
	
	private boolean sessionStarted = false;
	private boolean configured = false;
	/**
	 * Set together with configured in update. Every cache, show, query, pause and resume call
	 * returns early or false while it is false.
	 */
	private boolean ready = false;
	
	public AdColonyProvider() {
		nativeInitForInterstitial();
		nativeInitForVideo();
	}
	
	// JNI functions
	private native void nativeInitForInterstitial();
	private native void nativeInitForVideo();
	
	private native void nativeCachedInterstitial(String zone);
	private native void nativeCachedVideo(String zone);
	
	private native void nativeFailedCacheInterstitial(String zone);
	private native void nativeFailedCacheVideo(String zone);
	
	private native void nativeClosedInterstitial(String zone);
	private native void nativeClosedVideo(String zone);
	
	private native void nativeCompletedVideo(String zone, int amount);
	
	// public functions
	public void addZone(String zone) { zones.add(zone); }
	
	@Override
	public boolean backPressed() { return false; }
	
	/**
	 * Returns false only before configuration. A true result means a request exists for the zone,
	 * not that an ad has loaded. A repeated call for the same zone keeps the existing entry, so
	 * its cached state survives.
	 */
	public boolean cacheInterstitial(String zone) {
		if (!ready) return false;
		
		// create a new entry if we don't already have the ad cached
		if (!interstitialAds.containsKey(zone)) {
			InterstitialEntry entry = new InterstitialEntry(zone, this);
			interstitialAds.put(zone, entry);
		}
		
		return true;
	}
	
	public boolean cacheVideo(String zone) {
		if (!ready) return false;
		
		// create a new entry if we don't already have the ad cached
		if (!videoAds.containsKey(zone)) {
			VideoEntry entry = new VideoEntry(zone, this);
			videoAds.put(zone, entry);
		}
		
		return true;
	}
	
	@Override
	public void destroy(Activity activity) {}
	
	/**
	 * Returns false when not ready or when the zone has no entry. The ternary checks containsKey
	 * first, so get is never called for a missing key.
	 */
	public boolean hasInterstitialCached(String zone) { return ready && interstitialAds.containsKey(zone) ? interstitialAds.get(zone).isCached() : false; }
	public boolean hasVideoCached(String zone) { return ready && videoAds.containsKey(zone) ? videoAds.get(zone).isCached() : false; }
	
	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone) {}
	
	// methods for callbacks
	public void onCachedInterstitial(String zone) { nativeCachedInterstitial(zone); }
	public void onCachedVideo(String zone) { nativeCachedVideo(zone); }
	
	/**
	 * The entry is dropped so that a later cache call for this zone starts over. Only the entry
	 * that reported is removed: a shown entry has already left the map, and the zone may hold a
	 * new request by now.
	 */
	public void onFailedCacheInterstitial(String zone, InterstitialEntry entry) {
		nativeFailedCacheInterstitial(zone);
		interstitialAds.remove(zone, entry);
	}
	
	public void onFailedCacheVideo(String zone, VideoEntry entry) {
		nativeFailedCacheVideo(zone);
		videoAds.remove(zone, entry);
	}
	
	public void onClosedInterstitial(String zone, InterstitialEntry entry) {
		nativeClosedInterstitial(zone);
		interstitialAds.remove(zone, entry);
	}
	
	public void onClosedVideo(String zone, VideoEntry entry) {
		nativeClosedVideo(zone);
		videoAds.remove(zone, entry);
	}
	
	public void onCompletedVideo(String zone, int amount) {
		nativeCompletedVideo(zone, amount);
		videoAds.remove(zone, playingVideo);
	}
	
	@Override
	public void pause(Activity activity) { if (ready) AdColony.pause(); }
	
	@Override
	public void resume(Activity activity) { if (ready) AdColony.resume(activity); }
	
	public void setAppID(String _appId) { appId = _appId; }
	
	/**
	 * The entry is removed right after show is dispatched, so a new cacheInterstitial for the zone
	 * creates a fresh entry. Callbacks from the old entry then leave the new one in place.
	 */
	public boolean showInterstitial(String zone) {
		if (!ready || !hasInterstitialCached(zone))
			return false;
		
		// display the interstitial ad
		interstitialAds.get(zone).show();
		interstitialAds.remove(zone);
		return true;
	}
	
	public boolean showVideo(String zone, boolean showConfirmation, boolean showResults) {
		if (!ready || !hasVideoCached(zone))
			return false;
		
		// display the video ad
		VideoEntry entry = videoAds.get(zone);
		entry.showWithDialogs(showConfirmation, showResults);
		// Kept so that the reward callback can still name the zone after the entry leaves the map.
		playingVideo = entry;
		videoAds.remove(zone);
		return true;
	}
	
	@Override
	public void start(Activity activity) {}
	
	public void startSession() { sessionStarted = true; }
	
	@Override
	public void stop(Activity activity) {}
	
	@Override
	public void update(final Activity activity) {
		// The store tag defaults to other when the platform name matches neither of the two
		// checks.
		String store = "other";
		if (DCCore.getInstance().getPlatformName() == "Google") {
			store = "google";
		} else if (DCCore.getInstance().getPlatformName() == "Amazon") {
			store = "amazon";
		}
		// For example, a current version of 1.2 on Google yields version:1.2,store:google.
		final String versionInfo = "version:"+DCCore.getInstance().getDCApp().getCurrentVersion()+",store:"+store;
		
		// configure the start if we haven't yet
		if (sessionStarted && !configured && activity != null && appId != null && !zones.isEmpty()) {
			sessionStarted = false;
			final AdColonyProvider provider = this;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String[] zoneArray = zones.toArray(new String[zones.size()]);
					AdColony.configure(activity, versionInfo, appId, zoneArray);
					AdColony.addAdAvailabilityListener(provider);
					AdColony.addV4VCListener(provider);
				}
			});
			// Both flags are set on the calling thread right after the runnable is handed to
			// runOnUiThread, not inside the runnable. If update runs off the UI thread, ready can
			// therefore be true before AdColony.configure has run.
			configured = true;
			ready = true;
		}
		
		if (!ready) return;
		
		// check if our cached items are ready
		for (Map.Entry<String, InterstitialEntry> kv : interstitialAds.entrySet())
			kv.getValue().checkCache();
		for (Map.Entry<String, VideoEntry> kv : videoAds.entrySet())
			kv.getValue().checkCache();
	}
}
