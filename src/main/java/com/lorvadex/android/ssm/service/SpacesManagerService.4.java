package com.lorvadex.android.ssm.service;

import android.app.ActivityManagerNative;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;
import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.SpaceDescriptor;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.namedipc.SpaceId;
import com.lorvadex.android.ssm.namedipc.SpacesApi;
import com.lorvadex.android.ssm.namedipc.SpacesNamedIpcData;
import com.lorvadex.android.ssm.namedipc.SpacesPermission;
import com.lorvadex.android.ssm.service.model.AppControlledSpace;
import com.lorvadex.android.ssm.service.provisioning.OneTimeSpaceInitService;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import app.installer.WifiConfigManager;

public class SpacesManagerService extends Service {
    private static final String TAG = SpacesManagerService.class.getSimpleName();
    private final ISpacesManager.Stub mBinder;
    private static int DEFAULT_HIDDEN_FLAGS = 0x70000000;
    private static String DEFAULT_HIDDEN_SPACE_NAME = "Hidden";
    private AlternateAuth mAlternateAuth;
    private UserManager mUserManager;
    private Handler mHandler;
    private BroadcastReceiver mUserBroadcastReceiver;
    private BroadcastReceiver mConfineReceiver;
    private BroadcastReceiver mSpacePackageReceiver;
    BroadcastReceiver mUserStartedBroadcastReceiver;

    private SparseArray<Intent> mShortcutQueue;
    private WifiConfigManager spacesWifiManager;
    private static boolean mExclusiveNetworkAccessEnabled;

    private SpacesAnalytics spacesAnalytics;

    private static Method mSetExclusiveNetworkAccessMethod;
    private static Method mClearExclusiveNetworkAccessMethod;

    private static final List<Integer> mManagedSpaceIds;

