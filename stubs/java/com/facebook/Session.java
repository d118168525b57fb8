// Stand-in for the Facebook 3.x SDK's Session: sign-in to one local account, in memory, no network.
// Opening with the login UI opens a new session with the permissions asked for (openActiveSession
// asks for none); a new-permissions request grants what it asks. Opening without the UI reopens
// only the active session if it is still open (close() signs out). Status changes reach the
// callback posted to the UI thread.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        /**
         * The activity is ignored here; the SDK's request uses it to show the permissions screen.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }

        public void setDefaultAudience(SessionDefaultAudience audience) {
            // Nothing is posted, so the audience has no effect.
        }
    }

    static String accountId = "1";
    static String accountName = "Local Player";
    private static Session active = null;

    private final List<String> permissions = new ArrayList<String>();
    /**
     * A new session starts OPENED, where the SDK's starts CREATED and passes through OPENING, so
     * the callback never sees those states.
     */
    private SessionState state = SessionState.OPENED;
    private StatusCallback callback;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    /** Test hook: sets the local account the me request answers, and forgets any session. */
    public static void setLocalAccount(String id, String name) {
        accountId = id;
        accountName = name;
        active = null;
    }

    public static Session getActiveSession() {
        return active;
    }

    /** Returns the opened session, or null (and no callback) when there is none to reopen. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (allowLoginUI) {
            active = new Session(callback);
        } else if (active != null && active.isOpened()) {
            active.callback = callback;
        } else {
            return null;
        }
        active.changeState(active.state);
        return active;
    }

    public boolean isOpened() {
        return state != SessionState.CLOSED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /** Grants the permissions asked for at once (no login UI). */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        if (isClosed()) {
            throw new UnsupportedOperationException("Session is closed");
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void close() {
        if (!isClosed()) {
            changeState(SessionState.CLOSED);
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", permissions:" + permissions + "}";
    }

    private void changeState(final SessionState newState) {
        state = newState;
        final StatusCallback cb = callback;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cb.call(Session.this, newState, null);
                }
            });
        }
    }
}
