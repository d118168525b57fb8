/*
 * Tests how lifecycle events, surface changes, back presses, touches and audio focus reach the
 * engine and the registered ad providers. It uses GameHarness's start, keeping the start lines in
 * startLines, records provider calls in order in providerCalls, and compares exact line lists
 * after frames; input is queued and only sent on the next gl.frame(), never when it is dispatched.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elritia.phoenix.ads.Provider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleInputJobTest extends GameHarness {
    /**
     * Each call on a recording provider appends its name here, in call order.
     */
    private final List<String> providerCalls = new ArrayList<String>();
    private List<String> startLines;

    /** Also keeps the lines of the start */
    @Override
    protected DCCoreGoogle start() {
        DCCoreGoogle core = super.start();
        // Draining here means later engine() calls return only lines that came after start.
        startLines = engine();
        return core;
    }

    /**
     * takesBack is what backPressed returns; true means the provider keeps the press from the
     * engine.
     */
    private Provider recordingProvider(final boolean takesBack) {
        return new Provider() {
            public boolean backPressed() { providerCalls.add("back"); return takesBack; }
            public void pause(Activity a) { providerCalls.add("pause"); }
            public void resume(Activity a) { providerCalls.add("resume"); }
            public void stop(Activity a) { providerCalls.add("stop"); }
            public void destroy(Activity a) { providerCalls.add("destroy"); }
        };
    }

    @Test
    public void pauseAndResumeReachModulesAndEngineThenSurfaceRestartsAndDestroyReachesModules() {
        DCCoreGoogle core = start();
        core.getDMAdvertising().registerProvider(recordingProvider(false));

        // Pausing sends the audio pause and ends with the core pause line, and a frame drawn while
        // paused sends no update.
        game.pause();
        List<String> lines = engine();
        assertTrue(lines.toString(), lines.contains("DCAudio.nativePause"));
        assertEquals("DCCore.nativePause", lines.get(lines.size() - 1));
        gl.frame();
        assertFalse(engine().contains("DCCore.nativeUpdate"));

        game.resume();
        assertTrue(engine().contains("DCCore.nativeResume"));
        // After resume the next surface sends a rebuild and a restart at the given size before any
        // update.
        gl.surface(1280, 720);
        assertEquals(Arrays.asList("DCCore.nativeRebuild", "DCCore.nativeRestart 1280 720"), engine());
        gl.frame();
        assertTrue(engine().contains("DCCore.nativeUpdate"));

        // Losing focus and then pausing sends the core pause line only once.
        game.windowFocusChanged(false);
        game.pause();
        assertEquals(1, Collections.frequency(engine(), "DCCore.nativePause"));
        game.stop().destroy();
        // The provider was registered after start, so its first call is the pause, and stop and
        // destroy each reach it once.
        assertEquals(Arrays.asList("pause", "resume", "pause", "stop", "destroy"), providerCalls);
    }

    @Test
    public void surfaceKeepsFirstOrientationAndRestartsOnlyOnNewSizeOrAfterPause() {
        DCCoreGoogle core = start();

        // A portrait size after a landscape start keeps 1280 by 720, and the first size again
        // causes no restart.
        gl.changed(720, 1280);
        assertEquals(1280, core.getScreenWidth());
        assertEquals(720, core.getScreenHeight());
        gl.changed(1280, 720);
        assertFalse(engine().stream().anyMatch(line -> line.startsWith("DCCore.nativeRestart")));

        // A new landscape size restarts at that size.
        gl.changed(1280, 800);
        assertEquals(Arrays.asList("DCCore.nativeRestart 1280 800"), engine());

        game.pause();
        game.resume();
        engine();
        // After pause and resume a portrait size still restarts, and the size is given in
        // landscape order as 1280 by 800.
        gl.changed(800, 1280);
        assertEquals(Arrays.asList("DCCore.nativeRestart 1280 800"), engine());
    }

    @Test
    public void backPressesReachTheEngineOnceOnTheNextFrameUnlessAnAdProviderTakesThem() {
        DCCoreGoogle core = start();
        // Two presses before a frame give a single nativeBackPressed after that frame's
        // nativeUpdate, and nothing is sent at press time.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(engine().isEmpty());
        gl.frame();
        List<String> lines = engine();
        assertEquals(Arrays.asList("DCCore.nativeUpdate", "DCCore.nativeBackPressed"), lines.subList(lines.size() - 2, lines.size()));
        gl.frame();
        assertFalse(engine().contains("DCCore.nativeBackPressed"));

        // A provider returning true takes the press, so the engine gets no back line.
        core.getDMAdvertising().registerProvider(recordingProvider(true));
        activity.onBackPressed();
        gl.frame();
        assertEquals(Arrays.asList("back"), providerCalls);
        assertFalse(engine().contains("DCCore.nativeBackPressed"));
    }

    @Test
    public void touchesOnTheGameViewReachTheEngineOnTheNextFrame() {
        start();
        // The game view is the first child of the content view.
        View view = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110.5f, 210f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110.5f, 210f, 0));
        assertTrue(engine().isEmpty());

        gl.frame();
        List<String> lines = engine();
        // Touches go out in dispatch order with pointer 0, and a fractional coordinate such as
        // 110.5 keeps its fraction.
        assertEquals(Arrays.asList("DCInput.nativeTouchDown 0 100 200", "DCInput.nativeTouchMove 0 110.5 210", "DCInput.nativeTouchUp 0 110.5 210"), lines.subList(0, 3));
    }

    @Test
    public void audioGivesMusicStateAndFocusEachFramePauseAndResume() throws Exception {
        // The shadow of the application's AudioManager records focus requests and lets the test
        // set whether other music is playing.
        AudioManager audioManager = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(audioManager);
        DCCoreGoogle core = start();
        List<String> lines = startLines;
        // At start the music state false must come before the audio resume line.
        int state = lines.indexOf("DCAudio.nativeUserMusicState false");
        assertTrue(lines.toString(), state >= 0 && state < lines.indexOf("DCAudio.nativeResume"));
        assertSame(core.getDCAudio(), audio.getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);

        game.pause();
        assertTrue(engine().contains("DCAudio.nativePause"));
        assertSame(core.getDCAudio(), audio.getLastAbandonedAudioFocusListener());

        // With music playing, a resume leads to the music state true on some later frame, so
        // frameUntil waits for it.
        audio.setIsMusicActive(true);
        game.resume();
        lines = frameUntil("DCAudio.nativeUserMusicState");
        assertTrue(lines.toString(), lines.contains("DCAudio.nativeUserMusicState true"));

        // The last focus request is kept to check that a new one has been made once the music
        // state turns false.
        Object request = audio.getLastAudioFocusRequest();
        audio.setIsMusicActive(false);
        gl.frame();
        assertTrue(engine().contains("DCAudio.nativeUserMusicState false"));
        assertTrue(request != audio.getLastAudioFocusRequest());
    }
}
