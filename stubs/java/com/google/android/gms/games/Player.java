// Stand-in for a Play Games player: an id and a display name.
package com.google.android.gms.games;

public class Player {
    private final String id;
    private final String displayName;

    public Player(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    // Display name.
    public String c() {
        return displayName;
    }

    // Player id.
    public String e_() {
        return id;
    }
}
