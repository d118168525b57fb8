/*
 * Checks how the core handles expansion files declared by version code in the manifest meta-data.
 * A present file is registered and the game runs. A missing one keeps the game waiting while a
 * download state is reported each frame. A download service that cannot start is reported as
 * failed. A late-arriving patch is registered along with the main file.
 */
package com.elritia.phoenix;

import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExpansionFilesJobTest extends GameHarness {
    private static final String PACKAGE = "com.elritia.patrickkanefree";
    /**
     * The download-state line the engine receives each frame while the game waits for a file.
     */
    private static final String WAITING = "DCCoreGoogle.nativeUpdateDownload 15 0 1 0 0";

    private static Bundle metaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData;
    }

    /**
     * Returns the path the core expects for a file of this kind and version, creating an empty
     * file there when asked.
     */
    private static String obb(String kind, int version, boolean create) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/" + kind + "." + version + "." + PACKAGE + ".obb");
        if (create) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        return file.getPath();
    }

    /**
     * The expected registration sequence: unregister all, each given pack with false in order,
     * then the core pack with true.
     */
    private static List<String> registered(String... packs) {
        List<String> lines = new ArrayList<String>(Collections.singletonList("DCFile.nativeUnregisterPackFiles"));
        for (String pack : packs)
            lines.add("DCFile.nativeRegisterPackFile " + pack + " false");
        lines.add("DCFile.nativeRegisterPackFile packres-android_core.png true");
        return lines;
    }

    @Test
    public void presentMainFileIsRegisteredBeforeTheCorePackAndTheGameUpdates() throws Exception {
        metaData().putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 12);
        String main = obb("main", 12, true);
        start();
        gl.frame();
        List<String> lines = engine();

        // Registration happens after nativeStart.
        assertTrue(lines.toString(), Collections.indexOfSubList(lines, registered(main)) > lines.indexOf("DCCore.nativeStart 1280 720"));
        // Exactly two nativeUpdate lines and no download state: the game runs normally once the
        // main file is present.
        assertEquals(2, lines.stream().filter("DCCore.nativeUpdate"::equals).count());
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("DCCoreGoogle.nativeUpdateDownload")));
    }

    @Test
    public void missingMainFileRequestsADownloadWhileTheGameWaits() throws Exception {
        metaData().putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 12);
        start();
        List<String> lines = frameUntil(WAITING);
        gl.frame();
        lines.addAll(engine());

        // The game reports the waiting state, never updates and registers no expansion file.
        assertEquals(WAITING, lines.get(lines.size() - 1));
        assertFalse(lines.contains("DCCore.nativeUpdate"));
        assertFalse(lines.stream().anyMatch(line -> line.contains(".obb")));
    }

    @Test
    public void aDownloadServiceThatCannotStartIsReportedAsFailed() throws Exception {
        metaData().putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 12);
        start();
        // The singleton is cleared and the package removed, so a fresh initialize cannot start the
        // download service.
        setStatic(ExpansionFileManager.class, "sInstance", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PACKAGE);
        ExpansionFileManager.initialize(activity);
        idle();
        engine();
        gl.frame();

        // The next frame reports the failed state instead of the waiting one.
        assertTrue(engine().contains("DCCoreGoogle.nativeUpdateDownload 19 0 1 0 0"));
    }

    @Test
    public void expectedPatchIsAwaitedThenTheCompletedDownloadRegistersWhileReportingIdle() throws Exception {
        metaData().putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 12);
        metaData().putInt("com.elritia.phoenix.PATCH_OBB_LAST_VERSION_CODE", 3);
        String main = obb("main", 12, true);
        DCCoreGoogle core = start();
        frameUntil(WAITING);

        // The patch appears only after the game is already waiting.
        String patch = obb("patch", 3, true);
        ExpansionFileManager files = ExpansionFileManager.getInstance();
        List<String> whileRegistering = new ArrayList<String>();
        // Replacing the core's registry records the download state and needsDownload at the moment
        // registration runs.
        core.file = new PackFileRegistry() {
            @Override
            public void registerExtraPackFiles() {
                whileRegistering.add(files.getDownloadState() + " " + files.needsDownload());
                super.registerExtraPackFiles();
            }
        };
        // Earlier records and engine lines are dropped so only the registration after the next
        // call is checked.
        whileRegistering.clear();
        engine();
        files.a(5);

        // Registration ran once and saw state 1 with needsDownload still true.
        assertEquals(Arrays.asList("1 true"), whileRegistering);
        // The patch is registered before the main file.
        assertEquals(registered(patch, main), engine());
        gl.frame();
        // The filter also keeps DCCoreGoogle lines, so this shows one update and no further
        // download state on the next frame.
        assertEquals(Arrays.asList("DCCore.nativeUpdate"), engine().stream().filter(line -> line.startsWith("DCCore")).toList());
    }
}
