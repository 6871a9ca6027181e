package com.lorvadex.android.ssm.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.UserManager;
import android.telecom.TelecomManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import com.lorvadex.android.sscm.Sscm;
import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.service.deviceinfo.DeviceInfoChecker;
import com.lorvadex.android.ssm.service.notification.SpaceNotificationService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import app.installer.WifiConfigManager;

public class SpacesManagerService extends Service {

    // Logging
    private static final String TAG = SpacesManagerService.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Any build type other than "user", for example "userdebug" or "eng", counts as a debug build.
     */
    private static final boolean IS_DEBUG_BUILD = !Build.TYPE.equals("user");

    private static final String ACTION_UNCONFINE = "com.lorvadex.android.unconfine";

    private static final String ACTION_UNBLOCK = "com.lorvadex.android.unblock";

    private static final long START_SERVICE_DELAY = 2000L;

    /**
     * Kept in milliseconds: 60 * 1000 = 60000, which is one minute.
     */
    private static int EXIT_ON_SLEEP_DELAY = 60 * 1000;

    private static final String KEY_OWNER_REGISTERED = "owner_registered";
    /**
     * Format strings that take a user id through String.format, so user 10 gives
     * "user_10_blocked_temp_password".
     */
    static final String KEY_USER_BLOCKED_TEMP_PASSWORD = "user_%d_blocked_temp_password";
    private static final String KEY_USER_BLOCKED_TIME = "user_%d_blocked_time";
    /**
     * Fixed to user 0 instead of a %d placeholder, so this key is only ever for the owner.
     */
    private static final String KEY_OWNER_CONFINED_TIME = "user_0_confined_time";
    private static final String KEY_OWNER_ADB_STATE = "key_owner_adb_state";

    // Preferences for spaces notification service.
    private static final String KEY_HAS_RUN_ENABLE_SPACES_NOTIFICATIONS = "key_has_run_enable_spaces_notifications";
    private static final String KEY_NOTIFICATION_UPDATE_INTERVAL = "key_notification_update_interval";
    /**
     * Message codes for mHandler; each must stay unique.
     */
    private static final int MESSAGE_START_SPACES_ACTION_HANDLER_SERVICE = 0;
    private static final int MESSAGE_START_CONTACT_SYNC_SERVICE_ADD_ACCOUNT = 1;
    private static final int MESSAGE_START_CONTACT_SYNC_SERVICE_REMOVE_ACCOUNT = 2;

    /**
     * Raw API levels: 22 is Lollipop MR1 and 24 is Nougat.
     */
    private static final int VERSION_LOLLIPOP_MR1 = 22;
    private static final String NEW_PASSWORD_TYPE = "new_numeric_password_type";
    private static final String TRANSITION_DEFAULT_STATIC_IMAGE = "default";

    private static int DEFAULT_HIDDEN_FLAGS = 0x70000000;

    private static String DEFAULT_HIDDEN_SPACE_NAME = "Hidden";

    private static final String SPACES_PATH = "spaces";

    private static final String SPACE_ICON_PATH = "icon";

    /**
     * Push notifications begin at ID 2 so they never collide with NO_BLUETOOTH_NOTIFICATION_ID,
     * which is 1.
     */
    private static final int PUSH_NOTIFICATION_MIN_ID = 2;

    private static final int NO_BLUETOOTH_NOTIFICATION_ID = 1;

    /**
     * Kept in milliseconds: 300000 is five minutes.
     */
    private static long DEFAULT_NOTIFICATION_UPDATE_INTERVAL_ZI = 300000L;

    private static final String USER_SETUP_COMPLETE = "user_setup_complete";

    private static final String SECURE_SPACES_SERVICE = "lorvadex";
    private static final String RESTRICTIONS_TABLE_NAME = "SpaceRestrictions";

    private static final int ANDROID_N_SDK_VERSION_CODE = 24;
    private static final String NFC_PACKAGE = "com.android.nfc";
    private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";

    /**
     * Static, so the list is shared by every instance and survives a restart of the service while
     * the process lives.
     */
    private static final List<Integer> mManagedSpaceIds = new ArrayList<Integer>();
    private static boolean mExclusiveNetworkAccessEnabled = false;
    private static Method mSetExclusiveNetworkAccessMethod = null;
    private static Method mClearExclusiveNetworkAccessMethod = null;

