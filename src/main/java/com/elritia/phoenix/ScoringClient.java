/*
 * Implements the social scoring services on Google Play Games through GamesClientHelper and tells
 * PlayGamesSocialScores of sign-in results. checkPlayServices runs at construction, on each
 * resume, and from update once a minute has passed since the last check. It sets the supported
 * flag, reports each new failure code through the core, and builds the helper the first time
 * services are available. A sign-in request sets signingIn until a listener callback clears it,
 * and a successful sign-in reaches native code only on the next update. Lifecycle calls and
 * activity results go to the helper once it exists, and the last signed-in player ID is kept in
 * shared preferences.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

// DMSocialServices implementation backed by Google Play Games
public class ScoringClient extends DMSocialServices implements GamesClientHelper.Listener {

    /**
     * Created at most once, by the first successful check, and never cleared; calls on the helper
     * are skipped while it is null.
     */
    private GamesClientHelper gamesHelper = null;
    private PlayGamesSocialScores scoreSync = null;
    /**
     * True from a sign-in request until onSignInSucceeded or onSignInFailed.
     */
    private boolean signingIn = false;
    /**
     * Set by each availability check; false until a check succeeds.
     */
    private boolean supported = false;
    /**
     * Last result of the availability check, starting at SUCCESS. An error is reported only
     * when the code changes.
     */
    private int lastCheckResult = ConnectionResult.SUCCESS;
    /**
     * Time of the last check in milliseconds, which update compares against a one-minute interval.
     */
    private long lastCheckTime = 0;
    /**
     * Set by the success callback and consumed by the next update, which calls
     * nativeScoringSignedIn once.
     */
    private boolean pendingSignedIn = false;

    // Instance client
    public ScoringClient() {
        // The check reads DCCore's application and activity, so the core must exist before this
        // client is built.
        checkPlayServices();
        scoreSync = new PlayGamesSocialScores(this);
    }

    // Checks that Google Play Services is okay
    private void checkPlayServices() {
        PhoenixApplication app = DCCore.getInstance().getApplication();
        Activity act = DCCore.getInstance().getActivity();

        // Check on Google Play Services
        int playServices = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
        if (playServices != ConnectionResult.SUCCESS) {
            // Google Play Services is unavailable, report each new error code once
            supported = false;
            // Example: two checks in a row both returning SERVICE_MISSING report once. If a
            // SUCCESS check comes between them, the second failure is reported again, since
            // lastCheckResult is updated after every check.
            if (lastCheckResult != playServices) {
                com.google.android.gms.common.GooglePlayServicesUtil.a(playServices, act, 9000);
                String errorTitle, errorDetails;
                // The switch only picks the wording; every branch ends in one error report.
                switch (playServices) {
                    case ConnectionResult.SERVICE_MISSING:
                        errorTitle = "ConnectionResult.SERVICE_MISSING (" + playServices + ")";
                        errorDetails = "Google Play Services is missing on the device and needs installing in order for Google Play Games to work.";
                        break;
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        errorTitle = "ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED (" + playServices + ")";
                        errorDetails = "Google Play Services is old and an update is required before Google Play Games will work.";
                        break;
                    case ConnectionResult.SERVICE_DISABLED:
                        errorTitle = "ConnectionResult.SERVICE_DISABLED (" + playServices + ")";
                        errorDetails = "Google Play Services has been disabled and will need re-enabling in order for Google Play Games to work.";
                        break;
                    case ConnectionResult.SERVICE_INVALID:
                        errorTitle = "ConnectionResult.SERVICE_INVALID (" + playServices + ")";
                        errorDetails = "Google Play Services is not authentic / invalid, and will need rectifying to an authentic / valid version in order for Google Play Games to work.";
                        break;
                    default:
                        errorTitle = "<<UNKNOWN>> (" + playServices + ")";
                        errorDetails = "Error code returned by GooglePlayServicesUtil.isGooglePlayServicesAvailable() is not known to the SDK!!";
                        break;
                }
                DCCore.getInstance().sendErrorReport(errorTitle, errorDetails);
            }
        } else {
            // Google Play Services is okay
            supported = true;

            // Set up Google Play Game Services
            if (gamesHelper == null) {
                gamesHelper = new GamesClientHelper(act, 3);
                gamesHelper.setup(this);
            }
        }

        // Updated after a failure as well as a success, so a failing check is retried by update no
        // sooner than a minute later, or on the next resume.
        lastCheckTime = System.currentTimeMillis();
        lastCheckResult = playServices;
    }

    // Returns the API client from the helper, or null
    public com.google.android.gms.common.api.d getApiClient() {
        // Exceptions from the helper are swallowed and give null, the same as having no helper.
        try {
            if (gamesHelper!=null)
                return gamesHelper.getApiClient();
        } catch (Exception e) {
        }
        return null;
    }

    // Activity interface
    public void activityResult(int requestCode, int resultCode, Intent intent) {
        super.activityResult(requestCode, resultCode, intent);
        if (gamesHelper!=null) {
            // Any other request or result code is forwarded to the helper.
            if (requestCode == 9002 && resultCode == 10001) {
                // Result 10001 on request 9002: drop the connection and report sign-out
                gamesHelper.disconnect();
                nativeScoringSignedOut();
            } else
                gamesHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // Get the current player from GPGS
    public Player getCurrentPlayer() {
        try {
            com.google.android.gms.common.api.d client = getApiClient();
            // Null when there is no client or the player lookup throws; the getters below fall
            // back on that.
            if (client!=null) {
                return com.google.android.gms.games.b.o.a(client);
            }
        } catch (Exception e) {
        }
        return null;
    }

    // GamesClientHelper.Listener
    @Override
    public void onSignInFailed() {
        // Clears signingIn without setting pendingSignedIn, so no signed-in event is sent.
        scoreSync.onResume();
        signingIn = false;
    }

    @Override
    public void onSignInSucceeded() {
        scoreSync.onSignIn();
        signingIn = false;

        // Defer signed-in event until update
        pendingSignedIn = true;

        // Store last-logged-in player ID so we can use it even if GPGS is not currently signed-in
        SharedPreferences.Editor editor = DCCore.getInstance().getSharedPreferences().edit();
        // getScoringCurrentPlayerID falls back to the stored ID when no player is available, so a
        // failed lookup writes the old value back instead of blanking it.
        editor.putString("GameServices_LastID", this.getScoringCurrentPlayerID());
        editor.apply();
    }

    @Override
    public String getScoringCurentPlayerDisplayName() {
        Player player = getCurrentPlayer();
        // An empty string is returned when no player is available.
        if (player!=null)
            return player.c();
        else
            return "";
    }

    @Override
    public String getScoringCurrentPlayerID() {
        Player player = getCurrentPlayer();
        if (player!=null)
            return player.e_();
        else
            return getScoringLastPlayerID();
    }

    @Override
    public String getScoringLastPlayerID() {
        // An empty string until a sign-in has stored an ID.
        return DCCore.getInstance().getSharedPreferences().getString("GameServices_LastID", "");
    }

    @Override
    public boolean isScoringSignedIn() {
        // False when the helper was never created.
        return gamesHelper != null && gamesHelper.isSignedIn();
    }

    @Override
    public boolean isScoringSigningIn() {
        return this.signingIn;
    }

    @Override
    public boolean isScoringSupported() {
        return this.supported;
    }

    @Override
    public void resume(Activity activity) {
        super.resume(activity);

        // Recheck Play Services
        checkPlayServices();
    }

    // Sign in or out to game services
    @Override
    public void scoringSignIn(boolean fallbackToManual) {
        if (gamesHelper!=null) {
            // Set only when a helper exists; without one the request is dropped and signingIn
            // stays false. A true fallbackToManual starts the user sign-in, and false starts the
            // silent one.
            this.signingIn = true;
            if (fallbackToManual)
                gamesHelper.beginUserSignIn();
            else
                gamesHelper.beginSilentSignIn();
        }
    }

    @Override
    public void scoringSignOut() {
        if (gamesHelper!=null) {
            gamesHelper.signOut();
        }
    }

    // Lifecycle start
    @Override
    public void start(Activity activity) {
        super.start(activity);
        if (gamesHelper!=null)
            gamesHelper.onStart(activity);
    }

    // Lifecycle stop
    @Override
    public void stop(Activity activity) {
        super.stop(activity);
        if (gamesHelper!=null)
            gamesHelper.onStop();
    }

    // Deliver a deferred sign-in and recheck Play Services every minute
    @Override
    public void update(Activity activity) {
        super.update(activity);
        // A success recorded since the last update is reported to native code here, once.
        if (pendingSignedIn==true) {
            pendingSignedIn = false;
            nativeScoringSignedIn();
        }
        // Example: with lastCheckTime at 1,000,000 ms, an update at 1,059,999 skips the check and
        // one at 1,060,000 runs it.
        if (System.currentTimeMillis() - lastCheckTime >= 60000) {
            checkPlayServices();
        }
    }
}
