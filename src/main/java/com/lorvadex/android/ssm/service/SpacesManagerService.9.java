package com.lorvadex.android.ssm.service;

import android.app.ActivityManager;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageDataObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import com.lorvadex.android.sscm.Sscm;
import com.lorvadex.android.ssm.PhoneHandle;
import com.lorvadex.android.ssm.SpaceFeature;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.namedipc.SpacesApi;
import com.lorvadex.android.ssm.namedipc.SpacesPermission;
import com.lorvadex.android.ssm.service.deviceinfo.DeviceInfoChecker;
import com.lorvadex.android.ssm.service.model.AppControlledSpace;
import com.lorvadex.android.ssm.service.model.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.installer.SecurityServiceProxy;
import app.installer.WifiConfigManager;

/**
 * Service that provides SpacesManager functionalities to clients.
 */
public class SpacesManagerService extends Service {
    private static final String TAG = SpacesManagerService.class.getSimpleName();

    private static final short[] decodeKeys = {120, 10, -23, -115, -892, 893};

    private TelecomManager mTelecomManager;
    private SparseArray<Bitmap> mTransitionCache;
    private SparseArray<Boolean> mSpacePasswordRecoveryMap;
    private SpacesAPNManager spacesAPNManager;
    private WifiConfigManager spacesWifiManager;
    private DeviceInfoChecker deviceInfoChecker;
    private HashMap<String, FeatureInfo> mExcludedSystemFeatures;

    private Sscm messagingService;

    private void sendBroadcastAsUserWithPermission(Intent intent, int space, UserHandle user) {
        sendBroadcastAsUser(intent, user);

        // -1 means no space, so only the plain broadcast goes out.
        if (space != -1) {
            AppControlledSpace acs = AppControlledSpace.findBySpaceId(space);
            if (acs != null && !TextUtils.isEmpty(acs.controllerPackage)) {
                // setPackage changes the caller's intent object, so the caller sees the package
                // set afterwards.
                intent.setPackage(acs.controllerPackage);
                // The controller package receives a second, targeted copy that requires the
                // create-app-controlled-spaces permission, sent after the first broadcast.
                sendBroadcastAsUser(intent, user, "com.lorvadex.android.permission.CREATE_APP_CONTROLLED_SPACES");
            }
        }
    }

    public Bundle getMissingFeatureDialogBundle() {
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("dialog_key_positive",
                getResources().getString(R.string.exit));
        dialogArgs.putString("dialog_key_message",
                getResources().getString(R.string.missing_features_dialog));
        return dialogArgs;
    }

    static class ClearDataObserver extends IPackageDataObserver.Stub {
        /**
         * The flags are written under the object's lock, and notifyAll wakes any thread waiting on
         * this observer for the result.
         */
        boolean completed;
        boolean succeeded;

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            synchronized (this) {
                completed = true;
                this.succeeded = succeeded;
                notifyAll();
            }
        }

