// Stand-in for Play services' pending result: holds the answer of a call made through the local
// stand-in service and delivers it to the callback posted to the UI thread, as the real service
// answers later.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Has no await or cancel, unlike Play services' PendingResult.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    // Sets the callback that receives the result.
    public void a(final h<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.a(result);
            }
        });
    }
}
