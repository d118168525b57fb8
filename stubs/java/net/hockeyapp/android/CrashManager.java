// Stand-in for HockeyApp's CrashManager: no crash server, so registering keeps the app id and
// sends nothing.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    static String appIdentifier = null;

    public static void register(Context context, String appIdentifier) {
        Constants.loadFromContext(context);
        CrashManager.appIdentifier = appIdentifier;
    }
}
