/*
 * Client-side access to a separate service over binder, with one bind per call. Each public
 * service call, and every method of the namedIpc proxy, takes the instance lock. It then binds
 * through bindServiceCompat, blocks in SpacesServiceConnection until the binder arrives, makes one
 * call and unbinds in a finally block, so serviceConnection is set only while a call is running.
 * Binding goes through a class loaded from a system jar when loadCompatClass finds it, and
 * otherwise through reflective calls into the activity manager. Proxy methods are first checked
 * against their annotations and the system feature list, then sent as one generic transaction
 * carrying the method name and arguments.
 */
package com.lorvadex.android.ssm;

import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.IApplicationThread;
import android.app.IServiceConnection;
import android.app.LoadedApk;
import android.content.ComponentName;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lorvadex.android.ssm.namedipc.ISpacesNamedIpc;
import com.lorvadex.android.ssm.namedipc.SpacesFeatures;
import com.lorvadex.android.ssm.namedipc.SpacesFullIntegrationRequired;
import com.lorvadex.android.ssm.namedipc.SpacesNamedIpcData;
import com.lorvadex.android.ssm.namedipc.SpacesPermission;
import com.lorvadex.android.ssm.namedipc.SpacesPlatformVersion;
import com.lorvadex.android.ssm.namedipc.SpacesSdkVersion;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SpacesManager {
    private static final String logTag = SpacesManager.class.getSimpleName();

    /**
     * Connection for the call in progress. It is set by connect and cleared by unbind or by a
     * failed bind; every connect runs inside synchronized(this), so one instance never has two
     * live connections.
     */
    private SpacesServiceConnection serviceConnection = null;
    private Context context;

    /**
     * Started once when the class loads and shared by all instances. On the reflective bind path
     * its looper receives the ServiceConnection callbacks, so onServiceConnected can run while the
     * calling thread is blocked in waitForConnection. A callback posted to the blocked thread's
     * own looper would never run.
     */
    private static HandlerThread bindThread = new HandlerThread("BindServiceThread");
    private static Handler bindHandler;
    /**
     * Static and shared by all instances. It stays null until loadCompatClass succeeds, and while
     * it is null binds use the reflective path.
     */
    private static Class compatClass;

    static {
        bindThread.start();
        bindHandler = new Handler(bindThread.getLooper());
        compatClass = null;
    }

    /**
     * Internal constructor
     */
    private SpacesManager() {
    }

    /**
     * Public SpacesManager ctor
     *
     * @param context the context for this SpacesManager
     */
    public SpacesManager(Context context) {
        // Checked first because loadCompatClass and every service call dereference context.
        if(context == null) {
            throw new NullPointerException("context can not be null for spaces manager.");
        }

        this.context = context;
        // Each construction retries the load until one succeeds; after that the loaded class is
        // reused by every instance.
        loadCompatClass();
    }

    /**
     * Bind to SpacesManagerService
     *
     * @return the {@link ISpacesManager} implementation
     * @throws RemoteException if the service could not be bound
     */
    private ISpacesManager connect() throws RemoteException {
        // The interface's own class name serves as the action, and setPackage limits resolution to
        // the service package so the intent is explicit.
        Intent spacesManagerIntent = new Intent(ISpacesManager.class.getName());
        spacesManagerIntent.setPackage("com.lorvadex.android.ssm.service");

        // A fresh connection per bind gives each call an empty queue, so a binder delivered to an
        // earlier bind cannot be handed to this one.
        serviceConnection = new SpacesServiceConnection();

        //will create the service when needed
        if (!bindServiceCompat(spacesManagerIntent,
                serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so a later unbind does not try to unbind a connection that was never bound.
            serviceConnection = null;
            throw new RemoteException("Could not bind to SpacesManagerService");
        }

        // Blocks with no timeout until onServiceConnected delivers the binder. An interrupt or
        // other failure becomes a RemoteException, which the callers log as a communication error.
        return serviceConnection.waitForConnection();
    }

    /**
     * Unbind from SpacesManagerService
     */
    private void unbind() {
        if (serviceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection it no longer
                // knows, such as one already unbound. The finally block clears the field in both
                // cases.
                context.unbindService(serviceConnection);
            } catch(IllegalArgumentException e) {
                Log.w(logTag, "unBind - can not unbind, already unbound.");
            } finally {
                serviceConnection = null;
            }
        }
    }

    //interface for monitoring service connection
    private class SpacesServiceConnection implements ServiceConnection {
        /**
         * Bounded at 5 so repeated connect events cannot grow it without limit; waitForConnection
         * takes only the first binder.
         */
        private BlockingQueue<ISpacesManager> binderQueue = new LinkedBlockingQueue<ISpacesManager>(5);

        public SpacesServiceConnection() {}

        public ISpacesManager waitForConnection() throws RemoteException {
            try {
                return binderQueue.take();
            } catch(Exception e) {
                String message = "waitForConnection - encountered exception.";
                if(e instanceof InterruptedException)
                    message = "waitForConnection - interrupted.";

                Log.e(logTag, message, e);
                throw new RemoteException(message);
            }
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Checked before put so that a full queue drops the event instead of blocking the
                // callback thread.
                if(binderQueue.remainingCapacity() > 0) {
                    binderQueue.put(ISpacesManager.Stub.asInterface(service));
                } else {
                    Log.w(logTag, "onServiceConnected - queue is full. Discarding service connect event");
                }
            } catch(InterruptedException e) {
                Log.e(logTag, "onServiceConnected - failed to add connection to queue.", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    }

    /**
     * Binds to the service through the dynamically loaded compatibility class
     * if it is available, otherwise through ActivityManagerNative via reflection,
     * using the bindService parameter list of the running platform.
     */
    private boolean bindServiceCompat(Intent service, ServiceConnection conn, int flags) {
        if (compatClass != null) {
            try {
                // The compat class must declare bindService(Context, Intent, ServiceConnection,
                // int). A new instance is made through its no-argument constructor on every bind.
                Object result = compatClass.getDeclaredMethod("bindService", Context.class, Intent.class,
                        ServiceConnection.class, int.class)
                        .invoke(compatClass.newInstance(), context, service, conn, flags);

                // A non-Boolean result is logged and counted as a failed bind, which connect turns
                // into a RemoteException.
                if (result instanceof Boolean) {
                    return (boolean) result;
                }

                Log.wtf(logTag, "Got a result from Space Compat but it is not a boolean: " + result.toString());
                return false;
            } catch (IllegalAccessException | InvocationTargetException
                    | InstantiationException | NoSuchMethodException e) {
                Log.e(logTag, "Could not invoke Space Compat bindService", e);
                try {
                    // Rethrows the underlying cause to sort it. A SecurityException is replaced by
                    // one naming the required permission; any other cause is printed, and the
                    // method falls through to return false.
                    throw ((InvocationTargetException) e).getTargetException();
                } catch (SecurityException ss) {
                    throw new SecurityException(
                            "The MANAGE_SPACES permission is required to bind to " +
                                    "SpacesManagerService");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else {
            try {
                // The bind is made for the user that the calling process runs as.
                final UserHandle userHandle = android.os.Process.myUserHandle();
                ActivityThread activityThread = ActivityThread.currentActivityThread();
                // Reads the application's hidden LoadedApk, which wraps the ServiceConnection in
                // the IServiceConnection binder that the activity manager expects.
                LoadedApk loadedApk = activityThread.getApplication().mLoadedApk;
                // Checked before getServiceDispatcher so that a null connection fails with a clear
                // message.
                if (conn == null) {
                    throw new IllegalArgumentException("connection is null");
                }
                // Passing bindHandler makes connection callbacks arrive on the shared background
                // thread instead of the caller's thread.
                IServiceConnection serviceDispatcher = loadedApk.getServiceDispatcher(conn, context, bindHandler, flags);
                Object result;
                // Above API 22, bindService takes an extra calling-package String before the user
                // id, so there are eight parameters. At API 22 or below the seven-parameter form
                // is used; for example, API 23 takes the first branch and API 22 the second.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    result = ActivityManagerNative.getDefault().getClass()
                            .getDeclaredMethod("bindService", IApplicationThread.class, IBinder.class,
                                    Intent.class, String.class, IServiceConnection.class, int.class, String.class,
                                    int.class)
                            .invoke(ActivityManagerNative.getDefault(), activityThread.getApplicationThread(), null,
                                    service, service.resolveTypeIfNeeded(context.getContentResolver()), serviceDispatcher,
                                    flags, context.getPackageName(), userHandle.getIdentifier());
                } else {
                    result = ActivityManagerNative.getDefault().getClass()
                            .getDeclaredMethod("bindService", IApplicationThread.class, IBinder.class,
                                    Intent.class, String.class, IServiceConnection.class, int.class, int.class)
                            .invoke(ActivityManagerNative.getDefault(), activityThread.getApplicationThread(), null,
                                    service, service.resolveTypeIfNeeded(context.getContentResolver()), serviceDispatcher,
                                    flags, userHandle.getIdentifier());
                }

                // The activity manager returns an int; any positive value means the bind was
                // accepted.
                if (result instanceof Integer) {
                    return (int) result > 0;
                }

                Log.wtf(logTag, "Got a result from ActivityManagerNative but it is not an integer: " + result.toString());
                return false;
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                // Reflection failures are logged and fall through to return false, which connect
                // reports as a RemoteException.
                Log.e(logTag, "Could not invoke failover bindService", e);
            }

        }

        return false;
    }

    private void loadCompatClass() {
        // Skips all work once any instance has loaded the class, because the field is static.
        if (compatClass == null) {
            File f = null;
            int i = 0;

            // Asks for the code cache directory up to 20 times and stops at the first non-null
            // result.
            while (f == null && i < 20) {
                f = context.getCodeCacheDir();
                i++;
            }

            if (f == null) {
                Log.e(logTag, "Could not load Spaces Compatibility class; getCodeCacheDir() " +
                        "returns null");
            } else {
                // Loads the system jar with the code cache as its optimized-dex directory and this
                // class's loader as parent, so shared types resolve through the parent.
                DexClassLoader loader = new DexClassLoader(
                        "/system/framework/libspacescompat.jar", f.getAbsolutePath(), null,
                        SpacesManager.class.getClassLoader());

                try {
                    compatClass = loader.loadClass("com.lorvadex.android.spacescompat.SpacesCompat");
                } catch (Exception e) {
                    // On failure compatClass stays null, so binds use the reflective path and the
                    // next construction tries the load again.
                    Log.e(logTag, "Could not load Spaces Compatibility class.", e);
                }
            }
        }
    }

    //======================================================================
    // VALIDATING PROXIES
    //======================================================================
    /**
     * Named IPC proxy
     */
    ISpacesNamedIpc namedIpc = createNamedIpc();

    /**
     * Create the named IPC instance
     * @return the named IPC implementation of {@link ISpacesNamedIpc}
     */
    private ISpacesNamedIpc createNamedIpc() {
        // The proxy is defined in the interface's own class loader so that the interface type is
        // visible to it.
        ClassLoader loader = ISpacesNamedIpc.class.getClassLoader();

        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object... args)
                    throws IllegalAccessException, InvocationTargetException {
                // Object methods such as toString and hashCode are answered by the handler object
                // itself and never sent to the service.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                } else {
                    // Every interface method is routed to invokeNamedIpc, so a method added to
                    // ISpacesNamedIpc needs no change here.
                    return invokeNamedIpc(method, args);
                }
            }
        };

        return (ISpacesNamedIpc) java.lang.reflect.Proxy.newProxyInstance(loader, new Class[]{ISpacesNamedIpc.class}, handler);
    }

    /**
     * Invoke named IPC. This will validate the method annotations against the
     * constraints declared in the annotations. A named IPC method is invoked
     * through a binder transaction with code 0xFFFFFE (16777214).
     *
     * @param method the method to invoke
     * @param args   the arguments
     * @return the named IPC method result
     * @see ISpacesNamedIpc
     */
    private Object invokeNamedIpc(Method method, Object... args) {
        // Each annotation is checked in turn, and the first missing feature throws
        // UnsupportedOperationException before any bind is made. The SDK value is appended to a
        // feature prefix; for example, a value of 3 requires a feature name ending in "sdk3".
        if (method.isAnnotationPresent(SpacesSdkVersion.class)) {
            SpacesSdkVersion annotation = method.getAnnotation(SpacesSdkVersion.class);
            String feature = "com.lorvadex.android.sdk" + annotation.value();
            PackageManager packageManager = context.getPackageManager();
            if (!packageManager.hasSystemFeature(feature)) {
                throw new UnsupportedOperationException
                        (String.format("Method(%s) requires platform support for SDK %s or higher.",
                                method.getName(), annotation.value()));
            }
        }

        // Requires one fixed full-integration system feature.
        if(method.isAnnotationPresent(SpacesFullIntegrationRequired.class)) {
            PackageManager packageManager = context.getPackageManager();
            if(!packageManager.hasSystemFeature("com.lorvadex.android.platform.full")) {
                throw new UnsupportedOperationException
                        (String.format("Method(%s) requires full platform integration", method.getName()));
            }
        }

        if (method.isAnnotationPresent(SpacesPlatformVersion.class)) {
            SpacesPlatformVersion annotation = method.getAnnotation(SpacesPlatformVersion.class);
            // Uses the same scheme with a "platform.v" prefix; for example, a value of 2 requires
            // a feature name ending in "platform.v2".
            String feature = "com.lorvadex.android.platform.v" + annotation.value();
            PackageManager packageManager = context.getPackageManager();
            if (!packageManager.hasSystemFeature(feature)) {
                throw new UnsupportedOperationException
                        (String.format("Method(%s) requires platform version %s or higher.",
                                method.getName(), annotation.value()));
            }
        }

        //Check for required features
        if(method.isAnnotationPresent(SpacesFeatures.class)) {
            SpacesFeatures features = method.getAnnotation(SpacesFeatures.class);
            PackageManager packageManager = context.getPackageManager();

            // Every listed feature must be present, and an empty list passes.
            for(String feature : features.value()) {
                if(!packageManager.hasSystemFeature(feature)) {
                    throw new UnsupportedOperationException
                            (String.format("Method(%s) requires feature: %s", method.getName(), feature));
                }
            }
        }

        // Holding the instance lock across connect, transact and unbind keeps concurrent calls on
        // one instance from overwriting the shared serviceConnection.
        synchronized (this) {
            ISpacesManager manager;
            SpacesNamedIpcData data;
            Object result = null;

            try {
                manager = connect();
                // The service uses the method name and the raw argument array to pick the
                // operation.
                data = new SpacesNamedIpcData(method.getName(), args);

                IBinder target = manager.asBinder();
                Parcel sendBuffer = Parcel.obtain();
                Parcel replyBuffer = Parcel.obtain();
                try {
                    // Written by hand in AIDL layout: the interface token, then a 1 or 0 flag
                    // telling the service whether a SpacesNamedIpcData follows.
                    sendBuffer.writeInterfaceToken(target.getInterfaceDescriptor());

                    if (data != null) {
                        sendBuffer.writeInt(1);
                        data.writeToParcel(sendBuffer, 0);
                    } else {
                        sendBuffer.writeInt(0);
                    }

                    // A synchronous call (flag 0). readException rethrows any exception that the
                    // service wrote into the reply, before the payload is read.
                    target.transact(0xFFFFFE, sendBuffer, replyBuffer, 0);
                    replyBuffer.readException();

                    // A non-zero flag means the service wrote the data back, and readFromParcel
                    // refills the same object with its result or error.
                    if (replyBuffer.readInt() != 0) {
                        data.readFromParcel(replyBuffer);
                    }
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    replyBuffer.recycle();
                    sendBuffer.recycle();
                }

                unbind();

                // A service-side RuntimeException is rethrown unchanged. Any other Throwable is
                // wrapped, so callers see only unchecked exceptions.
                if (data.getError() != null) {
                    if (data.getError() instanceof RuntimeException)
                        throw ((RuntimeException)data.getError());
                    throw new RuntimeException("Unknown exception thrown by SpacesManagerService.", data.getError());
                }

                result =  data.getResult();

            } catch(RemoteException e) {
                // Bind and binder failures are logged, and the method returns null.
                Log.e(logTag, "namedIpc(" + method + ") - error communicating with SpacesManagerService", e);
            } finally {
                // Covers the paths that throw before the earlier unbind. On the normal path
                // serviceConnection is already null, so this does nothing.
                unbind();
            }

            return result;
        }
    }

    //======================================================================
    // SPACES CONSTANTS
    //======================================================================
    public static final Uri spacesUri = Provider.contentUri;

    /**
     * <p>Holds the spaces content provider URI</p>
     */
    public static class Provider {
        public static final Uri contentUri = Uri
                .parse("content://com.lorvadex.android.ssm.service.provider/spaces");

        /**
         * Interface to the content provider
         */
        private IContentProvider provider = null;
    }

    /**
     * Source-only marker annotation with no members, so nothing can read it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraMode {}

    /**
     * Defining the state of a cross space notification
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CrossSpaceNotificationState {}

    /**
     * Return the space on the device.
     *
     * @return the space or <code>null</code> on error
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public SpaceInfo getSpace(UserHandle userHandle) {
        // Same pattern as every public service call below: lock, bind, make one call, unbind in
        // finally. A RemoteException, including a failed bind, is logged and the method returns
        // its fallback value, here null.
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                return manager.getSpace(userHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "getSpace - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
            return null;
        }
    }

    /**
     * Set the enable state for the specified package name in the space represented
     * by the given user handle.
     *
     * @param packageName the package name
     * @param enabled true to enable, false to disable
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void setPackageInstalledInSpace(String packageName, boolean enabled, UserHandle user) {
        // Forwards the handle's numeric user id to setPackageEnabled. Errors are only logged, so
        // the caller cannot tell whether the change was applied.
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                manager.setPackageEnabled(packageName, enabled, user.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "setPackageInstalledInSpace - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
        }
    }

    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void addSpaceRestriction(String restriction, UserHandle user) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                // The restriction string is passed to the service's addPackage call together with
                // the user id.
                manager.addPackage(restriction, user.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "addSpaceRestriction - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
        }
    }

    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void clearSpaceRestriction(String restriction, UserHandle user) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                // The restriction string is passed to the service's hidePackage call together with
                // the user id.
                manager.hidePackage(restriction, user.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "clearSpaceRestriction - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
        }
    }

    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public boolean hasSpaceRestriction(String restriction, UserHandle user) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                return manager.isPackageLocked(restriction, user.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "hasSpaceRestriction - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
            // This query has no fallback value. After a logged RemoteException it throws, since
            // returning either boolean would report an unknown state as known.
            throw new RuntimeException("Cannot determine if space has restriction " + restriction +
                    " due to an error.");
            
        }
    }

    /**
     * Notify SpacesManagerService that a notification has been posted.
     *
     * @param statusBarNotification the notification that was posted
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void notificationPosted(StatusBarNotification statusBarNotification) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                // The notification object is sent to the service as it is; failures are only
                // logged.
                manager.postNotification(statusBarNotification);
            } catch (RemoteException e) {
                Log.e(logTag, "notificationPosted - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
        }
    }

    /**
     * Notify SpacesManagerService that a notification has been removed.
     *
     * @param statusBarNotification the status bar notification to remove
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void notificationRemoved(StatusBarNotification statusBarNotification) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                manager.cancelNotification(statusBarNotification);
            } catch (RemoteException e) {
                Log.e(logTag, "notificationRemoved - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
        }
    }

    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void deleteSpaceUserData(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                manager.removeSpace(userHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "deleteSpaceUserData - error communicating with SpacesManagerService");
            } finally {
                unbind();
            }
        }
    }

    /**
     * Set the space lock flag.
     *
     * @param complete whether or not to enable the space lock
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void setUserSetupComplete(boolean complete) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                // The complete flag is passed to setSpaceLockEnabled.
                manager.setSpaceLockEnabled(complete);
            } catch (RemoteException e) {
                Log.e(logTag, "setUserSetupComplete - error communicating with SpacesManagerService", e);
            } finally {
                unbind();
            }
        }
    }

    /**
     * Static and needs no service. Platform support is detected by whether UserInfo declares a
     * public field named SS_FLAG_SPACE, since getField finds only public fields.
     */
    public static boolean isSpacesUnsupported() {
        try {
            UserInfo.class.getField("SS_FLAG_SPACE");
            return false;
        } catch (NoSuchFieldException e) {
            // Ignore
        }

        return true;
    }
    
    /**
     * Lock the given space.
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public void lockSpace(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                // Forwards the user id to the service's resetSpace call.
                manager.resetSpace(userHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "lockSpace - error communicating with SpacesManagerService");
            } finally {
                unbind();
            }
        }
    }
    
    /**
     * Get the space pending lock status flag.
     *
     * @return the space pending lock state, or false on error
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public boolean isSpacePendingLock(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                // Returns the service's isSpaceDefault answer, or false after an error, so false
                // cannot be told apart from a failure.
                return manager.isSpaceDefault(userHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "isSpacePendingLock - error communicating with SpacesManagerService");
            } finally {
                unbind();
            }
            return false;

        }
    }

    /**
     * Get the blocked timestamp of the user space.
     * 
     * @param userHandle the user ID of the user space
     * @return the user space blocked state, or -1 on error
     */
    @SpacesPermission("com.lorvadex.android.permission.MANAGE_SPACES")
    public long getSpaceBlocked(UserHandle userHandle) {
        synchronized (this) {
            try {
                ISpacesManager manager = connect();
                // Returns the service's timestamp for the user, or -1 after an error.
                return manager.getSpaceTimestamp(userHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(logTag, "getSpaceBlocked - error communicating with SpacesManagerService");
            } finally {
                unbind();
            }
            return -1;
        }
    }

}
