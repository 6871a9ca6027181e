package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.service.model.SpaceRestriction;
import com.lorvadex.android.ssm.service.notification.SpaceNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Drives restriction keys through the binder the way a client would. Each test starts from a new
 * RunningService that already has one space, "Work", created for owner 0.
 */
@RunWith(RobolectricTestRunner.class)
public class SpaceRestrictionJobsTest {

	private RunningService host;
	private UserManager userManager;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		userManager = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
		// getSpaceUser creates the space, and the tests below restrict that space's id rather than
		// user 0.
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
	}

	/**
	 * These tests add a restriction key through addPackage, clear it through hidePackage and ask
	 * for it through isPackageLocked.
	 */
	private void add(String key, int spaceId) throws Exception {
		// The lambda returns null because call takes a value-returning lambda, even where the
		// binder method returns nothing.
		call(() -> {
			host.binder.addPackage(key, spaceId);
			return null;
		});
	}

	private void clear(String key, int spaceId) throws Exception {
		call(() -> {
			host.binder.hidePackage(key, spaceId);
			return null;
		});
	}

	private boolean has(String key, int spaceId) throws Exception {
		return call(() -> host.binder.isPackageLocked(key, spaceId));
	}

	@Test
	public void compositeKeysExpandIntoSpaceAndUserRestrictions() throws Exception {
		// Composite keys expand. ss_no_space_sharing becomes a receive part and a send part.
		// ss_disallow_space_debug becomes ss_disallow_adb plus the platform key
		// no_debugging_features.
		add("ss_no_space_sharing", space);
		add("ss_disallow_space_debug", space);

		assertTrue(has("ss_no_space_sharing", space));
		assertTrue(call(() -> host.binder.getSpacePackages(space)).containsAll(Arrays.asList(
				"ss_no_space_sharing_receive", "ss_no_space_sharing_send", "ss_disallow_adb", "no_debugging_features")));
		// The platform key is checked on UserManager below, not in the service's own restriction
		// list.
		assertTrue(SpaceRestriction.getRestrictions(space).containsAll(Arrays.asList(
				"ss_no_space_sharing_receive", "ss_no_space_sharing_send", "ss_disallow_adb")));
		assertTrue(userManager.hasUserRestriction("no_debugging_features", UserHandle.of(space)));

		// Clearing one part is enough to turn the composite off, and the other part stays set.
		clear("ss_no_space_sharing_send", space);
		assertFalse(has("ss_no_space_sharing", space));
		assertTrue(has("ss_no_space_sharing_receive", space));
		assertFalse(SpaceRestriction.getRestrictions(space).contains("ss_no_space_sharing_send"));
	}

	@Test
	public void aKeyForAllUsersHoldsInEverySpace() throws Exception {
		// A key set for USER_ALL is reported for every single space, and clearing it for USER_ALL
		// removes it everywhere.
		add("ss_no_space_access", UserHandle.USER_ALL);
		assertTrue(has("ss_no_space_access", space));

		clear("ss_no_space_access", UserHandle.USER_ALL);
		assertFalse(has("ss_no_space_access", space));
	}

	@Test
	public void ownerOnlyKeysStayOffSpacesAndStopOnExitOffTheOwner() throws Exception {
		// Both calls are ignored without an error. ss_disallow_add_space is not kept on a space,
		// and ss_ensure_stop_space_on_exit is not kept on the owner.
		add("ss_disallow_add_space", space);
		add("ss_ensure_stop_space_on_exit", 0);

		assertFalse(has("ss_disallow_add_space", space));
		assertFalse(has("ss_ensure_stop_space_on_exit", 0));
	}

	@Test
	public void restrictionsChangeTheSettingsTheyGovern() throws Exception {
		// -1 is the default, so 0 shows the restriction wrote the setting rather than the setting
		// being unset.
		add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, space);
		assertEquals(0, Settings.Secure.getIntForUser(host.app.getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, -1, space));

		add("ss_no_space_sharing_send", space);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ActivityThread.getPackageManager()
				.getComponentEnabledSetting(new ComponentName("com.lorvadex.android.sharing",
						"com.lorvadex.android.sharing.ReceiverActivity"), space));

		add("ss_no_space_notifications", space);
		assertEquals(0, new SpaceNotificationService(host.app).getSpaceFlag(space));

		// This key is set on a space, yet it restricts the system user, and clearing it lifts that
		// restriction again.
		add("ss_no_system_debug", space);
		assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.SYSTEM));
		clear("ss_no_system_debug", space);
		assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, UserHandle.SYSTEM));
	}

	@Test
	public void attributesAreModifiableUntilMarkedOtherwise() throws Exception {
		assertTrue(call(() -> host.binder.isSpaceAttributeModifiable(space, "ss_no_space_access")));

		call(() -> {
			// Setting visibility to false is what marks the attribute unmodifiable, both in the
			// binder and in the SpaceRestriction model.
			host.binder.setPackageVisible(space, "ss_no_space_access", false);
			return null;
		});

		assertFalse(call(() -> host.binder.isSpaceAttributeModifiable(space, "ss_no_space_access")));
		assertFalse(SpaceRestriction.isRestrictionModifiable(space, "ss_no_space_access"));
	}

	@Test
	public void aCallerWithoutPermissionOrSignatureIsRefused() throws Exception {
		// The refusal must be a SecurityException, not a silent no-op.
		host.callAsAnUnauthorizedApp();
		try {
			add("ss_no_space_access", space);
			fail("an unauthorized caller added a restriction");
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void anUnmodifiableAttributeTakesTheProtectedPermission() throws Exception {
		call(() -> {
			host.binder.setPackageVisible(space, "ss_no_space_access", false);
			return null;
		});

		// With MANAGE_SPACES alone, an unmodifiable attribute throws UnsupportedOperationException
		// and the key is not stored. Adding MANAGE_SPACES_PROTECTED lets the same call through.
		host.callAsAnAppHolding("com.lorvadex.android.permission.MANAGE_SPACES");
		try {
			add("ss_no_space_access", space);
			fail("an unmodifiable attribute was added without MANAGE_SPACES_PROTECTED");
		} catch (UnsupportedOperationException expected) {
		}
		assertFalse(SpaceRestriction.getRestrictions(space).contains("ss_no_space_access"));

		host.callAsAnAppHolding("com.lorvadex.android.permission.MANAGE_SPACES",
				"com.lorvadex.android.permission.MANAGE_SPACES_PROTECTED");
		add("ss_no_space_access", space);
		assertTrue(SpaceRestriction.getRestrictions(space).contains("ss_no_space_access"));
	}

	@Test
	public void theClientReachesTheServiceAndThrowsWhenItCannot() throws Exception {
		SpacesManager client = new SpacesManager(host.app);
		call(() -> {
			client.addSpaceRestriction("ss_no_nfc", UserHandle.of(space));
			return null;
		});
		assertTrue(call(() -> client.hasSpaceRestriction("ss_no_nfc", UserHandle.of(space))));
		call(() -> {
			client.clearSpaceRestriction("ss_no_nfc", UserHandle.of(space));
			return null;
		});
		assertFalse(call(() -> client.hasSpaceRestriction("ss_no_nfc", UserHandle.of(space))));

		// Once the action cannot be bound, the client throws instead of answering false.
		shadowOf(host.app).declareActionUnbindable(ISpacesManager.class.getName());
		try {
			call(() -> client.hasSpaceRestriction("ss_no_nfc", UserHandle.of(space)));
			fail("no error without the service");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void storedRestrictionsAreReadBackByANewInstance() throws Exception {
		add("ss_no_space_access", space);
		add(UserManager.DISALLOW_SMS, space);

		// A second service instance must read back both a service key and a platform key stored by
		// the first.
		SpacesManagerService restarted = Robolectric.buildService(SpacesManagerService.class).create().get();

		assertTrue(restarted.hasSpaceRestriction("ss_no_space_access", space));
		assertTrue(restarted.hasSpaceRestriction(UserManager.DISALLOW_SMS, space));
	}
}
