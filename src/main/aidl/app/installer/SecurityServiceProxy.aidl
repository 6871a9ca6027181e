package app.installer;

/**
 * Binder interface of the platform's "lorvadex" system service.
 */
interface SecurityServiceProxy {
	List<String> getSpaceRestrictions();
	List<String> getUserRestrictions();
}
