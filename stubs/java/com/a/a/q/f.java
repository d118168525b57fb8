// Stand-in for a Play Games score buffer: a list of loaded scores.
package com.a.a.q;

import java.util.List;

public class f {
    private final List<e> items;

    public f(List<e> items) {
        this.items = items;
    }

    // Number of scores.
    public int b() {
        return items.size();
    }

    // Score at index i.
    public e b(int i) {
        return items.get(i);
    }
}
