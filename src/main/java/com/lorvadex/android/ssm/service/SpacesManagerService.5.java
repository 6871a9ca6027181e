package com.lorvadex.android.ssm.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioSystem;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;
import com.lorvadex.android.sscm.Sscm;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceRestrictions;
import com.lorvadex.android.ssm.SpaceUtils;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.service.model.ConfineSpaceData;
import com.lorvadex.android.ssm.service.model.SpaceRestriction;
import com.lorvadex.android.ssm.service.model.Transition;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import app.installer.WifiConfigManager;

public class SpacesManagerService extends Service {

    private static final String TAG = SpacesManagerService.class.getSimpleName();

    private UserManager mUserManager;
    private Handler mHandler;

    // This is a map representing which restrictions we have set on each space.
    private SparseArray<List<String>> mSpaceRestrictions;

    // This is a map representing which restrictions can be changed in each space.
    private SparseArray<List<String>> mSpaceModifiableRestrictions;

    // Bluetooth state saved when switching into a space that disallows bluetooth.
    private boolean mBluetoothCache;

    private Sscm messagingService;

    private SpacesAPNManager spacesAPNManager;

    private WifiConfigManager spacesWifiManager;

    private LockPatternWrapper mLockPatternWrapper;

    private Handler mServiceDelayedHandler;

    private SpacesAnalytics spacesAnalytics;

    private SparseArray<Bitmap> mTransitionCache;

    private Runnable mExitOnSleepRunnable;

    // Whether exclusive network access is applied when its restriction is added.
    private static boolean mExclusiveNetworkAccessEnabled;

    // Builds a space icon from the given image. When the flag is set, a tray overlay tinted
    // with the given color (or the image's dominant color for -1) is drawn over it.
    public Bitmap createSpacesBitmap(Bitmap background, int color, boolean isPrivate) {
        // Sizes are in density-independent units. At density 2.0: image 96x84, icon 140x140,
        // padding 22, so the drawn area ends at 118 inside 140.
        float scale = getResources().getDisplayMetrics().density;
        int width = (int) (48 * scale);
        int height = (int) (42 * scale);

        int iconSize = (int) (70 * scale);
        int padding = (int) (11 * scale);

        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas spaceIcon = new Canvas(bitmap);

        // Draw the tinted tray overlay if this is a private space
        if (isPrivate) {
            // Tray overlay icon.
            Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tray);

            spaceIcon.drawBitmap(Bitmap.createScaledBitmap(background, width, height, false),
                    padding, padding, null);

            // -1 means no color was given, and the image's dominant color is used instead.
            if (color == -1) {
                color = SpaceUtils.dominantColor(background);
            }

            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);

            Paint paint = new Paint();
            paint.setColorFilter(filter);

