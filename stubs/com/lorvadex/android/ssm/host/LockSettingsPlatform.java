// Stands in for the platform's "lock_settings" system service (com.android.internal.widget.ILockSettings),
// which keeps each user's lock screen credential and lock settings. Register it with
// ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, new LockSettingsPlatform().asInterface()).
package com.lorvadex.android.ssm.host;

import android.os.Binder;

import com.android.internal.widget.ICheckCredentialProgressCallback;
import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternUtils.StrongAuthTracker;
import com.android.internal.widget.LockscreenCredential;
import com.android.internal.widget.VerifyCredentialResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * ILockSettings answers the calls LockPatternUtils makes to set and check a credential: setLockCredential,
 * checkCredential, verifyCredential, getCredentialType, getPinLength, hasSecureLockScreen,
 * getSeparateProfileChallengeEnabled, the per-user settings (get/set Boolean, Long, String) and the strong auth
 * flags per user (requireStrongAuth, getStrongAuthForUser). Any other ILockSettings call throws
 * UnsupportedOperationException naming it.
 *
 * It is a java.lang.reflect.Proxy on the interface rather than an ILockSettings.Stub, whose abstract methods
 * number over fifty.
 */
public class LockSettingsPlatform implements InvocationHandler {

    /** Credential per user id; a user with none has no lock. Copies, as a binder call would make. */
    private final Map<Integer, LockscreenCredential> credentials = new HashMap<>();
    /** Settings per user id, by key. */
    private final Map<Integer, Map<String, Object>> settings = new HashMap<>();
    /**
     * Strong auth flags (LockPatternUtils.StrongAuthTracker) per user id. A user not in it needs none, as
     * a running, unlocked user after its first unlock.
     */
    private final Map<Integer, Integer> strongAuth = new HashMap<>();
    private final Binder binder = new Binder();
    private final ILockSettings service = (ILockSettings) Proxy.newProxyInstance(
            ILockSettings.class.getClassLoader(), new Class<?>[] { ILockSettings.class }, this);

    /**
     * The ILockSettings to register as the "lock_settings" service.
     */
    public ILockSettings asInterface() {
        return service;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "setLockCredential":
                return setLockCredential((LockscreenCredential) args[0], (LockscreenCredential) args[1],
                        (Integer) args[2]);
            case "checkCredential": {
                VerifyCredentialResponse response = check((LockscreenCredential) args[0], (Integer) args[1]);
                if (response.isMatched() && args[2] != null) {
                    ((ICheckCredentialProgressCallback) args[2]).onCredentialVerified();
                }
                return response;
            }
            case "verifyCredential":
                return check((LockscreenCredential) args[0], (Integer) args[1]);
            case "getCredentialType":
                return getCredentialType((Integer) args[0]);
            case "getPinLength": {
                LockscreenCredential stored = credentials.get((Integer) args[0]);
                return (stored != null && stored.isPin()) ? stored.size() : LockPatternUtils.PIN_LENGTH_UNAVAILABLE;
            }
            // Always true here; the platform answers from whether the device has the secure lock
            // screen feature.
            case "hasSecureLockScreen":
                return true;
            // Always false here; the platform keeps this setting for each profile.
            case "getSeparateProfileChallengeEnabled":
                return false;
            case "setBoolean":
            case "setLong":
            case "setString":
                userSettings((Integer) args[2]).put((String) args[0], args[1]);
                return null;
            case "getBoolean":
            case "getLong":
            case "getString": {
                Map<String, Object> user = userSettings((Integer) args[2]);
                String key = (String) args[0];
                return user.containsKey(key) ? user.get(key) : args[1];
            }
            case "requireStrongAuth": {
                // as LockSettingsStrongAuth: a reason adds to the user's flags, STRONG_AUTH_NOT_REQUIRED clears them
                int reason = (Integer) args[0];
                int userId = (Integer) args[1];
                strongAuth.put(userId, (reason == StrongAuthTracker.STRONG_AUTH_NOT_REQUIRED)
                        ? reason : strongAuth.getOrDefault(userId, StrongAuthTracker.STRONG_AUTH_NOT_REQUIRED) | reason);
                return null;
            }
            case "getStrongAuthForUser":
                return strongAuth.getOrDefault((Integer) args[0], StrongAuthTracker.STRONG_AUTH_NOT_REQUIRED);
            case "asBinder":
                return binder;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "LockSettingsPlatform" + credentials.keySet();
            default:
                throw new UnsupportedOperationException("ILockSettings." + method.getName()
                        + " is not in the lock_settings stand-in");
        }
    }

    /**
     * As LockSettingsService: the new credential must meet the basic requirements, and when the user has
     * a credential the saved one must match it, or nothing changes and false is returned.
     */
    private boolean setLockCredential(LockscreenCredential credential, LockscreenCredential savedCredential,
            int userId) {
        if (credential == null) {
            throw new IllegalArgumentException("Credential can't be null");
        }
        credential.validateBasicRequirements();
        LockscreenCredential stored = credentials.get(userId);
        if (stored != null && !matches(stored, savedCredential)) {
            return false;
        }
        if (credential.isNone()) {
            credentials.remove(userId);
        } else {
            credentials.put(userId, credential.duplicate());
        }
        // LockPatternUtils caches getCredentialType; the platform service invalidates it on each change
        LockPatternUtils.invalidateCredentialTypeCache();
        return true;
    }

    private VerifyCredentialResponse check(LockscreenCredential credential, int userId) {
        if (credential == null || credential.isNone()) {
            throw new IllegalArgumentException("Credential can't be null or empty");
        }
        LockscreenCredential stored = credentials.get(userId);
        // A wrong credential always gives ERROR here; the platform answers repeated failures with
        // a timeout response.
        return (stored != null && matches(stored, credential))
                ? VerifyCredentialResponse.OK : VerifyCredentialResponse.ERROR;
    }

    private int getCredentialType(int userId) {
        LockscreenCredential stored = credentials.get(userId);
        return (stored == null) ? LockPatternUtils.CREDENTIAL_TYPE_NONE : stored.getType();
    }

    private static boolean matches(LockscreenCredential stored, LockscreenCredential attempt) {
        return attempt != null && attempt.checkAgainstStoredType(stored.getType())
                && Arrays.equals(stored.getCredential(), attempt.getCredential());
    }

    private Map<String, Object> userSettings(int userId) {
        Map<String, Object> user = settings.get(userId);
        if (user == null) {
            user = new HashMap<>();
            settings.put(userId, user);
        }
        return user;
    }
}
