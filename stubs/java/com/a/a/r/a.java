// Stand-in for the push (cloud messaging) client, under its shrunk name: no push server. It
// registers this install with a sender id by handing back an id made here and kept for this install.
package com.a.a.r;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class a {
    private final SharedPreferences preferences;

    private a(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("push-stand-in", Context.MODE_PRIVATE);
    }

    // Gives the client for this context
    public static a a(Context context) {
        return new a(context);
    }

    // Registers with the sender; blocks like the real call, so it runs off the UI thread
    public String a(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty())
            throw new IOException("missing sender id");
        String install = preferences.getString("install", null);
        if (install == null) {
            install = UUID.randomUUID().toString();
            preferences.edit().putString("install", install).commit();
        }
        // The push service's servers issue real registration ids; this one is the sender id and
        // the kept install id joined by a colon.
        return senderId + ":" + install;
    }
}