            // The tray overlay is scaled to a square width x width and tinted by MULTIPLY, drawn
            // over the width x height background.
            spaceIcon.drawBitmap(Bitmap.createScaledBitmap(defaultIcon, width, width, false),
                    padding, padding, paint);
        } else {
            // If is a public space only draw the background image.
            spaceIcon.drawBitmap(Bitmap.createScaledBitmap(background, width, width, false),
                    padding, padding, null);
        }

        return bitmap;
    }


    protected List<SpaceInfo> getSpaces() {
        return getSpacesInternal(false /* includeHidden */);
    }

    private List<SpaceInfo> getSpacesInternal(boolean includeHidden) {
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        List<SpaceInfo> spaces = null;

        List<UserInfo> users = userManager.getUsers();
        if (users == null) {
            Log.e(TAG, "getSpaces - could not get list of spaces.");
        } else {
            spaces = new ArrayList<SpaceInfo>();
            for (UserInfo ui : users) {
                final SpaceInfo si = buildSpaceInfo(ui);
                // Null entries, id 99 and hidden spaces are left out, unless includeHidden is set
                // for hidden ones. A null user list returns null rather than an empty list.
                if (si != null && si.spaceId != 99
                        && (!si.isHidden() || includeHidden)) {
                    spaces.add(si);
                }
            }
        }

        return spaces;
    }

    /**
     * Get the info of the given space.
     *
     * @param spaceId - id (public integer) of the space.
     * @return The info of the given space, or null if the space
     *         with the given space id couldn't be found or isn't accessible.
     **/
    protected SpaceInfo getSpace(int spaceId) {
        final UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        final UserInfo userInfo = userManager.getUserInfo(spaceId);
        return buildSpaceInfo(userInfo);
    }

    /**
     * Builds the SpaceInfo object based on the UserInfo object.
     */
    private SpaceInfo buildSpaceInfo(final UserInfo userInfo) {
        final SpaceInfo spaceInfo;
        if (userInfo == null) {
            spaceInfo = null;
        } else {
            if (userInfo.id == UserHandle.USER_OWNER) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean userOwnerRegistered = prefs.getBoolean("owner_registered", false);
                if (userOwnerRegistered) {
                    // The flag is set only on this in-memory UserInfo, and only when the
                    // owner_registered preference is true.
                    userInfo.flags |= 0x2000000;
                }
            }

            spaceInfo = new SpaceInfo(userInfo);

            // These casts require the stored lists to be ArrayLists.
            spaceInfo.restrictions = (ArrayList<String>) getSpaceRestrictions(userInfo.id);
            spaceInfo.modifiableRestrictions = (ArrayList<String>) mSpaceModifiableRestrictions.get(userInfo.id);

            spaceInfo.status = getSpaceStatus(userInfo.id);

            // hide not accessible spaces except owner
            if (!spaceInfo.isAccessible() && spaceInfo.spaceId != UserHandle.USER_OWNER) {
                return null;
            }
        }

        return spaceInfo;
    }

    /**
     * Deletes the target space and all associated data immediately.
     * 
     * @param spaceId - id (public integer) of the target space
     * @return the boolean success/failure of the operation
     */
    protected boolean removeSpace(int spaceId) {
        ensureHandleIsSpace(spaceId);

        sendSpaceBroadcast(spaceId, "com.lorvadex.android.intent.ACTION_SPACE_REMOVING");

        int currentUserId = UserUtils.getCurrentUserId();
        // If the space being removed is in the foreground, the device first switches to the owner.
        if (currentUserId == spaceId) {
            switchSpace(UserHandle.USER_OWNER);
        }

        // remove cached icon since it has same spaceId
        Uri iconStoreUri = getSpaceIconUriNoHash(new UserHandle(spaceId));
        // The stored icon and the in-memory icon entry are dropped, so a later space reusing this
        // id does not show the old icon.
        final int count = getContentResolver().delete(iconStoreUri, null, null);
        SpacesProvider.iconCache.remove(spaceId);
        Log.d(TAG, String.format("Removed %d cached icon", count));

        UserManager uService = (UserManager) getSystemService(Context.USER_SERVICE);
        boolean success = uService.removeUser(spaceId);

        if (success) {
            updateSpaceSharingReceiver();

            // clear the analytics for the private space
            SpaceInfo targetSpaceInfo = getSpace(spaceId);
            if (targetSpaceInfo.isPrivate()) {
                spacesAnalytics.clearCounters(spaceId);
            }
        }

        // Notify the wifi manager that the space was removed
        spacesWifiManager.onSpaceRemoved(spaceId, true);
        return success;
    }

    /**
     * Checks whether the platform's UserInfo declares the hidden space flag.
     */
    public boolean canMakeHiddenSpace() {
        boolean available = false;

        try {
            // Only the field's presence matters; its value is never read.
            Field flag = UserInfo.class.getField("SS_FLAG_HIDDEN_SPACE");
            available = true;

        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return available;
    }

    private String generateRandomPassword() {

        String psw = "";
        Random rand = new SecureRandom();
        int identifier;
        // nextInt(5) gives 0..4, so the length is 4..8 characters.
        int length = rand.nextInt(5);

        length += 4;

        for (int i = 0; i < length; i++) {
            // Each character is a digit, a lowercase letter or an uppercase letter, chosen with
            // equal chance.
            identifier = rand.nextInt(3);

            if (identifier == 0) {
                psw += rand.nextInt(10);
            } else if (identifier == 1) {
                // 97 + 0..25 covers 'a'..'z' in ASCII; 65 + 0..25 below covers 'A'..'Z'.
                char charToAdd = (char) (rand.nextInt(26) + 97);
                psw += String.valueOf(charToAdd);
            } else if (identifier == 2) {
                char charToAdd = (char) (rand.nextInt(26) + 65);
                psw += String.valueOf(charToAdd);
            }
        }

        return psw;
    }

    /**
     * Switches into the specified space.
     *
     * @param spaceId The id of the space that needs to be switched to.
     * @return false if the switch was refused or failed.
     */
    protected boolean switchSpace(final int spaceId) {
        final boolean result;

        int callingUid = Binder.getCallingUserHandle().getIdentifier();

        if (spaceId != UserHandle.USER_OWNER) {
            checkManageSpacesPermission("switch space", spaceId);
        }

        // A pending exit-on-sleep action is dropped before any switch attempt, including attempts
        // that are later refused.
        mHandler.removeCallbacks(mExitOnSleepRunnable);
        spacesAnalytics.incrementAndSend(spaceId, SpacesAnalytics.SpacesAnalyticsType.SPACE_ENTRY_COUNT, messagingService);

        final ConfineSpaceData cfs = getConfinedSpace();

        boolean isCurrentSpace = (UserUtils.getCurrentUserId() == spaceId);
        boolean isHiddenSpace = (99 == spaceId);

        // Checks run in this order. Asking for the current space returns true before the hidden,
        // confined and deleting checks. A confined device refuses every space except the confined
        // one.
        if (isCurrentSpace) {
            Log.w(TAG, "switchSpace - not switching to the current space.");
            result = true;
        } else if (isHiddenSpace) {
            Log.w(TAG, "switchSpace - not switching to restricted space, aborting.");
            result = false;
        } else if ((spaceId != cfs.spaceId) && cfs.isSet()) {
            Log.e(TAG, "switchSpace - device is currently confined, aborting.");
            result = false;
        } else if (isSpaceCurrentlyDeletingUserData(spaceId)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.no_access_while_deleting_userdata),
                            Toast.LENGTH_LONG).show();
                }
            });
            Log.w(TAG, "switchSpace - not switching to space that is currently deleting user data.");
            result = false;
        } else {
            // Bluetooth state is saved only when moving from a space that allows Bluetooth into
            // one that disallows it. Switching between two restricted spaces therefore keeps the
            // value saved first.
            if (hasSpaceRestriction("ss_disallow_bluetooth", spaceId) &&
                    !hasSpaceRestriction("ss_disallow_bluetooth", UserUtils.getCurrentUserId())) {
                mBluetoothCache = BluetoothAdapter.getDefaultAdapter().isEnabled();
            }

            // ADB state is saved only while the system user is in the foreground, which keeps the
            // owner's setting before it leaves.
            if (UserUtils.isCurrentUserSystem()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putInt("key_owner_adb_state",
                        Settings.Global.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0))
                        .commit();
            }

            if (hasSpaceRestriction("ss_no_space_access", spaceId)) {
                Log.w(TAG, "switchSpace - not switching to restricted space, aborting.");
                result = false;
            } else if (getSpace(spaceId) == null) {
                Log.w(TAG, "switchSpace - space does not exist, aborting.");
                result = false;
            } else {
                // Hook in animation if requested.
                final Transition t = Transition.findTransitionBySpaceId(spaceId);
                // With a transition enabled, the switch is handed to TransitionController on the
                // handler and true is returned at once. The real outcome is not known here.
                if (t != null && t.enabled) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cached bitmap is used when present; otherwise the bitmap is read
                            // from the transition bundle.
                            Bitmap bitmap = mTransitionCache.get(spaceId);
                            if (bitmap == null) {
                                Bundle bundle = getSpaceTransition(spaceId);
                                bitmap = bundle.getParcelable("key_bitmap");
                            }

                            TransitionController tc = new TransitionController(SpacesManagerService.this, spaceId, bitmap);
                            tc.start();
                        }
                    });
                    result = true;
                } else {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    result = am.switchUser(spaceId);
                }
            }
        }

        return result;
    }

    /**
     * Set the name of a given space
     *
     * @param spaceId The space id of a space to rename.
     * @return the new space info of the target space.
     */
    protected SpaceInfo setSpaceName(int spaceId, String name) {

        ensureHandleIsSpace(spaceId);

        SpaceInfo spaceInfo = getSpace(spaceId);
        // Hidden spaces are not renamed; their current info is returned unchanged and no broadcast
        // is sent.
        if (!spaceInfo.isHidden()) {
            // no access to hidden spaces
            sendSpaceBroadcast(spaceId, "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
            UserManager uService = (UserManager) getSystemService(Context.USER_SERVICE);
            uService.setUserName(spaceId, name);
            spaceInfo = new SpaceInfo(uService.getUserInfo(spaceId));
        }
        return spaceInfo;
    }


    /**
     * Sets status of the given space.
     *
     * @param spaceId the space id.
     * @param status the new status; negative values are reported as errors.
     **/

    protected void setSpaceStatus(int spaceId, int status) {
        ensureHandleIsSpace(spaceId);

        // commit() writes synchronously, so receivers of the broadcast below read the new status.
        PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this)
                .edit().putInt(getStatusKeyForSpace(spaceId), status).commit();
        if (status < 0) {
            sendSpaceErrorBroadcast(spaceId, status);
        } else {
            sendSpaceBroadcast(spaceId, "com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
        }
    }

    /**
     * A space with no stored status reads as 0.
     */
    private int getSpaceStatus(int spaceId) {
        int status = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                getStatusKeyForSpace(spaceId), 0);
        return status;
    }

    private String getStatusKeyForSpace(int spaceId) {
        return "STATUS_KEY_" + spaceId;
    }

    /**
     * The owner carries DISALLOW_DEBUGGING_FEATURES exactly while at least one space, hidden ones
     * included, has ss_no_system_debug. The has/not-has guards below avoid adding or clearing it
     * again when it is already in that state.
     */
    private void checkSystemDebugDisable() {
        boolean enabled = true;
        List<SpaceInfo> spaces = getSpacesInternal(true /* includeHidden */);
        for (SpaceInfo space : spaces) {
            if (hasSpaceRestriction("ss_no_system_debug", space.spaceId)) {
                enabled = false;
                break;
            }
        }
        if (enabled && hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER)) {
            //remove restriction if no space disables system debugging any more
            clearSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER);
        } else if (!enabled && !hasSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER)) {
            addSpaceRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.USER_OWNER);
        }
    }

    /**
     * Add Space restriction list.
     *
     * @param key - key of the restriction.
     * @param spaceId - private space integer id.
     */
    protected void addSpaceRestriction(String key, int spaceId) {
        checkManageSpacesPermission("modify space restrictions", spaceId);
        if (key != null) {
            // A single key may expand into several restriction keys. All of them go through one
            // permission decision in addSpaceRestrictions.
            addSpaceRestrictions(SpaceRestrictions.expand(key), spaceId);
        }
    }

    private void addSpaceRestrictions(String[] restrictions, int spaceId) {
        SpaceInfo spaceInfo = getSpace(spaceId);

        // Device-wide ids, restrictions this space may not modify, and ordinary ones each take a
        // different permission check. Any failing check is expected to stop the call before any
        // write.
        if (UserUtils.isAllUserId(spaceId)) {
            checkManageSpacesPermission("modify device wide space restrictions", spaceId);
        } else if (!isSpaceAttributeModifiable(restrictions, spaceId)) {
            checkCanModifyUnmodifiableAttributes("add ", spaceId);
        } else {
            checkManageSpacesPermission("modify space restrictions", spaceId);
        }

        // Permission checks above run under the caller's identity. From here until the finally
        // block the calls run as this service, so each setting and restriction write is made with
        // the service's own rights. The finally block restores the caller's identity even if a
        // hook throws.
        long callingId = Binder.clearCallingIdentity();

        try {
            for (String key : restrictions) {
                // Keys that fail validation for this space are only logged; the rest of the array
                // is still processed.
                if (!SpaceRestriction.validateRestriction(spaceId, key)) {
                    Log.d(TAG, "addSpaceRestriction - not adding restriction - " + key);
                } else if (!spaceInfo.hasRestriction(key)) {
                    // The will-hook runs before the restriction is stored and changes settings
                    // such as unknown sources, location, ADB or microphone. The did-hook runs
                    // after the restriction is stored and reacts to it, so the two calls must keep
                    // this order.
                    willAddSpaceRestriction(key, spaceId);

                    if (SpaceRestrictions.isSpaceOnlyRestriction(key)) {
                        SpaceRestriction.setRestrictionDisallowed(spaceId, key, true);
                    } else {
                        mUserManager.setUserRestriction(key, true, UserUtils.getUserHandle(spaceId));
                        if (key.equals(UserManager.DISALLOW_OUTGOING_BEAM)) {
                            // Announce the policy change to the space
                            Intent i = new Intent("android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED");
                            sendBroadcastAsUser(i, new UserHandle(spaceId));
                        }
                    }

                    didAddSpaceRestriction(key, spaceId);
                }
            }

        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    private void setSystemSettingsMicrophoneMute(int value, int userId) {
        // MICROPHONE_MUTE is looked up by reflection, and only below API 24. Any failure is logged
        // and the setting is left as it was.
        if (Build.VERSION.SDK_INT < 24) {
            try {
                Field f = Settings.System.class.getDeclaredField("MICROPHONE_MUTE");
                String microphoneMute = getApplicationContext().getResources().getString(f.getInt(f));
                Settings.System.putIntForUser(getContentResolver(), microphoneMute, value, userId);
            } catch (Exception e) {
                Log.e(TAG,"Unable to retrieve MICROPHONE_MUTE: ",e);
            }
        }
    }

    private void willAddSpaceRestriction(String key, int spaceId) {
        if (UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES.equals(key)) {
            Settings.Secure.putIntForUser(getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0, spaceId);
        } else if (UserManager.DISALLOW_SHARE_LOCATION.equals(key)) {
            Settings.Secure.putIntForUser(getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF, spaceId);
        } else if (spaceId == UserHandle.USER_OWNER &&
                UserManager.DISALLOW_DEBUGGING_FEATURES.equals(key)) {
            Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        } else if (UserManager.DISALLOW_UNMUTE_MICROPHONE.equals(key)) {
            setSystemSettingsMicrophoneMute(1, spaceId);

            // The setting applies per space, but the live microphone is muted only when the space
            // is in the foreground.
            if (UserUtils.getCurrentUserId() == spaceId) {
                AudioSystem.muteMicrophone(true);
            }
        } else if ("ss_no_nfc".equals(key)) {
            setPackageEnabledInSpace("com.android.nfc", false, spaceId);
        } else if ("ss_no_space_notifications".equals(key)) {
            getSpaceNotificationService().setNotificationPolicy(spaceId, 0);
        }
    }

    private void showBluetoothDisabledNotification(int spaceId) {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getResources().getString(R.string.no_bluetooth_notification_title))
                .setContentText(getResources().getString(R.string.no_bluetooth_notification_text))
                .setSmallIcon(R.drawable.ic_qs_bluetooth_off)
                .setColor(getResources().getColor(android.R.color.system_accent3_600))
                .setStyle(new Notification.BigTextStyle().bigText(getResources().getString(R.string.no_bluetooth_notification_text)));
        // The notification uses id 1 with a null tag. The cancel call removes that id for all
        // users at once.
        manager.notifyAsUser(null, 1, builder.build(), new UserHandle(spaceId));
    }

    private void cancelBluetoothDisabledNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAsUser(null, 1, UserHandle.ALL);
    }

    private void didAddSpaceRestriction(String key, int spaceId) {
        // The per-space list is created on first use, and contains() keeps each key at most once.
        if (mSpaceRestrictions.get(spaceId) == null) {
            mSpaceRestrictions.put(spaceId,new ArrayList<String>());
        }
        if (!mSpaceRestrictions.get(spaceId).contains(key)) {
            mSpaceRestrictions.get(spaceId).add(key);
        }

        if ("ss_no_space_notifications".equals(key)) {
            updateNotifications();
        }
        else if ("ss_no_space_sharing_send".equals(key)) {
            setSpaceSharingReceiverEnabledForSpace(false, spaceId);
        }
        else if ("ss_disable_screen_lock".equals(key)) {
            // Clear any locks
            mLockPatternWrapper.clearLock(spaceId);
        }
        else if ("ss_ensure_mobile_only".equals(key)) {

            // A mobile network is requested only when the private APN restriction is absent, since
            // that restriction makes its own request. The network type is still saved in either
            // case.
            if (!hasSpaceRestriction("ss_ensure_private_apn_only", spaceId)) {
                spacesAPNManager.requestNetworkOfType(spaceId, ConnectivityManager.TYPE_MOBILE);
            }

            PreferenceManager.getDefaultSharedPreferences(SpacesManagerService.this)
                    .edit()
                    .putInt(getNetworkIsolationKeyForSpace(spaceId), ConnectivityManager.TYPE_MOBILE)
                    .commit();

        }
        else if ("ss_ensure_private_apn_only".equals(key)) {

            spacesAPNManager.requestPrivateApnNetwork(spaceId);

        } else if ("ss_ensure_sync_contacts".equals(key)) {

            Log.d(TAG, "MESSAGE_START_CONTACT_SYNC_SERVICE_ADD_ACCOUNT");

            SpaceInfo spaceInfo = getSpace(spaceId);
            // Schedule the contact sync start for this space
            Message msg = new Message();
            // Message code 1 carries the SpaceInfo, and removeMessages matches on that same
            // object. A new request therefore replaces a pending one only when it is the same
            // instance.
            msg.what = 1;
            msg.obj = spaceInfo;
            // Drop any pending request for this space
            mServiceDelayedHandler.removeMessages(1, spaceInfo);
            // Send it after a delay of 2 seconds
            mServiceDelayedHandler.sendMessageDelayed(msg, 2000L);
        } else if ("ss_no_screenshot".equals(key)) {
            setScreenCaptureDisabled(spaceId, true);
        } else if ("ss_no_system_debug".equals(key)) {
            checkSystemDebugDisable();
        }

        // The effects below apply only to the space in the foreground. For any other space only
        // the stored state changes here.
        final int currentUserId = UserUtils.getCurrentUserId();

        if (currentUserId == spaceId) {
            if ("ss_ensure_lock_other_spaces_on_enter".equals(key)) {
                lockAllSpacesExcept(spaceId);
            } else if ("ss_ensure_exclusive_network_access".equals(key)) {
                // This flag is static, so it is shared by every instance of the service.
                if (mExclusiveNetworkAccessEnabled) {
                    setExclusiveNetworkAccess(spaceId);
                }
            } else if (UserManager.DISALLOW_DEBUGGING_FEATURES.equals(key)) {
                updateDebugStatus(spaceId);
            } else if ("ss_disallow_bluetooth".equals(key)) {
                adjustBluetoothFeature(spaceId, 0);
            }
        }
    }

    protected void clearAllSpaceRestrictions(int spaceId) {
        // Platform user restrictions are cleared first, then the restrictions kept only for
        // spaces. Each key goes through the full permission check and hooks.
        Bundle restrictions = mUserManager.getUserRestrictions(new UserHandle(spaceId));
        for (String key : restrictions.keySet()) {
            clearSpaceRestriction(key, spaceId);
        }
        for (String key : SpaceRestriction.getRestrictions(spaceId)) {
            clearSpaceRestriction(key, spaceId);
        }
    }

    /**
     * Clear Space restriction list.
     *
     * @param key - key of the restriction.
     * @param spaceId - private space integer id.
     */
    protected void clearSpaceRestriction(String key, int spaceId) {
        checkManageSpacesPermission("modify space restrictions", spaceId);
        if (key != null) {
            clearSpaceRestrictions(SpaceRestrictions.expand(key), spaceId);
        }
    }

    private void clearSpaceRestrictions(String[] restrictions, int spaceId) {
        if (UserUtils.isAllUserId(spaceId)) {
            checkManageSpacesPermission("modify device wide space restrictions", spaceId);
        } else if (!isSpaceAttributeModifiable(restrictions, spaceId)) {
            checkCanModifyUnmodifiableAttributes("remove", spaceId);
        } else {
            checkManageSpacesPermission("modify space restrictions", spaceId);
        }

        // Same identity handling as in addSpaceRestrictions: checks under the caller's identity
        // first, writes under the service's identity, and the identity is restored in finally.
        long callingId = Binder.clearCallingIdentity();

        try {
            for (String key : restrictions) {

                if (!SpaceRestriction.validateRestriction(spaceId, key)) {
                    Log.d(TAG, "clearSpaceRestrictions - not clearing restriction - " + key);
                } else {
                    willClearSpaceRestriction(key, spaceId);

                    if (SpaceRestrictions.isSpaceOnlyRestriction(key)) {
                        SpaceRestriction.setRestrictionDisallowed(spaceId, key, false);
                    } else {
                        mUserManager.setUserRestriction(key, false, UserUtils.getUserHandle(spaceId));
                        if (key.equals(UserManager.DISALLOW_OUTGOING_BEAM)) {
                            // Announce the policy change to the space
                            Intent i = new Intent("android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED");
                            sendBroadcastAsUser(i, new UserHandle(spaceId));
                        }
                    }

                    didClearSpaceRestriction(key, spaceId);
                }
            }

        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

}
