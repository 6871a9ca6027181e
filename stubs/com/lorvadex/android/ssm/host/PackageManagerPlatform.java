// Stands in for the per-user package state of the platform's package manager (IPackageManager, as
// AppGlobals.getPackageManager() and ActivityThread.getPackageManager() return it). Robolectric's
// IPackageManager throws UnsupportedOperationException for these calls; every other call goes to it.
package com.lorvadex.android.ssm.host;

import android.app.ActivityThread;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A package the device knows (Robolectric's PackageManager) is installed for the owner, user 0; for
 * any other user once installExistingPackageAsUser installs it. Answers isPackageAvailable,
 * installExistingPackageAsUser and get/setApplicationHiddenSettingAsUser as PackageManagerService does.
 */
public class PackageManagerPlatform implements InvocationHandler {

	/** Set by Host.install(); it answers in the one test it was made in (the same ActivityThread). */
	static PackageManagerPlatform current;
	private final Object activityThread = RuntimeEnvironment.getActivityThread();

	private final Object original = ShadowActivityThread.getPackageManager();
	private final Map<Integer, Set<String>> installed = new HashMap<>();
	private final Map<Integer, Set<String>> hidden = new HashMap<>();
	final IPackageManager service = (IPackageManager) Proxy.newProxyInstance(
			IPackageManager.class.getClassLoader(), new Class<?>[] { IPackageManager.class }, this);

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
			default:
				try {
					return method.invoke(original, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
		}
	}

	private boolean isInstalled(String packageName, int userId) {
		return isKnown(packageName) && (userId == 0 || of(installed, userId).contains(packageName));
	}

	private static boolean isKnown(String packageName) {
		try {
			RuntimeEnvironment.getApplication().getPackageManager()
					.getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static Set<String> of(Map<Integer, Set<String>> byUser, int userId) {
		return byUser.computeIfAbsent(userId, k -> new HashSet<>());
	}

	/** Answers ActivityThread.getPackageManager() with the stand-in once Host.install() made one. */
	@Implements(value = ActivityThread.class, isInAndroidSdk = false)
	public static class ActivityThreadShadow extends ShadowActivityThread {
		@Implementation
		public static Object getPackageManager() {
			PackageManagerPlatform platform = current;
			return (platform != null && platform.activityThread == RuntimeEnvironment.getActivityThread())
					? platform.service : ShadowActivityThread.getPackageManager();
		}
	}
}
