package com.lorvadex.android.ssm;

import android.app.ActivityManager;
import android.os.UserHandle;

/**
 * User utilities.
 */
public class UserUtils
{
    /**
     * Static helpers only; never instantiated.
     */
    private UserUtils(){}

    private static final String logTag = UserUtils.class.getSimpleName();

    /**
     * Convenience user handle to reference all users.
     */
    public static final UserHandle allUsers = UserHandle.ALL;

    /**
     * Get the user ID of the current active user.
     *
     * @return the current active user ID
     */
    public static int getCurrentUserId() {
        return ActivityManager.getCurrentUser();
    }

    /**
     * Get the UserHandle of the caller's process.
     *
     * @return the UserHandle of the caller's process
     */
    public static UserHandle getMyUserHandle() {
        return new UserHandle(UserHandle.myUserId());
    }

    /**
     * Get the user ID of the caller's process.
     *
     * @return the user ID of the caller's process
     */
    public static int getMyUserId() {
        return UserHandle.myUserId();
    }

    /**
     * Get a user handle for the specified user id.
     *
     * @param userId the user id
     * @return the user handle for the specified user id
     */
    public static UserHandle getUserHandle(int userId) {
        return new UserHandle(userId);
    }

    /**
     * Get a user id for the specified user handle.
     *
     * @param userHandle the user handle
     * @return the user id for the specified user handle
     */
    public static int getUserId(UserHandle userHandle) {
        return userHandle.getIdentifier();
    }

    /**
     * Return true if the caller's process is executing in the system user
     *
     * @return true if the caller's process is executing in the system user
     */
    public static boolean isMyUserSystem() {
        return (getMyUserId() == UserHandle.USER_SYSTEM);
    }

    /**
     * Return true if the current active user is the system user
     *
     * @return true if the current active user is the system user
     */
    public static boolean isCurrentUserSystem() {
        // Checks the foreground user, not the caller's user; the two can differ.
        return (getCurrentUserId() == UserHandle.USER_SYSTEM);
    }

    /**
     * Return a user handle for the system user
     *
     * @return a user handle for the system user
     */
    public static UserHandle getSystemUserHandle() {
        return getUserHandle(UserHandle.USER_SYSTEM);
    }

    /**
     * The user of the current binder caller; this is only meaningful while handling an incoming
     * transaction.
     */
    public static UserHandle getCallingUserHandle() {
        return UserUtils.getUserHandle(UserHandle.getCallingUserId());
    }

    /**
     * True only for the id of UserHandle.ALL, not for any real user id.
     */
    public static boolean isAllUserId(int userId) {
        return (userId == allUsers.getIdentifier());
    }

}
