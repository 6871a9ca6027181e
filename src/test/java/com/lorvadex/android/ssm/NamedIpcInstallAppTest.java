package com.lorvadex.android.ssm;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.lorvadex.android.ssm.service.RunningService;
import com.lorvadex.android.ssm.service.packageinstaller.SpacesPackageInstallService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.installer.AppInstaller;

@RunWith(RobolectricTestRunner.class)
public class NamedIpcInstallAppTest {

	/**
	 * Each APK gets one RESULT broadcast carrying its status and package name.
	 */
	private static final String RESULT = "com.lorvadex.android.intent.PACKAGE_INSTALL_RESULT";
	private static final String RESULT_STATUS = "com.lorvadex.android.intent.extra.PACKAGE_INSTALL_RESULT";
	private static final String RESULT_PACKAGE = "com.lorvadex.android.intent.extra.PACKAGE_NAME";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RunningService host;
	private PackageManager packageManager;

	@Before
	public void setUp() {
		host = new RunningService();
		packageManager = host.app.getPackageManager();
		shadowOf(packageManager).setSystemFeature("com.lorvadex.android.sdk16", true);
	}

	/** An APK of one launcher activity with an icon, built with aapt. */
	private File apk(String packageName, int versionCode) throws Exception {
		// A new folder per APK, so two APKs in one test never share files.
		File dir = folder.newFolder();
		File drawables = new File(dir, "res/drawable");
		drawables.mkdirs();
		Files.writeString(new File(drawables, "icon.xml").toPath(), "<shape xmlns:android="
				+ "\"http://schemas.android.com/apk/res/android\"><solid android:color=\"#ff0000\"/></shape>");
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\">"
				+ "<application android:label=\"Tiny\" android:icon=\"@drawable/icon\"><activity android:name=\".Main\">"
				+ "<intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
				+ "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
				+ "</application></manifest>");
		File apk = new File(dir, "app.apk");
		// Needs aapt on the PATH and framework-res.apk at this path; -I resolves the android:
		// attributes against it. A non-zero exit fails the test.
		Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-S", dir + "/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
				.inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return apk;
	}

	private static Intent installIntent(File... apks) {
		String[] paths = new String[apks.length];
		for (int i = 0; i < apks.length; i++) {
			paths[i] = apks[i].getPath();
		}
		return new Intent("com.lorvadex.android.intent.INSTALL_PACKAGES")
				.putExtra("com.lorvadex.android.intent.extra.PACKAGES_FILE_NAMES", paths);
	}

	/** Runs the installer service on the intent, as the host starts it, and hands back its results. */
	private List<Intent> runInstaller(Intent start) throws Exception {
		ServiceController<SpacesPackageInstallService> installer =
				Robolectric.buildService(SpacesPackageInstallService.class, start).create().startCommand(0, 1);
		call(() -> {
			// The installer runs on its own thread. Poll off the main thread up to 30 s for
			// stopSelf.
			for (long end = System.currentTimeMillis() + 30000; !shadowOf(installer.get()).isStoppedBySelf()
					&& System.currentTimeMillis() < end; ) {
				Thread.sleep(1);
			}
			return null;
		});
		// Checked again, because the loop also ends on timeout.
		assertTrue("the installer did not finish", shadowOf(installer.get()).isStoppedBySelf());
		// Destroying ends the installer's thread (see theInstallersThreadEndsWhenItIsDestroyed).
		installer.destroy();
		return host.broadcasts(RESULT);
	}

	@Test
	public void anApkIsInstalledInTheSpaceWithTheRestrictionAndVerifierRestored() throws Exception {
		File apk = apk("com.example.tiny", 2);
		SpacesManager client = new SpacesManager(host.app);
		call(() -> {
			// Afterwards the restriction is still set and package_verifier_enable reads "1", as
			// the last checks assert.
			client.addSpaceRestriction(UserManager.DISALLOW_INSTALL_APPS, UserHandle.SYSTEM);
			client.namedIpc.installApp(Uri.fromFile(apk), UserHandle.SYSTEM);
			return null;
		});
		// installApp only starts the installer service. Its intent is taken from the started
		// services and run here.
		Intent started = shadowOf(host.app).getAllStartedServices().stream().filter(intent -> new ComponentName(host.app,
				SpacesPackageInstallService.class).equals(intent.getComponent())).findFirst().get();

		Intent result = runInstaller(started).get(0);

		assertEquals(PackageInstaller.STATUS_SUCCESS, result.getIntExtra(RESULT_STATUS, -1));
		assertEquals("com.example.tiny", result.getStringExtra(RESULT_PACKAGE));
		assertEquals(2, packageManager.getPackageInfo("com.example.tiny", 0).versionCode);
		assertTrue(call(() -> host.binder.isPackageInSpace("com.example.tiny", 0)));
		// The shortcut carries the application label from the manifest.
		assertEquals("Tiny", host.broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").get(0)
				.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(host.app.getSystemService(UserManager.class)
				.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS, UserHandle.SYSTEM));
		assertEquals("1", Settings.Secure.getString(host.app.getContentResolver(), "package_verifier_enable"));
	}

	@Test
	public void aMissingOrUnparsableApkIsInvalid() throws Exception {
		File garbage = folder.newFile("garbage.apk");
		Files.writeString(garbage.toPath(), "no zip");

		// A missing file and a non-zip file each get their own STATUS_FAILURE_INVALID result; the
		// first does not stop the second.
		List<Intent> results = runInstaller(installIntent(new File(folder.getRoot(), "missing.apk"), garbage));

		assertEquals(2, results.size());
		for (Intent result : results) {
			assertEquals(PackageInstaller.STATUS_FAILURE_INVALID, result.getIntExtra(RESULT_STATUS, -1));
		}
	}

	@Test
	public void aNewerInstalledVersionIsKept() throws Exception {
		// Version 3 is installed first. The older version 2 still reports success, but version 3
		// stays.
		List<Intent> results = runInstaller(installIntent(apk("com.example.tiny", 3), apk("com.example.tiny", 2)));

		assertEquals(PackageInstaller.STATUS_SUCCESS, results.get(1).getIntExtra(RESULT_STATUS, -1));
		assertEquals(3, packageManager.getPackageInfo("com.example.tiny", 0).versionCode);
	}

	@Test
	public void theInstallersThreadEndsWhenItIsDestroyed() throws Exception {
		ServiceController<SpacesPackageInstallService> installer =
				Robolectric.buildService(SpacesPackageInstallService.class).create();
		// The worker thread behind mServiceLooper, read before destroy.
		Thread worker = ReflectionHelpers.<Looper>getField(installer.get(), "mServiceLooper").getThread();

		installer.destroy();
		// A bounded join, so a thread that never ends fails the assert instead of hanging the
		// test.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void aFailedCommitLeavesThePackageOutOfTheSpace() throws Exception {
		runInstaller(installIntent(apk("com.example.tiny", 1)));
		call(() -> {
			// The package is disabled in the space and installs are then restricted, so the
			// update's commit fails.
			host.binder.setPackageEnabled("com.example.tiny", false, 0);
			return null;
		});
		shadowOf(host.app.getSystemService(UserManager.class)).setUserRestriction(UserHandle.SYSTEM,
				UserManager.DISALLOW_INSTALL_APPS, true);
		File update = apk("com.example.tiny", 2);

		assertEquals(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
				(int) call(() -> new AppInstaller(host.app, packageManager, update.getPath()).install()));
		assertFalse(call(() -> host.binder.isPackageInSpace("com.example.tiny", 0)));
	}

	private void needsVerification(int id, String installer) {
		// without the platform's APK type: the host registers the manifest's receivers by their actions
		host.app.sendBroadcast(new Intent("com.lorvadex.android.intent.action.PACKAGE_NEEDS_VERIFICATION")
				.putExtra(PackageManager.EXTRA_VERIFICATION_ID, id)
				.putExtra(PackageManager.EXTRA_VERIFICATION_INSTALLER_PACKAGE, installer)
				.putExtra(PackageManager.EXTRA_VERIFICATION_PACKAGE_NAME, "com.example.tiny"));
	}

	@Test
	public void theVerifierAllowsOnlyAnInstallThisAppStarted() throws Exception {
		// Only id 7, from this app's own package, gets VERIFICATION_ALLOW. Id 8, from another
		// installer, gets 0.
		needsVerification(7, host.app.getPackageName());
		needsVerification(8, "com.example.store");
		// Idling the main looper delivers both broadcasts to the receivers.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PackageManager.VERIFICATION_ALLOW, shadowOf(packageManager).getVerificationResult(7));
		assertEquals(0, shadowOf(packageManager).getVerificationResult(8));
	}
}
