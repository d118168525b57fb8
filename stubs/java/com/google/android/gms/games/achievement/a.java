// Stand-in for a Play Games achievement buffer: a list of loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.List;

public class a {
    private final List<Achievement> items;

    public a(List<Achievement> items) {
        this.items = items;
    }

    // Number of achievements.
    public int b() {
        return items.size();
    }

    // Achievement at index i.
    public Achievement b(int i) {
        return items.get(i);
    }
}
