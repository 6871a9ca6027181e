package com.lorvadex.android.ssm.service.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	@Before
	public void setUp() {
		// Keeps the open database if the application already initialized it.
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void restrictionsPersistPerSpaceAndOnlyDisallowedOnesAreListed() {
		SpaceRestriction.setRestrictionDisallowed(10, "no_sms", true);
		SpaceRestriction.setRestrictionDisallowed(10, "no_camera", true);
		// Clearing the flag takes no_camera off the list, so only no_sms is left for space 10.
		SpaceRestriction.setRestrictionDisallowed(10, "no_camera", false);
		SpaceRestriction.setRestrictionDisallowed(11, "no_wifi", true);

		assertEquals(Collections.singletonList("no_sms"), SpaceRestriction.getRestrictions(10));
		assertEquals(Collections.singletonList("no_wifi"), SpaceRestriction.getRestrictions(11));
		// A space with no rows gives an empty list.
		assertTrue(SpaceRestriction.getRestrictions(12).isEmpty());
	}

	@Test
	public void secondSaveOfSameSpaceAndKeyReplacesTheRow() {
		new SpaceRestriction(10, "no_sms", true, true).save();
		// Each model is new, so both saves insert. Only one row may remain, and it holds the
		// second save's values.
		new SpaceRestriction(10, "no_sms", false, false).save();

		assertEquals(1, new Select().from(SpaceRestriction.class).where("userId = ?", 10).execute().size());
		assertTrue(SpaceRestriction.getRestrictions(10).isEmpty());
		// The replacing row's modifiable flag, false, is the one read back.
		assertFalse(SpaceRestriction.isRestrictionModifiable(10, "no_sms"));
	}

	@Test
	public void modifiableFlagKeepsDisallowAndDefaultsToModifiable() {
		SpaceRestriction.setRestrictionDisallowed(10, "no_sms", true);
		SpaceRestriction.setRestrictionModifiable(10, "no_sms", false);
		// Setting only the modifiable flag does not disallow no_camera, so getRestrictions still
		// lists only no_sms.
		SpaceRestriction.setRestrictionModifiable(10, "no_camera", false);

		assertEquals(Collections.singletonList("no_sms"), SpaceRestriction.getRestrictions(10));
		assertFalse(SpaceRestriction.isRestrictionModifiable(10, "no_sms"));
		assertFalse(SpaceRestriction.isRestrictionModifiable(10, "no_camera"));
		// A key that was never stored counts as modifiable.
		assertTrue(SpaceRestriction.isRestrictionModifiable(10, "no_wifi"));
	}

	@Test
	public void deleteRestrictionsRemovesOnlyThatSpacesRows() {
		SpaceRestriction.setRestrictionDisallowed(10, "no_sms", true);
		SpaceRestriction.setRestrictionModifiable(10, "no_camera", false);
		SpaceRestriction.setRestrictionDisallowed(11, "no_sms", true);

		// Both rows of space 10 count, including the one that holds only the modifiable flag. A
		// second call finds none.
		assertEquals(2, SpaceRestriction.deleteRestrictions(10));
		assertEquals(0, SpaceRestriction.deleteRestrictions(10));
		assertTrue(SpaceRestriction.getRestrictions(10).isEmpty());
		// With its row gone, no_camera falls back to modifiable.
		assertTrue(SpaceRestriction.isRestrictionModifiable(10, "no_camera"));
		assertEquals(Collections.singletonList("no_sms"), SpaceRestriction.getRestrictions(11));
	}

	@Test
	public void ownerSpaceRejectsUnsupportedKeysAndOtherSpacesRejectOwnerOnlyKeys() {
		// Space 0 refuses the stop-on-exit and auto-clean keys and accepts no_add_user. Space 10
		// does the reverse.
		assertFalse(SpaceRestriction.validateRestriction(0, "ss_ensure_stop_space_on_exit"));
		assertFalse(SpaceRestriction.validateRestriction(0, "ss_ensure_space_auto_clean"));
		assertTrue(SpaceRestriction.validateRestriction(0, "no_add_user"));

		assertFalse(SpaceRestriction.validateRestriction(10, "no_add_user"));
		assertFalse(SpaceRestriction.validateRestriction(10, "ss_disallow_add_space"));
		assertTrue(SpaceRestriction.validateRestriction(10, "ss_ensure_stop_space_on_exit"));
	}

	@Test
	public void appControlledSpaceIsFoundByPackageAndBySpaceId() {
		// The arguments are serial, space id, controller package, controller uid and key, as the
		// field checks below show.
		new AppControlledSpace(1, 10, "com.example.a", 10001, "key10").save();
		new AppControlledSpace(2, 11, "com.example.a", 10001, "key11").save();
		new AppControlledSpace(3, 12, "com.example.b", 10002, "key12").save();

		assertEquals(2, AppControlledSpace.findByControllerPackage("com.example.a").size());
		assertTrue(AppControlledSpace.findByControllerPackage("com.example.c").isEmpty());

		AppControlledSpace space = AppControlledSpace.findBySpaceId(12);
		assertEquals(3, space.serial);
		assertEquals("com.example.b", space.controllerPackage);
		assertEquals(10002, space.controllerUid);
		assertEquals("key12", space.controllerKey);
		// A space without a record gives null.
		assertNull(AppControlledSpace.findBySpaceId(13));

		// The found model carries its row, so delete removes that row.
		space.delete();
		assertNull(AppControlledSpace.findBySpaceId(12));
	}

	@Test
	public void transitionIsFoundBySpaceIdAndReplacedPerSpace() {
		new Transition(10, true, "default").save();
		// A second transition for the same space leaves one row, which holds the newer values.
		new Transition(10, false, "transition10.png").save();

		Transition transition = Transition.findTransitionBySpaceId(10);
		assertFalse(transition.enabled);
		assertEquals("transition10.png", transition.imageFileName);
		assertNull(Transition.findTransitionBySpaceId(11));
		assertEquals(1, new Select().from(Transition.class).execute().size());
	}
}
