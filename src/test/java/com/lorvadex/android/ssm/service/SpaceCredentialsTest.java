package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.UserHandle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SpaceCredentialsTest {

	private RunningService host;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
	}

	private void grant(int spaceId, int type, String password) throws Exception {
		call(() -> {
			host.binder.grantAccess(spaceId, type, null, password);
			return null;
		});
	}

	private boolean check(int spaceId, int type, String password) throws Exception {
		return call(() -> host.binder.hasPermission(spaceId, type, password));
	}

	@Test
	public void aRightCredentialStartsSwitchesAndClears() throws Exception {
		grant(space, 10, "secret");

		// Type 0 was never granted and passes with any password.
		assertTrue(check(space, 0, "anything"));
		assertTrue(check(space, 10, "secret"));
		assertFalse(check(space, 10, "guess"));
		assertEquals(0, (int) call(() -> host.binder.checkPermissionResult(space, 10, "secret")));
		assertTrue(call(() -> host.binder.checkAccess(space, 10, "secret")));
		assertEquals(UserHandle.of(space), call(() -> host.binder.getCurrentUser()));

		call(() -> {
			// With the right credential the restriction is cleared; afterwards any password passes
			// for type 10.
			host.binder.setPackageRestriction(space, 10, "secret");
			return null;
		});
		assertTrue(check(space, 10, "guess"));
	}

	@Test
	public void aWrongCredentialIsRefusedForClearStartAndSwitch() throws Exception {
		grant(space, 10, "secret");

		refused(() -> {
			host.binder.setPackageRestriction(space, 10, "guess");
			return null;
		});
		refused(() -> host.binder.checkPermissionResult(space, 10, "guess"));
		refused(() -> host.binder.checkAccess(space, 10, "guess"));
		// After the refusals, the credential is still in place and no switch took place.
		assertTrue(check(space, 10, "secret"));
		assertEquals(UserHandle.SYSTEM, call(() -> host.binder.getCurrentUser()));
	}

	@Test
	public void removalDropsAUsersCredentialsAndASpaceTakingAnIdStartsWithNone() throws Exception {
		grant(space, 10, "secret");
		grant(space, 5, "other");
		// This grant is for an id that no space holds yet; the next space created takes that id
		// and must not inherit it.
		grant(space + 1, 5, "left over");

		assertTrue(call(() -> host.binder.isSpaceHidden(space)));
		assertTrue(check(space, 10, "guess"));
		assertFalse(check(space, 5, "guess"));

		assertEquals(space + 1, call(() -> host.binder.getSpaceUser("Next", 0)).getIdentifier());
		assertTrue(check(space + 1, 5, "guess"));
	}

	/**
	 * Only a SecurityException counts as a refusal; a normal return fails the test, and any other
	 * exception propagates.
	 */
	private static void refused(Callable<?> call) throws Exception {
		try {
			call(call);
			fail("a wrong credential was taken");
		} catch (SecurityException expected) {
		}
	}
}
