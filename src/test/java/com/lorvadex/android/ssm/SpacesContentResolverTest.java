package com.lorvadex.android.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.UserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpacesContentResolverTest {

	// Not static: UserHandle must be made inside the Robolectric sandbox.
	private final UserHandle user7 = UserHandle.of(7);

	@Test
	public void toUserUriAddsOrReplacesTheUserIdInTheAuthority() {
		// With no user in the authority, "7@" is put in front of the host.
		assertEquals(Uri.parse("content://7@com.example/items/1"),
				SpacesContentResolver.toUserUri(Uri.parse("content://com.example/items/1"), user7));
		// An existing user prefix is replaced rather than stacked, so 5@ becomes 7@ and never
		// 7@5@.
		assertEquals(Uri.parse("content://7@com.example/items/1"),
				SpacesContentResolver.toUserUri(Uri.parse("content://5@com.example/items/1"), user7));
		assertEquals(Uri.parse("content://12@com.android.contacts/data"),
				SpacesContentResolver.toUserUri(Uri.parse("content://10@com.android.contacts/data"), UserHandle.of(12)));
		// A null for either argument returns null rather than throwing.
		assertNull(SpacesContentResolver.toUserUri(null, user7));
		assertNull(SpacesContentResolver.toUserUri(Uri.parse("content://com.example/items"), null));
	}

	@Test
	public void parseUserUriParsesAndAddsTheUserId() {
		// The query is kept, and only the authority changes.
		assertEquals(Uri.parse("content://7@com.example/items?q=1"),
				SpacesContentResolver.parseUserUri("content://com.example/items?q=1", user7));
		assertNull(SpacesContentResolver.parseUserUri(null, user7));
		// An empty string gives null as well.
		assertNull(SpacesContentResolver.parseUserUri("", user7));
		assertNull(SpacesContentResolver.parseUserUri("content://com.example/items", null));
	}
}
