/*
 * Checks remote-notification registration across activity restarts. The engine learns the
 * registration id from a nativeProcessRegistrationID line, and the id is kept in Preferences
 * together with the version code it was obtained under.
 */
package com.elritia.phoenix;

import android.content.SharedPreferences;

import com.elritia.patrickkanefree.Hockey2014;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RemoteNotificationsJobTest extends GameHarness {
    private static final String PASSED = "GoogleRemoteNotifications.nativeProcessRegistrationID ";

    /**
     * Runs frames until the prefix appears and returns the text after it; get() fails the test if
     * no line starts with the prefix.
     */
    private String registered() throws InterruptedException {
        List<String> lines = frameUntil(PASSED);
        return lines.stream().filter(line -> line.startsWith(PASSED)).findFirst().get().substring(PASSED.length());
    }

    /**
     * Tears down the activity and the GL thread and resets singletons, so only the stored
     * preferences carry over into the new Hockey2014 instance.
     */
    private void restart() throws Exception {
        game.pause().stop().destroy();
        gl.quit();
        resetSingletons();
        start(Robolectric.buildActivity(Hockey2014.class));
    }

    @Test
    public void registrationIdIsStoredWithTheVersionCodeAndPassedToTheEngine() throws Exception {
        start();
        String id = registered();
        assertTrue(id, id.startsWith("100000000001:"));
        SharedPreferences preferences = activity.getSharedPreferences("Preferences", 0);
        assertEquals(id, preferences.getString("GCMRegistrationID", null));
        assertEquals(1, preferences.getInt("CurrentVersionCode", 0));
    }

    @Test
    public void storedIdIsRequestedAgainOnlyAfterTheVersionChanges() throws Exception {
        start();
        String id = registered();
        restart();
        // Thirty frames with short sleeps give a registration time to arrive; with the version
        // unchanged, none is passed to the engine.
        for (int frame = 0; frame < 30; ++frame) {
            gl.frame();
            Thread.sleep(10);
        }
        assertTrue(engine().stream().noneMatch(line -> line.startsWith(PASSED)));

        SharedPreferences preferences = activity.getSharedPreferences("Preferences", 0);
        // A lower stored version code and a stale id make the next start register again, replacing
        // old with the same id and storing version 1.
        preferences.edit().putInt("CurrentVersionCode", 0).putString("GCMRegistrationID", "old").commit();
        restart();
        assertEquals(id, registered());
        assertEquals(id, preferences.getString("GCMRegistrationID", null));
        assertEquals(1, preferences.getInt("CurrentVersionCode", 0));
    }
}
