// Stand-in for Play services' light availability check: services are always available (0).
package com.google.android.gms.common;

import android.content.Context;

public class f {
    // Availability of Play services: always ConnectionResult.SUCCESS.
    public static int a(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
