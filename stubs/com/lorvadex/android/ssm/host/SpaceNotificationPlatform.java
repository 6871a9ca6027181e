// Stands in for the platform's "spacenotification" system service (app.installer.ISpaceNotification),
// which keeps the cross-space notification policy of each user and the notification state of each
// package per user. Register it with
// ShadowServiceManager.addBinderService("spacenotification", ISpaceNotification.class, service).
package com.lorvadex.android.ssm.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.installer.ISpaceNotification;

public class SpaceNotificationPlatform extends ISpaceNotification.Stub {

    /** Policy per user id; a user with none set reads 0. */
    private final Map<Integer, Integer> policies = new HashMap<>();
    /** Package name to state, per user id; an unset pair reads 0. */
    private final Map<Integer, Map<String, Integer>> packageStates = new HashMap<>();
    private final List<String> spaceNames;

    /**
     * A service that reports no names.
     */
    public SpaceNotificationPlatform() {
        this(new ArrayList<String>());
    }

    /**
     * A service that reports the given names, copied, for the life of the instance.
     */
    public SpaceNotificationPlatform(List<String> spaceNames) {
        this.spaceNames = new ArrayList<>(spaceNames);
    }

    @Override
    public synchronized void setNotificationPolicy(int userId, int policy) {
        policies.put(userId, policy);
    }

    @Override
    public synchronized int getSpaceFlag(int userId) {
        return policies.getOrDefault(userId, 0);
    }

    @Override
    public synchronized List<String> getSpaceNames() {
        return new ArrayList<>(spaceNames);
    }

    @Override
    public synchronized void setNotificationState(int userId, String packageName, int state) {
        packageStates.computeIfAbsent(userId, k -> new HashMap<>()).put(packageName, state);
    }

    @Override
    public synchronized int getNotificationState(int userId, String packageName) {
        return packageStates.getOrDefault(userId, new HashMap<>()).getOrDefault(packageName, 0);
    }

    /**
     * True until a policy has been set for some user, which is what initialization does.
     */
    @Override
    public synchronized boolean requiresInit() {
        return policies.isEmpty();
    }
}
