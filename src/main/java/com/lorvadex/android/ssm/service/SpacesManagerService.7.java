package com.lorvadex.android.ssm.service;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.IActivityManager;
import android.app.IStopUserCallback;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IUserManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Toast;
import com.android.internal.widget.LockPatternUtils;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceRestrictions;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.service.model.AppControlledSpace;
import com.lorvadex.android.ssm.service.model.SpaceRestriction;
import com.lorvadex.android.ssm.service.model.Transition;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Background service responsible for managing LorvaDex.
 */
public class SpacesManagerService extends Service {
	private static final String TAG = SpacesManagerService.class.getSimpleName();
	private static final List<Integer> mManagedSpaceIds;
	private Handler mHandler;
	private SparseArray<Bitmap> mTransitionCache;
	private UserManager mUserManager;

	/** Map of Spaces with their corresponding number of notifications. */
	private SparseIntArray mNotificationMap;

	private SparseArray<Long> mExitOnSleepMap;
	private SparseArray<List<String>> mSpaceRestrictions;
	private SparseArray<List<String>> mSpaceModifiableRestrictions;
	private SparseIntArray mAuthorizedUidPid;

	/** Spaces whose user data is currently being deleted. */
	private Set<Integer> mSpacesDeletingUserDataList;

	private SparseArray<Intent> mShortcutQueue;

	private Set<Integer> mSpacesToLock;
	private HashSet<Signature> mAuthorizedSignatures;
	private SparseArray<Boolean> mSpacePasswordRecoveryMap;

	public void onNotificationRemoved(StatusBarNotification sbn) {
		int userId = sbn.getUser().getIdentifier();

		if (sbn.isClearable()) {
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
			return mNotificationMap.get(userId, 0);
		}

		// Notifications are restricted for this Space, just return 0.
		return 0;
	}

	private void setupDefaultSpaceAttributes(SpaceInfo space) {
		boolean modifiable;

		if (space.isManaged() || space.id == UserHandle.USER_OWNER) {
			addSpaceRestriction("ss_no_space_access", space.getUserHandle().getIdentifier());
		}

		modifiable = !space.isManaged();
		for (String name : SpaceRestrictions.getAttributeNames()) {
			setSpaceAttributeModifiable(space.id, name, modifiable);
		}

		if (space.isManaged()) {
			addSpaceRestriction("ss_disallow_name_change", space.id);
		}

		if (space.isAutoStopSpace()) {
			addSpaceRestriction("ss_ensure_stop_space_on_exit", space.id);
			addSpaceRestriction("ss_disallow_name_change", space.id);

			// set up default stop on exit delay of 30 seconds
			setSpaceSleepOnExitDelay(space.id, 30 * 1000);
		}

		if (Build.TYPE.equals("user")) {
			addSpaceRestriction(UserManager.NO_INSTALL_UNKNOWN_SOURCES, space.id);
			addSpaceRestriction("ss_disallow_space_debug", space.id);
		}

		setSpaceSharingReceiverEnabledForSpace(!space.hasRestriction("ss_no_space_sharing_send"), space.id);
	}

	private void sendCrossSpaceNotificationBroadcast() {
		sendBroadcastAsUserWithPermission(
				new Intent("com.lorvadex.android.intent.ACTION_SPACE_NOTIFICATION_UPDATE"),
				-1, UserHandle.ALL);
	}

	private void sendSpaceErrorBroadcast(int space, int errorCode) {
		Intent intent = new Intent("com.lorvadex.android.intent.ACTION_SPACE_ERROR");
		intent.putExtra("com.lorvadex.android.intent.EXTRA_ERROR_CODE", errorCode);
		intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", space);
		sendBroadcastAsUserWithPermission(intent, space, UserHandle.ALL);
	}

