package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.UserManager;

import com.lorvadex.android.ssm.SpaceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SpaceIconsTest {

	private RunningService host;
	private UserManager userManager;

	@Before
	public void setUp() {
		host = new RunningService();
		userManager = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
	}

	private static Bitmap solid(int color) {
		// An 8 by 8 ARGB_8888 bitmap gives back the exact colour from getPixel.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private void setIcon(int space, Bitmap icon) throws Exception {
		call(() -> {
			host.binder.setSpaceIcon(space, icon);
			return null;
		});
	}

	@Test
	public void aNewIconIsServedUnderANewUriAndAnnounced() throws Exception {
		int space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();

		setIcon(space, solid(Color.RED));
		Uri first = call(() -> host.binder.getSpaceUri(space));
		setIcon(space, solid(Color.BLUE));
		Uri second = call(() -> host.binder.getSpaceUri(space));

		// The path stays the same across icons; only the hash query parameter changes, which makes
		// the two uris differ.
		assertEquals("/spaces/" + space + "/icon", second.getPath());
		assertNotNull(first.getQueryParameter("hash"));
		assertNotEquals(first, second);
		try (InputStream in = host.app.getContentResolver().openInputStream(second)) {
			assertEquals(Color.BLUE, BitmapFactory.decodeStream(in).getPixel(0, 0));
		}
		assertEquals(Color.BLUE, call(() -> host.binder.getSpaceIcon(space)).getPixel(0, 0));
		// At least one announcement is expected per icon set; other changes to the space may add
		// more.
		assertTrue(host.broadcasts("com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED").size() >= 2);
	}

	@Test
	public void theOwnerAndEachNewSpaceGetADefaultIcon() throws Exception {
		int space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();

		assertNotNull(userManager.getUserIcon(0));
		assertNotNull(userManager.getUserIcon(space));
	}

	@Test
	public void aHiddenSpaceGetsNoIconAndANullIconIsRefused() throws Exception {
		int space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
		// User 11 is added straight to the user manager with these flags, not through the service.
		shadowOf(userManager).addUser(11, "Hidden", 0x30000000);

		setIcon(11, solid(Color.RED));
		assertNull(userManager.getUserIcon(11));
		assertNull(call(() -> host.binder.getSpaceUri(11)).getQueryParameter("hash"));
		try {
			// The NullPointerException reaches the test through call(), which unwraps it.
			setIcon(space, null);
			fail("a null icon was taken");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void aPrivateIconTintsItsTrayWithTheColourGivenOrTheDominantOne() throws Exception {
		Bitmap background = solid(Color.RED);
		// At density 1.0 the result is 70 px wide, and the pixel at (11, 11) is the one compared.
		int padding = (int) (11 * host.app.getResources().getDisplayMetrics().density);

		Bitmap plain = call(() -> host.binder.processIcon(background, Color.GREEN, false));
		Bitmap green = call(() -> host.binder.processIcon(background, Color.GREEN, true));
		// A colour of -1 means the dominant colour, since the result equals passing
		// getDominantColor explicitly.
		Bitmap dominant = call(() -> host.binder.processIcon(background, -1, true));
		Bitmap red = call(() -> host.binder.processIcon(background, SpaceUtils.getDominantColor(background), true));

		assertEquals((int) (70 * host.app.getResources().getDisplayMetrics().density), plain.getWidth());
		assertEquals(Color.RED, plain.getPixel(padding, padding));
		assertNotEquals(plain.getPixel(padding, padding), green.getPixel(padding, padding));
		assertNotEquals(green.getPixel(padding, padding), dominant.getPixel(padding, padding));
		assertTrue(dominant.sameAs(red));
	}
}
