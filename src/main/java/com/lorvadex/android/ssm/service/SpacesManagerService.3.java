package com.lorvadex.android.ssm.service;

import android.app.AppGlobals;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.IPackageManager;
import android.content.pm.Signature;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.android.internal.widget.LockPatternUtils;
import com.lorvadex.android.sscm.Sscm;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceRestrictions;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.namedipc.SpacesApi;
import com.lorvadex.android.ssm.service.deviceinfo.DeviceInfoChecker;
import com.lorvadex.android.ssm.service.model.AppControlledSpace;
import com.lorvadex.android.ssm.service.model.ConfineSpaceData;
import com.lorvadex.android.ssm.service.model.SpaceRestriction;
import com.lorvadex.android.ssm.service.notification.SpaceNotificationService;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.SQLiteException;
import app.installer.WifiConfigManager;

public class SpacesManagerService extends Service {

    // data used by decodeString
    private static final short[] decodeKeys = { 120, 10, -23, -115, -892, 893 };

    private static SpaceNotificationService sSpaceNotifcationService;

    private HashMap<String, Method> mIpcMethods;

    private Object clientCryptoInstance;

    private AlternateAuth mAlternateAuth;

    private Handler mHandler;

    private Keyguard mKeyguard;

    private LockPatternWrapper mLockPatternWrapper;

    private SparseArray<Bitmap> mTransitionCache;

    private Sscm messagingService;

    private PendingIntent mUnconfineIntent;

    // to allow exclusive network access to only allow
    // traffic from a single space at a time
    private static boolean mExclusiveNetworkAccessEnabled;

    private static final String TAG = SpacesManagerService.class.getSimpleName();

    /**
     * per space delay before the space is exited on sleep
     */
    private SparseArray<Long> mExitOnSleepMap;

    /**
     * hold restrictions list cache for every space
     * to speed up access to it
     */
    private SparseArray<List<String>> mSpaceRestrictions;

    /**
     * hold modifiable restrictions list cache for every space
     * to speed up access to it
     */
    private SparseArray<List<String>> mSpaceModifiableRestrictions;

    /**
     * spaces whose user data is currently being deleted
     */
    private Set<Integer> mSpacesDeletingUserDataList;

    /**
     * Contains list of authorized signatures; loaded from resources
     */
    private HashSet<Signature> mAuthorizedSignatures;

    /**
     * whether bluetooth is to be enabled again once a space
     * without the bluetooth restriction is entered
     */
    private boolean mBluetoothCache;

    /**
     * per space password recovery setting, enabled by default
     */
    private SparseArray<Boolean> mSpacePasswordRecoveryMap;

    /**
     * load authorized signatures from resources, parse them
     * and store them in a set
     */
    private void loadAuthorizedSignatures() {
        String[] signature_strings = getResources().getStringArray(R.array.authorized_signatures);

        for (String signature : signature_strings) {
            mAuthorizedSignatures.add(new Signature(signature));
        }
    }

    private SpacesAPNManager spacesAPNManager;

    private BroadcastReceiver mSpacePackageReceiver;

    private static long DEFAULT_NOTIFICATION_UPDATE_INTERVAL_ZI = 1000 * 60 * 5; // 5 min

    private UserManager mUserManager;

    /**
     * Receiver for user (or space)-related broadcast intents.
     */
    private BroadcastReceiver mUserBroadcastReceiver;

    private static final List<Integer> mManagedSpaceIds;

    private DeviceInfoChecker deviceInfoChecker;

    private WifiConfigManager spacesWifiManager;

    BroadcastReceiver mUserStartedBroadcastReceiver;

    private BroadcastReceiver mConfineReceiver;

    private SpacesAnalytics spacesAnalytics;

    private TelecomManager mTelecomManager;

    private SpaceNotificationService getSpaceNotificationService() {
        SpaceNotificationService service;
        // The shared static instance is used when present; otherwise a new one is built from the
        // application context.
        synchronized (this) {
            service = sSpaceNotifcationService != null ? sSpaceNotifcationService
                    : new SpaceNotificationService(getApplicationContext());
        }
        return service;
    }

