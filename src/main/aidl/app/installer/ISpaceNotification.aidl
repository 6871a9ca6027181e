package app.installer;

/**
 * Binder interface of the platform's "spacenotification" system service.
 */
interface ISpaceNotification {
	void setNotificationPolicy(int userId, int policy);
	int getSpaceFlag(int userId);
	List<String> getSpaceNames();
	void setNotificationState(int userId, String packageName, int state);
	int getNotificationState(int userId, String packageName);
	boolean requiresInit();
}
