// Stand-in for Play services' advertising id client: an id for this install, kept in the app's
// preferences, with ad tracking not limited. No Play services are asked.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }

    /**
     * No thread check here, whereas Play services' call throws IllegalStateException when called
     * on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException, com.google.android.gms.common.e, com.google.android.gms.common.d {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("adid-stand-in", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return new Info(id);
    }
}
