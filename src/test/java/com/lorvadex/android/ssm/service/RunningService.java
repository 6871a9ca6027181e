package com.lorvadex.android.ssm.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The service as the host runs it: the host stand-ins installed, the service created and its
 * binder bound for clients, who call it from threads of their own.
 */
public final class RunningService {

	public final Application app = RuntimeEnvironment.getApplication();
	public final SpacesManagerService service;
	public final ISpacesManager binder;

	public RunningService() {
		// Host.install() runs before the service is built, so the service's creation already sees
		// what it installs.
		Host.install();
		service = Robolectric.buildService(SpacesManagerService.class).create().get();
		Intent bind = new Intent(ISpacesManager.class.getName()).setPackage(app.getPackageName());
		IBinder serviceBinder = service.onBind(bind);
		// Any bindService call with an equal intent now connects to this same binder, so code that
		// binds for itself reaches this service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SpacesManagerService.class), serviceBinder);
		// For a binder in the same process, asInterface hands back the stub itself, so calls run
		// on the caller's thread without parcelling.
		binder = ISpacesManager.Stub.asInterface(serviceBinder);
	}

	/**
	 * Runs a client's call on a thread of its own while the main looper turns, and hands back its
	 * result or what it threw.
	 */
	public static <T> T call(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		// The call runs on its own thread because the test thread owns the main looper and must
		// keep idling it while the call waits on main-looper work.
		new Thread(task).start();
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		while (!task.isDone()) {
			mainLooper.idle();
			// The one-millisecond sleep keeps the wait from spinning hard.
			Thread.sleep(1);
		}
		// This last idle runs anything the call posted just before it finished.
		mainLooper.idle();
		try {
			return task.get();
		} catch (ExecutionException e) {
			// Exceptions are unwrapped so tests can catch SecurityException and the like directly;
			// Errors stay wrapped in the ExecutionException.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}

	/** The broadcasts sent so far with the given action, newest last. */
	public List<Intent> broadcasts(String action) {
		List<Intent> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/** The class names of the services started so far. */
	public List<String> startedServices() {
		List<String> started = new ArrayList<>();
		// getNextStartedService consumes the queue, so each started service is listed only once
		// across calls.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			// A service started by action alone has no component, so its action is listed instead.
			started.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
		}
		return started;
	}

	/**
	 * Makes the binder's caller an app (uid 10050) that holds none of the spaces permissions and no
	 * authorized signature.
	 */
	public void callAsAnUnauthorizedApp() {
		callAsAnAppHolding();
	}

	/** As callAsAnUnauthorizedApp, with the given permissions granted to the app. */
	public void callAsAnAppHolding(String... permissions) {
		PackageInfo caller = new PackageInfo();
		caller.packageName = "com.example.caller";
		caller.applicationInfo = new ApplicationInfo();
		caller.applicationInfo.uid = 10050;
		caller.signatures = new Signature[] { new Signature("0102") };
		caller.requestedPermissions = permissions;
		// Flags line up index for index with the permissions; with none given, both arrays are
		// empty and the app holds nothing.
		caller.requestedPermissionsFlags = new int[permissions.length];
		Arrays.fill(caller.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		shadowOf(app.getPackageManager()).installPackage(caller);
		// The uid must map to the package, or a lookup of the caller's package from its uid finds
		// nothing.
		shadowOf(app.getPackageManager()).setPackagesForUid(10050, "com.example.caller");
		ShadowBinder.setCallingUid(10050);
	}
}
