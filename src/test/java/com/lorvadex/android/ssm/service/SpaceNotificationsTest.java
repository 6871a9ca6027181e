package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.lorvadex.android.ssm.host.SpaceNotificationPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.installer.ISpaceNotification;

@RunWith(RobolectricTestRunner.class)
public class SpaceNotificationsTest {

	private static final String MAIL = "com.example.mail";

	private RunningService host;
	private NotificationListener listener;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		listener = Robolectric.buildService(NotificationListener.class).create().get();
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
		// Policy 1 makes Work count its notifications. The "New" space below gets no policy and
		// counts none.
		setPolicy(space, 1);
	}

	private void setPolicy(int spaceId, int policy) throws Exception {
		call(() -> {
			host.binder.setSpaceFlags(spaceId, policy);
			return null;
		});
	}

	private Notification.Builder note(String title) {
		return new Notification.Builder(host.app).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title);
	}

	/** Another app posts, as it would to the platform's notification service. */
	private StatusBarNotification post(String pkg, int id, Notification notification, int user) throws Exception {
		// This goes straight to the notification service. The listener sees only what listen()
		// hands it, unless a recount reads the active list.
		NotificationManager.getService().enqueueNotificationWithTag(pkg, pkg, null, id, notification, user);
		return find(pkg, null, id, user);
	}

	private List<StatusBarNotification> active(String pkg, int user) throws Exception {
		List<StatusBarNotification> found = new ArrayList<>();
		// Only entries of this package and this user are kept.
		for (StatusBarNotification sbn : NotificationManager.getService().getActiveNotifications(pkg)) {
			if (sbn.getPackageName().equals(pkg) && sbn.getUserId() == user) {
				found.add(sbn);
			}
		}
		return found;
	}

	private StatusBarNotification find(String pkg, String tag, int id, int user) throws Exception {
		for (StatusBarNotification sbn : active(pkg, user)) {
			// A null tag matches only notifications posted without a tag.
			if (sbn.getId() == id && (tag == null ? sbn.getTag() == null : tag.equals(sbn.getTag()))) {
				return sbn;
			}
		}
		return null;
	}

	/** The listener as the platform calls it when a notification is posted. */
	private void listen(StatusBarNotification sbn) throws Exception {
		call(() -> {
			listener.onNotificationPosted(sbn);
			return null;
		});
	}

	private int count(int spaceId) throws Exception {
		return call(() -> host.binder.getSpaceStatus(spaceId));
	}

	@Test
	public void aPostedNotificationIsCountedInItsSpaceAndAnnounced() throws Exception {
		StatusBarNotification mail = post(MAIL, 1, note("Mail").build(), space);

		listen(mail);

		assertEquals(1, count(space));
		assertEquals(0, count(0));
		assertFalse(host.broadcasts("com.lorvadex.android.intent.ACTION_SPACE_NOTIFICATION_UPDATE").isEmpty());

		// The notification is cancelled on the service before the removal is reported, so the
		// count reads 0.
		NotificationManager.getService().cancelNotificationWithTag(MAIL, MAIL, null, 1, space);
		call(() -> {
			listener.onNotificationRemoved(mail);
			return null;
		});
		assertEquals(0, count(space));
	}

	@Test
	public void onlyClearableNotificationsOfSpacesThatShowThemCountAGroupOnce() throws Exception {
		int restricted = call(() -> host.binder.getSpaceUser("Quiet", 0)).getIdentifier();
		int unset = call(() -> host.binder.getSpaceUser("New", 0)).getIdentifier();
		call(() -> {
			host.binder.addPackage("ss_no_space_notifications", restricted);
			return null;
		});
		setPolicy(restricted, 1);
		Notification forSpace = note("From the owner").build();
		// This extra counts a notification posted for user 0 towards the space it names.
		forSpace.extras.putInt("android.service.lorvadex.extra.ss_created_by_space", space);

		// Worked count for Work: 1 is ongoing and not clearable; 2 and 3 share group "thread" and
		// count once; 4 counts through the extra. That makes 2. The owner gets 0, the restricted
		// space 0 under ss_no_space_notifications, and the unset space 0 with no policy.
		post(MAIL, 1, note("Ongoing").setOngoing(true).build(), space);
		post(MAIL, 2, note("Thread 1").setGroup("thread").build(), space);
		post(MAIL, 3, note("Thread 2").setGroup("thread").build(), space);
		post(MAIL, 4, forSpace, 0);
		post(MAIL, 5, note("Restricted").build(), restricted);
		listen(post(MAIL, 6, note("No policy").build(), unset));
		listen(post(MAIL, 7, note("Mail").build(), restricted));
		// Only id 2 is passed to the listener, yet ids 3 and 4 are counted, so the count is
		// rebuilt from all active notifications.
		listen(find(MAIL, null, 2, space));

		assertEquals(2, count(space));
		assertEquals(0, count(0));
		assertEquals(0, count(restricted));
		assertEquals(0, count(unset));
	}

	@Test
	public void onlyThisAppMayReportNotifications() throws Exception {
		StatusBarNotification mail = post(MAIL, 1, note("Mail").build(), space);
		// Any uid other than this app's must be refused both reports with SecurityException.
		ShadowBinder.setCallingUid(10050);
		try {
			call(() -> {
				host.binder.postNotification(mail);
				return null;
			});
			fail("another app reported a posted notification");
		} catch (SecurityException expected) {
		}
		try {
			call(() -> {
				host.binder.cancelNotification(mail);
				return null;
			});
			fail("another app reported a removed notification");
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void theRecountTimerRunsUntilSetToZeroAndIsKept() throws Exception {
		call(() -> {
			host.binder.setTimeout(60_000);
			return null;
		});
		// The timeout set is the value getLastSync returns.
		assertEquals(60_000, (long) call(() -> host.binder.getLastSync()));

		post(MAIL, 1, note("Mail").build(), space);
		// Nothing calls the listener here. The one-minute timer alone picks up the new
		// notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(1, count(space));

		call(() -> {
			// A timeout of 0 stops the recount: ten minutes later the second post is still
			// uncounted.
			host.binder.setTimeout(0);
			return null;
		});
		post(MAIL, 2, note("Mail").build(), space);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(1, count(space));
		// The 0 is kept, so a newly created service also starts with no timer.
		assertEquals(0, Robolectric.buildService(SpacesManagerService.class).create().get().getNotificationUpdateTimer());
	}

	@Test
	public void crossSpaceStateIsKeptByThePlatformService() throws Exception {
		// With this binder registered, policy and package modes go to the platform service rather
		// than being kept locally.
		ShadowServiceManager.addBinderService("spacenotification", ISpaceNotification.class,
				new SpaceNotificationPlatform(Arrays.asList("com.example.chat")));

		setPolicy(space, 2);
		call(() -> {
			host.binder.setPackageMode(space, "com.example.chat", 3);
			return null;
		});

		// The space reports policy 2. Mode 3 applies to this space only, and the owner reads 0 for
		// the same package.
		assertEquals(2, (int) call(() -> host.binder.getSpaceVersion(space)));
		assertEquals(3, (int) call(() -> host.binder.getSpaceIdForPackage(space, "com.example.chat")));
		assertEquals(0, (int) call(() -> host.binder.getSpaceIdForPackage(0, "com.example.chat")));
		assertEquals(Arrays.asList("com.example.chat"), call(() -> host.binder.listSpaceNames()));
	}

	@Test
	public void aPushNotificationTakesTheLowestFreeIdFromTwo() throws Exception {
		String self = host.app.getPackageName();
		// Id 3 is taken, so the two registrations get 2 and then 4: the lowest free ids from 2
		// upwards.
		post(self, 3, note("Earlier").build(), space);
		PendingIntent open = PendingIntent.getActivity(host.app, 0, new Intent("com.example.OPEN"), 0);

		for (int i = 0; i < 2; i++) {
			call(() -> {
				host.binder.registerIntent(space, "Update", "Ready to install", open);
				return null;
			});
		}

		StatusBarNotification first = find(self, null, 2, space);
		assertEquals("Update", first.getNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(open, first.getNotification().contentIntent);
		assertEquals("Update", find(self, null, 4, space).getNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void aNotificationForAUserGetsTheTrayIconUnlessTheCallersNotificationsAreOff() throws Exception {
		String self = host.app.getPackageName();

		// 1 means posted in the given user's space, with the tray icon put in place of the
		// builder's icon.
		assertEquals(1, (int) call(() -> host.binder.postNotificationForUser("tag", 7, note("Hello").build(),
				UserHandle.of(space))));
		assertEquals(R.drawable.ic_tray, find(self, "tag", 7, space).getNotification().icon);

		// With notifications off for the SYSTEM_UID package, the call returns -1 and posts
		// nothing.
		NotificationManager.getService().setNotificationsEnabledForPackage(
				host.app.getPackageManager().getNameForUid(Process.SYSTEM_UID), Process.SYSTEM_UID, false);
		assertEquals(-1, (int) call(() -> host.binder.postNotificationForUser("tag", 8, note("Hello").build(),
				UserHandle.of(space))));
		assertNull(find(self, "tag", 8, space));
	}

	@Test
	public void aPendingIntentStartsTheActivitiesAsTheSpace() throws Exception {
		Intent[] intents = { new Intent("com.example.LIST"), new Intent("com.example.OPEN") };

		PendingIntent pending = call(() -> host.binder.createPendingIntent(0, intents, 0, null, UserHandle.of(space)));

		assertTrue(shadowOf(pending).isActivity());
		assertArrayEquals(intents, shadowOf(pending).getSavedIntents());
		// The pending intent's context belongs to the space, so the activities start as that user.
		assertEquals(UserHandle.of(space), shadowOf(pending).getSavedContext().getUser());
	}

	@Test
	public void anActivityIsStartedInASpace() throws Exception {
		Intent open = new Intent("com.example.OPEN");

		// The result 1 goes with starting the intent as an activity.
		assertEquals(1, (int) call(() -> host.binder.sendBroadcastInSpace(open, null, space)));

		assertEquals("com.example.OPEN", shadowOf(host.app).getNextStartedActivity().getAction());
	}

	@Test
	public void aBroadcastInAnAppControlledSpaceAlsoGoesToItsController() throws Exception {
		PackageInfo controller = new PackageInfo();
		controller.packageName = "com.example.controller";
		controller.applicationInfo = new ApplicationInfo();
		controller.applicationInfo.packageName = controller.packageName;
		controller.applicationInfo.uid = Process.SYSTEM_UID;
		shadowOf(host.app.getPackageManager()).installPackage(controller);
		// Naming a controller package makes the new space app-controlled by it.
		int controlled = call(() -> host.binder.resolveUser("Managed", 0, "com.example.controller", new byte[] { 1 }))
				.getIdentifier();

		call(() -> {
			host.binder.launchIntent(new Intent("com.example.PING"), controlled);
			host.binder.launchIntent(new Intent("com.example.PONG"), space);
			return null;
		});

		List<Intent> ping = host.broadcasts("com.example.PING");
		// PING in the controlled space goes out twice, the second copy addressed to the
		// controller. PONG in a plain space goes out once.
		assertEquals(2, ping.size());
		assertEquals("com.example.controller", ping.get(1).getPackage());
		assertEquals(1, host.broadcasts("com.example.PONG").size());
	}

	@Test
	public void enteringASpaceWithoutBluetoothTurnsItOffUntilLeft() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		call(() -> {
			host.binder.addPackage("ss_disallow_bluetooth", space);
			return null;
		});

		// isSpaceRunning switches into the space here. Entering turns Bluetooth off and posts one
		// notice in the space.
		call(() -> host.binder.isSpaceRunning(space));
		assertFalse(adapter.isEnabled());
		assertEquals(1, active(host.app.getPackageName(), space).size());

		// Leaving for the owner turns Bluetooth back on and removes the notice.
		call(() -> host.binder.isSpaceRunning(0));
		assertTrue(adapter.isEnabled());
		assertTrue(active(host.app.getPackageName(), space).isEmpty());
	}
}
