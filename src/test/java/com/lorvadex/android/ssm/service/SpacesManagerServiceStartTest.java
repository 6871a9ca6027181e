package com.lorvadex.android.ssm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IActivityManager;
import android.app.IApplicationThread;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.host.ActivityManagerPlatform;
import com.lorvadex.android.ssm.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Builds SpacesManagerService directly, rather than through RunningService, to check start-up,
 * binding and the owner-only receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SpacesManagerServiceStartTest {

	private static final String SPACE_STARTED = "com.lorvadex.android.intent.action.SPACE_STARTED";

	private Application app;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void startsAndAnswersABoundClient() throws Exception {
		UserManager userManager = (UserManager) app.getSystemService(Context.USER_SERVICE);
		// The restriction is set before the service is created, and the service must report it
		// afterwards.
		shadowOf(userManager).setUserRestriction(UserHandle.SYSTEM, "no_config_wifi", true);

		SpacesManagerService service = Robolectric.buildService(SpacesManagerService.class).create().get();

		assertTrue(service.hasSpaceRestriction("no_config_wifi", 0));
		assertNotNull(userManager.getUserIcon(0));
		Intent started = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> SPACE_STARTED.equals(i.getAction())).findFirst().get();
		assertEquals(0, started.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1));

		Intent bind = new Intent(ISpacesManager.class.getName()).setPackage(app.getPackageName());
		// The bind intent resolves to the service's own binder, so the client reaches it without a
		// platform bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SpacesManagerService.class), service.onBind(bind));
		// The client runs on its own thread with a 10 s cap, so a client that waits on the bind
		// cannot hang the test.
		FutureTask<SpaceInfo> call = new FutureTask<>(() -> new SpacesManager(app).getSpace(UserHandle.SYSTEM));
		new Thread(call).start();
		assertEquals(0, call.get(10, TimeUnit.SECONDS).id);
	}

	/** Refuses each bind in the form SpacesManager calls, as the platform does a denied permission. */
	public static class RefusingActivityManager extends IActivityManager.Default {
		public int bindService(IApplicationThread caller, IBinder token, Intent service, String resolvedType,
				IServiceConnection connection, int flags, String callingPackage, int userId) {
			return -1;
		}
	}

	@Test
	public void aBindTheActivityManagerRefusesFailsWithoutTheCompatLibrary() throws Exception {
		SpacesManager client = new SpacesManager(app);
		// a device without libspacescompat.jar: the client binds through the activity manager
		ReflectionHelpers.setStaticField(SpacesManager.class, "compatClass", null);
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(ActivityManagerPlatform.class, "current"),
				"service", new RefusingActivityManager());

		FutureTask<SpaceInfo> call = new FutureTask<>(() -> client.getSpace(UserHandle.SYSTEM));
		new Thread(call).start();
		// A refused bind makes getSpace answer null rather than throw.
		assertNull(call.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void receiverForwardsSpaceStartedOnlyInTheOwner() {
		new SpacesManagerReceiver().onReceive(app, new Intent(SPACE_STARTED));
		assertEquals(SpacesManagerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Same app id in user 10. Outside the owner, the receiver must start nothing.
		ShadowProcess.setUid(UserHandle.getUid(10, Process.SYSTEM_UID));
		new SpacesManagerReceiver().onReceive(app, new Intent(SPACE_STARTED));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aCopyStartedInAnotherUserStops() {
		ShadowProcess.setUid(UserHandle.getUid(10, Process.SYSTEM_UID));
		// create() is not called. START_NOT_STICKY keeps the platform from restarting the copy in
		// that user.
		SpacesManagerService copy = Robolectric.buildService(SpacesManagerService.class).get();
		assertEquals(Service.START_NOT_STICKY, copy.onStartCommand(new Intent(), 0, 1));
		assertTrue(shadowOf(copy).isStoppedBySelf());
	}
}
