package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Singleton core that owns the platform modules, forwards lifecycle events to them and to native
 * code, and drives the per-frame update.
 */
public abstract class DCCore
{
	/** Instance of core singleton */
	private static volatile DCCore instance = null;

	/** Instance factory */
	private static volatile InstanceFactory instanceFactory = null;

	/** App initialised yet? */
	private boolean initialised = false;

	/** Back pressed? */
	private boolean backPressedPending = false;

	/** GL interface */
    private GL10 gl = null;

	/** For caching last surface size (to identity a created vs restart) */
	private int lastSurfaceWidth = 0;
	private int lastSurfaceHeight = 0;

	/** General info about the screen */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private boolean landscape = false;
	
	/** Screenshot info */
	private int screenshotWidth = 0;
	private float screenshotQuality = 0;

	/** Application we are running in */
	private PhoenixApplication application = null;

	/** Early bird metadata bundle */
	private Bundle metadataBundle = null;

	/**
	 * Holds reports made before the app and http modules exist; update() flushes them once both
	 * exist.
	 */
	private ArrayList<ErrorReport> pendingErrorReports = new ArrayList<ErrorReport>();

	/** Licensing module */
	protected DCLicensing licensing = null;

	/** File module */
	protected DCFile file = null;

	/** Input module */
    protected DCInput input = null;

	/** Platform module */
	protected DCPlatform platform = null;

	/** App module */
	protected DCApp app = null;

	/** Reachability module */
	protected DCReachability reachability = null;

	/** Http manager module */
	protected DCHttpManager httpManager = null;

	/** Audio module */
	protected DCAudio audio = null;

	/** Social services module */
	protected DMSocialServices socialServices = null;

	/** Advertising module */
	protected DMAdvertising advertising = null;

	/** Notifications module */
	protected DMNotifications notifications = null;

	/**
	 * Class for pending error report to be sent later
	 */
	private class ErrorReport
	{
		private String message;
		private String details;
		
		private ErrorReport(String message, String details)
		{
			this.message = message;
			this.details = details;
		}

		/**
		 * Sending needs the app module for package and version details and the http manager for
		 * the request; buildModules creates both.
		 */
		public boolean isReady()
		{
			return DCCore.getInstance().getDCApp() != null && DCCore.getInstance().getDCHttpManager() != null;
		}
		
		public void send()
		{
			if (isReady())
			{
				DCApp app = DCCore.getInstance().getDCApp();
				
				String newLine = System.lineSeparator();
				String requestString = app.getPackageName() + newLine;
					requestString += message + newLine;
					requestString += details + newLine;
					requestString += "App name: " + app.getAppName() + "(" + app.getAppFullName() + ")" + newLine;
					requestString += "App version: " + app.getCurrentVersion() + newLine;
					requestString += "Device name: " + Build.MANUFACTURER + " " + Build.MODEL + newLine;
					requestString += "OS: " + Build.VERSION.RELEASE;

				// Encoded with the platform default charset.
				byte[] requestBody = requestString.getBytes();

				DCHttpManager httpManager = DCCore.getInstance().getDCHttpManager();
				httpManager.request("http://www.crashreports.example/reportruntimeerror", DCHttpConnection.HttpMethod.METHOD_POST.ordinal(), null, requestBody, 30000, false);
			}
		}
	};

	/**
	 * Iterate through pending error report array, seeing which ones are ready to send and remove accordingly.
	 */
	private void flushErrorReports()
	{
		// Every pending report uses the same readiness test, so one failed check means none can go
		// yet and the list is kept for the next update.
		if (!pendingErrorReports.isEmpty())
		{
			for (int i = 0; i < pendingErrorReports.size(); ++i)
			{
				if (!pendingErrorReports.get(i).isReady())
				{
					return;
				}
			}
			
			for (int i = 0; i < pendingErrorReports.size(); ++i)
			{
				pendingErrorReports.get(i).send();
			}

			// Cleared only after every send, so no report is dropped while unready.
			pendingErrorReports.clear();
		}
	}

