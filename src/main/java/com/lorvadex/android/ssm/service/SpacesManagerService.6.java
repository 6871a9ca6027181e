package com.lorvadex.android.ssm.service;

import android.app.AppGlobals;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.media.AudioSystem;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpacePackageInfo;
import com.lorvadex.android.ssm.SpaceRestrictions;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.service.model.SpaceRestriction;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the methods to manage Android LorvaDex.
 */
public class SpacesManagerService extends Service {
    private static final String TAG = SpacesManagerService.class.getSimpleName();

    private Object clientCrypto;

    // restriction keys set in each space, by user id
    private SparseArray<List<String>> mSpaceRestrictions;
    private SparseArray<List<String>> mSpaceModifiableRestrictions;

    // We hold this for the handler that allows delayed operations in the service.
    private Handler mServiceDelayedHandler;

    // used to keep track of notifications in different spaces
    private SparseIntArray mNotificationMap;

    // used to keep track of notification updates
    private Handler mHandler;
    private Runnable runnable;
    private long mNotificationUpdateInterval;

    // keeps track if exclusive network access is enabled
    private static boolean mExclusiveNetworkAccessEnabled;

    // Manages which APNs can be used from each space
    private SpacesAPNManager spacesAPNManager;

    /**
     * Turns the asynchronous clear-data callback into a blocking result. The waiter holds this
     * object's lock while starting the clear, and the callback needs that same lock to set its
     * flags.
     */
    static class ClearDataObserver extends IPackageDataObserver.Stub {

        boolean completed;
        boolean succeeded;

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            // The lock is the same monitor that ClearAppUserData waits on, so notifyAll wakes that
            // waiter.
            synchronized (this) {
                this.completed = true;
                this.succeeded = succeeded;
                notifyAll();
            }
        }

