package com.lorvadex.android.ssm.service;

import static com.android.internal.widget.LockPatternUtils.StrongAuthTracker.SOME_AUTH_REQUIRED_AFTER_USER_REQUEST;
import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.trust.ITrustAgentService;
import android.service.trust.ITrustAgentServiceCallback;
import android.service.trust.TrustAgentService;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.service.trustagent.SpacesTrustAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SpaceLockAndBlockTest {

	private static final String UNBLOCK = "com.lorvadex.android.unblock";
	private static final String EXTRA_USER_HANDLE = "com.lorvadex.android.intent.EXTRA_USER_HANDLE";

	private RunningService host;
	private LockPatternUtils lock;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		lock = new LockPatternUtils(host.app);
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
	}

	private boolean lockedNow(int spaceId) {
		// This bit in the strong-auth flags means the user asked for the lock.
		return (lock.getStrongAuthForUser(spaceId) & SOME_AUTH_REQUIRED_AFTER_USER_REQUEST) != 0;
	}

	private void block(long ticks) throws Exception {
		call(() -> {
			host.binder.setQuota(ticks, space);
			return null;
		});
	}

	@Test
	public void theCurrentSpaceIsLockedNow() throws Exception {
		// The call is made for its effect on the space; its result is not used.
		call(() -> host.binder.isSpaceRunning(space));

		call(() -> {
			host.binder.resetSpace(space);
			return null;
		});

		assertTrue(lockedNow(space));
		assertFalse(call(() -> host.binder.isSpaceDefault(space)));
	}

	@Test
	public void anotherRunningSpaceIsLockedAtTheSwitchAndAStoppedOneIsLeftAlone() throws Exception {
		call(() -> {
			host.binder.resetSpace(space);
			return null;
		});
		assertTrue(call(() -> host.binder.isSpaceDefault(space)));
		assertFalse(lockedNow(space));

		call(() -> host.binder.isSpaceRunning(space));
		assertTrue(lockedNow(space));
		assertFalse(call(() -> host.binder.isSpaceDefault(space)));

		int stopped = call(() -> host.binder.getSpaceUser("Home", 0)).getIdentifier();
		// A user stopped directly in the activity manager is neither marked nor locked by a reset.
		ActivityManager.getService().stopUser(stopped, true, null);
		call(() -> {
			host.binder.resetSpace(stopped);
			return null;
		});
		assertFalse(call(() -> host.binder.isSpaceDefault(stopped)));
		assertFalse(lockedNow(stopped));
	}

	@Test
	public void anInsecureSpaceIsBlockedBehindATemporaryPasswordUntilUnblocked() throws Exception {
		call(() -> host.binder.isSpaceRunning(space));
		// Taken before the block, so the end must be at least 60000 ms later: for before = 1000,
		// end is at least 61000.
		long before = SystemClock.elapsedRealtime();

		block(60000);

		assertTrue(lock.isSecure(space));
		assertTrue(lock.getEnabledTrustAgents(space).contains(new ComponentName(host.app, SpacesTrustAgent.class)));
		long end = call(() -> host.binder.getSpaceTimestamp(space));
		assertTrue(end >= before + 60000);
		ScheduledAlarm alarm = shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The unblock alarm fires exactly at the block's end and names the space in its extra.
		assertEquals(end, alarm.getTriggerAtMs());
		assertEquals(space, shadowOf(alarm.operation).getSavedIntent().getIntExtra(EXTRA_USER_HANDLE, -1));
		assertTrue(lockedNow(space));

		// Quota -1 unblocks: the temporary lock goes, the timestamp reads -1 and the alarm is
		// cancelled.
		block(-1);

		assertFalse(lock.isSecure(space));
		assertEquals(-1L, (long) call(() -> host.binder.getSpaceTimestamp(space)));
		assertNull(shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
	}

	/** The spaces that the alarms now set unblock. */
	private Set<Integer> spacesWithUnblockAlarms() {
		Set<Integer> spaces = new HashSet<>();
		for (ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// An alarm without the extra shows up as -1.
			spaces.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra(EXTRA_USER_HANDLE, -1));
		}
		return spaces;
	}

	@Test
	public void eachBlockedSpaceHasAnUnblockAlarmOfItsOwn() throws Exception {
		int other = call(() -> host.binder.getSpaceUser("Home", 0)).getIdentifier();
		block(90000);
		call(() -> {
			host.binder.setQuota(5000, other);
			return null;
		});
		assertEquals(new HashSet<>(Arrays.asList(space, other)), spacesWithUnblockAlarms());

		// Unblocking one space cancels only its own alarm.
		block(-1);
		assertEquals(Collections.singleton(other), spacesWithUnblockAlarms());

		AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		// Idling delivers the broadcast that the alarm sends.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1L, (long) call(() -> host.binder.getSpaceTimestamp(other)));
	}

	@Test
	public void theUnblockBroadcastUnblocksItsSpaceAndIsIgnoredWithoutOne() throws Exception {
		// Quota 0 blocks with a timestamp of 0.
		block(0);
		assertEquals(0L, (long) call(() -> host.binder.getSpaceTimestamp(space)));

		// An unblock without a user handle is ignored.
		host.app.sendBroadcast(new Intent(UNBLOCK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0L, (long) call(() -> host.binder.getSpaceTimestamp(space)));
		assertTrue(lock.isSecure(space));

		host.app.sendBroadcast(new Intent(UNBLOCK).putExtra(EXTRA_USER_HANDLE, space));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1L, (long) call(() -> host.binder.getSpaceTimestamp(space)));
		assertFalse(lock.isSecure(space));
	}

	@Test
	public void aSpaceKeepsItsOwnLockThroughABlock() throws Exception {
		LockscreenCredential own = LockscreenCredential.createPassword("own-secret");
		lock.setLockCredential(own, LockscreenCredential.createNone(), space);

		block(0);
		block(-1);

		// Checked off the main thread through call(), as clients do.
		assertTrue(call(() -> lock.checkCredential(own, space, null)));
	}

	@Test
	public void theTrustAgentIsFoundByTheTrustManagerAndGrantsNoTrust() throws Exception {
		ResolveInfo found = host.app.getPackageManager().queryIntentServices(
				new Intent(TrustAgentService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		assertEquals(SpacesTrustAgent.class.getName(), found.serviceInfo.name);
		assertEquals(Manifest.permission.BIND_TRUST_AGENT, found.serviceInfo.permission);
		assertEquals(R.xml.spaces_trust_agent,
				found.serviceInfo.metaData.getInt(TrustAgentService.TRUST_AGENT_META_DATA));

		SpacesTrustAgent agent = Robolectric.buildService(SpacesTrustAgent.class).create().get();
		ITrustAgentService service = ITrustAgentService.Stub.asInterface(agent.onBind(new Intent()));
		List<String> calls = new ArrayList<>();
		// The proxy records every callback the agent makes, so any call besides revokeTrust fails
		// the test.
		service.setCallback((ITrustAgentServiceCallback) Proxy.newProxyInstance(
				ITrustAgentServiceCallback.class.getClassLoader(), new Class<?>[] { ITrustAgentServiceCallback.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				}));
		// Even a successful unlock attempt yields only a revocation.
		service.onUnlockAttempt(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Collections.singletonList("revokeTrust"), calls);
	}

	@Test
	public void theClientLocksAndReadsTheBlock() throws Exception {
		// The client reaches the service through the binder that RunningService registered for
		// binding.
		SpacesManager client = new SpacesManager(host.app);
		call(() -> {
			client.lockSpace(UserHandle.of(space));
			return null;
		});
		assertTrue(call(() -> client.isSpacePendingLock(UserHandle.of(space))));

		block(0);
		assertEquals(0L, (long) call(() -> client.getSpaceBlocked(UserHandle.of(space))));
	}
}
