// Stand-in for the Play Games leaderboards API (Games' j): keeps in memory, per leaderboard, each
// player's best score (higher is better). The local player's scores are those the project
// submitted while signed in; other players' come only from a test's own setScore. A leaderboard is
// listed once it holds a score. Time span and collection are not told apart (one all-time list);
// ranks count the players with a strictly higher score. The show calls return a plain intent.
package com.a.a.q;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class m {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    // Result of loading the leaderboard list.
    public static class a {
        private final Status status;
        private final com.a.a.q.b leaderboards;

        a(Status status, List<com.a.a.q.a> leaderboards) {
            this.status = status;
            this.leaderboards = new com.a.a.q.b(leaderboards);
        }

        public Status b() {
            return status;
        }

        public com.a.a.q.b c() {
            return leaderboards;
        }
    }

    // Result of loading scores of one leaderboard.
    public static class b {
        private final Status status;
        private final com.a.a.q.a leaderboard;
        private final f scores;

        b(Status status, String leaderboardId, List<e> scores) {
            this.status = status;
            this.leaderboard = new com.a.a.q.a(leaderboardId);
            this.scores = new f(scores);
        }

        public Status b() {
            return status;
        }

        public com.a.a.q.a c() {
            return leaderboard;
        }

        public f d() {
            return scores;
        }
    }

    // Result of submitting a score.
    public static class c {
        private final Status status;
        private final SubmittedScore data;

        c(Status status, String leaderboardId) {
            this.status = status;
            this.data = new SubmittedScore(leaderboardId);
        }

        public Status b() {
            return status;
        }

        public SubmittedScore c() {
            return data;
        }
    }

    private static class Entry {
        final Player player;
        final long score;

        Entry(Player player, long score) {
            this.player = player;
            this.score = score;
        }
    }

    // Leaderboard id -> player id -> best entry, leaderboards in the order first scored.
    private final Map<String, Map<String, Entry>> boards = new LinkedHashMap<String, Map<String, Entry>>();

    private static boolean connected(d client) {
        return client != null && client.isConnected();
    }

    // Test hook: sets a player's score on a leaderboard, e.g. another player's for ranks and tables.
    public static void setScore(String leaderboardId, String playerId, String displayName, long score) {
        com.google.android.gms.games.b.j.put(leaderboardId, new Entry(new Player(playerId, displayName), score));
    }

    private synchronized void put(String leaderboardId, Entry entry) {
        Map<String, Entry> board = boards.get(leaderboardId);
        if (board == null) {
            board = new LinkedHashMap<String, Entry>();
            boards.put(leaderboardId, board);
        }
        board.put(entry.player.e_(), entry);
    }

    // The scores of a leaderboard, best first, with their ranks.
    private synchronized List<e> ranked(String leaderboardId) {
        List<Entry> entries = new ArrayList<Entry>();
        Map<String, Entry> board = boards.get(leaderboardId);
        if (board != null) {
            entries.addAll(board.values());
        }
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry x, Entry y) {
                return Long.compare(y.score, x.score);
            }
        });
        List<e> scores = new ArrayList<e>();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            // Ties share the rank of the first of them.
            long rank = i > 0 && entry.score == entries.get(i - 1).score ? scores.get(i - 1).t_() : i + 1;
            scores.add(new e(entry.player, entry.score, rank));
        }
        return scores;
    }

    // The leaderboards screen, or null when not connected.
    public Intent a(d client) {
        return connected(client) ? new Intent(ACTION_SHOW_LEADERBOARDS) : null;
    }

    // One leaderboard's screen, or null when not connected.
    public Intent a(d client, String leaderboardId) {
        return connected(client) ? new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId) : null;
    }

    // Loads the list of leaderboards holding a score; fails when not connected. forceReload
    // changes nothing (no cache).
    public synchronized PendingResult<a> a(d client, boolean forceReload) {
        List<com.a.a.q.a> list = new ArrayList<com.a.a.q.a>();
        if (!connected(client)) {
            return new PendingResult<a>(new a(new Status(Status.SIGN_IN_REQUIRED), list));
        }
        for (String id : boards.keySet()) {
            list.add(new com.a.a.q.a(id));
        }
        // The result is built before this returns, whereas Play Games delivers it later, once its
        // server answers.
        return new PendingResult<a>(new a(new Status(Status.SUCCESS), list));
    }

    // Submits the signed-in player's score, kept when it beats their best; fails when not connected.
    public synchronized PendingResult<c> a(d client, String leaderboardId, long score) {
        if (!connected(client)) {
            return new PendingResult<c>(new c(new Status(Status.SIGN_IN_REQUIRED), leaderboardId));
        }
        Player player = com.google.android.gms.games.b.o.a(client);
        Map<String, Entry> board = boards.get(leaderboardId);
        Entry best = board != null ? board.get(player.e_()) : null;
        if (best == null || score > best.score) {
            put(leaderboardId, new Entry(player, score));
        }
        return new PendingResult<c>(new c(new Status(Status.SUCCESS), leaderboardId));
    }

    // Loads the top maxResults scores (timeSpan and collection are not told apart).
    public PendingResult<b> a(d client, String leaderboardId, int timeSpan, int collection, int maxResults) {
        if (!connected(client)) {
            return new PendingResult<b>(new b(new Status(Status.SIGN_IN_REQUIRED), leaderboardId, new ArrayList<e>()));
        }
        List<e> scores = ranked(leaderboardId);
        // Play Games accepts maxResults only from 1 to 25; here any count is taken, so 100 returns
        // every stored score and 0 or less gives an empty list.
        int end = Math.max(0, Math.min(maxResults, scores.size()));
        return new PendingResult<b>(new b(new Status(Status.SUCCESS), leaderboardId, new ArrayList<e>(scores.subList(0, end))));
    }

    // Loads up to maxResults scores centred on the signed-in player's; none when the player has no
    // score there.
    public PendingResult<b> b(d client, String leaderboardId, int timeSpan, int collection, int maxResults) {
        if (!connected(client)) {
            return new PendingResult<b>(new b(new Status(Status.SIGN_IN_REQUIRED), leaderboardId, new ArrayList<e>()));
        }
        String playerId = com.google.android.gms.games.b.o.a(client).e_();
        List<e> scores = ranked(leaderboardId);
        List<e> window = new ArrayList<e>();
        for (int i = 0; i < scores.size(); i++) {
            // Play Games returns the top page when the signed-in player has no score on the
            // leaderboard; this returns no scores then, and also whenever maxResults is 0 or less.
            if (scores.get(i).l().e_().equals(playerId) && maxResults > 0) {
                int start = Math.max(0, Math.min(i - (maxResults - 1) / 2, scores.size() - maxResults));
                window.addAll(scores.subList(start, Math.min(scores.size(), start + maxResults)));
                break;
            }
        }
        return new PendingResult<b>(new b(new Status(Status.SUCCESS), leaderboardId, window));
    }

    // As above; forceReload changes nothing (no cache).
    public PendingResult<b> b(d client, String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        return b(client, leaderboardId, timeSpan, collection, maxResults);
    }
}
