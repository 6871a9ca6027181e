package com.lorvadex.android.ssm.service;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs LockPatternUtils credential calls for a given user, switching the utils' current user where
 * the platform still has one.
 */
public class LockPatternWrapper {
    LockPatternUtils lockPatternUtils;
    Context context;

    private static String SERVICE_NAME = "LorvaDexManageService";
    private static final String TAG = LockPatternWrapper.class.getSimpleName();

    public LockPatternWrapper(Context context) {
        this.context = context;
        this.lockPatternUtils = new LockPatternUtils(this.context);
    }

    public void clearLock(int userId) {
        // The current user is saved and restored around the call. Where the method is absent, both
        // steps do nothing and USER_NULL is "restored".
        int currentUser = getCurrentUser(lockPatternUtils);
        setCurrentUser(lockPatternUtils, userId);
        // Replaces the lock with none, passing none as the old credential.
        lockPatternUtils.setLockCredential(LockscreenCredential.createNone(), LockscreenCredential.createNone(), userId);
        setCurrentUser(lockPatternUtils, currentUser);
    }

    public boolean verifyCredential(int userId, int type, String credential) {
        ILockSettings ls = ILockSettings.Stub.asInterface(ServiceManager
                .getService("lock_settings"));
        int currentUser = getCurrentUser(lockPatternUtils);
        boolean ret;
        try {
            setCurrentUser(lockPatternUtils, userId);
            // With no secure lock, any attempt counts as a match.
            if (lockPatternUtils.isSecure(userId)) {
                // An enabled pattern takes precedence over the user's stored credential type.
                if (lockPatternUtils.isLockPatternEnabled(userId)) {
                    ret = ls.checkCredential(toCredential(LockPatternUtils.CREDENTIAL_TYPE_PATTERN, credential), userId, null).isMatched();
                } else {
                    ret = ls.checkCredential(toCredential(lockPatternUtils.getCredentialTypeForUser(userId), credential), userId, null).isMatched();
                }
            } else {
                ret = true;
            }
        } catch (RemoteException re) {
            // A failed call to the lock settings service counts as a mismatch.
            ret = false;
        } finally {
            // Restored even when the check throws.
            setCurrentUser(lockPatternUtils, currentUser);
        }
        return ret;
    }

    public void savePassword(int userId, String password, String currentPassword, int quality) {
        // A fresh instance, so switching its user leaves the shared field untouched and needs no
        // restore.
        LockPatternUtils lockPatternUtils = new LockPatternUtils(context);
        setCurrentUser(lockPatternUtils, userId);
        // Numeric qualities save a PIN, others a password. The OrNone factories give no credential
        // for empty input.
        lockPatternUtils.setLockCredential(quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC || quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX
                ? LockscreenCredential.createPinOrNone(password) : LockscreenCredential.createPasswordOrNone(password),
                toCredential(lockPatternUtils.getCredentialTypeForUser(userId), currentPassword), userId);
    }

    /**
     * Wraps a credential string in the LockscreenCredential of the given credential type, the form
     * SDK 35 checks and sets credentials in. A pattern is in the byte form of LockPatternUtils.
     */
    private static LockscreenCredential toCredential(int credentialType, String credential) {
        // Null, or a user without a credential, gives none. Any type other than pattern or PIN is
        // treated as a password.
        if (credential == null || credentialType == LockPatternUtils.CREDENTIAL_TYPE_NONE) {
            return LockscreenCredential.createNone();
        } else if (credentialType == LockPatternUtils.CREDENTIAL_TYPE_PATTERN) {
            return LockscreenCredential.createPattern(LockPatternUtils.byteArrayToPattern(credential.getBytes()));
        } else if (credentialType == LockPatternUtils.CREDENTIAL_TYPE_PIN) {
            return LockscreenCredential.createPin(credential);
        }
        return LockscreenCredential.createPassword(credential);
    }

    /**
     * LockPatternUtils.getCurrentUser() by reflection: SDK 35 has no current user in LockPatternUtils,
     * its calls take the user id.
     */
    private static int getCurrentUser(LockPatternUtils lockPatternUtils) {
        try {
            return (Integer) LockPatternUtils.class.getDeclaredMethod("getCurrentUser").invoke(lockPatternUtils);
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, "LockPatternUtils.getCurrentUser() not available: " + e);
            // Fallback when absent. setCurrentUser is then absent too, so restoring this value
            // does nothing.
            return UserHandle.USER_NULL;
        }
    }

    /**
     * LockPatternUtils.setCurrentUser(int) by reflection: SDK 35 has no current user in LockPatternUtils,
     * its calls take the user id.
     */
    private static void setCurrentUser(LockPatternUtils lockPatternUtils, int userId) {
        try {
            LockPatternUtils.class.getDeclaredMethod("setCurrentUser", int.class).invoke(lockPatternUtils, userId);
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, "LockPatternUtils.setCurrentUser(int) not available: " + e);
        }
    }
}
