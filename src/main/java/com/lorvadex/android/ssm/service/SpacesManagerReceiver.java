/*
 * Forwards the space-started broadcast to SpacesManagerService, only when running as the owner
 * user. Other actions are logged and dropped, and other users ignore every broadcast.
 */
package com.lorvadex.android.ssm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

/**
 * Broadcast receiver for the Spaces Manager package.
 */
public class SpacesManagerReceiver extends BroadcastReceiver {

    private static final String TAG = SpacesManagerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive - received space started intent");
        intent.setClass(context, SpacesManagerReceiver.class);
        if (isOwnerUser()) {
            if (intent.getAction().equals("com.lorvadex.android.intent.action.SPACE_STARTED")) {
                forwardToService(context, intent);
            } else {
                Log.w(TAG, "Unknown broadcast intent received: " + intent.getAction());
            }
        }

    }

    /**
     * The same intent object is readdressed to the service class, so its action and extras reach
     * SpacesManagerService unchanged.
     */
    void forwardToService(Context context, Intent intent) {
        intent.setClass(context, SpacesManagerService.class);
        context.startService(intent);
    }

    boolean isOwnerUser() {
        return UserHandle.myUserId() == UserHandle.USER_OWNER;
    }

}