	/** Interface for instance generation */
	public interface InstanceFactory
	{
		public DCCore create(Activity activity, Bundle bundle);
	};
	
	/**
	 * Set instance creating factory object that constructs the singleton.
	 * @param factory
	 */
	protected static void setInstanceFactory(InstanceFactory factory)
	{
		// Must be called before createInstance, which throws when no factory is set.
		instanceFactory = factory;
	}

	/**
	 * Restore the stored time synchronicity values, if any, into native.
	 */
	private void restoreTimeSynchronicity()
	{
		SharedPreferences preferences = getSharedPreferences();
		if (preferences.contains("SyncReceviedTime") && preferences.contains("SyncReceivedStartupTime") && preferences.contains("SyncTime"))
		{
			// The values were truncated to whole numbers when stored and are widened back to
			// double for native.
			nativeLoadTimeSynchronicity(preferences.getLong("SyncReceviedTime", 0L), preferences.getLong("SyncReceivedStartupTime", 0L), preferences.getLong("SyncTime", 0L));
		}
	}

	/**
	 * Native functions
	 */
	private native void nativeBackPressed();
	private native void nativeCrash();
	private native void nativeLoadTimeSynchronicity(double receivedTime, double receivedStartupTime, double currentTime);
	private native void nativeOpenUrl(String url);
	private native void nativePause();
	private native void nativeRebuild();
	private native void nativeRestart(int screenWidth, int screenHeight);
	private native void nativeResetTimer();
	private native void nativeResume();
	private native void nativeStart(int screenWidth, int screenHeight);
	private native void nativeUpdate();
	private native void nativeSetupBreakpad(String path);

	/**
	 * Constructor
	 */
	public DCCore(Activity activity, Bundle savedInstanceState)
	{
		// The activity's application must be a PhoenixApplication, or this cast throws
		// ClassCastException.
		this.application = (PhoenixApplication)activity.getApplication();

		PackageManager packageManager = activity.getPackageManager();
		if (packageManager != null)
		{
			ApplicationInfo applicationInfo = null;
			// A failed metadata lookup is tolerated; metadataBundle then stays null and DCApp
			// falls back to the app label.
			try
			{
				applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			}
			catch (Exception e)
			{
			}
			
			if (applicationInfo != null)
			{
				metadataBundle = applicationInfo.metaData;
			}
		}

		// Create Facebook manager early in order to get notified of early intents
		FacebookManager.getInstance().create(activity, savedInstanceState);
	}

	/**
	 * Create and return the DMCore instance. If it already exists, the existing
	 * instance is returned.
	 * @return A reference to the instance.
	 * @throws Exception 
	 */
	public static DCCore createInstance(Activity activity, Bundle savedInstanceState) throws Exception
	{
		// Later calls return the existing instance and ignore the new activity and bundle.
		if (instance != null)
			return instance;

		if (instanceFactory == null)
			throw new Exception("Cannot create a DCCore instance - no initializer has been set!");

		instance = instanceFactory.create(activity, savedInstanceState);
		
		return instance;
	}

	/**
	 * @return A reference to the instance, or null if it has not been created.
	 */
	public static DCCore getInstance()
	{
		return instance;
	}

