package com.lorvadex.android.ssm;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.UserHandle;

import com.lorvadex.android.ssm.service.RunningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test has a fresh service with sdk17 and one space named "Work", and uses the host's
 * WifiManager.
 */
@RunWith(RobolectricTestRunner.class)
public class NamedIpcWifiTest {

	private RunningService host;
	private UserHandle space;
	private WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		shadowOf(host.app.getPackageManager()).setSystemFeature("com.lorvadex.android.sdk17", true);
		space = call(() -> host.binder.getSpaceUser("Work", 0));
		wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
	}

	private void setWifiConfig(String ssid, String password) throws Exception {
		Bundle config = new Bundle();
		config.putString("ssid", ssid);
		config.putString("password", password);
		call(() -> {
			new SpacesManager(host.app).namedIpc.setWifiConfig(space, config);
			return null;
		});
	}

	private void clearWifiConfig(boolean deletePasswords) throws Exception {
		call(() -> {
			new SpacesManager(host.app).namedIpc.clearWifiConfig(space, deletePasswords);
			return null;
		});
	}

	private List<String> ssids() {
		List<String> ssids = new ArrayList<>();
		for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
			ssids.add(network.SSID);
		}
		return ssids;
	}

	@Test
	public void aSpacesNetworkIsSavedInTheHostsWifiAndClearedWithItsPassword() throws Exception {
		setWifiConfig("Office", "secret");

		WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
		// The SSID and the key are stored inside double quotes, as WifiConfiguration does for
		// plain strings.
		assertEquals("\"Office\"", saved.SSID);
		assertEquals("\"secret\"", saved.preSharedKey);
		assertTrue(shadowOf(wifi).isNetworkEnabled(saved.networkId));

		clearWifiConfig(true);
		assertTrue(ssids().isEmpty());
	}

	@Test
	public void clearingWithoutPasswordsOnlyForgetsWhichNetworksAreTheSpaces() throws Exception {
		setWifiConfig("Office", "secret");
		// With false, the network stays in the host's list and only stops belonging to the space.
		clearWifiConfig(false);
		assertTrue(ssids().contains("\"Office\""));

		// no longer the space's, the network outlives the space
		call(() -> host.binder.isSpaceHidden(space.getIdentifier()));
		assertTrue(ssids().contains("\"Office\""));
	}

	@Test
	public void aSpaceHasWifiOnFromCreationAndItsNetworksGoWithIt() throws Exception {
		SharedPreferences prefs = host.app.getSharedPreferences("spaces_wifi", Context.MODE_PRIVATE);
		String enabled = "user_" + space.getIdentifier() + "_wifi_enabled";
		// The flag is stored as on from creation, under a key built from the user id, for example
		// user_10_wifi_enabled for id 10.
		assertTrue(prefs.getBoolean(enabled, false));
		setWifiConfig("Office", "secret");

		// As the assertions below show, this call removes the space's networks and its wifi flag.
		call(() -> host.binder.isSpaceHidden(space.getIdentifier()));

		assertTrue(ssids().isEmpty());
		// The flag is removed, not set to false.
		assertFalse(prefs.contains(enabled));
	}
}
