/*
 * On any broadcast it receives, and only in the owner user, disables each app in the non-space
 * block list, unless the build property checked by isOwnerAppDisablingAllowed forbids it.
 */
package com.lorvadex.android.ssm.service.provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.service.R;

/**
 * Disables the non space block list apps in the owner user
 * 
 */
public class PackageReceiver extends BroadcastReceiver {

    private static final String TAG = PackageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UserUtils.getMyUserId() == UserHandle.USER_OWNER) {
            if (OneTimeSpaceInitService.isOwnerAppDisablingAllowed(context)) {
                PackageManager pm = context.getPackageManager();
                // set apps list from config to be disabled by default in owner user
                for (String hiddenPackageName : context.getResources()
                        .getStringArray(R.array.config_ssNonSpaceBlockAppList)) {
                    // Each package is tried on its own and any exception is swallowed, so a listed
                    // app that is not installed does not stop the rest.
                    try {
                        pm.setApplicationEnabledSetting(
                                hiddenPackageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

}
