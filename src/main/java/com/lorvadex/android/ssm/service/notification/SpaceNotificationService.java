package com.lorvadex.android.ssm.service.notification;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.UserUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import app.installer.ISpaceNotification;

/**
 * Wraps the ISpaceNotification binder. Each call looks the service up again. If the service is
 * missing or the call throws RemoteException, the call falls back to a neutral result (nothing, 0
 * or an empty list), so callers never see a remote failure.
 */
public class SpaceNotificationService {
    static private final String TAG = SpaceNotificationService.class.getSimpleName();

    private final Context context;

    // Service instance returned directly by getService() when set.
    // Access is synchronized on the class.
    static private ISpaceNotification cachedService = null;

    /**
     * This constructor leaves context null; no method in this class reads context.
     */
    private SpaceNotificationService() {
        this.context = null;
    }

    public SpaceNotificationService(Context context) {
        this.context = context;
    }

    /**
     * Sets the notification policy of the given space.
     * @param userId The user id of the space.
     * @param policy The applied policy.
     */
    public void setNotificationPolicy(int userId, int policy) {
        try {
            ISpaceNotification service = getService();
            if (service != null) {
                service.setNotificationPolicy(userId, policy);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the notification flags of the given space, or 0 if the service is not available.
     * @param userId The user id of the space.
     */
    public int getSpaceFlag(int userId) {
        try {
            ISpaceNotification service = getService();
            if (service != null) {
                return service.getSpaceFlag(userId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 0 also means "no flags", so callers cannot tell an unavailable service from a space with
        // no flags set.
        return 0;
    }

    /**
     * @return The space names reported by the service, or an empty list if it is not available.
     */
    public List<String> getSpaceNames() {
        try {
            ISpaceNotification service = getService();
            if (service != null) {
                return service.getSpaceNames();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A fresh empty list lets callers iterate without a null check.
        return new ArrayList<String>(0);
    }

    /**
     * Sets the notification state for the specified pair (user, package).
     * @param userId The user handle of the current Space.
     * @param packageName The package name for which the notification state should be applied.
     * @param state The notification state.
     */
    public void setNotificationState(int userId, String packageName, int state) {
        try {
            ISpaceNotification service = getService();
            if (service != null) {
                service.setNotificationState(userId, packageName, state);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the notification state for the specified pair (user, package).
     * @param userId The user handle of the current Space.
     * @param packageName The package name for which the notification state should be returned.
     * @return The notification state, or 0 if the service is not available.
     */
    public int getNotificationState(int userId, String packageName) {
        try {
            ISpaceNotification service = getService();
            if (service != null) {
                return service.getNotificationState(userId, packageName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Looks up the "spacenotification" binder through ServiceManager by reflection, because that
     * class is not part of the public SDK. Every reflection failure is logged and swallowed, and
     * null is returned. Holding the class lock serialises lookups.
     */
    static public ISpaceNotification getService() {
        synchronized (SpaceNotificationService.class) {
            // if the cached service is okay we just return that directly
            if (cachedService != null)
                return cachedService;

            ISpaceNotification service = null;
            try {
                IBinder b = (IBinder)Class
                        .forName("android.os.ServiceManager")
                        .getMethod("getService", new Class[] { String.class })
                        .invoke(null, new Object[] { "spacenotification" });

                // asInterface returns null for a null binder, which is how a missing service
                // reaches the check below.
                service = ISpaceNotification.Stub.asInterface(b);

                if (service == null)
                    Log.i(TAG, "Unable to find Bluefield service.");
            } catch(ClassNotFoundException e) {
                Log.e(TAG,"Could not find android.os.ServiceManager", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG,"Could not find getService method in ServiceManager", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG,"Could not access getService method in ServiceManager", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG,"Invalid method signature for getService method in ServiceManager", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG,"Could not invoke getService method in ServiceManager", e);
            }

            return service;
        }
    }


    /**
     * A notification counts as created by a space when the service reports any non-zero flag for
     * that user. The extra, when present, overrides the posting user's id; without it the posting
     * user is used.
     */
    public boolean isCreatedBySpace(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;

        // Notification extras may be null; an empty bundle makes getInt return the posting user's
        // id.
        if (extras == null)
            extras = new Bundle();

        int userId = extras.getInt(
                "android.service.lorvadex.extra.ss_created_by_space",
                sbn.getUser().getIdentifier());

        return getSpaceFlag(userId) != 0;
    }

    /**
     * Gives every space an initial notification policy, but only while the service reports that it
     * still needs initialising. A RemoteException from requiresInit ends the pass. Each policy
     * call swallows its own failure, so the loop continues past it.
     */
    public void initCrossSpaceNotifications(final List<SpaceInfo> spaces) {
        try {
            ISpaceNotification service = getService();

            if (service != null && service.requiresInit()) {
                Log.d(TAG, "Cross-Space notification requires initializing");

                for (SpaceInfo space : spaces) {
                    // A restricted space gets policy 0 even if it is the system user. Among the
                    // others, the system user gets 2 and every other space gets 1.
                    if (space.hasRestriction("ss_no_space_notifications")) {
                        // the space prevents notifications from being shown on its screen
                        setNotificationPolicy(space.id, 0);
                    } else {
                        UserHandle systemUser = UserUtils.getSystemUserHandle();
                        // the owner space gets its own policy
                        if (systemUser.getIdentifier() == space.id) {
                            setNotificationPolicy(space.id, 2);
                        } else {
                            setNotificationPolicy(space.id, 1);
                        }
                    }
                }
            } else {
                Log.d(TAG, "Cross-Space notification has already been initialized, skipping...");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Could not initialize Cross-Space Notifications for all users. May not work correctly", e);
        }
    }


}
