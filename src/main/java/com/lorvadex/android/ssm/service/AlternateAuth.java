package com.lorvadex.android.ssm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Slog;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Keeps a hashed password per user and credential type in files under the app's data directory. An
 * in-memory cache sits in front of reads.
 */
public class AlternateAuth {

    private static final Object LOCK = new Object();
    private final CredentialCache cache = new CredentialCache();
    private final Object fileLock = new Object();
    private final Context context;
    private LockPatternUtils lockPatternUtils;

    public AlternateAuth(Context context) {
        this.context = context;
        lockPatternUtils = new LockPatternUtils(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_ADDED);
        intentFilter.addAction(Intent.ACTION_USER_REMOVED);
        intentFilter.addAction(Intent.ACTION_USER_STARTING);
        this.context.registerReceiverAsUser(userReceiver, UserHandle.ALL, intentFilter, null, null);
        // Warms the cache with the owner's type 11 credential.
        preloadCredential(UserHandle.USER_OWNER);
    }

    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_STARTING.equals(intent.getAction())) {
                // A missing user extra falls back to the owner user.
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_OWNER);
                preloadCredential(userId);
            } else if (Intent.ACTION_USER_REMOVED.equals(intent.getAction())) {
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_OWNER);
                removeCredential(userId, 11);
                removeCredential(userId, 10);
            }
        }
    };

    private void preloadCredential(final int userId) {
        readCredential(userId, 11);
    }

    public void setPassword(int userId, int credType, String password) {
        writeCredential(userId, credType, passwordToHash(password, userId));
    }

    /**
     * Deletes every file with this user's prefix, whatever its credential type.
     */
    public void removeUserCredentials(int userId) {
        String dataDir = context.getApplicationInfo().dataDir;
        for (File file : new File(dataDir).listFiles()) {
            if (file.getName().startsWith(filePrefix(userId))) {
                deleteFile(file.getAbsolutePath());
            }
        }
    }

    public boolean verifyPassword(int userId, int credType, String passwordAttempt) {
        byte[] password = passwordToHash(passwordAttempt, userId);
        byte[] stored = readCredential(userId, credType);
        return stored == null || Arrays.equals(password, stored);
    }

    public void removeCredential(int userId, int credType) {
        deleteFile(credentialPath(userId, credType));
    }

    /**
     * LockPatternUtils.passwordToHash(String, int) by reflection: SDK 35 no longer has it. Without it,
     * the same salted hash by SDK 35's LockscreenCredential.legacyPasswordToHash.
     */
    private byte[] passwordToHash(String password, int userId) {
        try {
            return (byte[]) LockPatternUtils.class.getDeclaredMethod("passwordToHash", String.class, int.class).invoke(lockPatternUtils, password, userId);
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Slog.w("AlternateAuth", "LockPatternUtils.passwordToHash not available: " + e);
        }
        if (password == null) {
            return null;
        }
        // Password and salt joined as passwordToHash did, so an empty password still gets a hash
        String hash = LockscreenCredential.legacyPasswordToHash((password + getSalt(userId)).getBytes(), new byte[0]);
        // Stores the bytes of the hash string, not decoded hash bytes.
        return (hash != null) ? hash.getBytes() : null;
    }

    /**
     * The user's password salt, kept by the lock settings service, by reflection on the private
     * LockPatternUtils.getSalt(int). Without it, no salt.
     */
    private String getSalt(int userId) {
        try {
            Method getSalt = LockPatternUtils.class.getDeclaredMethod("getSalt", int.class);
            getSalt.setAccessible(true);
            return (String) getSalt.invoke(lockPatternUtils, userId);
        } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Slog.w("AlternateAuth", "No salt from LockPatternUtils.getSalt, hashing without salt: " + e);
            return "";
        }
    }

    private void deleteFile(String fileName) {
        synchronized (fileLock) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
                // Records null for the path so later reads hit the cache instead of the disk.
                cache.putBytes(fileName, null);
            }
        }
    }

    private void writeCredential(int userId, int credType, byte[] password) {
        writeFile(credentialPath(userId, credType), password);
    }

    private byte[] readCredential(int userId, int credType) {
        byte[] stored = readFile(credentialPath(userId, credType));
        // An empty file counts as no credential, matching writeFile's truncate for empty data.
        return (stored != null && stored.length > 0) ? stored : null;
    }

    private String filePrefix(int userId) {
        // The trailing dot keeps user 1's prefix "altauth.1." from matching user 10's files.
        return "altauth." + userId + ".";
    }

    private String credentialPath(int userId, int credType) {
        String dataDir = context.getApplicationInfo().dataDir;
        // Example: user 10, type 11 gives dataDir/altauth.10.11.
        return new File(dataDir, filePrefix(userId) + credType).getAbsolutePath();
    }

    private byte[] readFile(String fileName) {
        int version;
        // The version is taken under the cache lock before the unlocked file read, so a write that
        // lands during the read wins.
        synchronized (cache) {
            if (cache.containsFile(fileName)) {
                return cache.getBytes(fileName);
            }
            version = cache.getVersion();
        }
        byte[] bytes = null;
        RandomAccessFile raf = null;
        try {
            // A missing file throws here, leaving bytes null, and that null is cached.
            raf = new RandomAccessFile(fileName, "r");
            bytes = new byte[(int) raf.length()];
            raf.readFully(bytes, 0, bytes.length);
        } catch (IOException e) {
            // Missing or unreadable file: cache whatever was read
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Slog.e("AlternateAuth", "Error closing file " + e);
                }
            }
        }
        // Dropped if any put happened since the version was taken. Example: read at version 3, a
        // writeFile bumps it to 4, so this stale read is not cached.
        cache.putBytesIfVersion(fileName, bytes, version);
        return bytes;
    }

    private void writeFile(String fileName, byte[] data) {
        // Writing and caching under fileLock keeps disk and cache in the same order for concurrent
        // writes and deletes.
        synchronized (fileLock) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fileName, "rw");
                if (data != null && data.length != 0) {
                    raf.write(data, 0, data.length);
                } else {
                    // Empty data: truncate the file rather than deleting it
                    raf.setLength(0);
                }
            } catch (IOException e) {
                Slog.e("AlternateAuth", "Error writing to file " + e);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        Slog.e("AlternateAuth", "Error closing file " + e);
                    }
                }
            }
            // Every put bumps the cache version, which invalidates reads started before it.
            cache.putBytes(fileName, data);
        }
    }

    /**
     * Caching class for credential file contents
     */
    private static class CredentialCache {

        /**
         * A value may be null; containsKey tells a cached null from an absent entry.
         */
        private final ArrayMap<CacheKey, Object> entries = new ArrayMap<CacheKey, Object>();
        /**
         * Shared probe key, changed on each lookup; use it only while holding this object's lock.
         */
        private final CacheKey lookupKey = new CacheKey();
        private int version = 0;

        /**
         * All callers use kind 1 and version -1, so in effect there is one entry per path.
         */
        byte[] getBytes(String file) {
            return (byte[]) get(1, file, -1);
        }

        boolean containsFile(String file) {
            return containsKey(1, file, -1);
        }

        void putBytes(String file, byte[] value) {
            put(1, file, value, -1);
        }

        void putBytesIfVersion(String file, byte[] value, int version) {
            putIfVersion(1, file, value, -1, version);
        }

        private static final class CacheKey {

            String path;
            int kind;
            int version;

            public CacheKey init(int kind, String path, int version) {
                this.kind = kind;
                this.path = path;
                this.version = version;
                return this;
            }

            @Override
            public boolean equals(Object obj) {
                return obj instanceof CacheKey &&
                        ((CacheKey) obj).version == version &&
                        ((CacheKey) obj).kind == kind &&
                        ((CacheKey) obj).path.equals(path);
            }

            @Override
            public int hashCode() {
                // Must stay consistent with equals, so it combines the same three fields.
                return path.hashCode() ^ version ^ kind;
            }
        }

        private void put(int kind, String file, Object value, int version) {
            synchronized (this) {
                // A fresh key is stored; the shared lookupKey must never go into the map.
                entries.put(new CacheKey().init(kind, file, version), value);
                this.version++;
            }
        }

        private void putIfVersion(int kind, String file, Object value, int version, int expectedVersion) {
            synchronized (this) {
                if (containsKey(kind, file, version)) {
                    // Already cached; keep the existing entry
                    return;
                }
                if (this.version != expectedVersion) {
                    // A new value got added to the cache, don't overwrite it
                    return;
                }
                put(kind, file, value, version);
            }
        }

        private boolean containsKey(int kind, String file, int version) {
            synchronized (this) {
                return entries.containsKey(lookupKey.init(kind, file, version));
            }
        }

        private Object get(int kind, String file, int version) {
            synchronized (this) {
                return entries.get(lookupKey.init(kind, file, version));
            }
        }

        private int getVersion() {
            synchronized (this) {
                return this.version;
            }
        }

    }

}
