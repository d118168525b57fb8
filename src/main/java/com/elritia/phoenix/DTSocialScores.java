/*
 * Contract native code uses to reach a scoring service's achievements and leaderboards. Most calls
 * are answered at once. Leaderboard tables are asked for with a caller-chosen requestId and
 * delivered later through the native callback. The requestId lets several outstanding requests be
 * told apart.
 */
package com.elritia.phoenix;

// Achievements and leaderboards of a social scoring service, as native code uses them.
public abstract class DTSocialScores
{
    /**
     * Delivers a table asked for with getLeaderboardTable. The arrays are row by row, best first;
     * all three are null when the table could not be loaded.
     */
    protected native void nativeLeaderboardTableCallback(int requestId, String[] names, long[] ranks, long[] scores);
    
    
    // Marks an achievement complete.
    public abstract void completeAchievement(String name);
    
    // Progress of an achievement in percent.
    public abstract int getAchievementProgress(String name);
    
    // The player's rank on a leaderboard, or -1 when unknown.
    public abstract long getLeaderboardRank(String name);
    
    // The player's best score on a leaderboard.
    public abstract long getLeaderboardScore(String name);
    
    /**
     * Loads up to maxResults rows of a leaderboard and delivers them with requestId through
     * nativeLeaderboardTableCallback.
     */
    public abstract void getLeaderboardTable(String name, int requestId, int timePeriod, int maxResults);
    
    // Raises an achievement to percentComplete.
    public abstract void setAchievementProgress(String achievementId, int percentComplete);
    
    public abstract void showAchievements();
    
    /**
     * The single-board form takes an id, the same kind of name submitLeaderboardScore takes;
     * showLeaderboards below takes none.
     */
    public abstract void showLeaderboard(String leaderboardId);
    
    public abstract void showLeaderboards();
    
    // Records a score on a leaderboard.
    public abstract void submitLeaderboardScore(String leaderboardId, long score);
    
    // Reconciles the locally held achievements with the service.
    public abstract void syncAchievements();
    
    // Reconciles the locally held scores with the service.
    public abstract void syncScores();
}
