package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternUtils.StrongAuthTracker;
import com.lorvadex.android.ssm.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

/**
 * Here getSpaceOrder starts a space, isSpaceRunning enters one, and isSpaceEncrypted tells whether
 * one is running; the helpers below wrap them under those meanings.
 */
@RunWith(RobolectricTestRunner.class)
public class SpaceSwitchJobsTest {

	private RunningService host;
	private ShadowLooper mainLooper;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		mainLooper = shadowOf(Looper.getMainLooper());
		space = createSpace("Work");
	}

	private int createSpace(String name) throws Exception {
		return call(() -> host.binder.getSpaceUser(name, 0)).getIdentifier();
	}

	private void restrict(String key, int spaceId) throws Exception {
		call(() -> {
			host.binder.addPackage(key, spaceId);
			return null;
		});
	}

	/**
	 * Enters the space and answers whether the switch was allowed.
	 */
	private boolean switchTo(int spaceId) throws Exception {
		return call(() -> host.binder.isSpaceRunning(spaceId));
	}

	private int current() throws Exception {
		return call(() -> host.binder.getCurrentUser()).getIdentifier();
	}

	private boolean running(int spaceId) throws Exception {
		return call(() -> host.binder.isSpaceEncrypted(spaceId));
	}

	/**
	 * Defaults to -1, so an unset ADB_ENABLED cannot pass for 0.
	 */
	private int adb() {
		return Settings.Global.getInt(host.app.getContentResolver(), Settings.Global.ADB_ENABLED, -1);
	}

	/** Waits for the analytics upload that counts the given number of entries. */
	private void assertEntriesUploaded(int entries) throws Exception {
		// Polls every 5 ms for up to 5000 ms and, on timeout, fails with every upload seen so far.
		call(() -> {
			long end = System.currentTimeMillis() + 5000;
			while (Host.sscm.analytics.stream().noneMatch(b -> b.getInt("spaceEntryCount") == entries)) {
				if (System.currentTimeMillis() > end) {
					fail("no upload of " + entries + " entries: " + Host.sscm.analytics);
				}
				Thread.sleep(5);
			}
			return null;
		});
	}

	@Test
	public void aSpaceIsStartedServedAndEnteredAsAClientAsks() throws Exception {
		// Starting answers 0, and once the space is current the same call answers -2.
		assertEquals(0, (int) call(() -> host.binder.getSpaceOrder(space)));
		assertTrue(running(space));
		// dispatchIntent answers 0, and the service named in the intent must then be started.
		assertEquals(0, (int) call(() -> host.binder.dispatchIntent(space,
				new Intent(host.app, SpacesActionHandlerService.class))));
		assertTrue(host.startedServices().contains(SpacesActionHandlerService.class.getName()));

		assertTrue(switchTo(space));

		assertEquals(space, current());
		assertEquals(space, host.broadcasts("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED").get(0)
				.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1));
		assertEquals(-2, (int) call(() -> host.binder.getSpaceOrder(space)));
		assertEntriesUploaded(1);
	}

	@Test
	public void startingRefusesAUserThatIsNoSpaceAndAnUnknownId() throws Exception {
		shadowOf((UserManager) host.app.getSystemService(Context.USER_SERVICE)).addUser(11, "Plain", 0);
		assertEquals(-101, (int) call(() -> host.binder.getSpaceOrder(11)));
		try {
			call(() -> host.binder.getSpaceOrder(77));
			fail("started an unknown space");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void switchingAnswersTheCurrentSpaceAndRefusesTheOthersItMayNotEnter() throws Exception {
		// Entering the space that is already current answers true but sends no user-switch
		// broadcast.
		assertTrue(switchTo(0));
		assertTrue(host.broadcasts(Intent.ACTION_USER_SWITCHED).isEmpty());

		assertFalse(switchTo(99));
		assertFalse(switchTo(77));
		restrict("ss_no_space_access", space);
		assertFalse(switchTo(space));
		call(() -> {
			host.binder.hidePackage("ss_no_space_access", space);
			// With the restriction cleared, setLimit(0, 0) still keeps the switch refused. The
			// last test shows that setLimit(-1, 0) ends this.
			host.binder.setLimit(0, 0);
			return null;
		});
		assertFalse(switchTo(space));

		assertEquals(0, current());
		assertEntriesUploaded(2);
	}

	@Test
	public void aBarredSpaceEnteredByThePlatformIsLeftForTheOwner() throws Exception {
		restrict("ss_no_space_access", space);

		((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).switchUser(space);
		mainLooper.idle();

		assertEquals(0, current());
	}

	@Test
	public void adbFollowsTheEnteredSpaceAndTheOwnersStateIsRestored() throws Exception {
		int home = createSpace("Home");
		restrict("ss_disallow_adb", space);
		Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

		switchTo(space);
		assertEquals(0, adb());
		switchTo(0);
		assertEquals(1, adb());

		// The owner now holds 0, yet entering the unrestricted Home space reads 1, the value
		// restored on leaving Work.
		Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		switchTo(home);
		assertEquals(1, adb());
	}

	@Test
	public void enteringASpaceLocksOrStopsTheOthersAsTheyAsk() throws Exception {
		int home = createSpace("Home");
		restrict("ss_ensure_lock_other_spaces_on_enter", space);
		restrict("ss_ensure_stop_space_on_exit", home);

		switchTo(space);

		LockPatternUtils locks = new LockPatternUtils(host.app);
		// The flag is tested by mask because other strong-auth bits may be set as well.
		int userRequest = StrongAuthTracker.SOME_AUTH_REQUIRED_AFTER_USER_REQUEST;
		assertEquals(userRequest, locks.getStrongAuthForUser(0) & userRequest);
		assertEquals(userRequest, locks.getStrongAuthForUser(home) & userRequest);
		// The space being entered stays unlocked, and Home is stopped because of its own
		// stop-on-exit key.
		assertEquals(0, locks.getStrongAuthForUser(space) & userRequest);
		assertFalse(running(home));
	}

	@Test
	public void aShortcutLaunchesInItsSpaceAfterTheSwitch() throws Exception {
		// Setup is marked complete for the space before the shortcut is shared.
		Settings.Secure.putIntForUser(host.app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1, space);

		call(() -> {
			host.binder.shareData("com.example.Main", "com.example", space);
			return null;
		});

		// The switch is immediate, but the launch comes only after main-looper time passes.
		assertEquals(space, current());
		assertNull(shadowOf(host.app).peekNextStartedActivity());
		mainLooper.idleFor(Duration.ofSeconds(2));
		Intent launched = shadowOf(host.app).getNextStartedActivity();
		assertEquals(new ComponentName("com.example", "com.example.Main"), launched.getComponent());
		assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void aSleepingSpaceReturnsToTheOwnerAfterItsDelayUnlessTheScreenComesOn() throws Exception {
		call(() -> {
			// The delay is in milliseconds, and getSpaceQuota reads it back.
			host.binder.setSpaceLimit(space, 5000);
			return null;
		});
		assertEquals(5000L, (long) call(() -> host.binder.getSpaceQuota(space)));
		switchTo(space);

		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// A screen-on within the delay cancels the return to the owner.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		mainLooper.idleFor(Duration.ofSeconds(5));
		assertEquals(space, current());

		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Waiting 4999 ms and then 1 ms pins the return to exactly 5000 ms after screen off.
		mainLooper.idleFor(Duration.ofMillis(4999));
		assertEquals(space, current());
		mainLooper.idleFor(Duration.ofMillis(1));
		assertEquals(0, current());
	}

	@Test
	public void aTransitionIsStoredAndShownUntilTheSwitch() throws Exception {
		int home = createSpace("Home");
		Bundle transition = new Bundle();
		// A 4x2 bitmap is enough to check that width survives storage. The empty bundle for Home
		// makes it fall back to the default transition.
		transition.putParcelable("key_bitmap", Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
		call(() -> {
			host.binder.setSpaceSettings(space, transition);
			host.binder.setSpaceSettings(home, new Bundle());
			return null;
		});

		assertTrue(new File(host.app.getFilesDir(), "transition_" + space).exists());
		Bundle stored = call(() -> host.binder.getSpaceSettings(space));
		assertTrue(stored.getBoolean("key_enabled"));
		assertEquals(4, ((Bitmap) stored.getParcelable("key_bitmap")).getWidth());
		Bitmap byDefault = call(() -> host.binder.getSpaceSettings(home)).getParcelable("key_bitmap");
		assertTrue(byDefault.sameAs(
				BitmapFactory.decodeResource(host.app.getResources(), R.drawable.default_transition)));

		ShadowWindowManagerImpl windows = Shadow.extract(host.service.getSystemService(Context.WINDOW_SERVICE));
		// The switch answers true at once, but the owner stays current while the transition window
		// is shown. After 3 s the switch lands and the window is removed.
		assertTrue(switchTo(space));
		assertEquals(0, current());
		assertEquals(1, windows.getViews().size());

		mainLooper.idleFor(Duration.ofSeconds(3));
		assertEquals(space, current());
		assertTrue(windows.getViews().isEmpty());
	}

	@Test
	public void aTransitionToAUserThatCannotStartIsTakenDown() throws Exception {
		ShadowWindowManagerImpl windows = Shadow.extract(host.service.getSystemService(Context.WINDOW_SERVICE));
		// Id 77 is not a user. The window must still be removed after 3 s, and the owner stays
		// current.
		new TransitionController(host.service, 77, Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888))
				.showTransitionDialog();
		assertEquals(1, windows.getViews().size());

		mainLooper.idleFor(Duration.ofSeconds(3));
		assertEquals(0, current());
		assertTrue(windows.getViews().isEmpty());
	}

	@Test
	public void confiningTheDeviceKeepsItInTheOwnerUntilItEnds() throws Exception {
		int home = createSpace("Home");
		switchTo(space);

		call(() -> {
			// Confining for 60000 ms sends the device to the owner, stops every space, refuses
			// entry and sets an alarm to end it.
			host.binder.setLimit(60000, 0);
			return null;
		});

		assertEquals(0, current());
		assertFalse(running(space));
		assertFalse(running(home));
		assertFalse(switchTo(home));
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm unconfine = shadowOf(alarms).peekNextScheduledAlarm();
		// The trigger is exactly 60000 ms ahead only while no main-looper time passes between
		// setLimit and this read.
		assertEquals(SystemClock.elapsedRealtime() + 60000, unconfine.getTriggerAtMs());

		shadowOf(alarms).fireAlarm(unconfine);
		mainLooper.idle();
		assertTrue(switchTo(home));
	}

	@Test
	public void confinementEndsOnRequestAndOnlyTheOwnerIsConfined() throws Exception {
		call(() -> {
			// Confining a space id instead of the owner has no effect on switching.
			host.binder.setLimit(0, space);
			return null;
		});
		assertTrue(switchTo(space));

		call(() -> {
			host.binder.setLimit(0, 0);
			host.binder.setLimit(-1, 0);
			return null;
		});
		assertTrue(switchTo(space));
	}
}
