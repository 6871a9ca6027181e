package com.lorvadex.android.ssm.service.provisioning;

import android.app.INotificationManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.telephony.SmsApplication;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.SystemUtils;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.service.R;

import java.util.List;

/**
 * Generates Launcher shortcuts for predefined apps on Space first boot
 *
 */
public class OneTimeSpaceInitService extends IntentService {

    private static final String TAG = OneTimeSpaceInitService.class.getSimpleName();
    private static final boolean DEBUG = SystemUtils.isDebugEnabled();

    private SpacesManager spacesManager;

    public OneTimeSpaceInitService() {
        super("OneTimeSpaceInitService");
    }

    /**
     * Runs at most once per space. The first-run flag is set only after initSpace returns, so an
     * exception inside it leaves the flag clear and the next start retries. A null intent is
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !PrefUtils.isFirstRun(this)) {
            return;
        }

        initSpace(intent);

        PrefUtils.setHasInitSpace(this, true);
    }

    /**
     * There are three paths. User 99 only hides packages. The system user pins owner shortcuts and
     * disables the non-space block list. Any other user is either treated like user 99 when
     * SpacesManager has no space for it, or is fully provisioned. Every path disables this
     * component; only user 99 and provisioned spaces also mark setup complete.
     */
    public void initSpace(Intent intent) {
        Log.d(TAG, "initSpace: " + intent.toString());

        spacesManager = new SpacesManager(getApplicationContext());

        // Returning here skips disableBlockedNotifications, so user 99 keeps its notification
        // settings.
        if (99 == UserUtils.getMyUserId()) {
            hideOtherSpacePackages();
            Log.d(TAG, "initSpace: - skip the rest of initialization for airlock user");

            disableService(true);

            return;
        }

        // disable rom notification blacklist
        disableBlockedNotifications();

        UserHandle spaceUser = UserUtils.getMyUserHandle();
        PackageManager pm = getPackageManager();

        if (UserUtils.isMyUserSystem()) {
            // get Shortcut List from config
            String[] shortcutAppList = getResources().getStringArray(
                    R.array.config_ssOwnerHomeScreenShortcutAppList);
            for (String shortcutPackageName : shortcutAppList) {
                fireShortcutIntent(shortcutPackageName);
            }
            // set app list from config to be disabled by default in owner user
            String[] nonSpaceBlockAppList = getResources().getStringArray(
                    R.array.config_ssNonSpaceBlockAppList);

            if (isOwnerAppDisablingAllowed(this)) {
                for (String hiddenPackageName : nonSpaceBlockAppList) {
                    try {
                        pm.setApplicationEnabledSetting(hiddenPackageName,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                    } catch (IllegalArgumentException ex) {
                        // because we have a static list of apps to hide, we might get this
                        // exception if an app in that list isn't installed
                    }
                }
            }

            disableService(false);

        } else {
            if (spacesManager.getSpace(spaceUser) == null) {
                // set app list from config to be disabled by default in airlock user
                hideOtherSpacePackages();
                disableService(false);
            } else {
                // After a data wipe, every package, including ones marked uninstalled, is set
                // installed if it is a system app and not installed otherwise. The block list
                // below then overrides those entries.
                boolean userDataDeleted = intent
                        .getBooleanExtra("com.lorvadex.android.intent.EXTRA_USER_DATA_DELETED", false);

                //if user data had been deleted, mark every package as installed only if it is a system app
                if (userDataDeleted) {
                    List<PackageInfo> packageInfos = pm
                            .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                    // This local shadows the field with a new instance bound to the service rather
                    // than the application context.
                    SpacesManager spacesManager = new SpacesManager(this);
                    for (PackageInfo packageInfo : packageInfos) {
                        boolean isSystem = (packageInfo.applicationInfo.flags &
                                ApplicationInfo.FLAG_SYSTEM) != 0;
                        if (DEBUG) {
                            Log.d(TAG, "Package " + packageInfo.packageName +
                                    (isSystem ? " is system App;" : " is not system App;"));
                        }
                        spacesManager.setPackageInstalledInSpace(packageInfo.packageName, isSystem,
                                UserUtils.getMyUserHandle());
                    }
                }

                // set Important app list from config to be disabled by default in this space
                String[] hiddenImportantApps = getResources().getStringArray(
                        R.array.config_ssSpaceBlockAppList);
                for (String hiddenPackageName : hiddenImportantApps) {
                    try {

                        spacesManager.setPackageInstalledInSpace(hiddenPackageName,
                                false, spaceUser);
                    } catch (IllegalArgumentException ex) {
                        // because we have a static list of apps to hide, we might get this
                        // exception if an app in that list isn't installed
                    }
                }

                // Setup is marked complete and the component disabled before the shortcut apps are
                // enabled; the rest of this run still executes.
                disableService(true);

                // Enable only Important Shortcut apps
                String[] shortcutImportantApps = getResources().getStringArray(
                        R.array.config_ssSpaceHomeScreenShortcutAppList);
                for (String shortcut : shortcutImportantApps) {
                    try {
                        // Each app is enabled before its shortcut is requested so that a launch
                        // intent can be resolved for it. DONT_KILL_APP keeps a running app alive.
                        pm.setApplicationEnabledSetting(shortcut,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        fireShortcutIntent(shortcut);
                    } catch (IllegalArgumentException ex) {
                        // because we have a static list of apps to enable, we might get this
                        // exception if an app in that list isn't installed
                    }
                }

                //save flag in secure settings to skip the first use hints
                Settings.Secure.putInt(getContentResolver(),
                        Settings.Secure.SKIP_FIRST_USE_HINTS, 1);

                // sanity check that there is a default SMS application in this space
                ComponentName defaultSmsApp = SmsApplication.getDefaultSmsApplication(this, true);
                if (defaultSmsApp == null) {
                    Log.i(TAG, "no default sms application configured for user "
                            + UserUtils.getUserId(spaceUser));
                }

                // The reprovision broadcast is sent only after a data wipe.
                if (userDataDeleted) {
                    sendReprovisionBroadcast(intent);
                }
            }
        }
    }

    /** Disable Notifications for Space apps */
    private void disableBlockedNotifications() {
        String[] blockList = getResources().getStringArray(R.array.ss_disable_package_notifications);

        if (blockList == null || blockList.length <= 0) {
            return;
        }

        INotificationManager nm = INotificationManager.Stub.asInterface(
                ServiceManager.getService(Context.NOTIFICATION_SERVICE));
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Uids come from the installed-app list. Packages not installed for this user are skipped,
        // and a failure for one package is logged without stopping the loop.
        for (String pkg : blockList) {
            try {
                int uid = -1;
                for (ApplicationInfo info : apps) {
                    if (info.packageName.equals(pkg)) {
                        uid = info.uid;
                        break;
                    }
                }
                if (uid != -1) {
                    nm.setNotificationsEnabledForPackage(pkg, uid, false);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error calling NoMan", e);
            }
        }
    }

    private void sendReprovisionBroadcast(Intent initialIntent) {
        Intent intent = new Intent("com.lorvadex.android.intent.action.ACTION_REPROVISION_APP_LISTS");
        // Targets this service's own user id, which SwitchSpaceReceiver compares against its own
        // user.
        intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", getUserId());
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_DATA_DELETED", true);

        String[] blockOnCreateAppList =
                initialIntent.getStringArrayExtra("com.lorvadex.android.intent.EXTRA_BLOCK_ON_CREATE_APP_LIST");

        // The block list is forwarded only when non-empty, so receivers see either a non-empty
        // array or no extra.
        if (blockOnCreateAppList != null && blockOnCreateAppList.length > 0) {
            intent.putExtra("com.lorvadex.android.intent.EXTRA_BLOCK_ON_CREATE_APP_LIST", blockOnCreateAppList);
        }

        sendBroadcast(intent);
    }

    /**
     * Asks the launcher to add a shortcut to the package's launch activity; nothing is sent
     * without a launch intent. If activity lookup fails, the label stays the package name and the
     * icon extra is null. "duplicate" false asks not to add a second copy.
     */
    private void fireShortcutIntent(String packageName) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        if (DEBUG) {
            Log.d(TAG, "fireShortcutIntent - launch intent for package: " + launchIntent);
        }

        if (launchIntent != null) {
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            String appLabel = packageName;
            Intent.ShortcutIconResource iconRes = null;

            try {
                ActivityInfo info = pm.getActivityInfo(launchIntent.getComponent(), 0);
                appLabel = info.loadLabel(pm).toString();
                Resources appResources = pm.getResourcesForActivity(launchIntent.getComponent());
                // find icon
                String iconResourceName = appResources.getResourceName(info.getIconResource());
                // load image for shortcut
                iconRes = new Intent.ShortcutIconResource();
                iconRes.packageName = packageName;
                iconRes.resourceName = iconResourceName;
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing. appLabel will be the same as package name.
            }
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appLabel);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            shortcutIntent.putExtra("duplicate", false);
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // Sends the broadcast with the shortcut information and the icon
            // to the Home Screen.
            getApplicationContext().sendBroadcast(shortcutIntent);
        }
    }

    /**
     * Once disabled, this component cannot be started again until something re-enables it;
     * SwitchSpaceReceiver does so before reprovisioning. DONT_KILL_APP lets the current run
     * finish.
     */
    private void disableService(boolean setUserComplete) {
        if (setUserComplete) {
            spacesManager.setUserSetupComplete(true);
        }

        ComponentName name = new ComponentName(this, OneTimeSpaceInitService.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Marks the other com.lorvadex.android packages and the non-space block list apps
     * as not installed.
     */
    private void hideOtherSpacePackages() {
        UserHandle spaceUser = UserUtils.getMyUserHandle();
        List<PackageInfo> packageInfos = getPackageManager().
                getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : packageInfos) {
            // Hides every package under the "com.lorvadex.android" prefix except those starting
            // with this app's own package name and the three named exceptions.
            if (!packageInfo.packageName.startsWith(getPackageName()) &&
                    packageInfo.packageName.startsWith("com.lorvadex.android") &&
                    !"com.lorvadex.android.ssm.service".equals(packageInfo.packageName) &&
                    !"com.lorvadex.android.spacelauncher".equals(packageInfo.packageName) &&
                    !"com.lorvadex.android.spacelauncher.rom".equals(packageInfo.packageName)) {
                try {
                    if (DEBUG) {
                        Log.d(TAG, "Hiding Package " + packageInfo.packageName + " from User: "
                                + spaceUser);
                    }
                    spacesManager.setPackageInstalledInSpace(packageInfo.packageName,
                            false, spaceUser);
                } catch (IllegalArgumentException ex) {
                    // the package may not be available for this user
                }
            }
        }

        String[] hiddenApps = getResources().getStringArray(
                R.array.config_ssNonSpaceBlockAppList);
        // The block list is applied to the calling user's handle, while the loop above uses this
        // process's user.
        UserHandle callingUser = UserUtils.getCallingUserHandle();
        for (String hiddenPackageName : hiddenApps) {
            try {
                spacesManager.setPackageInstalledInSpace(hiddenPackageName,
                        false, callingUser);
            } catch (IllegalArgumentException ex) {
                // because we have a static list of apps to hide, we might get this
                // exception if an app in that list isn't installed
            }
        }
    }

    /**
     * Allow change packages states for hidden apps if it is allowed by build property
     */
    public static boolean isOwnerAppDisablingAllowed(Context context) {

        String property = context.getString(R.string.config_propertyDisallowDisableOwnerSpaceApps);

        // Disabling is allowed unless the named property is configured and set to 1; an empty
        // resource, or an unset property defaulting to 0, allows it.
        return property == null || property.isEmpty() || SystemProperties.getInt(property, 0) != 1;
    }

}