    private void loadDeviceWideRestrictionsCache() {
        // The device-wide entry is keyed by the identifier of the all-users handle, next to the
        // per-space entries in the same caches.
        final int deviceWideSpaceId = UserUtils.allUsers.getIdentifier();
        final List<String> restrictions = SpaceRestriction.getRestrictions(deviceWideSpaceId);
        final List<String> modifiableRestrictions = new ArrayList<String>();

        for (String restiction : SpaceRestrictions.getRestrictionNames()) {
            if (SpaceRestriction.isRestrictionModifiable(deviceWideSpaceId, restiction)) {
                modifiableRestrictions.add(restiction);
            }
        }

        mSpaceModifiableRestrictions.put(deviceWideSpaceId, modifiableRestrictions);
        mSpaceRestrictions.put(deviceWideSpaceId, restrictions);
    }

    protected void onWipeUserDataCompleted(final int spaceId) {
        // -10000 is treated as "no space" and ignored. A space that is not in the deleting set is
        // left unchanged, so repeated completion broadcasts have no effect.
        if (spaceId != -10000 && mSpacesDeletingUserDataList.contains(spaceId)) {
            mSpacesDeletingUserDataList.remove(spaceId);

            // The flag is written only when the config requires re-provisioning, and commit()
            // makes it synchronous.
            if (getResources().getBoolean(R.bool.config_PostUserDataDeletionReProvisioningRequired)) {
                // remember that the user data of this space was deleted
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getUserDataDeletedForSpace(spaceId), true).commit();
            }
        }
    }

    private Handler mServiceDelayedHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Build a list of IPC method calls that are possible
        mIpcMethods = new HashMap<String, Method>();
        // Only methods declared on this class are scanned, not inherited ones. The annotation
        // value is the map key, so two methods with the same value leave only the last one found.
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(SpacesApi.class)) {
                SpacesApi annotation = m.getAnnotation(SpacesApi.class);
                mIpcMethods.put(annotation.value(), m);
            }
        }

        ActiveAndroid.initialize(this);

        // check if the SpaceRestrictions table has the column 'modifiable', add it otherwise
        try {
            // Probing the column with a query is how an older database is detected: the query
            // throws SQLiteException only when "modifiable" is missing, and the catch adds it with
            // a default of 1, so existing restriction rows count as modifiable after the upgrade.
            ActiveAndroid.getDatabase().query("SpaceRestrictions", new String[] { "modifiable" }, null, null, null, null, null);
        }  catch (SQLiteException e) {
            ActiveAndroid.execSQL("ALTER TABLE SpaceRestrictions ADD COLUMN modifiable integer DEFAULT 1;");
        }

        final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        final IPackageManager ipm = AppGlobals.getPackageManager();

        Log.d(TAG, " *** Migrating SpacesSettings: ");

        try {
            List<UserInfo> users = userManager.getUsers();

            if (users != null) {
                for (UserInfo user : users) {
                    // users with an id of 99 and above are skipped
                    if (user.id >= 99) {
                        Log.d(TAG, "Ignoring the user: " + user.id);
                        continue;
                    }

                    ipm.installExistingPackageAsUser("com.lorvadex.android.settings", user.id);
                    ipm.setApplicationHiddenSettingAsUser("com.lorvadex.android.settings", false, user.id);

                    Log.d(TAG, "Migrating SpacesSettings for user " + user.id);
                }
            } else {
                Log.e(TAG, "Migrating SpacesSettings - could not get list of users.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mKeyguard = new Keyguard(getApplicationContext());
        mAlternateAuth = new AlternateAuth(getApplicationContext());
        mLockPatternWrapper = new LockPatternWrapper(this);

        mUserManager = (UserManager) getSystemService(Context.USER_SERVICE);
        mTelecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

        mUnconfineIntent = PendingIntent.getBroadcast(SpacesManagerService.this, 0, new Intent(
                "com.lorvadex.android.unconfine"), 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this);

        loadAuthorizedSignatures();

        maybeEnableSpacesNotifications();

        // check if any space still has old controller settings to migrate
        for (SpaceInfo space : getSpacesInternal(true)) {
            if (prefs.getString(getControllerPackageKey(space.spaceId), null) != null) {
                // setup a space controller database entry
                AppControlledSpace controlledSpace = new AppControlledSpace(space.serial, space.spaceId, prefs.getString(
                        getControllerPackageKey(space.spaceId), null), prefs.getInt(getControllerUidKey(space.spaceId), -1), prefs.getString(
                        getControllerKeyKey(space.spaceId), null));

                controlledSpace.save();

                // delete the shared preferences entry
                prefs.edit().
                        remove(getControllerKeyKey(space.spaceId)).
                        remove(getControllerPackageKey(space.spaceId)).
                        remove(getControllerUidKey(space.spaceId)).
                        commit();
            }
        }

        // init restriction cache
        List<SpaceInfo> spaces = getSpacesInternal(true);

        // The cache for each space is the restrictions stored in the database plus any matching
        // user restriction set on the Android user. Later restriction checks depend on this cache
        // being filled before the per-space setup below runs.
        for (SpaceInfo space : spaces) {
            List<String> restrictions = SpaceRestriction.getRestrictions(space.spaceId);

            // add the restrictions set on the user itself
            for (String restiction : SpaceRestrictions.getRestrictionNames()) {
                if (mUserManager.hasUserRestriction(restiction, space.getUserHandle())) {
                    restrictions.add(restiction);
                }
            }

            // cache modifiable restriction list
            List<String> modifiableRestrictions = new ArrayList<String>();

            for (String restiction : SpaceRestrictions.getRestrictionNames()) {
                if (SpaceRestriction.isRestrictionModifiable(space.spaceId, restiction)) {
                    modifiableRestrictions.add(restiction);
                }
            }

            mSpaceModifiableRestrictions.put(space.spaceId, modifiableRestrictions);
            mSpaceRestrictions.put(space.spaceId, restrictions);
        }

        // special handling: if there is only one space: let adb default to all users
        if (spaces.size() == 1) {
            SystemProperties.set("debug.adb.default_USER_ALL", "true");
        }

        // check if all spaces have an icon
        for (SpaceInfo space : spaces) {
            if (getSpaceIcon(space.spaceId) == null) {
                setDefaultSpaceIcon(space.spaceId);
            }
        }

        getSpaceNotificationService().initCrossSpaceNotifications(spaces);
        loadDeviceWideRestrictionsCache();
        // The managed-space index is rebuilt from scratch on every create, so ids from a previous
        // run never survive.
        mManagedSpaceIds.clear();

        deviceInfoChecker = new DeviceInfoChecker(this);
        spacesAPNManager = new SpacesAPNManager(this);

        for (SpaceInfo space : spaces) {

            // A configured private APN takes precedence. The per-space network type is only
            // requested when there is no APN name; a stored value of -1 means nothing is
            // requested.
            if (prefs.getString(spacesAPNManager.privateApnName(space.spaceId), "").length() > 0) {
                spacesAPNManager.requestPrivateApnNetwork(space.spaceId);
            } else {
                int dataAllowed = prefs.getInt(getNetworkIsolationKeyForSpace(space.spaceId), -1);

                if(dataAllowed != -1) {
                    spacesAPNManager.requestNetworkOfType(space.spaceId, dataAllowed);
                }
            }

            if (space.hasRestriction("ss_no_screenshot")) {
                setScreenCaptureDisabled(space.spaceId, true);
            }

            // if space does not disallow space sharing send out: space sharing receiver required
            setSpaceSharingReceiverEnabledForSpace(!space.hasRestriction("ss_no_space_sharing_send"), space.spaceId);

            // if a space is a managed space: add its space id to index of managed spaces
            if(space.isManaged()) {
                mManagedSpaceIds.add(new Integer(space.spaceId));
            }
        }

        spacesWifiManager =  new WifiConfigManager(this);
        mHandler = new Handler(Looper.getMainLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        intentFilter.addDataScheme("package");

        registerReceiverAsUser(mSpacePackageReceiver, UserHandle.ALL, intentFilter, null, mHandler);

        IntentFilter userChangeFilter = new IntentFilter(Intent.ACTION_USER_REMOVED);
        userChangeFilter.addAction(Intent.ACTION_USER_STOPPED);
        userChangeFilter.addAction(Intent.ACTION_USER_SWITCHED);
        userChangeFilter.addAction(Intent.ACTION_USER_INFO_CHANGED);
        userChangeFilter.addAction(Intent.ACTION_USER_ADDED);
        userChangeFilter.addAction(Intent.ACTION_USER_ADDED);
        userChangeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        userChangeFilter.addAction(Intent.ACTION_SCREEN_ON);
        userChangeFilter.addAction("com.lorvadex.android.intent.action.WIPE_USERDATA_COMPLETED");
        userChangeFilter.setPriority(100);

        registerReceiver(mUserBroadcastReceiver, userChangeFilter);

        IntentFilter userStartedFilter = new IntentFilter(Intent.ACTION_USER_STARTED);
        registerReceiverAsUser(mUserStartedBroadcastReceiver, UserHandle.ALL, userStartedFilter, null,
                null);

        IntentFilter confineIntentFilter = new IntentFilter("com.lorvadex.android.unconfine");
        confineIntentFilter.addAction("com.lorvadex.android.unblock");
        registerReceiver(mConfineReceiver, confineIntentFilter);

        enableXSpaceNotifications(0);

        if (getSpaceIcon(0) == null) {
            setSpaceIcon(0, BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_default_personal));
        }

        // With no stored interval, the default is 5 minutes (1000 * 60 * 5 = 300000 ms) when
        // spaces are unsupported, and 0 otherwise.
        setNotificationUpdateTimer(prefs.getLong("key_notification_update_interval",
                SpacesManager.isSpacesUnsupported() ? DEFAULT_NOTIFICATION_UPDATE_INTERVAL_ZI : 0));

        spaces = getSpacesInternal(true);

        for (SpaceInfo s : spaces) {
            // A missing exit delay is cached as 0.
            mExitOnSleepMap.put(s.spaceId, prefs.getLong(getSpaceExitDelayKey(s.spaceId), 0));
        }

        // restore the saved adb state of the owner unless the owner space disallows debugging features
        if (!hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, 0)) {
            int ownerAdbStatus = prefs.getInt("key_owner_adb_state", -1);

            if (ownerAdbStatus != -1) {
                Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, ownerAdbStatus);
                prefs.edit().putInt("key_owner_adb_state", -1).commit();
            }
        }

        String ssAndroidId = SystemProperties.get("persist.sys.ss_android_id");

        // A new random id is written only when the property is empty, absent or "unknown". A
        // failure to set it is logged and start-up continues.
        if ((ssAndroidId == null) || (ssAndroidId.equals("")) || (ssAndroidId.equals("unknown"))) {
            try {
                SystemProperties.set("persist.sys.ss_android_id", UUID.randomUUID().toString());
            } catch (Exception e) {
                Log.w(TAG,
                        "SSWTF - Unable to set the uuid for the android id. Android id is already: "
                                + ssAndroidId);
            }
        }

        updateSpaceSharingReceiver();
        setUnconfineAlarm();

        for (SpaceInfo space : getSpaces()) {
            long blockTime = getSpaceBlockTime(space.spaceId);
            // A block time of -1 means the space is not blocked; any other value arms an unblock
            // alarm.
            if (blockTime != -1L) {
                setUnblockAlarm(space.spaceId);
            }
        }

        // initialize Client Cryptography
        try {
            Class<?> clientCrypto = ClientCryptoLoader.load(decodeString((short) 0, (byte) 0, 0));
            Constructor<?> constructor = clientCrypto.getDeclaredConstructor();
            clientCryptoInstance = constructor.newInstance();
        } catch (Throwable t) {
            throw rethrow(t.getCause());
        }

        spacesAnalytics = new SpacesAnalytics(this);
        messagingService = Sscm.getInstance(getApplicationContext());

        mTransitionCache = new SparseArray<>();

        // cache space transitions
        for (SpaceInfo space : getSpacesInternal(true)) {
            Bundle transition = getSpaceTransition(space.spaceId);
            // Only transitions marked enabled are cached. Spaces with a disabled transition have
            // no entry, so lookups return null for them.
            if (transition.getBoolean("key_enabled", false)) {
                Bitmap transitionBitmap = transition.getParcelable("key_bitmap");
                mTransitionCache.put(space.spaceId, transitionBitmap);
            }
        }

        // cache space password recovery settings
        for (SpaceInfo space : getSpacesInternal(true)) {
            // Password recovery defaults to true when a space has no stored setting.
            mSpacePasswordRecoveryMap.put(space.spaceId, prefs.getBoolean(getSpacePasswordRecoveryKey(space.spaceId), true));
        }

        Log.d(TAG, "Starting up. Sending com.lorvadex.android.intent.action.SPACE_STARTED");
        sendSpaceBroadcast(0, "com.lorvadex.android.intent.action.SPACE_STARTED");
    }

    protected void onSpaceSwitched(final int spaceId) {
        // -10000 is ignored as "no space".
        if (spaceId == -10000) {
            return;
        }

        final ConfineSpaceData confined = getConfinedSpace();
        if (hasSpaceRestriction("ss_ensure_space_auto_clean", spaceId)) {
            final SpaceInfo space = getSpace(spaceId);
            Message msg = new Message();
            msg.what = 0;
            msg.obj = space;
            // Any pending auto-clean message for this space is removed before a new one is posted,
            // so rapid switches leave a single clean-up, 2000 ms after the last switch.
            mServiceDelayedHandler.removeMessages(0, space);
            mServiceDelayedHandler.sendMessageDelayed(msg, 2000);
        }

        SpaceInfo space;

        final LockPatternUtils lpu = new LockPatternUtils(this);

        space = getSpace(spaceId);

        // Dismiss keyguard when the space is locked but has no secure lock
        if (space != null && space.isLocked() && !lpu.isSecure(spaceId)) {
            mKeyguard.dismiss(true, true);
        }

        if(hasSpaceRestriction("ss_disable_screen_lock", spaceId)) {
            mLockPatternWrapper.clearLock(spaceId);
        }

        // Exclusive access is applied only while the global flag is on. Entering a space without
        // the restriction clears it, so it never carries over from a previous space.
        if (mExclusiveNetworkAccessEnabled) {
            if (hasSpaceRestriction("ss_ensure_exclusive_network_access", spaceId)) {
                setExclusiveNetworkAccess(spaceId);
            } else {
                clearExclusiveNetworkAccess();
            }
        }

        // lock all other Spaces if restriction set
        if (hasSpaceRestriction("ss_ensure_lock_other_spaces_on_enter", spaceId)) {
            lockAllSpacesExcept(spaceId);
        }

        adjustBluetoothFeature(spaceId, 5000);

        updateDebugStatus(spaceId);

        // go back to space 0 if the space disallows access, is deleting its user data, or another space is confined
        if (hasSpaceRestriction("ss_no_space_access", spaceId) || isSpaceCurrentlyDeletingUserData(spaceId) || (spaceId != confined.spaceId && confined.isSet())) {
            // The toast is posted to the main-looper handler because Toast must be shown from a
            // looper thread.
            if (isSpaceCurrentlyDeletingUserData(spaceId)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_access_while_deleting_userdata), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.space_currently_authorizing), Toast.LENGTH_LONG).show();
                    }
                });
            }

            switchSpace(0);

            return;
        }

        finishSpaceSwitch(spaceId);
    }

    private void lockAllSpacesExcept(int spaceId) {
        List<SpaceInfo> spaces = getSpacesInternal(true);
        LockPatternUtils lpu = new LockPatternUtils(this);
        for (SpaceInfo space : spaces) {
            // Every space except the given one must enter its credentials again; the given space
            // itself stays unlocked.
            if (space.spaceId != spaceId) {
                lpu.requireCredentialEntry(space.spaceId);
            }
        }
    }

    private void updateDebugStatus(int spaceId) {
        // Nothing changes while the owner space disallows debugging features.
        if(!hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, 0)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this);

            // The owner's saved adb state is restored only once and then reset to -1, unless the
            // owner space forbids adb, in which case adb is forced off.
            if (spaceId == 0) {
                // restore the debugging state saved for the owner once the owner space is entered again,
                // unless the owner space disallows adb
                int ownerAdbStatus = prefs.getInt("key_owner_adb_state", -1);

                if (hasSpaceRestriction("ss_disallow_adb", spaceId)) {
                    Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                } else if (ownerAdbStatus != -1) {
                    Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, ownerAdbStatus);
                    prefs.edit().putInt("key_owner_adb_state", -1).commit();
                }
            } else {
                // disable debugging for spaces that don't allow it
                if (hasSpaceRestriction("ss_disallow_adb", spaceId)) {
                    Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                } else {
                    // the current space does not have the restriction set so just enable the debugging
                    Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1);
                }
            }
        }
    }

    private void adjustBluetoothFeature(int spaceId, int delay) {
        // hide a previously shown bluetooth disabled notification
        cancelBluetoothDisabledNotification();

        // disable bluetooth if the restriction is set
        if(hasSpaceRestriction("ss_disallow_bluetooth", spaceId)) {
            BluetoothAdapter.getDefaultAdapter().disable();

            enableDisableBluetoothInSpace(spaceId, false, delay);

            // show notification to inform user bluetooth had to be disabled
            showBluetoothDisabledNotification(spaceId);
        } else {
            // enable bluetooth again if it is to be restored
            if(mBluetoothCache) {
                BluetoothAdapter.getDefaultAdapter().enable();
                enableDisableBluetoothInSpace(spaceId, true, delay);
                mBluetoothCache = false;
            }
        }
    }
}
