package com.lorvadex.android.ssm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.host.Host;
import com.lorvadex.android.ssm.service.SpacesManagerReceiver;
import com.lorvadex.android.ssm.service.SpacesManagerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the service in its host, Robolectric, as Android would, binds to it as a client and
 * prints what it answers. Run with: mvn -B -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class SpacesExample {

	public static void main(String[] args) {
		// Run the one test method through JUnit so that RobolectricTestRunner sets up the Android
		// environment; a plain call to start() would have none.
		Result result = new JUnitCore().run(Request.method(SpacesExample.class, "start"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when the test passed, after any failure traces have been
		// printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// the host's part: the stand-ins, then the application (Robolectric creates it) and the service
		Host.install();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<SpacesManagerService> controller = Robolectric.buildService(SpacesManagerService.class);
		SpacesManagerService service = controller.create().get();

		// the platform's SPACE_STARTED, which the receiver hands on as a start of the service
		new SpacesManagerReceiver().onReceive(app, new Intent("com.lorvadex.android.intent.action.SPACE_STARTED"));
		// The receiver only queues a start intent. The service sees it as onStartCommand only when
		// the controller delivers it here.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

		// a client's bind reaches the service's binder
		Intent bind = new Intent(ISpacesManager.class.getName()).setPackage(app.getPackageName());
		// Binds with this intent now connect to the service's binder, which is how SpacesManager
		// reaches it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SpacesManagerService.class), service.onBind(bind));
		// The same binder, called directly for the calls that do not go through SpacesManager.
		ISpacesManager binder = ISpacesManager.Stub.asInterface(service.onBind(bind));

		// clients call from a thread of their own; SpacesManager waits there for its connection
		Thread client = new Thread(() -> {
			try {
				System.out.println("owner space: " + new SpacesManager(app).getSpace(UserHandle.SYSTEM));
				System.out.println("spaces: " + binder.getSpaces());
				System.out.println("current space: " + binder.getCurrentUser());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		client.start();
		// Wait for the client, so its output is printed before the test returns.
		client.join();
	}
}
