/*
 * Starts the one-time space init service while the first-run preference is still unset, for the
 * user handle Binder reports for the current call. The service sets that preference itself after
 * initializing.
 */
package com.lorvadex.android.ssm.service.provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.UserHandle;
import android.util.Log;

/**
 * Starts the provisioning service if it is the first run of the space.
 * 
 */
public class OneTimeSpaceInitStartupReceiver extends BroadcastReceiver {

    private static final String TAG = OneTimeSpaceInitStartupReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Once the preference is set, later broadcasts do nothing.
        if (!PrefUtils.isFirstRun(context)) {
            return;
        }

        UserHandle spaceUser = Binder.getCallingUserHandle();
        Log.d(TAG, "onReceive - isFirstRun for Space: " + spaceUser);

        Intent oneTimeIntent = new Intent(context, OneTimeSpaceInitService.class);

        context.startServiceAsUser(oneTimeIntent, spaceUser);
    }

}
