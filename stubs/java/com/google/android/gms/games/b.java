// Stand-in for the Play Games entry point (Games): the achievements (g), leaderboards (j) and
// players (o) of one local stand-in player, who is signed in while a client is connected. The
// service state lives in memory for the run and holds only what the project sent it.
package com.google.android.gms.games;

import com.google.android.gms.common.api.d;

public class b {
    // The one local player.
    public static final Player PLAYER = new Player("local_player", "Local Player");

    public static final com.google.android.gms.games.achievement.c g = new com.google.android.gms.games.achievement.c();
    public static final com.a.a.q.m j = new com.a.a.q.m();

    public static class o {
        // The signed-in player, or null when the client is not connected.
        public static Player a(d client) {
            return client != null && client.isConnected() ? PLAYER : null;
        }
    }
}
