/*
 * Decides at startup whether the app's expansion (.obb) files are present, starts a download
 * through the b/g classes when they are not, and registers pack files with DCCore once they are
 * complete. One shared instance is created by initialize; its constructor checks the files and
 * otherwise requests a download on the UI thread. The overridden a callbacks then update
 * downloadState, validationState and progressInfo, which getDownloadState and needsDownload
 * report.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.b;
import com.google.android.vending.expansion.downloader.c;
import com.google.android.vending.expansion.downloader.e;
import com.google.android.vending.expansion.downloader.f;
import com.google.android.vending.expansion.downloader.g;

import java.io.File;

public class ExpansionFileManager implements e {
	/**
	 * Stays null until initialize runs, so getInstance returns null before then.
	 */
	private static ExpansionFileManager sInstance = null;
	
	private g downloaderStub = null;
	private f remoteService = null;
	
	private ValidationState validationState = ValidationState.NOT_VALID;
	// 1 = idle, 5 = completed, 19 = failed
	private int downloadState = STATE_IDLE;
	private DownloadProgressInfo progressInfo = null;
	
	// java interface functions
	private ExpansionFileManager(final Activity activity) {
		if(!checkExpansionFiles()) {
			requestDownload(activity);
		} else {
			downloadState = 5;
			validationState = ValidationState.VALID;
		}
	}
	
	public static ExpansionFileManager getInstance() {
		return sInstance;
	}
	
	/**
	 * Only the first call builds the instance; later calls ignore their activity and return the
	 * existing one.
	 */
	public static ExpansionFileManager initialize(Activity activity) {
		if(sInstance == null) {
			sInstance = new ExpansionFileManager( activity );
			// Registration happens here only when the files were already present; after a download
			// it happens in a(int).
			if(sInstance.downloadState == 5) {
				DCCore.getInstance().getDCFile().registerPackFiles();
			}
		}
		return sInstance;
	}
	
	private String getExpansionFileName(boolean isMain, int versionCode) {
		// For example, isMain true, version 3 and package p give
		// "<external>/Android/obb/p/main.3.p.obb".
		return getObbDirectory() + (isMain ? "main." : "patch.") + versionCode + "." + DCCore.getInstance().getApplication().getPackageName() + ".obb";
	}
	
	private int getLastVersionCode(boolean isMain) {
		Bundle bundle = DCCore.getInstance().getMetadataBundle();
		// Stays 0 when there is no metadata bundle or the key is absent.
		int obbVersion = 0;
		if(bundle != null) {
			if(isMain) {
				obbVersion = bundle.getInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 0);
			} else {
				obbVersion = bundle.getInt("com.elritia.phoenix.PATCH_OBB_LAST_VERSION_CODE", 0);
			}
		}
		return obbVersion;
	}
	
	private void requestDownload(final Activity activity) {
		final ExpansionFileManager manager = this;
		activity.runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				// Relaunches this same activity class, clearing activities above it.
				Intent launchIntent = new Intent(activity, activity.getClass());
		        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		                Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        PendingIntent pendingintent =
		                PendingIntent.getActivity(activity, 0,
		                		launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        try {
			        int startResult = b.a(activity,
			        		pendingintent, FileDownloaderService.class);
			        // 0 means no download is required, so the files count as completed
			        if (startResult != 0) {
			        	downloaderStub = b.a(manager, FileDownloaderService.class);
			        	downloaderStub.a(activity);
			        } else {
			        	manager.a(5);
			        }
		        } catch (Exception e) {
		        	manager.a(19);
		        }
		    }
		});
	}
	
	private String getObbDirectory() {
		return Environment.getExternalStorageDirectory().toString()+"/Android/obb/"+DCCore.getInstance().getApplication().getPackageName()+"/";
	}
	
	private boolean checkExpansionFiles() {
		int mainVersion = getLastVersionCode(true);
		int patchVersion = getLastVersionCode(false);
		// A version of 0 or less means that file is not required; both conditions must hold for
		// the check to pass.
		return ((mainVersion <= 0) || fileExists(getExpansionFileName(true, mainVersion) )) &&
				((patchVersion <= 0) || fileExists(getExpansionFileName(false, patchVersion)));
	}
	
	public String getExpansionFilePath(boolean isMain) {
		// Builds the name even when the version is 0, so the path may name a file that was never
		// expected.
		return getExpansionFileName(isMain, getLastVersionCode(isMain));
	}
	
	// downloader client callbacks
	@Override
	public void a(int newState) {
		// register pack files
		if(newState == 5) {
			// expansion files downloaded
			validationState = ValidationState.REGISTERING;
			// validationState is REGISTERING for the length of this call, so getDownloadState
			// reports idle until registration returns.
			DCCore.getInstance().getDCFile().registerPackFiles();
			validationState = ValidationState.VALID;
		} else {
			validationState = ValidationState.NOT_VALID;
		}
		// Stored only after registration has finished.
		downloadState = newState;
	}

	@Override
	public void a(Messenger m) {
		remoteService = c.a(m);
        // Reads downloaderStub, which is set only when requestDownload started a download.
        remoteService.onClientUpdated(downloaderStub.a());
	}

	@Override
	public void a(DownloadProgressInfo progress) {
		progressInfo = progress;
	}
	
	// accessors
	
	public boolean fileExists(String path) {
		if(path == null) {
			return false;
		} else {
			return new File(path).exists();
		}
	}
	
	// functions
	public void disconnect() {
		// Nothing is stored here when no download was started, so connect and disconnect then do
		// nothing.
		if(downloaderStub != null) {
			downloaderStub.b(DCCore.getInstance().getApplication());
		}
	}
	
	public void connect() {
		if(downloaderStub != null) {
			downloaderStub.a(DCCore.getInstance().getApplication());
		}
	}
	
	// skip download if completed
	public boolean needsDownload() {
		// Also true while registering and after a failure (19), since both report a state other
		// than 5.
		return getDownloadState() != 5;
	}
	
	public int getDownloadState() {
		int state;
		switch(validationState) {
		case NOT_VALID:
		case VALID:
			state = downloadState;
			break;
		default:
			// still registering: report idle
			state = STATE_IDLE;
			break;
		}
		return state;
	}
	
	public DownloadProgressInfo getProgressInfo() {
		return progressInfo;
	}
	
	//enums
	private enum ValidationState {
		NOT_VALID,
		REGISTERING,
		VALID
	};
}
