package com.lorvadex.android.ssm;

import android.os.SystemProperties;

/**
 * System utilities
 */
public class SystemUtils {
    private static final String logTag = SystemUtils.class.getSimpleName();

    /**
     * Return whether or not debug is enabled.
     *
     * @return whether or not debug is enabled
     */
    public static boolean isDebugEnabled() {
        // Read from a persisted system property; false when it is unset.
        return SystemProperties.getBoolean("persist.sys.ssmdebug", false);
    }
}
