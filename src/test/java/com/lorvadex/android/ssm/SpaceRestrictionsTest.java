package com.lorvadex.android.ssm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.lorvadex.android.ssm.host.LorvaDexService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.installer.SecurityServiceProxy;

/**
 * Tests register a fake "lorvadex" binder service. tearDown resets ServiceManager so none of them
 * carries into the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class SpaceRestrictionsTest {

	@After
	public void tearDown() {
		ShadowServiceManager.reset();
	}

	@Test
	public void deviceRestrictionsComeFromTheLorvaDexService() {
		// The second list given to LorvaDexService is the one getDeviceRestrictions returns.
		ShadowServiceManager.addBinderService("lorvadex", SecurityServiceProxy.class,
				new LorvaDexService(Collections.<String>emptyList(), Arrays.asList("no_camera")));

		assertEquals(Arrays.asList("no_camera"), SpaceRestrictions.getDeviceRestrictions());
		List<String> all = SpaceRestrictions.getAllRestrictions();
		// The full list holds space restrictions, platform ones such as no_sms, and the device's
		// no_camera.
		assertTrue(all.containsAll(Arrays.asList("no_sms", "no_camera", "ss_no_space_access")));
	}

	@Test
	public void deviceRestrictionsAreEmptyWithoutTheService() {
		// With the service unavailable, the result is an empty list rather than an exception.
		ShadowServiceManager.setServiceAvailability("lorvadex", false);
		assertTrue(SpaceRestrictions.getDeviceRestrictions().isEmpty());
	}

	@Test
	public void deviceRestrictionsAreEmptyWhenTheServiceFailsAsTheClassLoads() throws Exception {
		// Both methods throw, so every query the class makes as it loads fails.
		ShadowServiceManager.addBinderService("lorvadex", SecurityServiceProxy.class, new SecurityServiceProxy.Stub() {
			@Override
			public List<String> getSpaceRestrictions() throws RemoteException {
				throw new RemoteException("the service failed");
			}

			@Override
			public List<String> getUserRestrictions() throws RemoteException {
				throw new RemoteException("the service failed");
			}
		});
		// LorvaDexExtensions loaded anew, as in a process that has not loaded it yet
		ClassLoader process = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Every other class comes from the parent. Only LorvaDexExtensions gets fresh
				// static state, and its loading runs again against the failing service.
				if (!name.equals(LorvaDexExtensions.class.getName())) {
					return super.loadClass(name, resolve);
				}
				// The bytes are read through the parent but defined in this loader, so this class
				// is a separate copy from the test's own.
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};

		// The static getUserRestrictions is invoked on the fresh copy, and the failure at load
		// time shows up as an empty list.
		assertEquals(Collections.emptyList(),
				process.loadClass(LorvaDexExtensions.class.getName()).getMethod("getUserRestrictions").invoke(null));
	}

	@Test
	public void compositeRestrictionsExpandAndOthersStandForThemselves() {
		assertArrayEquals(new String[] { "ss_no_space_sharing_receive", "ss_no_space_sharing_send" },
				SpaceRestrictions.expandRestriction("ss_no_space_sharing"));
		// A composite expands into its parts in the order shown.
		assertArrayEquals(new String[] { "ss_disallow_adb", "no_debugging_features" },
				SpaceRestrictions.expandRestriction("ss_disallow_space_debug"));
		// A composite may expand to a single, different name.
		assertArrayEquals(new String[] { "no_uninstall_apps" },
				SpaceRestrictions.expandRestriction("ss_no_app_management"));
		// A restriction that is not a composite expands to itself.
		assertArrayEquals(new String[] { "no_sms" }, SpaceRestrictions.expandRestriction("no_sms"));
	}

	@Test
	public void onlySpaceSpecificRestrictionsAreKnown() {
		assertTrue(SpaceRestrictions.isKnownRestriction("ss_no_space_access"));
		// the host's platform has no space flag, so the platform-backed restrictions are unknown
		assertFalse(SpaceRestrictions.isKnownRestriction("ss_ensure_private_apn_only"));
		// no_sms is in getAllRestrictions, yet it is not a known restriction here.
		assertFalse(SpaceRestrictions.isKnownRestriction("no_sms"));
		assertFalse(SpaceRestrictions.isKnownRestriction("ss_unheard_of"));
	}
}
