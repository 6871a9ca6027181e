/*
 * Runs the service that manages spaces, each of which is a platform user, and exposes them to
 * clients in two ways: the ISpacesManager binder, and a reflective named-IPC path that dispatches
 * to methods annotated with SpacesApi. onCreate builds the IPC method table, migrates stored
 * settings, fills the in-memory caches (restrictions, exit-on-sleep delays, transitions, password
 * recovery) and registers the broadcast receivers, so every later call depends on it having run.
 * Binder entry points check the caller's permission, clear the calling identity and delegate to
 * the methods below. Restriction changes go through add and clear helpers that update platform
 * settings, the database, the cache and their side effects together.
 */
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
import android.app.AppGlobals;
import android.app.INotificationManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import com.lorvadex.android.ssm.PhoneHandle;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpacePackageInfo;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.namedipc.SpacesNamedIpcData;
import com.lorvadex.android.ssm.service.model.AppControlledSpace;
import java.util.TreeSet;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.IPackageManager;
import android.content.pm.UserInfo;
import android.content.pm.VersionedPackage;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;
import com.activeandroid.ActiveAndroid;
import com.android.internal.widget.LockPatternUtils;
import com.lorvadex.android.ssm.SpaceRestrictions;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.namedipc.SpacesApi;
import com.lorvadex.android.ssm.service.model.ConfineSpaceData;
import com.lorvadex.android.ssm.service.model.SpaceRestriction;
import java.lang.reflect.Constructor;
import java.util.UUID;
import net.sqlcipher.database.SQLiteException;
import android.app.ActivityManagerNative;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Base64;
import com.lorvadex.android.ssm.SpaceDescriptor;
import com.lorvadex.android.ssm.namedipc.SpaceId;
import com.lorvadex.android.ssm.namedipc.SpacesPermission;
import com.lorvadex.android.ssm.service.provisioning.OneTimeSpaceInitService;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioSystem;
import android.net.ConnectivityManager;
import com.lorvadex.android.ssm.SpaceUtils;
import com.lorvadex.android.ssm.service.model.Transition;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Random;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.app.ActivityThread;
import android.app.IActivityManager;
import android.app.IStopUserCallback;
import android.os.IUserManager;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;
import java.util.Arrays;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.os.SystemClock;
import com.lorvadex.android.ssm.service.trustagent.SpacesTrustAgent;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import com.lorvadex.android.ssm.SpaceFeature;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import app.installer.SecurityServiceProxy;

/**
 * Nearly all state lives in instance fields. The exceptions are the static reflection handles, the
 * managed id list and the notification service, which are shared by every instance loaded in the
 * process.
 */
public class SpacesManagerService extends Service {

    // Logging
    private static final String TAG = SpacesManagerService.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * True for any build type other than "user", for example "userdebug" or "eng".
     * setupDefaultSpaceAttributes adds the unknown-sources and space-debug restrictions to a new
     * space only when this is false.
     */
    private static final boolean IS_DEBUG_BUILD = !Build.TYPE.equals("user");

    /**
     * Broadcast action sent by mUnconfineIntent when the alarm armed in setUnconfineAlarm fires.
     * mConfineReceiver turns it into a call to unconfineDevice, which also cancels that alarm.
     */
    private static final String ACTION_UNCONFINE = "com.lorvadex.android.unconfine";

    /**
     * Action of the per-space unblock alarms from setUnblockAlarm; the space id travels in the
     * EXTRA_USER_HANDLE extra. Each PendingIntent uses the space id as its request code, so alarms
     * for different spaces stay distinct and unblockSpace can cancel exactly one of them.
     */
    private static final String ACTION_UNBLOCK = "com.lorvadex.android.unblock";

    /**
     * Delay in ms, 2 seconds, after which mServiceDelayedHandler starts the action handler service
     * or the contact sync service in a space. Both onSpaceSwitched and the restriction hooks send
     * their messages with this delay.
     */
    private static final long START_SERVICE_DELAY = 2000L;

    private static int EXIT_ON_SLEEP_DELAY = 60 * 1000;

    /**
     * Set to true by provisionOwnerSpace. From then on, buildSpaceInfo ORs 0x2000000 into the
     * owner's UserInfo flags every time it builds the owner's SpaceInfo.
     */
    private static final String KEY_OWNER_REGISTERED = "owner_registered";
    /**
     * Formatted with a space id; for example, space 10 gives "user_10_blocked_temp_password". It
     * holds the temporary password that blockSpace sets on an insecure space, so that unblockSpace
     * can later pass it as the current credential when it removes that password.
     */
    static final String KEY_USER_BLOCKED_TEMP_PASSWORD = "user_%d_blocked_temp_password";
    /**
     * Per-space preference key, for example "user_10_blocked_time". It holds the elapsedRealtime
     * deadline of a block: 0 means the block has no end, and -1 (also the value when the key is
     * absent) means the space is not blocked.
     */
    private static final String KEY_USER_BLOCKED_TIME = "user_%d_blocked_time";
    /**
     * Only the owner, space 0, can be confined, so one fixed key holds the confinement deadline.
     * The value is -1 when unconfined, 0 for a confinement without end, and otherwise an
     * elapsedRealtime time.
     */
    private static final String KEY_OWNER_CONFINED_TIME = "user_0_confined_time";
    /**
     * Owner's saved ADB_ENABLED value. switchSpace writes it while the system user is current, and
     * updateDebugStatus and onCreate restore it and then reset the key to -1, which means nothing
     * is saved.
     */
    private static final String KEY_OWNER_ADB_STATE = "key_owner_adb_state";

    // Preferences for spaces notification service.
    private static final String KEY_HAS_RUN_ENABLE_SPACES_NOTIFICATIONS = "key_has_run_enable_spaces_notifications";
    /**
     * Persists the refresh interval in ms for mNotificationUpdateRunnable. When the key is absent,
     * onCreate uses DEFAULT_NOTIFICATION_UPDATE_INTERVAL only if
     * SpacesManager.isSpacesUnsupported() is true, and 0 otherwise; 0 turns the periodic refresh
     * off.
     */
    private static final String KEY_NOTIFICATION_UPDATE_INTERVAL = "key_notification_update_interval";
    /**
     * Message codes for mServiceDelayedHandler; each must stay unique.
     */
    private static final int MESSAGE_START_SPACES_ACTION_HANDLER_SERVICE = 0;
    private static final int MESSAGE_START_CONTACT_SYNC_SERVICE_ADD_ACCOUNT = 1;
    private static final int MESSAGE_START_CONTACT_SYNC_SERVICE_REMOVE_ACCOUNT = 2;

    private static final int VERSION_LOLLIPOP_MR1 = 22;
    /**
     * System setting that createSpace writes as 1 for every new space. It is read back only to log
     * the value.
     */
    private static final String NEW_PASSWORD_TYPE = "new_numeric_password_type";
    /**
     * Transition.imageFileName value that getSpaceTransition maps to the bundled
     * R.drawable.default_transition resource instead of a file in getFilesDir().
     * setSpaceTransition stores it when no bitmap was given or the bitmap could not be saved.
     */
    private static final String TRANSITION_DEFAULT_STATIC_IMAGE = "default";

    /**
     * ORed into the flags of a hidden space in createSpace. The value contains bit 0x20000000, so
     * the bit that selected the hidden path stays set in the flags passed to createUser.
     */
    private static int DEFAULT_HIDDEN_FLAGS = 0x70000000;

    /**
     * Replaces whatever name the caller passed whenever a hidden space is created.
     */
    private static String DEFAULT_HIDDEN_SPACE_NAME = "Hidden";

    private static final String SPACES_PATH = "spaces";

    /**
     * Path segment appended after the space id to SpacesManager.spacesUri. For space 10 this gives
     * a URI ending in "/10/icon", before any hash query parameter is added.
     */
    private static final String SPACE_ICON_PATH = "icon";

    /**
     * Lowest id that notifySpacePushNotification picks. Ids below it are left for fixed
     * notifications such as NO_BLUETOOTH_NOTIFICATION_ID.
     */
    private static final int PUSH_NOTIFICATION_MIN_ID = 2;

    /**
     * Fixed id, so a second Bluetooth-disabled notification replaces the first.
     * cancelBluetoothDisabledNotification cancels this id for all users.
     */
    private static final int NO_BLUETOOTH_NOTIFICATION_ID = 1;

    /**
     * 300000 ms is five minutes. onCreate uses it as the fallback refresh interval only in the
     * case described for KEY_NOTIFICATION_UPDATE_INTERVAL.
     */
    private static long DEFAULT_NOTIFICATION_UPDATE_INTERVAL = 300000L;

    private static final String USER_SETUP_COMPLETE = "user_setup_complete";

    /**
     * Name that getInternalService looks up in ServiceManager.
     */
    private static final String SECURE_SPACES_SERVICE = "lorvadex";
    private static final String RESTRICTIONS_TABLE_NAME = "SpaceRestrictions";

    private static final int ANDROID_N_SDK_VERSION_CODE = 24;
    /**
     * Package that is hidden in a space when ss_no_nfc is added and made available again when the
     * restriction is cleared.
     */
    private static final String NFC_PACKAGE = "com.android.nfc";
    /**
     * Package hidden or restored per space by enableDisableBluetoothInSpace, and restored when
     * ss_disallow_bluetooth is cleared.
     */
    private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";

    /**
     * Static, so it is shared by every instance in the process. onCreate clears it and rebuilds it
     * from the spaces whose isManaged() is true. createSpace removes and then re-adds an id so
     * that it appears only once. onSpaceRemoved removes by Integer value.
     * setExclusiveNetworkAccess copies it into an int array.
     */
    private static final List<Integer> mManagedSpaceIds = new ArrayList<Integer>();
    /**
     * Becomes true only when both reflective lookups in the static block succeed.
     * setExclusiveNetworkAccess, clearExclusiveNetworkAccess and their callers check it before
     * doing anything.
     */
    private static boolean mExclusiveNetworkAccessEnabled = false;
    private static Method mSetExclusiveNetworkAccessMethod = null;
    private static Method mClearExclusiveNetworkAccessMethod = null;

    static {
        try {
            // getMethod finds public methods only. If either lookup throws, the catch leaves the
            // flag false, and every exclusive-network path then turns into a logged no-op.
            mSetExclusiveNetworkAccessMethod =
                INetworkManagementService.Stub.class.getMethod("setExclusiveNetworkAccess",
                        int.class, int[].class);
            mClearExclusiveNetworkAccessMethod =
                INetworkManagementService.Stub.class.getMethod("clearExclusiveNetworkAccess");
            mExclusiveNetworkAccessEnabled = true;
        } catch (Exception e) {
            Log.i(TAG, "This distribution does not support the exclusive-network access"
                    + " space attribute.");
        }
    }

    /**
     * Table read only by decodeString.
     */
    private static final short[] decodeKeys = {120, 10, -23, -115, -892, 893};
    private static int scrambleKey = 41;

    /**
     * Static and created lazily by getSpaceNotificationService. The lazy creation locks on the
     * calling instance, not on the class.
     */
    private static SpaceNotificationService sSpaceNotificationService  = null;

    static {
        // Loads the native library when the class is initialised, before any instance exists, so
        // that the native nSwitchSpace used by finishSpaceSwitch is bound. If the library is
        // missing, class initialisation fails with UnsatisfiedLinkError and the service cannot be
        // created.
        System.loadLibrary("spaces_jni");
    }

    /**
     * Instance created in onCreate from the class that ClientCryptoLoader loads. sscmVerify,
     * ssmsVerify and the three certificate methods call its methods by reflection, so it must be
     * set before any of them runs.
     */
    private Object clientCrypto;

    /**
     * Set to true only when SpaceEncryptionManager and all four of its static methods are found.
     * When it is false, setSpaceAuth, startSpaceUsingAuth and switchSpaceUsingAuth skip every
     * mount, update and unmount step.
     */
    private static boolean mEcryptfsEnabled = false;
    private static Method mEcryptfsUpdate;
    private static Method mEcryptfsNeedsMount;
    private static Method mEcryptfsMount;
    private static Method mEcryptfsUnmount;

    static {
        try {
            // Class.forName throws ClassNotFoundException when the platform lacks this class, and
            // getMethod throws NoSuchMethodException when a method is missing. In both cases the
            // catch leaves mEcryptfsEnabled false, and any method handles already assigned go
            // unused.
            Class c = Class.forName("android.service.lorvadex.SpaceEncryptionManager");
            mEcryptfsUpdate = c.getMethod("ecryptfsUpdate", int.class, int.class, String.class);
            mEcryptfsNeedsMount = c.getMethod("needsEcryptfsMount", int.class);
            mEcryptfsMount = c.getMethod("ecryptfsMount", int.class, int.class, String.class);
            mEcryptfsUnmount = c.getMethod("ecryptfsUnmount", int.class);
            mEcryptfsEnabled = true;
        } catch (Exception e) {
            Log.i(TAG, "Space encryption not present.");
        }
    }

    /**
     * Main-looper handler created in onCreate. Toasts, the exit-on-sleep runnable, delayed
     * Bluetooth changes, shortcuts and the notification refresh all post to it, so any method that
     * uses it must not run before onCreate.
     */
    private Handler mHandler;
    private DeviceInfoChecker deviceInfoChecker;
    private AlternateAuth mAlternateAuth;
    /**
     * Maps each SpacesApi annotation value to the method in this class that carries it. onCreate
     * fills it and namedIpc reads it.
     */
    private HashMap<String, Method> mIpcMethods;
    private Keyguard mKeyguard;
    private LockPatternWrapper mLockPatternWrapper;
    /**
     * Current refresh period in ms. A value of 0 or less means setNotificationUpdateTimer
     * scheduled nothing.
     */
    private long mNotificationUpdateInterval;
    private UserManager mUserManager;
    private TelecomManager mTelecomManager;

	/** HashMap of system features that are excluded. */
	private HashMap<String, FeatureInfo> mExcludedSystemFeatures = new HashMap<>();
    /**
     * Broadcast PendingIntent for ACTION_UNCONFINE with request code 0. The same object is passed
     * to AlarmManager.set and to cancel, and set replaces an alarm for an equal PendingIntent, so
     * at most one unconfine alarm is pending.
     */
    private PendingIntent mUnconfineIntent;
    private Sscm messagingService;
    private SpacesAPNManager spacesAPNManager;
    private SpacesAnalytics spacesAnalytics;
    private WifiConfigManager spacesWifiManager;

	/**
	 * Upper bound in ms for the wait loop in clearAppUserData. The loop stops only once the
	 * accumulated wait is greater than this value.
	 */
	public final long MAX_WAIT_TIME = 60000;
	/**
	 * Length of each wait step in clearAppUserData. With MAX_WAIT_TIME at 60000, the total reaches
	 * 60000 after six steps, which is not greater than the bound, so a seventh step runs; the wait
	 * can therefore last up to 70 seconds.
	 */
	public final long WAIT_TIME_INCR = 10000;

	/**
	 * holds mapping of space ids to notification details
	 */
	private SparseIntArray mNotificationMap = new SparseIntArray();

	/**
	 * map containing a mapping of space id to a long, which indicates the delay after which we should exit to the
	 * default space when the screen is turned off. 0 is a special value and means "never exit".
	 */
	private SparseArray<Long> mExitOnSleepMap = new SparseArray<Long>();

	/**
	 * List of packages to be prevented from launching in particular spaces
	 */
	private SparseArray<List<String>> mSpaceRestrictions = new SparseArray<>();

	/**
	 * List of packages to be prevented from launching in particular spaces that can be
	 * modified by ssms
	 */
	private SparseArray<List<String>> mSpaceModifiableRestrictions = new SparseArray<>();

	boolean mWiping = false;

	/** Map of authorized UIDs to PIDs. */
	private SparseIntArray mAuthorizedUidPid = new SparseIntArray();

	/** List of spaces that are currently deleting user data in another thread. */
	private Set<Integer> mSpacesDeletingUserDataList = new TreeSet<>();

	/** Queue of shortcut intents by space. */
	private SparseArray<Intent> mShortcutQueue = new SparseArray<>();

	/** The spaces that are pending a lock. */
	private Set<Integer> mSpacesToLock = new HashSet<>();

	/** Set of signatures that are authorized to use the Spaces Manager SDK. */
	private HashSet<Signature> mAuthorizedSignatures = new HashSet<>();

	/** Cached bluetooth state. */
	private boolean mBluetoothCache = false;

	/** Mapping of spaces to their password recovery information. */
	private SparseArray<Boolean> mSpacePasswordRecoveryMap = new SparseArray<>();

    //Spaces service transition animations
    private SparseArray<Bitmap> mTransitionCache;

