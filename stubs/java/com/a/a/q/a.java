// Stand-in for a Play Games leaderboard as loaded: its id.
package com.a.a.q;

public class a {
    /**
     * Only an id is held; Play Games leaderboards also carry a name, an icon and variants.
     */
    private final String id;

    public a(String id) {
        this.id = id;
    }

    // Leaderboard id.
    public String s_() {
        return id;
    }
}
