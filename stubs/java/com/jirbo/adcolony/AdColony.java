// Stand-in for the AdColony SDK's entry point: the zones given to configure have an ad ready at
// once; no ad is drawn and nothing goes over the network. Callbacks are posted to the UI thread.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdColony {
    private static volatile List<String> zones = null;
    private static volatile boolean paused = false;
    private static volatile int rewardAmount = 1;
    private static final List<AdColonyV4VCListener> v4vcListeners = new CopyOnWriteArrayList<AdColonyV4VCListener>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        // The activity, client options and app id are ignored here; the SDK uses them to set up
        // its session.
        zones = Arrays.asList(zoneIds.clone());
        paused = false;
    }

    // Zones are available from configure on and never change, so the listener is never called.
    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {}

    public static void addV4VCListener(AdColonyV4VCListener listener) { v4vcListeners.add(listener); }

    // While paused (activity in the background) an ad is not shown.
    public static void pause() { paused = true; }

    public static void resume(Activity activity) { paused = false; }

    /** Test hook: the amount a finished rewarded video pays (the dashboard's setting; 1 until set). */
    public static void setTestRewardAmount(int amount) { rewardAmount = amount; }

    static boolean isConfigured(String zone) { return zones != null && zones.contains(zone); }

    static boolean isPaused() { return paused; }

    static void rewardListeners() {
        // Every reward here reports success; the SDK's reward can also report failure.
        AdColonyV4VCReward reward = new AdColonyV4VCReward(true, rewardAmount);
        for (AdColonyV4VCListener listener : v4vcListeners)
            listener.onAdColonyV4VCReward(reward);
    }

    static void post(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
}