	/**
	 * Broadcast receiver for package actions. The actions are broadcast again as Spaces package actions, and the app
	 * controlled spaces of removed or cleared packages are removed.
	 */
	private BroadcastReceiver mSpacePackageReceiver = new BroadcastReceiver() {
		// Registered in onCreate for all users with the package data scheme and mHandler, so
		// onReceive runs on the main thread for package changes in any user.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				broadcastPackageAction(intent, "com.lorvadex.android.intent.action.ACTION_PACKAGE_ADDED");
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				// The rebroadcast happens before the update check, so receivers of the spaces
				// action also see removals that are part of an update; they can read
				// EXTRA_REPLACING from the copied extras.
				broadcastPackageAction(intent, "com.lorvadex.android.intent.action.ACTION_PACKAGE_REMOVED");

				// Check if it's an update. If true, then don't delete the space.
				boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				// If updating, don't remove space
				if (!isUpdate) {
					removeSpacesOfUninstalledPackage(intent);
				}
			} else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
				// Clearing a package's data takes the same path as uninstalling it, so the spaces
				// it controls are removed even though the package stays installed.
				removeSpacesOfUninstalledPackage(intent);
			} else {
				Log.e(TAG, "Unrecognised intent action in PackageReceiver: " + intent.getAction());
			}
		}

		// Method to remove space of uninstalled package.
		private void removeSpacesOfUninstalledPackage(Intent intent) {
			// Only for the owner user: remove the spaces controlled by the package.
			int userHandleInt = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
			// Only broadcasts for user 0 act. A missing extra gives -1 and is ignored, so a
			// package removed from a secondary user only does not take the owner's controlled
			// spaces with it.
			if (userHandleInt == UserHandle.USER_OWNER) {
				// Loop through all spaces associated with this package and remove the space
				for (AppControlledSpace acs : AppControlledSpace
						.findByControllerPackage(intent.getData().getSchemeSpecificPart())) {
					// removeSpace removes the user. The AppControlledSpace row is deleted
					// afterwards by onSpaceRemoved, when ACTION_USER_REMOVED arrives for that id.
					removeSpace(acs.spaceId);
				}
			}
		}

		// Helper method to broadcast package action.
		private void broadcastPackageAction(Intent intent, String action) {
			// putExtras copies every extra of the platform intent, such as EXTRA_UID and
			// EXTRA_REPLACING, so listeners of the spaces action see the same details as the
			// original broadcast.
			Intent packageChangedIntent = new Intent(action);
			packageChangedIntent.putExtras(intent);

			// The data URI has the form "package:com.example.app", so getSchemeSpecificPart yields
			// just "com.example.app".
			packageChangedIntent.putExtra("com.lorvadex.android.intent.EXTRA_PACKAGE_NAME",
					intent.getData().getSchemeSpecificPart());
			packageChangedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Sent to UserHandle.ALL, so listeners in every space receive the change whichever
			// user the package event came from.
			sendBroadcastAsUser(packageChangedIntent, UserHandle.ALL);
		}
	};

	/** Receiver for user, screen and wipe broadcasts. */
	private BroadcastReceiver mUserBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the broadcast has no user extra, as for screen on and screen off.
			int userHandleInt = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);

			if (intent.getAction().equals(Intent.ACTION_USER_REMOVED)) {
				// onSpaceRemoved drops all per-space state: the provider row, preferences,
				// restriction caches, transition file, password recovery entry and the
				// controller's authorization.
				onSpaceRemoved(userHandleInt);
			} else if (intent.getAction().equals(Intent.ACTION_USER_STOPPED)) {
				sendSpaceBroadcast(userHandleInt, "com.lorvadex.android.intent.ACTION_SPACE_STOPPED");
			} else if (intent.getAction().equals(Intent.ACTION_USER_INFO_CHANGED)) {
				sendSpaceBroadcast(userHandleInt, "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
			} else if (intent.getAction().equals(Intent.ACTION_USER_SWITCHED)) {
				sendSpaceBroadcast(userHandleInt, "com.lorvadex.android.intent.ACTION_SPACE_SWITCHED");
				// onSpaceSwitched applies the entered space's restrictions, and may switch
				// straight back to the owner when access is refused.
				onSpaceSwitched(intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL));
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Reads the delay of whichever space is current when the screen turns off. A
				// missing entry gives 0, which means never exit, so nothing is posted.
				long exitTime = mExitOnSleepMap.get(UserUtils.getCurrentUserId(), 0L);
				if (exitTime > 0) {
					// The runnable checks the current space again when it fires, so a switch made
					// during the delay is taken into account.
					mHandler.postDelayed(mExitOnSleepRunnable, exitTime);
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// Turning the screen on cancels a pending exit. switchSpace cancels it as well, on
				// every call.
				mHandler.removeCallbacks(mExitOnSleepRunnable);
			} else if (intent.getAction().equals("com.lorvadex.android.intent.action.WIPE_USERDATA_COMPLETED")) {
				onWipeUserDataCompleted(intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL));
			} else if (intent.getAction().equals(Intent.ACTION_USER_ADDED)) {
				// 99 is the airlock space
				if (userHandleInt == 99) {
					// Runs only when user 99 is added. Each listed package is deleted for user 99
					// alone, system apps included because of DELETE_SYSTEM_APP. A failure on one
					// package is logged and the loop goes on to the next.
					String[] packageNames = getResources().getStringArray(R.array.ss_airlock_package_disable_list);
					for (String packageName : packageNames) {
						try {
							// Remove package for airlock space.
							AppGlobals.getPackageManager().deletePackageAsUser(packageName,
									PackageManager.VERSION_CODE_HIGHEST, null, 99, PackageManager.DELETE_SYSTEM_APP);
						} catch (Exception e) {
							Log.w(TAG, "Unable to uninstall package for airlock space: " + packageName, e);
						}
					}
				}
			}
		}
	};

	/** Receiver for user started broadcasts. */
	BroadcastReceiver mUserStartedBroadcastReceiver = new BroadcastReceiver() {
		// Registered for all users without a handler, so it runs on the main thread. It only
		// rebroadcasts the start as a spaces action.
		@Override
		public void onReceive(Context context, Intent intent) {
			int userHandleInt = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);

			if (intent.getAction().equals(Intent.ACTION_USER_STARTED)) {
				sendSpaceBroadcast(userHandleInt, "com.lorvadex.android.intent.action.SPACE_STARTED");
			}
		}
	};

	/** Receiver for the unconfine and unblock intents. */
	private BroadcastReceiver mConfineReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Check if intent sent to unconfine device
			if (ACTION_UNCONFINE.equals(intent.getAction())) {
				unconfineDevice();

				// Check if intent is a unblock space signal
			} else if (ACTION_UNBLOCK.equals(intent.getAction())) {
				// The alarm intent built in setUnblockAlarm carries this extra. A value of -1
				// means the extra was missing, and the broadcast is then only logged.
				int space = intent.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1);

				// Error: invalid space sent in intent
				if (space == -1) {
					Log.e(TAG, "received unblock with unset space");
					// Call unblock space on space sent by user
				} else {
					unblockSpace(space);
				}

			}
		}
	};

	/** Runnable that switches to the owner space when the current space exits on sleep. */
	private Runnable mExitOnSleepRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on mHandler after the delay. getSpace returns null for an unknown or
			// inaccessible non-owner space, and in that case nothing happens.
			SpaceInfo space = getSpace(UserUtils.getCurrentUserId());

			// Only switch if the current space has an exit on sleep delay
			if (space != null) {

				// The delay is read again here, so setting it to 0 after the screen went off
				// cancels the exit, even though the runnable was already posted.
				if (mExitOnSleepMap.get(space.id, 0L) > 0) {
					switchSpace(UserHandle.USER_OWNER);
				}
			}
		}

	};

	/**
	 * Handler to handle messages with delay by sending messages to self.
	 */
	private Handler mServiceDelayedHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// Start the action handler service in the space.
				case MESSAGE_START_SPACES_ACTION_HANDLER_SERVICE:
					// msg.obj is the SpaceInfo captured when the message was sent; only its id is
					// used.
					SpaceInfo actionHandlerSpaceInfo = (SpaceInfo) msg.obj;
					Intent actionHandlerIntent = new Intent(getBaseContext(), SpacesActionHandlerService.class);

					// startServiceInSpace calls ensureHandleIsSpace, which throws RuntimeException
					// if the space was removed or became inaccessible while the message was
					// waiting.
					startServiceInSpace(actionHandlerIntent, actionHandlerSpaceInfo.id);

					break;
				// Start the space and run the contact sync service with action type 0 in it.
				case MESSAGE_START_CONTACT_SYNC_SERVICE_ADD_ACCOUNT:
					SpaceInfo newSpaceInfo = (SpaceInfo) msg.obj;

					// The space is started first so that the sync service has a running user to
					// start in. The return code of startSpace is not checked.
					startSpace(newSpaceInfo.id);

					Intent addAccountSyncIntent = new Intent(getBaseContext(), ContactSyncService.class);
					// Action type 0 is sent for the add case; the remove case below sends 1 to the
					// same service.
					addAccountSyncIntent.putExtra("com.lorvadex.android.intent.extra.action_type", 0);
					startServiceInSpace(addAccountSyncIntent, newSpaceInfo.id);

					break;
				// Start the space and run the contact sync service with action type 1 in it.
				case MESSAGE_START_CONTACT_SYNC_SERVICE_REMOVE_ACCOUNT:
					SpaceInfo spaceInfo = (SpaceInfo) msg.obj;

					startSpace(spaceInfo.id);

					Intent removeAccountSyncIntent = new Intent(getBaseContext(), ContactSyncService.class);
					removeAccountSyncIntent.putExtra("com.lorvadex.android.intent.extra.action_type", 1);
					startServiceInSpace(removeAccountSyncIntent, spaceInfo.id);
					break;
				// Default case (messages we don't handle should just go through).
				default:
					// Returning false lets the Handler fall back to its own handleMessage, which
					// does nothing for a plain Handler.
					return false;
			}

			return true;
		}
	});

	/**
	 * Binder class Defines methods that the spaces manager service makes public
	 */
	private final ISpacesManager.Stub mBinder = new ISpacesManager.Stub() {
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Transaction code of named IPC calls
			if (code == 16777214) {
				data.enforceInterface(getInterfaceDescriptor());
				// Wire format: an int that is nonzero when a SpacesNamedIpcData follows. A zero
				// int gives a null payload, and namedIpc then fails on ipcData.getName().
				SpacesNamedIpcData ipcData = (data.readInt() != 0) ? SpacesNamedIpcData
						.CREATOR.createFromParcel(data) : null;
				// namedIpc checks permissions itself and stores the method's result or error
				// inside ipcData, which is why the same object is written back to the caller.
				namedIpc(ipcData);
				// The exception header is written before the payload, as in generated AIDL
				// replies. An exception thrown by namedIpc leaves this method before the header is
				// written.
				reply.writeNoException();
				if (ipcData != null) {
					reply.writeInt(1);
					// The reply repeats the nonzero marker and then the updated object, so the
					// client can read the result or error fields set by namedIpc.
					ipcData.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			} else {
				return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Creates a space and returns its user handle.
		 *
		 * @param spaceName the space name to give to this space.
		 * @param flags the user flags to create this space with.
		 * @return the user handle of the space created.
		 */
		public UserHandle getSpaceUser(String spaceName, int flags) {
			// The permission check runs before the identity is cleared, so it sees the caller's
			// uid. Everything after it runs as this service until the finally block restores the
			// identity, even when createSpace throws.
			checkManageSpacesPermission("create spaces");
			final long token = Binder.clearCallingIdentity();
			try {
				// Returns null when creation is refused or fails, for example when the owner has
				// ss_disallow_add_space or createUser returns null.
				return createSpace(spaceName, flags);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public UserHandle resolveUser(String spaceName, int flags, String controllerPackage, byte[] controllerKey) {
			checkManageSpacesPermission("create app controlled spaces");
			// The uid must be read before clearCallingIdentity, because after that call
			// getCallingUid returns this process's uid. createAppControlledSpace compares the
			// caller's uid with the uid of the controller package.
			final int spaceOwnerUid = Binder.getCallingUid();

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				return createAppControlledSpace(spaceOwnerUid, spaceName, flags, controllerPackage, controllerKey);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

	    /**
         * Removes the given space.
         */
        public boolean isSpaceHidden(int spaceId) {
            // Removes the space through the outer removeSpace and returns whether UserManager
            // removed the user. The permission message also names removal.
            checkManageSpacesPermission("remove spaces", spaceId);

            // We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				return SpacesManagerService.this.removeSpace(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
        }

		public boolean isSpaceRunning(int spaceId) {
			// Switching to the owner, user 0, needs no permission. Any other target is checked,
			// and switchSpace checks it once more itself.
			if (spaceId != UserHandle.USER_OWNER) {
				checkManageSpacesPermission("switch space", spaceId);
			}

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				return switchSpace(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public SpaceInfo getSpace(int spaceId) {
			checkManageSpacesPermission("query space", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns null for an unknown space, or for a non-owner space that SpaceInfo
				// reports as inaccessible.
				return SpacesManagerService.this.getSpace(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Get the list of all spaces on the system.
		 */
		public List<SpaceInfo> getSpaces() {
			checkManageSpacesPermission("query spaces");

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				return SpacesManagerService.this.getSpaces();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public Bitmap getSpaceIcon(int spaceId) {
			checkManageSpacesPermission("get space icon", spaceId);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				return SpacesManagerService.this.getSpaceIcon(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public Uri getSpaceUri(int spaceId) {
			checkManageSpacesPermission("get space icon", spaceId);

			// We need to clear out the caller's identity and use the identity of this service to perform the action as
			// we want system to perform the action on our behalf
			final long token = Binder.clearCallingIdentity();
			try {
				// The URI carries the hash query of the last icon written, so each icon change
				// produces a different URI.
				return SpacesManagerService.this.getSpaceIconUri(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isSpaceEncrypted(int spaceId) {
			checkManageSpacesPermission("check running state", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Reports UserManager.isUserRunning for the space id. A user that is only starting
				// or stopping may report differently from one that is fully running.
				return SpacesManagerService.this.isSpaceRunning(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Start a service intent in a particular space.
		 *
		 * @param spaceId The id of the space to start the service in
		 * @param calledIntent The intent of the service to start.
		 * @return the result of starting the service in the space.
		 */
		public int dispatchIntent(int spaceId, Intent calledIntent) {
			checkManageSpacesPermission("start service", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns 0 once the service intent was handed to startServiceAsUser and -100 for
				// a null intent. An unknown space throws RuntimeException from
				// ensureHandleIsSpace.
				return startServiceInSpace(calledIntent, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void shareData(String activityName, String packageName, int spaceId) {
			checkManageSpacesPermission("launchSpaceShortcut", spaceId);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				// Starts the space, queues a launcher intent for the given component and switches
				// to the space. Nothing happens when the space is already current.
				launchSpaceShortcut(activityName, packageName, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int getSpaceOrder(int spaceId) {
			checkManageSpacesPermission("start space", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns the code from startSpace: 0 when started in the background, -2 when the
				// space is already current, -101 for a non-space, and -100 when the start was
				// refused or failed.
				return startSpace(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public SpaceInfo getSpaceInfo(int spaceId, String spaceName) {
			checkManageSpacesPermission("rename spaces", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Renames the space and returns its refreshed info. A hidden space keeps its name
				// and its current info is returned unchanged.
				return SpacesManagerService.this.setSpaceName(spaceId, spaceName);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setSpaceIcon(int spaceId, Bitmap spaceIcon) {
			checkManageSpacesPermission("set space icon", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				SpacesManagerService.this.setSpaceIcon(spaceId, spaceIcon);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public void setSpaceOwner(int spaceId, int status) {
			checkManageSpacesPermission("set status", spaceId);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				// Stores the status code. A negative code sends ACTION_SPACE_ERROR with the code,
				// and any other code sends ACTION_SPACE_INFO_CHANGED.
				SpacesManagerService.this.setSpaceStatus(spaceId, status);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Adds a package restriction to a given space.
		 */
		public void addPackage(String restriction, int spaceId) {
			// There is no check or identity clearing in this wrapper: addSpaceRestriction checks
			// the caller's permission itself, and addSpaceRestrictions clears the identity for the
			// actual changes.
			addSpaceRestriction(restriction, spaceId);
		}

		/**
		 * Removes a package restriction to a given space.
		 */
		public void hidePackage(String restriction, int spaceId) {
			// Like addPackage: clearSpaceRestriction does its own checks and clears the identity
			// inside clearSpaceRestrictions.
			clearSpaceRestriction(restriction, spaceId);
		}

		/**
		 * Checks if a package has a restriction on a given space.
		 */
		public boolean isPackageLocked(String restriction, int spaceId) {
			checkManageSpacesPermission("query space restrictions", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// True only when every key the name expands to is set for the space, or when the
				// name is set for all users.
				return hasSpaceRestriction(restriction, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Gets all packages that are restricted from a given space.
		 */
		public List<String> getSpacePackages(int spaceId) {
			checkManageSpacesPermission("query space restrictions", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns the cached list for the space, or a new empty list when nothing is
				// cached.
				return getSpaceRestrictions(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Returns the notification count of a space.
		 */
		public int getSpaceStatus(int spaceId) {
			checkManageSpacesPermission("query notification count", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns the count from the last updateNotifications pass, or 0 when
				// ss_no_space_notifications is set for the space.
				return getNotificationCount(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void postNotification(StatusBarNotification sbn) {
			// Compares app ids rather than full uids, so this app running in any user passes the
			// check, and other apps throw SecurityException.
			checkCallingUidIsSelf("notification posted");

			final long token = Binder.clearCallingIdentity();
			try {
				onNotificationPosted(sbn);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void cancelNotification(StatusBarNotification sbn) {
			checkCallingUidIsSelf("notification removed");

			final long token = Binder.clearCallingIdentity();
			try {
				onNotificationRemoved(sbn);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setTimeout(long value) {
			checkManageSpacesPermission("change notification timer");

			final long token = Binder.clearCallingIdentity();
			try {
				// A value of 0 or less stops the periodic refresh. The value is persisted either
				// way.
				setNotificationUpdateTimer(value);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public long getLastSync() {
			checkManageSpacesPermission("query notification details");

			final long token = Binder.clearCallingIdentity();
			try {
				return getNotificationUpdateTimer();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public Bitmap processIcon(Bitmap bitmap, int color, boolean isPrivate) {
			final long token = Binder.clearCallingIdentity();
			try {
				// Builds the icon from the bitmap argument and this app's resources; see
				// createSpacesBitmap for the sizes.
				return createSpacesBitmap(bitmap, color, isPrivate);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Checks if a package is installed in a given space.
		 */
		public boolean isPackageInSpace(String packageName, int spaceId) {
			checkManageSpacesPermission("check packages", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return isPackageInstalledInSpace(packageName, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageEnabled(String packageName, boolean enabled, int spaceId) {
			checkManageSpacesPermission("enable apps", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Enabling installs the package for the user if it is missing and then unhides it.
				// Disabling clears the package's data for that user before hiding it.
				setPackageEnabledInSpace(packageName, enabled, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public List<SpacePackageInfo> getSpacePackageInfos(boolean includeSystem, int spaceId) {
			checkManageSpacesPermission("check packages", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns null if the package manager call throws RemoteException.
				return getPackagesForSpace(includeSystem, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageSpace(String packageName, int spaceId) {
			// provisionSpace checks the caller's permission inside the owner or managed
			// provisioning path, without clearing the identity first.
			provisionSpace(packageName, spaceId);
		}

		public int addSpaceAlias(String action, String spacesManagerCode, boolean safe) {
			checkManageSpacesPermission("verify sscm messages");

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns 0 when either verifier accepts the input; otherwise a further
				// clientCrypto call decides between -1 and -2.
				return sscmVerify(action, spacesManagerCode, safe);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int registerPackage(String action, String spacesServerCode, boolean safe, int spaceId) {
			checkManageSpacesPermission("verify server messages");

			final long token = Binder.clearCallingIdentity();
			try {
				return ssmsVerify(action, spacesServerCode, safe, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isPackageProtected(String spacesManagerCode) {
			checkManageSpacesPermission("install sscm certificate");

			final long token = Binder.clearCallingIdentity();
			try {
				return sscmInstallCertificate(spacesManagerCode);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean hasPackageAccess(String spacesServerCode, int spaceId) {
			checkManageSpacesPermission("install server certificate");

			final long token = Binder.clearCallingIdentity();
			try {
				return ssmsInstallCertificate(spacesServerCode, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isSpaceVisible(int spaceId) {
			checkManageSpacesPermission("install server certificate");

			final long token = Binder.clearCallingIdentity();
			try {
				return isSsmsCertificateInstalled(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public String getSpaceName(int spaceId) {
			final long token = Binder.clearCallingIdentity();
			try {
				// Throws RuntimeException for a handle that is not a space. A string that was
				// never set comes back as the empty string.
				return getSpaceUserString(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setSpaceName(int spaceId, String userString) {
			checkManageSpacesPermission("set user string", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				setSpaceUserString(spaceId, userString);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void writeSpaceData(int spaceId, byte[] credential, int credentialType) {
			// uid and pid are read before the identity is cleared. authenticate records them as
			// authorized only when the credential matches the stored controller key, and throws
			// SecurityException otherwise.
			final int senderUid = Binder.getCallingUid();
			final int senderPid = Binder.getCallingPid();
			final long token = Binder.clearCallingIdentity();
			try {
				authenticate(senderUid, senderPid, spaceId, credential, credentialType);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Deletes the user data of a space.
		 *
		 * @param spaceId space id of the space whose user data is deleted
		 */
		public void removeSpace(int spaceId) {
			checkManageSpacesPermission("delete space data", spaceId);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				// Starts an asynchronous wipe of the space's user data. The end of the wipe
				// arrives later as the WIPE_USERDATA_COMPLETED broadcast handled by
				// onWipeUserDataCompleted.
				deleteSpaceUserData(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public List<ResolveInfo> queryIntents(int spaceId) {
			checkManageSpacesPermission("query possible shortcuts", spaceId);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				// Returns null when the reflective package manager call fails.
				return SpacesManagerService.this.getPossibleShortcutsForUser(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void linkSpaces(String packageName, String receiverName) {
			checkManageSpacesPermission("set active space admin");

			final long token = Binder.clearCallingIdentity();
			try {
				SpacesManagerService.this.setActiveSpaceAdmin(packageName, receiverName);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setNotificationsEnabled(boolean skipHints) {
			checkManageSpacesPermission("set skip hints");

			final long token = Binder.clearCallingIdentity();
			try {
				SpacesManagerService.this.setSkipHints(skipHints);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setSpaceLockEnabled(boolean isComplete) {
			checkManageSpacesPermission("set user setup complete");

			// The user comes from the caller's uid, read before the identity is cleared.
			// setUserSetupComplete writes the value for that user and also for this process's own
			// user.
			final int userId = Binder.getCallingUserHandle().getIdentifier();
			final long token = Binder.clearCallingIdentity();

			try {
				SpacesManagerService.this.setUserSetupComplete(isComplete, userId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Sets the device owner.
		 *
		 * @param ownerComponent the component to set as device owner.
		 * @return the result of setting the device owner.
		 */
		public boolean isPackageHidden(String ownerComponent) {
			checkManageSpacesPermission("set device owner");

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				// Returns false on any failure. On SDK 24 and later, ownerComponent must be a
				// flattened component name of the form "package/receiver".
				return setDeviceOwner(ownerComponent);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void reset() {
			final int callingUid = Binder.getCallingUid();
			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				enableHiddenSpaceFeature(callingUid);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setUserMode(int spaceId, int networkType) {
			checkManageSpacesPermission("set allowed network", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				// -1 lifts any network limit on the space. Any other value is a
				// ConnectivityManager network type that the space is confined to.
				if (networkType == -1) {
					spacesAPNManager.setNetworkAllowed(spaceId);
				} else {
					spacesAPNManager.requestNetworkOfType(spaceId, networkType);
				}
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isSpaceAttributeModifiable(int spaceId, String restriction) {
			checkManageSpacesPermission("query space restrictions", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				// A null restriction counts as modifiable.
				return SpacesManagerService.this.isSpaceAttributeModifiable(spaceId, restriction);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageVisible(int spaceId, String restriction, boolean modifiable) {
			checkManageSpacesPermission("modify space modifiable attribute", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				SpacesManagerService.this.setSpaceAttributeModifiable(spaceId, restriction, modifiable);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean matchesFilter(IntentFilter filter, ComponentName component, int spaceId) {
			checkManageSpacesPermission("set persistent preferred activity", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				// Returns false only when the package manager call throws RemoteException. An
				// unknown space throws RuntimeException before that call.
				return setPreferredActivity(filter, component, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setLimit(long time, int spaceId) {
			checkManageSpacesPermission("confineDeviceToSpace - confining device to space: ", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Only space 0 is accepted; any other id is logged and ignored. A time of -1
				// unconfines the device.
				confineDeviceToSpace(time, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void clearPackageData(String packageName) {
			checkManageSpacesPermission("remove package from spaces");

			final long token = Binder.clearCallingIdentity();
			try {
				// Uninstalls the package for every user. The observer only logs the result.
				removePackage(packageName);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void resetSpace(int spaceId) {
			checkManageSpacesPermission("lock spaces", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Locks the space at once when it is current; otherwise the lock is deferred to
				// the next switch into it. A space that is not running is ignored.
				lockSpace(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isSpaceDefault(int spaceId) {
			checkManageSpacesPermission("lock spaces");

			final long token = Binder.clearCallingIdentity();
			try {
				return isSpacePendingLock(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setQuota(long time, int spaceId) {
			checkManageSpacesPermission("blockSpace - blocking space: " + spaceId + " for time " + time);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();

			try {
				// -1 unblocks at once, 0 blocks without end, and any other value is a duration in
				// ms from now.
				blockSpace(time, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public long getSpaceTimestamp(int spaceId) {
			checkManageSpacesPermission("query space block time");

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns an elapsedRealtime deadline, 0 for a block without end, or -1 when the
				// space is not blocked.
				return getSpaceBlockTime(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void registerMessenger(String[] lookupKeys, int sourceSpaceId, int destSpaceId, Messenger messenger) {
			checkManageSpacesPermission("contacts importer");

			final long token = Binder.clearCallingIdentity();
			try {
				// The ids are turned into handles here. The importer runs in the destination space
				// and reports back through the messenger.
				startContactImporter(lookupKeys, UserUtils.getUserHandle(sourceSpaceId),
						UserUtils.getUserHandle(destSpaceId), messenger);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public String getSpaceLabel(int status) {
			final long token = Binder.clearCallingIdentity();
			try {
				// Maps a status code to a localized string; unlisted codes map to the error
				// string.
				return getStatusCodeString(status);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void launchIntent(Intent intent, int spaceId) {
			checkManageSpacesPermission("sendBroadcastForSpace - broadcasting intent " + intent
					+ " in Space with user handle: " + spaceId);
			final long token = Binder.clearCallingIdentity();

			try {
				// The intent is sent to that space's user. If the space is app controlled, a
				// second copy goes to the controller package, limited to holders of
				// CREATE_APP_CONTROLLED_SPACES.
				sendBroadcastForSpace(intent, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void grantAccess(int spaceId, int currentAuthType, String currentPassword, String newPassword) {
			checkManageSpacesPermission("setSpaceAuth", spaceId);
			final long token = Binder.clearCallingIdentity();

			try {
				setSpaceAuth(spaceId, currentAuthType, currentPassword, newPassword);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageRestriction(int spaceId, int authType, String authData) {
			checkManageSpacesPermission("clearSpaceAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				clearSpaceAuth(spaceId, authType, authData);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public boolean hasPermission(int spaceId, int authType, String authData) {
			checkManageSpacesPermission("checkSpaceAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// authType 0 checks the lock-screen credential of the space; any other type checks
				// the alternate password store.
				return checkSpaceAuth(spaceId, authType, authData);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int checkPermissionResult(int spaceId, int authType, String authData) {
			checkManageSpacesPermission("startSpaceUsingAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns -100 when the encrypted storage cannot be mounted, otherwise the code
				// from startSpace. A wrong credential throws SecurityException.
				return startSpaceUsingAuth(spaceId, authType, authData);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean checkAccess(int spaceId, int authType, String authData) {
			checkManageSpacesPermission("switchSpaceUsingAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return switchSpaceUsingAuth(spaceId, authType, authData);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setSpaceLimit(int spaceId, long exitTime) {
			checkManageSpacesPermission("setSpaceSleepOnExit", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				// 0 means the space is never left on screen off. The value is stored only for
				// spaces that getSpace returns.
				setSpaceSleepOnExitDelay(spaceId, exitTime);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public long getSpaceQuota(int spaceId) {
			checkManageSpacesPermission("getSpaceSleepOnExit", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return getSpaceSleepOnExitDelay(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public UserHandle getCurrentUser() {
			checkManageSpacesPermission("get the current space");

			final long token = Binder.clearCallingIdentity();
			try {
				return getCurrentSpace();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isSpaceValid(int spaceId) {
			checkManageSpacesPermission("check if unknown sources is allowed");

			final long token = Binder.clearCallingIdentity();
			try {
				// True only when no restriction blocks unknown sources and INSTALL_NON_MARKET_APPS
				// is nonzero for the space.
				return isUnknownSourcesAllowed(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int getSpaceIdForName(String packageName) {
			final long token = Binder.clearCallingIdentity();
			try {
				// Returns 0 when the device has every feature the package declares, and 1
				// otherwise.
				return checkRequiredFeatures(packageName);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public Bundle getSettings() {
			final long token = Binder.clearCallingIdentity();
			try {
				return getMissingFeatureDialogBundle();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setSpaceFlags(int userId, int state) {
			checkManageSpacesPermission("setCrossSpaceNotificationStateForUser");
			final long token = Binder.clearCallingIdentity();
			try {
				// This method and the four after it forward to the shared
				// SpaceNotificationService, which is created on first use.
				getSpaceNotificationService().setNotificationPolicy(userId, state);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int getSpaceVersion(int userId) {
			checkManageSpacesPermission("getCrossSpaceNotificationStateForUser");
			final long token = Binder.clearCallingIdentity();
			try {
				return getSpaceNotificationService().getSpaceFlag(userId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public List<String> listSpaceNames() {
			checkManageSpacesPermission("unsupportedCrossSpaceNotificationPackages");
			final long token = Binder.clearCallingIdentity();
			try {
				return getSpaceNotificationService().getSpaceNames();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageMode(int userId, String packageName, int state) {
			checkManageSpacesPermission("setPackageNotificationStateForUser");
			final long token = Binder.clearCallingIdentity();
			try {
				getSpaceNotificationService().setNotificationState(userId, packageName, state);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int getSpaceIdForPackage(int userId, String packageName) {
			final long token = Binder.clearCallingIdentity();
			try {
				return getSpaceNotificationService().getNotificationState(userId, packageName);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public void bindHandle(Uri fileUri, PhoneHandle handle) {
			checkManageSpacesPermission("set ringtone for phone");

			final long token = Binder.clearCallingIdentity();
			try {
				setRingtoneForPhone(fileUri, handle);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public Uri getHandleUri(PhoneHandle handle) {
			checkManageSpacesPermission("get ringtone for phone account");

			final long token = Binder.clearCallingIdentity();
			try {
				return getRingtoneForPhone(handle);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public void setHandle(int spaceId, PhoneHandle handle) {
			checkManageSpacesPermission("assign phone to Space");

			final long token = Binder.clearCallingIdentity();
			try {
				assignPhoneToSpace(spaceId, handle);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public int getHandleIndex(PhoneHandle handle) {
			checkManageSpacesPermission("get space that phone is assigned to");

			final long token = Binder.clearCallingIdentity();
			try {
				return getAssignedSpaceForPhone(handle);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public boolean isHandleAvailable(PhoneHandle handle) {
			checkManageSpacesPermission("check if phone account is SMS capable");

			final long token = Binder.clearCallingIdentity();
			try {
				return isSmsCapable(handle);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public void setHandleOwner(int spaceId, PhoneHandle handle) {
			checkManageSpacesPermission("route SMS to Space");

			final long token = Binder.clearCallingIdentity();
			try {
				setPhoneSmsToSpace(spaceId, handle);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public int getHandleState(PhoneHandle handle) {
			checkManageSpacesPermission("get space that phone routes its SMS to");

			final long token = Binder.clearCallingIdentity();
			try {
				return getSpaceForPhoneSms(handle);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public List<PhoneHandle> getPhoneHandles() {
			checkManageSpacesPermission("return a list of phones");
			final long token = Binder.clearCallingIdentity();
			try {
				return getPhones();
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public void setSpaceSettings(int spaceId, Bundle settings) {
			checkManageSpacesPermission("set a transition screen");

			final long token = Binder.clearCallingIdentity();
			try {
				setSpaceTransition(spaceId, settings);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public Bundle getSpaceSettings(int spaceId) {
			checkManageSpacesPermission("get a space transition screen");

			final long token = Binder.clearCallingIdentity();
			try {
				return getSpaceTransition(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Notifies a push notification for a space.
		 *
		 * @param spaceId The space of the notification.
		 * @param title The title of the notification.
		 * @param content The text of the notification.
		 * @param contentIntent The intent of the notification.
		 */
		public void registerIntent(int spaceId, String title, String content, PendingIntent contentIntent) {
			checkManageSpacesPermission("notifiy push notification");

			final long token = Binder.clearCallingIdentity();
			try {
				// Each call picks the lowest notification id not in use, so an earlier push
				// notification is not replaced.
				notifySpacePushNotification(spaceId, title, content, contentIntent);

			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public int sendBroadcastInSpace(Intent intent, Bundle options, int spaceId) {
			checkManageSpacesPermission("start an activity as user");

			final long token = Binder.clearCallingIdentity();
			try {
				// Returns 1 whenever startActivityAsUser returns without throwing.
				return startActivityAsSpace(intent, options, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public boolean isSpaceReady() {
			checkManageSpacesPermission("check if more users can be added");

			final long token = Binder.clearCallingIdentity();
			try {
				return canAddMoreSpaces();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public int postNotificationForUser(String tag, int id, Notification notification, UserHandle user) {
			checkManageSpacesPermission("Send a notification as a user");

			final PackageManager packageManager = getPackageManager();
			// The package name and uid are read before the identity is cleared, so they describe
			// the caller and not this service.
			final String callingPackageName = packageManager.getNameForUid(Binder.getCallingUid());
			final INotificationManager inm = INotificationManager.Stub.asInterface(ServiceManager
					.getService(Context.NOTIFICATION_SERVICE));
			final int callingUid = Binder.getCallingUid();
			final long token = Binder.clearCallingIdentity();
			try {

				// Posts the notification only if the caller's own notifications are enabled, and
				// then returns 1. Returns -1 when they are blocked or the notification service
				// call fails.
				if (inm.areNotificationsEnabledForPackage(callingPackageName, callingUid)) {
					return notifyAsSpace(tag, id, notification, user);
				} else {
					Log.d(TAG, "notifyAsSpace - notifications blocked for caller: " + callingPackageName
							+ ", with uid: " + callingUid + ", aborting.");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
			return -1;
		}

		@Override
		public PendingIntent createPendingIntent(int requestCode, Intent[] intents, int flags, Bundle options, UserHandle user) {
			checkManageSpacesPermission("Get activities as a specific space");
			final long token = Binder.clearCallingIdentity();
			try {
				return getActivitiesAsSpace(requestCode, intents, flags, options, user);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

	};

	/** Runnable responsible for updating all notifications for spaces. */
	private Runnable mNotificationUpdateRunnable = new Runnable() {
		// Recounts the notifications and then reschedules itself. removeCallbacks runs first, so
		// at most one run is ever pending.
		public void run() {
			updateNotifications();
			mHandler.removeCallbacks(mNotificationUpdateRunnable);
			mHandler.postDelayed(mNotificationUpdateRunnable, mNotificationUpdateInterval);
		}
	};


    /**
     * load authorized signatures from resources, parse them
     * and store them in a set
     */
    private void loadAuthorizedSignatures() {
        // Each string is parsed by the Signature(String) constructor as the hex encoding of a
        // certificate. checkManageSpacesPermission accepts any caller signed with one of these
        // certificates.
        String[] signatureStrings = getResources().getStringArray(R.array.authorized_signatures);

        for (String signature : signatureStrings) {
            mAuthorizedSignatures.add(new Signature(signature));
        }
    }

    private SpaceNotificationService getSpaceNotificationService() {
        SpaceNotificationService service;
        // The shared static instance is used when present; otherwise it is built from the
        // application context.
        synchronized (this) {
            service = sSpaceNotificationService != null ? sSpaceNotificationService
                    : (sSpaceNotificationService = new SpaceNotificationService(getApplicationContext()));
        }
        return service;
    }

    /**
     * Fills both caches for the all-users id, which hasSpaceRestrictionHelper consults before the
     * cache of any single space.
     */
    private void loadDeviceWideRestrictionsCache() {
        final int deviceWideSpaceId = UserUtils.allUsers.getIdentifier();
        // Unlike the per-space load in onCreate, this reads only the restrictions stored in the
        // database, not those UserManager reports.
        final List<String> restrictions = SpaceRestriction.getRestrictions(deviceWideSpaceId);
        final List<String> modifiableRestrictions = new ArrayList<String>();

        for (String restriction : SpaceRestrictions.getAllRestrictions()) {
            if (SpaceRestriction.isRestrictionModifiable(deviceWideSpaceId, restriction)) {
                modifiableRestrictions.add(restriction);
            }
        }

        mSpaceModifiableRestrictions.put(deviceWideSpaceId, modifiableRestrictions);
        mSpaceRestrictions.put(deviceWideSpaceId, restrictions);
    }

    protected void onWipeUserDataCompleted(final int spaceId) {
        // USER_NULL is treated as "no space" and ignored. A space that is not in the deleting set
        // is left unchanged, so repeated completion broadcasts have no effect.
        if (spaceId != UserHandle.USER_NULL && mSpacesDeletingUserDataList.contains(spaceId)) {
            mSpacesDeletingUserDataList.remove(spaceId);

            if (getResources().getBoolean(R.bool.config_PostUserDataDeletionReProvisioningRequired)) {
                // remember that the user data of this space was deleted
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getUserDataDeletedForSpace(spaceId), true).commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Build a list of IPC method calls that are possible
        mIpcMethods = new HashMap<String, Method>();
        // getDeclaredMethods returns only methods declared in this class, private ones included.
        // If two methods carry the same annotation value, the one found later replaces the earlier
        // entry.
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(SpacesApi.class)) {
                SpacesApi annotation = m.getAnnotation(SpacesApi.class);
                mIpcMethods.put(annotation.value(), m);
            }
        }

        // ActiveAndroid must be initialised before any model class, such as SpaceRestriction,
        // AppControlledSpace or Transition, is used below.
        ActiveAndroid.initialize(this);

        // check if the SpaceRestrictions table has the column 'modifiable', add it otherwise
        try {
            // On an older schema, querying the column throws SQLiteException; the catch then adds
            // the column with default 1, so existing rows count as modifiable.
            ActiveAndroid.getDatabase().query("SpaceRestrictions", new String[] { "modifiable" }, null, null, null, null, null).close();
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

                    // On every start, for each user below 99, the settings package is installed
                    // for that user if missing and then unhidden. A RemoteException stops the loop
                    // for the remaining users.
                    ipm.installExistingPackageAsUser("com.lorvadex.android.settings", user.id, 0,
                            PackageManager.INSTALL_REASON_UNKNOWN, null);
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
                ACTION_UNCONFINE), 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this);

        loadAuthorizedSignatures();

        // Runs only once per install; a preference records that it has run.
        maybeEnableSpacesNotifications();

        // check if any space still has old controller settings to migrate
        for (SpaceInfo space : getSpacesInternal(true)) {
            // A controller package stored in preferences marks a space whose settings predate the
            // AppControlledSpace table. The values are copied into a new row and the three
            // preference keys are deleted, so each space is migrated only once.
            if (prefs.getString(getControllerPackageKey(space.id), null) != null) {
                // setup a space controller database entry
                AppControlledSpace controlledSpace = new AppControlledSpace(space.serialNumber, space.id, prefs.getString(
                        getControllerPackageKey(space.id), null), prefs.getInt(getControllerUidKey(space.id), -1), prefs.getString(
                        getControllerKeyKey(space.id), null));

                controlledSpace.save();

                // delete the shared preferences entry
                prefs.edit().
                        remove(getControllerKeyKey(space.id)).
                        remove(getControllerPackageKey(space.id)).
                        remove(getControllerUidKey(space.id)).
                        commit();
            }
        }

        // init restriction cache
        List<SpaceInfo> spaces = getSpacesInternal(true);

        for (SpaceInfo space : spaces) {
            // The restrictions from the database are merged with the UserManager restrictions of
            // the user, so the cache also answers known keys that were set on the user itself.
            List<String> restrictions = SpaceRestriction.getRestrictions(space.id);

            // add the restrictions set on the user itself
            for (String restriction : SpaceRestrictions.getAllRestrictions()) {
                if (mUserManager.hasUserRestriction(restriction, space.toUserHandle())) {
                    restrictions.add(restriction);
                }
            }

            // cache modifiable restriction list
            List<String> modifiableRestrictions = new ArrayList<String>();

            for (String restriction : SpaceRestrictions.getAllRestrictions()) {
                if (SpaceRestriction.isRestrictionModifiable(space.id, restriction)) {
                    modifiableRestrictions.add(restriction);
                }
            }

            // Spaces without an entry here read as having no restrictions and as fully modifiable,
            // because of how getSpaceRestrictions and isSpaceAttributeModifiable handle null.
            mSpaceModifiableRestrictions.put(space.id, modifiableRestrictions);
            mSpaceRestrictions.put(space.id, restrictions);
        }

        // special handling: if there is only one space: let adb default to all users
        if (spaces.size() == 1) {
            // With exactly one space, adb defaults to all users. createSpace sets this property
            // back to false.
            SystemProperties.set("debug.adb.default_USER_ALL", "true");
        }

        // check if all spaces have an icon
        for (SpaceInfo space : spaces) {
            // Hidden spaces are checked too, but setSpaceIcon does nothing for them, so they stay
            // without an icon.
            if (getSpaceIcon(space.id) == null) {
                setDefaultSpaceIcon(space.id);
            }
        }

        getSpaceNotificationService().initCrossSpaceNotifications(spaces);
        loadDeviceWideRestrictionsCache();
        // The static list is cleared and refilled by the loop below, dropping any ids left by an
        // earlier instance in the same process.
        mManagedSpaceIds.clear();

        deviceInfoChecker = new DeviceInfoChecker(this);
        spacesAPNManager = new SpacesAPNManager(this);

        for (SpaceInfo space : spaces) {

            // A stored private APN name takes precedence over a stored network type.
            // privateApnName gives the preference key for the space.
            if (prefs.getString(spacesAPNManager.privateApnName(space.id), "").length() > 0) {
                spacesAPNManager.requestPrivateApnNetwork(space.id);
            } else {
                int networkType = prefs.getInt(getNetworkIsolationKeyForSpace(space.id), -1);

                if(networkType != -1) {
                    spacesAPNManager.requestNetworkOfType(space.id, networkType);
                }
            }

            if (space.hasRestriction("ss_no_screenshot")) {
                // Screen-capture blocking and the sharing receiver state are applied again on
                // every start, for each space.
                setScreenCaptureDisabled(space.id, true);
            }

            // if space does not disallow space sharing send out: space sharing receiver required
            setSpaceSharingReceiverEnabledForSpace(!space.hasRestriction("ss_no_space_sharing_send"), space.id);

            // if a space is a managed space: add its space id to index of managed spaces
            if(space.isManaged()) {
                mManagedSpaceIds.add(space.id);
            }
        }

        spacesWifiManager =  new WifiConfigManager(this);
        // Created only here, after the loops above. The receivers registered below and most later
        // methods post to it.
        mHandler = new Handler(Looper.getMainLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        intentFilter.addDataScheme("package");

        // The handler argument makes package broadcasts arrive on the main looper, on the same
        // thread as the posted runnables.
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
        // Priority 100 places this receiver ahead of lower-priority receivers of ordered
        // broadcasts.
        userChangeFilter.setPriority(100);

        // Registered for this service's own user only, unlike the package and user-started
        // receivers, which use UserHandle.ALL.
        registerReceiver(mUserBroadcastReceiver, userChangeFilter);

        IntentFilter userStartedFilter = new IntentFilter(Intent.ACTION_USER_STARTED);
        registerReceiverAsUser(mUserStartedBroadcastReceiver, UserHandle.ALL, userStartedFilter, null,
                null);

        IntentFilter confineIntentFilter = new IntentFilter(ACTION_UNCONFINE);
        confineIntentFilter.addAction(ACTION_UNBLOCK);
        registerReceiver(mConfineReceiver, confineIntentFilter);

        // Adds this app's NotificationListener to the owner's list of enabled notification
        // listeners.
        enableXSpaceNotifications(UserHandle.USER_OWNER);

        if (getSpaceIcon(UserHandle.USER_OWNER) == null) {
            setSpaceIcon(UserHandle.USER_OWNER, BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_default_personal));
        }

        // Also schedules the first refresh, which is why this call must come after mHandler is
        // created.
        setNotificationUpdateTimer(prefs.getLong(KEY_NOTIFICATION_UPDATE_INTERVAL,
                SpacesManager.isSpacesUnsupported() ? DEFAULT_NOTIFICATION_UPDATE_INTERVAL : 0));

        spaces = getSpacesInternal(true);

        for (SpaceInfo s : spaces) {
            // Preloads each space's exit-on-sleep delay, hidden spaces included. A missing
            // preference gives 0, never exit.
            mExitOnSleepMap.put(s.id, prefs.getLong(getSpaceExitDelayKey(s.id), 0));
        }

        // restore the saved adb state of the owner unless the owner space disallows debugging features
        if (!hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER)) {
            // A saved value means the service stopped after leaving the owner. The owner's ADB
            // setting is restored and the saved value is reset to -1.
            int ownerAdbStatus = prefs.getInt(KEY_OWNER_ADB_STATE, -1);

            if (ownerAdbStatus != -1) {
                Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, ownerAdbStatus);
                prefs.edit().putInt(KEY_OWNER_ADB_STATE, -1).commit();
            }
        }

        String ssAndroidId = SystemProperties.get("persist.sys.ss_android_id");

        // The identifier is generated once and kept as a persistent system property. A failed
        // write is logged, and the old value stays.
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
        // Arms the unconfine alarm again from the stored deadline. A deadline that has already
        // passed unconfines at once.
        setUnconfineAlarm();

        for (SpaceInfo space : getSpaces()) {
            long blockTime = getSpaceBlockTime(space.id);
            // Every space with a stored block time other than -1 is checked again; setUnblockAlarm
            // ignores 0, a block without end.
            if (blockTime != -1L) {
                setUnblockAlarm(space.id);
            }
        }

        // initialize Client Cryptography
        try {
            // The class name comes from decodeString. Any failure is rethrown unchecked from
            // onCreate, so the service does not start without clientCrypto.
            Class<?> clientCryptoClass = ClientCryptoLoader.load(decodeString((short) 0, (byte) 0, 0));
            Constructor<?> constructor = clientCryptoClass.getDeclaredConstructor();
            this.clientCrypto = constructor.newInstance();
        } catch (Throwable t) {
            throw rethrow(t.getCause());
        }

        spacesAnalytics = new SpacesAnalytics(this);
        messagingService = Sscm.getInstance(getApplicationContext());

        mTransitionCache = new SparseArray<>();

        // cache space transitions
        for (SpaceInfo space : getSpacesInternal(true)) {
            Bundle transition = getSpaceTransition(space.id);
            // Only transitions stored as enabled are cached. switchSpace reads from storage when
            // the cache has no bitmap for a space.
            if (transition.getBoolean("key_enabled", false)) {
                Bitmap transitionBitmap = transition.getParcelable("key_bitmap");
                mTransitionCache.put(space.id, transitionBitmap);
            }
        }

        // cache space password recovery settings
        for (SpaceInfo space : getSpacesInternal(true)) {
            // Password recovery defaults to enabled for spaces that have no stored value.
            mSpacePasswordRecoveryMap.put(space.id, prefs.getBoolean(getSpacePasswordRecoveryKey(space.id), true));
        }

        Log.d(TAG, "Starting up. Sending com.lorvadex.android.intent.action.SPACE_STARTED");
        // Sent last, after every cache and receiver is ready.
        sendSpaceBroadcast(UserHandle.USER_OWNER, "com.lorvadex.android.intent.action.SPACE_STARTED");
    }

    protected void onSpaceSwitched(final int spaceId) {
        // USER_NULL is ignored as "no space".
        if (spaceId == UserHandle.USER_NULL) {
            return;
        }

        // Read before any other step, so the later check uses the confinement state at the moment
        // of the switch.
        final ConfineSpaceData confined = getConfinedSpace();
        // With auto-clean set, the action handler service is started in the space after the
        // START_SERVICE_DELAY of 2 seconds.
        if (hasSpaceRestriction("ss_ensure_space_auto_clean", spaceId)) {
            final SpaceInfo space = getSpace(spaceId);
            Message msg = new Message();
            msg.what = MESSAGE_START_SPACES_ACTION_HANDLER_SERVICE;
            msg.obj = space;
            mServiceDelayedHandler.removeMessages(MESSAGE_START_SPACES_ACTION_HANDLER_SERVICE, space);
            mServiceDelayedHandler.sendMessageDelayed(msg, START_SERVICE_DELAY);
        }

        final LockPatternUtils lpu = new LockPatternUtils(this);

        SpaceInfo space = getSpace(spaceId);

        // Dismiss keyguard when the space is locked but has no secure lock
        if (space != null && space.isLocked() && !lpu.isSecure(spaceId)) {
            // Runs only when the space is locked but its credential is not secure; the keyguard is
            // dismissed because there is nothing to enter.
            mKeyguard.dismiss(true, true);
        }

        if(hasSpaceRestriction("ss_disable_screen_lock", spaceId)) {
            // Any lock in the space is cleared on each entry while this restriction holds.
            mLockPatternWrapper.clearLock(spaceId);
        }

        // On entry, exclusive access is either set for the entered space or cleared, so the
        // previous space's setting never carries over.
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

        // A 5000 ms delay applies to the Bluetooth package change in the space. Restriction
        // changes made while the space is current pass 0 instead.
        adjustBluetoothFeature(spaceId, 5000);

        updateDebugStatus(spaceId);

        // go back to space 0 if the space disallows access, is deleting its user data, or another space is confined
        if (hasSpaceRestriction("ss_no_space_access", spaceId) || isSpaceCurrentlyDeletingUserData(spaceId) || (spaceId != confined.spaceId && confined.isSet())) {
            // Three cases send the device back to the owner: the space disallows access, its user
            // data is being wiped, or the device is confined to another space. Only the wipe case
            // shows its own toast; the other two share one.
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

            // switchSpace to user 0 needs no permission, and returns early when the owner is
            // already current.
            switchSpace(UserHandle.USER_OWNER);

            return;
        }

        // Only a switch that is allowed to stay reaches finishSpaceSwitch, which stops auto-stop
        // spaces, applies pending locks and launches queued shortcuts.
        finishSpaceSwitch(spaceId);
    }

    private void lockAllSpacesExcept(int spaceId) {
        List<SpaceInfo> spaces = getSpacesInternal(true);
        LockPatternUtils lpu = new LockPatternUtils(this);
        for (SpaceInfo space : spaces) {
            if (space.id != spaceId) {
                // Every other space, hidden ones included, must have its credential entered again
                // before it can be unlocked.
                lpu.requireCredentialEntry(space.id);
            }
        }
    }

    private void updateDebugStatus(int spaceId) {
        // Does nothing while the owner has DISALLOW_DEBUGGING_FEATURES. Otherwise it sets
        // ADB_ENABLED from the entered space's ss_disallow_adb restriction.
        if(!hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this);

            if (spaceId == UserHandle.USER_OWNER) {
                // restore the debugging state saved for the owner once the owner space is entered again,
                // unless the owner space disallows adb
                int ownerAdbStatus = prefs.getInt(KEY_OWNER_ADB_STATE, -1);

                // When the owner has ss_disallow_adb, ADB is forced off and the saved value is
                // kept, so it can be restored on a later entry once the restriction is gone.
                if (hasSpaceRestriction("ss_disallow_adb", spaceId)) {
                    Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
                } else if (ownerAdbStatus != -1) {
                    Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, ownerAdbStatus);
                    prefs.edit().putInt(KEY_OWNER_ADB_STATE, -1).commit();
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
            // Turns the adapter off for the whole device, then hides the Bluetooth package in the
            // space after the given delay.
            BluetoothAdapter.getDefaultAdapter().disable();

            enableDisableBluetoothInSpace(spaceId, false, delay);

            // show notification to inform user bluetooth had to be disabled
            showBluetoothDisabledNotification(spaceId);
        } else {
            // enable bluetooth again if it is to be restored
            if(mBluetoothCache) {
                // mBluetoothCache is true only if Bluetooth was on when switchSpace moved from an
                // unrestricted space into a restricted one. Only then is the adapter turned back
                // on, and the flag reset.
                BluetoothAdapter.getDefaultAdapter().enable();
                enableDisableBluetoothInSpace(spaceId, true, delay);
                mBluetoothCache = false;
            }
        }
    }

    private void clearExclusiveNetworkAccess() {
        if (!mExclusiveNetworkAccessEnabled) {
            Log.e(TAG, "Invalid method call.  Exclusive network access feature is not enabled");
            return;
        }

        // The identity is cleared so the network management call runs as this service, even when
        // reached from a binder thread.
        final long ident = Binder.clearCallingIdentity();
        try {
            final INetworkManagementService service =
                    INetworkManagementService.Stub.asInterface(
                            ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
            mClearExclusiveNetworkAccessMethod.invoke(service);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "caught exception: ", e);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    private void setExclusiveNetworkAccess(int spaceId) {
        if (!mExclusiveNetworkAccessEnabled) {
            Log.e(TAG, "Invalid method call.  Exclusive network access feature is not enabled");
            return;
        }

        final long ident = Binder.clearCallingIdentity();
        try {
            final INetworkManagementService service =
                    INetworkManagementService.Stub.asInterface(
                            ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
            int i = 0;
            // Copies the managed ids into an int array, for example [10, 12] when spaces 10 and 12
            // are managed, and passes it along with the entered space id.
            int[] managedSpaceIds = new int[SpacesManagerService.mManagedSpaceIds.size()];
            for (int id : SpacesManagerService.mManagedSpaceIds) {
                managedSpaceIds[i++] = id;
            }

            mSetExclusiveNetworkAccessMethod.invoke(service, spaceId, managedSpaceIds);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "caught exception: ", e);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A copy started in any user other than the owner stops itself. In the owner, START_STICKY
        // asks the system to recreate the service after it is killed.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Also starting the service keeps it alive as a started service once all clients have
        // unbound.
        startService(new Intent(getApplicationContext(), getClass()));
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the four receivers that onCreate registered.
        unregisterReceiver(mUserBroadcastReceiver);
        unregisterReceiver(mUserStartedBroadcastReceiver);

        unregisterReceiver(mConfineReceiver);
        unregisterReceiver(mSpacePackageReceiver);
    }

    public void namedIpc(SpacesNamedIpcData ipcData) {
        Method m = mIpcMethods.get(ipcData.getName());

        // Unknown names throw IllegalArgumentException before any permission check, and the
        // exception reaches the caller through onTransact.
        if (m == null) {
            throw new IllegalArgumentException("Unknown method: " + ipcData.getName());
        }

        // Only methods that carry SpacesPermission are checked; the annotation's value selects
        // which check runs.
        if (m.isAnnotationPresent(SpacesPermission.class)) {
            SpacesPermission annotation = m.getAnnotation(SpacesPermission.class);

            int spaceId = getSpaceIdParameter(m, ipcData);

            // MANAGE_SPACES and MANAGE_SPACES_FULL take the same path. checkManageSpacesPermission
            // accepts any of the four permissions, or an authorized signature.
            if (annotation.value().equals("com.lorvadex.android.permission.MANAGE_SPACES")) {
                if (spaceId != UserHandle.USER_NULL) {
                    checkManageSpacesPermission("Invoke " + m.getName(), spaceId);
                } else {
                    checkManageSpacesPermission("Invoke " + m.getName());
                }
            } else if (annotation.value().equals("com.lorvadex.android.permission.MANAGE_SPACES_FULL")) {
                if (spaceId != UserHandle.USER_NULL) {
                    checkManageSpacesPermission("Invoke " + m.getName(), spaceId);
                } else {
                    checkManageSpacesPermission("Invoke " + m.getName());
                }
            } else if (annotation.value().equals("com.lorvadex.android.permission.MANAGE_SPACES_PROTECTED")) {
                checkManageSpacesPermission("Invoke " + m.getName());
            } else {
                // A permission value not listed here rejects the call.
                throw new SecurityException("Unknown permission required: " + annotation.value());
            }
        }

        // The method runs with this service's identity, so inner checks such as the one in
        // hasSpaceRestriction see this process's uid.
        final long ident = Binder.clearCallingIdentity();
        try {
            // invoke spreads the args array over the method's parameters. A count or type mismatch
            // throws IllegalArgumentException, which the generic catch stores in ipcData.
            ipcData.setResult(m.invoke(this, ipcData.getArgs()));
        } catch (IllegalAccessException e) {
            Log.wtf(SpacesManagerService.TAG, "Access exception in named IPC", e);

            // An access failure is thrown to the caller instead of being stored in ipcData.
            throw new RuntimeException("IllegalAccessException invoking named IPC method", e);
        } catch (InvocationTargetException e) {
            Log.w(SpacesManagerService.TAG, e);
            // The method's own exception is unwrapped from InvocationTargetException and stored,
            // so the client sees the real cause.
            ipcData.setError((Exception)(e.getCause()));
        } catch (Exception e) {
            Log.w(SpacesManagerService.TAG, e);
            ipcData.setError(e);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    private int getSpaceIdParameter(Method method, SpacesNamedIpcData data) {
        Annotation[][] annotations = method.getParameterAnnotations();
        int paramCount = annotations.length;

        for(int paramIndex = 0; paramIndex < paramCount; ++paramIndex) {
            Annotation[] paramAnnotations = annotations[paramIndex];
            int annotationCount = paramAnnotations.length;

            for(int annotationIndex = 0; annotationIndex < annotationCount; ++annotationIndex) {
                Annotation annotation = paramAnnotations[annotationIndex];
                if(annotation instanceof SpaceId) {
                    return ((Integer)data.getArgs()[0]).intValue();
                }
            }
        }

        // USER_NULL means no parameter carries SpaceId; namedIpc then uses the permission check
        // that takes no space.
        return UserHandle.USER_NULL;
    }

    private void enableXSpaceNotifications(int spaceId) {
        HashSet<ComponentName> enabledServices = new HashSet<ComponentName>();
        final String settingName = Settings.Secure.ENABLED_NOTIFICATION_LISTENERS;
        String enabledServicesString = Settings.Secure.getStringForUser(getContentResolver(),
                settingName, spaceId);

        // The setting holds flattened component names joined by ':', for example "pkg/.A:pkg/.B".
        // It is parsed into a set, this app's listener is added, and the set is joined again.
        if (enabledServicesString != null && !"".equals(enabledServicesString)) {
            String[] enabledNames = enabledServicesString.split(":");
            for (int nameIndex = 0; nameIndex < enabledNames.length; nameIndex++) {
                // Entries that fail to unflatten are dropped when the setting is written back.
                ComponentName enabled = ComponentName.unflattenFromString(enabledNames[nameIndex]);
                if (enabled != null) {
                    enabledServices.add(enabled);
                }
            }
        }

        ComponentName xspaceNotificationListener = new ComponentName(this,
                NotificationListener.class);
        if (!enabledServices.contains(xspaceNotificationListener)) {
            enabledServices.add(xspaceNotificationListener);
        }

        StringBuilder enabledServicesStringBuilder = null;
        // HashSet order is unspecified, so the rewritten string may list the components in a
        // different order than before.
        for (ComponentName enabled : enabledServices) {
            if (enabledServicesStringBuilder == null) {
                enabledServicesStringBuilder = new StringBuilder();
            } else {
                enabledServicesStringBuilder.append(':');
            }
            enabledServicesStringBuilder.append(enabled.flattenToString());
        }

        String newEnabledServicesString =
                enabledServicesStringBuilder != null ? enabledServicesStringBuilder.toString() : "";
        Settings.Secure.putStringForUser(getContentResolver(), settingName,
                newEnabledServicesString, spaceId);
    }

    protected UserHandle createAppControlledSpace(int controllerUid, String name, int flags,
                                                  String controllerPackage, byte[] controllerKey) {
        // The caller's uid must belong to user 0.
        if (UserHandle.getUserId(controllerUid) != UserHandle.USER_OWNER) {
            throw new IllegalArgumentException("Application controlled spaces must be controlled from owner space");
        }

        if (controllerPackage == null) {
            throw new IllegalArgumentException("Application controlled spaces must set package name");
        }

        int controllerPackageUid;
        try {
            // GET_UNINSTALLED_PACKAGES also finds a package that is not installed for the current
            // user.
            controllerPackageUid = getPackageManager().getApplicationInfo(controllerPackage,
                    PackageManager.GET_UNINSTALLED_PACKAGES).uid;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Invalid application package name: "
                    + controllerPackage);
        }

        // Comparing uids ties the package name to the caller, so one app cannot register another
        // app's package as controller.
        if (controllerPackageUid != controllerUid) {
            throw new SecurityException("Controller package is not owned by caller: "
                    + controllerPackage);
        }

        // Remove any spaces this package already controls
        List<AppControlledSpace> appControlledSpaces = AppControlledSpace
                .findByControllerPackage(controllerPackage);
        // A package controls at most one space through this path: any spaces it already controls
        // are removed before the new one is made.
        for (AppControlledSpace appControlledSpace : appControlledSpaces) {
            removeSpace(appControlledSpace.spaceId);
            appControlledSpace.delete();
        }

        final long ident = Binder.clearCallingIdentity();
        UserHandle space;
        try {
            // 0x1000000 is ORed into the caller's flags for every app-controlled space.
            space = createSpace(name, 0x1000000 | flags);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }

        if(space != null) {
            // The key is stored as Base64 without line breaks, and authenticate decodes and
            // compares it byte by byte. A null key is stored as null, and authenticate then
            // rejects every credential for the space.
            final String encodedControllerKey = controllerKey == null ? null :
                    Base64.encodeToString(controllerKey, Base64.NO_WRAP);
            // The platform serial number is stored with the id; unlike user ids, serial numbers
            // are not reused after a user is removed.
            new AppControlledSpace(mUserManager.getSerialNumberForUser(space),
                    space.getIdentifier(), controllerPackage, controllerPackageUid,
                    encodedControllerKey).save();
        }

        return space;
    }

    /**
     * These three builders give the old preference keys, for example "KEY_CONTROLLER_KEY_10".
     * onCreate migrates them to AppControlledSpace and deletes them.
     */
    private String getControllerKeyKey(int spaceId) {
        return "KEY_CONTROLLER_KEY_" + spaceId;
    }

    private String getControllerPackageKey(int spaceId) {
        return "KEY_CONTROLLER_PACKAGE_" + spaceId;
    }

    private String getControllerUidKey(int spaceId) {
        return "KEY_CONTROLLER_UID_" + spaceId;
    }


    protected UserHandle createSpace(String name, int flags) {
        // The descriptor has no owner component and no icon, so the full createSpace assigns the
        // default icon and skips managed provisioning.
        SpaceDescriptor sd = new SpaceDescriptor.Factory(this).build();
        sd.name = name;
        sd.flags = flags;
        sd.ownerComponent = null;
        sd.icon = null;
        SpaceInfo space = createSpace(sd);

        return space == null ? null : space.toUserHandle();
    }

    /**
     * Reachable through named IPC as "createSpace" with MANAGE_SPACES. Returns null when the owner
     * disallows adding spaces, a hidden space cannot be made, or createUser fails.
     */
    @SpacesApi(value = "createSpace")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    protected SpaceInfo createSpace(SpaceDescriptor desc) {
        String spaceName = desc.name;
        int flags = desc.flags;
        SpaceInfo r;
        // Toasts are posted to mHandler because showing a Toast needs a looper thread, and binder
        // threads have none.
        if( hasSpaceRestriction("ss_disallow_add_space", UserHandle.USER_OWNER) ) {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.disallow_add_space_toast),
                            Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        UserManager userManager = (UserManager)this.getSystemService(Context.USER_SERVICE);

        // Worked flags: a request of 0x20000000 becomes 0x20000000 | 0x70000000 = 0x70000000.
        // createUser then gets 0x70000000 | 0x10000000, which is still 0x70000000 because that bit
        // is already set.
        if ((flags & 0x20000000) == 0x20000000 ) {

            // canMakeHiddenSpace checks that the platform's UserInfo declares the hidden-space
            // field.
            if (!canMakeHiddenSpace()) {
                /* Don't allow this */
                return null;
            }

            spaceName = DEFAULT_HIDDEN_SPACE_NAME;
            flags |= DEFAULT_HIDDEN_FLAGS;
        }

        UserInfo spaceUser = userManager.createUser(spaceName, flags
                | 0x10000000);
        // createUser returns null on failure. The toast appears only when the owner has
        // DISALLOW_ADD_USER; any other failure returns null without a message.
        if (spaceUser == null) {
            if( hasSpaceRestriction(UserManager.DISALLOW_ADD_USER, UserHandle.USER_OWNER) ) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.disallow_add_user_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            r = null;
        } else {

            // Replace any existing provider row for this space
            ContentValues spaceValues = new ContentValues(1);
            //delete row if it (already) exists
            getContentResolver().delete(SpacesManager.Provider.contentUri,
                                        "_id = " + spaceUser.id, null);

            //insert row
            spaceValues.put("_id", spaceUser.id);
            // Deleting first means a stale row left by an earlier user with the same id is
            // replaced rather than duplicated. A failed insert is only logged.
            Uri outUri = getContentResolver().insert(SpacesManager.Provider.contentUri,
                    spaceValues);
            if (outUri == null) {
                Log.e(TAG, "Unable to create record for space in provider.");
            }

            // Drops any alternate-auth credentials left under this id by a removed space.
            mAlternateAuth.removeUserCredentials(spaceUser.id);

            final long ident = Binder.clearCallingIdentity();
            // spaceUser successfully created
            try {
                // Default attributes are applied with the identity cleared, so
                // addSpaceRestriction's checks see this process's uid.
                setupDefaultSpaceAttributes(new SpaceInfo(spaceUser));
                updateSpaceSharingReceiver();
                // Check package restriction list
                disableAppsOnSpaceCreation(spaceUser);

                sendSpaceBroadcast(spaceUser.id,
                        "com.lorvadex.android.intent.ACTION_SPACE_CREATED");
            } finally {
                Binder.restoreCallingIdentity(ident);
            }

            // Track managed spaces
            if ((flags & 0x80000000) == 0x80000000) {
                    // Removing the Integer and then adding it keeps one entry per id. Calling
                    // remove with a plain int would remove by index instead.
                    final Integer id = spaceUser.id;
                    SpacesManagerService.mManagedSpaceIds.remove(id);
                    SpacesManagerService.mManagedSpaceIds.add(id);
            }

            if ((flags & 0x80000000) == 0x80000000) {
                // Analytics counters are reset only for managed spaces, matching the clear done in
                // removeSpace.
                spacesAnalytics.resetCounters(spaceUser.getUserHandle().getIdentifier());
            }

            spacesWifiManager.setWifiEnabledForUser(spaceUser.getUserHandle().getIdentifier(), true);


            if(desc.icon != null) {
                setSpaceIcon(spaceUser.id, desc.icon);
            } else {
                setDefaultSpaceIcon(spaceUser.id);
            }

            // The new space is started in the background before OneTimeSpaceInitService is started
            // in it.
            startSpace(spaceUser.getUserHandle().getIdentifier());

            Intent intent = new Intent();
            intent.setClass(this, OneTimeSpaceInitService.class);
            startServiceAsUser(intent, spaceUser.getUserHandle());

            // With more than one space, adb no longer defaults to all users; onCreate sets the
            // property to true only when exactly one space exists.
            SystemProperties.set("debug.adb.default_USER_ALL", "false");

            // Only a descriptor with an owner component gets status 1 and managed provisioning,
            // with that component's string parsed as the provisioning data URI.
            if(desc.ownerComponent != null) {
                setSpaceStatus(spaceUser.id, 1);
                provisionManagedSpace(desc.ownerComponent.toString(), spaceUser.id);
            }

            Settings.System.putIntForUser(getContentResolver(), NEW_PASSWORD_TYPE,
                    1, spaceUser.getUserHandle().getIdentifier());

            // The setting is read back only for the log line; -1 in the log means the read did not
            // find it.
            int indicator = Settings.System.getIntForUser(getContentResolver(), NEW_PASSWORD_TYPE, -1, spaceUser.getUserHandle().getIdentifier());
            Log.i(TAG, "User ID: " + spaceUser.getUserHandle().getIdentifier() + ", indicator: " + indicator);

            // Returns a fresh SpaceInfo with restrictions and status filled in. It is null if the
            // new space is not accessible.
            r = buildSpaceInfo(spaceUser);
        }

        return r;

    }

    private void disableAppsOnSpaceCreation(UserInfo spaceUser) {
        Resources res = getResources();
        String[] packageList = res.getStringArray(R.array.config_ssSpaceBlockOnCreateAppList);
        for( String pkg : packageList ) {
            try {
                // Each configured package is cleared and hidden in the new space. An unknown
                // package's IllegalArgumentException is ignored, and RemoteException is logged
                // inside setPackageEnabledInSpace.
                setPackageEnabledInSpace(pkg,false,spaceUser.id);
            } catch( IllegalArgumentException ie ) {
                /* Ignore unknown packages. */
            }
        }
    }

    protected int startSpace(int userHandle) {
        /* Will only start spaces you've already created. */

        int retval;
        // Unknown or inaccessible ids throw RuntimeException here, before any return code is
        // chosen.
        ensureHandleIsSpace(userHandle);

        UserInfo userInfo;
        UserManager mgr = (UserManager)getSystemService(Context.USER_SERVICE);

        try {
          userInfo = mgr.getUserInfo(userHandle);
            SpaceInfo space =  new SpaceInfo(userInfo);
            if (space == null) {
                // Not a space or no such user
                Log.e(TAG, "startSpace - not starting unknown space: "
                        + userHandle);
                retval = -1;

            } else if (userHandle != UserHandle.USER_OWNER && !space.isSpace()) {
                // Operation not allowed
                Log.e(TAG, "startSpace - not starting non-space.");
                retval = -101;

            } else if (UserUtils.getCurrentUserId() == userHandle) {
                // Already the current space
                Log.e(TAG, "startSpace - not starting current space.");
                retval = -2;

            } else if (ActivityManagerNative.getDefault().startUserInBackground(userHandle)) {
                retval = 0;

            } else {
                retval = -100;
            }

        } catch (RemoteException e) {
            Log.e(TAG, "Couldn't start space " + e);
            retval = -100;
        }

        return retval;
    }

    private void ensureHandleIsSpace(int userHandle) {
        // getSpace returns null for unknown users and for inaccessible non-owner spaces, so both
        // are rejected.
        if (!isSecureSpace(userHandle)) {
            String msg = String.format("User with ID: %d is not a Secure Space.", userHandle);
            throw new RuntimeException(msg);
        }
    }

    private boolean isSecureSpace(int userHandle) {
        return getSpace(userHandle) != null;
    }

    protected int startServiceInSpace(Intent service, int spaceHandle) {
        // Don't allow unknown handles.
        ensureHandleIsSpace(spaceHandle);

        int retval = 0;

        if (service == null) {
            retval = -100;
            Log.e(TAG, "Cannot start null service for user " + spaceHandle);
        } else {
            // The ComponentName that startServiceAsUser returns is not passed on, so 0 only means
            // the call was made.
            startServiceAsUser(service, UserUtils.getUserHandle(spaceHandle));
        }

        return retval;
    }

    protected void launchSpaceShortcut(String className, String pkgName,
            int spaceHandle) {
        ensureHandleIsSpace(spaceHandle);

        // Nothing happens when the space is already current; no shortcut is launched in that case.
        if (UserUtils.getCurrentUserId() != spaceHandle) {

            // The result of startSpace is ignored; the switch follows regardless.
            startSpace(spaceHandle);

            // The shortcut intent is queued before the switch starts, and delivered once it
            // completes.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.setPackage(pkgName);
            mainIntent.setClassName(pkgName, className);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Log.d(TAG, "Enqueue the intent waiting for the completion of switching");
            // One intent is kept per space, so a later shortcut for the same space replaces a
            // queued one. finishSpaceSwitch removes it and launches it 2 seconds after the switch,
            // provided setup is complete.
            mShortcutQueue.put(spaceHandle, mainIntent);

            switchSpace(spaceHandle);

        }
    }

    protected boolean isSpaceRunning(int spaceHandle) {
        UserManager mgr = (UserManager)getSystemService(Context.USER_SERVICE);
        UserHandle user = new UserHandle(spaceHandle);
        return mgr.isUserRunning(user);
    }

    private static Uri getSpaceIconUriNoHash(UserHandle user) {
        int spaceId = UserUtils.getUserId(user);
        Uri spaceUri = ContentUris
                .withAppendedId(SpacesManager.spacesUri, spaceId);
        return Uri.withAppendedPath(spaceUri, SPACE_ICON_PATH);
    }

    /**
     * Reads the icon from UserManager; returns null when none is set.
     */
    protected Bitmap getSpaceIcon(int spaceHandle) {
        return mUserManager.getUserIcon(spaceHandle);
    }

    protected Uri getSpaceIconUri(int spaceHandle) {

        Uri r;
        // The hash map is shared with SpacesProvider. Appending the hash makes the URI change with
        // each new icon, for example ".../10/icon?hash=" followed by a random UUID.
        String iconHash = SpacesProvider.iconHashes.get(spaceHandle);
        if (null == iconHash) {
            r = getSpaceIconUriNoHash(new UserHandle(spaceHandle));
        } else {
            r = getSpaceIconUriNoHash(new UserHandle(spaceHandle)).buildUpon()
                    .appendQueryParameter("hash", iconHash).build();
        }
        return r;
    }

    protected void setSpaceIcon(int spaceHandle, Bitmap icon) {

        SpaceInfo space = getSpace(spaceHandle);
        // Non-space handles are logged and hidden spaces get no icon. The null check comes only
        // after these two cases, so a null icon for them raises nothing.
        if (space == null) {
            /* Icons can't be setup readily for non-space handles. */
            Log.w(TAG, "setSpaceIcon - not setting icon for non-space");
        } else if (space.isHidden()) {
            /* Hidden spaces get no icon. */
        } else {
            if (icon == null) {
                throw new NullPointerException("Can't pass null Bitmap icon");
            }

            try {
                /* changes the Uri used for the icon to avoid cache */
                String newHash = UUID.randomUUID().toString();

                Uri spaceIconUri = getSpaceIconUriNoHash(new UserHandle(
                        spaceHandle));

                Uri.Builder builder = spaceIconUri.buildUpon();
                builder.appendQueryParameter("hash", newHash);
                spaceIconUri = builder.build();
                // The PNG is written through the content resolver to the hashed icon URI.
                OutputStream spaceIconOS = getContentResolver().openOutputStream(spaceIconUri, "rw");

                // PNG is lossless, so the quality argument of 100 has no effect.
                icon.compress(Bitmap.CompressFormat.PNG, 100, spaceIconOS);
                spaceIconOS.close();
                // The hash is recorded only after the PNG is written; if opening or closing the
                // stream fails, the old hash stays and the user icon is still set below.
                SpacesProvider.iconHashes.put(spaceHandle, newHash);

            } catch (IOException e) {
                Log.d(TAG, "Could not update icon cache");
            }

            // The icon is set on the user and ACTION_SPACE_INFO_CHANGED is sent even when writing
            // the cached PNG failed.
            mUserManager.setUserIcon(spaceHandle, icon);
            sendSpaceBroadcast(spaceHandle,
                    "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");

        }

    }

    protected void setDefaultSpaceIcon(int spaceHandle) {
        /* Setup icon for space */

        Bitmap icon = null;
        if (spaceHandle == UserHandle.USER_OWNER) {
            /* for handle == 0 owner */
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_default_personal);
        } else {
            // Spaces other than the owner get personal_space_1, stored through setSpaceIcon, which
            // does nothing for hidden spaces.
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.personal_space_1);

            /* Persists the icon */
            setSpaceIcon(spaceHandle, icon);
        }

    }

    // Builds a space icon from the given image. When the flag is set, a tray overlay tinted
    // with the given color (or the image's dominant color for -1) is drawn over it.
    public Bitmap createSpacesBitmap(Bitmap background, int color, boolean isPrivate) {
        // At density 2.0: width 96, height 84, icon 140 and padding 22 px. The image is drawn at
        // (22, 22) inside a transparent 140 by 140 bitmap.
        float scale = getResources().getDisplayMetrics().density;
        int width = (int) (48 * scale);
        int height = (int) (42 * scale);

        int iconSize = (int) (70 * scale);
        int padding = (int) (11 * scale);

        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw the tinted tray overlay if this is a private space
        if (isPrivate) {
            // Tray overlay icon.
            Bitmap trayIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tray);

            // In the private case the background is drawn at 48 by 42 dp, and the tinted tray is
            // drawn over it at 48 by 48 dp.
            canvas.drawBitmap(Bitmap.createScaledBitmap(background, width, height, false),
                    padding, padding, null);

            if (color == -1) {
                // -1 asks for the dominant colour. Because -1 is also opaque white, 0xFFFFFFFF,
                // white cannot be passed as a tint.
                color = SpaceUtils.getDominantColor(background);
            }

            // MULTIPLY tints the tray by multiplying each of its pixels with the colour.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);

            Paint paint = new Paint();
            paint.setColorFilter(filter);

            canvas.drawBitmap(Bitmap.createScaledBitmap(trayIcon, width, width, false),
                    padding, padding, paint);
        } else {
            // If is a public space only draw the background image.
            canvas.drawBitmap(Bitmap.createScaledBitmap(background, width, width, false),
                    padding, padding, null);
        }

        return bitmap;
    }


    protected List<SpaceInfo> getSpaces() {
        // Hidden spaces are left out; internal callers that need them use getSpacesInternal(true).
        return getSpacesInternal(false /* includeHidden */);
    }

    private List<SpaceInfo> getSpacesInternal(boolean includeHidden) {
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        List<SpaceInfo> spaces = null;

        List<UserInfo> users = userManager.getUsers();
        // When getUsers returns null, this method returns null rather than an empty list.
        if (users == null) {
            Log.e(TAG, "getSpaces - could not get list of spaces.");
        } else {
            spaces = new ArrayList<SpaceInfo>();
            for (UserInfo ui : users) {
                final SpaceInfo si = buildSpaceInfo(ui);
                // Skips users for which buildSpaceInfo returns null, space 99, and hidden spaces
                // unless includeHidden is true.
                if (si != null && si.id != 99
                        && (!si.isHidden() || includeHidden)) {
                    spaces.add(si);
                }
            }
        }

        return spaces;
    }

    /**
     * Get the info of the given space.
     *
     * @param spaceId - id (public integer) of the space.
     * @return The info of the given space, or null if the space
     *         with the given space id couldn't be found or isn't accessible.
     **/
    protected SpaceInfo getSpace(int spaceId) {
        final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        final UserInfo userInfo = userManager.getUserInfo(spaceId);
        return buildSpaceInfo(userInfo);
    }

    /**
     * Builds the SpaceInfo object based on the UserInfo object.
     */
    private SpaceInfo buildSpaceInfo(final UserInfo userInfo) {
        final SpaceInfo spaceInfo;
        if (userInfo == null) {
            spaceInfo = null;
        } else {
            // For the owner, KEY_OWNER_REGISTERED adds 0x2000000 to the flags of the UserInfo that
            // was passed in, changing that object in place before SpaceInfo is built.
            if (userInfo.id == UserHandle.USER_OWNER) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean userOwnerRegistered = prefs.getBoolean(KEY_OWNER_REGISTERED, false);
                if (userOwnerRegistered) {
                    userInfo.flags |= 0x2000000;
                }
            }

            spaceInfo = new SpaceInfo(userInfo);

            // Restrictions and the modifiable list come from the caches; modifiableRestrictions
            // stays null for a space that was never cached.
            spaceInfo.restrictions = getSpaceRestrictions(userInfo.id);
            spaceInfo.modifiableRestrictions = mSpaceModifiableRestrictions.get(userInfo.id);

            // Status comes from preferences, and is 0 when it was never set.
            spaceInfo.statusCode = getSpaceStatus(userInfo.id);

            // hide not accessible spaces except owner
            if (!spaceInfo.isAccessible() && spaceInfo.id != UserHandle.USER_OWNER) {
                // The owner is always returned. Any other space that SpaceInfo reports as
                // inaccessible comes back null, and most methods then treat it as non-existent.
                return null;
            }
        }

        return spaceInfo;
    }

    /**
     * Deletes the target space and all associated data immediately.
     * 
     * @param spaceId - id (public integer) of the target space
     * @return the boolean success/failure of the operation
     */
    protected boolean removeSpace(int spaceId) {
        ensureHandleIsSpace(spaceId);

        // ACTION_SPACE_REMOVING is sent before anything is removed, while the space still exists.
        sendSpaceBroadcast(spaceId, "com.lorvadex.android.intent.ACTION_SPACE_REMOVING");

        int currentUserId = UserUtils.getCurrentUserId();
        // If the space being removed is current, the device first switches to the owner; that
        // switch needs no permission.
        if (currentUserId == spaceId) {
            switchSpace(UserHandle.USER_OWNER);
        }

        // remove cached icon since it has same spaceId
        Uri iconStoreUri = getSpaceIconUriNoHash(new UserHandle(spaceId));
        // The cached icon is keyed by space id, so it is deleted here before a new space can reuse
        // the id.
        final int count = getContentResolver().delete(iconStoreUri, null, null);
        SpacesProvider.iconHashes.remove(spaceId);
        Log.d(TAG, String.format("Removed %d cached icon", count));

        UserManager uService = (UserManager) getSystemService(Context.USER_SERVICE);
        // read before the removal, after which the user is partial and no longer a space
        SpaceInfo targetSpaceInfo = getSpace(spaceId);
        // removeUser returns false on failure, and the cached icon is gone by then. The remaining
        // cleanup runs in onSpaceRemoved when ACTION_USER_REMOVED arrives.
        boolean success = uService.removeUser(spaceId);

        if (success) {
            updateSpaceSharingReceiver();

            // clear the analytics for the private space
            if (targetSpaceInfo.isManaged()) {
                spacesAnalytics.clearCounters(spaceId);
            }

            // Notify the wifi manager that the space was removed
            spacesWifiManager.onSpaceRemoved(spaceId, true);
        }
        return success;
    }

    /**
     * Checks whether the platform's UserInfo declares the hidden space flag.
     */
    public boolean canMakeHiddenSpace() {
        boolean available = false;

        try {
            // getField finds public fields only, so a field that exists but is not public counts
            // as unavailable.
            UserInfo.class.getField("SS_FLAG_HIDDEN_SPACE");
            available = true;

        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return available;
    }

    private String generateRandomPassword() {

        String psw = "";
        Random rand = new SecureRandom();
        int characterKind;
        // Length is nextInt(5) + 4, so 4 to 8 characters; a draw of 3 gives 7. Each character is a
        // digit, a lower-case letter or an upper-case letter with equal odds, since 97 and 65 are
        // the codes of 'a' and 'A'.
        int length = rand.nextInt(5);

        length += 4;

        for (int i = 0; i < length; i++) {
            characterKind = rand.nextInt(3);

            if (characterKind == 0) {
                psw += rand.nextInt(10);
            } else if (characterKind == 1) {
                char charToAdd = (char) (rand.nextInt(26) + 97);
                psw += charToAdd;
            } else if (characterKind == 2) {
                char charToAdd = (char) (rand.nextInt(26) + 65);
                psw += charToAdd;
            }
        }

        return psw;
    }

    /**
     * Switches into the specified space.
     *
     * @param spaceId The id of the space that needs to be switched to.
     * @return false if the switch was refused or failed.
     */
    protected boolean switchSpace(final int spaceId) {
        final boolean result;


        if (spaceId != UserHandle.USER_OWNER) {
            // Switching to the owner needs no permission, so exit paths such as the exit-on-sleep
            // runnable do not depend on the caller.
            checkManageSpacesPermission("switch space", spaceId);
        }

        // Any pending exit-on-sleep is cancelled first, even for switches that are refused below.
        mHandler.removeCallbacks(mExitOnSleepRunnable);
        // The entry count is incremented before any check, so refused attempts are counted too.
        spacesAnalytics.incrementAndSend(spaceId, SpacesAnalytics.SpacesAnalyticsType.SPACE_ENTRY_COUNT, messagingService);

        final ConfineSpaceData cfs = getConfinedSpace();

        boolean isCurrentSpace = (UserUtils.getCurrentUserId() == spaceId);
        boolean isAirlockSpace = (99 == spaceId);

        // Checks run in this order. Asking for the current space returns true before the airlock,
        // confined and deleting checks. A confined device refuses every space except the confined
        // one.
        if (isCurrentSpace) {
            // Asking for the current space returns true before the airlock, confinement and wipe
            // checks are made.
            Log.w(TAG, "switchSpace - not switching to the current space.");
            result = true;
        } else if (isAirlockSpace) {
            Log.w(TAG, "switchSpace - not switching to restricted space, aborting.");
            result = false;
        } else if ((spaceId != cfs.spaceId) && cfs.isSet()) {
            // A confined device refuses every space except space 0, whatever isSet reports for the
            // stored deadline.
            Log.e(TAG, "switchSpace - device is currently confined, aborting.");
            result = false;
        } else if (isSpaceCurrentlyDeletingUserData(spaceId)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.no_access_while_deleting_userdata),
                            Toast.LENGTH_LONG).show();
                }
            });
            Log.w(TAG, "switchSpace - not switching to space that is currently deleting user data.");
            result = false;
        } else {
            // Records whether Bluetooth was on only when moving from an unrestricted space into a
            // restricted one. adjustBluetoothFeature turns it back on later, on entry to an
            // unrestricted space.
            if (hasSpaceRestriction("ss_disallow_bluetooth", spaceId) &&
                    !hasSpaceRestriction("ss_disallow_bluetooth", UserUtils.getCurrentUserId())) {
                mBluetoothCache = BluetoothAdapter.getDefaultAdapter().isEnabled();
            }

            // Saved while the system user is current, so the owner's ADB setting is kept before
            // the target space's restrictions can change it.
            if (UserUtils.isCurrentUserSystem()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putInt(KEY_OWNER_ADB_STATE,
                        Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0))
                        .commit();
            }

            // A space with ss_no_space_access, or one that getSpace does not return, is refused
            // after the side effects above have already run.
            if (hasSpaceRestriction("ss_no_space_access", spaceId)) {
                Log.w(TAG, "switchSpace - not switching to restricted space, aborting.");
                result = false;
            } else if (getSpace(spaceId) == null) {
                Log.w(TAG, "switchSpace - space does not exist, aborting.");
                result = false;
            } else {
                // Hook in animation if requested.
                final Transition t = Transition.findTransitionBySpaceId(spaceId);
                // With an enabled transition, the dialog is posted to the main thread and true is
                // returned at once; switchUser is not called on this path.
                if (t != null && t.enabled) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the stored image when the cache has no bitmap for the
                            // space.
                            Bitmap bitmap = mTransitionCache.get(spaceId);
                            if (bitmap == null) {
                                Bundle bundle = getSpaceTransition(spaceId);
                                bitmap = bundle.getParcelable("key_bitmap");
                            }

                            TransitionController tc = new TransitionController(SpacesManagerService.this, spaceId, bitmap);
                            tc.showTransitionDialog();
                        }
                    });
                    result = true;
                } else {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // switchUser returns whether the switch request was accepted.
                    result = am.switchUser(spaceId);
                }
            }
        }

        return result;
    }

    /**
     * Set the name of a given space
     *
     * @param spaceId The space id of a space to rename.
     * @return the new space info of the target space.
     */
    protected SpaceInfo setSpaceName(int spaceId, String name) {

        ensureHandleIsSpace(spaceId);

        SpaceInfo spaceInfo = getSpace(spaceId);
        if (!spaceInfo.isHidden()) {
            // no access to hidden spaces
            UserManager uService = (UserManager) getSystemService(Context.USER_SERVICE);
            uService.setUserName(spaceId, name);
            sendSpaceBroadcast(spaceId, "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
            // Built directly from UserInfo, so unlike getSpace the returned info has no
            // restrictions or status filled in.
            spaceInfo = new SpaceInfo(uService.getUserInfo(spaceId));
        }
        return spaceInfo;
    }


    /**
     * Sets status of the given space.
     *
     * @param spaceId the space id.
     * @param status the new status; negative values are reported as errors.
     **/

    protected void setSpaceStatus(int spaceId, int status) {
        ensureHandleIsSpace(spaceId);

        // The key is "STATUS_KEY_" followed by the id, for example "STATUS_KEY_10"; getSpaceStatus
        // reads it with a default of 0.
        PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this)
                .edit().putInt(getStatusKeyForSpace(spaceId), status).commit();
        if (status < 0) {
            sendSpaceErrorBroadcast(spaceId, status);
        } else {
            sendSpaceBroadcast(spaceId, "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
        }
    }

    private int getSpaceStatus(int spaceId) {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(
                getStatusKeyForSpace(spaceId), 0);
    }

    private String getStatusKeyForSpace(int spaceId) {
        return "STATUS_KEY_" + spaceId;
    }

    /**
     * The owner carries DISALLOW_DEBUGGING_FEATURES exactly while at least one space, hidden ones
     * included, has ss_no_system_debug. The restriction is added or cleared only when the current
     * state differs.
     */
    private void checkSystemDebugDisable() {
        boolean enabled = true;
        List<SpaceInfo> spaces = getSpacesInternal(true /* includeHidden */);
        for (SpaceInfo space : spaces) {
            if (hasSpaceRestriction("ss_no_system_debug", space.id)) {
                enabled = false;
                break;
            }
        }
        if (enabled && hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER)) {
            //remove restriction if no space disables system debugging any more
            clearSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER);
        } else if (!enabled && !hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER)) {
            // Adding the restriction on the owner also runs willAddSpaceRestriction, which turns
            // ADB off.
            addSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER);
        }
    }

    /**
     * Add Space restriction list.
     *
     * @param key - key of the restriction.
     * @param spaceId - private space integer id.
     */
    protected void addSpaceRestriction(String key, int spaceId) {
        checkManageSpacesPermission("modify space restrictions", spaceId);
        if (key != null) {
            // expandRestriction may turn one name into several keys; each key is validated and
            // applied in turn.
            addSpaceRestrictions(SpaceRestrictions.expandRestriction(key), spaceId);
        }
    }

    private void addSpaceRestrictions(String[] restrictions, int spaceId) {
        // Three cases: device-wide changes need the manage permission, a change touching any
        // unmodifiable key needs MANAGE_SPACES_PROTECTED, and anything else needs the manage
        // permission.
        if (UserUtils.isAllUserId(spaceId)) {
            checkManageSpacesPermission("modify device wide space restrictions", spaceId);
        } else if (!isSpaceAttributeModifiable(restrictions, spaceId)) {
            checkCanModifyUnmodifiableAttributes("add ", spaceId);
        } else {
            checkManageSpacesPermission("modify space restrictions", spaceId);
        }

        // The identity is cleared so settings, UserManager and database calls run as this service.
        long callingId = Binder.clearCallingIdentity();

        try {
            for (String key : restrictions) {
                // Invalid keys are skipped. A key already present is not applied again, so its
                // side effects run only once.
                if (!SpaceRestriction.validateRestriction(spaceId, key)) {
                    Log.d(TAG, "addSpaceRestriction - not adding restriction - " + key);
                } else if (!getSpaceRestrictions(spaceId).contains(key)) {
                    willAddSpaceRestriction(key, spaceId);

                    // Known keys live in the SpaceRestriction table and the cache. Any other key
                    // is set as a UserManager restriction on the user.
                    if (SpaceRestrictions.isKnownRestriction(key)) {
                        SpaceRestriction.setRestrictionDisallowed(spaceId, key, true);
                    } else {
                        mUserManager.setUserRestriction(key, true, UserUtils.getUserHandle(spaceId));
                        if (key.equals(UserManager.DISALLOW_OUTGOING_BEAM)) {
                            // Announce the policy change to the space
                            Intent i = new Intent(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED);
                            sendBroadcastAsUser(i, new UserHandle(spaceId));
                        }
                    }

                    // didAddSpaceRestriction updates the cache, so it has to follow the store.
                    // hasSpaceRestriction reads only the cache for known keys.
                    didAddSpaceRestriction(key, spaceId);
                }
            }

        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    private void setSystemSettingsMicrophoneMute(int value, int userId) {
        // Applies only below SDK 24 (N). The setting name is read by reflection from
        // Settings.System, and a missing field is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                Field f = Settings.System.class.getDeclaredField("MICROPHONE_MUTE");
                String microphoneMute = (String) f.get(null);
                Settings.System.putIntForUser(getContentResolver(), microphoneMute, value, userId);
            } catch (Exception e) {
                Log.e(TAG,"Unable to retrieve MICROPHONE_MUTE: ",e);
            }
        }
    }

    private void willAddSpaceRestriction(String key, int spaceId) {
        // These settings are changed before the restriction is stored.
        if (UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES.equals(key)) {
            Settings.Secure.putIntForUser(getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0, spaceId);
        } else if (UserManager.DISALLOW_SHARE_LOCATION.equals(key)) {
            Settings.Secure.putIntForUser(getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF, spaceId);
        } else if (spaceId == UserHandle.USER_OWNER &&
                UserManager.DISALLOW_DEBUGGING_FEATURES.equals(key)) {
            // ADB is turned off only when debugging is disallowed on the owner; for other spaces
            // this key changes nothing here.
            Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        } else if (UserManager.DISALLOW_UNMUTE_MICROPHONE.equals(key)) {
            setSystemSettingsMicrophoneMute(1, spaceId);

            // The microphone is muted at once only when the space is current; otherwise only the
            // per-user setting changes.
            if (UserUtils.getCurrentUserId() == spaceId) {
                AudioSystem.muteMicrophone(true);
            }
        } else if ("ss_no_nfc".equals(key)) {
            setPackageEnabledInSpace(NFC_PACKAGE, false, spaceId);
        } else if ("ss_no_space_notifications".equals(key)) {
            // Sets policy 0 for the space; willClearSpaceRestriction sets 1 again.
            getSpaceNotificationService().setNotificationPolicy(spaceId, 0);
        }
    }

    private void showBluetoothDisabledNotification(int spaceId) {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getResources().getString(R.string.no_bluetooth_notification_title))
                .setContentText(getResources().getString(R.string.no_bluetooth_notification_text))
                .setSmallIcon(R.drawable.ic_qs_bluetooth_off)
                .setColor(getResources().getColor(android.R.color.system_accent3_600))
                .setStyle(new Notification.BigTextStyle().bigText(getResources().getString(R.string.no_bluetooth_notification_text)));
        // Posted to the space's user under the fixed id, so a second call replaces the first.
        manager.notifyAsUser(null, NO_BLUETOOTH_NOTIFICATION_ID, builder.build(), new UserHandle(spaceId));
    }

    private void cancelBluetoothDisabledNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification for every user, whichever space it was posted to.
        manager.cancelAsUser(null, NO_BLUETOOTH_NOTIFICATION_ID, UserHandle.ALL);
    }

    private void didAddSpaceRestriction(String key, int spaceId) {
        // Creates the cache list on first use and adds the key only if it is not already there.
        if (mSpaceRestrictions.get(spaceId) == null) {
            mSpaceRestrictions.put(spaceId,new ArrayList<String>());
        }
        if (!mSpaceRestrictions.get(spaceId).contains(key)) {
            mSpaceRestrictions.get(spaceId).add(key);
        }

        if ("ss_no_space_notifications".equals(key)) {
            updateNotifications();
        }
        else if ("ss_no_space_sharing_send".equals(key)) {
            setSpaceSharingReceiverEnabledForSpace(false, spaceId);
        }
        else if ("ss_disable_screen_lock".equals(key)) {
            // Clear any locks
            mLockPatternWrapper.clearLock(spaceId);
        }
        else if ("ss_ensure_mobile_only".equals(key)) {

            // Mobile-only requests a mobile network unless a private APN is in force. The network
            // type is always persisted, so onCreate requests it again after a restart.
            if (!hasSpaceRestriction("ss_ensure_private_apn_only", spaceId)) {
                spacesAPNManager.requestNetworkOfType(spaceId, ConnectivityManager.TYPE_MOBILE);
            }

            PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this)
                    .edit()
                    .putInt(getNetworkIsolationKeyForSpace(spaceId), ConnectivityManager.TYPE_MOBILE)
                    .commit();

        }
        else if ("ss_ensure_private_apn_only".equals(key)) {

            spacesAPNManager.requestPrivateApnNetwork(spaceId);

        } else if ("ss_ensure_sync_contacts".equals(key)) {

            Log.d(TAG, "MESSAGE_START_CONTACT_SYNC_SERVICE_ADD_ACCOUNT");

            SpaceInfo spaceInfo = getSpace(spaceId);
            // Schedule the contact sync start for this space
            Message msg = new Message();
            msg.what = MESSAGE_START_CONTACT_SYNC_SERVICE_ADD_ACCOUNT;
            msg.obj = spaceInfo;
            // Drop any pending request for this space
            mServiceDelayedHandler.removeMessages(MESSAGE_START_CONTACT_SYNC_SERVICE_ADD_ACCOUNT, spaceInfo);
            // Send it after a delay of 2 seconds
            mServiceDelayedHandler.sendMessageDelayed(msg, START_SERVICE_DELAY);
        } else if ("ss_no_screenshot".equals(key)) {
            setScreenCaptureDisabled(spaceId, true);
        } else if ("ss_no_system_debug".equals(key)) {
            checkSystemDebugDisable();
        }

        // The effects below apply only when the space is current; other spaces pick them up in
        // onSpaceSwitched on their next entry.
        final int currentUserId = UserUtils.getCurrentUserId();

        if (currentUserId == spaceId) {
            if ("ss_ensure_lock_other_spaces_on_enter".equals(key)) {
                lockAllSpacesExcept(spaceId);
            } else if ("ss_ensure_exclusive_network_access".equals(key)) {
                if (mExclusiveNetworkAccessEnabled) {
                    setExclusiveNetworkAccess(spaceId);
                }
            } else if (UserManager.DISALLOW_DEBUGGING_FEATURES.equals(key)) {
                updateDebugStatus(spaceId);
            } else if ("ss_disallow_bluetooth".equals(key)) {
                // A delay of 0 makes the Bluetooth package change happen at once.
                adjustBluetoothFeature(spaceId, 0);
            }
        }
    }

    protected void clearAllSpaceRestrictions(int spaceId) {
        // Clears every UserManager restriction set on the user first, then every stored space
        // restriction. Each goes through the normal checks and side effects.
        Bundle restrictions = mUserManager.getUserRestrictions(new UserHandle(spaceId));
        for (String key : restrictions.keySet()) {
            clearSpaceRestriction(key, spaceId);
        }
        for (String key : SpaceRestriction.getRestrictions(spaceId)) {
            clearSpaceRestriction(key, spaceId);
        }
    }

    /**
     * Clear Space restriction list.
     *
     * @param key - key of the restriction.
     * @param spaceId - private space integer id.
     */
    protected void clearSpaceRestriction(String key, int spaceId) {
        checkManageSpacesPermission("modify space restrictions", spaceId);
        if (key != null) {
            clearSpaceRestrictions(SpaceRestrictions.expandRestriction(key), spaceId);
        }
    }

    private void clearSpaceRestrictions(String[] restrictions, int spaceId) {
        if (UserUtils.isAllUserId(spaceId)) {
            checkManageSpacesPermission("modify device wide space restrictions", spaceId);
        } else if (!isSpaceAttributeModifiable(restrictions, spaceId)) {
            // Unlike the add path, keys that are not currently set are still cleared, and their
            // side effects run again.
            checkCanModifyUnmodifiableAttributes("remove", spaceId);
        } else {
            checkManageSpacesPermission("modify space restrictions", spaceId);
        }

        long callingId = Binder.clearCallingIdentity();

        try {
            for (String key : restrictions) {

                if (!SpaceRestriction.validateRestriction(spaceId, key)) {
                    Log.d(TAG, "clearSpaceRestrictions - not clearing restriction - " + key);
                } else {
                    willClearSpaceRestriction(key, spaceId);

                    if (SpaceRestrictions.isKnownRestriction(key)) {
                        SpaceRestriction.setRestrictionDisallowed(spaceId, key, false);
                    } else {
                        mUserManager.setUserRestriction(key, false, UserUtils.getUserHandle(spaceId));
                        if (key.equals(UserManager.DISALLOW_OUTGOING_BEAM)) {
                            // Announce the policy change to the space
                            Intent i = new Intent(DevicePolicyManager.ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED);
                            sendBroadcastAsUser(i, new UserHandle(spaceId));
                        }
                    }

                    // Removes the key from the cache after the store is updated, then runs the
                    // reverse side effects.
                    didClearSpaceRestriction(key, spaceId);
                }
            }

        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    /**
     * Binder callback whose monitor clearAppUserData waits on. completed and succeeded are written
     * under that lock before notifyAll.
     */
    static class ClearDataObserver extends IPackageDataObserver.Stub {

        boolean completed;
        boolean succeeded;

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            // The lock is the same monitor that clearAppUserData waits on, so notifyAll wakes that
            // waiter.
            synchronized (this) {
                this.completed = true;
                this.succeeded = succeeded;
                notifyAll();
            }
        }

        /**
         * Called by clearAppUserData while it holds the observer's lock.
         */
        public boolean isCompleted() {
            return completed;
        }
    }

    public boolean isPackageInstalledInSpace(String packageName, int userId) {
        boolean isPackageAvailable = false;
        IPackageManager pm = AppGlobals.getPackageManager();
        try {
            // True only when the package is available to the user and not hidden for it. A
            // RemoteException gives false.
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
                // Enabling makes an installed package available to a user who does not have it.
                pm.installExistingPackageAsUser(packageName, userId, 0, PackageManager.INSTALL_REASON_UNKNOWN, null);
            } else if (!enable) {
                // A package being disabled has its user data cleared.
                clearAppUserData(packageName, pm, userId);
            }

            // The hidden state is set last in every case: enabling unhides the package, and
            // disabling hides it after its data has been cleared.
            pm.setApplicationHiddenSettingAsUser(packageName, !enable, userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private boolean clearAppUserData(String packageName, IPackageManager pm, int userId) {
        boolean result = false;
        try {
            ClearDataObserver observer = new ClearDataObserver();
            // The lock is taken before the request, so onRemoveCompleted cannot call notifyAll
            // before the wait starts; otherwise that notification would be lost.
            synchronized (observer) {
                pm.clearApplicationUserData(packageName, observer, userId);
                long timeout = 0;

                while (!observer.isCompleted()) {
                    if (timeout > MAX_WAIT_TIME) {
                        // give up waiting after about a minute
                        break;
                    }
                    // wait releases the lock and returns on notifyAll or after 10 seconds. A
                    // spurious wakeup simply goes round the loop again.
                    observer.wait(WAIT_TIME_INCR);
                    timeout += WAIT_TIME_INCR;
                }
                if (!observer.isCompleted()) {
                    Log.w(TAG, "timed out waiting for PackageDataObserver.onRemoveCompleted");
                }
            }
            // succeeded keeps its default of false after a timeout, so a timed-out clear reports
            // failure.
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
            // VERSION_CODE_HIGHEST targets whatever version is installed, and DELETE_ALL_USERS
            // removes the package for every user. The observer only logs the outcome.
            pm.deletePackageVersioned(new VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST),
                    packageObserver, UserHandle.USER_OWNER, PackageManager.DELETE_ALL_USERS);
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
            // MATCH_UNINSTALLED_PACKAGES also lists packages that are not installed for this user.
            int flags = includeUninstalled ? PackageManager.MATCH_UNINSTALLED_PACKAGES : 0;

            ParceledListSlice<PackageInfo> lps = pm.getInstalledPackages(flags, userId);
            installedPackages = lps.getList();
            List<SpacePackageInfo> spacePackageInfoList = new ArrayList<SpacePackageInfo>();

            boolean spaceIsHidden = this.getSpace(userId).isHidden();

            for (PackageInfo pInfo : installedPackages) {
                // if the space is not hidden, we filter out packages that are only installed in the hidden space
                if (!spaceIsHidden) {
                    // Packages present only in hidden spaces are left out when a visible space is
                    // listed.
                    if (isPackageOnlyInHiddenSpace(pInfo.packageName)) {
                        continue;
                    }
                }

                // here the package is considered hidden if either it's not available in PackageManager anymore or
                // if it has been hidden with ApplicationHiddenSetting.
                boolean spacePackageInfoIsHidden = pm.getApplicationHiddenSettingAsUser(pInfo.packageName, userId) ||
                        pm.getPackageInfo(pInfo.packageName, 0, userId) == null;
                String populatedName = (String) packageManager.getApplicationLabel(pInfo.applicationInfo);

                // A package counts as hidden if it is hidden for the user or getPackageInfo
                // returns null for it.
                SpacePackageInfo sPI = new SpacePackageInfo(pInfo, spacePackageInfoIsHidden);
                sPI.setName(populatedName);
                spacePackageInfoList.add(sPI);
            }

            return spacePackageInfoList;

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // null only when a RemoteException was caught.
        return null;
    }

    private boolean isPackageOnlyInHiddenSpace(String packageName) {
        List<SpaceInfo> spaces = getSpacesInternal(true);
        boolean result = false;
        // True when at least one hidden space has the package and no visible space does. Installed
        // in hidden space 11 and in visible space 0 gives false; installed only in 11 gives true.
        for (SpaceInfo space : spaces) {
            if (isPackageInstalledInSpace(packageName, space.id)) {
                if (space.isHidden()) {
                    result = true;
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    public int sscmVerify(String str1, String str2, boolean targetPrimary) {
        try {
            // targetPrimary picks one of two verifier methods on clientCrypto. A true result
            // returns 0; otherwise a third method decides between -1 and -2.
            if (targetPrimary) {
                boolean verified;
                try {
                    // The class is resolved again on every call. A reflective failure is unwrapped
                    // with getCause and rethrown unchecked through rethrow.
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
            throw rethrow(undeclared);
        }
    }

    /**
     * Same flow as sscmVerify, with the user id passed to each method.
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

    /**
     * Returns the boolean from the clientCrypto call. Failures are unwrapped and rethrown
     * unchecked.
     */
    public boolean sscmInstallCertificate(String certificate) {
        try {
            try {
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
        // Runs before the restriction is removed and before the cache changes.
        if ("ss_no_space_notifications".equals(restrictionKey)) {
            getSpaceNotificationService().setNotificationPolicy(userId, 1);
        }
    }

    private void didClearSpaceRestriction(String restrictionKey, int userId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Removes the key from the cache whether or not it was there.
        if (mSpaceRestrictions.get(userId) != null) {
            mSpaceRestrictions.get(userId).remove(restrictionKey);
        }

        if ("ss_no_space_access".equals(restrictionKey)) {
            // Clearing ss_no_space_access announces ACTION_SPACE_AUTHORIZED for a visible space
            // only, not for the all-users id or a hidden space.
            if (!UserUtils.isAllUserId(userId) && !this.getSpace(userId).isHidden()) {
                sendSpaceBroadcast(userId, "com.lorvadex.android.intent.ACTION_SPACE_AUTHORIZED");
            }
        } else if ("ss_no_space_notifications".equals(restrictionKey)) {
            updateNotifications();
        }
        else if (UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES.equals(restrictionKey)) {
            // These branches reverse the add side effects: unknown sources set to 1, location to
            // high accuracy, and ADB on for the owner.
            Settings.Secure.putIntForUser(this.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1, userId);
        } else if ("ss_no_space_sharing_send".equals(restrictionKey)) {
            setSpaceSharingReceiverEnabledForSpace(true, userId);
        } else if (UserManager.DISALLOW_SHARE_LOCATION.equals(restrictionKey)) {
            Settings.Secure.putIntForUser(this.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, userId);
        } else if (userId == UserHandle.USER_OWNER && UserManager.DISALLOW_DEBUGGING_FEATURES.equals(restrictionKey)) {
            Settings.Global.putInt(this.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        } else if ("ss_no_system_debug".equals(restrictionKey)) {
            checkSystemDebugDisable();
        } else if (UserManager.DISALLOW_UNMUTE_MICROPHONE.equals(restrictionKey)) {
            setSystemSettingsMicrophoneMute(0, userId);
            if (UserUtils.getCurrentUserId() == userId) {
                AudioSystem.muteMicrophone(false);
            }
        } else if ("ss_ensure_mobile_only".equals(restrictionKey)) {
            // The network limit is lifted unless the private APN restriction still applies. The
            // stored network type is removed in both cases.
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
            msg.what = MESSAGE_START_CONTACT_SYNC_SERVICE_REMOVE_ACCOUNT;
            msg.obj = space;
            // Any pending remove request for this SpaceInfo object is dropped, and a new one is
            // scheduled with the 2 second delay.
            mServiceDelayedHandler.removeMessages(MESSAGE_START_CONTACT_SYNC_SERVICE_REMOVE_ACCOUNT, space);
            mServiceDelayedHandler.sendMessageDelayed(msg, START_SERVICE_DELAY);
        } else if ("ss_no_screenshot".equals(restrictionKey)) {
            setScreenCaptureDisabled(userId, false);
        } else if ("ss_no_nfc".equals(restrictionKey)) {
            setPackageEnabledInSpace(NFC_PACKAGE, true, userId);
        } else if ("ss_disallow_bluetooth".equals(restrictionKey)) {
            // Only the package is restored here. The adapter is turned back on by
            // adjustBluetoothFeature below, and only when the space is current.
            setPackageEnabledInSpace(BLUETOOTH_PACKAGE, true, userId);
        }

        final int currentUser = UserUtils.getCurrentUserId();
        // As on add, effects tied to the current space run only when the cleared space is current.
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

        // A null key is never reported as set.
        if (userRestriction == null) {
            return false;
        } else if (!UserUtils.isAllUserId(userId) &&
                hasSpaceRestriction(SpaceRestrictions.expandRestriction(userRestriction), UserUtils.allUsers.getIdentifier())) {
            // a restriction set for all users applies to every space
            return true;
        } else {
            // The all-users check comes first, so a restriction set for all users applies to every
            // space even when the space's own cache lacks it.
            return hasSpaceRestriction(SpaceRestrictions.expandRestriction(userRestriction), userId);
        }
    }

    private boolean hasSpaceRestriction(String[] keys, int userId) {

        // check if the calling process has the correct authority to access restrictions
        checkManageSpacesPermission("query space restrictions", userId);

        // Every key must be set for the result to be true, and an empty array returns true. With
        // keys {a, b} and only a cached, the result is false.
        boolean result = true;

        for (String key : keys) {
            if (SpaceRestrictions.isKnownRestriction(key)) {
                // A space without a cache list has no known restrictions.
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
                // UserManager answers for keys outside the known set, including keys it does not
                // recognise.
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
        // Each expanded key is updated separately.
        setSpaceAttributeModifiable(userHandle, SpaceRestrictions.expandRestriction(restriction), enable);
    }

    public void setSpaceAttributeModifiable(int userHandle, String[] restrictions, boolean enable) {
        for (String restriction : restrictions) {
            // The database is written first, then the cache; the cache list is created on demand.
            SpaceRestriction.setRestrictionModifiable(userHandle, restriction, enable);
            if (mSpaceModifiableRestrictions.get(userHandle) == null) {
                mSpaceModifiableRestrictions.put(userHandle, new ArrayList<String>());
            }
            if (enable && !mSpaceModifiableRestrictions.get(userHandle).contains(restriction)) {
                mSpaceModifiableRestrictions.get(userHandle).add(restriction);
            } else if (!enable && mSpaceModifiableRestrictions.get(userHandle).contains(restriction)) {
                mSpaceModifiableRestrictions.get(userHandle).remove(restriction);
            }
        }
    }

    protected boolean isSpaceAttributeModifiable(int userId, String restriction) {
        if (restriction == null) {
            return true;
        } else {
            // A null restriction counts as modifiable.
            return isSpaceAttributeModifiable(SpaceRestrictions.expandRestriction(restriction), userId);
        }
    }

    private boolean isSpaceAttributeModifiable(String[] keys, int userId) {

        boolean result = true;

        for (String key : keys) {
            // A space without a cached list reads as modifiable. Otherwise every key must be in
            // the list: a list of {a} with keys {a, b} gives false.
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
        // The cached list is returned directly, so callers inside this class see later changes to
        // it.
        return (mSpaceRestrictions.get(userId) == null ? new ArrayList<>() : mSpaceRestrictions.get(userId));
    }

    public void setNotificationUpdateTimer(long interval) {
        // Removing first means a new interval replaces the existing schedule instead of adding a
        // second one.
        mHandler.removeCallbacks(mNotificationUpdateRunnable);
        mNotificationUpdateInterval = interval;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Persisted even when it is 0, so refresh stays off after a restart.
        pref.edit().putLong(KEY_NOTIFICATION_UPDATE_INTERVAL, interval).commit();

        if (mNotificationUpdateInterval > 0) {
            mHandler.postDelayed(mNotificationUpdateRunnable, mNotificationUpdateInterval);
        }
    }

    public long getNotificationUpdateTimer() {
        return mNotificationUpdateInterval;
    }

    private void updateNotifications() {

        StatusBarNotification[] notifs = null;

        // The map is rebuilt under its own lock; onSpaceRemoved writes under the same lock.
        synchronized (mNotificationMap) {
            mNotificationMap.clear();

            try {
                // Reads this package's active notifications. If the service is dead, the method
                // returns with the map already emptied.
                notifs = NotificationManager.getService().getActiveNotifications(this.getPackageName());
            } catch (RemoteException ex) {
                // system process is dead if we're here.
                Log.e(TAG, "notification manager service is dead", ex);
                return;
            }

            if (notifs != null) {

                // used to track grouped notifications
                ArrayList<String> groups = new ArrayList<>();

                for (int i = 0; i < notifs.length; i++) {

                    // get the notification and extras bundle to get the space stuff
                    StatusBarNotification sbn = notifs[i];
                    // A notification without extras is treated as having an empty bundle.
                    Bundle origNotifExtras = sbn.getNotification().extras == null ? new Bundle() : sbn.getNotification().extras;

                    // Ongoing, non-clearable notifications are not counted.
                    if (!sbn.isClearable()) {
                        continue;
                    }

                    // get the target space id: either explicitly set or this space id
                    int targetId = origNotifExtras.getInt("android.service.lorvadex.extra.ss_created_by_space", sbn.getUser().getIdentifier());

                    // The target is the space in the ss_created_by_space extra, or else the
                    // posting user. Spaces with notifications restricted, or with a flag of 0, are
                    // skipped.
                    if (hasSpaceRestriction("ss_no_space_notifications", targetId) ||
                            getSpaceNotificationService().getSpaceFlag(targetId) == 0) {
                        continue;
                    }

                    // Don't count grouped notifications
                    if (sbn.getGroupKey() != null) {
                        // groups is shared across all spaces, so one group key counts once
                        // overall. Three notifications in one group add 1 to the space of the
                        // first one seen.
                        if (groups.contains(sbn.getGroupKey())) {
                            continue;
                        } else {
                            groups.add(sbn.getGroupKey());
                        }
                    }

                    // update the count of notifications in the space
                    int currentCount = mNotificationMap.get(targetId);
                    // SparseIntArray.get returns 0 for a missing key, so the first notification of
                    // a space sets its count to 1.
                    mNotificationMap.put(targetId, currentCount + 1);
                }

                // Sent once per pass whenever the service returned an array, even if nothing was
                // counted.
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
        // The posted notification only triggers a full recount.
        if (sbn.isClearable() && getSpaceNotificationService().isCreatedBySpace(sbn)) {
            // update the notification map
            updateNotifications();
        }
    }

	public void onNotificationRemoved(StatusBarNotification sbn) {
		int userId = sbn.getUser().getIdentifier();

		if (sbn.isClearable()) {
			// updateNotifications already broadcasts once. A second broadcast follows when the
			// removing user's notifications are not restricted.
			updateNotifications();

			if (!hasSpaceRestriction("ss_no_space_notifications", userId)) {
				sendCrossSpaceNotificationBroadcast();
			}
		}
	}

	/**
	 * Gets the number of notifications found in a Space.
	 *
	 * @param userId id of the Space
	 * @return number of notifications in a Space
	 */
	public int getNotificationCount(int userId) {
		// If the Space's notifications are not restricted, check to see how many are in the space.
		if (!hasSpaceRestriction("ss_no_space_notifications", userId)) {
			// The count comes from the last updateNotifications pass; a space with no entry gives
			// 0.
			return mNotificationMap.get(userId, 0);
		}

		// Notifications are restricted for this Space, just return 0.
		return 0;
	}

	private void setupDefaultSpaceAttributes(SpaceInfo space) {
		// Managed spaces and the owner start with ss_no_space_access set. The order of the steps
		// matters: restrictions added after the modifiable flags below, on a managed space, go
		// through the unmodifiable check, which needs MANAGE_SPACES_PROTECTED for the uid in
		// effect.
		if (space.isManaged() || space.id == UserHandle.USER_OWNER) {
			addSpaceRestriction("ss_no_space_access", space.id);
		}

		boolean modifiable = !space.isManaged();
		for (String name : SpaceRestrictions.getAllRestrictions()) {
			// Every known restriction becomes modifiable for unmanaged spaces and unmodifiable for
			// managed ones.
			setSpaceAttributeModifiable(space.id, name, modifiable);
		}

		if (space.isManaged()) {
			addSpaceRestriction("ss_disallow_name_change", space.id);
		}

		// ss_ensure_stop_space_on_exit makes finishSpaceSwitch stop this space whenever another
		// space is entered.
		if (space.isAutoStopSpace()) {
			addSpaceRestriction("ss_ensure_stop_space_on_exit", space.id);
			addSpaceRestriction("ss_disallow_name_change", space.id);

			// set up default stop on exit delay of 30 seconds
			setSpaceSleepOnExitDelay(space.id, 30 * 1000);
		}

		// On "user" builds, every new space disallows unknown sources and space debugging.
		if (!IS_DEBUG_BUILD) {
			addSpaceRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, space.id);
			addSpaceRestriction("ss_disallow_space_debug", space.id);
		}

		setSpaceSharingReceiverEnabledForSpace(!space.hasRestriction("ss_no_space_sharing_send"), space.id);
	}

	private void sendCrossSpaceNotificationBroadcast() {
		// A space of -1 skips the controller-package copy in sendBroadcastAsUserWithPermission.
		sendBroadcastAsUserWithPermission(
				new Intent("com.lorvadex.android.intent.ACTION_SPACE_NOTIFICATION_UPDATE"),
				-1, UserHandle.ALL);
	}

	private void sendSpaceErrorBroadcast(int space, int errorCode) {
		// The error code and the space travel as extras, and the broadcast also reaches the
		// space's controller package if it has one.
		Intent intent = new Intent("com.lorvadex.android.intent.ACTION_SPACE_ERROR");
		intent.putExtra("com.lorvadex.android.intent.EXTRA_ERROR_CODE", errorCode);
		intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", space);
		sendBroadcastAsUserWithPermission(intent, space, UserHandle.ALL);
	}

	private void sendSpaceBroadcast(int space, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", space);
		intent.putExtra("com.lorvadex.android.intent.EXTRA_FROM_USER_HANDLE", UserUtils.getCurrentUserId());
		// FLAG_RECEIVER_FOREGROUND gives receivers foreground priority.
		intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

		// Negative ids such as -1 get no serial number extra.
		if (space >= 0) {
			UserHandle userHandle = UserUtils.getUserHandle(space);
			UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
			long serialNumber = um.getSerialNumberForUser(userHandle);
			intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_SERIAL_NUMBER", serialNumber);
		}

		if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED")) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			// The data-deleted flag is consumed by the first switch broadcast for the space after
			// a wipe, together with the block-on-create app list when that list is not empty.
			if (settings.getBoolean(getUserDataDeletedForSpace(space), false)) {
				intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_DATA_DELETED", true);
				settings.edit().remove(getUserDataDeletedForSpace(space)).commit();

				String[] config = getResources().getStringArray(R.array.config_ssSpaceBlockOnCreateAppList);
				if (config.length > 0) {
					intent.putExtra("com.lorvadex.android.intent.EXTRA_BLOCK_ON_CREATE_APP_LIST", config);
				}
			}
		}

		sendBroadcastAsUserWithPermission(intent, space, UserHandle.ALL);
	}

	public void authenticate(int uid, int pid, int space,
						     byte[] credential, int credentialType) {
	    SpaceInfo spaceInfo = new SpaceInfo(mUserManager.getUserInfo(space));
		AppControlledSpace appControlledSpace = AppControlledSpace.findBySpaceId(space);

		// Only app controlled spaces are checked. For any other space the call returns without
		// effect.
		if (appControlledSpace != null) {
			switch (credentialType) {
			// Type 1 is the only credential type accepted; any other type throws
			// SecurityException.
			case 1: {
				if (spaceInfo == null || spaceInfo.partial) {
					String msg = "authenticate: unknown user #" + space;
					Log.e(TAG, msg);
					throw new SecurityException(msg);
				}

				if (!spaceInfo.isSpace()) {
					String msg = "authenticate: user #" + space + " is not a space.";
					Log.e(TAG, msg);
					throw new SecurityException(msg);
				}

			    if(!spaceInfo.isAppControlled()) {
			        String msg = "authenticate: user #" + space + " is not an application controlled space.";
			        Log.e(TAG, msg);
			    	throw new SecurityException(msg);
			    }

				// Check app control.
				if (uid != appControlledSpace.controllerUid) {
					// The caller's uid must equal the stored controller uid.
					Log.e(TAG, "authenticate: calling application does not control space.");
					throw new SecurityException("authenticate: calling application " +
						"does not control space.");
				}

				final String storedCredential = appControlledSpace.controllerKey;

				// A space created without a key rejects every credential.
				if (storedCredential == null) {
					String msg = "authenticate: space #" + space + " does not have auth key.";
					Log.e(TAG, msg);
					throw new SecurityException(msg);
				}

				byte[] storedKey = Base64.decode(storedCredential, Base64.DEFAULT);
				// Arrays.equals compares byte by byte; a null credential never equals a decoded
				// key.
				if (!Arrays.equals(credential, storedKey)) {
					Log.e(TAG, "authenticate: invalid key.");
					throw new SecurityException("authenticate: invalid key.");
				}

				// Add authorization.
				mAuthorizedUidPid.put(uid, pid);
				break;
			}
			default: {
				String msg = "authenticate: unknown auth type: " + credentialType;
				Log.e(TAG, msg);
				throw new SecurityException(msg);
			}
			}
		}
	}

	private boolean isAuthorizedSignature() {
		// Uses the calling uid in effect, so after clearCallingIdentity it checks this process.
		int callingUid = Binder.getCallingUid();
		IPackageManager pm = ActivityThread.getPackageManager();
		PackageInfo pi;
		try {
			/*
			 * There may be more than one package associated with the same UID.
			 * We check over all of them.
			 */
			String[] packages = pm.getPackagesForUid(callingUid);
			// Returns true at the first signature, from any package sharing the uid, that is in
			// mAuthorizedSignatures. Packages whose lookup throws are skipped.
			for (String packageName : packages) {
				try {
					pi = pm.getPackageInfo(packageName,
							PackageManager.GET_SIGNATURES,
							UserHandle.getUserId(callingUid));
					for (Signature signature : pi.signatures) {
						if (mAuthorizedSignatures.contains(signature)) {
							return true;
						}
					}
				} catch (RemoteException e) {
				}
			}
		} catch (RemoteException e) {
		}
		return false;
	}

	private final void checkManageSpacesPermission(String message, int spaceId) {
		// Delegates to the one-argument check; the result does not depend on spaceId.
		checkManageSpacesPermission(message);
	}

	private final void checkCallingUidIsSelf(String message) {
		// Compares app ids, so the same app in any user passes. Uids 10123 and 1010123 both have
		// app id 10123, the second being user 10.
		int appId = UserHandle.getAppId(Binder.getCallingUid());
		if (appId != UserHandle.getAppId(android.os.Process.myUid())) {
			throw new SecurityException("uid: " + appId + " is not my uid. Failed to " + message);
		}
	}

	private final void checkManageSpacesPermission(String message) {
		int uid = Binder.getCallingUid();
		boolean isManageSpacesPermissionGranted = ActivityManager.checkComponentPermission(
			"com.lorvadex.android.permission.MANAGE_SPACES", uid, -1, true) == PackageManager.PERMISSION_GRANTED;
		boolean isCreateAppControlledSpacesPermissionGranted = ActivityManager.checkComponentPermission(
			"com.lorvadex.android.permission.CREATE_APP_CONTROLLED_SPACES", uid, -1, true) == PackageManager.PERMISSION_GRANTED;
		boolean isManageSpacesFullPermissionGranted = ActivityManager.checkComponentPermission(
			"com.lorvadex.android.permission.MANAGE_SPACES_FULL", uid, -1, true) == PackageManager.PERMISSION_GRANTED;
		boolean isManageSpacesProtectedPermissionGranted = ActivityManager.checkComponentPermission(
			"com.lorvadex.android.permission.MANAGE_SPACES_PROTECTED", uid, -1, true) == PackageManager.PERMISSION_GRANTED;

		// Any one of the four permissions passes. Without all four, the caller's signing
		// certificate is tried before SecurityException is thrown.
		if (!isManageSpacesPermissionGranted && !isManageSpacesFullPermissionGranted &&
			!isManageSpacesProtectedPermissionGranted && !isCreateAppControlledSpacesPermissionGranted) {
			if (!isAuthorizedSignature()) {
				throw new SecurityException("uid: " + uid + ", " + "needs " +
						"MANAGE_SPACES permission to: " + message);
			}
		}
	}

	private void checkCanModifyUnmodifiableAttributes(String actionName, int userId) {
		// Only MANAGE_SPACES_PROTECTED allows changes to unmodifiable attributes. The failure is
		// an UnsupportedOperationException, not a SecurityException.
		if (ActivityManager.checkComponentPermission("com.lorvadex.android.permission.MANAGE_SPACES_PROTECTED",
				Binder.getCallingUid(), -1, true) != PackageManager.PERMISSION_GRANTED) {
			throw new UnsupportedOperationException("MANAGE_SPACES_PROTECTED" +
					" permission required to " + actionName + " unmodifiable attributes");
		}
	}

	/**
	 * Does all necessary cleanup after a Space is deleted.
	 *
	 * @param space id of the Space
	 */
	private void onSpaceRemoved(int space) {
		// Runs on ACTION_USER_REMOVED, after the user is gone, and clears state keyed by the id so
		// that a new space reusing it starts clean.
		sendSpaceBroadcast(space, "com.lorvadex.android.intent.ACTION_SPACE_REMOVED");
		getContentResolver().delete(SpacesManager.Provider.contentUri,
				"_id = " + space,
				null);

		synchronized (mNotificationMap) {
			// The count is set to 0 rather than removed.
			mNotificationMap.put(space, 0);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// The controller's authorization entry is dropped together with its row.
		AppControlledSpace appControlledSpace = AppControlledSpace.findBySpaceId(space);
		if (appControlledSpace != null) {
			mAuthorizedUidPid.delete(appControlledSpace.controllerUid);
			appControlledSpace.delete();
		}

		// Status, user string, data-deleted flag and exit delay preferences are removed in one
		// commit.
		settings.edit()
			.remove(getStatusKeyForSpace(space))
			.remove(getUserStringKeyForSpace(space))
			.remove(getUserDataDeletedForSpace(space))
			.remove(getSpaceExitDelayKey(space))
			.commit();

		mExitOnSleepMap.remove(space);

		// Restrictions are deleted from the database and from both caches.
		SpaceRestriction.deleteRestrictions(space);
		mSpaceRestrictions.remove(space);
		mSpaceModifiableRestrictions.remove(space);

		mTransitionCache.remove(space);

		Transition transition = Transition.findTransitionBySpaceId(space);
		if (transition != null) {
			// The transition image file and its row are deleted.
			deleteFile(transition.imageFileName);
			transition.delete();
		}

		settings.edit()
			.remove(getSpacePasswordRecoveryKey(space))
			.commit();

		mSpacePasswordRecoveryMap.remove(space);

		// Evaluates the owner's debugging restriction again now that this space no longer counts.
		checkSystemDebugDisable();

		// Integer.valueOf removes by value; remove with a plain int would remove by index.
		mManagedSpaceIds.remove(Integer.valueOf(space));
	}

	/**
	 * Stops a Space.
	 * @param userId the Space to stop.
	 */
	private void stopUser(int userId) {
		IActivityManager activityManager = ActivityManagerNative.getDefault();
		try {
			// The stopUser signature differs by SDK: (int, callback) below 24, and (int, force,
			// callback) from 24, here with force true. Failures are logged and the user keeps
			// running.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				IActivityManager.class.getDeclaredMethod("stopUser", int.class, IStopUserCallback.class).invoke(activityManager, userId, null);
			} else {
				IActivityManager.class.getDeclaredMethod("stopUser", int.class, boolean.class,
						IStopUserCallback.class).invoke(activityManager, userId, true, null);
			}
		} catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			Log.e(TAG, "Couldn't stop space: " + userId + " .Exception: " + e);
		}
	}

	/**
	 * Completes a switch to the specified Space: stops every other running Space
	 * that must be stopped on exit, then either locks the Space or dismisses its
	 * keyguard, switches to it and launches any queued shortcut.
	 *
	 * @param userIdToExclude The Space id that should not be stopped.
	 */
	private void finishSpaceSwitch(int userIdToExclude) {
		// Hidden spaces are included. The owner and the entered space are never stopped.
		for (SpaceInfo spaceInfo : getSpacesInternal(true)) {
			// Ensure for all other Spaces that have autoStop set they are stopped.
			if (spaceInfo.id != userIdToExclude &&
				spaceInfo.id != UserHandle.USER_OWNER &&
				hasSpaceRestriction("ss_ensure_stop_space_on_exit",
					spaceInfo.id) && isSpaceRunning(spaceInfo.id)) {
				stopUser(spaceInfo.id);
			}
		}

		// A lock deferred by lockSpace takes effect now. The keyguard dismissal, the native switch
		// call and the queued shortcut are then skipped.
		if (mSpacesToLock.contains(userIdToExclude)) {
			Log.d(TAG, "finishSpaceSwitch - locking space.");

			lockSpace(userIdToExclude);
		}
		else {
			// Dismiss the user's keyguard (only if not locking).
			IWindowManager windowManager = WindowManagerGlobal.getWindowManagerService();
			LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
			// Only a keyguard without a secure credential is dismissed.
			if (!lockPatternUtils.isSecure(userIdToExclude)) {
				try {
					windowManager.dismissKeyguard(null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// The native call's boolean result is not used.
			nSwitchSpace(userIdToExclude);
			final Intent shortcut = mShortcutQueue.get(userIdToExclude, null);

			if (shortcut != null) {
				// Removed before posting, so a later switch does not launch the same shortcut
				// again.
				mShortcutQueue.remove(userIdToExclude);
				final int spaceId = userIdToExclude;

				// The shortcut starts 2000 ms later, and only if USER_SETUP_COMPLETE is nonzero
				// for the space; otherwise it is dropped.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(checkUserSetupComplete(spaceId)) {
							startActivityAsUser(shortcut, UserUtils.getUserHandle(spaceId));
						}
					}
				}, 2000);
			}
		}
	}

	private void updateSpaceSharingReceiver() {
		// Enabled only when more than one visible space exists; the owner plus one visible space
		// gives 2 and enables it.
		boolean shouldEnable = getSpaces().size() > 1;
		setSpaceSharingReceiverEnabledForSpace(shouldEnable,
			UserUtils.getSystemUserHandle().getIdentifier());
	}

	private void setSpaceSharingReceiverEnabledForSpace(boolean shouldEnable, int userId) {
		try {
			ComponentName componentName = new ComponentName("com.lorvadex.android.sharing",
					"com.lorvadex.android.sharing.ReceiverActivity");

			int enableSetting = shouldEnable?
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

			IPackageManager pm = ActivityThread.getPackageManager();

			// Flags 0 leaves out DONT_KILL_APP, so the package manager may stop the sharing app's
			// process when the state changes.
			pm.setComponentEnabledSetting(
					componentName,
					enableSetting,
					0,
					userId,
					getPackageName());
		}
		catch (IllegalArgumentException e) {
			// A missing sharing package shows up as IllegalArgumentException and is logged as a
			// warning.
			Log.w(TAG, "SpacesSharing was not found, this may be intentional.");
		}
		catch (RemoteException re) {
			Log.e(TAG, "Could not disable sharing component for user " + userId);
		}
		catch(Exception e) {
			Log.e(TAG, "Unknown exception thrown, do not die.", e);
		}
	}

	public void provisionSpace(String msg, int userId) {
		// User 0 goes through owner provisioning, which also marks the owner registered; any other
		// id goes through managed provisioning.
		if (userId == UserHandle.USER_OWNER) {
			provisionOwnerSpace(msg);
		} else {
			provisionManagedSpace(msg, userId);
		}
	}

	private void provisionOwnerSpace(String msg) {
		checkManageSpacesPermission("provision owner space");

		SpaceInfo space = getSpace(UserHandle.USER_OWNER);

		// Setup default space attributes.
		setupDefaultSpaceAttributes(space);

		// getSpace always returns the owner while user 0 exists, so this check guards only against
		// a failed user lookup.
		if (space != null) {
			long token = Binder.clearCallingIdentity();
			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

				// Once this is set, buildSpaceInfo adds 0x2000000 to the owner's flags.
				settings.edit()
					.putBoolean(KEY_OWNER_REGISTERED, true)
					.commit();

				startServiceInSpace(
					createSpaceInitIntent(this, space, msg), space.id);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}
	}

	private void provisionManagedSpace(String msg, int spaceId) {
		checkManageSpacesPermission("provision managed space", spaceId);

		SpaceInfo space = getSpace(spaceId);

		// Nothing happens for unknown or inaccessible spaces.
		if (space != null) {
			long token = Binder.clearCallingIdentity();
			try {
				startServiceInSpace(
					createSpaceInitIntent(this, space, msg), space.id);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}
	}

	private static Intent createSpaceInitIntent(Context context, SpaceInfo space, String msg) {
		Uri data = null;
		if (msg != null) {
			data = Uri.parse(msg);
		}
		// The intent targets ProvisionSpaceService in com.lorvadex.android.agent. The message,
		// when present, is parsed into its data URI.
		Intent initIntent = new Intent("com.lorvadex.android.intent.ACTION_PROVISION_SPACE");
		initIntent.setClassName("com.lorvadex.android.agent",
			"com.lorvadex.android.agent.ProvisionSpaceService");

		if (data != null) {
			initIntent.setData(data);
		}

		return initIntent;
	}

	private String getNetworkIsolationKeyForSpace(int space) {
		return "NETWORK_ISOLATION_KEY_" + space;
	}

	private String getUserStringKeyForSpace(int space) {
		return "USER_STRING_KEY_" + space;
	}

	private String getUserDataDeletedForSpace(int space) {
		// Stored flags are found by this exact string, for example "USER_DATA_DELETETED_10", so it
		// must stay unchanged.
		return "USER_DATA_DELETETED_" + space;
	}

	/**
	 * Sets a string value against a Space for its future reference.
	 * Passing a null string should delete the existing string.
	 *
	 * @param space the Space to set the string against
	 * @param userString the string to set
	 */
	public void setSpaceUserString(int space, String userString) {
		ensureHandleIsSpace(space);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Putting null removes the key in SharedPreferences, matching the javadoc.
		settings.edit().putString(getUserStringKeyForSpace(space), userString).commit();
		sendSpaceBroadcast(space,
			"com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
	}

	/**
	 * Gets String value against a Space for its future reference.
	 *
	 * @param space the Space to get the string from
	 * @return the string for the specified Space
	 */
	public String getSpaceUserString(int space) {
		ensureHandleIsSpace(space);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getString(getUserStringKeyForSpace(space), "");
	}

	/**
	 * Deletes contents of a managed space, but keeps the space intact.
	 *
	 * @param space the managed space to delete contents from.
	 */
	private void deleteSpaceUserData(int space) {

		// A second request while a wipe is running is ignored; onWipeUserDataCompleted ends that
		// state.
		if (mSpacesDeletingUserDataList.contains(space)) {
			Log.w(TAG, "Skipping Wipe since wipe is currently in progress for this user.");
			return;
		}

		SpaceInfo spaceInfo = getSpace(space);

		boolean allowUserToDeleteUserData = spaceInfo.hasRestriction(
				"ss_ensure_allow_delete_user_data");

		boolean ensureSpaceAutoClean = spaceInfo.hasRestriction(
				"ss_ensure_space_auto_clean");

		// The owner can never be wiped. A managed space needs ss_ensure_allow_delete_user_data or
		// ss_ensure_space_auto_clean.
		if (space == UserHandle.USER_OWNER) {
			throw new SecurityException("Cannot delete UserData on owner Space");
		} else if ((spaceInfo.isManaged()) &&
				!allowUserToDeleteUserData &&
				!ensureSpaceAutoClean) {
			Log.w(TAG, "Not allowed to execute deleteSpaceUserData for managed space " + space);
			throw new SecurityException(
					"You need 'ss_ensure_allow_delete_user_data' or " +
							"'ss_ensure_space_auto_clean' to be allowed to " + "call deleteSpaceUserData()");
		}

		// A wipe needs a running space; for a stopped one only a toast is shown.
		if (!isSpaceRunning(space)) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
						getString(R.string.no_delete_user_data_while_stopped_support),
							Toast.LENGTH_LONG).show();
				}

			});
			Log.w(TAG, "Delete user data on a stopped space is not supported yet");
		} else {
			IUserManager manager = IUserManager.Stub
					.asInterface(ServiceManager.getService(Context.USER_SERVICE));
			try {
				Log.i(TAG, "Space " + space + " is ready to be wiped.");

				// wipeUserData is found by reflection on IUserManager. If it is missing, the error
				// is logged and the space is not marked as wiping.
				Method wipeMethod = IUserManager.class.getMethod("wipeUserData", int.class);
				wipeMethod.invoke(manager, space);

				// Marked only after invoke returns, so switchSpace and onSpaceSwitched refuse the
				// space until the completion broadcast arrives.
				mSpacesDeletingUserDataList.add(space);
			} catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	private boolean isSpaceCurrentlyDeletingUserData(int space) {
		checkManageSpacesPermission("query space state", space);
		return mSpacesDeletingUserDataList.contains(space);
	}
    public List<ResolveInfo> getPossibleShortcutsForUser(int userId) {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        IPackageManager ipm = ActivityThread.getPackageManager();

        try {
            // The queryIntentActivities call differs by SDK: it returns a List below 24, a
            // ParceledListSlice with int flags up to SDK 32, and takes long flags from 33
            // (TIRAMISU).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @SuppressWarnings("unchecked")
                List<ResolveInfo> shortcuts = (List<ResolveInfo>) IPackageManager.class.getDeclaredMethod("queryIntentActivities", Intent.class, String.class, int.class, int.class).invoke(ipm, shortcutIntent, shortcutIntent.resolveTypeIfNeeded(getContentResolver()), 0, userId);
                return shortcuts;
            } else {
                ParceledListSlice parceledShortcuts = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        ? (ParceledListSlice) IPackageManager.class.getDeclaredMethod("queryIntentActivities", Intent.class, String.class, int.class, int.class).invoke(ipm, shortcutIntent, shortcutIntent.resolveTypeIfNeeded(getContentResolver()), 0, userId)
                        : (ParceledListSlice) IPackageManager.class.getDeclaredMethod("queryIntentActivities", Intent.class, String.class, long.class, int.class).invoke(ipm, shortcutIntent, shortcutIntent.resolveTypeIfNeeded(getContentResolver()), 0L, userId);
                if (parceledShortcuts != null) {
                    return parceledShortcuts.getList();
                }
            }
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        // null on a reflection failure or a null slice.
        return null;
    }


    public void enableHiddenSpaceFeature(int spaceId) {
    }


    private void setActiveSpaceAdmin(String spacesPackageName, String spacesDeviceAdminReceiver) {
        ComponentName cn = new ComponentName(spacesPackageName, spacesDeviceAdminReceiver);
        ((DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(cn, false);
    }

    private void setSkipHints(boolean skipHints) {
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.SKIP_FIRST_USE_HINTS, skipHints ? 1 : 0);
    }

    private void setUserSetupComplete(boolean complete, int userId){
        int iComplete = complete ? 1 : 0;
        // Written for the given user and also, through putInt, for this process's own user.
        Settings.Secure.putIntForUser(getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, iComplete, userId);
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, iComplete);
    }

    private boolean checkUserSetupComplete(int userId){
        int complete = 0;
        try {
            // A missing setting counts as incomplete.
            complete = Settings.Secure.getIntForUser(getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, userId);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return complete != 0;
    }

    private boolean setDeviceOwner(String ownerApp) {
        boolean success;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                success = (Boolean) DevicePolicyManager.class.getDeclaredMethod("setDeviceOwner", String.class).invoke(dpm, ownerApp);
            } else {
                // SDK 35's form names the user (the owner's, as setDeviceOwner(ComponentName) did);
                // ownerApp is the admin component flattened ("package/receiver")
                success = (Boolean) DevicePolicyManager.class.getDeclaredMethod("setDeviceOwner", ComponentName.class, int.class)
                        .invoke(dpm, ComponentName.unflattenFromString(ownerApp), UserHandle.USER_SYSTEM);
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
            // true once the call returns. The preference is persistent, so it outlasts the user's
            // own choice of default.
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
            // Switching to the owner first lets every other user, including the previously current
            // one, be stopped.
            am.switchUser(spaceId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }

        // Every user except 0 is stopped, hidden spaces and user 99 included.
        for (UserInfo userInfo : um.getUsers()) {
            if (userInfo.id != spaceId) {
                stopUser(userInfo.id);
            }
        }

        if (ticks != 0) {
            // Turns the duration into a deadline: 60000 at an elapsedRealtime of 1000000 stores
            // 1060000. A value of 0 stays 0, no end.
            ticks += SystemClock.elapsedRealtime();
        }

        // Stored even when it is 0, so getConfinedSpace reports a confinement without end.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(KEY_OWNER_CONFINED_TIME, ticks).commit();
        setUnconfineAlarm();
    }

    /**
     * Un-confines device, removes the preference and unsets any alarms.
     */
    private void unconfineDevice() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // -1 marks the device unconfined; cancelling the same PendingIntent removes any pending
        // alarm.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(KEY_OWNER_CONFINED_TIME, -1L).commit();

        am.cancel(mUnconfineIntent);
    }

    /**
     * Sets an alarm to unconfine the device.
     */
    private void setUnconfineAlarm() {
        // An alarm is armed only for a positive deadline still ahead. A deadline that has passed
        // unconfines at once, and 0 and -1 do nothing.
        long ticks = getConfinedSpace().unconfineTime;

        if (ticks > 0) {
            if (ticks <= 0 || ticks >= SystemClock.elapsedRealtime()) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME_WAKEUP matches the elapsedRealtime deadline and wakes the
                // device. set replaces any alarm with the same PendingIntent.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ticks, mUnconfineIntent);
            } else {
                unconfineDevice();
            }
        }
    }

    /**
     * @return Wrapper object for confined space, where unconfineTime is the time in ticks as returned by
     * SystemClock.elapsedRealtime() the device is to be unconfined.
     */
    private ConfineSpaceData getConfinedSpace() {
        // Confinement is always to space 0; only the deadline is read from preferences.
        long unconfineTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(KEY_OWNER_CONFINED_TIME, -1L);
        ConfineSpaceData currentlyConfinedSpace = new ConfineSpaceData();
        currentlyConfinedSpace.unconfineTime = unconfineTime;
        currentlyConfinedSpace.spaceId = UserHandle.USER_OWNER;
        return currentlyConfinedSpace;
    }

    /**
     * Sets whether screen capture is disabled for spaceID
     * @param spaceId - space ID
     * @param disabled - true to disable screen capture, false otherwise
     */
    private void setScreenCaptureDisabled(int spaceId, boolean disabled) {
        // The identity is cleared for the window manager call. If the method is missing, the
        // request is only logged.
        long token = Binder.clearCallingIdentity();
        IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
        IWindowManager wm = IWindowManager.Stub.asInterface(b);
        try {
            // SDK 35's IWindowManager has no setScreenCaptureDisabled(int, boolean)
            IWindowManager.class.getDeclaredMethod("setScreenCaptureDisabled", int.class, boolean.class)
                    .invoke(wm, spaceId, disabled);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "IWindowManager.setScreenCaptureDisabled(int, boolean) not available: " + e);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Locks the SpaceUser if it is currently running.
     *
     * @param spaceId spaceID of user to lock.
     */
    protected void lockSpace(int spaceId) {
        // A space that is not running is ignored, and is not queued for a later lock.
        if (!isSpaceRunning(spaceId))
            return;

        if (UserUtils.getCurrentUserId() == spaceId) {
            Log.d(TAG, "lockSpace - locking space now");
            IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
            IWindowManager wm = IWindowManager.Stub.asInterface(b);
            try {
                // lockNow locks the screen; requireCredentialEntry then turns off trust agents
                // until the credential is entered.
                wm.lockNow(null);
                new LockPatternUtils(this).requireCredentialEntry(spaceId);
                mSpacesToLock.remove(spaceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "lockSpace - deferring to user switch.");
            // Deferred: finishSpaceSwitch locks the space when it is next entered.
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
        // Throws UnsupportedOperationException below SDK 22.
        validateAndroidVersion(Build.VERSION_CODES.LOLLIPOP_MR1, "block space");
        // Throws RuntimeException for an unknown space, or for a non-space whose type is not 0.
        validateSpace(spaceId, "block space");

        if (ticks == -1L) {
            unblockSpace(spaceId);
            return;
        }

        ComponentName componentName = new ComponentName(this, SpacesTrustAgent.class);
        LockPatternUtils lpu = new LockPatternUtils(this);


        // An insecure space gets a random temporary password, so the block has a credential to
        // enforce. The password is stored for unblockSpace.
        if (!lpu.isSecure(spaceId)) {
            Log.d(TAG, "blockSpace - space insecure, setting a temporary password.");

            String tempPassword = UUID.randomUUID().toString();
            mLockPatternWrapper.savePassword(spaceId, tempPassword, null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String key = String.format(KEY_USER_BLOCKED_TEMP_PASSWORD, spaceId);
            // kept: SDK 35 clears a credential only when handed the current one (unblockSpace)
            prefs.edit().putString(key, tempPassword).commit();
        }

        // The SpacesTrustAgent component is added to the space's enabled trust agents if it is
        // absent.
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
            // For example, 3600000 at an elapsedRealtime of 500000 stores 4100000; 0 stays 0, a
            // block without end.
            ticks += SystemClock.elapsedRealtime();
        }

        String key = String.format(KEY_USER_BLOCKED_TIME, spaceId);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(key, ticks).commit();

        // The alarm is set before locking; lockSpace defers the lock when the space is not
        // current.
        setUnblockAlarm(spaceId);

        lockSpace(spaceId);
    }

    /**
     * Sets an alarm to unblock the space.
     */
    private void setUnblockAlarm(int spaceId) {
        // Same rules as setUnconfineAlarm: a deadline that has passed unblocks at once, and 0 and
        // -1 set nothing.
        long blockTimeTicks = getSpaceBlockTime(spaceId);

        if (blockTimeTicks > 0) {
            if (blockTimeTicks <= 0 || blockTimeTicks >= SystemClock.elapsedRealtime()) {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The request code is the space id, so each space has its own alarm, and
                // unblockSpace cancels that one.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, spaceId, new Intent(ACTION_UNBLOCK).putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", spaceId), 0);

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

        String unblockTimePrefKey = String.format(KEY_USER_BLOCKED_TIME, spaceId);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // remove blocked pref
        prefs.edit().putLong(unblockTimePrefKey, -1L).commit();

        // clear alarm
        am.cancel(PendingIntent.getBroadcast(this, spaceId, new Intent(ACTION_UNBLOCK).putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", spaceId), 0));

        LockPatternUtils lpu = new LockPatternUtils(this);
        String tempPasswordKey = String.format(KEY_USER_BLOCKED_TEMP_PASSWORD, spaceId);
        // with the temporary password as the current credential; a lock of the user's own is refused and kept
        mLockPatternWrapper.savePassword(spaceId, "", prefs.getString(tempPasswordKey, null), DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

        // The stored temporary password is removed whether or not the credential change succeeded.
        prefs.edit().remove(tempPasswordKey).commit();

        IWindowManager iwm = WindowManagerGlobal.getWindowManagerService();

        // The keyguard is dismissed only if the space no longer has a secure credential.
        if (!lpu.isSecure(spaceId)) {
            try {
                iwm.dismissKeyguard(null, null);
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
        // The key has the form "user_10_blocked_time"; when it is absent the result is -1.
        String key = String.format(KEY_USER_BLOCKED_TIME, spaceId);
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

        // A SpaceInfo passes when isSpace() is true or its type is 0.
        if (!spaceInfo.isSpace() && spaceInfo.type != 0)
            throw new RuntimeException("not performing operation: " + operation + ", on non-space.");
    }


    private void startContactImporter(String[] lookupKeys, UserHandle sourceSpace, UserHandle destinationSpace, Messenger messenger) {
        Intent contactImporter = new Intent(this, SpacesContactsImporter.class);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.contact_lookup_keys", lookupKeys);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.from_user_handle", sourceSpace);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.to_user_handle", destinationSpace);
        contactImporter.putExtra("com.lorvadex.android.ssm.service.extra.messenger", messenger);

        // SpacesContactsImporter runs in the destination space; the source handle and the
        // messenger travel as extras.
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

        // -1 shares the default branch, so any unlisted code, such as 5, also maps to
        // status_error.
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
        // Sent to that user, and to the controller package of an app controlled space.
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
        // The identity is cleared for the whole method. On SecurityException it is restored before
        // the rethrow, and on the normal path at the end.
        final long callingId = Binder.clearCallingIdentity();
        if (mEcryptfsEnabled) {
            try {
                Integer ret = -1;
                // needsEcryptfsMount decides whether the storage has to be mounted with the
                // current password before the keys can be updated.
                boolean needsMount = (Boolean) mEcryptfsNeedsMount.invoke(null, spaceId);

                if (needsMount) {
                    // Only a space that needs a mount requires the current password to verify.
                    if (!checkSpaceAuth(spaceId, currentAuthType, currentPassword)) {
                        throw new SecurityException("Incorrect or invalid currentAuthData for unmounted space");
                    }
                    ret = (Integer) mEcryptfsMount.invoke(null, spaceId, currentAuthType, currentPassword);
                    if (ret < 0) {
                        Log.e(TAG, "Unable to update keys using current auth data");
                    }
                }
                // The update uses the current auth type with the new password, and an unmount
                // follows when a mount was done. Negative results are only logged.
                Integer updateResult = (Integer) mEcryptfsUpdate.invoke(null, spaceId, currentAuthType, newPassword);
                if (needsMount) {
                    ret = (Integer) mEcryptfsUnmount.invoke(null, spaceId);
                    if (ret < 0) {
                        Log.e(TAG, "Unable to update keys using current auth data");
                    }
                }
                if (updateResult < 0) {
                    Log.e(TAG, "Unable to update alternate auth");
                }
            } catch (SecurityException e) {
                Binder.restoreCallingIdentity(callingId);
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "Unable to update alternate auth", e);
            }
        }
        // The password is stored in the alternate store even when the ecryptfs update failed.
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
        // A wrong credential throws SecurityException before anything is removed.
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
                // Type 0 goes to the lock-screen credential; every other type goes to
                // AlternateAuth.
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
                // Storage is mounted with the verified credential before the space starts; a
                // negative mount result or any reflective failure returns -100.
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
        // Same steps as startSpaceUsingAuth, but this method switches to the space and returns
        // false where that one returns -100.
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
        // There is no separator: space 10 gives "KEY_EXIT_ON_SLEEP_DELAY10".
        return "KEY_EXIT_ON_SLEEP_DELAY" + spaceId;
    }


    /**
     * Sets the delay after screen off after which the space is exited.
     *
     * @param spaceId spaceID of space to set exit time delay.
     * @param delay   time in ms of delay.
     */
    public void setSpaceSleepOnExitDelay(int spaceId, long delay) {
        // Unknown spaces are ignored. The value goes both to the map that the screen-off handler
        // reads and to preferences for onCreate.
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
        // 0 for unknown spaces and for spaces that never set a delay.
        return getSpace(spaceId) != null ? mExitOnSleepMap.get(spaceId, 0l) : 0;
    }

    private void enableDisableBluetoothInSpace(final int spaceId, final boolean enabled, int delay) {
        IPackageManager pm = AppGlobals.getPackageManager();
        boolean hidden = false;
        try {
            hidden = pm.getApplicationHiddenSettingAsUser(BLUETOOTH_PACKAGE, spaceId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        boolean restrictionPresent = hasSpaceRestriction("ss_disallow_bluetooth", spaceId);

        // Acts only when the hidden state disagrees with the restriction: hidden without the
        // restriction, or visible with it. With the restriction set and the package visible it is
        // hidden; with both the restriction and the hidden state set nothing happens.
        if ((!restrictionPresent && hidden) || (restrictionPresent && !hidden)) { // one true or the other, but not both
            if (delay <= 0) {
                setPackageEnabledInSpace(BLUETOOTH_PACKAGE, enabled, spaceId);
            } else {
                // The delayed change uses the captured enabled value and space id, and does not
                // check the state again when it runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPackageEnabledInSpace(BLUETOOTH_PACKAGE, enabled, spaceId);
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
            // GET_CONFIGURATIONS makes reqFeatures available in the returned PackageInfo.
            FeatureInfo[] reqFeatures = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS).reqFeatures;

            if (reqFeatures == null) { // Some applications may have an empty declaration of features, so handle this edge case
                return 0;
            }

            for (FeatureInfo requestFeature : reqFeatures) {
                requiredFeatures.add(requestFeature.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves the required list empty, so the result is 0.
            e.printStackTrace();
        }

        // Compares names only. A device with {camera, wifi} and a package requiring {camera} gives
        // 0; a package requiring {nfc} gives 1.
        if (systemFeatures.containsAll(requiredFeatures)) {
            return 0;
        } else {
            return 1;
        }
    }

    private void sendBroadcastAsUserWithPermission(Intent intent, int space, UserHandle user) {
        // Always sent once to the given user, without a permission.
        sendBroadcastAsUser(intent, user);

        // For a space with a controller package, the same intent object is restricted to that
        // package and sent again to holders of CREATE_APP_CONTROLLED_SPACES, so the caller's
        // intent is changed.
        if (space != -1) {
            AppControlledSpace acs = AppControlledSpace.findBySpaceId(space);
            if (acs != null && !TextUtils.isEmpty(acs.controllerPackage)) {
                intent.setPackage(acs.controllerPackage);
                sendBroadcastAsUser(intent, user, "com.lorvadex.android.permission.CREATE_APP_CONTROLLED_SPACES");
            }
        }
    }

    public Bundle getMissingFeatureDialogBundle() {
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("dialog_key_positive",
                getResources().getString(R.string.exit));
        dialogArgs.putString("dialog_key_message",
                getResources().getString(R.string.missing_features_dialog));
        return dialogArgs;
    }

    /**
     * Gets the space in which the current user profile is.
     *
     * @return The space user handle
     */
    public UserHandle getCurrentSpace() {
        return new UserHandle(ActivityManager.getCurrentUser());
    }

    public boolean isUnknownSourcesAllowed(int spaceId) {
        boolean restricted = hasSpaceRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                spaceId);
        // A missing setting reads as 0, which counts as disallowed.
        boolean nonMarketAppsDisallowed = (Settings.Secure.getIntForUser(getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0, spaceId) == 0);
        return !restricted && !nonMarketAppsDisallowed;
    }

    private ComponentName getPstnConnectionServiceName() {
        return new ComponentName("com.android.phone",
                "com.android.services.telephony.TelephonyConnectionService");
    }

    private PhoneAccountHandle getPhoneAccountHandleForSubId(int subId) {
        return null;
    }

    private PhoneAccountHandle createPhoneAccountHandle(PhoneHandle p) {
        return null;
    }

    public void setRingtoneForPhone(Uri uri, com.lorvadex.android.ssm.PhoneHandle p) {
        PhoneAccountHandle accountHandle = createPhoneAccountHandle(p);
        if (accountHandle == null) {
            throw new IllegalArgumentException("Invalid phone handle");
        }
        try {
            Method setRingtone = mTelecomManager.getClass().getMethod("setRingtoneForAccount", PhoneAccountHandle.class, Uri.class);
            setRingtone.invoke(mTelecomManager, accountHandle, uri);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to set ringtone", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Unable to set ringtone", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Unable to set ringtone", e);
        }
    }

    public Uri getRingtoneForPhone(com.lorvadex.android.ssm.PhoneHandle p) {
        return null;
    }

    public void assignPhoneToSpace(int space, com.lorvadex.android.ssm.PhoneHandle p) {
        PhoneAccountHandle accountHandle = createPhoneAccountHandle(p);
        if (accountHandle == null) {
            throw new IllegalArgumentException("Invalid phone handle");
        }
        try {
            Method setAssignedSpace = mTelecomManager.getClass().getMethod("setAssignedSpaceForAccount", PhoneAccountHandle.class, int.class);
            setAssignedSpace.invoke(mTelecomManager, accountHandle, space);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to set assigned space", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Unable to set assigned space", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Unable to set assigned space", e);
        }
    }

    public int getAssignedSpaceForPhone(com.lorvadex.android.ssm.PhoneHandle p) {
        return 0;
    }

    public boolean isSmsCapable(com.lorvadex.android.ssm.PhoneHandle phone) {
        return false;
    }

    public void setPhoneSmsToSpace(int space, com.lorvadex.android.ssm.PhoneHandle phone) {
    }

    public int getSpaceForPhoneSms(com.lorvadex.android.ssm.PhoneHandle phone) {
        return -1;
    }

    public List<PhoneHandle> getPhones() {
        return null;
    }

    /**
     * Implemented in the spaces_jni library loaded by the static block; finishSpaceSwitch calls
     * it.
     */
    private static final native boolean nSwitchSpace(int spaceId);

    private static SecurityServiceProxy getInternalService() {
        SecurityServiceProxy service = null;

        synchronized (SpacesManagerService.class) {
            // asInterface returns null when no service is registered under this name.
            service = SecurityServiceProxy.Stub.asInterface(
                    ServiceManager.getService(SECURE_SPACES_SERVICE));
        }

        return service;
    }

    public void setSpaceTransition(int spaceId, Bundle b) {
        String fileName = TRANSITION_DEFAULT_STATIC_IMAGE;
        Bitmap bitmap = b.getParcelable("key_bitmap");
        if (bitmap != null) {
            try {
                // The file is stored privately in the app's files directory, for example
                // "transition_10"; getSpaceTransition reads it from there.
                fileName = "transition_" + spaceId;
                try (FileOutputStream out = this.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // an image that could not be saved is not recorded; the default is loaded instead
                fileName = TRANSITION_DEFAULT_STATIC_IMAGE;
            }
        }

        // The cache keeps the bitmap even when it is null; switchSpace then falls back to storage.
        mTransitionCache.put(spaceId, bitmap);
        // The transition counts as enabled when the bundle has no key_enabled.
        boolean enabled = b.getBoolean("key_enabled", true);
        Transition t = new Transition(spaceId, enabled, fileName);
        t.save();
    }

    public Bundle getSpaceTransition(int spaceId) {
        // Returns an empty bundle when nothing is stored; onCreate then reads key_enabled as
        // false.
        Transition t = Transition.findTransitionBySpaceId(spaceId);
        Bundle b = new Bundle();
        if (t != null) {
            String imageFileName = t.imageFileName;
            Bitmap transitionBitmap;
            if (imageFileName != null && imageFileName.equals(TRANSITION_DEFAULT_STATIC_IMAGE)) {
                transitionBitmap = BitmapFactory
                        .decodeResource(getResources(), R.drawable.default_transition);
            } else {
                // decodeFile returns null when the file is missing.
                transitionBitmap = BitmapFactory.decodeFile(getFilesDir().getPath() + "/" + imageFileName);
            }
            b.putParcelable("key_bitmap", transitionBitmap);
            b.putBoolean("key_enabled", t.enabled);
        }
        return b;
    }

    /**
     * Configure APN settings for particular space
     *
     * @param userHandle user whose selected APN name is stored
     * @param b          bundle with id, name, apn, server, user, password, apnType, proxy, port,
     *                   authType, mcc, mnc, protocol
     * @param action     3 deletes, 1 disables, 2 enables, anything else inserts or updates
     * @return the APN id given by the APN manager, positive on success
     */
    @SpacesApi(value = "configAPN")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public long configAPN(UserHandle userHandle, Bundle b, int action) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        long id = b.getLong("id", -1);
        String name = b.getString("name");
        String apn = b.getString("apn");
        String server = b.getString("server");
        String user = b.getString("user");
        String password = b.getString("password");
        String apnType = b.getString("apnType");
        String proxy = b.getString("proxy");
        String port = b.getString("port");
        String authType = b.getString("authType");
        String mcc = b.getString("mcc");
        String mnc = b.getString("mnc");
        String protocol = b.getString("protocol");

        // The id returned by saveApn replaces the input id.
        id = spacesAPNManager.saveApn(action, id, name, apn, server, user, password, apnType,
                proxy, port, authType, mcc, mnc, protocol);
        // Only a positive id together with a name stores the name as the space's private APN,
        // which onCreate requests again on the next start.
        if (id > 0 && name != null) {
            sharedPreferences.edit()
                    .putString(spacesAPNManager.privateApnName(userHandle.getIdentifier()), name)
                    .commit();
        }

        return id;
    }

    /**
     * Retrieve verbose device info
     */
    @SpacesApi(value = "getFullDeviceInfo")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public Map<String, String> getFullDeviceInfo() {
        return deviceInfoChecker.getNetworkInfo();
    }

    /**
     * Retrieve non-verbose device info
     */
    @SpacesApi(value = "getQuickDeviceInfo")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public Map<String, String> getQuickDeviceInfo() {
        return deviceInfoChecker.getDeviceInfo();
    }

    public void notifySpacePushNotification(int spaceId, String title, String content, PendingIntent contentIntent) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Notification n = new Notification.Builder(this).setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setLargeIcon(getSpaceIcon(spaceId)).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(title).setContentText(content)
                .setContentIntent(contentIntent)
                .setStyle(new Notification.BigTextStyle().bigText(content)).setAutoCancel(false).build();

        // We have to make sure the ID must be different every time, otherwise our notification will be replaced
        int id = PUSH_NOTIFICATION_MIN_ID;
        Set<Integer> usedIds = new HashSet<Integer>();
        try {
            StatusBarNotification[] snArray = NotificationManager.getService().getActiveNotifications(this.getPackageName());
            for (StatusBarNotification sn : snArray) {
                if (sn.getPackageName().equals(this.getPackageName())) {
                    usedIds.add(sn.getId());
                }
            }
            // Picks the lowest free id from 2 upward. With ids {2, 3, 5} active, the id is 4.
            for (int i = id; i < Integer.MAX_VALUE; ++i) {
                if (!usedIds.contains(i)) {
                    id = i;
                    break;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // If the active list could not be read, id 2 is used, which may replace an existing
        // notification.
        notificationManager.notifyAsUser(null, id, n, new UserHandle(spaceId));
    }

    public int startActivityAsSpace(Intent intent, Bundle options, int spaceId) {
        this.getApplicationContext().startActivityAsUser(intent, options,
                UserUtils.getUserHandle(spaceId));
        return 1;
    }

    public boolean canAddMoreSpaces() {
        Context context = this.getApplicationContext();
        UserManager userManager = (UserManager) context
                .getSystemService(Context.USER_SERVICE);
        return userManager.canAddMoreUsers();
    }

    public int notifyAsSpace(String tag, int id, Notification notification, UserHandle userHandle) {
        // Any notification with a nonzero icon gets ic_tray; an icon of 0 is left as it is.
        if (notification.icon != 0) {
            notification.icon = R.drawable.ic_tray;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notifyAsUser(tag, id, notification, userHandle);

        return 1;
    }

    public PendingIntent getActivitiesAsSpace(int requestCode, Intent[] intents, int flags,
                                              Bundle options, UserHandle userHandle) {
        return PendingIntent.getActivitiesAsUser(this.getApplicationContext(), requestCode, intents, flags, options,
                userHandle);
    }

    private String getSpacePasswordRecoveryKey(int spaceId) {
        return "KEY_SPACE_PASSWORD_RECOVERY" + spaceId;
    }

    @SpacesApi(value = "setSpacePasswordRecovery")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public void setSpacePasswordRecovery(int spaceId, boolean status) {
        // Check this is a valid space ID
        SpaceInfo space = getSpace(spaceId);
        if (space != null) {
            mSpacePasswordRecoveryMap.put(spaceId, status);
            // apply writes asynchronously, unlike the commit calls elsewhere in this class.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getSpacePasswordRecoveryKey(spaceId), status).apply();
        }
    }

    @SpacesApi(value = "isSpacePasswordRecoveryEnabled")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public boolean isSpacePasswordRecoveryEnabled(int spaceId) {
        boolean status = false;
        SpaceInfo space = getSpace(spaceId);
        if (space != null) {
            // Spaces without a cached value default to true; unknown spaces report false.
            status = mSpacePasswordRecoveryMap.get(spaceId, true);
        }

        return status;
    }

    @SpacesApi(value = "installApp")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public void installApp(Uri appFilePath, UserHandle user) {
        // The URI's path is used as a file path; if the file does not exist, nothing happens.
        File file = new File(appFilePath.getPath());
        if (file.exists()) {
            String absolutePath = file.getAbsolutePath();

            Intent intent = new Intent("com.lorvadex.android.intent.INSTALL_PACKAGES");
            intent.putExtra("com.lorvadex.android.intent.extra.PACKAGES_FILE_NAMES", new String[]{absolutePath});
            intent.setComponent(new ComponentName("com.lorvadex.android.ssm.service",
                    "com.lorvadex.android.ssm.service.packageinstaller.SpacesPackageInstallService"));
            // The install request runs as the target user.
            startServiceAsUser(intent, user);
        }
    }

    @SpacesApi(value = "getSystemAvailableFeatures")
    public FeatureInfo[] getSystemAvailableFeatures() {
        FeatureInfo[] infos = getPackageManager().getSystemAvailableFeatures();
        List<FeatureInfo> filtered = new ArrayList<FeatureInfo>();
        for (FeatureInfo info : infos) {
            // Filters the platform list by the masked names in mExcludedSystemFeatures.
            if (!mExcludedSystemFeatures.containsKey(info.name)) {
                filtered.add(info);
            }
        }
        return filtered.toArray(new FeatureInfo[filtered.size()]);
    }

    @SpacesApi(value = "hasSystemFeature")
    public boolean hasSystemFeature(String name) {
        // A feature of the platform reports true unless it is masked.
        return !mExcludedSystemFeatures.containsKey(name) && getPackageManager().hasSystemFeature(name);
    }

    @SpacesApi(value = "maskSystemFeature")
    public void maskSystemFeature(String name) {
        // The name is masked by mapping it to the first available feature not already excluded. If
        // every feature is already excluded, nothing is stored.
        FeatureInfo[] infos = getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo info : infos) {
            if (!mExcludedSystemFeatures.containsKey(info.name)) {
                // The masked name is stored with the first feature that is still visible
                mExcludedSystemFeatures.put(name, info);
                break;
            }
        }
    }

    @SpacesApi(value = "resetSystemFeatures")
    public void resetSystemFeatures() {
        // Clears every mask, so all platform features show again.
        mExcludedSystemFeatures.clear();
    }

    private String getCameraRestrictionKeyForSpace(int spaceId) {
        return "CAMERA_RESTRICTION_KEY_" + spaceId;
    }

    @SpacesApi(value = "setCameraMode")
    public void setCameraMode(UserHandle user, int mode) {

        /* Block attempts to set camera mode 2 when device_camera
         * is not available */
        if (SpaceFeature.hasFeature(this, "com.lorvadex.android.feature.device_camera")
                || mode != 2) {

            // Mode 2 is accepted only when the device_camera feature exists; any other mode is
            // always stored.
            int spaceId = user.getIdentifier();

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt(getCameraRestrictionKeyForSpace(spaceId), mode).commit();

            if (SpaceFeature.hasFeature(this, "com.lorvadex.android.feature.device_camera")) {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
                        Context.DEVICE_POLICY_SERVICE);
                dpm.getCameraDisabled(null, UserHandle.USER_ALL);
            }
        }
    }

    @SpacesApi(value = "getCameraMode")
    public int getCameraMode(UserHandle user) {
        // 0 when nothing was set.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(
                getCameraRestrictionKeyForSpace(
                        user.getIdentifier()), 0);
    }

    @SpacesApi(value = "isDeviceWideCameraDisabled")
    private boolean isDeviceWideCameraDisabled() {
        // Hidden spaces count too; the result is always false without the device_camera feature.
        if (SpaceFeature.hasFeature(this, "com.lorvadex.android.feature.device_camera")) {
            // True as soon as one space uses camera mode 2
            for (SpaceInfo info : getSpacesInternal(true)) {
                if (getCameraMode(info.toUserHandle()) == 2)
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @SpacesApi(value = "forceSscmConnection")
    public void forceSscmConnection(int spaceId, String[] services) {
        // A null messagingService is only logged.
        if (messagingService == null) {
            Log.e(TAG, "Could not force connection: SSCM service not present");
            return;
        }

        try {
            messagingService.forceConnections(spaceId, services);
        } catch (IOException e) {
            Log.e(TAG, "Error forcing SSCM connection", e);
        }
    }

    @SpacesApi(value = "setWifiConfig")
    public void setWifiConfig(UserHandle user, Bundle b) {
        // A null user or bundle is ignored.
        if (user != null && b != null) {
            spacesWifiManager.setWifiConfig(user.getIdentifier(), b);
        }
    }

    @SpacesApi(value = "clearWifiConfig")
    public void clearWifiConfig(UserHandle user, boolean deletePasswords) {
        if (user != null) {
            spacesWifiManager.clearWifiConfig(user.getIdentifier(), deletePasswords);
        }
    }

    /**
     * Enables notifications of the com.lorvadex.spaces package,
     * only on the first call.
     */
    private void maybeEnableSpacesNotifications() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {

            // if shared preference value exists then return early
            if (sharedPreferences.getBoolean(KEY_HAS_RUN_ENABLE_SPACES_NOTIFICATIONS, false)) {
                return;
            }

            INotificationManager notifier = INotificationManager.Stub.asInterface(
                    ServiceManager.getService(Context.NOTIFICATION_SERVICE));

            // Get the uid of the package
            String packageName = "com.lorvadex.spaces";
            // getPackageInfo throws NameNotFoundException for a missing package. The catch logs
            // it, and the finally block still marks the step as done.
            int uid = this.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.uid;
            // If the uid is invalid, nothing is enabled, yet the flag is still set by the finally
            // block.
            if (uid == android.os.Process.INVALID_UID) return; // don't do anything on an invalid uid

            // Set it to enabled
            notifier.setNotificationsEnabledForPackage(packageName, uid, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Written in every case, so this runs only once even after a failure.
            sharedPreferences.edit().putBoolean(KEY_HAS_RUN_ENABLE_SPACES_NOTIFICATIONS, true).commit();
        }
    }

    /**
     * Decodes a string from the decodeKeys table.
     *
     * @param keyIndex  sets the length of the result, 3 - 2 * keyIndex
     * @param encodedAt sets the first character, 111 + 4 * encodedAt
     * @param decodedAt sets where reading of the table starts, 4 + 2 * decodedAt
     * @return the decoded string
     */
    private static String decodeString(short keyIndex, byte encodedAt, int decodedAt) {
        char[] encoded = new char[3 - keyIndex * 2];
        int offset = 111 + encodedAt * 4;
        int index = 4 + decodedAt * 2;
        short[] key = decodeKeys;
        int i = 0;
        int last = encoded.length - 1;
        if (key == null) {
            offset = offset + index++ + 827;
        }
        while (true) {
            encoded[i] = (char) offset;
            if (i == last) {
                return new String(encoded);
            }
            i++;
            offset = offset + key[index++] + 827;
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave a method that does not declare it.
        // Callers write throw rethrow(t) so the compiler sees a throw, and a null argument makes
        // the throw raise NullPointerException.
        throw (T) thrown;
    }

}