    static {
        try {
            mSetExclusiveNetworkAccessMethod =
                INetworkManagementService.Stub.class.getMethod("setExclusiveNetworkAccess",
                        int.class, int[].class);
            mClearExclusiveNetworkAccessMethod =
                INetworkManagementService.Stub.class.getMethod("clearExclusiveNetworkAccess");
            // Set only after both lookups succeed, so when this flag is true both network-access
            // Method fields are non-null.
            mExclusiveNetworkAccessEnabled = true;
        } catch (Exception e) {
            Log.i(TAG, "This distribution does not support the exclusive-network access"
                    + " space attribute.");
        }
    }

    private static final short[] decodeKeys = {120, 10, -23, -115, -892, 893};
    private static int scrambleKey = 41;

    private static SpaceNotificationService sSpaceNotifcationService  = null;

    static {
        // Runs when the class initializes, before any instance exists; if the library is missing,
        // class loading fails and the service cannot start.
        System.loadLibrary("spaces_jni");
    }

    private Object clientCrypto;

    private static boolean mEcryptfsEnabled = false;
    private static Method mEcryptfsUpdate;
    private static Method mEcryptfsNeedsMount;
    private static Method mEcryptfsMount;
    private static Method mEcryptfsUnmount;

    static {
        try {
            Class c = Class.forName("android.service.lorvadex.SpaceEncryptionManager");
            mEcryptfsUpdate = c.getMethod("ecryptfsUpdate", int.class, int.class, String.class);
            mEcryptfsNeedsMount = c.getMethod("needsEcryptfsMount", int.class);
            mEcryptfsMount = c.getMethod("ecryptfsMount", int.class, int.class, String.class);
            mEcryptfsUnmount = c.getMethod("ecryptfsUnmount", int.class);
            // Any method that fails to resolve skips this line, so callers must check
            // mEcryptfsEnabled before invoking any of the mEcryptfs* fields.
            mEcryptfsEnabled = true;
        } catch (Exception e) {
            Log.i(TAG, "Space encryption not present.");
        }
    }

    private Handler mHandler;
    private DeviceInfoChecker deviceInfoChecker;
    private AlternateAuth mAlternateAuth;
    private HashMap<String, Method> mIpcMethods;
    private Keyguard mKeyguard;
    private LockPatternWrapper mLockPatternWrapper;
    private long mNotificationUpdateInterval;
    private UserManager mUserManager;
    private TelecomManager mTelecomManager;
    private HashMap<String, FeatureInfo> mExcludedSystemFeatures;
    private PendingIntent mUnconfineIntent;
    private Sscm messagingService;
    private SpacesAPNManager spacesAPNManager;
    private SpacesAnalytics spacesAnalytics;
    private WifiConfigManager spacesWifiManager;
    public final long MAX_WAIT_TIME;
    public final long WAIT_TIME_INCR;

    /**
     * Both maps are keyed by space (user) id.
     */
    private SparseIntArray mNotificationMap;
    private SparseArray<Long> mExitOnSleepMap;

    private SparseArray<List<String>> mSpaceRestrictions;
    private SparseArray<List<String>> mSpaceModifiableRestrictions;
    boolean mWiping;
    /**
     * Maps uid to pid for callers that have been authorized.
     */
    private SparseIntArray mAuthorizedUidPid;
    private Set<Integer> mSpacesDeletingUserDataList;
    private SparseArray<Intent> mShortcutQueue;
    private Set<Integer> mSpacesToLock;
    private HashSet<Signature> mAuthorizedSignatures;
    private boolean mBluetoothCache;
    private SparseArray<Boolean> mSpacePasswordRecoveryMap;

    //Spaces service transition animations
    private SparseArray<Bitmap> mTransitionCache;

    private BroadcastReceiver mSpacePackageReceiver;
    private BroadcastReceiver mUserBroadcastReceiver;
    BroadcastReceiver mUserStartedBroadcastReceiver;
    private BroadcastReceiver mConfineReceiver;
    private Runnable mExitOnSleepRunnable;
    private Handler mServiceDelayedHandler;
    private final ISpacesManager.Stub mBinder;
    private Runnable runnable;

}