    private void clearExclusiveNetworkAccess() {
        if (!mExclusiveNetworkAccessEnabled) {
            Log.e(TAG, "Invalid method call.  Exclusive network access feature is not enabled");
            return;
        }

        // The network management call runs under this service's identity rather than the binder
        // caller's; the finally block always restores the caller's identity.
        final long ident = Binder.clearCallingIdentity();
        try {
            final INetworkManagementService service =
                    INetworkManagementService.Stub.asInterface(
                            ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
            // Called through reflection, so a missing or changed method shows up only as a logged
            // exception here and is not propagated.
            mClearExclusiveNetworkAccessMethod.invoke(service);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "caught exception: ", e);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    private void setExclusiveNetworkAccess(int spaceId) {
        if (!mExclusiveNetworkAccessEnabled) {
            Log.e(TAG, "Invalid method call.  Exclusive network access feature is not enabled");
            return;
        }

        final long ident = Binder.clearCallingIdentity();
        try {
            final INetworkManagementService service =
                    INetworkManagementService.Stub.asInterface(
                            ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
            int i = 0;
            // Copies the static managed space list into an int array, because the reflected method
            // takes an int[] of ids next to the space id.
            int[] uids = new int[SpacesManagerService.mManagedSpaceIds.size()];
            for (int id : SpacesManagerService.mManagedSpaceIds) {
                uids[i++] = id;
            }

            mSetExclusiveNetworkAccessMethod.invoke(service, spaceId, uids);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "caught exception: ", e);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the owner user's instance stays running; copies started in other users stop at once
        // and are not restarted.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting the service from onBind keeps it alive after every client unbinds, so it is not
        // torn down with the last binding.
        startService(new Intent(getApplicationContext(), getClass()));
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mUserBroadcastReceiver);
        unregisterReceiver(mUserStartedBroadcastReceiver);

        unregisterReceiver(mConfineReceiver);
        unregisterReceiver(mSpacePackageReceiver);
    }

    private HashMap<String, Method> mIpcMethods;

    public void namedIpc(SpacesNamedIpcData ipcData) {
        Method m = mIpcMethods.get(ipcData.getName());

        if (m == null) {
            throw new IllegalArgumentException("Unknown method: " + ipcData.getName());
        }

        if (m.isAnnotationPresent(SpacesPermission.class)) {
            SpacesPermission annotation = m.getAnnotation(SpacesPermission.class);

            int spaceId = getSpaceIdParameter(m, ipcData);

            // MANAGE_SPACES and MANAGE_SPACES_FULL get the same checks here: per space when a
            // space id was found, otherwise the general check. MANAGE_SPACES_PROTECTED always uses
            // the general check, and any other value is refused.
            if (annotation.value().equals("com.lorvadex.android.permission.MANAGE_SPACES")) {
                if (spaceId != UserHandle.USER_NULL) {
                    checkManageSpacesPermission("Invoke " + m.getName(), spaceId);
                } else {
                    checkManageSpacesPermission("Invoke " + m.getName());
                }
            } else if (annotation.value().equals("com.lorvadex.android.permission.MANAGE_SPACES_FULL")) {
                if (spaceId != UserHandle.USER_NULL) {
                    checkManageSpacesPermission("Invoke " + m.getName(), spaceId);
                } else {
                    checkManageSpacesPermission("Invoke " + m.getName());
                }
            } else if (annotation.value().equals("com.lorvadex.android.permission.MANAGE_SPACES_PROTECTED")) {
                checkManageSpacesPermission("Invoke " + m.getName());
            } else {
                throw new SecurityException("Unknown permission required: " + annotation.value());
            }
        }

        // Caller identity is cleared only after the permission checks above, so they still see the
        // real caller; the reflected method then runs with this service's identity and the finally
        // block always restores the caller's.
        final long ident = Binder.clearCallingIdentity();
        try {
            // Failures thrown inside the target method come back wrapped in
            // InvocationTargetException; only the cause is stored on ipcData, so the remote caller
            // sees the original exception.
            ipcData.setResult(m.invoke(this, ipcData.getArgs()));
        } catch (IllegalAccessException e) {
            Log.wtf(SpacesManagerService.TAG, "Access exception in named IPC", e);

            // An access failure means the registered method cannot be called at all, so it is
            // rethrown instead of being handed back to the caller as a result error.
            throw new RuntimeException("IllegalAccessException invoking named IPC method", e);
        } catch (InvocationTargetException e) {
            Log.w(SpacesManagerService.TAG, e);
            ipcData.setError((Exception)(e.getCause()));
        } catch (Exception e) {
            Log.w(SpacesManagerService.TAG, e);
            ipcData.setError(e);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    private int getSpaceIdParameter(Method method, SpacesNamedIpcData data) {
        Annotation[][] annotations = method.getParameterAnnotations();
        method.getParameterTypes();
        Annotation[][] allParamAnnotations = annotations;
        int paramCount = annotations.length;

        for(int paramIndex = 0; paramIndex < paramCount; ++paramIndex) {
            Annotation[] paramAnnotations = allParamAnnotations[paramIndex];
            Annotation[] annotationsOfParam = paramAnnotations;
            int annotationCount = paramAnnotations.length;

            for(int annotationIndex = 0; annotationIndex < annotationCount; ++annotationIndex) {
                Annotation annotation = annotationsOfParam[annotationIndex];
                if(annotation instanceof SpaceId) {
                    // This cast throws ClassCastException if args[0] is not an Integer and
                    // NullPointerException if it is null, and it happens before any permission
                    // check.
                    return ((Integer)data.getArgs()[0]).intValue();
                }
            }
        }

        return -10000;
    }

    private void enableXSpaceNotifications(int spaceId) {
        HashSet<ComponentName> enabledServices = new HashSet<ComponentName>();
        final String settingName = Settings.Secure.ENABLED_NOTIFICATION_LISTENERS;
        String enabledServicesString = Settings.Secure.getStringForUser(getContentResolver(),
                settingName, spaceId);

        // A null or empty setting means no listeners are enabled yet; the set then holds only this
        // service's listener.
        if (enabledServicesString != null && !"".equals(enabledServicesString)) {
            String[] enabledNames = enabledServicesString.split(":");
            for (int nameIndex = 0; nameIndex < enabledNames.length; nameIndex++) {
                // Entries that do not parse as a component name are dropped, so the rewritten
                // setting leaves them out.
                ComponentName enabled = ComponentName.unflattenFromString(enabledNames[nameIndex]);
                if (enabled != null) {
                    enabledServices.add(enabled);
                }
            }
        }

        ComponentName xspaceNotificationListener = new ComponentName(this,
                NotificationListener.class);
        if (!enabledServices.contains(xspaceNotificationListener)) {
            enabledServices.add(xspaceNotificationListener);
        }

        // Entries are joined with ':' and no leading separator. The order follows HashSet
        // iteration, so it can differ from the order in the stored string, which may change the
        // text even when nothing new was added.
        StringBuilder enabledServicesStringBuilder = null;
        for (ComponentName enabled : enabledServices) {
            if (enabledServicesStringBuilder == null) {
                enabledServicesStringBuilder = new StringBuilder();
            } else {
                enabledServicesStringBuilder.append(':');
            }
            enabledServicesStringBuilder.append(enabled.flattenToString());
        }

        String enabledServicesString2 =
                enabledServicesStringBuilder != null ? enabledServicesStringBuilder.toString() : "";
        Settings.Secure.putStringForUser(getContentResolver(), settingName,
                enabledServicesString2, spaceId);
    }

    protected UserHandle createAppControlledSpace(int controllerUid, String name, int flags,
                                                  String controllerPackage, byte[] controllerKey) {
        PreferenceManager.getDefaultSharedPreferences(this);
        int callingUid = controllerUid;

        // The controller uid must belong to the owner user; its user id comes from the uid, for
        // example uid 10057 maps to user 0.
        if (UserHandle.getUserId(callingUid) != UserHandle.USER_OWNER) {
            throw new IllegalArgumentException("Application controlled spaces must be controlled from owner space");
        }

        if (controllerPackage == null) {
            throw new IllegalArgumentException("Application controlled spaces must set package name");
        }

        int controllerPackageUid;
        try {
            controllerPackageUid = getPackageManager().getApplicationInfo(controllerPackage,
                    PackageManager.GET_UNINSTALLED_PACKAGES).uid;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Invalid application package name: "
                    + controllerPackage);
        }

        // The uid given must own the named package, so a caller cannot register another app's
        // package as controller.
        if (controllerPackageUid != callingUid) {
            throw new SecurityException("Controller package is not owned by caller: "
                    + controllerPackage);
        }

        // Remove any spaces this package already controls
        List<AppControlledSpace> appControlledSpaces = AppControlledSpace
                .findByControllerPackage(controllerPackage);
        // Each package controls at most one space: its older spaces and their records are removed
        // before the new one is made.
        for (AppControlledSpace appControlledSpace : appControlledSpaces) {
            removeSpace(appControlledSpace.spaceId);
            appControlledSpace.delete();
        }

        final long ident = Binder.clearCallingIdentity();
        // Flag 0x1000000 is added to the caller's flags for every app-controlled space. Identity
        // is cleared only for creation, so the checks above ran as the caller.
        UserHandle space = createSpace(name, 0x1000000 | flags);
        Binder.restoreCallingIdentity(ident);

        if(space != null) {
            // The controller key is stored as unwrapped Base64, and as null when no key was given.
            final String encodedControllerKey = controllerKey == null ? null :
                    Base64.encodeToString(controllerKey, Base64.NO_WRAP);
            new AppControlledSpace(mUserManager.getSerialNumberForUser(space),
                    space.getIdentifier(), controllerPackage, controllerPackageUid,
                    encodedControllerKey).save();
        }

        return space;
    }

    private String getControllerKeyKey(int spaceId) {
        return "KEY_CONTROLLER_KEY_" + spaceId;
    }

    private String getControllerPackageKey(int spaceId) {
        return "KEY_CONTROLLER_PACKAGE_" + spaceId;
    }

    private String getControllerUidKey(int spaceId) {
        return "KEY_CONTROLLER_UID_" + spaceId;
    }


    protected UserHandle createSpace(String name, int flags) {
        SpaceDescriptor sd = new SpaceDescriptor.Factory(this).create();
        sd.name = name;
        sd.flags = flags;
        sd.ownerComponent = null;
        sd.icon = null;
        SpaceInfo space = createSpace(sd);

        return space == null ? null : space.getUserHandle();
    }

    @SpacesApi(value = "createSpace")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    protected SpaceInfo createSpace(SpaceDescriptor desc) {
        String spaceName = desc.name;
        int flags = desc.flags;
        SpaceInfo r;
        // This restriction stops creation before any user is made; the toast is posted to mHandler
        // because this method may run on a binder thread.
        if( hasSpaceRestriction("ss_disallow_add_space", 0) ) {
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.disallow_add_space_toast),
                            Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        UserManager userManager = (UserManager)this.getSystemService(Context.USER_SERVICE);

        // Asking for a hidden space replaces the given name with "Hidden" and ORs in
        // DEFAULT_HIDDEN_FLAGS; when canMakeHiddenSpace refuses, null is returned.
        if ((flags & 0x20000000) == 0x20000000 ) {

            if (!canMakeHiddenSpace()) {
                /* Don't allow this */
                return null;
            }

            spaceName = DEFAULT_HIDDEN_SPACE_NAME;
            flags |= DEFAULT_HIDDEN_FLAGS;
        }

        // Every space user is created with 0x10000000 set in addition to the requested flags.
        UserInfo spaceUser = userManager.createUser(spaceName, flags
                | 0x10000000);
        if (spaceUser == null) {
            // createUser returned null; the toast is shown only when the add-user restriction
            // explains the failure, and null is returned either way.
            if( hasSpaceRestriction(UserManager.DISALLOW_ADD_USER, 0) ) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.disallow_add_user_toast),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            r = null;
        } else {

            // Replace any existing provider row for this space
            ContentValues mSpaceValues = new ContentValues(1);
            //delete row if it (already) exists
            getContentResolver().delete(SpacesManager.Provider.contentUri,
                                        "_id = " + spaceUser.id, null);

            //insert row
            mSpaceValues.put("_id", spaceUser.id);
            Uri outUri = getContentResolver().insert(SpacesManager.Provider.contentUri,
                    mSpaceValues);
            if (outUri == null) {
                Log.e(TAG, "Unable to create record for space in provider.");
            }

            // Clears any alternate credentials left under this user id, because a new user can
            // receive an id used before.
            mAlternateAuth.removeUserCredentials(spaceUser.id);

            final long ident = Binder.clearCallingIdentity();
            // spaceUser successfully created
            try {
                setupDefaultSpaceAttributes(new SpaceInfo(spaceUser));
                updateSpaceSharingReceiver();
                // Check package restriction list
                disableAppsOnSpaceCreation(spaceUser);

                sendSpaceBroadcast(spaceUser.id,
                        "com.lorvadex.android.intent.ACTION_SPACE_CREATED");
            } finally {
                Binder.restoreCallingIdentity(ident);
            }

            // Track managed spaces
            if ((flags & 0x80000000) == 0x80000000) {
                    final Integer id = new Integer(spaceUser.id);
                    SpacesManagerService.mManagedSpaceIds.remove(id);
                    SpacesManagerService.mManagedSpaceIds.add(id);
            }

            if ((flags & 0x80000000) == 0x80000000) {
                spacesAnalytics.resetCounters(spaceUser.getUserHandle().getIdentifier());
            }

            spacesWifiManager.setWifiEnabledForUser(spaceUser.getUserHandle().getIdentifier(), true);


            if(desc.icon != null) {
                setSpaceIcon(spaceUser.id, desc.icon);
            } else {
                setDefaultSpaceIcon(spaceUser.id);
            }

            // The new space is started in the background before its one-time init service is
            // started as that user.
            startSpace(spaceUser.getUserHandle().getIdentifier());

            Intent intent = new Intent();
            intent.setClass(this, OneTimeSpaceInitService.class);
            startServiceAsUser(intent, spaceUser.getUserHandle());

            SystemProperties.set("debug.adb.default_USER_ALL", "false");

            if(desc.ownerComponent != null) {
                setSpaceStatus(spaceUser.id, 1);
                provisionManagedSpace(desc.ownerComponent.toString(), spaceUser.id);
            }

            Settings.System.putIntForUser(getContentResolver(), "new_numeric_password_type",
                    1, spaceUser.getUserHandle().getIdentifier());

            // Reads the value back only to log it; the -1 default would show that the write did
            // not take effect.
            int indicator = Settings.System.getIntForUser(getContentResolver(), "new_numeric_password_type", -1, spaceUser.getUserHandle().getIdentifier());
            Log.i(TAG, "User ID: " + spaceUser.getUserHandle().getIdentifier() + ", indicator: " + indicator);

            r = buildSpaceInfo(spaceUser);
        }

        return r;

    }

    private void disableAppsOnSpaceCreation(UserInfo spaceUser) {
        Resources res = getResources();
        String[] packageList = res.getStringArray(R.array.config_ssSpaceBlockOnCreateAppList);
        for( String pkg : packageList ) {
            try {
                // Packages in the block list that this space does not know throw
                // IllegalArgumentException and are skipped, so one bad entry does not stop the
                // rest.
                setPackageEnabledInSpace(pkg,false,spaceUser.id);
            } catch( IllegalArgumentException ie ) {
                /* Ignore unknown packages. */
            }
        }
    }

    protected int startSpace(int userHandle) {
        /* Will only start spaces you've already created. */

        int retval;
        // Throws RuntimeException for handles that are not spaces, so the error return codes below
        // apply only to known spaces.
        ensureHandleIsSpace(userHandle);

        UserInfo userInfo;
        UserManager mgr = (UserManager)getSystemService(Context.USER_SERVICE);

        // Return codes: 0 started, -2 already the current space, -101 not a space, -100 start
        // refused or remote failure.
        try {
          userInfo = mgr.getUserInfo(userHandle);
            SpaceInfo space =  new SpaceInfo(userInfo);
            if (space == null) {
                // Not a space or no such user
                Log.e(TAG, "startSpace - not starting unknown space: "
                        + userHandle);
                retval = -1;

            } else if (userHandle != UserHandle.USER_OWNER && !space.isSpace()) {
                // Operation not allowed
                Log.e(TAG, "startSpace - not starting non-space.");
                retval = -101;

            } else if (UserUtils.getCurrentUserId() == userHandle) {
                // Already the current space
                Log.e(TAG, "startSpace - not starting current space.");
                retval = -2;

            } else if (ActivityManagerNative.getDefault().startUserInBackground(userHandle)) {
                retval = 0;

            } else {
                retval = -100;
            }

        } catch (RemoteException e) {
            Log.e(TAG, "Couldn't start space " + e);
            retval = -100;
        }

        return retval;
    }

    private void ensureHandleIsSpace(int userHandle) {
        if (!isSecureSpace(userHandle)) {
            String msg = String.format("User with ID: %d is not a Secure Space.", userHandle);
            throw new RuntimeException(msg);
        }
    }

    private boolean isSecureSpace(int userHandle) {
        return getSpace(userHandle) != null;
    }

    protected int startServiceInSpace(Intent service, int spaceHandle) {
        // Don't allow unknown handles.
        ensureHandleIsSpace(spaceHandle);

        int retval = 0;

        if (service == null) {
            retval = -100;
            Log.e(TAG, "Cannot start null service for user " + spaceHandle);
        } else {
            startServiceAsUser(service, UserUtils.getUserHandle(spaceHandle));
        }

        return retval;
    }

    protected void launchSpaceShortcut(String className, String pkgName,
            int spaceHandle) {
        ensureHandleIsSpace(spaceHandle);

        // Nothing happens when the target is already the current space; otherwise the intent is
        // queued under the space id and replaces any earlier entry for that space.
        if (UserUtils.getCurrentUserId() != spaceHandle) {

            startSpace(spaceHandle);

            switchSpace(spaceHandle);

            // The shortcut intent is queued and delivered once the switch completes.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.setPackage(pkgName);
            mainIntent.setClassName(pkgName, className);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Log.d(TAG, "Enqueue the intent waiting for the completion of switching");
            mShortcutQueue.put(spaceHandle, mainIntent);


        }
    }

    protected boolean isSpaceRunning(int spaceHandle) {
        UserManager mgr = (UserManager)getSystemService(Context.USER_SERVICE);
        UserHandle user = new UserHandle(spaceHandle);
        return mgr.isUserRunning(user);
    }

    private static Uri getSpaceIconUriNoHash(UserHandle user) {
        int spaceId = UserUtils.getUserId(user);
        Uri spaceUri = ContentUris
                .withAppendedId(SpacesManager.spacesUri, spaceId);
        return Uri.withAppendedPath(spaceUri, "icon");
    }

    protected Bitmap getSpaceIcon(int spaceHandle) {
        return mUserManager.getUserIcon(spaceHandle);
    }

    protected Uri getSpaceIconUri(int spaceHandle) {

        Uri r;
        // A stored hash is added as a query parameter, so the URI changes with every icon update
        // and cached copies are not reused.
        String iconHash = SpacesProvider.iconHashes.get(spaceHandle);
        if (null == iconHash) {
            r = getSpaceIconUriNoHash(new UserHandle(spaceHandle));
        } else {
            r = getSpaceIconUriNoHash(new UserHandle(spaceHandle)).buildUpon()
                    .appendQueryParameter("hash", iconHash).build();
        }
        return r;
    }

    protected void setSpaceIcon(int spaceHandle, Bitmap icon) {

        SpaceInfo space = getSpace(spaceHandle);
        if (space == null) {
            /* Icons can't be setup readily for non-space handles. */
            Log.w(TAG, "setSpaceIcon - not setting icon for non-space");
        } else if (space.isHidden()) {
            /* Hidden spaces get no icon. */
        } else {
            if (icon == null) {
                throw new NullPointerException("Can't pass null Bitmap icon");
            }

            try {
                /* changes the Uri used for the icon to avoid cache */
                String newHash = UUID.randomUUID().toString();

                Uri spaceIconUri = getSpaceIconUriNoHash(new UserHandle(
                        spaceHandle));

                Uri.Builder builder = spaceIconUri.buildUpon();
                builder.appendQueryParameter("hash", newHash);
                spaceIconUri = builder.build();
                OutputStream spaceIconOS = getContentResolver().openOutputStream(spaceIconUri, "rw");

                icon.compress(Bitmap.CompressFormat.PNG, 100, spaceIconOS);
                // The hash is recorded only after the PNG is written; if opening the stream fails,
                // the old hash stays and the user icon is still set below.
                SpacesProvider.iconHashes.put(spaceHandle, newHash);

            } catch (FileNotFoundException e) {
                Log.d(TAG, "Could not update icon cache");
            }

            mUserManager.setUserIcon(spaceHandle, icon);
            sendSpaceBroadcast(spaceHandle,
                    "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");

        }

    }

    protected void setDefaultSpaceIcon(int spaceHandle) {
        /* Setup icon for space */

        Bitmap icon = null;
        // The owner's default icon is decoded but never stored; only non-owner spaces persist
        // their default icon through setSpaceIcon.
        if (spaceHandle == UserHandle.USER_OWNER) {
            /* for handle == 0 owner */
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_default_personal);
        } else {
            icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.personal_space_1);

            /* Persists the icon */
            setSpaceIcon(spaceHandle, icon);
        }

    }

}
