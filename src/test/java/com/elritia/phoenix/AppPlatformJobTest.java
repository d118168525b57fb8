/*
 * Checks what the core's app, platform, file, reachability and time modules report to native code,
 * read from the engine's recorded lines. Several tests restart the game to show what persists in
 * the "Preferences" store across launches.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.elritia.patrickkanefree.Hockey2014;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppPlatformJobTest extends GameHarness {
    private static final String PACKAGE = "com.elritia.patrickkanefree";

    /**
     * The package's mutable manifest meta-data; keys put here before start are read by the core as
     * if declared in the manifest.
     */
    private static Bundle metaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData;
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0);
    }

    /**
     * Tears down the activity and GL thread and clears singletons before starting anew, so only
     * stored state carries over.
     */
    private DCCoreGoogle restart() throws Exception {
        game.pause().stop().destroy();
        gl.quit();
        resetSingletons();
        return start();
    }

    @Test
    public void appInfoGivesNameVersionAndFirstVersionStoredOnFirstRunAndTerminateKillsTheProcess() throws Exception {
        DCCoreGoogle core = start();
        // nativeInit carries the app name, version, first version and package. On a first run the
        // current version, 1.0, is stored as the first.
        assertTrue(engine().contains("DCApp.nativeInit Hockey 2014 1.0 1.0 " + PACKAGE));
        assertEquals("1.0", preferences().getString("FirstVersion", null));

        // An older first version stored before restart must be reported instead of the current
        // one.
        preferences().edit().putString("FirstVersion", "0.9").commit();
        core = restart();
        assertTrue(engine().contains("DCApp.nativeInit Hockey 2014 1.0 0.9 " + PACKAGE));

        core.getDCApp().terminate();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void platformGivesDeviceIdKeptAcrossRestartsLocaleScreenOrientationAndAdvertisingId() throws Exception {
        start();
        String uuid = preferences().getString("UUID", "");
        // Round-tripping through UUID.fromString shows the stored id is a canonical UUID string.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // frameUntil runs frames until the advertising-id line appears and returns every line seen
        // on the way.
        List<String> lines = frameUntil("DCPlatform.nativeEnableAdvertisingID");
        String init = lines.stream().filter(line -> line.startsWith("DCPlatform.nativeInit")).findFirst().get();
        assertTrue(init, init.endsWith(" " + uuid + " " + android.os.Build.VERSION.RELEASE));
        String advertisingId = RuntimeEnvironment.getApplication().getSharedPreferences("adid-stand-in", 0).getString("id", null);
        assertTrue(lines.contains("DCPlatform.nativeEnableAdvertisingID " + advertisingId));

        DCPlatform platform = restart().getDCPlatform();
        // The same nativeInit line after restart shows the device id was kept.
        assertTrue(engine().contains(init));

        // The country and language follow the default locale at the time of each call.
        Locale.setDefault(new Locale("fr", "CA"));
        assertEquals("CA", platform.getCountryCode());
        assertEquals("fr", platform.getLanguageCode());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Screen size is the diagonal in inches; for example, 1280x720 pixels at 320 dpi on both
        // axes gives hypot(4, 2.25), about 4.59.
        assertEquals(Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi), platform.getScreenSize(), 1e-4);
        assertEquals(DCPlatform.Orientation.LANDSCAPE_LEFT.ordinal(), platform.getOrientation());
        // Turning the display by 180 degrees and reporting a surface change flips landscape-left
        // to landscape-right.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_180);
        gl.changed(1280, 720);
        assertEquals(DCPlatform.Orientation.LANDSCAPE_RIGHT.ordinal(), platform.getOrientation());
    }

    @Test
    public void gotoUrlOpensAViewIntentAddingHttpWhenNoScheme() {
        DCPlatform platform = start().getDCPlatform();
        for (String[] url : new String[][] {{"example.com/a", "http://example.com/a"}, {"mailto:x@example.com", "mailto:x@example.com"}}) {
            gl.run(() -> platform.gotoURL(url[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url[1]), intent.getData());
        }
    }

    @Test
    public void filesSetAssetAndSavePathsAndRegisterExpansionPacksBeforeTheCorePack() throws Exception {
        // The main file for version code 12 is expected at
        // Android/obb/<package>/main.12.<package>.obb on external storage.
        metaData().putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 12);
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/main.12." + PACKAGE + ".obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        start();

        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        List<String> lines = engine();
        assertTrue(lines.contains("DCFile.nativeSetAssetPath " + info.sourceDir));
        assertTrue(lines.contains("DCFile.nativeSetStoragePath " + info.dataDir + "/save"));
        assertTrue(new File(info.dataDir, "save").isDirectory());
        // After the last unregister, the expansion file comes first with false, then the core pack
        // with true.
        int last = lines.lastIndexOf("DCFile.nativeUnregisterPackFiles");
        assertEquals(Arrays.asList("DCFile.nativeRegisterPackFile " + obb.getPath() + " false", "DCFile.nativeRegisterPackFile packres-android_core.png true"), lines.subList(last + 1, last + 3));
    }

    @Test
    public void reachabilityFollowsTheConnectivityService() {
        DCReachability reachability = start().getDCReachability();
        ConnectivityManager connectivity = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(reachability.isReachable());
        // A disconnected active network makes the service report unreachable.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(reachability.isReachable());
    }

    @Test
    public void storedTimeSynchronicityReachesTheEngineOnTheNextStartUntilReset() throws Exception {
        DCCoreGoogle core = start();
        assertFalse(engine().stream().anyMatch(line -> line.startsWith("DCCore.nativeLoadTimeSynchronicity")));
        gl.run(() -> core.storeTimeSynchronicity(1400000000, 250, 1400000300));

        DCCoreGoogle next = restart();
        List<String> lines = engine();
        // The three stored values reach the engine on the next start, after nativeStart.
        assertTrue(lines.toString(), lines.contains("DCCore.nativeLoadTimeSynchronicity 1400000000 250 1400000300"));
        assertTrue(lines.indexOf("DCCore.nativeStart 1280 720") < lines.indexOf("DCCore.nativeLoadTimeSynchronicity 1400000000 250 1400000300"));

        // After a reset, a further restart sends no stored values.
        gl.run(() -> next.resetTimeSynchronicity());
        restart();
        assertFalse(engine().stream().anyMatch(line -> line.startsWith("DCCore.nativeLoadTimeSynchronicity")));
    }

    @Test
    public void hockeyAppIdInTheManifestSetsUpBreakpadInTheFilesFolder() {
        start();
        assertTrue(engine().contains("DCCore.nativeSetupBreakpad " + RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath()));
    }

    @Test
    public void launchIntentWithDataOpensTheUrl() {
        // The launch intent's data URL is handed to native code only after nativeStart.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("hockey2014://match/7"));
        start(Robolectric.buildActivity(Hockey2014.class, intent));
        List<String> lines = engine();
        assertTrue(lines.toString(), lines.indexOf("DCCore.nativeOpenUrl hockey2014://match/7") > lines.indexOf("DCCore.nativeStart 1280 720"));
    }
}