        public boolean isCompleted() {
            return completed;
        }
    }

    public boolean isPackageInstalledInSpace(String packageName, int userId) {
        boolean isPackageAvailable = false;
        IPackageManager pm = AppGlobals.getPackageManager();
        try {
            if (pm.isPackageAvailable(packageName, userId)) {
                boolean isPackageHiddenForUser = pm.getApplicationHiddenSettingAsUser(packageName, userId);
                if (!isPackageHiddenForUser) isPackageAvailable = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isPackageAvailable;
    }

    public void setPackageEnabledInSpace(String packageName, boolean enable, int userId) {
        IPackageManager pm = AppGlobals.getPackageManager();
        try {
            // If the package is installed but does not exist for the target user, install it as that user instead.
            if (enable && !pm.isPackageAvailable(packageName, userId)) {
                pm.installExistingPackageAsUser(packageName, userId);
            } else {
                // Otherwise the package's user data is cleared.
                ClearAppUserData(packageName, pm, userId);
            }

            // Runs in both branches, so the hidden flag always follows the enable argument.
            pm.setApplicationHiddenSettingAsUser(packageName, !enable, userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until the clear finishes or times out. It returns false on timeout
     * or on any exception.
     */
    private boolean ClearAppUserData(String packageName, IPackageManager pm, int userId) {
        boolean result = false;
        try {
            ClearDataObserver observer = new ClearDataObserver();
            // The lock is taken before the clear is started, so a callback that arrives at once
            // cannot notify before the wait begins.
            synchronized (observer) {
                pm.clearApplicationUserData(packageName, observer, userId);
                long timeout = 0;

                while (!observer.isCompleted()) {
                    if (timeout > 60000) {
                        // give up waiting after about a minute
                        break;
                    }
                    // Each wait releases the observer lock so onRemoveCompleted can enter it. The
                    // timeout counts 10000 ms per wait, so the loop breaks after 7 waits (70000 >
                    // 60000), about 70 seconds, unless completion arrives first.
                    observer.wait(10000);
                    timeout += 10000;
                }
                if (!observer.isCompleted()) {
                    Log.w(TAG, "timed out waiting for PackageDataObserver.onRemoveCompleted");
                }
            }
            // After a timeout this is still false, so a timed-out clear reports failure.
            result = observer.succeeded;
        } catch (Exception e) {
            Log.w(TAG, "Failed on Exception: " + e);
        }
        return result;
    }

    public void removePackage(String packageName) {
        IPackageManager pm = AppGlobals.getPackageManager();

        /**
         * This observer is used to listen for the result of removing a package.
         */
        IPackageDeleteObserver2.Stub packageObserver = new IPackageDeleteObserver2.Stub() {
            @Override
            public void onUserActionRequired(Intent intent) throws RemoteException {
                Log.w(TAG, "packageObserver:onUserActionRequired - action required, doing nothing.");
            }

            @Override
            public void onPackageDeleted(String packageName, int returnCode, String msg) throws RemoteException {
                Log.w(TAG, "packageObserver:onPackageDeleted - package: " + packageName + " deleted, return code: " + returnCode + ", message: " + msg);
            }
        };

        try {
            pm.deletePackage(packageName, packageObserver, 0, PackageManager.DELETE_ALL_USERS);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public List<SpacePackageInfo> getPackagesForSpace(boolean includeUninstalled, int userId) {
        return getPackagesForSpaceHelper(includeUninstalled, userId);
    }

    private List<SpacePackageInfo> getPackagesForSpaceHelper(boolean includeUninstalled, int userId) {
        // installedPackages will contain the packages installed in the space
        List<PackageInfo> installedPackages = null;
        IPackageManager pm = AppGlobals.getPackageManager();
        PackageManager packageManager = this.getPackageManager();

        try {
            //Set PackageManager.MATCH_UNINSTALLED_PACKAGES flag
            int flags = includeUninstalled ? 0x00002000 : 0;

            ParceledListSlice<PackageInfo> lps = pm.getInstalledPackages(flags, userId);
            installedPackages = lps.getList();
            List<SpacePackageInfo> spacePackageInfoList = new ArrayList<SpacePackageInfo>();

            // getSpace is expected to return a non-null space for userId here.
            boolean spaceIsHidden = this.getSpace(userId).isHidden();

            for (PackageInfo pInfo : installedPackages) {
                // if the space is not hidden, we filter out packages that are only installed in the hidden space
                if (!spaceIsHidden) {
                    if (isPackageOnlyInHiddenSpace(pInfo.packageName)) {
                        continue;
                    }
                }

                // here the package is considered hidden if either it's not available in PackageManager anymore or
                // if it has been hidden with ApplicationHiddenSetting.
                boolean spacePackageInfoIsHidden = pm.getApplicationHiddenSettingAsUser(pInfo.packageName, userId) ||
                        pm.getPackageInfo(pInfo.packageName, 0, userId) == null;
                String populatedName = (String) packageManager.getApplicationLabel(pInfo.applicationInfo);

                SpacePackageInfo sPI = new SpacePackageInfo(pInfo, spacePackageInfoIsHidden);
                sPI.setApplicationLabel(populatedName);
                spacePackageInfoList.add(sPI);
            }

            return spacePackageInfoList;

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Null, not an empty list, signals a RemoteException.
        return null;
    }

    /**
     * True only if at least one space has the package and every such space is hidden. It returns
     * false as soon as any visible space has the package, and also when no space has it.
     */
    private boolean isPackageOnlyInHiddenSpace(String packageName) {
        List<SpaceInfo> spaces = getSpacesInternal(true);
        boolean result = false;
        for (SpaceInfo space : spaces) {
            if (isPackageInstalledInSpace(packageName, space.userId)) {
                if (space.isHidden()) {
                    result = true;
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when verification succeeds. When it fails, returns -1 if the follow-up status call
     * returns true, otherwise -2.
     */
    public int sscmVerify(String str1, String str2, boolean targetPrimary) {
        try {
            if (targetPrimary) {
                boolean verified;
                try {
                    // The class and method are resolved by reflection on every call.
                    // InvocationTargetException is unwrapped to its cause, so callers see the
                    // exception the target method threw.
                    verified = (Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                            .getMethod("\u02ca", String.class, String.class).invoke(clientCrypto, str1, str2);
                } catch (Throwable e) {
                    // unwrap the exception thrown by the reflective call
                    throw e.getCause();
                }
                if (verified) {
                    return 0;
                }
            } else {
                boolean verified;
                try {
                    verified = (Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                            .getMethod("\u02cb", String.class, String.class).invoke(clientCrypto, str1, str2);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                if (verified) {
                    return 0;
                }
            }
            // Reached only after a failed verification, from either branch.
            try {
                if ((Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                        .getMethod("\u02cf").invoke(clientCrypto)) {
                    return -1;
                } else {
                    return -2;
                }
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable undeclared) {
            // Checked throwables are rethrown through rethrow, so the method declares no throws
            // clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * Same 0 / -1 / -2 contract as sscmVerify, with the user id passed to each reflective call.
     */
    public int ssmsVerify(String str1, String str2, boolean targetPrimary, int userId) {
        try {
            if (targetPrimary) {
                boolean verified;
                try {
                    verified = (Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                            .getMethod("\u02ca", String.class, String.class, int.class)
                            .invoke(clientCrypto, str1, str2, userId);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                if (verified) {
                    return 0;
                }
            } else {
                boolean verified;
                try {
                    verified = (Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                            .getMethod("\u02ce", String.class, String.class, int.class)
                            .invoke(clientCrypto, str1, str2, userId);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                if (verified) {
                    return 0;
                }
            }
            try {
                if ((Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                        .getMethod("\u02cf", int.class).invoke(clientCrypto, userId)) {
                    return -1;
                } else {
                    return -2;
                }
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean sscmInstallCertificate(String certificate) {
        try {
            try {
                // Any failure comes out as the unwrapped cause, never as a false return.
                return (Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                        .getMethod("\u02ce", String.class).invoke(clientCrypto, certificate);
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean ssmsInstallCertificate(String certificate, int userId) {
        try {
            try {
                return (Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                        .getMethod("\u02ce", String.class, int.class).invoke(clientCrypto, certificate, userId);
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isSsmsCertificateInstalled(int userId) {
        try {
            try {
                return (Boolean) ClientCryptoLoader.loadClass(decodeString((short) 0, (byte) 0, 0))
                        .getMethod("\u02cf", int.class).invoke(clientCrypto, userId);
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private void willClearSpaceRestriction(String restrictionKey, int userId) {
        if ("ss_no_space_notifications".equals(restrictionKey)) {
            final SpaceNotificationService notificationService = getSpaceNotificationService();
            notificationService.setNotificationPolicy(userId, 1);
        }
    }

    private void didClearSpaceRestriction(String restrictionKey, int userId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The restriction is removed from the cache before the side effects below, so checks made
        // from them no longer see it.
        if (mSpaceRestrictions.get(userId) != null) {
            mSpaceRestrictions.get(userId).remove(restrictionKey);
        }

        if ("ss_no_space_access".equals(restrictionKey)) {
            if (!this.getSpace(userId).isHidden()) {
                sendSpaceBroadcast(userId, "com.lorvadex.android.intent.ACTION_SPACE_AUTHORIZED");
            }
        } else if ("ss_no_space_notifications".equals(restrictionKey)) {
            updateNotifications();
        }
        else if (UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES.equals(restrictionKey)) {
            Settings.Secure.putIntForUser(this.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1, userId);
        } else if ("ss_no_space_sharing_send".equals(restrictionKey)) {
            setSpaceSharingReceiverEnabledForSpace(true, userId);
        } else if ("no_share_location".equals(restrictionKey)) {
            Settings.Secure.putIntForUser(this.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, userId);
        } else if (userId == 0 && UserManager.DISALLOW_DEBUGGING_FEATURES.equals(restrictionKey)) {
            Settings.Global.putInt(this.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        } else if ("ss_no_system_debug".equals(restrictionKey)) {
            checkSystemDebugDisable();
        } else if (UserManager.DISALLOW_UNMUTE_MICROPHONE.equals(restrictionKey)) {
            setSystemSettingsMicrophoneMute(0, userId);
            if (UserUtils.getCurrentUserId() == userId) {
                AudioSystem.muteMicrophone(false);
            }
        } else if ("ss_ensure_mobile_only".equals(restrictionKey)) {
            // Network access is restored only if the private-APN restriction does not still block
            // it.
            if (!hasSpaceRestriction("ss_ensure_private_apn_only", userId)) {
                spacesAPNManager.setNetworkAllowed(userId);
            }
            pref.edit().remove(getNetworkIsolationKeyForSpace(userId)).commit();
        } else if ("ss_ensure_private_apn_only".equals(restrictionKey)) {
            spacesAPNManager.setNetworkAllowed(userId);
        } else if ("ss_ensure_sync_contacts".equals(restrictionKey)) {
            Log.d(TAG, "MESSAGE_START_CONTACT_SYNC_SERVICE_REMOVE");
            final SpaceInfo space = getSpace(userId);
            Message msg = new Message();
            msg.what = 2;
            msg.obj = space;
            // Drops any pending sync message for the same space, so repeated clears within 2
            // seconds send only one.
            mServiceDelayedHandler.removeMessages(2, space);
            mServiceDelayedHandler.sendMessageDelayed(msg, 2000L);
        } else if ("ss_no_screenshot".equals(restrictionKey)) {
            setScreenCaptureDisabled(userId, false);
        } else if ("ss_no_nfc".equals(restrictionKey)) {
            setPackageEnabledInSpace("com.android.nfc", true, userId);
        } else if ("ss_disallow_bluetooth".equals(restrictionKey)) {
            setPackageEnabledInSpace("com.android.bluetooth", true, userId);
        }

        // These effects touch device-wide state, so they apply only when the space is the one in
        // the foreground.
        final int currentUser = UserUtils.getCurrentUserId();
        if (currentUser == userId) {
            if ("ss_ensure_exclusive_network_access".equals(restrictionKey)) {
                if (mExclusiveNetworkAccessEnabled) {
                    clearExclusiveNetworkAccess();
                }
            } else if (UserManager.DISALLOW_DEBUGGING_FEATURES.equals(restrictionKey)) {
                updateDebugStatus(userId);
            } else if ("ss_disallow_bluetooth".equals(restrictionKey)) {
                adjustBluetoothFeature(userId, 0);
            }
        }
    }

    /**
     * Checks whether restriction exists for a given space
     * @return true if restrictionKey exists for space userHandle, false otherwise
     */
    protected boolean hasSpaceRestriction(String userRestriction, int userId) {
        return hasSpaceRestrictionHelper(userRestriction, userId);
    }

    private boolean hasSpaceRestrictionHelper(String userRestriction, int userId) {

        if (userRestriction == null) {
            return false;
        } else if (!UserUtils.isAllUserId(userId) &&
                hasSpaceRestriction(SpaceRestrictions.expandRestriction(userRestriction), UserUtils.allUsers.getIdentifier())) {
            // a restriction set for all users applies to every space
            return true;
        } else {
            return hasSpaceRestriction(SpaceRestrictions.expandRestriction(userRestriction), userId);
        }
    }

    /**
     * All expanded keys must be present, so the result is a logical AND. An empty key array yields
     * true. Space-specific keys come from mSpaceRestrictions and the rest from UserManager.
     */
    private boolean hasSpaceRestriction(String[] keys, int userId) {

        // check if the calling process has the correct authority to access restrictions
        checkManageSpacesPermission("query space restrictions", userId);

        boolean result = true;

        for (String key : keys) {
            if (SpaceRestrictions.isSpaceRestriction(key)) {
                // A space with no recorded restrictions has none of the space-specific keys.
                if (mSpaceRestrictions.get(userId) == null) {
                    return false;
                }

                result = result && mSpaceRestrictions.get(userId).contains(key);
                if (!result) {
                    return result;
                }
            } else {
                // non-space restrictions need UserManager to access them
                UserManager um = (UserManager) this.getSystemService(Context.USER_SERVICE);
                UserHandle handle = UserUtils.getUserHandle(userId);
                result = result && um.hasUserRestriction(key, handle);
                if (!result) {
                    return result;
                }
            }
        }

        return result;
    }

    public void setSpaceAttributeModifiable(int userHandle, String restriction, boolean enable) {
        if (restriction == null) {
            throw new IllegalArgumentException("Cannot setSpaceAttributeModifiable with null restrictionKey.");
        }
        setSpaceAttributeModifiable(userHandle, SpaceRestrictions.expandRestriction(restriction), enable);
    }

    public void setSpaceAttributeModifiable(int userHandle, String[] restrictions, boolean enable) {
        for (String restriction : restrictions) {
            SpaceRestriction.setRestrictionModifiable(userHandle, restriction, enable);
            // The list is created lazily, so even a disable call leaves an empty list behind.
            // After that, isSpaceAttributeModifiable reports false for every key.
            if (mSpaceModifiableRestrictions.get(userHandle) == null) {
                mSpaceModifiableRestrictions.put(userHandle, new ArrayList<String>());
            }
            // The contains checks keep the list free of duplicates.
            if (enable && !mSpaceModifiableRestrictions.get(userHandle).contains(restriction)) {
                mSpaceModifiableRestrictions.get(userHandle).add(restriction);
            } else if (!enable && mSpaceModifiableRestrictions.get(userHandle).contains(restriction)) {
                mSpaceModifiableRestrictions.get(userHandle).remove(restriction);
            }
        }
    }

    /**
     * A null restriction counts as modifiable.
     */
    protected boolean isSpaceAttributeModifiable(int userId, String restriction) {
        if (restriction == null) {
            return true;
        } else {
            return isSpaceAttributeModifiable(SpaceRestrictions.expandRestriction(restriction), userId);
        }
    }

    private boolean isSpaceAttributeModifiable(String[] keys, int userId) {

        boolean result = true;

        for (String key : keys) {
            // With no modifiable list recorded for the user, every key counts as modifiable. Once
            // a list exists, only the keys in it do.
            if (mSpaceModifiableRestrictions.get(userId) == null) {
                return true;
            }

            result = result && mSpaceModifiableRestrictions.get(userId).contains(key);
            if (!result) {
                return result;
            }
        }
        return result;
    }


    /**
     * Returns a list of all the non-user space restrictions set in a space
     * @return a list of keys of the non-user space restrictions applied to the space
     */
    protected List<String> getSpaceRestrictions(int userId) {
        // When no restrictions are set, a new empty list is returned. Otherwise the live list is
        // returned, so changes to it change the stored restrictions.
        return (mSpaceRestrictions.get(userId) == null ? new ArrayList<>() : mSpaceRestrictions.get(userId));
    }

    public void setNotificationUpdateTimer(long interval) {
        // Any pending update is cancelled before rescheduling, so only one timer is ever queued.
        mHandler.removeCallbacks(runnable);
        mNotificationUpdateInterval = interval;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putLong("key_notification_update_interval", interval).commit();

        // An interval of zero or below stops periodic updates, but the value is still persisted.
        if (mNotificationUpdateInterval > 0) {
            mHandler.postDelayed(runnable, mNotificationUpdateInterval);
        }
    }

    public long getNotificationUpdateTimer() {
        return mNotificationUpdateInterval;
    }

    private void updateNotifications() {

        StatusBarNotification[] notifs = null;

        // The map is cleared and rebuilt under its own lock, so readers never see a partial count.
        synchronized (mNotificationMap) {
            mNotificationMap.clear();

            try {
                notifs = NotificationManager.getService().getActiveNotifications(this.getPackageName());
            } catch (RemoteException ex) {
                // system process is dead if we're here.
                Log.e(TAG, "notification manager service is dead", ex);
                // The map stays empty and no broadcast is sent.
                return;
            }

            if (notifs != null) {

                // used to track grouped notifications
                ArrayList<String> groups = new ArrayList<>();

                for (int i = 0; i < notifs.length; i++) {

                    // get the notification and extras bundle to get the space stuff
                    StatusBarNotification sbn = notifs[i];
                    Bundle origNotifExtras = sbn.getNotification().extras == null ? new Bundle() : sbn.getNotification().extras;

                    // Non-clearable notifications are not counted.
                    if (!sbn.isClearable()) {
                        continue;
                    }

                    // get the target space id: either explicitly set or this space id
                    int targetId = origNotifExtras.getInt("android.service.lorvadex.extra.ss_created_by_space", sbn.getUser().getIdentifier());

                    if (hasSpaceRestriction("ss_no_space_notifications", targetId) ||
                            getSpaceNotificationService().getSpaceFlag(targetId) == 0) {
                        continue;
                    }

                    // Don't count grouped notifications
                    if (sbn.getGroupKey() != null) {
                        if (groups.contains(sbn.getGroupKey())) {
                            continue;
                        } else {
                            groups.add(sbn.getGroupKey());
                        }
                    }

                    // update the count of notifications in the space
                    int currentCount = mNotificationMap.get(targetId);
                    mNotificationMap.put(targetId, currentCount + 1);
                }

                sendCrossSpaceNotificationBroadcast();
            }
        }
    }

    /**
     * Called when a notification is posted.
     *
     * @param sbn the status bar notification which was posted
     */
    public void onNotificationPosted(StatusBarNotification sbn) {
        // the space id the notification was posted for
        int targetId = sbn.getUser().getIdentifier();

        // The posted notification only triggers a full recount. targetId is not used.
        if (sbn.isClearable() && getSpaceNotificationService().isCreatedBySpace(sbn)) {
            // update the notification map
            updateNotifications();
        }
    }

    private static final short[] decodeKeys = new short[]{120, 10, -23, -115, -892, 893};

}
