// Stand-in for the Facebook 3.x SDK's UiLifecycleHelper. Sign-in opens no activity and no native
// share dialog can be presented (no Facebook app), so there is no state to keep across the
// lifecycle and no activity result is ever for it: every hook does nothing.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    /**
     * Both arguments are dropped, where the SDK's helper hooks the callback up to the active
     * session.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    }
}
