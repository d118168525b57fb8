/*
 * Hosts an OpenGL ES 2.0 surface whose renderer passes surface creation, resizing and per-frame
 * updates to the DCCore instance. The view's own lifecycle methods, called by the owning activity,
 * pass start, stop, pause, resume, intents and destruction to the same core. Static volatile flags
 * link the two sides: the activity thread sets them, and the renderer thread reads them each frame
 * to decide whether to reset the core's timer and whether to update. A paused flag keeps
 * core.pause and core.resume alternating, even though both lifecycle pauses and focus changes
 * drive them. Touch events go to the core's input object, and screenshots read pixels back through
 * the stored GL instance.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

// Main Phoenix OpenGL view
class PhoenixView extends GLSurfaceView {
    /**
     * Used by the EGL error logging in ContextFactory.
     */
    private static String TAG = "Phoenix";          // Log tag

    // State shared by the view and its renderer
    private static volatile boolean rendering = false;                  // Should we be rendering?
    /**
     * All of these flags are static, so every PhoenixView instance shares them. This one starts
     * true so frames update before any focus change arrives, and focus loss stops surfaceUpdate
     * calls even while rendering is true.
     */
    private static volatile boolean windowFocused = true;               // Does our window have focus?
    /**
     * Starts true so the first resume or focus gain calls core.resume; it only flips inside the
     * guarded blocks, so the core sees pause and resume strictly alternating.
     */
    private static volatile boolean paused = true;                      // Has onPause() occurred?
    /**
     * Set on start, resume and regained focus; the renderer clears it on its next frame and resets
     * the core timer once, before that frame's update.
     */
    private static volatile boolean needsTimerReset = false;            // Do we have to reset timers?
    /**
     * Set by every renderer callback and read by takeScreenshot; it stays null until the surface
     * is first created.
     */
    private static GL10 gl = null;                                      // Current OpenGL instance

    // Call DCCore when our OpenGL surface is created, recreated etc.
    private static class RendererBridge implements Renderer {
        private DCCore core = null;

        /**
         * The core is read once, when the renderer is built, so a DCCore instance must exist
         * before the view is constructed; every later callback goes to this captured instance.
         */
        public RendererBridge() {
            core = DCCore.getInstance();
        }

        /**
         * Runs once per frame on the renderer thread: a pending timer reset comes first, then the
         * core updates only while rendering and windowFocused are both true, so frames during a
         * pause or focus loss ask nothing of the core.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            PhoenixView.gl = gl;

            // Kick the timer after we come out of the pause
            if (PhoenixView.needsTimerReset) {
                // Cleared before resetTimer runs, so a reset requested during that call is still
                // seen on the following frame.
                PhoenixView.needsTimerReset = false;
                core.resetTimer();
            }

            // Update
            if (PhoenixView.rendering && windowFocused)
                core.surfaceUpdate();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            PhoenixView.gl = gl;
            // Colour and depth are cleared before the core is told the new size.
            PhoenixView.gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            core.surfaceChanged(gl, width, height);
        }

        /**
         * Called when the surface is first created and again whenever it is recreated; the surface
         * is cleared before the core is told.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            PhoenixView.gl = gl;
            PhoenixView.gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            core.surfaceCreated(gl);
        }
    };

    // Chooses an ES 2.0 config with colour, depth and stencil and without multisampling
    private static class ConfigChooser implements EGLConfigChooser {
        private static int es2RenderableBit = 4;

        /**
         * Minimum attributes for eglChooseConfig: at least 4 bits per colour channel plus the
         * renderable-type bit. Depth, stencil and multisampling are filtered afterwards by
         * chooseBestConfig.
         */
        private static int[] configSpec = new int[] {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, es2RenderableBit,
                EGL10.EGL_NONE
        };

        /**
         * Reused for every attribute query instead of allocating one array per call.
         */
        private int[] attribValue = new int[1];

        private int getConfigAttrib(EGL10 egl10, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            // On failure defaultValue is returned; callers pass 0, which then fails the
            // positive-size checks in chooseBestConfig.
            if (egl10.eglGetConfigAttrib(display, config, attribute, attribValue))
                return attribValue[0];
            return defaultValue;
        }

        /**
         * Keeps a config only if red, green, blue and stencil are nonzero, depth is above 8 bits
         * and there are no sample buffers, and only if its colour sum, depth and stencil are each
         * at least the current best's. Equal values replace the best, so the last of equal configs
         * wins. Example: against a best of 5+6+5=16 colour, depth 24, stencil 8, a candidate with
         * 8+8+8=24 colour but depth 16 is skipped, since its depth is lower.
         */
        public EGLConfig chooseBestConfig(EGL10 egl10, EGLDisplay display, EGLConfig[] configs) {
            // Iterate over our possible configs attempting to find something suitable
            EGLConfig best = null;
            int bestColourScore = 0;
            int bestDepth = 0;
            int bestStencil = 0;
            int red, green, blue, depth, stencil, sampleBuffers, colourScore;
            for (EGLConfig config : configs) {
                red = getConfigAttrib(egl10, display, config, EGL10.EGL_RED_SIZE, 0);
                green = getConfigAttrib(egl10, display, config, EGL10.EGL_GREEN_SIZE, 0);
                blue = getConfigAttrib(egl10, display, config, EGL10.EGL_BLUE_SIZE, 0);
                colourScore = red + green + blue;
                depth = getConfigAttrib(egl10, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                stencil = getConfigAttrib(egl10, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                sampleBuffers = getConfigAttrib(egl10, display, config, EGL10.EGL_SAMPLE_BUFFERS, 0);
                if (red <= 0 || green <= 0 || blue <= 0 || depth <= 8 || stencil <= 0)
                    continue;
                if (sampleBuffers>0) continue;
                if (bestColourScore > colourScore)
                    continue;
                if (bestDepth > depth)
                    continue;
                if (bestStencil > stencil)
                    continue;
                best = config;
                bestColourScore = colourScore;
                bestDepth = depth;
                bestStencil = stencil;
            }
            // Null when no config passed every test.
            return best;
        }

        public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay display) {
            int[] numConfig = new int[1];
            // The first call, with a null array, only counts the matches; the second fills an
            // array of exactly that size.
            egl10.eglChooseConfig(display, configSpec, null, 0, numConfig);
            int numConfigs = numConfig[0];
            // Zero matches throws here rather than handing an empty array to chooseBestConfig.
            if (numConfigs <= 0)
                throw new IllegalArgumentException("No configs match configSpec");
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl10.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig);
            return chooseBestConfig(egl10, display, configs);
        }
    };

    // Context factory creating OpenGL ES 2.0 contexts
    private static class ContextFactory implements EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        /**
         * Reads errors until EGL_SUCCESS comes back, logging each one; with nothing pending it
         * logs nothing.
         */
        private static void logEglErrors(String prompt, EGL10 egl) {
            while (true) {
                int error = egl.eglGetError();
                if (error == EGL10.EGL_SUCCESS)
                    break;
                Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, Integer.valueOf(error)));
            }
        }

        public EGLContext createContext(EGL10 egl10, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES 2.0 context");
            // Drains any earlier error first, so the log after creation reflects only
            // eglCreateContext.
            logEglErrors("Before eglCreateContext", egl10);
            // Requests client version 2 to match the ES 2.0 configs picked by ConfigChooser; the
            // list ends with EGL_NONE.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            // No context is shared; a failure returns EGL_NO_CONTEXT and is only logged by the
            // next line.
            EGLContext context = egl10.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            logEglErrors("After eglCreateContext", egl10);
            return context;
        }

        public void destroyContext(EGL10 egl10, EGLDisplay display, EGLContext context) {
            egl10.eglDestroyContext(display, context);
        }
    };

    // Constructor, sets up the EGL surface and renderer
    public PhoenixView(Context context) {
        // configureSurface runs straight after, because GLSurfaceView accepts a context factory
        // and config chooser only before setRenderer, and configureSurface calls them in that
        // order.
        super(context);

        // Set up interface
        configureSurface();
    }

    // Configure our EGL surface with context factory, config chooser and renderer
    private void configureSurface() {
        // Create OpenGL ES 2.0 contexts
        setEGLContextFactory(new ContextFactory());

        // Choose the EGL config
        setEGLConfigChooser(new ConfigChooser());

        // Set to preserve EGL context on pause if using Honeycomb+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setPreserveEGLContextOnPause(true);

        // Set renderer to handle drawing, startup etc.
        setRenderer(new RendererBridge());
    }

    // Cleanly tell our core it is being shut down
    public void onDestroy(Activity activity) {
        // The renderer stops updating the core before the core is destroyed.
        PhoenixView.rendering = false;

        DCCore core = DCCore.getInstance();
        // Without a core, destruction is skipped, but rendering is still switched off.
        if (core!=null) {
            core.destroy(activity);
        }
    }

    // Intents are passed on from Activity
    public void onNewIntent(Activity activity, Intent intent) {
        DCCore core = DCCore.getInstance();
        if (core!=null) {
            core.newIntent(activity, intent);
        }
    }

    // Let our view know we are pausing
    public void onPause(Activity activity) {
        // The renderer thread is paused first; the core is then paused only if nothing else has
        // done so already.
        super.onPause();
        PhoenixView.rendering = false;

        DCCore core = DCCore.getInstance();
        // Skipped when paused is already true, for example when focus was lost first and
        // onWindowFocusChanged already called core.pause, so the core never gets two pauses in a
        // row.
        if (core!=null && PhoenixView.paused==false) {
            PhoenixView.paused = true;
            core.pause(activity);
        }
        // Drawing becomes on demand, so no frames are requested while paused.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    // Let our view know it is being resumed
    public void onResume(Activity activity) {
        super.onResume();
        // The next frame resets the core timer before its first update after the pause.
        PhoenixView.needsTimerReset = true;
        PhoenixView.rendering = true;

        DCCore core = DCCore.getInstance();
        // Same guard as in onPause: if a focus gain already resumed the core, paused is false and
        // this call is skipped.
        if (core!=null && PhoenixView.paused==true) {
            PhoenixView.paused = false;
            core.resume(activity);
        }
        // Returns to continuous drawing, undoing the on-demand mode set by onPause or by focus
        // loss.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    // Let our view know it's okay to start up
    public void onStart(Activity activity) {
        // Sets the same flags as onResume, but calls core.start without the paused guard and
        // leaves the render mode unchanged.
        PhoenixView.needsTimerReset = true;
        PhoenixView.rendering = true;
        DCCore core = DCCore.getInstance();
        if (core!=null) {
            core.start(activity);
        }
    }

    // Let our view know it's time to stop
    public void onStop(Activity activity) {
        // Only rendering is cleared; paused and the render mode are left to onPause and focus
        // changes.
        PhoenixView.rendering = false;
        if (DCCore.getInstance()!=null)
            DCCore.getInstance().stop(activity);
    }

    // Handle input events from the view directly!
    public boolean onTouchEvent(MotionEvent event) {
        DCCore core = DCCore.getInstance();
        if (core!=null) {
            DCInput input = core.getDCInput();
            if (input!=null) {
                input.processTouchEvent(event);
            }
        }

        // Always true, so the view consumes every touch even when no core or input object exists
        // to receive it.
        return true;
    }

    // Set our window focus status
    public void onWindowFocusChanged(Activity activity, boolean hasWindowFocus) {
        // A reset is queued only on a change from unfocused to focused: false then true queues
        // one, and true then true queues none.
        if (PhoenixView.windowFocused!=hasWindowFocus && hasWindowFocus==true)
            PhoenixView.needsTimerReset = true;
        PhoenixView.windowFocused = hasWindowFocus;
        DCCore core = DCCore.getInstance();
        // Focus gain resumes the core and focus loss pauses it, through the same paused flag as
        // onResume and onPause, so whichever runs first makes the call and the other is skipped.
        if (hasWindowFocus==true) {
            if (core!=null && PhoenixView.paused==true) {
                PhoenixView.paused = false;
                core.resume(activity);
            }
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        } else {
            if (core!=null && PhoenixView.paused==false) {
                PhoenixView.paused = true;
                core.pause(activity);
            }
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    // Take a screenshot using OpenGL ES
    public Bitmap takeScreenshot() {
        DCCore core = DCCore.getInstance();
        // The buffer size comes from the core's screen dimensions; a 1280x720 screen allocates two
        // arrays of 921,600 ints each.
        int screenWidth = core.getScreenWidth();
        int screenHeight = core.getScreenHeight();

        int bitmapBuffer[] = new int[screenWidth * screenHeight];
        int bitmapSource[] = new int[screenWidth * screenHeight];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        Bitmap bitmap = null;
        try {
            // Uses the GL instance stored by the renderer; GL reads rows from the bottom of the
            // surface upward, hence the flip below.
            gl.glReadPixels(0, 0, screenWidth, screenHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);

            // Flip vertically and swap the red and blue channels
            int offset1, offset2;
            for (int i = 0; i < screenHeight; i++) {
                offset1 = i * screenWidth;
                // Row i of the read goes to row height-1-i; with a height of 720, the first row
                // read lands in row 719.
                offset2 = (screenHeight - i - 1) * screenWidth;
                for (int j = 0; j < screenWidth; j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Swaps bits 0-7 with bits 16-23 and keeps bits 8-15 and 24-31. For
                    // 0xFF112233, blue is 0x11 and red is 0x330000, so the pixel becomes
                    // 0xFF002200 | 0x330000 | 0x11 = 0xFF332211.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }

            bitmap = Bitmap.createBitmap(bitmapSource, screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        } catch (GLException e) {
        }

        // Null when glReadPixels raised a GLException, so callers must check for it.
        return bitmap;
    }
}
