package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.service.model.AppControlledSpace;
import com.lorvadex.android.ssm.service.provisioning.OneTimeSpaceInitService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Covers creation, listing, renaming, status and removal. The provider URI below serves one row
 * per space id.
 */
@RunWith(RobolectricTestRunner.class)
public class SpacesLifecycleTest {

	private static final Uri SPACES = Uri.parse("content://com.lorvadex.android.ssm.service.provider/spaces");

	private RunningService host;
	private UserManager userManager;

	@Before
	public void setUp() {
		host = new RunningService();
		userManager = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
	}

	private int createSpace(String name) throws Exception {
		return call(() -> host.binder.getSpaceUser(name, 0)).getIdentifier();
	}

	@Test
	public void createdSpaceIsSetUpStartedAndAnnounced() throws Exception {
		int space = createSpace("Work");

		// The created user's flags must equal 0x10000000 exactly, not merely include it.
		assertTrue(userManager.getUserInfo(space).flags == 0x10000000);
		try (Cursor row = host.app.getContentResolver().query(Uri.withAppendedPath(SPACES, "" + space),
				null, null, null, null)) {
			assertEquals(1, row.getCount());
		}
		assertTrue(host.service.isSpaceAttributeModifiable(space, "ss_no_space_sharing_send"));
		assertNotNull(userManager.getUserIcon(space));
		assertTrue(userManager.isUserRunning(UserHandle.of(space)));
		assertTrue(host.startedServices().contains(OneTimeSpaceInitService.class.getName()));
		assertEquals(space, host.broadcasts("com.lorvadex.android.intent.ACTION_SPACE_CREATED").get(0)
				.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1));
	}

	@Test
	public void creationIsRefusedWhereTheOwnerDisallowsSpacesOrTheHiddenFlagIsMissing() throws Exception {
		// Passing 0x20000000 as flags gets null back, not an exception.
		assertNull(call(() -> host.binder.getSpaceUser("Hidden", 0x20000000)));

		call(() -> {
			host.binder.addPackage("ss_disallow_add_space", 0);
			return null;
		});
		assertNull(call(() -> host.binder.getSpaceUser("Work", 0)));
		// Only the owner exists after both refusals.
		assertEquals(1, userManager.getUsers().size());
	}

	@Test
	public void appControlledSpaceReplacesTheControllersEarlierOneAndChecksItsKey() throws Exception {
		// The package's uid matches the caller here, whereas uid 10050 below is refused.
		installPackage("com.example.controller", Process.SYSTEM_UID);
		byte[] key = { 1, 2, 3 };
		call(() -> host.binder.resolveUser("First", 0, "com.example.controller", key));
		// A second space for the same controller replaces the first. Exactly one record remains,
		// pointing at the second, and only the owner and the second user exist.
		int second = call(() -> host.binder.resolveUser("Second", 0, "com.example.controller", key)).getIdentifier();

		List<AppControlledSpace> controlled = AppControlledSpace.findByControllerPackage("com.example.controller");
		assertEquals(1, controlled.size());
		assertEquals(second, controlled.get(0).spaceId);
		assertEquals(2, userManager.getUsers().size());

		call(() -> {
			// writeSpaceData accepts only the key given when the space was made, and any other key
			// throws SecurityException.
			host.binder.writeSpaceData(second, key, 1);
			return null;
		});
		try {
			call(() -> {
				host.binder.writeSpaceData(second, new byte[] { 9 }, 1);
				return null;
			});
			fail("a wrong key was accepted");
		} catch (SecurityException expected) {
		}
	}

	@Test(expected = SecurityException.class)
	public void appControlledSpaceNeedsTheCallerToOwnThePackage() throws Exception {
		installPackage("com.example.other", 10050);
		call(() -> host.binder.resolveUser("Other", 0, "com.example.other", null));
	}

	@Test
	public void spacesAreListedWithoutHiddenOnesAndUser99() throws Exception {
		int space = createSpace("Work");
		// 0x30000000 adds the 0x20000000 bit to the created-space flags. User 99 carries the same
		// flags as a created space, yet neither user is listed, though getSpace still finds each
		// one by id.
		shadowOf(userManager).addUser(11, "Hidden", 0x30000000);
		shadowOf(userManager).addUser(99, "Airlock", 0x10000000);

		List<SpaceInfo> spaces = call(() -> host.binder.getSpaces());

		assertEquals(2, spaces.size());
		assertEquals(0, spaces.get(0).id);
		assertEquals(space, spaces.get(1).id);
		assertEquals("Work", call(() -> host.binder.getSpace(space)).name);
		assertEquals("Hidden", call(() -> host.binder.getSpace(11)).name);
	}

	@Test
	public void spacesAreRenamedButHiddenOnesKeepTheirName() throws Exception {
		int space = createSpace("Work");
		shadowOf(userManager).addUser(11, "Hidden", 0x30000000);

		// getSpaceInfo renames the user and returns the result. A hidden user keeps its name
		// without an error.
		assertEquals("Office", call(() -> host.binder.getSpaceInfo(space, "Office")).name);
		assertEquals("Office", userManager.getUserInfo(space).name);
		assertEquals("Hidden", call(() -> host.binder.getSpaceInfo(11, "Office")).name);
	}

	@Test
	public void statusAndUserStringAreKeptPerSpace() throws Exception {
		int space = createSpace("Work");

		call(() -> {
			// The last status wins. The first error broadcast carries -3, so the positive 2 sent
			// none.
			host.binder.setSpaceOwner(space, 2);
			host.binder.setSpaceOwner(space, -3);
			host.binder.setSpaceName(space, "tag");
			return null;
		});

		assertEquals(-3, call(() -> host.binder.getSpace(space)).statusCode);
		assertEquals(-3, host.broadcasts("com.lorvadex.android.intent.ACTION_SPACE_ERROR").get(0)
				.getIntExtra("com.lorvadex.android.intent.EXTRA_ERROR_CODE", 0));
		assertEquals("tag", call(() -> host.binder.getSpaceName(space)));
	}

	@Test
	public void removingTheCurrentSpaceSwitchesToTheOwnerAndClearsItsRecords() throws Exception {
		int space = createSpace("Work");
		File icon = new File(host.app.getCacheDir(), "space_icon" + space + ".png");
		call(() -> host.binder.isSpaceRunning(space));
		assertEquals(space, call(() -> host.binder.getCurrentUser()).getIdentifier());
		// a client reads the icon, which the provider caches
		host.app.getContentResolver().openInputStream(call(() -> host.binder.getSpaceUri(space))).close();
		assertTrue(icon.exists());

		// Here isSpaceHidden removes the space and answers true. Because the space is current, the
		// owner becomes current first.
		assertTrue(call(() -> host.binder.isSpaceHidden(space)));

		assertEquals(0, call(() -> host.binder.getCurrentUser()).getIdentifier());
		assertFalse(icon.exists());
		assertNull(userManager.getUserInfo(space));
		try (Cursor row = host.app.getContentResolver().query(Uri.withAppendedPath(SPACES, "" + space),
				null, null, null, null)) {
			assertEquals(0, row.getCount());
		}
	}

	@Test
	public void anIdThatIsNoSpaceIsRefused() throws Exception {
		try {
			// An unknown id throws rather than answering false.
			call(() -> host.binder.isSpaceHidden(77));
			fail("removed an unknown space");
		} catch (RuntimeException expected) {
		}
		try {
			call(() -> host.binder.getSpaceInfo(77, "x"));
			fail("renamed an unknown space");
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * Registers a package whose application uid is the given uid, for the caller-ownership check.
	 */
	private void installPackage(String packageName, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		shadowOf(host.app.getPackageManager()).installPackage(info);
	}
}
