/*
 * Keeps integer counters for each space in a private SharedPreferences file named
 * "space_analytics_" plus the space id, and uploads them through Sscm. incrementAndSend adds one
 * to a counter and, when given an Sscm, starts a task on the AsyncTask thread pool. That task
 * reads every counter via getCounters and sends them. getCounters reports each enum key, with 0
 * for keys never set. resetCounters and clearCounters both empty the space's file.
 */
package com.lorvadex.android.ssm.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lorvadex.android.sscm.Sscm;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Class for collecting and uploading analytics statistics for each space.
 * Use getCounters(spaceId) to get the values and clearCounters(spaceId) to reset the values.
 */
public class SpacesAnalytics {
    private static final String ANALYTICS_PREF_KEY = "space_analytics_";

    SharedPreferences preferences;
    private Context context;

    public SpacesAnalytics(Context context) {
        this.context = context;
        // Opens the file named by the prefix alone, which is separate from the per-space files
        // given by getPrefsName.
        preferences = context.getSharedPreferences(ANALYTICS_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Space 3 maps to the file "space_analytics_3".
     */
    private String getPrefsName(int spaceId) {
        return (ANALYTICS_PREF_KEY + spaceId);
    }

    // Resets the counters
    void resetCounters(int spaceId) {
        SharedPreferences spacePreferences = context.getSharedPreferences(
                getPrefsName(spaceId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spacePreferences.edit();
        editor.clear();
        editor.apply();
    }

    void incrementAndSend(int spaceId, SpacesAnalyticsType type, Sscm sscm) {
        SharedPreferences spacePreferences = context.getSharedPreferences(
                getPrefsName(spaceId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spacePreferences.edit();
        // A missing key counts as 0, so the first increment stores 1. apply updates the in-memory
        // copy at once, so the upload task started next sees the new count.
        int count = spacePreferences.getInt(type.getKey(), 0);
        editor.putInt(type.getKey(), count + 1);
        editor.apply();

        if (sscm != null) {
            new AnalyticsUploadTask(sscm, spaceId).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    Bundle getCounters(int spaceId) {
        Bundle bundle = new Bundle();
        SharedPreferences spacePreferences = context.getSharedPreferences(
                getPrefsName(spaceId), Context.MODE_PRIVATE);

        // Iterates every enum constant, so a new SpacesAnalyticsType is included in uploads
        // without other changes.
        for (SpacesAnalyticsType type : EnumSet.allOf(SpacesAnalyticsType.class)) {
            bundle.putInt(type.getKey(), spacePreferences.getInt(type.getKey(), 0));
        }
        return bundle;
    }

    void clearCounters(int spaceId) {
        SharedPreferences spacePreferences = context.getSharedPreferences(
                getPrefsName(spaceId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spacePreferences.edit();
        editor.clear();
        editor.apply();
    }

    public enum SpacesAnalyticsType {
        SPACE_ENTRY_COUNT("spaceEntryCount");

        private final String key;

        SpacesAnalyticsType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private class AnalyticsUploadTask extends AsyncTask<Void, Void, Void> {
        Sscm sscm;
        int spaceId;

        AnalyticsUploadTask(Sscm sscm, int spaceId) {
            this.sscm = sscm;
            this.spaceId = spaceId;
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                // Sends a snapshot of all counters and leaves them as they are. Failures are
                // logged under the prefix tag and not retried.
                sscm.sendAnalytics(getCounters(spaceId), spaceId);
            } catch (IOException e) {
                Log.e(ANALYTICS_PREF_KEY, "sendAnalytics failed", e);
            }

            return null;
        }
    }
}
