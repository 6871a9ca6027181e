// Stands in for the per-user package state of the platform's package manager (IPackageManager, as
// AppGlobals.getPackageManager() and ActivityThread.getPackageManager() return it), and for its
// permission manager's checkUidPermission (IPermissionManager, as AppGlobals.getPermissionManager()
// returns it), and for PackageManager.queryBroadcastReceiversAsUser and getSystemAvailableFeatures.
// Robolectric's answers throw or are null for these calls; every other call goes to it.
package com.lorvadex.android.ssm.host;

import android.app.ActivityThread;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;
import android.content.pm.VersionedPackage;
import android.os.UserHandle;
import android.permission.IPermissionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A package the device knows (Robolectric's PackageManager) is installed for the owner, user 0; for
 * any other user once installExistingPackageAsUser installs it. Answers isPackageAvailable,
 * installExistingPackageAsUser and get/setApplicationHiddenSettingAsUser as PackageManagerService does,
 * keeps each user's component enabled states, and reads the packages of a uid, their signatures and
 * their granted permissions from Robolectric's PackageManager. As there, a user's packages, package
 * infos and activities are those installed and not hidden for the user (any known package with
 * MATCH_UNINSTALLED_PACKAGES); clearing a package's data succeeds where it is installed; deleting a
 * package removes it for all users, deleting it as a user for that user; persistent preferred
 * activities are kept per user.
 */
public class PackageManagerPlatform implements InvocationHandler {

	/** Set by Host.install(); it answers in the one test it was made in (the same ActivityThread). */
	static PackageManagerPlatform current;
	private final Object activityThread = RuntimeEnvironment.getActivityThread();

	private final Object original = ShadowActivityThread.getPackageManager();
	private final Object originalPermissions = ShadowActivityThread.getPermissionManager();
	private final Map<Integer, Set<String>> installed = new HashMap<>();
	private final Map<Integer, Set<String>> hidden = new HashMap<>();
	private final Map<Integer, Map<ComponentName, Integer>> components = new HashMap<>();
	private final Map<Integer, Map<IntentFilter, ComponentName>> persistentPreferred = new HashMap<>();
	final IPackageManager service = (IPackageManager) Proxy.newProxyInstance(
			IPackageManager.class.getClassLoader(), new Class<?>[] { IPackageManager.class }, this);
	final IPermissionManager permissions = (IPermissionManager) Proxy.newProxyInstance(
			IPermissionManager.class.getClassLoader(), new Class<?>[] { IPermissionManager.class }, this);

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
			case "isPackageAvailable":
				return isInstalled((String) args[0], (Integer) args[1])
						&& !of(hidden, (Integer) args[1]).contains(args[0]);
			case "installExistingPackageAsUser":
				if (!isKnown((String) args[0])) {
					return PackageManager.INSTALL_FAILED_INVALID_URI;
				}
				of(installed, (Integer) args[1]).add((String) args[0]);
				of(hidden, (Integer) args[1]).remove(args[0]);
				return PackageManager.INSTALL_SUCCEEDED;
			case "setApplicationHiddenSettingAsUser": {
				Set<String> userHidden = of(hidden, (Integer) args[2]);
				if (!isKnown((String) args[0])) {
					return false;
				}
				return (Boolean) args[1] ? userHidden.add((String) args[0]) : userHidden.remove(args[0]);
			}
			case "getApplicationHiddenSettingAsUser":
				return !isKnown((String) args[0]) || of(hidden, (Integer) args[1]).contains(args[0]);
			case "setComponentEnabledSetting":
				components.computeIfAbsent((Integer) args[3], k -> new HashMap<>())
						.put((ComponentName) args[0], (Integer) args[1]);
				return null;
			case "getComponentEnabledSetting":
				return components.computeIfAbsent((Integer) args[1], k -> new HashMap<>())
						.getOrDefault(args[0], PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
			case "getPackagesForUid":
				return packageManager().getPackagesForUid((Integer) args[0]);
			case "getPackageInfo":
				if (!isAvailable((String) args[0], (Long) args[1], (Integer) args[2])) {
					return null;
				}
				try {
					return packageManager().getPackageInfo((String) args[0], (int) (long) (Long) args[1]);
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			case "getInstalledPackages": {
				List<PackageInfo> packages = new ArrayList<>();
				for (PackageInfo info : packageManager().getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
					if (isAvailable(info.packageName, (Long) args[0], (Integer) args[1])) {
						packages.add(info);
					}
				}
				return new ParceledListSlice<>(packages);
			}
			case "queryIntentActivities": {
				List<ResolveInfo> activities = new ArrayList<>();
				for (ResolveInfo info : packageManager().queryIntentActivities((Intent) args[0], (int) (long) (Long) args[2])) {
					// Flags are not applied to availability here, so MATCH_UNINSTALLED_PACKAGES
					// still leaves out packages not installed for the user, unlike the platform.
					if (isAvailable(info.activityInfo.packageName, 0, (Integer) args[3])) {
						activities.add(info);
					}
				}
				return new ParceledListSlice<>(activities);
			}
			// Nothing is cleared here, and the observer is told at once on the caller's thread;
			// the platform clears the data and reports later from its own thread.
			case "clearApplicationUserData":
				((IPackageDataObserver) args[1]).onRemoveCompleted((String) args[0],
						isInstalled((String) args[0], (Integer) args[2]));
				return null;
			// The version code, user and flags are ignored here, and the observer is called at
			// once on the caller's thread, unlike the platform, which honours the flags.
			case "deletePackageVersioned": {
				// as the code calls it, with DELETE_ALL_USERS
				String packageName = ((VersionedPackage) args[0]).getPackageName();
				boolean known = isKnown(packageName);
				if (known) {
					Shadows.shadowOf(packageManager()).removePackage(packageName);
					installed.values().forEach(packages -> packages.remove(packageName));
					hidden.values().forEach(packages -> packages.remove(packageName));
				}
				((IPackageDeleteObserver2) args[1]).onPackageDeleted(packageName,
						known ? PackageManager.DELETE_SUCCEEDED : PackageManager.DELETE_FAILED_INTERNAL_ERROR, null);
				return null;
			}
			// The observer is never told here, unlike the platform, which reports the result to
			// it.
			case "deletePackageAsUser":
				// as the code calls it, for a user other than the owner (the airlock space): removed for that user alone
				of(installed, (Integer) args[3]).remove(args[0]);
				of(hidden, (Integer) args[3]).remove(args[0]);
				return null;
			case "addPersistentPreferredActivity":
				persistentPreferred.computeIfAbsent((Integer) args[2], k -> new LinkedHashMap<>())
						.put((IntentFilter) args[0], (ComponentName) args[1]);
				return null;
			case "findPersistentPreferredActivity":
				for (Map.Entry<IntentFilter, ComponentName> preferred : persistentPreferred
						.getOrDefault((Integer) args[1], new LinkedHashMap<>()).entrySet()) {
					if (preferred.getKey().match(RuntimeEnvironment.getApplication().getContentResolver(),
							(Intent) args[0], false, "PackageManagerPlatform") >= 0) {
						ResolveInfo info = new ResolveInfo();
						info.activityInfo = new ActivityInfo();
						info.activityInfo.packageName = preferred.getValue().getPackageName();
						info.activityInfo.name = preferred.getValue().getClassName();
						return info;
					}
				}
				return null;
			case "checkUidPermission":
				return isGranted((Integer) args[0], (String) args[1])
						? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			default:
				try {
					return method.invoke(method.getDeclaringClass() == IPermissionManager.class
							? originalPermissions : original, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
		}
	}

	/** As PackageManagerService: installed and not hidden for the user, or known where uninstalled ones match. */
	private boolean isAvailable(String packageName, long flags, int userId) {
		return (flags & PackageManager.MATCH_UNINSTALLED_PACKAGES) != 0 ? isKnown(packageName)
				: isInstalled(packageName, userId) && !of(hidden, userId).contains(packageName);
	}

	/** The package installer installed the package for the user. */
	synchronized void install(String packageName, int userId) {
		of(installed, userId).add(packageName);
	}

	private boolean isInstalled(String packageName, int userId) {
		return isKnown(packageName) && (userId == UserHandle.USER_SYSTEM || of(installed, userId).contains(packageName));
	}

	/** Granted when a package of the uid requested the permission and holds it granted. */
	private static boolean isGranted(int uid, String permission) {
		String[] packages = packageManager().getPackagesForUid(uid);
		for (String packageName : packages == null ? new String[0] : packages) {
			try {
				PackageInfo info = packageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
				for (int i = 0; info.requestedPermissions != null && i < info.requestedPermissions.length; i++) {
					if (permission.equals(info.requestedPermissions[i])
							&& (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
						return true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}

	private static PackageManager packageManager() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	private static boolean isKnown(String packageName) {
		try {
			packageManager().getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static Set<String> of(Map<Integer, Set<String>> byUser, int userId) {
		return byUser.computeIfAbsent(userId, k -> new HashSet<>());
	}

	/** The stand-in that Host.install() made in this test, if any. */
	private static PackageManagerPlatform installed() {
		PackageManagerPlatform platform = current;
		return (platform != null && platform.activityThread == RuntimeEnvironment.getActivityThread())
				? platform : null;
	}

	/** Answers ActivityThread.getPackageManager() and getPermissionManager() with the stand-in. */
	@Implements(value = ActivityThread.class, isInAndroidSdk = false)
	public static class ActivityThreadShadow extends ShadowActivityThread {
		@Implementation
		public static Object getPackageManager() {
			PackageManagerPlatform platform = installed();
			return platform != null ? platform.service : ShadowActivityThread.getPackageManager();
		}

		@Implementation
		public static Object getPermissionManager() {
			PackageManagerPlatform platform = installed();
			return platform != null ? platform.permissions : ShadowActivityThread.getPermissionManager();
		}
	}

	/**
	 * PackageManager.queryBroadcastReceiversAsUser (Robolectric answers null): the receivers Robolectric's
	 * PackageManager resolves, of the packages installed for the user.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ApplicationPackageManagerShadow extends ShadowApplicationPackageManager {
		@Implementation
		protected List<ResolveInfo> queryBroadcastReceiversAsUser(Intent intent, int flags, UserHandle user) {
			List<ResolveInfo> receivers = new ArrayList<>(queryBroadcastReceivers(intent, flags));
			PackageManagerPlatform platform = installed();
			if (platform != null) {
				synchronized (platform) {
					receivers.removeIf(receiver -> !platform.isInstalled(receiver.activityInfo.packageName,
							user.getIdentifier()));
				}
			}
			return receivers;
		}

		/**
		 * PackageManager.getSystemAvailableFeatures (Robolectric answers null while no feature was added): as the
		 * platform, an array, empty at the least, of the features the device declares, those that
		 * hasSystemFeature answers true for.
		 */
		@Implementation
		protected FeatureInfo[] getSystemAvailableFeatures() {
			List<FeatureInfo> features = new ArrayList<>();
			Map<String, Boolean> declared = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "systemFeatureList");
			for (Map.Entry<String, Boolean> feature : declared.entrySet()) {
				if (feature.getValue()) {
					FeatureInfo info = new FeatureInfo();
					info.name = feature.getKey();
					features.add(info);
				}
			}
			// The platform's array also holds one entry with no name that gives the OpenGL ES
			// version; none is added here.
			return features.toArray(new FeatureInfo[0]);
		}
	}
}
