package com.lorvadex.android.ssm;

import android.content.Context;

/**
 * Utility methods for checking device features.
 *
 */
public class SpaceFeature {

    /**
     * Check if the device has the specified system feature.
     *
     * @param context The application context for accessing the package manager.
     * @param feature_name The name of the feature.
     * @return true if feature is available, false otherwise.
     */
    public static boolean hasFeature(Context context, String feature_name) {
        // The feature name must match exactly, e.g. "android.hardware.nfc". A null context throws
        // NullPointerException.
        return context.getPackageManager().hasSystemFeature(feature_name);
    }

}
