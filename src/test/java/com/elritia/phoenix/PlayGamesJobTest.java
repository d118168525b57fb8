/*
 * Exercises the Play Games scoring client through the game harness. Each test starts the game,
 * takes the ScoringClient from the core and the PlayGamesSocialScores it holds, and runs calls on
 * the GL thread with gl.run. It then checks the lines the engine logged, the achievement steps on
 * the server and the per-player store files. Seed files and preferences are written before
 * startScoring, because start() is when they are loaded. engine() is drained before any assertion
 * that compares an exact list of lines.
 */
package com.elritia.phoenix;

import android.content.Context;

import com.a.a.q.m;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayGamesJobTest extends GameHarness {
    private ScoringClient scoring;
    private PlayGamesSocialScores scores;

    /**
     * Keeps the social-services object as a ScoringClient plus the PlayGamesSocialScores it holds
     * under scoreSync; the closing engine() throws away the startup lines, so later exact-list
     * checks see only what the test itself caused.
     */
    private void startScoring() throws Exception {
        scoring = (ScoringClient) start().getDMSocialServices();
        scores = (PlayGamesSocialScores) get(scoring, "scoreSync");
        engine();
    }

    private Map<String, Integer> serverSteps() {
        Map<String, Integer> steps = new HashMap<>();
        // The lambda files each achievement's n() under its f_(), which the assertions look up by
        // achievement name as a step count; the map is returned only after idle(), so whatever the
        // callback added by then is included.
        com.google.android.gms.games.b.g.a(scoring.getApiClient(), true).a(result -> {
            for (int i = 0; i < result.c().b(); i++) {
                Achievement achievement = result.c().b(i);
                steps.put(achievement.f_(), achievement.n());
            }
        });
        idle();
        return steps;
    }

    /**
     * Reads back one Java-serialised object from an app-private file; the tests use it to inspect
     * the GPSScores_ and GPSAchievement_ stores named after a player id.
     */
    private static Object readFile(String name) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput(name))) {
            return in.readObject();
        }
    }

    /**
     * MODE_PRIVATE without append replaces any existing file, so a test can seed a player's stores
     * from scratch before the game starts.
     */
    private static void writeFile(String name, Object value) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(value);
        }
    }

    /**
     * commit() writes synchronously, so the last-player id is already stored when startScoring
     * reads the preferences.
     */
    private static void lastPlayer(String id) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("GameServices_LastID", id).commit();
    }

    private static AchievementProgress progress(int type, int currentSteps, int totalSteps) {
        AchievementProgress progress = new AchievementProgress();
        progress.type = type;
        progress.currentSteps = currentSteps;
        progress.totalSteps = totalSteps;
        return progress;
    }

    @Test
    public void signInReachesEngineOnNextUpdateAndScoresComeBackRankedInTables() throws Exception {
        // Signing in flips isScoringSignedIn at once, but the engine only hears of it on the next
        // gl.frame(); the signed-in id is then remembered as GameServices_LastID.
        startScoring();
        gl.run(scoring::scoringSignOut);
        assertFalse(scoring.isScoringSignedIn());

        gl.run(() -> scoring.scoringSignIn(false));
        assertTrue(scoring.isScoringSignedIn());
        assertFalse(engine().contains("DMSocialServices.nativeScoringSignedIn"));
        gl.frame();
        assertTrue(engine().contains("DMSocialServices.nativeScoringSignedIn"));
        assertEquals("Local Player", scoring.getScoringCurentPlayerDisplayName());
        assertEquals("local_player", activity.getSharedPreferences("Preferences", 0).getString("GameServices_LastID", null));

        // With a rival at 900, a local 500 ranks 2; the table callback echoes the request id 7,
        // then the names, ranks and scores in rank order.
        m.setScore("jobBoard", "rival", "Rival", 900);
        gl.run(() -> scores.submitLeaderboardScore("jobBoard", 500));
        assertEquals(2, scores.getLeaderboardRank("jobBoard"));
        assertEquals(500, scores.getLeaderboardScore("jobBoard"));
        gl.run(() -> scores.getLeaderboardTable("jobBoard", 7, 2, 10));
        assertEquals(List.of("DTSocialScores.nativeLeaderboardTableCallback 7 [Rival, Local Player] [1, 2] [900, 500]"), engine());

        // One completeAchievement call shows on the server as 1 step; showLeaderboard starts an
        // activity for result with request code 9002 and the board id as an extra.
        gl.run(() -> scores.completeAchievement("jobAchievement"));
        assertEquals(Integer.valueOf(1), serverSteps().get("jobAchievement"));
        gl.run(() -> scores.showLeaderboard("jobBoard"));
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9002, shown.requestCode);
        assertEquals("jobBoard", shown.intent.getStringExtra(m.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void signingOutOnServiceScreenReportsSignedOut() throws Exception {
        // RESULT_CANCELED from the service screen leaves the player signed in; result 10001 signs
        // out and sends exactly one signed-out line to the engine.
        startScoring();
        gl.run(scores::showAchievements);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(shown.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(scoring.isScoringSignedIn());
        shadowOf(activity).receiveResult(shown.intent, 10001, null);
        assertFalse(scoring.isScoringSignedIn());
        assertEquals(List.of("DMSocialServices.nativeScoringSignedOut"), engine());
    }

    @Test
    public void achievementSyncPushesLocalProgressAheadOfServerAndKeepsServerOnlyOnes() throws Exception {
        // The server starts with achServerOnly at 30 and achAhead at 20; while signed out, the
        // local progress for achAhead is raised to 60.
        startScoring();
        com.google.android.gms.games.b.g.a(scoring.getApiClient(), "achServerOnly", 30);
        com.google.android.gms.games.b.g.a(scoring.getApiClient(), "achAhead", 20);
        gl.run(scoring::scoringSignOut);
        gl.run(() -> scores.setAchievementProgress("achAhead", 60));

        // The sign-in sync pushes the local 60 because it is ahead of the server's 20, and it
        // copies the server-only 30 into the local store file, which getAchievementProgress also
        // answers from.
        gl.run(() -> scoring.scoringSignIn(false));
        Map<String, Integer> server = serverSteps();
        assertEquals(Integer.valueOf(60), server.get("achAhead"));
        assertEquals(Integer.valueOf(30), server.get("achServerOnly"));
        Map<?, ?> local = (Map<?, ?>) readFile("GPSAchievement_local_player");
        assertEquals(60, ((AchievementProgress) local.get("achAhead")).currentSteps);
        assertEquals(30, ((AchievementProgress) local.get("achServerOnly")).currentSteps);
        assertEquals(30, scores.getAchievementProgress("achServerOnly"));
    }

    @Test
    public void cachedBestScoreIsPushedWhenServerIsBehindAndRankFollows() throws Exception {
        startScoring();
        // A rival at 700 beats the signed-in 500; of the two offline submissions the cached best
        // stays 900, stored as a Long, because the later 100 is lower.
        m.setScore("syncBoard", "rival2", "Rival", 700);
        gl.run(() -> scores.submitLeaderboardScore("syncBoard", 500));
        gl.run(scoring::scoringSignOut);
        gl.run(() -> {
            scores.submitLeaderboardScore("syncBoard", 900);
            scores.submitLeaderboardScore("syncBoard", 100);
        });
        assertEquals(900L, ((Map<?, ?>) readFile("GPSScores_local_player")).get("syncBoard"));

        // On sign-in the cached 900 is pushed to the server, which is behind at 500, so the player
        // moves to rank 1 ahead of the rival.
        gl.run(() -> scoring.scoringSignIn(false));
        assertEquals(1, scores.getLeaderboardRank("syncBoard"));
        assertEquals(900, scores.getLeaderboardScore("syncBoard"));
        engine();
        gl.run(() -> scores.getLeaderboardTable("syncBoard", 3, 2, 10));
        assertEquals(List.of("DTSocialScores.nativeLeaderboardTableCallback 3 [Local Player, Rival] [1, 2] [900, 700]"), engine());
    }

    @Test
    public void lastPlayersSavedProgressIsLoadedAndPushedOnSignInWithoutLosingSteps() throws Exception {
        // Seeds the stores of the player who will sign in, including keptSevenths at 3 of 7
        // locally; start() loads them and pushes 40 and exactly 3 steps to the server.
        lastPlayer("local_player");
        com.google.android.gms.games.achievement.c.setProgress("keptSevenths", 1, 7);
        writeFile("GPSScores_local_player", new HashMap<>(Map.of("keptBoard", 777L)));
        writeFile("GPSAchievement_local_player", new HashMap<>(Map.of("keptAch", progress(1, 40, 100), "keptSevenths", progress(1, 3, 7))));
        startScoring();
        assertEquals(777, scores.getLeaderboardScore("keptBoard"));
        assertEquals(Integer.valueOf(40), serverSteps().get("keptAch"));
        assertEquals(Integer.valueOf(3), serverSteps().get("keptSevenths"));
    }

    @Test
    public void anotherAccountLoadsItsOwnStoresAndNotThePreviousPlayers() throws Exception {
        // GameServices_LastID names previous_player, but the account that signs in is
        // local_player, so only local_player's stores load and previous_player's file stays
        // exactly as written.
        lastPlayer("previous_player");
        writeFile("GPSScores_previous_player", new HashMap<>(Map.of("switchBoard", 999L)));
        writeFile("GPSAchievement_previous_player", new HashMap<>(Map.of("switchAch", progress(1, 50, 100))));
        writeFile("GPSScores_local_player", new HashMap<>(Map.of("ownBoard", 333L)));
        writeFile("GPSAchievement_local_player", new HashMap<>(Map.of("ownAch", progress(1, 20, 100))));
        startScoring();
        assertEquals(0, scores.getLeaderboardScore("switchBoard"));
        assertFalse(serverSteps().containsKey("switchAch"));
        assertEquals(999L, ((Map<?, ?>) readFile("GPSScores_previous_player")).get("switchBoard"));
        assertEquals(333, scores.getLeaderboardScore("ownBoard"));
        assertEquals(Integer.valueOf(20), serverSteps().get("ownAch"));
        assertEquals(333L, ((Map<?, ?>) readFile("GPSScores_local_player")).get("ownBoard"));
    }
}