	public static void runOnUiThread(Runnable runnable)
	{
		if (instance != null)
		{
			// With no core or no current activity the runnable is dropped without running.
			Activity activity = instance.getActivity();
			if (activity != null)
				activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Call to pass the activity result onto the core for dealing with
	 */
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		if (socialServices != null)
			socialServices.activityResult(requestCode, resultCode, data);

		FacebookManager.getInstance().activityResult(requestCode, resultCode, data);
	}

	/**
	 * Call when back button is pressed
	 */
	public void backPressed()
	{
		// Advertising gets the first chance to handle back; otherwise the press is queued and
		// native receives it on the next surfaceUpdate.
		if (advertising == null || !advertising.backPressed())
		{
			backPressedPending = true;
		}
	}

	/**
	 * Build the modules that need to be around early for things like license checks before the gl thread even exists.
	 */
	public void buildEarlyModules()
	{
		// Only advertising is built here; DCCoreGoogle adds licensing and social services after
		// calling this.
		if (advertising == null)
			advertising = new DMAdvertising();
	}
	
	/**
	 * Build the core modules that do not already exist.  Very important to note that this is run on the gl thread.
	 */
	public void buildModules()
	{
		// Create the modules!
		if (file == null)
			file = new DCFile();
	
		// Each module, file included, is created only when absent, so a subclass may assign its
		// own first, as DCCoreGoogle does for file.
		if (input == null)
			input = new DCInput();

		if (platform == null)
			platform = new DCPlatform();

		if (app == null)
			app = new DCApp();

		if (reachability == null)
			reachability = new DCReachability();

		if (httpManager == null)
			httpManager = new DCHttpManager();

		if (audio == null)
			audio = new DCAudio();
	}

	/**
	 * Close the core
	 */
	public void close()
	{
		// Ends the whole process at once; no further lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Destroy the core
	 * @param activity Main activity
	 */
	public void destroy(Activity activity)
	{
		if (socialServices != null)
			socialServices.destroy(activity);

		if (licensing != null)
			licensing.destroy(activity);

		if (advertising != null)
			advertising.destroy(activity);		

		FacebookManager.getInstance().destroy();
	}

	/**
	 * Finish initialising 
	 */
	public void finishInitialisation()
	{
		Activity activity = getActivity();

		// Create the notifications module
		Intent intent = activity.getIntent();
		// The launch intent's action and extras reach notifications here, so a launch from a
		// notification is seen on a cold start.
		notifications = new DMNotifications(activity, intent.getAction(), intent.getExtras());

		// Set the module up for its "resume"
		notifications.resume(activity);

		// Handle cold starts from notifications (onNewIntent not called in this case)
		Uri data = intent.getData();
		if (data != null)
		{
			nativeOpenUrl(data.toString());
		}

		// Runs after nativeStart, so native is already started when the stored sync values reach
		// it.
		restoreTimeSynchronicity();
	}

	/**
	 * @return Current Activity
	 */
	public Activity getActivity()
	{
		return application != null ? application.getActivity() : null;
	}

	/**
	 * @return Application
	 */
	public PhoenixApplication getApplication()
	{
		return application;
	}

	/**
	 * @return App module
	 */
	public DCApp getDCApp()
	{
		return app;
	}

	/**
	 * @return Audio module
	 */
	public DCAudio getDCAudio()
	{
		return audio;
	}
	
	/**
	* @return File module
	*/
	public DCFile getDCFile()
	{
		return file;
	}

	/**
	 * @return Http manager module
	 */
	public DCHttpManager getDCHttpManager()
	{
		return httpManager;
	}

	/**
	 * @return Input module
	 */
	public DCInput getDCInput()
	{
		return input;
	}

	/**
	 * @return Licensing module
	 */
	public DCLicensing getDCLicensing()
	{
		return licensing;
	}

	/**
	 * @return Platform module
	 */
	public DCPlatform getDCPlatform()
	{
		return platform;
	}

	/**
	 * @return Reachability module
	 */
	public DCReachability getDCReachability()
	{
		return reachability;
	}

	/**
	 * @return Advertising module
	 */
	public DMAdvertising getDMAdvertising()
	{
		return advertising;
	}

	/**
	 * @return Notifications module
	 */
	public DMNotifications getDMNotifications()
	{
		return notifications;
	}

	/**
	 * @return Social services  module
	 */
	public DMSocialServices getDMSocialServices()
	{
		return socialServices;
	}

	/**
	 * @return Get display sleep (main thread function)
	 */
	public boolean getDisplaySleep()
	{
		// Needs a current activity; a null activity throws NullPointerException.
		PhoenixActivity activity = (PhoenixActivity)getActivity();
		return activity.getDisplaySleep();
	}

	/**
	 * @return Application metadata bundle
	 */
	public Bundle getMetadataBundle()
	{
		return metadataBundle;
	}

	public String getPlatformName()
	{
		return "Unknown";
	}

	/**
	 * @return Screen height (full screen height)
	 */
	public int getScreenHeight()
	{
		return screenHeight;
	}

	/**
	 * @return Screen width (full screen width)
	 */
	public int getScreenWidth()
	{
		return screenWidth;
	}

	/**
	 * @return Screenshot quality
	 */
	public float getScreenshotQuality()
	{
		return screenshotQuality;
	}

	/**
	 * @return Screenshot width
	 */
	public int getScreenshotWidth()
	{
		return screenshotWidth;
	}

	/**
	 * Returns a shared preferences object to readwrite preferences to
	 * @return SharedPreferences object
	 */
	public SharedPreferences getSharedPreferences()
	{
		// Goes through the singleton, so it works only after createInstance.
		return DCCore.getInstance().getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Broadcast a new intent from the system
	 * @param activity Main activity
	 * @param intent Intent structure
	 */
	public void newIntent(Activity activity, Intent intent)
	{
		if (notifications != null)
			notifications.newIntent(activity, intent);
	}

	/**
	 * Layers powercycle to native
	 * @param activity Main activity
	 */
	public void pause(Activity activity)
	{
		if (socialServices != null)
			socialServices.pause(activity);

		if (input != null)
			input.pause(activity);

		if (audio != null)
			audio.pause(activity);

		if (notifications != null)
			notifications.pause(activity);

		if (advertising != null)
			advertising.pause(activity);

		FacebookManager.getInstance().pause();

		// Native pauses only after every module has paused.
		nativePause();

		// Clearing gl and the cached size makes the next surfaceChanged count as a change and call
		// nativeRestart.
		gl = null;
		lastSurfaceWidth = 0;
		lastSurfaceHeight = 0;
	}

	public void resetTimeSynchronicity()
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();

		editor.remove("SyncReceviedTime");
		editor.remove("SyncReceivedStartupTime");
		editor.remove("SyncTime");
		// apply() writes to disk asynchronously.
		editor.apply();
	}

	/**
	 * Resets the core timer
	 */
	public void resetTimer()
	{
		nativeResetTimer();
	}

	/**
	 * Layers resume to the native and modules
	 * @param activity Main activity
	 */
	public void resume(Activity activity)
	{
		if (socialServices != null)
			socialServices.resume(activity);

		if (input != null)
			input.resume(activity);

		if (audio != null)
			audio.resume(activity);

		if (notifications != null)
			notifications.resume(activity);

		if (advertising != null)
			advertising.resume(activity);

		FacebookManager.getInstance().resume();

		nativeResume();
	}

	/**
	 * Call this in the host's onSaveInstanceState function
	 */
	public void saveInstanceState(Bundle outState)
	{
		FacebookManager.getInstance().saveInstanceState(outState);
	}

	/**
	 * Send an error report
	 */
	public void sendErrorReport(String message, String details)
	{
		ErrorReport newErrorReport = new ErrorReport(message, details);
		// Sent at once when the modules exist, otherwise queued for flushErrorReports.
		if (newErrorReport.isReady())
		{
			newErrorReport.send();
		}
		else
		{
			pendingErrorReports.add(newErrorReport);
		}
	}

	/**
	 * Set system sleep mode (main thread version)
	 * @param sleep True if system should fall asleep after a short while, and false if the system must stay awake
	 */
	public void setDisplaySleep(final boolean sleep)
	{
		PhoenixActivity activity = (PhoenixActivity)getActivity();
		activity.setDisplaySleep(sleep);
	}

	public void setScreenshotParameters(int width, float quality)
	{
		screenshotWidth = width;
		screenshotQuality = quality;
	}

	/**
	 * Sets up HockeyApp crash manager.
	 */
	public void setupCrashManager(String hockeyAppID)
	{
		Activity activity = getActivity();

		// Constants must be loaded from the context before FILES_PATH is read for the native crash
		// handler.
		net.hockeyapp.android.Constants.loadFromContext(activity);

		nativeSetupBreakpad(net.hockeyapp.android.Constants.FILES_PATH);

		net.hockeyapp.android.CrashManager.register(activity, hockeyAppID);
	}

	/**
	 * Layers on start to the native and modules
	 * @param activity Main activity
	 */
	public void start(Activity activity)
	{
		if (socialServices != null)
			socialServices.start(activity);

		if (advertising != null)
			advertising.start(activity);
	}

	/**
	 * Layers on stop to the native and modules
	 * @param activity Main activity
	 */
	public void stop(Activity activity)
	{
		if (socialServices != null)
			socialServices.stop(activity);

		if (advertising != null)
			advertising.stop(activity);
	}

	public void storeTimeSynchronicity(double receivedTime, double receivedStartupTime, double currentTime)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();

		// Fractions are dropped, so 1.9 is stored as 1.
		editor.putLong("SyncReceviedTime", (long)receivedTime);
		editor.putLong("SyncReceivedStartupTime", (long)receivedStartupTime);
		editor.putLong("SyncTime", (long)currentTime);
		editor.apply();
	}

	/**
	 * Called when the surface has been changed.
	 * @param gl Interface
	 * @param width Screen size
	 * @param height Screen height
	 */
    public void surfaceChanged(GL10 gl, int width, int height)
    {
		// Orientation aware size
		if (!initialised)
		{
			screenWidth = width;
			screenHeight = height;
		}
		else if ((landscape && height > width) || (!landscape && width > height))
		{
			// After init, the first orientation is kept: a landscape game given 720x1280 keeps
			// screenWidth 1280 and screenHeight 720.
			screenWidth = height;
			screenHeight = width;
		}
		else
		{
			screenWidth = width;
			screenHeight = height;
		}

		// See if this is a create or a restart
		if (gl != this.gl || this.screenWidth != lastSurfaceWidth || this.screenHeight != lastSurfaceHeight)
		{
			// A new GL object or a new size is a create or a restart; the same gl and size skips
			// every native call.
			this.gl = gl;
			lastSurfaceWidth = this.screenWidth;
			lastSurfaceHeight = this.screenHeight;

			if (initialised)
			{
				nativeRestart(this.screenWidth, this.screenHeight);
			}
			else
			{
				// Remember the initial orientation
				landscape = this.screenWidth > this.screenHeight;

				// Initialise modules and native
				buildModules();

				// Modules must exist before nativeStart, and finishInitialisation runs after it;
				// initialised is set last so an exception leaves the next call on the create path.
				nativeStart(screenWidth, screenHeight);

				finishInitialisation();
			
				initialised = true;
			}
		}

		// Runs on every call, even when nothing changed; platform exists once buildModules has run
		// on the first call.
		platform.surfaceChanged(screenWidth, screenHeight);
	}

    public void surfaceCreated(GL10 gl)
	{
		nativeRebuild();
	}
	
	/**
	 * Called at top of game loop just before update
	 */
	public void surfaceUpdate()
	{
		// Relies on buildModules having run, since input has no null check.
		input.updateTouches();

		Activity activity = getActivity();

		if (advertising != null)
			advertising.update(activity);

		if (licensing != null)
			licensing.update();

		if (audio != null)
			audio.update(activity);

		if (socialServices != null)
			socialServices.update(activity);
		
		update();

		// Delivered after the update and at most once per frame, however many presses arrived.
		if (backPressedPending)
		{
			nativeBackPressed();
			backPressedPending = false;
		}
	}

	/**
	 * Take screenshot (main thread function)
	 */
	public void takeScreenshot()
	{
		PhoenixActivity activity = (PhoenixActivity)getActivity();
		activity.takeScreenshot();
	}

	/**
	 * The per loop update
	 */
	public void update()
	{
		FacebookManager.getInstance().update();

		nativeUpdate();

		// Runs after the native update, so reports queued during it can be sent in the same frame
		// when the modules are ready.
		flushErrorReports();
	}
}
