// Stand-in for Play services' API client, here for the Games API only. Connecting signs in the
// one local stand-in player (com.google.android.gms.games.b): the outcome is posted to the UI
// thread. There is no network and no account choice, so a connection never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class d {
    // Receives the outcome of connect().
    public interface Callbacks {
        void onConnected();

        void onConnectionFailed(ConnectionResult result);
    }

    private final Callbacks callbacks;
    private volatile boolean connected = false;
    private volatile boolean connecting = false;
    // Bumped by each connect and disconnect, so a late outcome of an abandoned attempt is dropped.
    private int attempt = 0;

    public d(Context context, Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    // Starts connecting; does nothing when already connected or connecting.
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int thisAttempt = ++attempt;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (d.this) {
                    if (thisAttempt != attempt) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                callbacks.onConnected();
            }
        });
    }

    // Drops the connection, or the attempt in progress (whose outcome is then never reported).
    public synchronized void disconnect() {
        attempt++;
        connected = false;
        connecting = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
