/*
 * Covers screen-side behaviour of the Android host: the keep-screen-on window flag, screenshots
 * taken from the GL framebuffer and written as JPEG, the EGL config chooser of the game view, and
 * error reports queued before the GL thread exists. gl.framebuffer supplies the pixels a
 * screenshot reads. A small in-memory EGL10 answers the chooser's attribute queries from plain
 * integer rows, so each case is a list of rows plus the expected index.
 */
package com.elritia.phoenix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elritia.patrickkanefree.Hockey2014;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import host.GlThread;

import static org.junit.Assert.*;

public class ScreenJobTest extends GameHarness {
    /**
     * The game view is the first child of the activity's content frame.
     */
    private PhoenixView view() {
        return (PhoenixView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Nonzero only while FLAG_KEEP_SCREEN_ON is set on the window.
     */
    private int keepScreenOn() {
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    /**
     * Finds the first 0xFF 0xDB marker and returns the 64 bytes that follow the two-byte marker,
     * the two-byte length and the one-byte table id; the loop bound keeps all 64 bytes inside the
     * array, and a JPEG without the marker fails the test.
     */
    private static byte[] quantisationTable(byte[] jpeg) {
        for (int i = 0; i + 69 < jpeg.length; ++i)
            if (jpeg[i] == (byte)0xFF && jpeg[i + 1] == (byte)0xDB)
                return Arrays.copyOfRange(jpeg, i + 5, i + 69);
        throw new AssertionError("no quantisation table");
    }

    @Test
    public void displaySleepSetsTheKeepScreenOnFlag() {
        // setDisplaySleep(false) keeps the screen on; true clears the flag again.
        DCCoreGoogle core = start();
        assertEquals(0, keepScreenOn());
        gl.run(() -> core.setDisplaySleep(false));
        assertTrue(keepScreenOn() != 0);
        gl.run(() -> core.setDisplaySleep(true));
        assertEquals(0, keepScreenOn());
    }

    @Test
    public void screenshotWritesAJpegAtTheSetWidthAndQualityUntilCleared() throws Exception {
        DCCoreGoogle core = start();
        // A 1280x720 framebuffer scaled to width 640 keeps its aspect ratio: 720 * 640 / 1280 =
        // 360 rows.
        gl.framebuffer = new int[1280 * 720];
        core.setScreenshotParameters(640, 0.8f);
        gl.run(() -> core.takeScreenshot());

        File jpeg = activity.getScreenshot();
        assertEquals(activity.getCacheDir(), jpeg.getParentFile());
        Bitmap decoded = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(640, decoded.getWidth());
        assertEquals(360, decoded.getHeight());
        // A reference JPEG encoded at quality 80, matching 0.8f, must carry the same first
        // quantisation table, which shows the quality reached the encoder.
        ByteArrayOutputStream reference = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, reference);
        assertArrayEquals(quantisationTable(reference.toByteArray()), quantisationTable(Files.readAllBytes(jpeg.toPath())));

        // Clearing deletes the file as well as forgetting it.
        activity.clearScreenshot();
        assertNull(activity.getScreenshot());
        assertFalse(jpeg.exists());
    }

    @Test
    public void screenshotSwapsRedAndBlueAndFlipsRows() {
        start();
        // Framebuffer row 0 lands in bitmap row 719 and row 719 lands in row 0, while red and blue
        // trade places: 0xFF0000FF becomes 0xFFFF0000 and 0xFF332211 becomes 0xFF112233.
        int[] framebuffer = new int[1280 * 720];
        framebuffer[0] = 0xFF0000FF;
        framebuffer[719 * 1280 + 5] = 0xFF332211;
        gl.framebuffer = framebuffer;
        Bitmap[] bitmap = new Bitmap[1];
        gl.run(() -> bitmap[0] = view().takeScreenshot());

        assertEquals(0xFFFF0000, bitmap[0].getPixel(0, 719));
        assertEquals(0xFF112233, bitmap[0].getPixel(5, 0));
    }

    /** Not a Proxy: that initialises EGL10, whose EGLImpl needs native code Robolectric lacks */
    private static class Egl implements EGL10 {
        /**
         * Column order of every row given to the constructor: red, green, blue, depth, stencil,
         * sample buffers.
         */
        private static final List<Integer> NAMES = Arrays.asList(EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_SAMPLE_BUFFERS);
        private final int[][] values;
        /**
         * One anonymous config per row, found again by identity, so a config's list index is its
         * row's index.
         */
        private final List<EGLConfig> configs = new ArrayList<EGLConfig>();

        Egl(int[]... values) {
            this.values = values;
            for (int[] value : values)
                configs.add(new EGLConfig() {});
        }

        /**
         * Index of the config the chooser returns, or -1 when it returns null or a config not
         * built here.
         */
        int chosenBy(GLSurfaceView.EGLConfigChooser chooser) {
            return configs.indexOf(chooser.chooseConfig(this, null));
        }

        /**
         * Ignores the requested spec and offers every config; a null out array receives only the
         * count.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] count) {
            if (out != null)
                configs.toArray(out);
            count[0] = configs.size();
            return true;
        }

        /**
         * Row chosen by config identity, column by attribute name; an attribute missing from NAMES
         * gives index -1 and throws.
         */
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int name, int[] value) {
            value[0] = values[configs.indexOf(config)][NAMES.indexOf(name)];
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] v) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return EGL_SUCCESS; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    @Test
    public void configChooserKeepsColourDepthAboveEightAndStencilWithoutSamplingAndTakesTheLaterBest() throws Exception {
        start();
        GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser)get(view(), "mEGLConfigChooser");
        // Each rejected row breaks exactly one of these: blue present, depth above 8, stencil
        // present, no sampling.
        int[] good = {5, 6, 5, 16, 8, 0}, best = {8, 8, 8, 24, 8, 0};
        int[] noBlue = {8, 8, 0, 24, 8, 0}, depth8 = {8, 8, 8, 8, 8, 0}, noStencil = {8, 8, 8, 24, 0, 0}, sampled = {8, 8, 8, 24, 8, 1};

        // With every row rejected, nothing from the list is chosen.
        assertEquals(-1, new Egl(noBlue, depth8, noStencil, sampled).chosenBy(chooser));
        // The 5-6-5 row with depth 16 is expected at index 1, ahead of the later 8-bit row with
        // depth 12.
        assertEquals(1, new Egl(noBlue, good, depth8, noStencil, sampled, new int[] {8, 8, 8, 12, 8, 0}).chosenBy(chooser));
        // Of two equal best rows the later one, index 2, is expected, ahead of the rows with
        // stencil 4 or 5-6-5 colour.
        assertEquals(2, new Egl(good, best, best, new int[] {8, 8, 8, 24, 4, 0}, new int[] {5, 6, 5, 24, 8, 0}).chosenBy(chooser));
        // An empty config list throws IllegalArgumentException.
        try {
            chooser.chooseConfig(new Egl(), null);
            fail("no configs");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void queuedErrorReportsGoOutInOrderOnTheFirstUpdateAndOnlyOnce() throws Exception {
        // The activity is built by hand without start(), so both reports are queued before any
        // GlThread or surface exists.
        game = Robolectric.buildActivity(Hockey2014.class).create().start().resume().visible().windowFocusChanged(true);
        activity = game.get();
        DCCore core = DCCore.getInstance();
        core.sendErrorReport("first", "one");
        core.sendErrorReport("second", "two");
        gl = new GlThread(activity);
        gl.surface(1280, 720);
        List<String> sent = new ArrayList<String>();
        // Each request records the second line of its body, here the report's first argument, and
        // returns a growing id.
        core.httpManager = new DCHttpManager() {
            public int request(String url, int method, byte[] headers, byte[] body, int timeout, boolean callNative) {
                sent.add(new String(body).split("\n")[1]);
                return sent.size();
            }
        };

        // The first frame sends both reports in queue order; a second frame sends nothing more.
        gl.frame();
        assertEquals(Arrays.asList("first", "second"), sent);
        gl.frame();
        assertEquals(2, sent.size());
    }
}
