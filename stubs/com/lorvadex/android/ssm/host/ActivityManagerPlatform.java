// Stands in for the platform's activity manager in its user calls (IActivityManager, as
// ActivityManager.getService() and ActivityManagerNative.getDefault() return it, and the static
// ActivityManager.getCurrentUser()): start, switch and stop users, the current user, user switch
// observers. Every other call goes to Robolectric's IActivityManager, which answers null, 0 or false.
package com.lorvadex.android.ssm.host;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IStopUserCallback;
import android.app.IUserSwitchObserver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.shadows.ShadowUserManager.UserState;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Users run as UserManager's state says (ShadowUserManager's user state, which isUserRunning reads).
 * As ActivityManagerService: starting a user sends ACTION_USER_STARTED to it; a switch makes the user
 * current at once, then on the main looper calls the observers, sends ACTION_USER_BACKGROUND to the
 * user left and ACTION_USER_SWITCHED; a stop calls back and sends ACTION_USER_STOPPED. The process
 * itself stays where it is (the system uid in user 0), unlike ShadowActivityManager.switchUser, which
 * moves it into the user.
 */
public class ActivityManagerPlatform implements InvocationHandler {

	/** Set by Host.install(); it answers in the one test it was made in (the same ActivityThread). */
	static ActivityManagerPlatform current;
	private final Object activityThread = RuntimeEnvironment.getActivityThread();

	private final IActivityManager original = ReflectionHelpers.createNullProxy(IActivityManager.class);
	private final List<IUserSwitchObserver> observers = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile int currentUser = UserHandle.USER_SYSTEM;
	final IActivityManager service = (IActivityManager) Proxy.newProxyInstance(
			IActivityManager.class.getClassLoader(), new Class<?>[] { IActivityManager.class }, this);

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
			case "getCurrentUserId":
				return currentUser;
			case "startUserInBackground":
				return start((Integer) args[0]);
			case "switchUser":
				return switchUser((Integer) args[0]);
			case "stopUser":
				// The boolean argument is ignored. The platform uses it to decide whether related
				// users stop too.
				return stop((Integer) args[0], (IStopUserCallback) args[2]);
			case "registerUserSwitchObserver":
				observers.add((IUserSwitchObserver) args[0]);
				return null;
			case "unregisterUserSwitchObserver":
				observers.remove(args[0]);
				return null;
			default:
				try {
					return method.invoke(original, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
		}
	}

	private boolean start(int userId) {
		if (userManager().getUserInfo(userId) == null) {
			return false;
		}
		if (!userManager().isUserRunning(UserHandle.of(userId))) {
			Shadow.<ShadowUserManager>extract(userManager()).setUserState(UserHandle.of(userId),
					UserState.STATE_RUNNING_UNLOCKED);
			// Only ACTION_USER_STARTED is sent and the user becomes running-unlocked at once. The
			// platform also sends starting, unlock and boot broadcasts.
			send(Intent.ACTION_USER_STARTED, userId, UserHandle.of(userId));
		}
		return true;
	}

	private boolean switchUser(int userId) {
		if (userId == currentUser) {
			return true;
		}
		if (!start(userId)) {
			return false;
		}
		int oldUser = currentUser;
		currentUser = userId;
		handler.post(() -> {
			for (IUserSwitchObserver observer : observers) {
				try {
					observer.onBeforeUserSwitching(userId);
					// The reply is null, whereas the platform passes a callback that it waits on.
					observer.onUserSwitching(userId, null);
				} catch (RemoteException e) {
					observers.remove(observer);
				}
			}
			// No ACTION_USER_FOREGROUND is sent to the new user, unlike on the platform.
			send(Intent.ACTION_USER_BACKGROUND, oldUser, UserHandle.of(oldUser));
			send(Intent.ACTION_USER_SWITCHED, userId, UserHandle.ALL);
			for (IUserSwitchObserver observer : observers) {
				try {
					observer.onUserSwitchComplete(userId);
				} catch (RemoteException e) {
					observers.remove(observer);
				}
			}
		});
		return true;
	}

	private int stop(int userId, IStopUserCallback callback) {
		if (userId == UserHandle.USER_SYSTEM) {
			return ActivityManager.USER_OP_ERROR_IS_SYSTEM;
		}
		if (userId == currentUser) {
			return ActivityManager.USER_OP_IS_CURRENT;
		}
		if (userManager().getUserInfo(userId) == null) {
			return ActivityManager.USER_OP_UNKNOWN_USER;
		}
		// The user stops at once, without the platform's ACTION_USER_STOPPING broadcast.
		Shadow.<ShadowUserManager>extract(userManager()).setUserState(UserHandle.of(userId),
				UserState.STATE_SHUTDOWN);
		handler.post(() -> {
			if (callback != null) {
				try {
					callback.userStopped(userId);
				} catch (RemoteException e) {
					// the caller is gone
				}
			}
			send(Intent.ACTION_USER_STOPPED, userId, UserHandle.ALL);
		});
		return ActivityManager.USER_OP_SUCCESS;
	}

	static ActivityManagerPlatform installed() {
		ActivityManagerPlatform platform = current;
		return (platform != null && platform.activityThread == RuntimeEnvironment.getActivityThread()) ? platform : null;
	}

	private static UserManager userManager() {
		return (UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE);
	}

	private static void send(String action, int userId, UserHandle to) {
		RuntimeEnvironment.getApplication().sendBroadcastAsUser(
				new Intent(action).putExtra(Intent.EXTRA_USER_HANDLE, userId), to);
	}

	/** ActivityManager's service, current user and switchUser answered by the stand-in. */
	@Implements(value = ActivityManager.class)
	public static class ActivityManagerShadow extends ShadowActivityManager {
		@Implementation
		protected static IActivityManager getService() {
			ActivityManagerPlatform platform = installed();
			return (platform != null) ? platform.service : ShadowActivityManager.getService();
		}

		@Implementation
		protected static int getCurrentUser() {
			ActivityManagerPlatform platform = installed();
			return (platform != null) ? platform.currentUser : ShadowActivityManager.getCurrentUser();
		}

		@Override
		@Implementation
		protected boolean switchUser(int userId) {
			ActivityManagerPlatform platform = installed();
			if (platform == null) {
				return super.switchUser(userId);
			}
			try {
				return platform.service.switchUser(userId);
			} catch (RemoteException e) {
				throw e.rethrowFromSystemServer();
			}
		}
	}

	/** ActivityManagerNative.getDefault() answered by the stand-in. */
	@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
	public static class ActivityManagerNativeShadow extends ShadowActivityManagerNative {
		@Implementation
		public static IActivityManager getDefault() {
			ActivityManagerPlatform platform = installed();
			return (platform != null) ? platform.service : ShadowActivityManagerNative.getDefault();
		}
	}
}
