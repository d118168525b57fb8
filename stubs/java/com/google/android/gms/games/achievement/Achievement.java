// Stand-in for a Play Games achievement as loaded: a snapshot of the local service's record.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    /**
     * Play Games also has STATE_HIDDEN, which this never produces.
     */
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String id, int type, int state, int currentSteps, int totalSteps) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    // Type: TYPE_STANDARD or TYPE_INCREMENTAL.
    public int c() {
        return type;
    }

    // Achievement id.
    public String f_() {
        return id;
    }

    // Total steps (incremental only).
    public int j() {
        return totalSteps;
    }

    // State: STATE_UNLOCKED or STATE_REVEALED.
    public int m() {
        return state;
    }

    // Current steps (incremental only).
    public int n() {
        return currentSteps;
    }
}
