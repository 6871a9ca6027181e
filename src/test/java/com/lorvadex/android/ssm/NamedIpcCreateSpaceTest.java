package com.lorvadex.android.ssm;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lorvadex.android.ssm.service.RunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamedIpcCreateSpaceTest {

	@Test
	public void aDescriptorWithAnOwnerCreatesASpaceThatIsProvisioned() throws Exception {
		RunningService host = new RunningService();
		shadowOf(host.app.getPackageManager()).setSystemFeature("com.lorvadex.android.sdk16", true);
		SpaceDescriptor descriptor = new SpaceDescriptor.Factory(host.app).build();
		descriptor.name = "Managed";
		// With an owner component set, creation also starts the provisioning service.
		descriptor.ownerComponent = new ComponentName("com.example.agent", "com.example.agent.Owner");

		// Called off the main thread, like the other client calls.
		SpaceInfo space = call(() -> new SpacesManager(host.app).namedIpc.createSpace(descriptor));

		assertEquals("Managed", space.name);
		assertTrue(space.isSpace());
		assertEquals(1, space.statusCode);
		assertTrue(host.startedServices().contains("com.lorvadex.android.agent.ProvisionSpaceService"));
	}
}
