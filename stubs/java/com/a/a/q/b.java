// Stand-in for a Play Games leaderboard buffer: a list of loaded leaderboards.
package com.a.a.q;

import java.util.List;

public class b {
    private final List<a> items;

    public b(List<a> items) {
        this.items = items;
    }

    // Number of leaderboards.
    public int b() {
        return items.size();
    }

    // Leaderboard at index i (a com.a.a.q.a).
    public Object a(int i) {
        return items.get(i);
    }
}
