// Stands in for the platform's user manager where Robolectric's ShadowUserManager leaves UserManager
// to a null service: createUser(String, int), and the per-user name and icon (setUserName(int, String),
// getUserIcon(int), setUserIcon(int, Bitmap)); and its removeUser, which finishes later, as the
// platform's does. Registered in robolectric.properties (shadows=).
package com.lorvadex.android.ssm.host;

import android.content.Intent;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As UserManagerService: a new user takes the lowest free id from 10 that no user has and no recently
 * removed user had, and is refused (null) while the caller's user has DISALLOW_ADD_USER or the device
 * holds its maximum of users. Users live in ShadowUserManager's state (getUsers, getUserInfo,
 * removeUser see them); icons and removed ids here, for the one test (ActivityThread) they belong to.
 * A user being removed reads partial until the main looper removes it and sends ACTION_USER_REMOVED.
 */
@Implements(value = UserManager.class, isInAndroidSdk = false)
public class UserManagerPlatform extends ShadowUserManager {

	private static final Map<Integer, Bitmap> icons = new HashMap<>();
	private static final Set<Integer> removedIds = ConcurrentHashMap.newKeySet();
	private static Object stateActivityThread;

	private static Map<Integer, Bitmap> icons() {
		resetForThisTest();
		return icons;
	}

	private static Set<Integer> removedIds() {
		resetForThisTest();
		return removedIds;
	}

	private static synchronized void resetForThisTest() {
		if (stateActivityThread != RuntimeEnvironment.getActivityThread()) {
			icons.clear();
			removedIds.clear();
			stateActivityThread = RuntimeEnvironment.getActivityThread();
		}
	}

	@Implementation
	protected UserInfo createUser(String name, int flags) {
		// No caller permission is checked here; the platform throws SecurityException without
		// MANAGE_USERS or CREATE_USERS.
		if (hasUserRestriction(UserManager.DISALLOW_ADD_USER, Process.myUserHandle())
				|| getUsers().size() >= UserManager.getMaxSupportedUsers()) {
			return null;
		}
		int userId = UserHandle.MIN_SECONDARY_USER_ID;
		while (getUserInfo(userId) != null || removedIds().contains(userId)) {
			userId++;
		}
		addUser(userId, name, flags);
		return getUserInfo(userId);
	}

	@Implementation
	protected void setUserName(int userId, String name) {
		UserInfo user = getUserInfo(userId);
		if (user != null) {
			user.name = name;
		}
	}

	@Implementation
	protected Bitmap getUserIcon(int userId) {
		synchronized (UserManagerPlatform.class) {
			return icons().get(userId);
		}
	}

	@Implementation
	protected void setUserIcon(int userId, Bitmap icon) {
		synchronized (UserManagerPlatform.class) {
			icons().put(userId, icon);
		}
	}

	@Implementation
	protected boolean removeUser(int userId) {
		UserInfo user = getUserInfo(userId);
		// Only the system user is refused here; the platform also refuses to remove the current
		// foreground user.
		if (user == null || userId == UserHandle.USER_SYSTEM) {
			return false;
		}
		user.partial = true;
		removedIds().add(userId);
		new Handler(Looper.getMainLooper()).post(() -> {
			UserManagerPlatform.super.removeUser(userId);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_REMOVED)
					.putExtra(Intent.EXTRA_USER_HANDLE, userId));
		});
		return true;
	}
}
