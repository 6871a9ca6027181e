package com.lorvadex.android.ssm.service.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefUtils {
    /**
     * Determine whether or not responding to the event is one time and already happened
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default false makes a fresh install, or cleared app data, count as a first run.
        return !prefs.getBoolean("pref_key_has_init_space", false);
    }

    /**
     * Set flag that space first run event had happened
     */
    public static void setHasInitSpace(Context context, boolean isSet) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk asynchronously; if the process dies before the write, the flag is
        // lost and initialisation runs again.
        prefs.edit().putBoolean("pref_key_has_init_space", isSet).apply();
    }
}
