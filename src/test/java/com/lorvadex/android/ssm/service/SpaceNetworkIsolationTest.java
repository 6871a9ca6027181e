package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host has no ConnectivityManager.setAllowedNetwork (a platform extra): SpacesAPNManager then
 * leaves the network as it is and requests none.
 */
@RunWith(RobolectricTestRunner.class)
public class SpaceNetworkIsolationTest {

	private RunningService host;
	private int space;
	private ConnectivityManager connectivity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		// Every test works on this one space, created fresh for each test.
		space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
		connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	private void setUserMode(int mode) throws Exception {
		call(() -> {
			host.binder.setUserMode(space, mode);
			return null;
		});
	}

	private void restrict(String key, boolean on) throws Exception {
		call(() -> {
			if (on) {
				host.binder.addPackage(key, space);
			} else {
				host.binder.hidePackage(key, space);
			}
			return null;
		});
	}

	@Test
	public void aNetworkTypeIsNotRequestedWithoutThePlatformsAllowedNetwork() throws Exception {
		setUserMode(ConnectivityManager.TYPE_MOBILE);
		// -1 clears the type set just before. Neither call may register a network callback on a
		// host without setAllowedNetwork.
		setUserMode(-1);

		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
	}

	@Test
	public void mobileOnlyRemembersTheSpacesNetworkTypeUntilCleared() throws Exception {
		restrict("ss_ensure_mobile_only", true);
		restrict("ss_ensure_private_apn_only", true);

		// The type is stored under a key per space id, so the owner's key 0 must stay absent.
		assertEquals(ConnectivityManager.TYPE_MOBILE, prefs.getInt("NETWORK_ISOLATION_KEY_" + space, -1));
		assertFalse(prefs.contains("NETWORK_ISOLATION_KEY_0"));
		// a restart requests the remembered type again, which the host also leaves alone
		Robolectric.buildService(SpacesManagerService.class).create();
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

		// The remembered type is removed only once both restrictions are off again.
		restrict("ss_ensure_private_apn_only", false);
		restrict("ss_ensure_mobile_only", false);
		assertFalse(prefs.contains("NETWORK_ISOLATION_KEY_" + space));
	}

	/** The platform's ConnectivityManager.setAllowedNetwork, which the host lacks. */
	public static void setAllowedNetwork(int netId, int userId, Context context) {
	}

	/**
	 * Points the manager's allowedNetworkMethod at the no-op method above, so the platform path
	 * runs. getMethod needs the exact (int, int, Context) signature.
	 */
	private void withAllowedNetwork() throws Exception {
		ReflectionHelpers.setField(ReflectionHelpers.getField(host.service, "spacesAPNManager"), "allowedNetworkMethod",
				getClass().getMethod("setAllowedNetwork", int.class, int.class, Context.class));
	}

	@Test
	public void privateApnOnlyKeepsOneNetworkRequestWhenItIsSetAgain() throws Exception {
		withAllowedNetwork();
		restrict("ss_ensure_private_apn_only", true);
		// Setting, clearing and setting again must leave exactly one callback. Clearing must
		// release the first request, or the second set adds another.
		restrict("ss_ensure_private_apn_only", false);
		restrict("ss_ensure_private_apn_only", true);

		assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
	}

	@Test
	public void aSpaceKeepsOneNetworkRequestHoweverOftenItsTypeIsSet() throws Exception {
		withAllowedNetwork();
		setUserMode(ConnectivityManager.TYPE_MOBILE);
		// Setting the same type twice must reuse the existing request.
		setUserMode(ConnectivityManager.TYPE_MOBILE);

		assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
	}
}
