package com.lorvadex.android.ssm.service.notification;

import static org.junit.Assert.assertEquals;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpaceNotificationServiceTest {

	private SpaceNotificationService service;

	@Before
	public void setUp() {
		Host.install();
		service = new SpaceNotificationService(RuntimeEnvironment.getApplication());
	}

	@Test
	public void policyAndPackageStateReadBackPerSpace() {
		service.setNotificationPolicy(10, 1);
		service.setNotificationState(10, "com.example.mail", 3);

		assertEquals(1, service.getSpaceFlag(10));
		// Spaces and packages that were never set read back as 0.
		assertEquals(0, service.getSpaceFlag(11));
		assertEquals(3, service.getNotificationState(10, "com.example.mail"));
		assertEquals(0, service.getNotificationState(11, "com.example.mail"));
	}

	@Test
	public void initChoosesEachSpacePolicyFromItsRestrictionsOnce() {
		SpaceInfo owner = space(0);
		SpaceInfo work = space(10);
		SpaceInfo quiet = space(11);
		quiet.restrictions.add("ss_no_space_notifications");

		service.initCrossSpaceNotifications(Arrays.asList(owner, work, quiet));
		// The owner gets policy 2, another space gets 1, and a space with
		// ss_no_space_notifications gets 0.
		assertEquals(2, service.getSpaceFlag(0));
		assertEquals(1, service.getSpaceFlag(10));
		assertEquals(0, service.getSpaceFlag(11));

		quiet.restrictions.clear();
		// Space 11 stays at 0 even though its restriction is gone, because a policy is chosen only
		// once per space.
		service.initCrossSpaceNotifications(Arrays.asList(quiet));
		assertEquals(0, service.getSpaceFlag(11));
	}

	private static SpaceInfo space(int id) {
		SpaceInfo space = new SpaceInfo();
		space.id = id;
		space.restrictions = new ArrayList<>();
		return space;
	}
}
