package com.lorvadex.android.ssm;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.UserHandle;

import com.lorvadex.android.ssm.namedipc.SpacesNamedIpcData;
import com.lorvadex.android.ssm.service.RunningService;
import com.lorvadex.android.ssm.service.SpacesManagerService;
import com.lorvadex.android.ssm.service.deviceinfo.DeviceInfoChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Each test starts a fresh service with the sdk16 and sdk17 features and one space named "Work". A
 * test that needs more features adds them before its first call.
 */
@RunWith(RobolectricTestRunner.class)
public class NamedIpcJobsTest {

	private RunningService host;
	private ShadowPackageManager features;
	private int space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		features = shadowOf(host.app.getPackageManager());
		feature("com.lorvadex.android.sdk16");
		feature("com.lorvadex.android.sdk17");
		// This is the space's user id. Camera calls take it as UserHandle.of(space); password
		// recovery calls take it as a plain int.
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
	}

	/** A system feature of the device, as hasSystemFeature and getSystemAvailableFeatures both tell it. */
	private void feature(String name) {
		features.setSystemFeature(name, true);
	}

	private SpacesManager client() {
		return new SpacesManager(host.app);
	}

	@Test
	public void aSpaceCameraModeIsStoredAndModeTwoDisablesTheCameraDeviceWide() throws Exception {
		// Without this feature, mode 2 is dropped, as the next test shows.
		feature("com.lorvadex.android.feature.device_camera");
		call(() -> {
			client().namedIpc.setCameraMode(UserHandle.of(space), 2);
			return null;
		});

		assertEquals(2, (int) call(() -> client().namedIpc.getCameraMode(UserHandle.of(space))));
		// The mode is kept per space, so the system user still reads 0.
		assertEquals(0, (int) call(() -> client().namedIpc.getCameraMode(UserHandle.SYSTEM)));
		assertTrue(call(() -> client().namedIpc.isDeviceWideCameraDisabled()));
	}

	@Test
	public void cameraModeTwoIsIgnoredWithoutTheDeviceCameraFeature() throws Exception {
		call(() -> {
			client().namedIpc.setCameraMode(UserHandle.of(space), 2);
			return null;
		});

		// Mode 2 is not stored at all, so the space reads 0 rather than keeping an unused 2.
		assertEquals(0, (int) call(() -> client().namedIpc.getCameraMode(UserHandle.of(space))));
		assertFalse(call(() -> client().namedIpc.isDeviceWideCameraDisabled()));
	}

	@Test
	public void aMaskedFeatureIsHiddenUntilTheFeaturesAreReset() throws Exception {
		feature("android.hardware.camera");
		call(() -> {
			client().namedIpc.maskSystemFeature("android.hardware.camera");
			return null;
		});

		assertFalse(call(() -> client().namedIpc.hasSystemFeature("android.hardware.camera")));
		// Masking removes only the named feature from the list, and sdk17 is still reported.
		assertFalse(names(call(() -> client().namedIpc.getSystemAvailableFeatures())).contains("android.hardware.camera"));
		assertTrue(names(call(() -> client().namedIpc.getSystemAvailableFeatures())).contains("com.lorvadex.android.sdk17"));

		call(() -> {
			client().namedIpc.resetSystemFeatures();
			return null;
		});
		assertTrue(call(() -> client().namedIpc.hasSystemFeature("android.hardware.camera")));
		// Resetting brings back the device's own features, so the camera is listed again.
		assertTrue(names(call(() -> client().namedIpc.getSystemAvailableFeatures())).contains("android.hardware.camera"));
		// a feature the device lacks is not reported, masked or not
		assertFalse(call(() -> client().namedIpc.hasSystemFeature("android.hardware.nfc")));
	}

	private static List<String> names(FeatureInfo[] infos) {
		List<String> names = new ArrayList<>();
		for (FeatureInfo info : infos) {
			names.add(info.name);
		}
		return names;
	}

	@Test
	public void passwordRecoveryIsOnByDefaultAndASettingSurvivesARestart() throws Exception {
		// This second space never gets a setting, so it shows the default is on.
		int other = call(() -> host.binder.getSpaceUser("Home", 0)).getIdentifier();
		call(() -> {
			client().namedIpc.setSpacePasswordRecovery(space, false);
			// Here 999 is no space that was created. The set is not honoured, and the query below
			// reads false even though a real space defaults to true.
			client().namedIpc.setSpacePasswordRecovery(999, true);
			return null;
		});

		assertFalse(call(() -> client().namedIpc.isSpacePasswordRecoveryEnabled(space)));
		assertTrue(call(() -> client().namedIpc.isSpacePasswordRecoveryEnabled(other)));
		assertFalse(call(() -> client().namedIpc.isSpacePasswordRecoveryEnabled(999)));

		// A newly created service must read back what the first one stored.
		SpacesManagerService restarted = Robolectric.buildService(SpacesManagerService.class).create().get();
		assertFalse(restarted.isSpacePasswordRecoveryEnabled(space));
		assertTrue(restarted.isSpacePasswordRecoveryEnabled(other));
	}

	@Test
	public void deviceInfoReportsTheChecksOfThisMachine() throws Exception {
		// The device info calls need this feature. Without it the client refuses them, as a later
		// test shows.
		feature("com.lorvadex.android.platform.full");

		Map<String, String> quick = call(() -> client().namedIpc.getQuickDeviceInfo());
		Map<String, String> full = call(() -> client().namedIpc.getFullDeviceInfo());

		assertEquals(new TreeSet<>(Arrays.asList("deviceIsEncrypted", "enrolledFingerprints", "hasBannedFiles",
				"hasFingerprintHardware", "hasIllegalAccess", "hasSUInPath", "selinuxEnforced")), new TreeSet<>(quick.keySet()));
		// The full report holds every quick entry with the same value, plus extra keys.
		assertTrue(full.entrySet().containsAll(quick.entrySet()));
		assertTrue(full.containsKey("hasAccessibleListeningPort"));
		// The host enforces no SELinux policy, has no fingerprint reader and no Android partitions.
		assertEquals("false", quick.get("selinuxEnforced"));
		assertEquals("false", quick.get("hasFingerprintHardware"));
		assertEquals("true", quick.get("hasIllegalAccess"));
	}

	@Test
	public void aUdpSocketOnLoopbackOnlyIsNoAccessiblePort() throws Exception {
		File udp = File.createTempFile("udp", null);
		udp.deleteOnExit();
		Files.writeString(udp.toPath(), "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n"
				+ "   1: 0100007F:0035 00000000:0000 07 00000000:00000000 00:00000000 00000000  1000        0 4242\n");

		// hasAccessiblePort is called by reflection, with the file path and the two flags as
		// given.
		assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(new DeviceInfoChecker(host.app), "hasAccessiblePort",
				ClassParameter.from(String.class, udp.getPath()), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, true)));
	}

	@Test
	public void aMethodTheDeviceLacksAFeatureForIsRefusedBeforeAnyCall() throws Exception {
		// The count must not change by the end, which shows both refusals happen before any
		// service connection is made and released.
		int connections = shadowOf(host.app).getUnboundServiceConnections().size();
		try {
			// setUp gives no com.lorvadex.android.platform.full feature, so this call is refused.
			call(() -> client().namedIpc.getQuickDeviceInfo());
			fail("called without full platform integration");
		} catch (UnsupportedOperationException expected) {
		}
		// getCameraMode works in setUp's state, so withdrawing sdk17 alone is what makes it
		// refused.
		features.setSystemFeature("com.lorvadex.android.sdk17", false);
		try {
			call(() -> client().namedIpc.getCameraMode(UserHandle.of(space)));
			fail("called without SDK 17");
		} catch (UnsupportedOperationException expected) {
		}
		assertEquals(connections, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void anUnknownMethodNameIsRefused() throws Exception {
		IBinder service = host.binder.asBinder();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// The raw parcel is built as interface token, then the int 1, then the SpacesNamedIpcData
		// for an unknown name.
		data.writeInterfaceToken(service.getInterfaceDescriptor());
		data.writeInt(1);
		new SpacesNamedIpcData("noSuchMethod").writeToParcel(data, 0);
		try {
			call(() -> {
				// readException rethrows the service's error here, and that is where the
				// IllegalArgumentException comes out.
				service.transact(0xFFFFFE, data, reply, 0);
				reply.readException();
				return null;
			});
			fail("an unknown method was run");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aCallerWithoutThePermissionIsRefused() throws Exception {
		host.callAsAnUnauthorizedApp();
		try {
			call(() -> client().namedIpc.isSpacePasswordRecoveryEnabled(space));
			fail("an unauthorized caller was answered");
		} catch (SecurityException expected) {
		}
	}
}
