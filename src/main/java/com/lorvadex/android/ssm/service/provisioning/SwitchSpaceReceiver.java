/*
 * Reacts to a broadcast that names a user. When that user matches this context's user and the
 * user-data-deleted extra is true, it re-enables the one-time init service and starts it, passing
 * the deleted flag and any block-on-create app list. The init service then re-marks packages and
 * sends the reprovision broadcast, which carries that list onward.
 */
package com.lorvadex.android.ssm.service.provisioning;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Restarts the provisioning service if the user data of this space was deleted.
 * 
 */
public class SwitchSpaceReceiver extends BroadcastReceiver {

    private static final String TAG = SwitchSpaceReceiver.class.getSimpleName();

    /**
     * Turns on verbose logging for every build type other than "user".
     */
    public static final boolean DEBUG = !Build.TYPE.equals("user");

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Reads as -1 when the extra is absent.
        int targetUser = intent.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1);
        int currentUserId = context.getUserId();

        Log.d(TAG, "SpacesProvisioning - received " + action + " for space " + targetUser
                + " in space " + currentUserId);

        // only handle broadcasts targeted at the current space
        if (targetUser != currentUserId) {
            return;
        }

        //when the user data of this space has been deleted.
        if (intent.getBooleanExtra("com.lorvadex.android.intent.EXTRA_USER_DATA_DELETED", false)) {
            if (DEBUG) {
                Log.d(TAG, "SpacesProvisioning - space "
                    + targetUser + "'s user data had been deleted. Re-initializing ");
            }

            // The init service disables its own component when it finishes, and a disabled
            // component cannot be started, so it has to be enabled first.
            ComponentName name = new ComponentName(context, OneTimeSpaceInitService.class);
            PackageManager pm = context.getPackageManager();

            // enable the init service before starting it
            pm.setComponentEnabledSetting(
                    name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            Intent initServiceIntent = new Intent(context, OneTimeSpaceInitService.class);

            initServiceIntent.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", currentUserId);

            initServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // With this flag set, the init service marks each installed package as installed only
            // if it is a system app, then sends the reprovision broadcast.
            initServiceIntent.putExtra("com.lorvadex.android.intent.EXTRA_USER_DATA_DELETED", true);

            String[] blockOnCreateList = intent.getStringArrayExtra(
                    "com.lorvadex.android.intent.EXTRA_BLOCK_ON_CREATE_APP_LIST");
            // An empty or absent list is not copied, so the service sees no list at all.
            if (blockOnCreateList != null && blockOnCreateList.length > 0) {
                initServiceIntent.putExtra("com.lorvadex.android.intent.EXTRA_BLOCK_ON_CREATE_APP_LIST",
                        blockOnCreateList);
            }

            context.startService(initServiceIntent);
        }
    }
}
