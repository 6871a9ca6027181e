package com.lorvadex.android.ssm.service;

import android.app.AppGlobals;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.PhoneHandle;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpacePackageInfo;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.namedipc.SpacesNamedIpcData;
import com.lorvadex.android.ssm.service.model.AppControlledSpace;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SpacesManagerService extends Service {

	private static final String TAG = SpacesManagerService.class.getSimpleName();

	/**
	 * The interval between space notification updates.
	 */
	private long mNotificationUpdateInterval;

	/**
	 * The Handler used to schedule notification updates and the exit on sleep runnable.
	 */
	private Handler mHandler;

	/** The APN manager that controls the allowed networks of spaces. */
	private SpacesAPNManager spacesAPNManager;

	public final long MAX_WAIT_TIME = 60000;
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

	/** HashMap of system features that are excluded. */
	private HashMap<String, FeatureInfo> mExcludedSystemFeatures = new HashMap<>();

	/**
	 * Broadcast receiver for package actions. The actions are broadcast again as Spaces package actions, and the app
	 * controlled spaces of removed or cleared packages are removed.
	 */
	private BroadcastReceiver mSpacePackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				broadcastPackageAction(intent, "com.lorvadex.android.intent.action.ACTION_PACKAGE_ADDED");
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				broadcastPackageAction(intent, "com.lorvadex.android.intent.action.ACTION_PACKAGE_REMOVED");

				// Check if it's an update. If true, then don't delete the space.
				boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				// If updating, don't remove space
				if (!isUpdate) {
					removeSpacesOfUninstalledPackage(intent);
				}
			} else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
				removeSpacesOfUninstalledPackage(intent);
			} else {
				Log.e(TAG, "Unrecognised intent action in PackageReceiver: " + intent.getAction());
			}
		}

		// Method to remove space of uninstalled package.
		private void removeSpacesOfUninstalledPackage(Intent intent) {
			// Only for the owner user: remove the spaces controlled by the package.
			int userHandleInt = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
			if (userHandleInt == UserHandle.USER_OWNER) {
				// Loop through all spaces associated with this package and remove the space
				for (AppControlledSpace acs : AppControlledSpace
						.findByControllerPackage(intent.getData().getSchemeSpecificPart())) {
					removeSpace(acs.spaceId);
				}
			}
		}

		// Helper method to broadcast package action.
		private void broadcastPackageAction(Intent intent, String action) {
			Intent packageChangedIntent = new Intent(action);
			packageChangedIntent.putExtras(intent);

			packageChangedIntent.putExtra("com.lorvadex.android.intent.EXTRA_PACKAGE_NAME",
					intent.getData().getSchemeSpecificPart());
			packageChangedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendBroadcastAsUser(packageChangedIntent, UserHandle.ALL);
		}
	};

	/** Receiver for user, screen and wipe broadcasts. */
	private BroadcastReceiver mUserBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int userHandleInt = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);

			if (intent.getAction().equals(Intent.ACTION_USER_REMOVED)) {
				onSpaceRemoved(userHandleInt);
			} else if (intent.getAction().equals(Intent.ACTION_USER_STOPPED)) {
				sendSpaceBroadcast(userHandleInt, "com.lorvadex.android.intent.ACTION_SPACE_STOPPED");
			} else if (intent.getAction().equals(Intent.ACTION_USER_INFO_CHANGED)) {
				sendSpaceBroadcast(userHandleInt, "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
			} else if (intent.getAction().equals(Intent.ACTION_USER_SWITCHED)) {
				sendSpaceBroadcast(userHandleInt, "com.lorvadex.android.intent.ACTION_SPACE_SWITCHED");
				onSpaceSwitched(intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL));
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				long exitTime = mExitOnSleepMap.get(UserUtils.getCurrentUserId(), 0L);
				if (exitTime > 0) {
					mHandler.postDelayed(mExitOnSleepRunnable, exitTime);
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mHandler.removeCallbacks(mExitOnSleepRunnable);
			} else if (intent.getAction().equals("com.lorvadex.android.intent.action.WIPE_USERDATA_COMPLETED")) {
				onWipeUserDataCompleted(intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL));
			} else if (intent.getAction().equals(Intent.ACTION_USER_ADDED)) {
				// 99 is the airlock space
				if (userHandleInt == 99) {
					String[] packageNames = getResources().getStringArray(R.array.ss_airlock_package_disable_list);
					for (String packageName : packageNames) {
						try {
							// Remove package for airlock space.
							AppGlobals.getPackageManager().deletePackageAsUser(packageName, null, 99,
									PackageManager.DELETE_SYSTEM_APP);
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
			if ("com.lorvadex.android.unconfine".equals(intent.getAction())) {
				unconfineDevice();

				// Check if intent is a unblock space signal
			} else if ("com.lorvadex.android.unblock".equals(intent.getAction())) {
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
			SpaceInfo space = getSpace(UserUtils.getCurrentUserId());

			// Only switch if the current space has an exit on sleep delay
			if (space != null) {

				if (mExitOnSleepMap.get(space.id, Long.valueOf(0)) > 0) {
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
				case 0:
					SpaceInfo altSpaceInfo = (SpaceInfo) msg.obj;
					Intent altSyncIntent = new Intent(getBaseContext(), SpacesActionHandlerService.class);

					startServiceInSpace(altSyncIntent, altSpaceInfo.id);

					break;
				// Start the space and run the contact sync service with action type 0 in it.
				case 1:
					SpaceInfo newSpaceInfo = (SpaceInfo) msg.obj;

					startSpace(newSpaceInfo.id);

					Intent contactsImporterIntent = new Intent(getBaseContext(), ContactSyncService.class);
					contactsImporterIntent.putExtra("com.lorvadex.android.intent.extra.action_type", 0);
					startServiceInSpace(contactsImporterIntent, newSpaceInfo.id);

					break;
				// Start the space and run the contact sync service with action type 1 in it.
				case 2:
					SpaceInfo spaceInfo = (SpaceInfo) msg.obj;

					startSpace(spaceInfo.id);

					Intent shortcutIntent = new Intent(getBaseContext(), ContactSyncService.class);
					shortcutIntent.putExtra("com.lorvadex.android.intent.extra.action_type", 1);
					startServiceInSpace(shortcutIntent, spaceInfo.id);
					break;
				// Default case (messages we don't handle should just go through).
				default:
					return false;
			}

			return true;
		}
	});

	/** Runnable responsible for updating all notifications for spaces. */
	private Runnable runnable = new Runnable() {
		public void run() {
			updateNotifications();
			mHandler.removeCallbacks(runnable);
			mHandler.postDelayed(runnable, mNotificationUpdateInterval);
		}
	};

	/**
	 * Binder class Defines methods that the spaces manager service makes public
	 */
	private final ISpacesManager.Stub mBinder = new ISpacesManager.Stub() {
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Transaction code of named IPC calls
			if (code == 16777214) {
				data.enforceInterface(getInterfaceDescriptor());
				SpacesNamedIpcData ipcData = (data.readInt() != 0) ? SpacesNamedIpcData
						.CREATOR.createFromParcel(data) : null;
				namedIpc(ipcData);
				reply.writeNoException();
				if (ipcData != null) {
					reply.writeInt(1);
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
		 * @param index the index to give to this space.
		 * @return the user handle of the space created.
		 */
		public UserHandle getSpaceUser(String spaceName, int index) {
			checkManageSpacesPermission("create spaces");
			final long token = Binder.clearCallingIdentity();
			try {
				return createSpace(spaceName, index);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public UserHandle resolveUser(String appStoreName, int spaceType, String packageName, byte[] systemData) {
			checkManageSpacesPermission("create app controlled spaces");
			final int spaceOwnerUid = Binder.getCallingUid();

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				return createAppControlledSpace(spaceOwnerUid, appStoreName, spaceType, packageName, systemData);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

	    /**
         * Removes the given space.
         */
        public boolean isSpaceHidden(int spaceId) {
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
				return SpacesManagerService.this.getSpaceIconUri(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isSpaceEncrypted(int spaceId) {
			checkManageSpacesPermission("check running state", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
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
				return startServiceInSpace(calledIntent, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void shareData(String activityName, String filePath, int spaceId) {
			checkManageSpacesPermission("launchSpaceShortcut", spaceId);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				launchSpaceShortcut(activityName, filePath, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int getSpaceOrder(int spaceId) {
			checkManageSpacesPermission("start space", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return startSpace(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public SpaceInfo getSpaceInfo(int spaceId, String spaceName) {
			checkManageSpacesPermission("rename spaces", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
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

		public void setSpaceOwner(int spaceId, int imageId) {
			checkManageSpacesPermission("set status", spaceId);

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				SpacesManagerService.this.setSpaceStatus(spaceId, imageId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		/**
		 * Adds a package restriction to a given space.
		 */
		public void addPackage(String packageName, int spaceId) {
			addSpaceRestriction(packageName, spaceId);
		}

		/**
		 * Removes a package restriction to a given space.
		 */
		public void hidePackage(String packageName, int spaceId) {
			clearSpaceRestriction(packageName, spaceId);
		}

		/**
		 * Checks if a package has a restriction on a given space.
		 */
		public boolean isPackageLocked(String packageName, int spaceId) {
			checkManageSpacesPermission("query space restrictions", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return hasSpaceRestriction(packageName, spaceId);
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
				return getNotificationCount(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void postNotification(StatusBarNotification sbn) {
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

		public Bitmap processIcon(Bitmap bitmap, int spaceId, boolean forNotification) {
			final long token = Binder.clearCallingIdentity();
			try {
				return createSpacesBitmap(bitmap, spaceId, forNotification);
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
				setPackageEnabledInSpace(packageName, enabled, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public List<SpacePackageInfo> getSpacePackageInfos(boolean includeSystem, int spaceId) {
			checkManageSpacesPermission("check packages", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return getPackagesForSpace(includeSystem, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageSpace(String packageName, int spaceId) {
			provisionSpace(packageName, spaceId);
		}

		public int addSpaceAlias(String action, String spacesManagerCode, boolean safe) {
			checkManageSpacesPermission("verify sscm messages");

			final long token = Binder.clearCallingIdentity();
			try {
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
				return getSpaceUserString(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setSpaceName(int spaceId, String key) {
			checkManageSpacesPermission("set user string", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				setSpaceUserString(spaceId, key);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void writeSpaceData(int sourceSpaceId, byte[] data, int offset) {
			final int senderUid = Binder.getCallingUid();
			final int senderPid = Binder.getCallingPid();
			final long token = Binder.clearCallingIdentity();
			try {
				authenticate(senderUid, senderPid, sourceSpaceId, data, offset);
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
				return SpacesManagerService.this.getPossibleShortcutsForUser(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void linkSpaces(String packageName, String activityName) {
			checkManageSpacesPermission("set active space admin");

			final long token = Binder.clearCallingIdentity();
			try {
				SpacesManagerService.this.setActiveSpaceAdmin(packageName, activityName);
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
		 * @param className the component to set as device owner.
		 * @return the result of setting the device owner.
		 */
		public boolean isPackageHidden(String className) {
			checkManageSpacesPermission("set device owner");

			// We need to clear out the caller's identity and use the identity
			// of this service to perform the action as we want system to
			// perform the action on our behalf.
			final long token = Binder.clearCallingIdentity();
			try {
				return setDeviceOwner(className);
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

		public void setUserMode(int spaceId, int mode) {
			checkManageSpacesPermission("set allowed network", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				if (mode == -1) {
					spacesAPNManager.setNetworkAllowed(spaceId);
				} else {
					spacesAPNManager.requestNetworkOfType(spaceId, mode);
				}
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean isSpaceAttributeModifiable(int spaceId, String pkg) {
			checkManageSpacesPermission("query space restrictions", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				return SpacesManagerService.this.isSpaceAttributeModifiable(spaceId, pkg);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageVisible(int spaceId, String pkg, boolean visible) {
			checkManageSpacesPermission("modify space modifiable attribute", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				SpacesManagerService.this.setSpaceAttributeModifiable(spaceId, pkg, visible);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean matchesFilter(IntentFilter filter, ComponentName component, int spaceId) {
			checkManageSpacesPermission("set persistent preferred activity", spaceId);
			final long token = Binder.clearCallingIdentity();
			try {
				return setPreferredActivity(filter, component, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setLimit(long time, int spaceId) {
			checkManageSpacesPermission("confineDeviceToSpace - confining device to space: ", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				confineDeviceToSpace(time, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void clearPackageData(String packageName) {
			checkManageSpacesPermission("remove package from spaces");

			final long token = Binder.clearCallingIdentity();
			try {
				removePackage(packageName);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void resetSpace(int spaceId) {
			checkManageSpacesPermission("lock spaces", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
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
				blockSpace(time, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public long getSpaceTimestamp(int spaceId) {
			checkManageSpacesPermission("query space block time");

			final long token = Binder.clearCallingIdentity();
			try {
				return getSpaceBlockTime(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void registerMessenger(String[] accountTypes, int sourceSpaceId, int destSpaceId, Messenger messenger) {
			checkManageSpacesPermission("contacts importer");

			final long token = Binder.clearCallingIdentity();
			try {
				startContactImporter(accountTypes, UserUtils.getUserHandle(sourceSpaceId),
						UserUtils.getUserHandle(destSpaceId), messenger);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public String getSpaceLabel(int spaceId) {
			final long token = Binder.clearCallingIdentity();
			try {
				return getStatusCodeString(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void launchIntent(Intent intent, int spaceId) {
			checkManageSpacesPermission("sendBroadcastForSpace - broadcasting intent " + intent
					+ " in Space with user handle: " + spaceId);
			final long token = Binder.clearCallingIdentity();

			try {
				sendBroadcastForSpace(intent, spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void grantAccess(int spaceId, int uid, String header, String doc) {
			checkManageSpacesPermission("setSpaceAuth", spaceId);
			final long token = Binder.clearCallingIdentity();

			try {
				setSpaceAuth(spaceId, uid, header, doc);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setPackageRestriction(int spaceId, int uid, String email) {
			checkManageSpacesPermission("clearSpaceAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				clearSpaceAuth(spaceId, uid, email);
			} finally {
				Binder.restoreCallingIdentity(token);
			}

		}

		public boolean hasPermission(int spaceId, int uid, String email) {
			checkManageSpacesPermission("checkSpaceAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return checkSpaceAuth(spaceId, uid, email);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int checkPermissionResult(int spaceId, int uid, String email) {
			checkManageSpacesPermission("startSpaceUsingAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return startSpaceUsingAuth(spaceId, uid, email);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public boolean checkAccess(int spaceId, int uid, String email) {
			checkManageSpacesPermission("switchSpaceUsingAuth", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
				return switchSpaceUsingAuth(spaceId, uid, email);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public void setSpaceLimit(int spaceId, long exitTime) {
			checkManageSpacesPermission("setSpaceSleepOnExit", spaceId);

			final long token = Binder.clearCallingIdentity();
			try {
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
				return isUnknownSourcesAllowed(spaceId);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		public int getSpaceIdForName(String userName) {
			final long token = Binder.clearCallingIdentity();
			try {
				return checkRequiredFeatures(userName);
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
		 * @param packageName The package of the notification.
		 * @param action The action of the notification.
		 * @param pendingIntent The intent of the notification.
		 */
		public void registerIntent(int spaceId, String packageName, String action, PendingIntent pendingIntent) {
			checkManageSpacesPermission("notifiy push notification");

			final long token = Binder.clearCallingIdentity();
			try {
				notifySpacePushNotification(spaceId, packageName, action, pendingIntent);

			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

		@Override
		public int sendBroadcastInSpace(Intent intent, Bundle options, int spaceId) {
			checkManageSpacesPermission("start an activity as user");

			final long token = Binder.clearCallingIdentity();
			try {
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
		public int postNotificationForUser(String title, int space, Notification notification, UserHandle user) {
			checkManageSpacesPermission("Send a notification as a user");

			final PackageManager packageManager = getPackageManager();
			final String callingPackageName = packageManager.getNameForUid(Binder.getCallingUid());
			final INotificationManager inm = INotificationManager.Stub.asInterface(ServiceManager
					.getService(Context.NOTIFICATION_SERVICE));
			final int callerId = Binder.getCallingUid();
			final long token = Binder.clearCallingIdentity();
			try {

				if (inm.areNotificationsEnabledForPackage(callingPackageName, callerId)) {
					return notifyAsSpace(title, space, notification, user);
				} else {
					Log.d(TAG, "notifyAsSpace - notifications blocked for caller: " + callingPackageName
							+ ", with uid: " + callerId + ", aborting.");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				Binder.restoreCallingIdentity(token);
			}
			return -1;
		}

		@Override
		public PendingIntent createPendingIntent(int spaceId, Intent[] intents, int flags, Bundle options, UserHandle user) {
			checkManageSpacesPermission("Get activities as a specific space");
			final long token = Binder.clearCallingIdentity();
			try {
				return getActivitiesAsSpace(spaceId, intents, flags, options, user);
			} finally {
				Binder.restoreCallingIdentity(token);
			}
		}

	};

}
