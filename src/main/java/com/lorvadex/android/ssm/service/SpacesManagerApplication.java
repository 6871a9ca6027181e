package com.lorvadex.android.ssm.service;

import android.app.Application;
import android.os.UserHandle;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Application class for the Spaces Manager package. Loads the SQLCipher libraries.
 */
public class SpacesManagerApplication extends Application {

    /**
     * The SQLCipher native libraries are loaded only in the owner user's process. In other users,
     * even super.onCreate is not called.
     */
    @Override
    public void onCreate() {
        if (UserHandle.getCallingUserId() == UserHandle.USER_OWNER) {
            super.onCreate();
            SQLiteDatabase.loadLibs(this);
        }

    }
}
