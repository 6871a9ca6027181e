// Stands in for the platform's device policy manager in the calls Robolectric leaves to a null
// service: setActiveAdmin(ComponentName, boolean) and the hidden setDeviceOwner(ComponentName, int).
// Registered in robolectric.properties (shadows=).
package com.lorvadex.android.ssm.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * As DevicePolicyManagerService: an admin set active is listed active (ShadowDevicePolicyManager's
 * state, which isAdminActive reads); only an active admin can be made device owner, else
 * IllegalArgumentException.
 */
@Implements(value = DevicePolicyManager.class)
public class DevicePolicyManagerPlatform extends ShadowDevicePolicyManager {

	@Implementation
	protected void setActiveAdmin(ComponentName admin, boolean refreshing) {
		if (!isAdminActive(admin)) {
			setActiveAdmin(admin);
		}
	}

	@Implementation
	protected boolean setDeviceOwner(ComponentName admin, int userId) {
		if (!isAdminActive(admin)) {
			throw new IllegalArgumentException("Not active admin: " + admin);
		}
		// The userId is ignored; the platform's other provisioning checks never run.
		return setDeviceOwner(admin);
	}
}
