// Stand-in for Play services' availability check: services are always available here, so no
// error dialog is ever needed.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GooglePlayServicesUtil {
    // Availability of Play services: always ConnectionResult.SUCCESS.
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // Shows the error dialog for an availability code: there is no dialog to show, so nothing is
    // shown and false is returned.
    public static boolean a(int errorCode, Activity activity, int requestCode) {
        return false;
    }
}