	private void sendSpaceBroadcast(int space, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", space);
		intent.putExtra("com.lorvadex.android.intent.EXTRA_FROM_USER_HANDLE", UserUtils.getCurrentUserId());
		intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

		if (space >= 0) {
			UserHandle userHandle = UserUtils.getUserHandle(space);
			UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
			long serialNumber = um.getSerialNumberForUser(userHandle);
			intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_SERIAL_NUMBER", serialNumber);
		}

		if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED")) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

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
		PreferenceManager.getDefaultSharedPreferences(this);

	    SpaceInfo spaceInfo = new SpaceInfo(mUserManager.getUserInfo(space));
		AppControlledSpace appControlledSpace = AppControlledSpace.findBySpaceId(space);

		if (appControlledSpace != null) {
			switch (credentialType) {
			case 1: {
				if (spaceInfo == null || spaceInfo.isPending) {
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
					Log.e(TAG, "authenticate: calling application does not control space.");
					throw new SecurityException("authenticate: calling application " +
						"does not control space.");
				}

				final String storedCredential = appControlledSpace.controllerKey;

				if (storedCredential == null) {
					String msg = "authenticate: space #" + space + " does not have auth key.";
					Log.e(TAG, msg);
					throw new SecurityException(msg);
				}

				byte[] storedKey = Base64.decode(storedCredential, Base64.DEFAULT);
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
		int callingUid = Binder.getCallingUid();
		IPackageManager pm = ActivityThread.getPackageManager();
		PackageInfo pi;
		try {
			/*
			 * There may be more than one package associated with the same UID.
			 * We check over all of them.
			 */
			String[] packages = pm.getPackagesForUid(callingUid);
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

	private final void checkManageSpacesPermission(String message, int callingUserId) {
		checkManageSpacesPermission(message);
	}

	private final void checkCallingUidIsSelf(String message) {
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

		if (!isManageSpacesPermissionGranted && !isManageSpacesFullPermissionGranted &&
			!isManageSpacesProtectedPermissionGranted && !isCreateAppControlledSpacesPermissionGranted) {
			if (!isAuthorizedSignature()) {
				throw new SecurityException("uid: " + uid + ", " + "needs " +
						"MANAGE_SPACES permission to: " + message);
			}
		}
	}

	private void checkCanModifyUnmodifiableAttributes(String actionName, int userId) {
		try {
			checkManageSpacesPermission(actionName, userId);
		} catch (SecurityException e) {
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
		sendSpaceBroadcast(space, "com.lorvadex.android.intent.ACTION_SPACE_REMOVED");
		getContentResolver().delete(SpacesManager.Provider.CONTENT_URI,
				"_id = " + space,
				null);

		synchronized (mNotificationMap) {
			mNotificationMap.put(space, 0);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		AppControlledSpace appControlledSpace = AppControlledSpace.findBySpaceId(space);
		if (appControlledSpace != null) {
			mAuthorizedUidPid.delete(appControlledSpace.controllerUid);
			appControlledSpace.delete();
		}

		settings.edit()
			.remove(getStatusKeyForSpace(space))
			.remove(getUserStringKeyForSpace(space))
			.remove(getUserDataDeletedForSpace(space))
			.remove(getSpaceExitDelayKey(space))
			.commit();

		mExitOnSleepMap.remove(space);

		SpaceRestriction.deleteRestrictions(space);
		mSpaceRestrictions.remove(space);
		mSpaceModifiableRestrictions.remove(space);

		mTransitionCache.remove(space);

		Transition transition = Transition.findTransitionBySpaceId(space);
		if (transition != null) {
			deleteFile(transition.imageFileName);
			transition.delete();
		}

		settings.edit()
			.remove(getSpacePasswordRecoveryKey(space))
			.commit();

		mSpacePasswordRecoveryMap.remove(space);

		checkSystemDebugDisable();

		mManagedSpaceIds.remove(Integer.valueOf(space));
	}

	/**
	 * Stops a Space.
	 * @param userId the Space to stop.
	 */
	private void stopUser(int userId) {
		IActivityManager activityManager = ActivityManagerNative.getDefault();
		try {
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
		for (SpaceInfo spaceInfo : getSpacesInternal(true)) {
			// Ensure for all other Spaces that have autoStop set they are stopped.
			if (spaceInfo.id != userIdToExclude &&
				spaceInfo.id != UserHandle.USER_OWNER &&
				hasSpaceRestriction("ss_ensure_stop_space_on_exit",
					spaceInfo.id) && isSpaceRunning(spaceInfo.id)) {
				stopUser(spaceInfo.id);
			}
		}

		if (mSpacesToLock.contains(userIdToExclude)) {
			Log.d(TAG, "finishSpaceSwitch - locking space.");

			lockSpace(userIdToExclude);
		}
		else {
			// Dismiss the user's keyguard (only if not locking).
			IWindowManager windowManager = WindowManagerGlobal.getWindowManagerService();
			LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
			if (!lockPatternUtils.isSecure(userIdToExclude)) {
				try {
					windowManager.dismissKeyguard();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			nSwitchSpace(userIdToExclude);
			final Intent shortcut = mShortcutQueue.get(userIdToExclude, null);

			if (shortcut != null) {
				mShortcutQueue.remove(userIdToExclude);
				final int spaceId = userIdToExclude;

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

			pm.setComponentEnabledSetting(
					componentName,
					enableSetting,
					0,
					userId);
		}
		catch (IllegalArgumentException e) {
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
		if (userId == 0) {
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

		if (space != null) {
			long token = Binder.clearCallingIdentity();
			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

				settings.edit()
					.putBoolean("owner_registered", true)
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
		return "USER_DATA_DELETETED_" + space;
	}

	/**
	 * Sets a string value against a Space for its future reference.
	 * Passing a null string should delete the existing string.
	 *
	 * @param space the Space to set the string against
	 * @param string the string to set
	 */
	public void setSpaceUserString(int space, String string) {
		ensureHandleIsSpace(space);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putString(getUserStringKeyForSpace(space), string).commit();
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

		if (mSpacesDeletingUserDataList.contains(space)) {
			Log.w(TAG, "Skipping Wipe since wipe is currently in progress for this user.");
			return;
		}

		SpaceInfo spaceInfo = getSpace(space);

		boolean allowUserToDeleteUserData = spaceInfo.hasRestriction(
				"ss_ensure_allow_delete_user_data");

		boolean ensureSpaceAutoClean = spaceInfo.hasRestriction(
				"ss_ensure_space_auto_clean");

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

				Method wipeMethod = IUserManager.class.getMethod("wipeUserData", int.class);
				wipeMethod.invoke(manager, space);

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
}
