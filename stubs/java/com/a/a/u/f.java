// Stand-in for the licence checker: there is no licence server, so every check is refused.
// The answer is posted to the UI thread as callback.a(NOT_LICENSED, NOT_LICENSED) (reply 1 =
// not licensed); it never answers allowed. The public key may be null: it is not used.
package com.a.a.u;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f {
    public static final int NOT_LICENSED = 1;

    final n policy;

    public f(Context context, n policy, String publicKey) {
        this.policy = policy;
    }

    // Checks the licence: always refused.
    public void a(final g callback) {
        // The licence library asks the policy first and can answer allowed from its cache; this
        // never consults the policy.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.a(NOT_LICENSED, NOT_LICENSED);
            }
        });
    }

    // Releases the connection to the licence server: none is held here.
    public void a() {
    }
}
