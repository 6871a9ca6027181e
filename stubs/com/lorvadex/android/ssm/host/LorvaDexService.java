// Stands in for the platform's "lorvadex" system service (app.installer.SecurityServiceProxy),
// which on a LorvaDex device reports the restrictions in force. Register it with
// ShadowServiceManager.addBinderService("lorvadex", SecurityServiceProxy.class, service).
package com.lorvadex.android.ssm.host;

import java.util.ArrayList;
import java.util.List;

import app.installer.SecurityServiceProxy;

public class LorvaDexService extends SecurityServiceProxy.Stub {

    private final List<String> spaceRestrictions;
    private final List<String> userRestrictions;

    /**
     * A service that holds no restrictions.
     */
    public LorvaDexService() {
        this(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * A service that holds the given restrictions, copied, for the life of the instance.
     */
    public LorvaDexService(List<String> spaceRestrictions, List<String> userRestrictions) {
        this.spaceRestrictions = new ArrayList<>(spaceRestrictions);
        this.userRestrictions = new ArrayList<>(userRestrictions);
    }

    /**
     * Each call returns a fresh copy, as a binder reply would, so callers cannot change what is held.
     */
    @Override
    public synchronized List<String> getSpaceRestrictions() {
        return new ArrayList<>(spaceRestrictions);
    }

    @Override
    public synchronized List<String> getUserRestrictions() {
        return new ArrayList<>(userRestrictions);
    }
}
