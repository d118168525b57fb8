/*
 * Caches Play Games achievement progress and best leaderboard scores in per-player files, and
 * reconciles them with the server's copy. The constructor loads both caches for the current player
 * ID. onSignIn reloads them when the ID has changed and then starts the achievement and score
 * syncs. Achievement sync fills serverAchievements and pushes any local progress that is ahead
 * through setAchievementProgress. Score sync and each accepted submission both end in
 * playerScoreCallback, which either resubmits the local best or adopts the server's score and rank
 * into leaderboardRanks.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.Intent;

import com.a.a.q.m;
import com.google.android.gms.common.api.h;
import com.google.android.gms.games.achievement.Achievement;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

// Google Play Games achievements and leaderboards, with progress and best scores cached locally per player.
public class PlayGamesSocialScores extends DTSocialScores
{
    /**
     * Answers syncAchievements. It turns each returned Achievement into an AchievementProgress,
     * records it in serverAchievements, and then reconciles it with localAchievements in both
     * directions: local progress that is ahead is pushed up, and ids known only on the server are
     * copied down.
     */
    private h<com.google.android.gms.games.achievement.c.a> achievementsLoadedCallback = new h<com.google.android.gms.games.achievement.c.a>()
    {
        @Override
        public void a(com.google.android.gms.games.achievement.c.a result)
        {
            if (result.b().e())
            {
                com.google.android.gms.games.achievement.a achievements = result.c();
                
                for (int i = 0; i < achievements.b(); i++)
                {
                    Achievement achievement = achievements.b(i);
                    
                    AchievementProgress serverAchievement = new AchievementProgress();
                    
                    // Only TYPE_STANDARD is special-cased below; any other type value takes the
                    // incremental branch.
                    serverAchievement.type = achievement.c();
                    
                    if (serverAchievement.type == Achievement.TYPE_STANDARD)
                    {
                        // A standard achievement is modelled as a single step, so the percentage
                        // code elsewhere sees it as 100 when unlocked and 0 when locked.
                        serverAchievement.currentSteps = achievement.m() == Achievement.STATE_UNLOCKED ? 1 : 0;
                        serverAchievement.totalSteps = 1;
                    }
                    else // INCREMENTAL
                    {
                        serverAchievement.currentSteps = achievement.n();
                        serverAchievement.totalSteps = achievement.j();
                    }
                    
                    String id = achievement.f_();
                    
                    // Record the server's achievements.
                    serverAchievements.put(id, serverAchievement);
                    
                    AchievementProgress localAchievement = localAchievements.get(id);
                    
                    // Progress is compared as fractions, so records whose totalSteps differ can
                    // still be compared; for example, local 1 of 2 (0.5) is ahead of server 4 of
                    // 10 (0.4).
                    if (localAchievement != null)
                    {
                        // If local progress is greater, send an update request to the server.
                        float localProgress = localAchievement.currentSteps * 1.0f / localAchievement.totalSteps;
                        float serverProgress = serverAchievement.currentSteps * 1.0f / serverAchievement.totalSteps;
                        
                        // Equal progress sends nothing; only local progress that is strictly ahead
                        // triggers a push.
                        if (localProgress > serverProgress)
                        {
                            // The percentage is rounded up, as setAchievementProgress first
                            // resets local to the server state and rounds steps down. For example,
                            // local 3 of 7 against server 1 of 7 gives 43; 7 * 43 / 100 = 3, so
                            // local stays at 3 and the server is sent a delta of 2.
                            int progress = (localAchievement.currentSteps * 100 + localAchievement.totalSteps - 1) / localAchievement.totalSteps;
                            
                            // For a standard achievement this percentage reaches 100 only when
                            // local is 1 of 1, which makes setAchievementProgress send the
                            // completion call.
                            setAchievementProgress(id, progress);
                        }
                    }
                    else
                    {
                        // Record the server's achievement locally.
                        localAchievements.put(id, serverAchievement);
                        
                        // The same object now sits in both maps, so a later change made through
                        // either map shows in both.
                        saveAchievements();
                    }
                }
                
                // Send locally achieved achievements.
                for (Map.Entry<String, AchievementProgress> entry : localAchievements.entrySet())
                {
                    String id = entry.getKey();
                    AchievementProgress localAchievement = entry.getValue();
                    
                    // These ids are absent from the server's list, so their local progress has
                    // never reached the server in this session's view.
                    if (!serverAchievements.containsKey(id))
                    {
                        // With no server record, setAchievementProgress swaps the local record for
                        // a 0 of 100 incremental one and adds this percentage as steps. For
                        // example, local 3 of 7 gives 300 / 7 = 42 and leaves 42 of 100 locally.
                        // Only serverAchievements gains keys here, not the map being iterated.
                        int progress = localAchievement.currentSteps * 100 / localAchievement.totalSteps;
                        
                        setAchievementProgress(id, progress);
                    }
                }
            }
        }
    };
    
    
    /**
     * Answers syncScores by issuing one score request per leaderboard in the result. Every reply
     * is handled by playerScoreCallback.
     */
    private h<m.a> leaderboardMetadataCallback = new h<m.a>()
    {
        @Override
        public void a(m.a result)
        {
            // This check runs when the reply arrives, so a sign-out between the request and the
            // reply drops the result.
            if (scoringClient.isScoringSignedIn())
            {
                com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
                
                if (apiClient != null && result.b().e())
                {
                    com.a.a.q.b scores = result.c();
                    
                    // Retrieve player scores.
                    for (int i = 0; i < scores.b(); i++)
                    {
                        com.a.a.q.a lb = (com.a.a.q.a) scores.a(i);
                        
                        // playerScoreCallback reads the leaderboard back from each reply, so the
                        // replies may arrive in any order.
                        com.google.android.gms.games.b.j.b(apiClient, lb.s_(), 2, 0, 1).a(playerScoreCallback);
                    }
                }
            }
        }
    };
    
    /**
     * Reconciles one leaderboard's server reply with localScores and leaderboardRanks. With no
     * entry, or a first entry that belongs to another player, it resubmits the local best or
     * records rank -1. With a lower server score it resubmits the local best. Otherwise it adopts
     * the server's score and rank.
     */
    private h<m.b> playerScoreCallback = new h<m.b>()
    {
        @Override
        public void a(m.b result)
        {
            if (result.b().e())
            {
                com.a.a.q.f scoreBuffer = result.d();
                com.a.a.q.a lb = result.c();
                String leaderboardId = lb.s_();
                
                // A null value means no score has been submitted or cached for this leaderboard
                // under the current player's file.
                Long localScore = localScores.get(leaderboardId);
                
                if (scoreBuffer.b() == 0)
                {
                    // Player has no scores.
                    
                    // Submit existing score.
                    if (localScore != null)
                    {
                        submitLeaderboardScore(leaderboardId, localScore);
                    }
                    else
                    {
                        LeaderboardEntry entry = new LeaderboardEntry();
                        
                        entry.rank = -1;
                        // Rank -1 matches getLeaderboardRank's fallback. Because localScore is
                        // null here, getLeaderboardScore returns 0 whether or not this entry
                        // exists.
                        entry.score = 0;
                        
                        // Record the server's rank.
                        leaderboardRanks.put(leaderboardId, entry);
                    }
                }
                else
                {
                    // Player has a score.
                    com.a.a.q.e score = scoreBuffer.b(0);
                    
                    // An entry that belongs to anyone other than getScoringCurrentPlayerID is
                    // handled exactly as if the list were empty.
                    if (!score.l().e_().equals(scoringClient.getScoringCurrentPlayerID())) // Player's scores not first in list.
                    {
                        // Submit existing score.
                        if (localScore != null)
                        {
                            submitLeaderboardScore(leaderboardId, localScore);
                        }
                        else
                        {
                            LeaderboardEntry entry = new LeaderboardEntry();
                            
                            entry.rank = -1;
                            entry.score = 0;
                            
                            // Record the server's rank.
                            leaderboardRanks.put(leaderboardId, entry);
                        }
                    }
                    else
                    {
                        // Compare scores with existing score.
                        long newScore = score.e();
                        
                        // A tie takes the else branch and keeps the server's value. A higher
                        // server score, for example 700 against a local 500, is shown through
                        // leaderboardRanks, while localScores stays at 500 because it is written
                        // only when absent.
                        if (localScore != null && newScore < localScore)
                        {
                            // If new score is less than existing score, submit existing score.
                            submitLeaderboardScore(leaderboardId, localScore);
                        }
                        else
                        {
                            if (localScore == null)
                            {
                                // Sync score.
                                localScores.put(leaderboardId, newScore);
                                saveScores();
                            }
                            
                            LeaderboardEntry entry = null;
                            
                            // An entry from an earlier reply for this leaderboard is updated in
                            // place rather than replaced.
                            if (leaderboardRanks.containsKey(leaderboardId))
                            {
                                entry = leaderboardRanks.get(leaderboardId);
                            }
                            else
                            {
                                entry = new LeaderboardEntry();
                                
                                // Record the server's rank.
                                leaderboardRanks.put(lb.s_(), entry);
                            }
                            
                            // entry.score is read from the same score.e() call that was compared
                            // above, so the stored score matches the value that won the
                            // comparison.
                            entry.rank = score.t_();
                            entry.score = score.e();
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs after submitLeaderboardScore. When the submission result passes its check, it asks
     * again for this leaderboard's score so that playerScoreCallback refreshes leaderboardRanks
     * with the post-submit state.
     */
    private h<m.c> scoreSubmittedCallback = new h<m.c>()
    {
        @Override
        public void a(m.c result)
        {
            if (result.b().e())
            {
                com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
                
                if (apiClient != null)
                {
                    String leaderboardId = result.c().a();
                    
                    // This is the same call as in leaderboardMetadataCallback with an extra true
                    // argument, and its reply takes the same path through playerScoreCallback.
                    com.google.android.gms.games.b.j.b(apiClient, leaderboardId, 2, 0, 1, true).a(playerScoreCallback);
                }
            }
        }
    };

    
    /**
     * Supplies the sign-in state, the API client and the player IDs that name the cache files.
     * Every method reads these at call time instead of keeping copies.
     */
    private ScoringClient scoringClient = null;
    
    
    /**
     * Server score and rank for one leaderboard, stored in leaderboardRanks. A rank of -1 means no
     * rank is known.
     */
    public class LeaderboardEntry
    {
        public long score = 0;
        public long rank = -1;
    }
    
    
    /**
     * Last known server state per achievement ID. It is never persisted, so it stays empty until a
     * sync returns or one of the progress setters creates a 0 of 100 incremental record.
     */
    private HashMap<String, AchievementProgress> serverAchievements = null;
    /**
     * Server score and rank per leaderboard ID, held in memory only. getLeaderboardScore prefers
     * it over localScores.
     */
    private HashMap<String, LeaderboardEntry> leaderboardRanks = null;
    /**
     * Per-player achievement progress, persisted in the file named GPSAchievement_ followed by the
     * player ID. Entries may be the same objects as in serverAchievements.
     */
    private HashMap<String, AchievementProgress> localAchievements = null;
    /**
     * Best score per leaderboard ID, persisted in the file named GPSScores_ followed by the player
     * ID. submitLeaderboardScore only ever raises a value, and playerScoreCallback fills one only
     * when it is absent.
     */
    private HashMap<String, Long> localScores = null;
    
    
    /**
     * The caches are loaded for whatever player ID the client reports at construction time;
     * onSignIn reloads them if that ID later differs. Both load methods start from a new empty map
     * themselves.
     */
    public PlayGamesSocialScores(ScoringClient client)
    {
        this.scoringClient = client;
        
        this.serverAchievements = new HashMap<String, AchievementProgress>();
        this.leaderboardRanks = new HashMap<String, LeaderboardEntry>();
        
        this.localAchievements = new HashMap<String, AchievementProgress>();
        this.localScores = new HashMap<String, Long>();
        
        loadScores();
        loadAchievements();
    }
    
    
    /**
     * Replaces localAchievements with the map read from this player's file. A missing or
     * unreadable file, or one that does not hold a HashMap, leaves the empty map set first.
     */
    private void loadAchievements()
    {
        localAchievements = new HashMap<String, AchievementProgress>();
        
        FileInputStream fis = null;
        ObjectInputStream is = null;
        
        try
        {
            // Because the name includes the current player ID, each account keeps its own
            // progress, and saveAchievements writes to the same name.
            String fileName = "GPSAchievement_" + scoringClient.getScoringCurrentPlayerID();
            
            fis = DCCore.getInstance().getApplication().openFileInput(fileName);
            
            is = new ObjectInputStream(fis);
            
            localAchievements = (HashMap<String, AchievementProgress>) is.readObject();
            
            is.close();
            fis.close();
        }
        catch (Exception e)
        {
            // Do nothing.
        }
        finally
        {
            // A corrupt file skips the closes above, so the file is closed here as well.
            try { if (fis != null) fis.close(); } catch (Exception e) { }
        }
    }
    
    
    /**
     * Overwrites this player's file with the whole localAchievements map. AchievementProgress must
     * stay Serializable for writeObject to succeed, and any failure is swallowed, so the change
     * then lives only in memory.
     */
    private void saveAchievements()
    {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        
        try
        {
            // The player ID is read at save time, so the file written is always the one the
            // current player would load.
            String fileName = "GPSAchievement_" + scoringClient.getScoringCurrentPlayerID();
            
            fos = DCCore.getInstance().getApplication().openFileOutput(fileName, Context.MODE_PRIVATE);
            
            os = new ObjectOutputStream(fos);
            
            os.writeObject(localAchievements);
            
            os.close();
            fos.close();
        }
        catch (Exception e)
        {
            // Do nothing.
        }
    }
    
    
    /**
     * Same scheme as loadAchievements, for localScores and the GPSScores_ file.
     */
    private void loadScores()
    {
        localScores = new HashMap<String, Long>();
        
        FileInputStream fis = null;
        ObjectInputStream is = null;
        
        try
        {
            String fileName = "GPSScores_" + scoringClient.getScoringCurrentPlayerID();
            
            fis = DCCore.getInstance().getApplication().openFileInput(fileName);
            
            is = new ObjectInputStream(fis);
            
            localScores = (HashMap<String, Long>) is.readObject();
            
            is.close();
            fis.close();
        }
        catch (Exception e)
        {
            // Do nothing.
        }
        finally
        {
            // A corrupt file skips the closes above, so the file is closed here as well.
            try { if (fis != null) fis.close(); } catch (Exception e) { }
        }
    }
    
    
    /**
     * Same scheme as saveAchievements: it writes the whole localScores map and swallows failures.
     */
    private void saveScores()
    {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        
        try
        {
            String fileName = "GPSScores_" + scoringClient.getScoringCurrentPlayerID();
            
            fos = DCCore.getInstance().getApplication().openFileOutput(fileName, Context.MODE_PRIVATE);
            
            os = new ObjectOutputStream(fos);
            
            os.writeObject(localScores);
            
            os.close();
            fos.close();
        }
        catch (Exception e)
        {
            // Do nothing.
        }
    }
    
    
    /**
     * No refresh happens on resume; server syncing is driven only by onSignIn and by direct calls
     * to the sync methods.
     */
    public void onResume()
    {
        // Do nothing.
    }
    
    
    public void onSignIn()
    {
        if (scoringClient.isScoringSignedIn())
        {
            // If signing in using another account, create new local stores.
            String lastPlayerID = scoringClient.getScoringLastPlayerID();
            
            // An empty last ID keeps the current maps, so progress made before the first sign-in
            // carries into that account. On an account switch the maps are reloaded from the new
            // player's files, empty when that player has none.
            if (!lastPlayerID.isEmpty())
            {
                // compareTo returns 0 only for equal strings, so the caches are reloaded exactly
                // when the account differs from the last one.
                if (lastPlayerID.compareTo(scoringClient.getScoringCurrentPlayerID()) != 0)
                {
                    loadAchievements();
                    loadScores();
                }
            }

            // Both syncs run on every sign-in, even for an unchanged player, so progress made
            // while signed out is pushed up.
            syncAchievements();
            syncScores();
        }
    }
    
    
    /**
     * Completes one achievement locally and, when a client exists, on the server. The local record
     * is first reset to the server record and then set to totalSteps; an ID with no server record
     * is taken as 0 of 100 incremental and ends at 100 of 100. While signed out, the next
     * achievement sync sees local progress ahead of the server and sends it.
     */
    @Override
    public void completeAchievement(String name)
    {
        com.google.android.gms.common.api.d apiClient = null;
        
        if (scoringClient.isScoringSignedIn())
        {
            apiClient = scoringClient.getApiClient();
        }
        
        boolean stateChanged = false;
        
        AchievementProgress localAchievement = localAchievements.get(name);
        AchievementProgress serverAchievement = serverAchievements.get(name);
        
        if (localAchievement == null)
        {
            stateChanged = true;
            localAchievement = new AchievementProgress();
            localAchievements.put(name, localAchievement);
        }
        
        if (serverAchievement == null)
        {
            // Create new server state.
            serverAchievement = new AchievementProgress();
            
            serverAchievement.currentSteps = 0;
            serverAchievement.totalSteps = 100;
            serverAchievement.type = Achievement.TYPE_INCREMENTAL;
            
            serverAchievements.put(name, serverAchievement);
        }
        
        // Local steps are discarded in favour of the server record before the completion is
        // applied, so only the server state decides whether anything is sent.
        if (localAchievement.type != serverAchievement.type ||
            localAchievement.currentSteps != serverAchievement.currentSteps ||
            localAchievement.totalSteps != serverAchievement.totalSteps)
        {
            // Sync achievement state.
            localAchievement.type = serverAchievement.type;
            localAchievement.currentSteps = serverAchievement.currentSteps;
            localAchievement.totalSteps = serverAchievement.totalSteps;
            
            stateChanged = true;
        }
        
        if (localAchievement.currentSteps != localAchievement.totalSteps)
        {
            // If goal progress not complete, complete progress.
            localAchievement.currentSteps = localAchievement.totalSteps;
            serverAchievement.currentSteps = localAchievement.currentSteps;
            
            stateChanged = true;
            
            // Send update request to server.
            if (apiClient != null)
            {
                com.google.android.gms.games.b.g.a(apiClient, name);
            }
        }
        
        if (stateChanged)
        {
            saveAchievements();
        }
    }
    
    
    /**
     * Reads only serverAchievements, so it returns 0 until a sync or a setter creates the record.
     * The division truncates: 2 of 3 gives 66.
     */
    @Override
    public int getAchievementProgress(String name)
    {
        int progress = 0;
        
        AchievementProgress serverAchievement = serverAchievements.get(name);
        
        if (serverAchievement != null)
        {
            progress = serverAchievement.currentSteps * 100 / serverAchievement.totalSteps;
        }
        
        return progress;
    }
    
    
    /**
     * Returns -1 both for a leaderboard never answered and for one where this player had no server
     * score.
     */
    @Override
    public long getLeaderboardRank(String name)
    {
        long rank = -1;
        
        LeaderboardEntry entry = leaderboardRanks.get(name);
        
        if (entry != null)
        {
            rank = entry.rank;
        }
        
        return rank;
    }
    
    
    @Override
    public long getLeaderboardScore(String name)
    {
        long score = 0;
        
        // Server score takes precedence over local.
        LeaderboardEntry entry = leaderboardRanks.get(name);
        
        // Once any server reply has stored an entry, its score is returned even when the local
        // cache holds a higher best.
        if (entry != null)
        {
            score = entry.score;
        }
        else
        {
            Long localScore = localScores.get(name);

            if (localScore != null)
            {
                score = localScore;
            }
        }

        return score;
    }
    
    
    /**
     * Requests up to 25 rows and answers later through nativeLeaderboardTableCallback with three
     * arrays indexed alike. A failed load answers with three nulls, while a call made signed out
     * or without a client never answers.
     */
    @Override
    public void getLeaderboardTable(String name, int requestId, int timePeriod, int maxResults)
    {
        if (scoringClient.isScoringSignedIn())
        {
            final com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
            
            if (apiClient == null)
            {
                return;
            }
            
            // Values above 25 are cut to 25; zero or negative values pass through unchanged.
            final int clampedMaxResults = Math.min(maxResults, 25);
            
            com.google.android.gms.games.b.j.a(apiClient, name, 2, 0, clampedMaxResults).a(new h<m.b>()
            {
                @Override
                public void a(m.b result)
                {
                    if (result.b().e())
                    {
                        // Scores loaded.
                        com.a.a.q.f scoreBuffer = result.d();
                        
                        int count = scoreBuffer.b();
                        
                        String[] names = new String[count];
                        long[] ranks = new long[count];
                        long[] scores = new long[count];
                        
                        for (int i = 0; i < count; i++)
                        {
                            com.a.a.q.e score = scoreBuffer.b(i);
                            
                            names[i] = score.g();
                            ranks[i] = score.t_();
                            scores[i] = score.e();
                        }
                        
                        // requestId is echoed back so the caller can match this reply to its
                        // request.
                        nativeLeaderboardTableCallback(requestId, names, ranks, scores);
                    }
                    else
                    {
                        // Failed to load scores.
                        nativeLeaderboardTableCallback(requestId, null, null, null);
                    }
                }
            });
        }
    }
    
    
    /**
     * Applies a percentage to one achievement after resetting the local record to the server
     * record. A standard achievement completes only at 100 or more, while an incremental one gains
     * steps towards totalSteps * percent / 100. For 10 steps with the server at 3, a percent of 55
     * targets 5, so the delta is 2, both records reach 5, and 2 steps are sent.
     */
    @Override
    public void setAchievementProgress(String achievementId, int percentComplete)
    {
        boolean stateChanged = false;
        
        com.google.android.gms.common.api.d apiClient = null;
        
        if (scoringClient.isScoringSignedIn())
        {
            apiClient = scoringClient.getApiClient();
        }
        
        AchievementProgress localAchievement = localAchievements.get(achievementId);
        AchievementProgress serverAchievement = serverAchievements.get(achievementId);
        
        if (localAchievement == null)
        {
            stateChanged = true;
            localAchievement = new AchievementProgress();
            localAchievements.put(achievementId, localAchievement);
        }
        
        if (serverAchievement == null)
        {
            // Create new server state.
            serverAchievement = new AchievementProgress();
            
            serverAchievement.currentSteps = 0;
            serverAchievement.totalSteps = 100;
            serverAchievement.type = Achievement.TYPE_INCREMENTAL;
            
            serverAchievements.put(achievementId, serverAchievement);
        }
        
        if (localAchievement.type != serverAchievement.type ||
            localAchievement.currentSteps != serverAchievement.currentSteps ||
            localAchievement.totalSteps != serverAchievement.totalSteps)
        {
            // Sync achievement state.
            localAchievement.type = serverAchievement.type;
            localAchievement.currentSteps = serverAchievement.currentSteps;
            localAchievement.totalSteps = serverAchievement.totalSteps;
            
            stateChanged = true;
        }
        
        // Standard achievements have no partial state here, so any percentage below 100 changes
        // nothing.
        if (localAchievement.type == Achievement.TYPE_STANDARD)
        {
            if (percentComplete >= 100)
            {
                // Complete progress.
                localAchievement.currentSteps = localAchievement.totalSteps;
                serverAchievement.currentSteps = localAchievement.currentSteps;
                
                stateChanged = true;
                
                // Send update request to server.
                if (apiClient != null)
                {
                    com.google.android.gms.games.b.g.a(apiClient, achievementId);
                }
            }
        }
        else // INCREMENTAL
        {
            int localProgress = localAchievement.currentSteps;
            // Adjusted goal progress is local goal by percent complete.
            int adjustedProgress = localAchievement.totalSteps * percentComplete / 100;
            
            // A target at or below the current steps gives a delta of zero or less, so progress
            // never goes backwards and nothing is sent.
            int delta = adjustedProgress - localProgress;
            
            if (delta > 0)
            {
                // The cap keeps currentSteps at totalSteps when the percentage exceeds 100; for
                // example, 150 percent of 10 steps targets 15 and is stored as 10.
                localAchievement.currentSteps = Math.min(localAchievement.currentSteps + delta, localAchievement.totalSteps);
                serverAchievement.currentSteps = localAchievement.currentSteps;
                
                stateChanged = true;
                
                // Send update request to server.
                if (apiClient != null)
                {
                    com.google.android.gms.games.b.g.a(apiClient, achievementId, delta);
                }
            }
        }
        
        if (stateChanged)
        {
            saveAchievements();
        }
    }
    
    
    /**
     * Shows the intent only when signed in and a client exists. All three show methods pass 9002
     * as the request code to startActivityForResult.
     */
    @Override
    public void showAchievements()
    {
        if (scoringClient.isScoringSignedIn())
        {
            com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
            
            if (apiClient != null)
            {
                Intent intent = com.google.android.gms.games.b.g.a(apiClient);
                
                if (intent != null)
                {
                    DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
                }
            }
        }
    }
    
    
    @Override
    public void showLeaderboard(String leaderboardId)
    {
        if (scoringClient.isScoringSignedIn())
        {
            com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
            
            if (apiClient != null)
            {
                Intent intent = com.google.android.gms.games.b.j.a(apiClient, leaderboardId);
                
                if (intent != null)
                {
                    DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
                }
            }
        }
    }
    
    
    @Override
    public void showLeaderboards()
    {
        if (scoringClient.isScoringSignedIn())
        {
            com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
            
            if (apiClient != null)
            {
                Intent intent = com.google.android.gms.games.b.j.a(apiClient);
                
                if (intent != null)
                {
                    DCCore.getInstance().getActivity().startActivityForResult(intent, 9002);
                }
            }
        }
    }
    
    
    /**
     * Keeps only the highest value per leaderboard in localScores, yet sends the given score
     * whenever signed in with a client, even a lower one. For example, with a local 500,
     * submitting 300 leaves the cache at 500 and sends 300. The reply continues in
     * scoreSubmittedCallback.
     */
    @Override
    public void submitLeaderboardScore(String leaderboardId, long score)
    {
        // Cache highest score.
        
        boolean newBest = false;
        
        Long localScore = localScores.get(leaderboardId);
        
        if (localScore == null)
        {
            newBest = true;
        }
        else
        {
            if (score > localScore)
            {
                newBest = true;
            }
        }
        
        if (newBest)
        {
            localScores.put(leaderboardId, score);
            
            saveScores();
        }
        
        if (scoringClient.isScoringSignedIn())
        {
            com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
            
            if (apiClient != null)
            {
                com.google.android.gms.games.b.j.a(apiClient, leaderboardId, score).a(scoreSubmittedCallback);
            }
        }
    }
    
    
    /**
     * Checks only for a non-null client, not isScoringSignedIn, and hands the result to
     * achievementsLoadedCallback.
     */
    @Override
    public void syncAchievements()
    {
        com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
        
        if (apiClient != null)
        {
            com.google.android.gms.games.b.g.a(apiClient, true).a(achievementsLoadedCallback);
        }
    }
    
    
    /**
     * Checks only for a non-null client; the leaderboard list returned goes to
     * leaderboardMetadataCallback, which starts one score request per leaderboard.
     */
    @Override
    public void syncScores()
    {
        com.google.android.gms.common.api.d apiClient = scoringClient.getApiClient();
        
        if (apiClient != null)
        {
            com.google.android.gms.games.b.j.a(apiClient, true).a(leaderboardMetadataCallback);
        }
    }
}
