package com.lorvadex.android.ssm.service.provisioning;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.lorvadex.android.ssm.service.RunningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OneTimeSpaceInitTest {

	private static final String DELETED = "com.lorvadex.android.intent.EXTRA_USER_DATA_DELETED";
	private static final String BLOCK_LIST = "com.lorvadex.android.intent.EXTRA_BLOCK_ON_CREATE_APP_LIST";

	private RunningService host;
	private ComponentName initService;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		initService = new ComponentName(host.app, OneTimeSpaceInitService.class);
		// call runs the binder method on a worker thread and returns its result.
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
		host.startedServices();
	}

	/** This app's process as the platform runs it in the user. */
	private void runAs(int userId) {
		// The uid's user part decides which user the app sees itself in. The app id stays the
		// system uid.
		ShadowProcess.setUid(UserHandle.getUid(userId, Process.SYSTEM_UID));
	}

	/** Runs the init service as the platform does, on a worker thread. */
	private void init(Intent intent) throws Exception {
		OneTimeSpaceInitService service = Robolectric.buildService(OneTimeSpaceInitService.class, intent).create().get();
		call(() -> {
			service.onHandleIntent(intent);
			return null;
		});
	}

	private void boot() {
		// Boot in a space that has not been initialised starts the init service.
		new OneTimeSpaceInitStartupReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	private int initServiceState() {
		return host.app.getPackageManager().getComponentEnabledSetting(initService);
	}

	@Test
	public void aNewSpaceIsInitialisedOnItsFirstRun() throws Exception {
		runAs(space);
		boot();
		Intent start = shadowOf(host.app).getNextStartedService();
		assertEquals(initService, start.getComponent());

		init(start);

		// After init, the space is marked as set up, first-use hints are skipped and the service
		// disables itself.
		assertEquals(1, Settings.Secure.getIntForUser(host.app.getContentResolver(),
				Settings.Secure.USER_SETUP_COMPLETE, -1, space));
		assertEquals(1, Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.SKIP_FIRST_USE_HINTS, -1));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, initServiceState());
		assertFalse(PrefUtils.isFirstRun(host.app));
	}

	@Test
	public void initialisationRunsOnlyOnce() throws Exception {
		// One run is done, then the component is re-enabled by hand, so only the first-run flag
		// can stop a second run.
		init(new Intent().setComponent(initService));
		host.app.getPackageManager().setComponentEnabledSetting(initService,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		boot();
		// Boot starts nothing once the first run is recorded, even with the component enabled.
		assertNull(shadowOf(host.app).getNextStartedService());
		init(new Intent().setComponent(initService));
		// The second init returns early and leaves the component enabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, initServiceState());
	}

	@Test
	public void theAirlockHidesOtherSpacesPackages() throws Exception {
		shadowOf((UserManager) host.app.getSystemService(Context.USER_SERVICE)).addUser(99, "Airlock", 0x10000000);
		install("com.lorvadex.android.other");
		install("com.example.app");
		runAs(99);

		init(new Intent().setComponent(initService));

		// Only the other com.lorvadex package is hidden. An unrelated package and this app itself
		// stay visible.
		assertTrue(ActivityThread.getPackageManager().getApplicationHiddenSettingAsUser("com.lorvadex.android.other", 99));
		assertFalse(ActivityThread.getPackageManager().getApplicationHiddenSettingAsUser("com.example.app", 99));
		assertFalse(ActivityThread.getPackageManager().getApplicationHiddenSettingAsUser(host.app.getPackageName(), 99));
	}

	@Test
	public void aSwitchReportingTheSpacesDataDeletedRestartsItsInitialisation() throws Exception {
		// The component is disabled as after a finished init, so the last step shows the receiver
		// enabling it again.
		host.app.getPackageManager().setComponentEnabledSetting(initService,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		// This context reports the switched space as its user, as when the receiver runs inside
		// that space.
		Context inSpace = new ContextWrapper(host.app) {
			@Override
			public int getUserId() {
				return space;
			}
		};
		Intent switched = new Intent("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED")
				.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", space);

		// Without the data-deleted extra, a switch starts nothing.
		new SwitchSpaceReceiver().onReceive(inSpace, switched);
		assertNull(shadowOf(host.app).getNextStartedService());

		// as the service sends it where the config holds a block-on-create list
		switched.putExtra(DELETED, true).putExtra(BLOCK_LIST, new String[] { "com.example.blocked" });
		// Received in user 0, even a switch that reports deleted data starts nothing. Only the
		// switched space's own receiver acts on it.
		new SwitchSpaceReceiver().onReceive(host.app, switched);
		assertNull(shadowOf(host.app).getNextStartedService());

		new SwitchSpaceReceiver().onReceive(inSpace, switched);
		// The started service gets both extras, and the component is enabled again.
		Intent start = shadowOf(host.app).getNextStartedService();
		assertEquals(initService, start.getComponent());
		assertTrue(start.getBooleanExtra(DELETED, false));
		assertEquals(Arrays.asList("com.example.blocked"), Arrays.asList(start.getStringArrayExtra(BLOCK_LIST)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, initServiceState());
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(host.app.getPackageManager()).installPackage(info);
	}
}
