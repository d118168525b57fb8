/*
 * Drives the AdColony and Chartboost providers through the running game. Each test starts the
 * game, runs provider calls on the GL thread with gl.run, and advances frames with gl.frame. It
 * then checks the native callbacks each provider made, as recorded by the engine.
 */
package com.elritia.phoenix;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.elritia.phoenix.ads.AdColonyProvider;
import com.elritia.phoenix.ads.ChartboostProvider;
import com.jirbo.adcolony.AdColony;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdsJobTest extends GameHarness {
    /**
     * Test reward amounts are static in both SDKs, so they go back to 1 after each test.
     */
    @After
    public void resetRewards() {
        AdColony.setTestRewardAmount(1);
        Chartboost.setTestRewardAmount(1);
    }

    /**
     * Reads DMAdvertising's private providers list and returns the first entry of the wanted type;
     * failing to find one fails the test.
     */
    private <T> T provider(Class<T> type) throws Exception {
        for (Object provider : (List<?>) get(DCCore.getInstance().getDMAdvertising(), "providers"))
            if (type.isInstance(provider))
                return type.cast(provider);
        throw new AssertionError(type + " not registered");
    }

    /**
     * engine() is also called alone to discard earlier lines, so each call here sees only lines
     * since the last read.
     */
    private List<String> adLines() {
        return engine().stream().filter(line -> line.startsWith("AdColonyProvider.") || line.startsWith("ChartboostProvider."))
                .collect(Collectors.toList());
    }

    @Test
    public void cachedAdsShowThenReportClosedAndRewardsToEngine() throws Exception {
        // Rewards go to every listener AdColony was given; only this test's provider may hear them
        Field listeners = AdColony.class.getDeclaredField("v4vcListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        AdColony.setTestRewardAmount(5);
        Chartboost.setTestRewardAmount(3);
        start();
        AdColonyProvider adColony = provider(AdColonyProvider.class);
        ChartboostProvider chartboost = provider(ChartboostProvider.class);
        // Sessions start on the GL thread. The following frame and engine() drop any startup lines
        // before caching is checked.
        gl.run(() -> {
            adColony.setAppID("acApp");
            adColony.addZone("acInter");
            adColony.addZone("acVideo");
            adColony.startSession();
            chartboost.startSession("cbApp", "cbSig");
        });
        gl.frame();
        engine();

        boolean[] done = new boolean[4];
        gl.run(() -> {
            done[0] = adColony.cacheInterstitial("acInter");
            done[1] = adColony.cacheVideo("acVideo");
            chartboost.cacheNamedInterstitial("cbLevel");
            chartboost.cacheNamedVideo("cbBonus");
        });
        gl.frame();
        gl.frame();
        // The expected order puts Chartboost's cache callbacks before AdColony's, so the check
        // also fixes the order the two frames deliver them in.
        assertEquals(List.of("ChartboostProvider.nativeCachedInterstitial cbLevel", "ChartboostProvider.nativeCachedVideo cbBonus",
                "AdColonyProvider.nativeCachedInterstitial acInter", "AdColonyProvider.nativeCachedVideo acVideo"), adLines());

        gl.run(() -> {
            done[2] = adColony.showInterstitial("acInter");
            done[3] = adColony.showVideo("acVideo", true, true);
            adColony.cacheVideo("acVideo");
        });
        // No frame ran after the shows, so their closed and completed callbacks were already
        // recorded when gl.run returned. The reward of 5 set at the top appears in the
        // completed-video line.
        assertArrayEquals(new boolean[] {true, true, true, true}, done);
        assertEquals(List.of("AdColonyProvider.nativeClosedInterstitial acInter", "AdColonyProvider.nativeCompletedVideo acVideo 5",
                "AdColonyProvider.nativeClosedVideo acVideo"), adLines());
        // The video cached again while the first one played is still requested
        gl.frame();
        assertEquals(List.of("AdColonyProvider.nativeCachedVideo acVideo"), adLines());

        gl.run(() -> {
            chartboost.showNamedInterstitial("cbLevel");
            chartboost.showNamedVideo("cbBonus");
        });
        // Chartboost reports the whole show sequence for both ads. It ends by caching the
        // interstitial again, with the reward of 3 on the completed video.
        assertEquals(List.of("ChartboostProvider.nativeShowedInterstitial cbLevel", "ChartboostProvider.nativeDismissedInterstitial cbLevel",
                "ChartboostProvider.nativeClosedInterstitial cbLevel", "ChartboostProvider.nativeStartVideo cbBonus",
                "ChartboostProvider.nativeShowedVideo cbBonus", "ChartboostProvider.nativeCompletedVideo cbBonus 3",
                "ChartboostProvider.nativeDismissedVideo cbBonus", "ChartboostProvider.nativeClosedVideo cbBonus",
                "ChartboostProvider.nativeCachedInterstitial cbLevel"), adLines());
        gl.run(() -> {
            done[0] = adColony.hasInterstitialCached("acInter");
            done[1] = chartboost.hasNamedInterstitialCached("cbLevel");
        });
        // After showing, the AdColony interstitial is no longer cached while Chartboost's is,
        // because of the recache just seen.
        assertFalse(done[0]);
        assertTrue(done[1]);
    }

    @Test
    public void cachesAndShowsAreRefusedUntilEachSdkIsReady() throws Exception {
        start();
        AdColonyProvider adColony = provider(AdColonyProvider.class);
        ChartboostProvider chartboost = provider(ChartboostProvider.class);
        Chartboost.startWithAppId(activity, "cbApp", "cbSig");
        Chartboost.setDelegate((ChartboostDelegate) get(chartboost, "delegate"));
        Chartboost.onStart(activity);
        Chartboost.cacheRewardedVideo("cbHeld");
        gl.run(() -> {
            adColony.setAppID("acApp");
            adColony.startSession();
        });
        gl.frame();
        engine();

        boolean[] done = new boolean[5];
        gl.run(() -> {
            done[0] = adColony.cacheInterstitial("acEarly");
            done[1] = adColony.cacheVideo("acEarly");
            done[2] = adColony.showVideo("acEarly", false, false);
            chartboost.showNamedVideo("cbHeld");
            chartboost.cacheNamedInterstitial("cbEarly");
            done[3] = chartboost.hasNamedVideoCached("cbHeld");
        });
        gl.frame();
        // All five results are false, done[4] included since it is not yet set. No provider line
        // was recorded, so neither a cache nor a show got through.
        assertArrayEquals(new boolean[5], done);
        assertEquals(List.of(), adLines());

        gl.run(() -> chartboost.startSession("cbApp", "cbSig"));
        gl.frame();
        gl.run(() -> done[4] = chartboost.hasNamedVideoCached("cbHeld"));
        // Once the provider's session starts, the video the SDK already held is reported as
        // cached.
        assertTrue(done[4]);
    }
}
