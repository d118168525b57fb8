// Stand-in for Play services' ConnectionResult: availability codes, and the outcome of a failed
// client connection with an optional screen that can resolve it. The stand-in client never fails.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;

    private final int errorCode;
    private final Intent resolution;

    // resolution: the screen that lets the user fix the error, or null.
    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    // Starts the resolving screen; its result comes back to the activity's onActivityResult.
    public void startResolutionForResult(Activity activity, int requestCode) {
        // Starts a plain Intent, where Play services sends a PendingIntent through
        // startIntentSenderForResult, which may throw SendIntentException.
        activity.startActivityForResult(resolution, requestCode);
    }
}
