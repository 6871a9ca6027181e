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

/**
 * As UserManagerService: a new user takes the lowest free id from 10 and is refused (null) while the
 * caller's user has DISALLOW_ADD_USER or the device holds its maximum of users. Users live in
 * ShadowUserManager's state (getUsers, getUserInfo, removeUser see them); icons here, for the one test
 * (ActivityThread) they were set in. A user being removed reads partial until the main looper
 * removes it and sends ACTION_USER_REMOVED.
 */
@Implements(value = UserManager.class, isInAndroidSdk = false)
public class UserManagerPlatform extends ShadowUserManager {

	private static final Map<Integer, Bitmap> icons = new HashMap<>();
	private static Object iconsActivityThread;

	private static Map<Integer, Bitmap> icons() {
		if (iconsActivityThread != RuntimeEnvironment.getActivityThread()) {
			icons.clear();
			iconsActivityThread = RuntimeEnvironment.getActivityThread();
		}
		return icons;
	}

	@Implementation
	protected UserInfo createUser(String name, int flags) {
		if (hasUserRestriction(UserManager.DISALLOW_ADD_USER, Process.myUserHandle())
				|| getUsers().size() >= UserManager.getMaxSupportedUsers()) {
			return null;
		}
		int userId = 10;
		while (getUserInfo(userId) != null) {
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
		if (user == null || userId == UserHandle.USER_SYSTEM) {
			return false;
		}
		user.partial = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			UserManagerPlatform.super.removeUser(userId);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_REMOVED)
					.putExtra(Intent.EXTRA_USER_HANDLE, userId));
		});
		return true;
	}
}
