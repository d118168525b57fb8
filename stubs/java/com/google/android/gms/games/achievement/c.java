// Stand-in for the Play Games achievements API (Games' g): remembers, per achievement id, what the
// project unlocked or incremented while signed in, in memory for the run. The service has no
// achievement definitions: an id first unlocked counts as standard, one first incremented as
// incremental with 100 steps, unless a test's own setProgress defined it first. Loads answer from
// that record; the show call returns a plain intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    static final int DEFAULT_TOTAL_STEPS = 100;

    // Result of loading the achievements.
    public static class a {
        private final Status status;
        private final com.google.android.gms.games.achievement.a achievements;

        a(Status status, List<Achievement> achievements) {
            this.status = status;
            this.achievements = new com.google.android.gms.games.achievement.a(achievements);
        }

        public Status b() {
            return status;
        }

        public com.google.android.gms.games.achievement.a c() {
            return achievements;
        }
    }

    private static class Record {
        final int type;
        int currentSteps = 0;
        final int totalSteps;

        Record(int type, int totalSteps) {
            this.type = type;
            this.totalSteps = totalSteps;
        }
    }

    // Achievement id -> record, in the order first seen.
    private final Map<String, Record> records = new LinkedHashMap<String, Record>();

    private static boolean connected(d client) {
        return client != null && client.isConnected();
    }

    // The achievements screen, or null when not connected.
    public Intent a(d client) {
        return connected(client) ? new Intent(ACTION_SHOW_ACHIEVEMENTS) : null;
    }

    // Unlocks an achievement (all steps done for an incremental one). Ignored when not connected.
    public synchronized void a(d client, String id) {
        if (!connected(client)) {
            return;
        }
        Record record = records.get(id);
        if (record == null) {
            record = new Record(Achievement.TYPE_STANDARD, 1);
            records.put(id, record);
        }
        record.currentSteps = record.totalSteps;
    }

    // Adds steps to an incremental achievement, capped at its total. Ignored when not connected,
    // for a standard achievement or for steps below 1.
    public synchronized void a(d client, String id, int steps) {
        if (!connected(client) || steps < 1) {
            return;
        }
        Record record = records.get(id);
        if (record == null) {
            record = new Record(Achievement.TYPE_INCREMENTAL, DEFAULT_TOTAL_STEPS);
            records.put(id, record);
        }
        if (record.type == Achievement.TYPE_INCREMENTAL) {
            record.currentSteps = Math.min(record.currentSteps + steps, record.totalSteps);
        }
    }

    /** Test hook: an incremental achievement of the given total steps, with the player's steps. */
    public static void setProgress(String id, int currentSteps, int totalSteps) {
        Record record = new Record(Achievement.TYPE_INCREMENTAL, totalSteps);
        record.currentSteps = currentSteps;
        synchronized (com.google.android.gms.games.b.g) {
            com.google.android.gms.games.b.g.records.put(id, record);
        }
    }

    // Loads the achievements known to the service; fails when not connected. There is no cache
    // to bypass, so forceReload changes nothing.
    public synchronized PendingResult<a> a(d client, boolean forceReload) {
        List<Achievement> list = new ArrayList<Achievement>();
        if (!connected(client)) {
            return new PendingResult<a>(new a(new Status(Status.SIGN_IN_REQUIRED), list));
        }
        for (Map.Entry<String, Record> entry : records.entrySet()) {
            Record record = entry.getValue();
            int state = record.currentSteps >= record.totalSteps ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
            list.add(new Achievement(entry.getKey(), record.type, state, record.currentSteps, record.totalSteps));
        }
        return new PendingResult<a>(new a(new Status(Status.SUCCESS), list));
    }
}
