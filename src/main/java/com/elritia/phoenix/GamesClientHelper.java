/*
 * Drives Play Games sign-in around a single API client. beginSignIn, onStart and onActivityResult
 * start or resume a connection. The client's onConnected and onConnectionFailed callbacks end it.
 * report clears the attempt state and tells the listener on the main thread. Every state change
 * happens under the object's lock. setup must run before any other call, since most methods use
 * the client without a null check.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.d;

// Play Games sign-in helper: owns the Games API client, connects it (a silent sign-in) on start and
// tells the listener once per sign-in attempt whether it succeeded or failed
public class GamesClientHelper implements d.Callbacks {

    // Outcome of a sign-in attempt, called on the UI thread
    public interface Listener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    // Request code of the service's sign-in screen
    public static final int RC_RESOLVE = 9001;

    /**
     * Replaced on every onStart; onConnectionFailed uses it to show the service's sign-in screen.
     */
    private Activity activity;
    private d client = null;
    private Listener listener = null;
    /**
     * Cleared by sign-out and disconnect so that later starts stay signed out; set again by any
     * sign-in.
     */
    private boolean connectOnStart = true;
    /**
     * Set while an attempt waits for its outcome; a sign-in begun meanwhile joins it. An attempt
     * survives stop (it reconnects on the next start) and ends only with a report.
     */
    private boolean attemptPending = false;
    // The pending attempt was begun by the user, so it may show the service's sign-in screen
    private boolean userInitiated = false;
    // The sign-in screen is showing; its result comes back through onActivityResult
    private boolean resolving = false;

    /**
     * requestedClients holds the flags of the APIs asked for (1 Games, 2 Plus). Only the Games
     * client is used, so it is built whatever the flags.
     */
    public GamesClientHelper(Activity activity, int requestedClients) {
        // requestedClients is ignored.
        this.activity = activity;
    }

    // Builds the Games API client; call once, before the other calls
    public synchronized void setup(Listener listener) {
        this.listener = listener;
        // Passing this as the callbacks is what routes connection outcomes to onConnected and
        // onConnectionFailed.
        client = new d(activity, this);
    }

    public synchronized d getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        // Safe before setup: with no client it reports signed out.
        return client != null && client.isConnected();
    }

    public void beginSilentSignIn() {
        beginSignIn(false);
    }

    // Like a silent sign-in, but the service's sign-in screen may be shown if it needs the user
    public void beginUserSignIn() {
        beginSignIn(true);
    }

    private synchronized void beginSignIn(boolean user) {
        // Any sign-in, even one that succeeds at once, lets later starts reconnect again.
        connectOnStart = true;
        if (client.isConnected()) {
            // Already signed in: the attempt succeeds at once
            report(true);
        } else if (attemptPending) {
            // Joining an attempt can only widen it: a user sign-in during a silent one lets its
            // failure show the sign-in screen.
            userInitiated |= user;
        } else {
            attemptPending = true;
            userInitiated = user;
            client.connect();
        }
    }

    // Drops the connection; later starts stay signed out until the next sign-in
    public synchronized void disconnect() {
        connectOnStart = false;
        client.disconnect();
        // Disconnecting mid-attempt ends it as a failure, so the listener always hears once per
        // attempt.
        if (attemptPending)
            report(false);
    }

    // Signing out drops the connection, and later starts stay signed out
    public void signOut() {
        disconnect();
    }

    public synchronized void onStart(Activity activity) {
        this.activity = activity;
        // No reconnect while the sign-in screen is up, since its result arrives through
        // onActivityResult. None either while a connection is already under way.
        if (connectOnStart && !resolving && !client.isConnected() && !client.isConnecting()) {
            // An attempt kept across stop keeps its userInitiated flag; a new one begun here is
            // silent.
            if (!attemptPending) {
                attemptPending = true;
                userInitiated = false;
            }
            client.connect();
        }
    }

    public synchronized void onStop() {
        // A pending attempt is kept and reconnects on the next start
        client.disconnect();
    }

    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes, or arriving when no screen was shown, are left alone.
        if (requestCode != RC_RESOLVE || !resolving)
            return;
        resolving = false;
        if (resultCode == Activity.RESULT_OK) {
            // The user signed in on the screen: connect again, without a second screen
            userInitiated = false;
            client.connect();
        } else {
            report(false);
        }
    }

    // d.Callbacks
    @Override
    public synchronized void onConnected() {
        if (attemptPending)
            report(true);
    }

    @Override
    public synchronized void onConnectionFailed(ConnectionResult result) {
        if (!attemptPending)
            return;
        // The screen is tried only for a user attempt that has a resolution and an activity to
        // show it from; otherwise the failure is reported.
        if (userInitiated && result.hasResolution() && activity != null) {
            resolving = true;
            result.startResolutionForResult(activity, RC_RESOLVE);
        } else {
            report(false);
        }
    }

    // Ends the attempt and tells the listener, on the UI thread
    private void report(final boolean succeeded) {
        attemptPending = false;
        userInitiated = false;
        resolving = false;
        // The listener is read now, under the caller's lock, so a later setup cannot change who
        // hears this report.
        final Listener target = listener;
        Runnable call = new Runnable() {
            public void run() {
                if (succeeded)
                    target.onSignInSucceeded();
                else
                    target.onSignInFailed();
            }
        };
        // On the main thread the listener runs at once, still inside the caller's lock; from any
        // other thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            call.run();
        else
            new Handler(Looper.getMainLooper()).post(call);
    }
}
