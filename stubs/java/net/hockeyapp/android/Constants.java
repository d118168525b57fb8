// Stand-in for HockeyApp's Constants: FILES_PATH is the app's files folder, where crash files go.
package net.hockeyapp.android;

import android.content.Context;

public class Constants {
    public static String FILES_PATH = null;

    public static void loadFromContext(Context context) {
        if (context != null)
            FILES_PATH = context.getFilesDir().getAbsolutePath();
    }
}
