package com.lorvadex.android.ssm;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.preference.PreferenceManager;

import com.lorvadex.android.ssm.service.RunningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamedIpcApnTest {

	private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
	/**
	 * Action codes passed to configAPN.
	 */
	private static final int INSERT_OR_UPDATE = 0, DISABLE = 1, ENABLE = 2, DELETE = 3;

	private RunningService host;
	private UserHandle space;

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		// The features are set before the space is created and before any configAPN call.
		shadowOf(host.app.getPackageManager()).setSystemFeature("com.lorvadex.android.platform.full", true);
		shadowOf(host.app.getPackageManager()).setSystemFeature("com.lorvadex.android.sdk16", true);
		space = call(() -> host.binder.getSpaceUser("Work", 0));
	}

	private long configAPN(Bundle settings, int action) throws Exception {
		return call(() -> new SpacesManager(host.app).namedIpc.configAPN(space, settings, action));
	}

	private static Bundle apn(String name, String apn, String mcc, String mnc) {
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putString("apn", apn);
		b.putString("mcc", mcc);
		b.putString("mnc", mnc);
		return b;
	}

	private static Bundle id(long id) {
		Bundle b = new Bundle();
		b.putLong("id", id);
		return b;
	}

	/** The row's value in the column, or null without the row. */
	private String column(long id, String column) {
		try (Cursor c = host.app.getContentResolver().query(CARRIERS, new String[] { column }, "_id = ?",
				new String[] { Long.toString(id) }, null)) {
			// No row for the id gives null, which is how deletion is checked.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private int rows() {
		try (Cursor c = host.app.getContentResolver().query(CARRIERS, null, null, null, null)) {
			// The carriers table starts empty in each test; the refused inserts below leave it at
			// 0 rows.
			return c.getCount();
		}
	}

	private String privateApn() {
		return PreferenceManager.getDefaultSharedPreferences(host.app)
				.getString("PRIVATE_APN_" + space.getIdentifier(), null);
	}

	@Test
	public void aNewApnIsAddedToTheCarriersAndNamedAsTheSpacesPrivateApn() throws Exception {
		long id = configAPN(apn("Work", "work.example", "310", "260"), INSERT_OR_UPDATE);

		assertTrue(id > 0);
		assertEquals("work.example", column(id, "apn"));
		// numeric is mcc followed by mnc: "310" and "260" give "310260".
		assertEquals("310260", column(id, "numeric"));
		assertEquals("Work", privateApn());
	}

	@Test
	public void eachActionChangesTheOneMatchingRow() throws Exception {
		long id = configAPN(apn("Work", "work.example", "310", "260"), INSERT_OR_UPDATE);
		Bundle update = apn("Office", "office.example", "310", "410");
		// With an id, INSERT_OR_UPDATE changes that row instead of adding one.
		update.putLong("id", id);

		assertEquals(id, configAPN(update, INSERT_OR_UPDATE));
		assertEquals("office.example", column(id, "apn"));
		assertEquals("Office", privateApn());
		// The update did not add a row.
		assertEquals(1, rows());

		assertEquals(id, configAPN(id(id), DISABLE));
		// Disable prefixes the apn with "_disabled_".
		assertEquals("_disabled_office.example", column(id, "apn"));
		assertEquals(id, configAPN(id(id), DISABLE));
		// A second disable does not add the prefix again.
		assertEquals("_disabled_office.example", column(id, "apn"));

		assertEquals(id, configAPN(id(id), ENABLE));
		// Enable strips the prefix.
		assertEquals("office.example", column(id, "apn"));

		// Delete returns the deleted row's id.
		assertEquals(id, configAPN(id(id), DELETE));
		assertNull(column(id, "apn"));
	}

	@Test
	public void incompleteSettingsAndUnknownIdsAreRefused() throws Exception {
		// Each of name, apn, mcc and mnc is required. A missing one gives -1, and neither a row
		// nor the private APN is written.
		assertEquals(-1, configAPN(apn(null, "work.example", "310", "260"), INSERT_OR_UPDATE));
		assertEquals(-1, configAPN(apn("Work", null, "310", "260"), INSERT_OR_UPDATE));
		assertEquals(-1, configAPN(apn("Work", "work.example", null, "260"), INSERT_OR_UPDATE));
		assertEquals(-1, configAPN(apn("Work", "work.example", "310", null), INSERT_OR_UPDATE));
		assertEquals(0, rows());
		assertNull(privateApn());

		Bundle update = apn("Work", "work.example", "310", "260");
		update.putLong("id", 42);
		// An id with no row is refused for every action, and an update with it creates no row.
		assertEquals(-1, configAPN(update, INSERT_OR_UPDATE));
		assertEquals(-1, configAPN(id(42), DISABLE));
		assertEquals(-1, configAPN(id(42), ENABLE));
		assertEquals(-1, configAPN(id(42), DELETE));
		assertEquals(0, rows());
		// The preference key is never written, not even empty.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("PRIVATE_APN_" + space.getIdentifier()));
	}
}
