package com.elritia.phoenix;

import java.io.Serializable;

// Serializable bundle of three integers
public class AchievementProgress implements Serializable {
    // Members
    public int firstValue = 0;
    /**
     * All three values start at zero, and callers give them meaning.
     */
    public int secondValue = 0;
    public int thirdValue = 0;
}
