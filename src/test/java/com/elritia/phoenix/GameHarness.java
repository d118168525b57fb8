/*
 * Base for the job tests: it resets static singletons before each test, boots the activity through
 * Robolectric, drives a GlThread for the surface and frames, and collects the text lines the host
 * Engine records. start() waits until the advertising-id line and the push registration id have
 * appeared, keeping lines drained meanwhile in earlyLines; engine() hands those back first, so a
 * test sees every line once and in order. The GL thread is quit after each test.
 */
package com.elritia.phoenix;

import android.os.Looper;

import com.elritia.patrickkanefree.Hockey2014;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Engine;
import host.GlThread;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game as the start command does, and gives back what reached the engine. The game's
 * singletons outlive a test in Robolectric's class loader, so each test begins with them reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    /**
     * start() sets game, activity and gl; subclasses that build the game themselves must set gl
     * too, so stopGlThread can quit it.
     */
    protected ActivityController<Hockey2014> game;
    protected Hockey2014 activity;
    protected GlThread gl;
    /**
     * Lines drained while waiting for background work; engine() returns them before newer lines
     * and then empties the list.
     */
    private final List<String> earlyLines = new ArrayList<String>();

    @Before
    public void resetSingletons() throws Exception {
        // Fields are found by name, so renaming one of these statics makes setStatic throw and
        // every test fail; the PhoenixView flags are put to paused, focused and not rendering
        // before the first surface.
        setStatic(DCCore.class, "instance", null);
        setStatic(FacebookManager.class, "instance", null);
        setStatic(DDStoreGoogle.class, "ms_instance", null);
        setStatic(ExpansionFileManager.class, "sInstance", null);
        setStatic(GoogleRemoteNotifications.class, "instance", null);
        setStatic(PhoenixView.class, "rendering", false);
        setStatic(PhoenixView.class, "windowFocused", true);
        setStatic(PhoenixView.class, "paused", true);
        setStatic(PhoenixView.class, "needsTimerReset", false);
        setStatic(PhoenixView.class, "gl", null);
        // Throws away lines left over from an earlier test.
        Engine.drain();
    }

    @After
    public void stopGlThread() {
        if (gl != null)
            gl.quit();
    }

    /**
     * Searches only the given class's own declared fields, unlike get, which also climbs
     * superclasses.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        // Tries the runtime class, then each superclass in turn; once getSuperclass gives null the
        // last NoSuchFieldException is rethrown.
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null)
                    throw e;
            }
        }
    }

    /** Opens the game, builds its first 1280x720 surface and draws one frame */
    protected DCCoreGoogle start() {
        return start(Robolectric.buildActivity(Hockey2014.class));
    }

    protected DCCoreGoogle start(ActivityController<Hockey2014> controller) {
        // Runs the lifecycle up to window focus as a launch would, before the GL thread is built
        // on the created activity.
        game = controller.create().start().resume().visible().windowFocusChanged(true);
        activity = game.get();
        try {
            gl = new GlThread(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        gl.surface(1280, 720);
        gl.frame();
        awaitBackgroundWork();
        return (DCCoreGoogle)DCCore.getInstance();
    }

    /**
     * The advertising id reaches the engine from a background thread through the UI thread, and the
     * push registration id is fetched in the background and handed over on the next frame. Waiting
     * for both (without drawing) keeps the lines that a test's later calls give the same each run.
     */
    private void awaitBackgroundWork() {
        try {
            // Polls at most 400 times with 5 ms sleeps, about 2 s plus looper time; if the work
            // never finishes the loop just ends and start goes on without failing.
            for (int wait = 0; wait < 400 && !backgroundWorkDone(); ++wait) {
                // Running posted main-looper work lets the advertising id make its hop through the
                // UI thread.
                idle();
                earlyLines.addAll(Arrays.asList(Engine.drain()));
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean backgroundWorkDone() throws Exception {
        // The first condition is that the advertising-id line has already been drained into
        // earlyLines.
        if (earlyLines.stream().noneMatch(line -> line.startsWith("DCPlatform.nativeEnableAdvertisingID")))
            return false;
        Field field = GoogleRemoteNotifications.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object remote = field.get(null);
        Method stored = GoogleRemoteNotifications.class.getDeclaredMethod("getStoredRegistrationId");
        stored.setAccessible(true);
        // Done when no notifications instance exists, a registration id is held in its field, or
        // the stored id is not empty; the stored value is cast to String and compared against
        // empty.
        return remote == null || get(remote, "registrationId") != null || !((String)stored.invoke(remote)).isEmpty();
    }

    /** Runs the main looper's posted work */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines that reached the engine since the last call */
    protected List<String> engine() {
        // Early lines go first, so the order across start's wait and later drains is kept.
        List<String> lines = new ArrayList<String>(earlyLines);
        earlyLines.clear();
        lines.addAll(Arrays.asList(Engine.drain()));
        return lines;
    }

    /** Draws frames until a line starting with the prefix reaches the engine (at most 2 s) */
    protected List<String> frameUntil(String prefix) throws InterruptedException {
        List<String> lines = new ArrayList<String>();
        // Up to 200 frames with 10 ms sleeps, about 2 s; on a match every line collected so far is
        // returned, including those before it.
        for (int frame = 0; frame < 200; ++frame) {
            gl.frame();
            lines.addAll(engine());
            for (String line : lines)
                if (line.startsWith(prefix))
                    return lines;
            Thread.sleep(10);
        }
        // Reaching here fails the test with all collected lines in the message, so the return
        // after it is never reached.
        assertTrue("no " + prefix + " in " + lines, false);
        return lines;
    }
}
