// Stand-in for the data of a submitted Play Games score: the leaderboard it went to.
package com.a.a.q;

public class SubmittedScore {
    /**
     * Only the leaderboard id is held; Play Games' submission data also carries the player id and
     * per-span results.
     */
    private final String leaderboardId;

    public SubmittedScore(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    // Leaderboard id.
    public String a() {
        return leaderboardId;
    }
}
