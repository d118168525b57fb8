package com.elritia.phoenix;

import java.io.Serializable;

// Serializable progress of one achievement: its type and steps
public class AchievementProgress implements Serializable {
    /**
     * All three values start at zero, and callers fill them in (type 0 is standard, 1 incremental).
     */
    public int type = 0;
    public int currentSteps = 0;
    public int totalSteps = 0;
}
