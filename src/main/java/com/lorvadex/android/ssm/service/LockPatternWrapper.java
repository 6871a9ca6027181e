package com.lorvadex.android.ssm.service;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;

public class LockPatternWrapper {
    LockPatternUtils lockPatternUtils;
    Context context;

    private static String SERVICE_NAME = "LorvaDexManageService";

    public LockPatternWrapper(Context context) {
        this.context = context;
        this.lockPatternUtils = new LockPatternUtils(this.context);
    }

    public void clearLock(int userId) {
        int currentUser = lockPatternUtils.getCurrentUser();
        lockPatternUtils.setCurrentUser(userId);
        lockPatternUtils.clearLock(false);
        lockPatternUtils.setCurrentUser(currentUser);
    }

    public boolean verifyCredential(int userId, int type, String credential) {
        ILockSettings ls = ILockSettings.Stub.asInterface(ServiceManager
                .getService("lock_settings"));
        int currentUser = lockPatternUtils.getCurrentUser();
        boolean ret;
        try {
            lockPatternUtils.setCurrentUser(userId);
            if (lockPatternUtils.isSecure()) {
                if (lockPatternUtils.isLockPatternEnabled()) {
                    ret = ls.checkPattern(credential, userId);
                } else {
                    ret = ls.checkPassword(credential, userId);
                }
            } else {
                ret = true;
            }
        } catch (RemoteException re) {
            ret = false;
        } finally {
            lockPatternUtils.setCurrentUser(currentUser);
        }
        return ret;
    }

    public void savePassword(int userId, String pin, String current, int type) {
        LockPatternUtils lockPatternUtils = new LockPatternUtils(context);
        lockPatternUtils.setCurrentUser(userId);
        lockPatternUtils.saveLockPassword(pin, type);
    }
}
