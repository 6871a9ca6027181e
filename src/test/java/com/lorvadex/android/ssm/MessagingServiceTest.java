package com.lorvadex.android.ssm;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvadex.android.sscm.Sscm;
import com.lorvadex.android.ssm.host.Host;
import com.lorvadex.android.ssm.service.RunningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

	private RunningService host;

	@Before
	public void setUp() {
		host = new RunningService();
	}

	@Test
	public void forcedConnectionsReachTheMessagingService() throws Exception {
		shadowOf(host.app.getPackageManager()).setSystemFeature("com.lorvadex.android.sdk17", true);

		// Sscm refuses the main thread (see the last test), so the client call goes through call.
		call(() -> {
			new SpacesManager(host.app).namedIpc.forceSscmConnection(10, new String[] { "mail", "chat" });
			return null;
		});

		// Each forced connection is recorded as the user, a colon, and the names joined by commas.
		assertEquals(Arrays.asList("10:mail,chat"), Host.sscm.forcedConnections);
	}

	@Test
	public void eachSwitchUploadsTheSpacesEntryCount() throws Exception {
		int space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();

		call(() -> host.binder.isSpaceRunning(space));
		// The upload is asynchronous. Idle the main looper and poll up to 500 times 10 ms, about 5
		// s, for the first event.
		for (int i = 0; i < 500 && Host.sscm.analytics.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertEquals(1, Host.sscm.analytics.get(0).getInt("spaceEntryCount"));
	}

	@Test
	public void theMessagingServiceIsNotCalledFromTheMainThread() throws Exception {
		try {
			// Under Robolectric the test thread is the main thread.
			Sscm.getInstance(host.app).forceConnections(10, new String[] { "mail" });
			fail("called from the main thread");
		} catch (IllegalStateException expected) {
		}
	}
}
