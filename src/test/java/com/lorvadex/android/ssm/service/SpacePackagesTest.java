package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;

import com.lorvadex.android.ssm.SpacePackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SpacePackagesTest {

	private RunningService host;
	private UserManager userManager;
	private PackageManager packageManager;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		userManager = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
		packageManager = host.app.getPackageManager();
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
	}

	private void install(String packageName) {
		install(packageName, 10050);
	}

	private void install(String packageName, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		shadowOf(packageManager).installPackage(info);
	}

	private void enable(String packageName, boolean enabled, int spaceId) throws Exception {
		call(() -> {
			host.binder.setPackageEnabled(packageName, enabled, spaceId);
			return null;
		});
	}

	private boolean inSpace(String packageName, int spaceId) throws Exception {
		return call(() -> host.binder.isPackageInSpace(packageName, spaceId));
	}

	/** The packages a space lists, each marked " hidden" where the listing says so. */
	private List<String> listed(boolean includeUninstalled, int spaceId) throws Exception {
		List<String> listed = new ArrayList<>();
		for (SpacePackageInfo info : call(() -> host.binder.getSpacePackageInfos(includeUninstalled, spaceId))) {
			// This parses SpacePackageInfo.toString and depends on "mPackageName=...,
			// mFlags=<digits>" appearing in that order. The FLAG_SYSTEM bit is what marks an entry
			// hidden.
			Matcher fields = Pattern.compile("mPackageName=(.*), mFlags=(\\d+)").matcher(info.toString());
			assertTrue(fields.find());
			listed.add(fields.group(1)
					+ ((Integer.parseInt(fields.group(2)) & ApplicationInfo.FLAG_SYSTEM) != 0 ? " hidden" : ""));
		}
		return listed;
	}

	@Test
	public void aPackageEnabledInASpaceIsInstalledThereAndDisabledIsHidden() throws Exception {
		install("com.example.app");
		assertFalse(inSpace("com.example.app", space));

		enable("com.example.app", true, space);
		assertTrue(inSpace("com.example.app", space));
		// Enabling in a space leaves the owner's copy in place.
		assertTrue(inSpace("com.example.app", 0));

		enable("com.example.app", false, space);
		assertFalse(inSpace("com.example.app", space));
		// Disabling hides the package in the space rather than uninstalling it.
		assertTrue(ActivityThread.getPackageManager().getApplicationHiddenSettingAsUser("com.example.app", space));
	}

	@Test
	public void aVisibleSpaceDoesNotListPackagesOnlyHiddenSpacesHave() throws Exception {
		// User 11, named Hidden, is the hidden space of this test.
		shadowOf(userManager).addUser(11, "Hidden", 0x30000000);
		install("com.example.app");
		install("com.example.secret");
		enable("com.example.app", true, space);
		// secret is turned off for the owner and on only in the hidden space.
		enable("com.example.secret", false, 0);
		enable("com.example.secret", true, 11);

		// Work lists only its enabled package unless uninstalled packages are asked for. Even then
		// secret is left out, because only a hidden space has it.
		assertEquals(Arrays.asList("com.example.app"), listed(false, space));
		List<String> withUninstalled = listed(true, space);
		assertTrue(withUninstalled.contains("com.example.app"));
		// This app is listed but marked hidden.
		assertTrue(withUninstalled.contains(host.app.getPackageName() + " hidden"));
		assertFalse(withUninstalled.contains("com.example.secret hidden"));
		assertTrue(listed(true, 11).contains("com.example.secret"));
	}

	@Test
	public void aPackageInNoSpaceIsListedHidden() throws Exception {
		install("com.example.none");
		// A package off in the owner and in no space is still listed, marked hidden, when
		// uninstalled packages are included.
		enable("com.example.none", false, 0);

		assertTrue(listed(true, space).contains("com.example.none hidden"));
	}

	@Test
	public void clearingAPackageRemovesItForAllUsers() throws Exception {
		install("com.example.app");
		enable("com.example.app", true, space);

		call(() -> {
			// The package is removed for every user and from the package manager, not just in one
			// space.
			host.binder.clearPackageData("com.example.app");
			return null;
		});

		assertFalse(inSpace("com.example.app", 0));
		assertFalse(inSpace("com.example.app", space));
		try {
			packageManager.getPackageInfo("com.example.app", 0);
			fail("the package is still installed");
		} catch (PackageManager.NameNotFoundException expected) {
		}
	}

	@Test
	public void theShortcutsOfASpaceAreTheLauncherActivitiesOfItsPackages() throws Exception {
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
		ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
		for (ComponentName activity : new ComponentName[] { app, other }) {
			shadowOf(packageManager).addActivityIfNotPresent(activity);
			shadowOf(packageManager).addIntentFilterForActivity(activity, launcher);
		}
		// Both packages have launcher activities, but only the one enabled in the space is
		// returned.
		enable("com.example.app", true, space);

		List<ResolveInfo> shortcuts = call(() -> host.binder.queryIntents(space));

		assertEquals(1, shortcuts.size());
		assertEquals(app, shortcuts.get(0).getComponentInfo().getComponentName());
	}

	@Test
	public void aPreferredActivityIsSetForASpaceOnly() throws Exception {
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");

		// The preferred activity is set for the space and found there for a matching https view.
		assertTrue(call(() -> host.binder.matchesFilter(web, browser, space)));
		assertEquals(browser, ActivityThread.getPackageManager().findPersistentPreferredActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), space)
				.getComponentInfo().getComponentName());

		try {
			// User 42 is no space, so the call must throw.
			call(() -> host.binder.matchesFilter(web, browser, 42));
			fail("set a preferred activity for a user that is no space");
		} catch (RuntimeException expected) {
		}
	}

	/** Gives the device's airlock list these packages (it ships empty: device configuration). */
	private void airlockList(String... packageNames) {
		Resources shipped = host.service.getResources();
		// Every other id falls through to the shipped resources. setImpl makes those lookups work.
		Resources configured = new Resources(shipped.getClass().getClassLoader()) {
			@Override
			public String[] getStringArray(int id) {
				return id == R.array.ss_airlock_package_disable_list ? packageNames : super.getStringArray(id);
			}
		};
		configured.setImpl(shipped.getImpl());
		// The service reads resources from its base context, so the replacement goes into that
		// field.
		ReflectionHelpers.setField(host.service.getBaseContext(), "mResources", configured);
	}

	@Test
	public void theAirlockSpaceLosesThePackagesOfItsList() throws Exception {
		install("com.example.camera");
		install("com.example.mail");
		IPackageManager packages = ActivityThread.getPackageManager();
		// Both packages exist for user 99 before the broadcast, so only the listed one should go.
		packages.installExistingPackageAsUser("com.example.camera", 99, 0, 0, null);
		packages.installExistingPackageAsUser("com.example.mail", 99, 0, 0, null);
		airlockList("com.example.camera");

		// On the added-user broadcast for 99, the service removes the listed packages from that
		// user. The owner keeps its copy.
		host.app.sendBroadcast(new Intent(Intent.ACTION_USER_ADDED).putExtra(Intent.EXTRA_USER_HANDLE, 99));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(packages.isPackageAvailable("com.example.camera", 99));
		assertTrue(packages.isPackageAvailable("com.example.mail", 99));
		assertTrue(packages.isPackageAvailable("com.example.camera", 0));
	}

	@Test
	public void aPackageNeedingAMissingFeatureIsReportedWithTheDialogTexts() throws Exception {
		install("com.example.plain");
		// 0 means no required feature is missing. The NFC package below gives 1 while the feature
		// is absent.
		assertEquals(0, (int) call(() -> host.binder.getSpaceIdForName("com.example.plain")));

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.nfc";
		info.applicationInfo = new ApplicationInfo();
		info.reqFeatures = new FeatureInfo[] { feature(PackageManager.FEATURE_NFC) };
		shadowOf(packageManager).installPackage(info);

		assertEquals(1, (int) call(() -> host.binder.getSpaceIdForName("com.example.nfc")));
		// The missing-feature dialog texts come back from getSettings.
		Bundle dialog = call(() -> host.binder.getSettings());
		assertEquals("Exit", dialog.getString("dialog_key_positive"));
		assertEquals("This device is missing features that spaces need.", dialog.getString("dialog_key_message"));

		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Once the feature is present the answer is 0 again, so each call checks the features
		// afresh.
		assertEquals(0, (int) call(() -> host.binder.getSpaceIdForName("com.example.nfc")));
	}

	private static FeatureInfo feature(String name) {
		FeatureInfo feature = new FeatureInfo();
		feature.name = name;
		return feature;
	}

	@Test
	public void packageBroadcastsAreSentOnAsSpacesActions() throws Exception {
		// The platform's package broadcasts are resent under the service's own actions, carrying
		// the package name and the user handle.
		for (String action : new String[] { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED }) {
			host.app.sendBroadcast(new Intent(action, Uri.fromParts("package", "com.example.app", null))
					.putExtra(Intent.EXTRA_USER_HANDLE, space));
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("com.example.app", host.broadcasts("com.lorvadex.android.intent.action.ACTION_PACKAGE_ADDED")
				.get(0).getStringExtra("com.lorvadex.android.intent.EXTRA_PACKAGE_NAME"));
		assertEquals(space, host.broadcasts("com.lorvadex.android.intent.action.ACTION_PACKAGE_REMOVED")
				.get(0).getIntExtra(Intent.EXTRA_USER_HANDLE, -1));
	}

	@Test
	public void removingNotReplacingAControllerPackageRemovesItsSpaces() throws Exception {
		install("com.example.controller", Process.SYSTEM_UID);
		int controlled = call(() -> host.binder.resolveUser("Controlled", 0, "com.example.controller", null))
				.getIdentifier();
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.fromParts("package", "com.example.controller", null)).putExtra(Intent.EXTRA_USER_HANDLE, 0);

		// A removal that is replacing the package keeps the controlled space.
		host.app.sendBroadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(userManager.getUserInfo(controlled));

		host.app.sendBroadcast(removed);
		shadowOf(Looper.getMainLooper()).idle();
		// A plain removal deletes the controller's space and leaves other spaces alone.
		assertNull(userManager.getUserInfo(controlled));
		assertNotNull(userManager.getUserInfo(space));
	}
}