        /**
         * Read without the lock, so a caller polling this may see a stale value.
         */
        public boolean isCompleted() {
            return completed;
        }
    }

    /**
     * Gets the space in which the current user profile is.
     *
     * @return The space user handle
     */
    public UserHandle getCurrentSpace() {
        int callingUser = ActivityManager.getCurrentUser();
        UserHandle user;
        user = new UserHandle(callingUser);
        return user;
    }

    public boolean isUnknownSourcesAllowed(int spaceId) {
        boolean restricted = hasSpaceRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                spaceId);
        // Unknown sources count as allowed only when the space has no install restriction and the
        // per-user secure setting is nonzero; a missing setting reads as 0 and so blocks.
        boolean adminApsRestricted = (Settings.Secure.getIntForUser(getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0, spaceId) == 0);
        return !restricted && !adminApsRestricted;
    }

    private ComponentName getPstnConnectionServiceName() {
        return new ComponentName("com.android.phone",
                "com.android.services.telephony.TelephonyConnectionService");
    }

    private PhoneAccountHandle getPhoneAccountHandleForSubId(int subId) {
        return null;
    }

    private PhoneAccountHandle createPhoneAccountHandle(PhoneHandle p) {
        return null;
    }

    public void setRingtoneForPhone(Uri uri, com.lorvadex.android.ssm.PhoneHandle p) {
        PhoneAccountHandle accountHandle = createPhoneAccountHandle(p);
        // createPhoneAccountHandle always returns null here, so this always throws before the
        // reflection call.
        if (accountHandle == null) {
            throw new IllegalArgumentException("Invalid phone handle");
        }
        try {
            // Reflection is used because this method is not in the public TelecomManager API;
            // lookup and invocation failures are only logged.
            Method setRingtone = mTelecomManager.getClass().getMethod("setRingtoneForAccount", PhoneAccountHandle.class, Uri.class);
            setRingtone.invoke(mTelecomManager, accountHandle, uri);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to set ringtone", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Unable to set ringtone", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Unable to set ringtone", e);
        }
    }

    public Uri getRingtoneForPhone(com.lorvadex.android.ssm.PhoneHandle p) {
        return null;
    }

    public void assignPhoneToSpace(int space, com.lorvadex.android.ssm.PhoneHandle p) {
        PhoneAccountHandle accountHandle = createPhoneAccountHandle(p);
        if (accountHandle == null) {
            throw new IllegalArgumentException("Invalid phone handle");
        }
        try {
            // The same reflection pattern as the ringtone setter; a missing method is logged, not
            // thrown.
            Method setAssignedSpace = mTelecomManager.getClass().getMethod("setAssignedSpaceForAccount", PhoneAccountHandle.class, int.class);
            setAssignedSpace.invoke(mTelecomManager, accountHandle, space);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Unable to set assigned space", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Unable to set assigned space", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Unable to set assigned space", e);
        }
    }

    public int getAssignedSpaceForPhone(com.lorvadex.android.ssm.PhoneHandle p) {
        return 0;
    }

    public boolean isSmsCapable(com.lorvadex.android.ssm.PhoneHandle phone) {
        return false;
    }

    public void setPhoneSmsToSpace(int space, com.lorvadex.android.ssm.PhoneHandle phone) {
    }

    public int getSpaceForPhoneSms(com.lorvadex.android.ssm.PhoneHandle phone) {
        return -1;
    }

    public List<PhoneHandle> getPhones() {
        return null;
    }

    private static final native boolean nSwitchSpace(int spaceId);

    private static SecurityServiceProxy getInternalService() {
        SecurityServiceProxy service = null;

        // The lookup is serialized on the class lock; each call fetches a fresh binder proxy.
        synchronized (SpacesManagerService.class) {
            service = SecurityServiceProxy.Stub.asInterface(
                    ServiceManager.getService("lorvadex"));
        }

        return service;
    }

    public void setSpaceTransition(int spaceId, Bundle b) {
        // "default" is kept as the file name when no bitmap is given, and getSpaceTransition then
        // loads the bundled default image.
        String fileName = "default";
        Bitmap bitmap = b.getParcelable("key_bitmap");
        if (bitmap != null) {
            try {
                fileName = "transition_" + spaceId;
                FileOutputStream out = this.openFileOutput(fileName, 0);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // If compress or write fails, the stream is not closed and the Transition still
                // records the per-space file name.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null bitmap is cached too, marking the space as using the default.
        mTransitionCache.put(spaceId, bitmap);
        // A missing enabled flag counts as enabled.
        boolean enabled = b.getBoolean("key_enabled", true);
        Transition t = new Transition(spaceId, enabled, fileName);
        t.save();
    }

    public Bundle getSpaceTransition(int spaceId) {
        Transition t = Transition.findTransitionBySpaceId(spaceId);
        Bundle b = new Bundle();
        if (t != null) {
            String imageFileName = t.imageFileName;
            Bitmap transitionBitmap;
            // Any name other than "default" is read from the app's files directory; if the file is
            // absent, decodeFile yields a null bitmap.
            if (imageFileName != null && imageFileName.equals("default")) {
                transitionBitmap = BitmapFactory
                        .decodeResource(getResources(), R.drawable.default_transition);
            } else {
                transitionBitmap = BitmapFactory.decodeFile(getFilesDir().getPath() + "/" + imageFileName);
            }
            b.putParcelable("key_bitmap", transitionBitmap);
            b.putBoolean("key_enabled", t.enabled);
        }
        return b;
    }

    /**
     * Configure APN settings for particular space
     *
     * @param userHandle user whose selected APN name is stored
     * @param b          bundle with id, name, apn, server, user, password, apnType, proxy, port,
     *                   authType, mcc, mnc, protocol
     * @param spaceId    the space id
     * @return the APN id given by the APN manager, positive on success
     */
    @SpacesApi(value = "configAPN")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public long configAPN(UserHandle userHandle, Bundle b, int spaceId) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // An id of -1 asks the APN manager to choose the id.
        long id = b.getLong("id", -1);
        String name = b.getString("name");
        String apn = b.getString("apn");
        String server = b.getString("server");
        String user = b.getString("user");
        String password = b.getString("password");
        String apnType = b.getString("apnType");
        String proxy = b.getString("proxy");
        String port = b.getString("port");
        String authType = b.getString("authType");
        String mcc = b.getString("mcc");
        String mnc = b.getString("mnc");
        String protocol = b.getString("protocol");

        id = spacesAPNManager.saveApn(spaceId, id, name, apn, server, user, password, apnType,
                proxy, port, authType, mcc, mnc, protocol);
        // The chosen name is remembered per user only after a positive id, so a failed save leaves
        // the previous selection.
        if (id > 0 && name != null) {
            sharedPreferences.edit()
                    .putString(spacesAPNManager.privateApnName(userHandle.getIdentifier()), name)
                    .commit();
        }

        return id;
    }

    /**
     * Retrieve verbose device info
     */
    @SpacesApi(value = "getFullDeviceInfo")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public Map<String, String> getFullDeviceInfo() {
        return deviceInfoChecker.getNetworkInfo();
    }

    /**
     * Retrieve non-verbose device info
     */
    @SpacesApi(value = "getQuickDeviceInfo")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public Map<String, String> getQuickDeviceInfo() {
        return deviceInfoChecker.getDeviceInfo();
    }

    public void notifySpacePushNotification(int spaceId, String title, String content, PendingIntent contentIntent) {
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Notification n = new Notification.Builder(this).setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setLargeIcon(getSpaceIcon(spaceId)).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(title).setContentText(content)
                .setContentIntent(contentIntent)
                .setStyle(new Notification.BigTextStyle().bigText(content)).setAutoCancel(false).build();

        // We have to make sure the ID must be different every time, otherwise our notification will be replaced
        int id = 2;
        // Notification ids already shown by this package are gathered, and the lowest unused id
        // from 2 upward is taken. For example, with active ids {2, 3, 5} the new id is 4.
        Set<Integer> usedIds = new HashSet<Integer>();
        try {
            StatusBarNotification[] snArray = NotificationManager.getService().getActiveNotifications(this.getPackageName());
            for (StatusBarNotification sn : snArray) {
                if (sn.getPackageName().equals(this.getPackageName())) {
                    usedIds.add(sn.getId());
                }
            }
            for (int i = id; i < Integer.MAX_VALUE; ++i) {
                if (!usedIds.contains(i)) {
                    id = i;
                    break;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The notification is posted for the target space's user, so it appears only in that
        // space's shade.
        mNotifyMgr.notifyAsUser(null, id, n, new UserHandle(spaceId));
    }

    public int startActivityAsSpace(Intent intent, Bundle options, int id) {
        int result;

        this.getApplicationContext().startActivityAsUser(intent, options,
                UserUtils.getUserHandle(id));
        // The returned 1 does not reflect whether the activity started; failures surface as
        // exceptions.
        result = 1;

        return result;
    }

    public boolean canAddMoreSpaces() {
        Context context = this.getApplicationContext();
        UserManager userManager = (UserManager) context
                .getSystemService(Context.USER_SERVICE);
        return userManager.canAddMoreUsers();
    }

    public int notifyAsSpace(String tag, int id, Notification notification, UserHandle userHandle) {
        int result;

        // Notifications that carry an icon have it swapped for the tray icon; an icon of 0 is left
        // as is.
        if (notification.icon != 0) {
            notification.icon = R.drawable.ic_tray;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notifyAsUser(tag, id, notification, userHandle);

        result = 1;

        return result;
    }

    public PendingIntent getActivitiesAsSpace(int flags, Intent[] intents, int flags2,
                                              Bundle options, UserHandle userHandle) {
        return PendingIntent.getActivitiesAsUser(this.getApplicationContext(), flags, intents, flags2, options,
                userHandle);
    }

    private String getSpacePasswordRecoveryKey(int spaceId) {
        return "KEY_SPACE_PASSWORD_RECOVERY" + spaceId;
    }

    @SpacesApi(value = "setSpacePasswordRecovery")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public void setSpacePasswordRecovery(int spaceId, boolean status) {
        // Check this is a valid space ID
        SpaceInfo space = getSpace(spaceId);
        // Unknown space ids are ignored, so no map entry or preference is created for them.
        if (space != null) {
            mSpacePasswordRecoveryMap.put(spaceId, status);
            // The in-memory map and the preference are written together, so the value persists
            // beyond the map.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getSpacePasswordRecoveryKey(spaceId), status).apply();
        }
    }

    @SpacesApi(value = "isSpacePasswordRecoveryEnabled")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public boolean isSpacePasswordRecoveryEnabled(int spaceId) {
        boolean status = false;
        SpaceInfo space = getSpace(spaceId);
        if (space != null) {
            // Spaces that were never set default to enabled, while unknown space ids report false.
            status = mSpacePasswordRecoveryMap.get(spaceId, true);
        }

        return status;
    }

    @SpacesApi(value = "installApp")
    @SpacesPermission(value = "com.lorvadex.android.permission.MANAGE_SPACES")
    public void installApp(Uri appFilePath, UserHandle user) {
        File file = new File(appFilePath.getPath());
        // Missing files are ignored silently, with no error to the caller.
        if (file.exists()) {
            String absolutePath = file.getAbsolutePath();

            Intent intent = new Intent("com.lorvadex.android.intent.INSTALL_PACKAGES");
            intent.putExtra("com.lorvadex.android.intent.extra.PACKAGES_FILE_NAMES", new String[]{absolutePath});
            intent.setComponent(new ComponentName("com.lorvadex.android.ssm.service",
                    "com.lorvadex.android.ssm.service.packageinstaller.SpacesPackageInstallService"));
            // The installer service is started in the target user, and the path is passed as a
            // one-element array of absolute paths.
            startServiceAsUser(intent, user);
        }
    }

    @SpacesApi(value = "getSystemAvailableFeatures")
    public FeatureInfo[] getSystemAvailableFeatures() {
        FeatureInfo[] infos = getPackageManager().getSystemAvailableFeatures();
        List<FeatureInfo> filtered = new ArrayList<FeatureInfo>();
        for (FeatureInfo info : infos) {
            // A feature is dropped only when its own name is a key; a feature stored as a masked
            // name's value stays listed unless its name is a key too.
            if (!mExcludedSystemFeatures.containsKey(info.name)) {
                filtered.add(info);
            }
        }
        return filtered.toArray(new FeatureInfo[filtered.size()]);
    }

    @SpacesApi(value = "hasSystemFeature")
    public boolean hasSystemFeature(String name) {
        // Any name not explicitly masked reports true, even if the platform lacks that feature.
        return !mExcludedSystemFeatures.containsKey(name);
    }

    @SpacesApi(value = "maskSystemFeature")
    public void maskSystemFeature(String name) {
        FeatureInfo[] infos = getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo info : infos) {
            if (!mExcludedSystemFeatures.containsKey(info.name)) {
                // The masked name is stored with the first feature that is still visible
                mExcludedSystemFeatures.put(name, info);
                break;
            }
        }
    }

    @SpacesApi(value = "resetSystemFeatures")
    public void resetSystemFeatures() {
        // The mask lives only in memory, so clearing it restores the full platform list.
        mExcludedSystemFeatures.clear();
    }

    private String getCameraRestrictionKeyForSpace(int spaceId) {
        return "CAMERA_RESTRICTION_KEY_" + spaceId;
    }

    @SpacesApi(value = "setCameraMode")
    public void setCameraMode(UserHandle user, int mode) {

        /* Block attempts to set camera mode 2 when device_camera
         * is not available */
        if (SpaceFeature.hasFeature(this, "com.lorvadex.android.feature.device_camera")
                || mode != 2) {

            int spaceId = user.getIdentifier();

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt(getCameraRestrictionKeyForSpace(spaceId), mode).commit();

            if (SpaceFeature.hasFeature(this, "com.lorvadex.android.feature.device_camera")) {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
                        Context.DEVICE_POLICY_SERVICE);
                dpm.getCameraDisabled(null, UserHandle.USER_ALL);
            }
        }
    }

    @SpacesApi(value = "getCameraMode")
    public int getCameraMode(UserHandle user) {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(
                getCameraRestrictionKeyForSpace(
                        user.getIdentifier()), 0);
    }

    @SpacesApi(value = "isDeviceWideCameraDisabled")
    private boolean isDeviceWideCameraDisabled() {
        if (SpaceFeature.hasFeature(this, "com.lorvadex.android.feature.device_camera")) {
            // True as soon as one space uses camera mode 2
            for (SpaceInfo info : getSpacesInternal(true)) {
                if (getCameraMode(info.getUserHandle()) == 2)
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @SpacesApi(value = "forceSscmConnection")
    public void forceSscmConnection(int spaceId, String[] services) {
        // Without the messaging service the call only logs and returns.
        if (messagingService == null) {
            Log.e(TAG, "Could not force connection: SSCM service not present");
            return;
        }

        try {
            messagingService.forceConnections(spaceId, services);
        } catch (IOException e) {
            Log.e(TAG, "Error forcing SSCM connection", e);
        }
    }

    @SpacesApi(value = "setWifiConfig")
    public void setWifiConfig(UserHandle user, Bundle b) {
        // Null users or bundles are ignored.
        if (user != null && b != null) {
            spacesWifiManager.setWifiConfig(user.getIdentifier(), b);
        }
    }

    @SpacesApi(value = "clearWifiConfig")
    public void clearWifiConfig(UserHandle user, boolean deletePasswords) {
        if (user != null) {
            spacesWifiManager.clearWifiConfig(user.getIdentifier(), deletePasswords);
        }
    }

    /**
     * Enables notifications of the com.lorvadex.spaces package,
     * only on the first call.
     */
    private void maybeEnableSpacesNotifications() {
        final String NOTIF_ENABLED_PREF_KEY = "key_has_run_enable_spaces_notifications";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {

            // if shared preference value exists then return early
            if (sharedPreferences.getBoolean(NOTIF_ENABLED_PREF_KEY, false)) {
                return;
            }

            INotificationManager notifier = INotificationManager.Stub.asInterface(
                    ServiceManager.getService(Context.NOTIFICATION_SERVICE));

            // Get the uid of the package
            String packageName = "com.lorvadex.spaces";
            int uid = this.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.uid;
            // If the uid is -1, nothing is enabled, yet the flag is still set by the finally
            // block.
            if (uid == -1) return; // don't do anything on an invalid uid

            // Set it to enabled
            notifier.setNotificationsEnabledForPackage(packageName, uid, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sharedPreferences.edit().putBoolean(NOTIF_ENABLED_PREF_KEY, true).commit();
        }
    }

    /**
     * Decodes a string from the decodeKeys table.
     *
     * @param keyIndex  sets the length of the result, 3 - 2 * keyIndex
     * @param encodedAt sets the first character, 111 + 4 * encodedAt
     * @param decodedAt sets where reading of the table starts, 4 + 2 * decodedAt
     * @return the decoded string
     */
    private static String decodeString(short keyIndex, byte encodedAt, int decodedAt) {
        // The result length is 3 - 2 * keyIndex, so keyIndex must be at most 1; a keyIndex of 2 or
        // more gives a negative array size and throws NegativeArraySizeException.
        char[] encoded = new char[3 - keyIndex * 2];
        int offset = 111 + encodedAt * 4;
        int index = 4 + decodedAt * 2;
        short[] key = decodeKeys;
        int i = 0;
        int last = encoded.length - 1;
        if (key == null) {
            offset = offset + index++ + 827;
        }
        while (true) {
            encoded[i] = (char) offset;
            // The first character is written before the length check, so a one-character result
            // reads nothing from the table.
            if (i == last) {
                return new String(encoded);
            }
            i++;
            // Each following character is the previous one plus the next table entry plus 827,
            // read in table order from the start index. The walk must stay inside the table's six
            // entries, or it throws ArrayIndexOutOfBoundsException.
            offset = offset + key[index++] + 827;
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the caller's inferred type hide a checked exception; the
        // RuntimeException return type exists only so callers can write "throw rethrow(e)" to
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
