package com.lorvadex.android.ssm.service;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.AppGlobals;
import android.app.IActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;
import com.android.internal.widget.LockPatternUtils;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.service.model.ConfineSpaceData;
import com.lorvadex.android.ssm.service.trustagent.SpacesTrustAgent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SpacesManagerService extends Service {
    private static final String TAG = SpacesManagerService.class.getSimpleName();

    private LockPatternWrapper mLockPatternWrapper;

    /**
     * Map of space IDs to exit on sleep delays in ms.
     */
    private SparseArray<Long> mExitOnSleepMap;

    // Spaces whose lock is deferred until they are switched to.
    private Set<Integer> mSpacesToLock;

    // Fired by the alarm that unconfines the device.
    private PendingIntent mUnconfineIntent;

    private AlternateAuth mAlternateAuth;

    private Handler mHandler;

    private static Method mEcryptfsUpdate;
    private static Method mEcryptfsNeedsMount;
    private static Method mEcryptfsMount;
    private static Method mEcryptfsUnmount;
    private static boolean mEcryptfsEnabled;
    public List<ResolveInfo> getPossibleShortcutsForUser(int userId) {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        IPackageManager ipm = ActivityThread.getPackageManager();

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @SuppressWarnings("unchecked")
                List<ResolveInfo> shortcuts = (List<ResolveInfo>) IPackageManager.class.getDeclaredMethod("queryIntentActivities", Intent.class, String.class, int.class, int.class).invoke(ipm, shortcutIntent, shortcutIntent.resolveTypeIfNeeded(getContentResolver()), 0, userId);
                return shortcuts;
            } else {
                ParceledListSlice parceledShortcuts = (ParceledListSlice) IPackageManager.class.getDeclaredMethod("queryIntentActivities", Intent.class, String.class, int.class, int.class).invoke(ipm, shortcutIntent, shortcutIntent.resolveTypeIfNeeded(getContentResolver()), 0, userId);
                if (parceledShortcuts != null) {
                    List<ResolveInfo> shortcuts = parceledShortcuts.getList();
                    return shortcuts;
                }
            }
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }


    public void enableHiddenSpaceFeature(int spaceId) {
    }


    private void setActiveSpaceAdmin(String spacesPackageName, String spacesDeviceAdminReceiver) {
        ComponentName cn = new ComponentName(spacesPackageName, spacesDeviceAdminReceiver);
        ((DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(cn, false);
    }

    private void setSkipHints(boolean b) {
        Settings.Secure.putInt(getContentResolver(), "skip_first_use_hints", b ? 1 : 0);
    }

    private void setUserSetupComplete(boolean complete, int userId){
        int iComplete = complete ? 1 : 0;
        Settings.Secure.putIntForUser(getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, iComplete, userId);
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, iComplete);
    }

    private boolean checkUserSetupComplete(int userId){
        int complete = 0;
        try {
            complete = Settings.Secure.getIntForUser(getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, userId);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return complete==0 ? false : true;
    }

    private boolean setDeviceOwner(String ownerApp) {
        boolean success;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                success = (Boolean) DevicePolicyManager.class.getDeclaredMethod("setDeviceOwner", String.class).invoke(dpm, ownerApp);
            } else {
                success = (Boolean) DevicePolicyManager.class.getDeclaredMethod("setDeviceOwner", ComponentName.class).invoke(dpm, new ComponentName(ownerApp, (String) null));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set device owner: " + e.toString());
            success = false;
        }
        return success;
    }

    public boolean setPreferredActivity(IntentFilter filter, ComponentName activity, int spaceId) {
        ensureHandleIsSpace(spaceId);

        IPackageManager pm = AppGlobals.getPackageManager();
        boolean success;

        try {
            pm.addPersistentPreferredActivity(filter, activity, spaceId);
            success = true;
        } catch (RemoteException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }
    /**
     * Confines the device to the owner space or un-confines the device.
     * Only the owner space (0) can be confined to; all other users are stopped.
     *
     * @param ticks   time in ms from now after which the device is unconfined, 0 for no limit,
     *                or -1 to un-confine the device
     * @param spaceId space ID to confine to, must be 0
     */
    protected void confineDeviceToSpace(long ticks, int spaceId) {
        if (spaceId != UserHandle.USER_OWNER) {
            Log.e(TAG, "confineDeviceToSpace - not confining device to non-owner space, aborting.");
            return;
        }

        // Handle special case where -1 means we're un-confining the device from space 0.
        if (ticks == -1L) {
            unconfineDevice();
            return;
        }

        IActivityManager am = ActivityManagerNative.getDefault();
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);

        try {
            am.switchUser(spaceId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }

        for (UserInfo userInfo : um.getUsers()) {
            if (userInfo.id != spaceId) {
                stopUser(userInfo.id);
            }
        }

        if (ticks != 0) {
            ticks += SystemClock.elapsedRealtime();
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("user_0_confined_time", ticks).commit();
        setUnconfineAlarm();
    }

    /**
     * Un-confines device, removes the preference and unsets any alarms.
     */
    private void unconfineDevice() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("user_0_confined_time", -1L).commit();

        am.cancel(mUnconfineIntent);
    }

    /**
     * Sets an alarm to unconfine the device.
     */
    private void setUnconfineAlarm() {
        long ticks = getConfinedSpace().rowId;

        if (ticks > 0) {
            if (ticks <= 0 || ticks >= SystemClock.elapsedRealtime()) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ticks, mUnconfineIntent);
            } else {
                unconfineDevice();
            }
        }
    }

    /**
     * @return Wrapper object for confined space, where rowId is the time in ticks as returned by
     * SystemClock.elapsedRealtime() the device is to be unconfined.
     */
    private ConfineSpaceData getConfinedSpace() {
        long rowId = PreferenceManager.getDefaultSharedPreferences(this).getLong("user_0_confined_time", -1L);
        ConfineSpaceData currentlyConfinedSpace = new ConfineSpaceData();
        currentlyConfinedSpace.rowId = rowId;
        currentlyConfinedSpace.spaceId = UserHandle.USER_OWNER;
        return currentlyConfinedSpace;
    }

    /**
     * Sets whether screen capture is disabled for spaceID
     * @param spaceId - space ID
     * @param disabled - true to disable screen capture, false otherwise
     */
    private void setScreenCaptureDisabled(int spaceId, boolean disabled) {
        long binder = Binder.clearCallingIdentity();
        IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
        IWindowManager wm = IWindowManager.Stub.asInterface(b);
        try {
            wm.setScreenCaptureDisabled(spaceId, disabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            Binder.restoreCallingIdentity(binder);
        }
    }

    /**
     * Locks the SpaceUser if it is currently running.
     *
     * @param spaceId spaceID of user to lock.
     */
    protected void lockSpace(int spaceId) {
        if (!isSpaceRunning(spaceId))
            return;

        if (UserUtils.getCurrentUserId() == spaceId) {
            Log.d(TAG, "lockSpace - locking space now");
            IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
            IWindowManager wm = IWindowManager.Stub.asInterface(b);
            try {
                wm.lockNow(null);
                new LockPatternUtils(this).requireCredentialEntry(spaceId);
                mSpacesToLock.remove(spaceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "lockSpace - deferring to user switch.");
            mSpacesToLock.add(spaceId);
        }
    }

    /**
     * Is space pending lock
     *
     * @param spaceId Id of space to check.
     * @return true if space is pending a lock, false otherwise.
     */
    protected boolean isSpacePendingLock(int spaceId) {
        return mSpacesToLock.contains(spaceId);
    }



    /**
     * Blocks user space with trust agent and sets an alarm to unblock it.
     *
     * @param ticks   time in ms from now after which the block is to be removed
     *                via unblockSpace(), 0 for no limit, or -1 to unblock now
     * @param spaceId space to block/ time block by
     */
    protected void blockSpace(long ticks, int spaceId) {
        validateAndroidVersion(Build.VERSION_CODES.LOLLIPOP_MR1, "block space");
        validateSpace(spaceId, "block space");

        if (ticks == -1L) {
            unblockSpace(spaceId);
            return;
        }

        ComponentName componentName = new ComponentName(this, SpacesTrustAgent.class);
        LockPatternUtils lpu = new LockPatternUtils(this);


        if (!lpu.isSecure(spaceId)) {
            Log.d(TAG, "blockSpace - space insecure, setting a temporary password.");

            mLockPatternWrapper.savePassword(spaceId, UUID.randomUUID().toString(), null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String key = String.format("user_%d_blocked_temp_password", spaceId);
            prefs.edit().putBoolean(key, true).commit();
        }

        List<ComponentName> enabledTrustAgents = lpu.getEnabledTrustAgents(spaceId);
        if (enabledTrustAgents != null) {
            if (!enabledTrustAgents.contains(componentName)) {
                Log.d(TAG, "blockSpace - trust agent disabled, re-enabling trust agent.");

                enabledTrustAgents.add(componentName);
                lpu.setEnabledTrustAgents(enabledTrustAgents, spaceId);
            }
        } else {
            Log.w(TAG, "SSWTF - no trust agents found on device.");
        }

        if (ticks != 0) {
            ticks += SystemClock.elapsedRealtime();
        }

        String key = String.format("user_%d_blocked_time", spaceId);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(key, ticks).commit();

        setUnblockAlarm(spaceId);

        lockSpace(spaceId);
    }

    /**
     * Sets an alarm to unblock the space.
     */
    private void setUnblockAlarm(int spaceId) {
        long blockTimeTicks = getSpaceBlockTime(spaceId);

        if (blockTimeTicks > 0) {
            if (blockTimeTicks <= 0 || blockTimeTicks >= SystemClock.elapsedRealtime()) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.lorvadex.android.unblock").putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", spaceId), 0);

                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, blockTimeTicks, alarmIntent);
            } else {
                unblockSpace(spaceId);
            }
        }
    }

    /**
     * Un-blocks the space, clearing any alarms and preferences and secure
     * lock screen if applicable.
     *
     * @param spaceId space to unblock
     */
    private void unblockSpace(int spaceId) {
        Log.d(TAG, "unblockSpace - unblocking space " + spaceId);

        String unblockTimePrefKey = String.format("user_%d_blocked_time", spaceId);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // remove blocked pref
        prefs.edit().putLong(unblockTimePrefKey, -1L).commit();

        // clear alarm
        am.cancel(PendingIntent.getBroadcast(this, 0, new Intent("com.lorvadex.android.unblock").putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", spaceId), 0));

        LockPatternUtils lpu = new LockPatternUtils(this);
        mLockPatternWrapper.savePassword(spaceId, "", null, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

        String tempPasswordKey = String.format("user_%d_blocked_temp_password", spaceId);
        prefs.edit().putBoolean(tempPasswordKey, false).commit();

        IWindowManager iwm = WindowManagerGlobal.getWindowManagerService();

        if (!lpu.isSecure(spaceId)) {
            try {
                iwm.dismissKeyguard();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param spaceId spaceId of space block time to get
     * @return time in ticks as returned by SystemClock.elapsedRealtime()
     * that the block is to be removed, 0 if the block has no end, or -1 if
     * the space is not blocked
     */
    protected long getSpaceBlockTime(int spaceId) {
        String key = String.format("user_%d_blocked_time", spaceId);
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(key, -1L);
    }

    /**
     * Validates space exists and throws RuntimeException otherwise.
     *
     * @param spaceId   id of the space to validate
     * @param operation name of operation to put in error message
     */
    private void validateSpace(int spaceId, String operation) {
        validateSpace(getSpace(spaceId),operation);
    }

    /**
     * Validates Build.VERSION.SDK_INT is at least as recent as min.
     *
     * @param min       SDK version required.
     * @param operation string of SpacesManager operation, for error reporting
     */
    private void validateAndroidVersion(int min, String operation) {
        if (Build.VERSION.SDK_INT < min)
            throw new UnsupportedOperationException("calling <" + operation + ">, requires android version " + min);
    }

    /**
     * Validates space exists and throws RuntimeException otherwise.
     *
     * @param spaceInfo SpaceInfo to validate
     * @param operation name of operation to put in error message
     */
    private void validateSpace(SpaceInfo spaceInfo, String operation) {
        if (spaceInfo == null)
            throw new RuntimeException("space does not exist.");

        if (!spaceInfo.isSpace() && spaceInfo.type != 0)
            throw new RuntimeException("not performing operation: " + operation + ", on non-space.");
    }


    private void startContactImporter(String[] lookupKeys, UserHandle sourceSpace, UserHandle destinationSpace, Messenger messenger) {
        Intent contactImporter = new Intent(this, SpacesContactsImporter.class);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.contact_lookup_keys", lookupKeys);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.from_user_handle", sourceSpace);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.to_user_handle", destinationSpace);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.messenger", messenger);

        startServiceInSpace(contactImporter, destinationSpace.getIdentifier());
    }

    /**
     * @param status a status code defined int SpacesManager
     * @return A string representing the status code, either the resource string
     * representing the status code defined in SpacesManager or a more detailed
     * description of the error code.
     */
    public String getStatusCodeString(int status) {
        int id;

        switch (status) {
            case -1:
            default: {
                id = R.string.status_error;
                break;
            }
            case 0: {
                id = R.string.status_ok;
                break;
            }
            case 1: {
                id = R.string.status_registering;
                break;
            }
            case 2: {
                id = R.string.status_authorizing;
                break;
            }
            case -3: {
                id = R.string.status_registration_error;
                break;
            }
            case -2: {
                id = R.string.status_invitation_reuse_error;
                break;
            }
        }

        return getResources().getString(id);
    }

    /**
     * Send broadcast for spaceId.
     *
     * @param broadcast Intent broadcast
     * @param spaceId   id of the space to broadcast to.
     */
    public void sendBroadcastForSpace(Intent broadcast, int spaceId) {
        sendBroadcastAsUserWithPermission(broadcast, spaceId, UserUtils.getUserHandle(spaceId));
    }

    /**
     * Set a password for a space. If ecryptfs is enabled, the keys of the space's storage are updated too.
     * @param spaceId Id of space to set the password
     * @param currentAuthType Auth type of the password
     * @param currentPassword Current password (needed to mount an unmounted space)
     * @param newPassword Password for the space
     */
    public void setSpaceAuth(int spaceId, int currentAuthType, String currentPassword, String newPassword){
        final long callingId = Binder.clearCallingIdentity();
        if (mEcryptfsEnabled) {
            try {
                Integer ret = -1;
                boolean needsMount = (Boolean) mEcryptfsNeedsMount.invoke(null, spaceId);

                if (needsMount) {
                    if (!checkSpaceAuth(spaceId, currentAuthType, currentPassword)) {
                        throw new SecurityException("Incorrect or invalid currentAuthData for unmounted space");
                    }
                    ret = (Integer) mEcryptfsMount.invoke(null, spaceId, currentAuthType, currentPassword);
                    if (ret < 0) {
                        Log.e(TAG, "Unable to update keys using current auth data");
                    }
                }
                Integer updateResult = new Integer(-1);
                mEcryptfsUpdate.invoke(updateResult, spaceId, currentAuthType, newPassword);
                if (needsMount) {
                    ret = (Integer) mEcryptfsUnmount.invoke(null, spaceId);
                    if (ret < 0) {
                        Log.e(TAG, "Unable to update keys using current auth data");
                    }
                }
                if (updateResult < 0) {
                    Log.e(TAG, "Unable to update alternate auth");
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to update alternate auth", e);
            }
        }
        mAlternateAuth.setPassword(spaceId, currentAuthType, newPassword);
        Binder.restoreCallingIdentity(callingId);
    }

    /**
     * Clear the password of the given auth type for a space.
     * @param spaceId Id of space
     * @param authType Auth type of password
     * @param authData Secret
     */
    public void clearSpaceAuth(int spaceId, int authType, String authData) {
        if (!checkSpaceAuth(spaceId, authType, authData)) {
            throw new SecurityException("Incorrect or invalid authData");
        }
        mAlternateAuth.removeCredential(spaceId, authType);
    }

    /**
     * Check if password is valid for the space
     * @param spaceId Id of the space
     * @param authType Auth type of the password, 0 for the lock screen credential
     * @param authData Secret
     * @return Password correct for space
     */
    public boolean checkSpaceAuth(int spaceId, int authType, String authData) {
        switch (authType) {
            case 0: {
                return mLockPatternWrapper.verifyCredential(spaceId, authType, authData);
            }
            default: {
                return mAlternateAuth.verifyPassword(spaceId, authType, authData);
            }
        }
    }

    /**
     * Start the space after checking the password, mounting its storage if needed
     * @param spaceId Id of the space
     * @param authType Auth type of the password
     * @param authData Secret
     * @return result of starting the space, or -100 if its storage could not be mounted
     */
    public int startSpaceUsingAuth(int spaceId, int authType, String authData) {
        if (!checkSpaceAuth(spaceId, authType, authData)) {
            throw new SecurityException("Incorrect or invalid authData");
        }
        if (mEcryptfsEnabled) {
            try {
                boolean needsMount = (Boolean) mEcryptfsNeedsMount.invoke(null, spaceId);
                if (needsMount) {
                    Integer ret = (Integer) mEcryptfsMount.invoke(null, spaceId, authType, authData);
                    if (ret < 0) {
                        Log.e(TAG, "Unable to start space using alternate auth data");
                        return -100;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to invoke ecryptfs method", e);
                return -100;
            }
        }
        return startSpace(spaceId);
    }

    public boolean switchSpaceUsingAuth(int spaceId, int authType, String authData) {
        if (!checkSpaceAuth(spaceId, authType, authData)) {
            throw new SecurityException("Incorrect or invalid authData");
        }
        if (mEcryptfsEnabled) {
            try {
                boolean needsMount = (Boolean) mEcryptfsNeedsMount.invoke(null, spaceId);
                if (needsMount) {
                    Integer ret = (Integer) mEcryptfsMount.invoke(null, spaceId, authType, authData);
                    if (ret < 0) {
                        Log.e(TAG, "Unable to start space using alternate auth data");
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to invoke ecryptfs method", e);
                return false;
            }
        }
        return switchSpace(spaceId);
    }

    private String getSpaceExitDelayKey(int spaceId) {
        return "KEY_EXIT_ON_SLEEP_DELAY" + spaceId;
    }


    /**
     * Sets the delay after screen off after which the space is exited.
     *
     * @param spaceId spaceID of space to set exit time delay.
     * @param delay   time in ms of delay.
     */
    public void setSpaceSleepOnExitDelay(int spaceId, long delay) {
        if (getSpace(spaceId) != null) {
            mExitOnSleepMap.put(spaceId, delay);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(getSpaceExitDelayKey(spaceId), delay).commit();
        }
    }

    /**
     * Gets the delay after screen off after which the space is exited.
     *
     * @param spaceId id of space to get time delay
     * @return delay after which a space is exited in ms, or 0 if the space does not exist
     */
    public long getSpaceSleepOnExitDelay(int spaceId) {
        return getSpace(spaceId) != null ? mExitOnSleepMap.get(spaceId, 0l) : 0;
    }

    private void enableDisableBluetoothInSpace(final int spaceId, final boolean enabled, int delay) {
        IPackageManager pm = AppGlobals.getPackageManager();
        boolean hidden = false;
        try {
            hidden = pm.getApplicationHiddenSettingAsUser("com.android.bluetooth", spaceId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        boolean restrictionPresent = hasSpaceRestriction("ss_disallow_bluetooth", spaceId);

        if ((!restrictionPresent && hidden) || (restrictionPresent && !hidden)) { // one true or the other, but not both
            if (delay <= 0) {
                setPackageEnabledInSpace("com.android.bluetooth", enabled, spaceId);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPackageEnabledInSpace("com.android.bluetooth", enabled, spaceId);
                    }
                }, delay);
            }
        }
    }

/*
     * Checks if the device supports all the necessary device features declared by a package.
     * @param packageName - Name of the package to check device features for.
     * @return 0 if the device is supported, 1 otherwise.
     *
     *  Device is supported when it supports all device features declared by <code>packageName</code>.
     */
    public int checkRequiredFeatures(String packageName) {
        PackageManager pm = getPackageManager();

        // Create system features list, used to store the list of features this system device supports.
        List<String> systemFeatures = new ArrayList<String>();
        for (FeatureInfo systemFeature : getPackageManager().getSystemAvailableFeatures()) {
            systemFeatures.add(systemFeature.name);
        }

        // Create a list of device features that the given package requires by referencing the packageInfo
        // Create required features list, used to store the list of features the application requires.
        List<String> requiredFeatures = new ArrayList<String>();
        try {
            FeatureInfo[] reqFeatures = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS).reqFeatures;

            if (reqFeatures == null) { // Some applications may have an empty declaration of features, so handle this edge case
                return 0;
            }

            for (FeatureInfo requestFeature : reqFeatures) {
                requiredFeatures.add(requestFeature.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (systemFeatures.containsAll(requiredFeatures)) {
            return 0;
        } else {
            return 1;
        }
    }
}
