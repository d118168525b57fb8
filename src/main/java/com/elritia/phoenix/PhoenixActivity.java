package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

// Bridge between Activity lifecycle and PhoenixView
public class PhoenixActivity extends Activity {
    /**
     * When true, FLAG_KEEP_SCREEN_ON is cleared; setDisplaySleep keeps this field and the window
     * flag in step.
     */
    private boolean displaySleep = true;            // May the display sleep?
    /**
     * Read by the system UI listener so immersive mode is reapplied only while the window has
     * focus.
     */
    private boolean windowFocused = false;          // Does the window have focus?
    private PhoenixView view = null;                // Our main view
    private File screenshot = null;                 // Our cached screenshot file
    /**
     * Checked in onCreate. If false there, no loader, core or view is set up and view stays null.
     */
    private boolean enabled = true;                 // Whether native Phoenix is enabled on this activity

    // Enter immersive full screen mode
    private void applyImmersiveMode() {
        final View decor = getWindow().getDecorView();
        // Newer API levels get the sticky immersive flags and older ones fewer flags. Below
        // ICE_CREAM_SANDWICH the system UI is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    // Invoke PhoenixLoader.doLoad() through reflection
    private void invokeLoader() {
        try {
            // Resolved by name at run time. Any failure is only printed and onCreate carries on.
            Class<?> c = Class.forName("com.elritia.phoenix.PhoenixLoader");
            Method m = c.getMethod("doLoad");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Register with HockeyApp if the metadata holds an app ID
    private void setupHockeyApp() {
        Bundle bundle = DCCore.getInstance().getMetadataBundle();
        if (bundle != null) {
            String appID = bundle.getString("com.elritia.phoenix.HOCKEY_APP_ID");
            if (appID != null)
                net.hockeyapp.android.b.a(this, appID);
        }
    }

    // Clear any cached screenshot file
    public void clearScreenshot() {
        if (screenshot != null) {
            // Deletes the file on disk as well as dropping the reference.
            screenshot.delete();
            screenshot = null;
        }
    }

    // Disable the native Phoenix activity
    public void disable() {
        this.enabled = false;
    }

    // Enable the native Phoenix activity
    public void enable() {
        this.enabled = true;
    }

    // May the display sleep?
    public boolean getDisplaySleep() { return displaySleep; }

    // Return a handle to our cached screenshot file, if there is one
    public File getScreenshot() { return screenshot; }

    // Forward activity results to the core
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (enabled)
            DCCore.getInstance().activityResult(requestCode, resultCode, intent);
    }

    // Let the core handle the back button
    public void onBackPressed() {
        if (enabled)
            DCCore.getInstance().backPressed();
    }

    // Create the core and the view
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the hardware volume keys adjust the music stream from the
        // start.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
        // A disabled activity gets only the base Activity setup.
        if (this.enabled==false)
            return;

        // Run the loader
        invokeLoader();

        // Register this activity with our application
        ((PhoenixApplication)getApplication()).setActivity(this);

        // Instance DCCore
        DCCore core = null;
        try {
            // invokeLoader has already run, so the factory installed by PhoenixLoader is in place
            // before the core is created.
            core = DCCore.createInstance(this, savedInstanceState);
        } catch (Exception ex) {
            Log.e("Phoenix", "Failed to create DCCore: " + ex.getMessage());
            ex.printStackTrace();
            // Without a core the rest of onCreate is skipped, so no view is created, and the
            // activity is disabled so that the later lifecycle calls leave the missing view alone.
            disable();
            return;
        }

        // Tell our core to set up all modules that should start before we even need a view
        core.buildEarlyModules();

        // Watch for UI changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    // The system bars came back. They are hidden again, but only while focused.
                    if (visibility==View.SYSTEM_UI_FLAG_VISIBLE && windowFocused)
                        applyImmersiveMode();
                }
            });
        }

        // Set up the crash manager if the metadata holds a HockeyApp app ID
        Bundle bundle = DCCore.getInstance().getMetadataBundle();
        if (bundle!=null) {
            String appID = bundle.getString("com.elritia.phoenix.HOCKEY_APP_ID");
            if (appID != null)
                core.setupCrashManager(appID);
        }

        // Apply the initial focus state
        onWindowFocusChanged(true);

        // Create a view
        view = new PhoenixView(getApplication());
        // The view is created after the initial focus call above, so that call reaches only the
        // window and immersive mode.
        setContentView(view);
    }

    // Forward destruction to the view
    protected void onDestroy() {
        super.onDestroy();
        if (enabled)
            view.onDestroy(this);
    }

    // Receiving intents
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (enabled)
            view.onNewIntent(this, intent);
    }

    // Forward pause to the view
    protected void onPause() {
        super.onPause();
        if (enabled)
            view.onPause(this);
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Forward resume to the view
    protected void onResume() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onResume();
        if (enabled) {
            view.onResume(this);
            // Re-registers this activity with the application on every resume.
            DCCore.getInstance().getApplication().setActivity(this);
        }

        // Register with HockeyApp again
        setupHockeyApp();
    }

    // Save our state
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (enabled)
            DCCore.getInstance().saveInstanceState(savedInstanceState);
    }

    // Start
    protected void onStart() {
        super.onStart();
        if (enabled)
            view.onStart(this);
    }

    // Stop
    protected void onStop() {
        super.onStop();
        if (enabled)
            view.onStop(this);
    }

    // Track focus and pass it on to the view
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
        // Null while onCreate applies the initial focus state, because the view is created
        // afterwards.
        if (view!=null)
            view.onWindowFocusChanged(this, hasFocus);
        if (hasFocus)
            applyImmersiveMode();
    }

    // Allow or prevent the display from sleeping
    public void setDisplaySleep(boolean sleep) {
        displaySleep = sleep;
        // Callable from any thread. The flag change runs on the UI thread and reads displaySleep
        // when it runs, so the last call wins.
        runOnUiThread(new Runnable() {
            public void run() {
                if (displaySleep==true)
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    // Capture the view and save it as a JPEG in the cache directory
    public void takeScreenshot() {
        // Null when the GL read fails. No file is written and any earlier screenshot is kept.
        Bitmap bitmap = view.takeScreenshot();
        if (bitmap==null)
            return;

        // Rescale to desired size
        DCCore core = DCCore.getInstance();
        int desiredWidth = core.getScreenshotWidth();
        // Only downscales, keeping the aspect ratio: 1920x1080 with a desired width of 480 becomes
        // 480x270.
        if (desiredWidth<bitmap.getWidth()) {
            int desiredHeight = (int)((float)desiredWidth / bitmap.getWidth() * bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
        }

        // Compress into JPEG and save to a temporary location
        try {
            // Create JPG file handle
            File tempFile = File.createTempFile("screenshot", ".jpg", getCacheDir());

            // Compress output to desired quality; the stream is closed even when this fails
            try (OutputStream os = new FileOutputStream(tempFile)) {
                // Quality is scaled by 100, so 0.75 becomes 75, on the 0 to 100 scale
                // Bitmap.compress uses.
                bitmap.compress(Bitmap.CompressFormat.JPEG, (int)(core.getScreenshotQuality()*100.0f), os);
                os.flush();
            }

            // Keep for the caller to pick up, in place of the previous file
            clearScreenshot();
            screenshot = tempFile;
        } catch (Exception e) {
        }
    }
}
