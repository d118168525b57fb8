// Stand-in for HockeyApp's registration entry point under its shrunk name, called on every resume:
// it registers the crash manager again; nothing is sent (no crash server).
package net.hockeyapp.android;

import android.content.Context;

public class b {
    public static void a(Context context, String appIdentifier) {
        CrashManager.register(context, appIdentifier);
    }
}
