package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lorvadex.android.ssm.SpacesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SpaceProvisioningJobsTest {

	private static final String PROVISION = "com.lorvadex.android.agent.ProvisionSpaceService";
	private static final String WIPE_COMPLETED = "com.lorvadex.android.intent.action.WIPE_USERDATA_COMPLETED";

	private RunningService host;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		space = createSpace("Work", 0);
		host.startedServices();
	}

	private int createSpace(String name, int flags) throws Exception {
		return call(() -> host.binder.getSpaceUser(name, flags)).getIdentifier();
	}

	private void removeData(int spaceId) throws Exception {
		call(() -> {
			host.binder.removeSpace(spaceId);
			return null;
		});
	}

	private boolean switchTo(int spaceId) throws Exception {
		return call(() -> host.binder.isSpaceRunning(spaceId));
	}

	/** The platform stops the space (the host's activity manager). */
	private void stop(int spaceId) throws Exception {
		// The service reacts to the stop on the main looper, hence the idle.
		ActivityManager.getService().stopUser(spaceId, true, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a wipe of the space was tried and fell back, logging that the platform has no wipeUserData. */
	private boolean wipeFellBack(int spaceId) {
		boolean tried = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpacesManagerService")) {
			tried |= item.msg.equals("Space " + spaceId + " is ready to be wiped.");
			if (tried && item.throwable instanceof NoSuchMethodException && item.msg.contains("wipeUserData")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void provisioningStartsTheAgentWithTheMessageAndRegistersTheOwner() throws Exception {
		call(() -> {
			// Each call starts the provisioning agent with its URI as data, in call order. The
			// owner call also registers the owner and locks ss_no_space_access for user 0.
			host.binder.setPackageSpace("lorvadex://provision?owner", 0);
			host.binder.setPackageSpace("lorvadex://provision?work", space);
			return null;
		});

		Intent owner = shadowOf(host.app).getNextStartedService();
		Intent work = shadowOf(host.app).getNextStartedService();
		assertEquals(PROVISION, owner.getComponent().getClassName());
		assertEquals("lorvadex://provision?owner", owner.getDataString());
		assertEquals(PROVISION, work.getComponent().getClassName());
		assertEquals("lorvadex://provision?work", work.getDataString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("owner_registered", false));
		assertTrue(call(() -> host.binder.isPackageLocked("ss_no_space_access", 0)));
	}

	@Test
	public void aRunningSpaceIsWipedWhereThePlatformCanAndAStoppedOneOnlyToldSo() throws Exception {
		// SDK 35's IUserManager has no wipeUserData (GAPS §5): the code logs its absence, no wipe runs
		removeData(space);
		assertTrue(wipeFellBack(space));
		// No wipe ran, so the space can still be entered.
		assertTrue(switchTo(space));

		// The space is left before it is stopped. Removal while stopped only shows the toast.
		switchTo(0);
		stop(space);
		removeData(space);
		assertTrue(ShadowToast.showedToast(host.app.getString(R.string.no_delete_user_data_while_stopped_support)));
	}

	@Test
	public void theOwnerAndManagedSpacesWithoutLeaveAreRefused() throws Exception {
		// The owner and the managed space refuse removal with SecurityException until
		// ss_ensure_allow_delete_user_data is added.
		int managed = createSpace("Corp", 0x80000000);
		for (int refused : new int[] { 0, managed }) {
			try {
				removeData(refused);
				fail("deleted the user data of " + refused);
			} catch (SecurityException expected) {
			}
		}

		call(() -> {
			host.binder.addPackage("ss_ensure_allow_delete_user_data", managed);
			return null;
		});
		removeData(managed);
		assertTrue(wipeFellBack(managed));
	}

	@Test
	public void aSecondWipeWhileOneRunsIsSkippedUntilTheWipeCompletes() throws Exception {
		stop(space);
		// what a successful wipeUserData leaves behind: the platform's extra is not on SDK 35
		ReflectionHelpers.<Set<Integer>>getField(host.service, "mSpacesDeletingUserDataList").add(space);

		// While the space is in the deleting list, a second removal shows no toast and entering is
		// refused.
		removeData(space);
		assertFalse(ShadowToast.showedToast(host.app.getString(R.string.no_delete_user_data_while_stopped_support)));
		assertFalse(switchTo(space));

		// The completion broadcast takes the space off the list, so it can be entered again.
		host.app.sendBroadcast(new Intent(WIPE_COMPLETED).putExtra(Intent.EXTRA_USER_HANDLE, space));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(switchTo(space));
		// the shipped config asks for no re-provisioning: the switch reports no deleted data
		List<Intent> switches = host.broadcasts("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED");
		Intent switched = switches.get(switches.size() - 1);
		assertEquals(space, switched.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1));
		assertFalse(switched.hasExtra("com.lorvadex.android.intent.EXTRA_USER_DATA_DELETED"));
	}

	@Test
	public void autoCleanStartsTheHandlerOnEntryAndWipesTheSpaceInTheBackground() throws Exception {
		call(() -> {
			host.binder.addPackage("ss_ensure_space_auto_clean", space);
			return null;
		});
		// On entry, the handler service must be started within two seconds.
		switchTo(space);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(host.startedServices().contains(SpacesActionHandlerService.class.getName()));

		Robolectric.buildService(SpacesActionHandlerService.class).create();
		// No wipe is tried while the space is entered. It runs only after switching away.
		assertFalse(wipeFellBack(space));
		switchTo(0);

		assertTrue(wipeFellBack(space));
	}

	@Test
	public void anActiveAdminCanBeMadeDeviceOwner() throws Exception {
		DevicePolicyManager policy = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName("com.example.admin", "com.example.admin.AdminReceiver");

		// isPackageHidden takes the flattened component and turns true once linkSpaces has
		// activated the admin.
		assertFalse(call(() -> host.binder.isPackageHidden(admin.flattenToString())));

		call(() -> {
			host.binder.linkSpaces(admin.getPackageName(), admin.getClassName());
			return null;
		});
		assertTrue(policy.isAdminActive(admin));
		assertTrue(call(() -> host.binder.isPackageHidden(admin.flattenToString())));
		// linkSpaces also makes the admin's package the device owner.
		assertEquals("com.example.admin", policy.getDeviceOwner());
	}

	@Test
	public void setupSettingsAreWrittenForTheCallingUser() throws Exception {
		call(() -> {
			host.binder.setNotificationsEnabled(true);
			host.binder.setSpaceLockEnabled(true);
			return null;
		});
		// These two calls write skip_first_use_hints and USER_SETUP_COMPLETE, the latter for user
		// 0.
		assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(), "skip_first_use_hints", -1));
		assertEquals(1, Settings.Secure.getIntForUser(host.app.getContentResolver(),
				Settings.Secure.USER_SETUP_COMPLETE, -1, 0));

		call(() -> {
			// The setting is written back as 0 for the same user.
			new SpacesManager(host.app).setUserSetupComplete(false);
			return null;
		});
		assertEquals(0, Settings.Secure.getIntForUser(host.app.getContentResolver(),
				Settings.Secure.USER_SETUP_COMPLETE, -1, 0));
	}
}
