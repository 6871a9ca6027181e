// Stands in for the platform's "notification" system service (android.app.INotificationManager), which keeps
// the notifications every app has posted, for each user, and whether each package may post. Robolectric's
// service answers null and keeps nothing; NotificationManager's notifyAsUser and cancelAsUser reach it, and
// this code also calls it directly. Host.install() registers it with
// ShadowServiceManager.addBinderService("notification", INotificationManager.class, service) and makes it
// NotificationManager's cached service (NotificationManager.sService, which outlives a test).
package com.lorvadex.android.ssm.host;

import android.app.INotificationManager;
import android.app.Notification;
import android.os.Binder;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * INotificationManager answers enqueueNotificationWithTag (a notification with the same package, tag, id
 * and user replaces the earlier one), cancelNotificationWithTag (UserHandle.USER_ALL cancels it for every
 * user), getActiveNotifications (all of them, as for a caller with ACCESS_NOTIFICATIONS) and
 * get/setNotificationsEnabledForPackage. Any other call throws UnsupportedOperationException naming it.
 */
public class NotificationManagerPlatform implements InvocationHandler {

    /** Posted notifications, oldest first. */
    private final List<StatusBarNotification> active = new ArrayList<>();
    /** "package:uid" of each package whose notifications are off. */
    private final Set<String> blocked = new HashSet<>();
    private final Binder binder = new Binder();
    final INotificationManager service = (INotificationManager) Proxy.newProxyInstance(
            INotificationManager.class.getClassLoader(), new Class<?>[] { INotificationManager.class }, this);

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            // This posts even when the package's notifications are off; the platform drops them.
            case "enqueueNotificationWithTag": {
                String pkg = (String) args[0];
                int userId = (Integer) args[5];
                cancel(pkg, (String) args[2], (Integer) args[3], userId);
                // the uid of the caller in the notification's user, as for an app posting its own
                int uid = UserHandle.getUid(userId, UserHandle.getAppId(Binder.getCallingUid()));
                active.add(new StatusBarNotification(pkg, (String) args[1], (Integer) args[3], (String) args[2],
                        uid, 0, (Notification) args[4], UserHandle.of(userId), null, System.currentTimeMillis()));
                return null;
            }
            case "cancelNotificationWithTag":
                cancel((String) args[0], (String) args[2], (Integer) args[3], (Integer) args[4]);
                return null;
            // No permission check here; the platform throws SecurityException to a caller without
            // ACCESS_NOTIFICATIONS.
            case "getActiveNotifications":
                return active.toArray(new StatusBarNotification[0]);
            case "areNotificationsEnabledForPackage":
                return !blocked.contains(args[0] + ":" + args[1]);
            case "setNotificationsEnabledForPackage":
                if ((Boolean) args[2]) {
                    blocked.remove(args[0] + ":" + args[1]);
                } else {
                    blocked.add(args[0] + ":" + args[1]);
                }
                return null;
            case "asBinder":
                return binder;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "NotificationManagerPlatform" + active;
            default:
                throw new UnsupportedOperationException("INotificationManager." + method.getName()
                        + " is not in the notification stand-in");
        }
    }

    private void cancel(String pkg, String tag, int id, int userId) {
        for (Iterator<StatusBarNotification> it = active.iterator(); it.hasNext();) {
            StatusBarNotification sbn = it.next();
            if (sbn.getPackageName().equals(pkg) && Objects.equals(sbn.getTag(), tag) && sbn.getId() == id
                    && (userId == UserHandle.USER_ALL || sbn.getUser().getIdentifier() == userId)) {
                it.remove();
            }
        }
    }
}
