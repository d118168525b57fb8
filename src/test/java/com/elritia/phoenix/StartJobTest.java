/*
 * Checks the startup order in the engine log: every listed module's nativeInit comes before
 * DCCore.nativeStart with the 1280x720 surface, and the notification and store inits come after
 * it. It also checks that the core hands out the Google licensing, ScoringClient and
 * PackFileRegistry implementations.
 */
package com.elritia.phoenix;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartJobTest extends GameHarness {
    @Test
    public void startBuildsModulesThenStartsAndUpdatesTheEngine() {
        DCCoreGoogle core = start();
        gl.frame();
        List<String> lines = engine();

        int started = lines.indexOf("DCCore.nativeStart 1280 720");
        assertTrue(lines.toString(), started > 0);
        for (String module : new String[] {"DCFile", "DCPlatform", "DCApp", "DCReachability", "DCHttpManager", "FacebookManager", "AdColonyProvider", "ChartboostProvider"})
            assertTrue(module, lines.subList(0, started).stream().anyMatch(line -> line.startsWith(module + ".nativeInit")));
        assertTrue(lines.subList(started, lines.size()).contains("DMNotifications.nativeInit"));
        assertTrue(lines.subList(started, lines.size()).contains("DDStore.nativeInit"));
        // Two updates are expected in total across start() and the one explicit frame.
        assertEquals(2, lines.stream().filter("DCCore.nativeUpdate"::equals).count());
        assertTrue(core.getDCLicensing() instanceof DCLicensingGoogle);
        assertTrue(core.getDMSocialServices() instanceof ScoringClient);
        assertTrue(core.getDCFile() instanceof PackFileRegistry);
    }
}
