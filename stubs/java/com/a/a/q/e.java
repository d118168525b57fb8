// Stand-in for a Play Games leaderboard score as loaded: holder, raw score and rank.
package com.a.a.q;

import com.google.android.gms.games.Player;

public class e {
    private final Player holder;
    private final long rawScore;
    /**
     * Play Games scores also carry display strings, a tag and a timestamp; these do not.
     */
    private final long rank;

    public e(Player holder, long rawScore, long rank) {
        this.holder = holder;
        this.rawScore = rawScore;
        this.rank = rank;
    }

    // Raw score.
    public long e() {
        return rawScore;
    }

    // Display name of the holder.
    public String g() {
        return holder.c();
    }

    // The player holding the score.
    public Player l() {
        return holder;
    }

    // Rank, from 1.
    public long t_() {
        return rank;
    }
}
