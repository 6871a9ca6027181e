package com.lorvadex.android.ssm;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.installer.SecurityServiceProxy;

/**
 * Utility methods to access LorvaDex extensions, such as space
 * restrictions.
 */
public class LorvaDexExtensions {

    /**
     * Set only by the static initializer below. It records whether the service was reachable when
     * the class loaded and is not refreshed afterwards.
     */
    private static boolean serviceAvailable;

    /**
     * Snapshot taken at class load, so later changes on the service side are not reflected here.
     * It is null when the service was absent or the call failed.
     */
    private static List<String> cachedRestrictions;

    static {
        // getSpaceRestrictions looks the service up a second time. If that call throws a
        // RemoteException, it surfaces as a RuntimeException and the snapshot stays null.
        if (LorvaDexExtensions.getService() != null) {
            serviceAvailable = true;
            try {
                cachedRestrictions = getSpaceRestrictions();
            } catch (RuntimeException e) {
                cachedRestrictions = null;
            }
        } else {
            serviceAvailable = false;
            cachedRestrictions = null;
        }
    }

    /**
     * Returns a list of the names of space restrictions active for the current space.
     *
     * @return A list of the names of active space restrictions. Can be null.
     */
    public static List<String> getSpaceRestrictions() {
        try {
            SecurityServiceProxy service = LorvaDexExtensions.getService();

            // A missing service gives null, not an empty list. Unlike getUserRestrictions, a
            // RemoteException propagates unchecked.
            return service == null ? null : service.getSpaceRestrictions();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a list of the names of device restrictions active.
     *
     * @return A list of the names of active device restrictions, or an empty list
     * if the service is unavailable or the call failed.
     */
    public static List<String> getUserRestrictions() {
        try {
            SecurityServiceProxy service = LorvaDexExtensions.getService();
            if (service != null) {
                return service.getUserRestrictions();
            }
        } catch(RemoteException ex) {
            Log.e("LorvaDexExtensions","Could not getUserRestrictions due to an error.",ex);
        }
        // Callers get a fresh, mutable, empty raw ArrayList both when the service is missing and
        // when the call failed.
        return new ArrayList();
    }


    /**
     * Returns a proxy for the security service from ServiceManager.
     *
     * @return An instance of the security service.
     */
    public static SecurityServiceProxy getService() {
        SecurityServiceProxy proxy = null;

        synchronized (LorvaDexExtensions.class) {
            try {
                // ServiceManager is not part of the public SDK, so it is reached by reflection.
                // Every reflection failure is logged and makes this method return null.
                Class<?> serviceManager = Class.forName("android.os.ServiceManager");
                Method method = serviceManager.getMethod("getService", String.class);

                // getService is static, so the receiver is null. "lorvadex" is the name the
                // service is looked up under.
                IBinder binder = (IBinder) method.invoke(null, "lorvadex");
                proxy = SecurityServiceProxy.Stub.asInterface(binder);

                if (proxy == null) {
                    Log.i("LorvaDexExtensions", "Unable to find LorvaDex service.");
                }

            } catch (ClassNotFoundException ex) {
                Log.e("LorvaDexExtensions", "Could not find android.os.ServiceManager", ex);
            } catch (NoSuchMethodException ex) {
                Log.e("LorvaDexExtensions", "Could not find getService method in ServiceManager", ex);
            } catch (IllegalAccessException ex) {
                Log.e("LorvaDexExtensions", "Could not access getService method in ServiceManager", ex);
            } catch (IllegalArgumentException ex) {
                Log.e("LorvaDexExtensions", "Invalid method signature for getService method in ServiceManager", ex);
            } catch (InvocationTargetException ex) {
                Log.e("LorvaDexExtensions", "Could not invoke getService method in ServiceManager", ex);
            }
        }

        return proxy;
    }
}
