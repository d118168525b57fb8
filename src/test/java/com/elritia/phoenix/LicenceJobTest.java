/*
 * Tests the retry timing of DCLicensing through DCHttpManager.requestConnect by moving the private
 * lastCheckTime instead of waiting. startHeld sets that time an hour ahead before the game starts,
 * so no retry comes due during a slow start; each test then sets a chosen age and draws a frame so
 * the check can run.
 */
package com.elritia.phoenix;

import com.elritia.patrickkanefree.Hockey2014;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import host.GlThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LicenceJobTest extends GameHarness {
    /**
     * Status codes that requestConnect returns and the tests compare against.
     */
    private static final int NOT_LICENSED = 0, CHECK_IN_PROGRESS = 5, BAD_PUBLIC_KEY = 6;

    private int requestConnect() {
        int[] status = new int[1];
        gl.run(() -> status[0] = DCHttpManager.requestConnect());
        return status[0];
    }

    /** Sets when the last check ran, or is due (0 means none is due) */
    private static void lastCheck(DCLicensing licensing, long millisAgo) throws Exception {
        Field field = DCLicensing.class.getDeclaredField("lastCheckTime");
        field.setAccessible(true);
        // Only a nonzero time is moved, so a zero stays zero; a millisAgo of -3600000 puts the
        // time one hour in the future.
        if (field.getLong(licensing) != 0)
            field.setLong(licensing, System.currentTimeMillis() - millisAgo);
    }

    /** Starts the game with the licence clock held, as a cold start may take over 5 s */
    private DCLicensing startHeld() throws Exception {
        // Only create runs first, so the licensing object can be fetched and its clock held before
        // start and resume.
        game = Robolectric.buildActivity(Hockey2014.class).create();
        DCLicensing licensing = DCCore.getInstance().getDCLicensing();
        lastCheck(licensing, -3600000);
        game.start().resume().visible().windowFocusChanged(true);
        activity = game.get();
        gl = new GlThread(activity);
        gl.surface(1280, 720);
        gl.frame();
        return licensing;
    }

    @Test
    public void withoutAKeyTheCheckIsTriedAgainAfterFiveSecondsAndNeverLicenses() throws Exception {
        DCLicensing licensing = startHeld();
        assertTrue(engine().contains("DCLicensingGoogle.getGoogleValue"));
        // At 4 s old the retry is not yet due and the check stays in progress; at 5 s it runs and
        // reports a bad key.
        lastCheck(licensing, 4000);
        gl.frame();
        assertEquals(CHECK_IN_PROGRESS, requestConnect());

        lastCheck(licensing, 5000);
        gl.frame();
        assertEquals(BAD_PUBLIC_KEY, requestConnect());
    }

    @Test
    public void refusedCheckIsRetriedEveryFiveSecondsUntilTheFifthRefusal() throws Exception {
        DCLicensing licensing = startHeld();
        Field checker = DCLicensingGoogle.class.getDeclaredField("checker");
        checker.setAccessible(true);
        // The private checker is replaced with a new instance built from the activity and two
        // nulls before the first refusal.
        checker.set(licensing, new com.a.a.u.f(activity, null, null));
        engine();

        // In each of five rounds no nativePlip line comes until the check is 5 s old, then one
        // comes; after the fifth, requestConnect gives NOT_LICENSED and a due retry sends nothing.
        for (int refusal = 1; refusal <= 5; ++refusal) {
            assertEquals(CHECK_IN_PROGRESS, requestConnect());
            gl.frame();
            assertEquals(0, engine().stream().filter(line -> line.startsWith("DCLicensing.nativePlip")).count());
            lastCheck(licensing, 5000);
            gl.frame();
            assertTrue(engine().contains("DCLicensing.nativePlip 1 1"));
        }
        assertEquals(NOT_LICENSED, requestConnect());
        lastCheck(licensing, 5000);
        gl.frame();
        assertEquals(0, engine().stream().filter(line -> line.startsWith("DCLicensing.nativePlip")).count());
    }
}
