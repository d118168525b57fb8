// Stand-in for the Facebook 3.x SDK's AppEventsLogger: app events are neither kept nor sent.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }
}
