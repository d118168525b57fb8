// Stand-in for the Chartboost SDK: after startWithAppId a requested ad is held at once; showing
// it, with an activity started, reports it shown, then dismissed and closed (a rewarded video
// also completed with its reward). No ad is drawn, no network. Callbacks are posted to the UI thread.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static volatile boolean started = false;
    private static volatile Activity host = null;
    private static volatile ChartboostDelegate delegate = null;
    private static volatile int rewardAmount = 1;
    private static final Set<String> interstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> videos = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The app id and signature are ignored, whereas the SDK sends them to its servers to start a
     * session.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) { started = true; }

    public static void setImpressionsUseActivities(boolean useActivities) {} // nothing is drawn either way

    public static void setDelegate(ChartboostDelegate d) { delegate = d; }

    /** Test hook: the reward a completed video pays (the dashboard's setting; 1 until set). */
    public static void setTestRewardAmount(int amount) { rewardAmount = amount; }

    // An impression needs a started activity to show in.
    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) { host = activity; }
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) { if (host == activity) host = null; }
    public static void onDestroy(Activity activity) { onStop(activity); }

    // No impression is ever on screen to close.
    public static boolean onBackPressed() { return false; }

    public static boolean hasInterstitial(String location) { return interstitials.contains(location); }
    public static boolean hasRewardedVideo(String location) { return videos.contains(location); }

    public static void cacheInterstitial(String location) { cache(location, false); }
    public static void cacheRewardedVideo(String location) { cache(location, true); }

    public static void showInterstitial(String location) { show(location, false); }
    public static void showRewardedVideo(String location) { show(location, true); }

    // Held at once; an ad already held is not reported again.
    private static void cache(final String location, final boolean video) {
        final ChartboostDelegate d = delegate;
        if (!started) {
            fail(d, location, video, CBImpressionError.SESSION_NOT_STARTED);
            return;
        }
        if (!video && d != null && !d.shouldRequestInterstitial(location))
            return;
        if (!(video ? videos : interstitials).add(location) || d == null)
            return;
        post(new Runnable() {
            @Override
            public void run() {
                if (video) d.didCacheRewardedVideo(location);
                else d.didCacheInterstitial(location);
            }
        });
    }

    // Showing uses up the held ad; with none held it fails as NO_AD_FOUND.
    private static void show(final String location, final boolean video) {
        final ChartboostDelegate d = delegate;
        post(new Runnable() {
            @Override
            public void run() {
                Set<String> held = video ? videos : interstitials;
                // The SDK loads and then shows an ad that was not cached beforehand; here that
                // case fails at once as NO_AD_FOUND.
                CBImpressionError error = !started ? CBImpressionError.SESSION_NOT_STARTED
                        : host == null ? CBImpressionError.NO_HOST_ACTIVITY
                        : !held.contains(location) ? CBImpressionError.NO_AD_FOUND : null;
                if (error != null) {
                    fail(d, location, video, error);
                    return;
                }
                if (d != null && !(video ? d.shouldDisplayRewardedVideo(location) : d.shouldDisplayInterstitial(location)))
                    return;
                // By default the SDK caches a new ad after one is shown; here the location stays
                // empty until it is cached again.
                held.remove(location);
                if (d == null)
                    return;
                if (video) {
                    d.willDisplayVideo(location);
                    d.didDisplayRewardedVideo(location);
                    d.didCompleteRewardedVideo(location, rewardAmount);
                    d.didDismissRewardedVideo(location);
                    d.didCloseRewardedVideo(location);
                } else {
                    d.didDisplayInterstitial(location);
                    d.didDismissInterstitial(location);
                    d.didCloseInterstitial(location);
                }
            }
        });
    }

    private static void fail(final ChartboostDelegate d, final String location, final boolean video, final CBImpressionError error) {
        if (d == null)
            return;
        post(new Runnable() {
            @Override
            public void run() {
                if (video) d.didFailToLoadRewardedVideo(location, error);
                else d.didFailToLoadInterstitial(location, error);
            }
        });
    }

    private static void post(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
}
