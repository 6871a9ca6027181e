package com.lorvadex.android.ssm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SpacesProviderTest {

	/**
	 * Rows of the spaces table are addressed by appending their id to this URI.
	 */
	private static final Uri SPACES = Uri.parse("content://com.lorvadex.android.ssm.service.provider/spaces");

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void rowsAreInsertedQueriedUpdatedAndDeleted() {
		ContentValues values = new ContentValues();
		// The explicit _id comes back as the last segment of the row URI, so parseId gives 10.
		values.put("_id", 10);
		values.put("ssms_server_url", "https://ssms.example");
		Uri row = resolver.insert(SPACES, values);
		assertEquals(10, ContentUris.parseId(row));

		values.clear();
		values.put("provisioned", 1);
		// An update through the row URI with no selection touches only that row.
		assertEquals(1, resolver.update(row, values, null, null));

		try (Cursor cursor = resolver.query(row, new String[] { "provisioned", "ssms_server_url" }, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(0));
			assertEquals("https://ssms.example", cursor.getString(1));
		}

		assertEquals(1, resolver.delete(row, null, null));
		// A query of the whole table with no selection shows that the delete left no row behind.
		try (Cursor cursor = resolver.query(SPACES, null, null, null, null)) {
			assertEquals(0, cursor.getCount());
		}
	}

	@Test
	public void cachedIconIsServedAndDeleted() throws Exception {
		// Four bytes are enough to compare what is read back.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		// The icon of space 10 is read from space_icon10.png in the cache directory, so the id in
		// the file name must match the id in the URI.
		File iconFile = new File(context.getCacheDir(), "space_icon10.png");
		try (FileOutputStream out = new FileOutputStream(iconFile)) {
			out.write(png);
		}
		Uri icon = Uri.withAppendedPath(SPACES, "10/icon");

		assertEquals("image/png", resolver.getType(icon));
		try (InputStream in = resolver.openInputStream(icon)) {
			byte[] read = new byte[png.length];
			assertEquals(png.length, in.read(read));
			assertArrayEquals(png, read);
		}
		// Deleting the icon URI removes the cache file and counts as one deleted item.
		assertEquals(1, resolver.delete(icon, null, null));
		assertFalse(iconFile.exists());
	}

	@Test
	public void unknownUriAndBadModeAreRefused() throws Exception {
		try {
			// Two segments after spaces, other than <id>/icon, match no URI of the provider.
			resolver.query(Uri.withAppendedPath(SPACES, "x/y"), null, null, null, null);
			fail("unknown URI accepted");
		} catch (IllegalArgumentException expected) {
		}

		// The file exists, so the refusal comes from the mode "x" and not from a missing icon.
		new File(context.getCacheDir(), "space_icon11.png").createNewFile();
		try {
			resolver.openFileDescriptor(Uri.withAppendedPath(SPACES, "11/icon"), "x");
			fail("bad mode accepted");
		} catch (FileNotFoundException expected) {
		}
	}
}
