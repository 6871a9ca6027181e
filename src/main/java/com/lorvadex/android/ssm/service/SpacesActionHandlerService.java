/*
 * Runs while created to watch for users going to the background. When such a user carries the
 * "ss_ensure_space_auto_clean" restriction, it asks SpacesManager to delete that user's space
 * data. The manager is built in onCreate before the receiver is registered, so every broadcast
 * finds it set. onBind returns null, so the service cannot be bound.
 */
package com.lorvadex.android.ssm.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.SystemUtils;
import com.lorvadex.android.ssm.UserUtils;

/**
 * Handles ss actions from ssm
 */
public class SpacesActionHandlerService extends Service {
    private static final String TAG = SpacesActionHandlerService.class.getSimpleName();
    /**
     * Read once when the class loads, so changing it later has no effect on a running service.
     */
    private static final boolean DEBUG = SystemUtils.isDebugEnabled();
    private SpacesManager spacesManager;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver userBackgroundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) Log.d(TAG, "onReceive() " + intent.getAction());
            if (Intent.ACTION_USER_BACKGROUND.equals(intent.getAction())) {
                // USER_NULL is used when the extra is absent and is passed to
                // UserUtils.getUserHandle unchanged.
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL);
                onActionUserBackground(UserUtils.getUserHandle(userId));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        if (DEBUG) Log.d(TAG, "onCreate() " + TAG);
        spacesManager = new SpacesManager(this);


        IntentFilter userBackgroundFilter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
        registerReceiver(userBackgroundReceiver, userBackgroundFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(userBackgroundReceiver);
        super.onDestroy();
    }

    protected void onActionUserBackground(UserHandle spaceUser) {
        if (DEBUG) Log.d(TAG, "onActionUserBackground() on user: " + spaceUser.getIdentifier());

        // Users without the restriction are left untouched.
        if (spacesManager.hasSpaceRestriction("ss_ensure_space_auto_clean", spaceUser)) {
            spacesManager.deleteSpaceUserData(spaceUser);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
