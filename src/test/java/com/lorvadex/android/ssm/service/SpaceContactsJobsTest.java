package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.lorvadex.android.ssm.SpacesContentResolver;
import com.lorvadex.android.ssm.contacts.SpacesContactsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUserManager.UserState;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpaceContactsJobsTest {

	private static final Account SYNC_ACCOUNT = new Account("SpacesContactSync", "com.lorvadex.android.contactsync");

	private RunningService host;
	private ContentResolver resolver;
	private int home;
	private int work;
	private final List<Message> received = new ArrayList<>();
	/**
	 * The looper recycles msg once the handler returns, so a copy is kept.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
		received.add(Message.obtain(msg));
		return true;
	}));

	@Before
	public void setUp() throws Exception {
		host = new RunningService();
		resolver = host.app.getContentResolver();
		home = call(() -> host.binder.getSpaceUser("Home", 0)).getIdentifier();
		work = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
	}

	private static Uri inSpace(Uri uri, int space) {
		return SpacesContentResolver.toUserUri(uri, UserHandle.of(space));
	}

	/** Adds a contact in Home as its contacts app does; answers its lookup key. */
	private String addContactAtHome(ContentProviderOperation.Builder... data) throws Exception {
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		// A null account type makes a local raw contact that no account owns.
		batch.add(ContentProviderOperation.newInsert(inSpace(RawContacts.CONTENT_URI, home))
				.withValue(RawContacts.ACCOUNT_TYPE, null).build());
		for (ContentProviderOperation.Builder row : data) {
			// Back reference 0 fills RAW_CONTACT_ID with the id of the raw contact inserted by the
			// first operation.
			batch.add(row.withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
		}
		long contact = ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, batch)[0].uri);
		try (Cursor c = resolver.query(inSpace(ContactsContract.Contacts.CONTENT_URI, home),
				new String[] { ContactsContract.Contacts.LOOKUP_KEY }, "_id = ?", new String[] { "" + contact }, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private ContentProviderOperation.Builder row(String mimetype, Object... columnsAndValues) {
		ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(inSpace(Data.CONTENT_URI, home))
				.withValue(Data.MIMETYPE, mimetype);
		// Arguments alternate column name and value; an odd count throws on reading the value
		// after the last name.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.withValue((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	/** Copies contacts from Home to Work as a client does, and runs the importer Work is asked to start. */
	private void importToWork(String... lookupKeys) throws Exception {
		call(() -> {
			// Registering the messenger is what asks the service to start the importer; progress
			// and results arrive as messages to it.
			host.binder.registerMessenger(lookupKeys, home, work, messenger);
			return null;
		});
		// Consumes the started-service queue up to and including the importer's intent.
		Intent job = started(SpacesContactsImporter.class);
		// The importer is created but not started, and onHandleIntent is called through call() so
		// its messages reach the handler on the main looper.
		SpacesContactsImporter importer = Robolectric.buildIntentService(SpacesContactsImporter.class, job).create().get();
		call(() -> {
			importer.onHandleIntent(job);
			return null;
		});
	}

	private Intent started(Class<?> service) {
		for (Intent intent = shadowOf(host.app).getNextStartedService(); intent != null;
				intent = shadowOf(host.app).getNextStartedService()) {
			// Services started without a component are passed over and dropped from the queue.
			if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(service.getName() + " was not started");
	}

	/** The values of one column in a raw contact's data rows of one kind, in Work. */
	private List<String> workData(Uri rawContact, String mimetype, String column) {
		List<String> values = new ArrayList<>();
		try (Cursor c = resolver.query(inSpace(Data.CONTENT_URI, work), new String[] { column },
				Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { "" + ContentUris.parseId(rawContact), mimetype }, Data._ID)) {
			while (c.moveToNext()) {
				// Blobs are turned to text such as "[1, 2, 3]" so they compare as strings.
				values.add(c.getType(0) == Cursor.FIELD_TYPE_BLOB ? Arrays.toString(c.getBlob(0)) : c.getString(0));
			}
		}
		return values;
	}

	/**
	 * Only the first message with this what is returned; later ones are skipped.
	 */
	private Bundle message(int what) {
		for (Message m : received) {
			if (m.what == what) {
				return (Bundle) m.obj;
			}
		}
		throw new AssertionError("no message " + what + " in " + received);
	}

	@Test
	public void readingAPhotoClosesItsStream() throws Exception {
		Uri photo = Uri.parse("content://com.example.photos/1");
		boolean[] closed = { false };
		shadowOf(resolver).registerInputStream(photo, new ByteArrayInputStream(new byte[] { 1, 2, 3 }) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});

		assertArrayEquals(new byte[] { 1, 2, 3 }, SpacesContactsUtils.readUriBytes(resolver, photo));
		assertTrue(closed[0]);
	}

	@Test
	public void aContactIsCopiedIntoTheOtherSpaceWithProgressAndItsNewUri() throws Exception {
		String key = addContactAtHome(
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ada Lovelace"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+44 20 7946 0000", Phone.TYPE, Phone.TYPE_WORK),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "ada@example.org", Email.TYPE, Email.TYPE_HOME),
				row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "12 St James's Square",
						StructuredPostal.CITY, "London", StructuredPostal.TYPE, StructuredPostal.TYPE_HOME),
				row(Note.CONTENT_ITEM_TYPE, Note.NOTE, "Analyst"),
				row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, new byte[] { 1, 2, 3 }));

		importToWork(key);

		// As used here, what 3 carries progress (100 when done), what 1 carries the copied uris
		// and what 2 carries a failure message.
		assertEquals(100f, message(3).getFloat("progress"), 0f);
		String[] uris = message(1).getStringArray("uris");
		assertEquals(1, uris.length);
		Uri copy = Uri.parse(uris[0]);
		assertEquals(work + "@" + ContactsContract.AUTHORITY, copy.getAuthority());
		assertEquals(Arrays.asList("Ada Lovelace"), workData(copy, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
		assertEquals(Arrays.asList("+44 20 7946 0000"), workData(copy, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		assertEquals(Arrays.asList("ada@example.org"), workData(copy, Email.CONTENT_ITEM_TYPE, Email.DATA));
		assertEquals(Arrays.asList("London"), workData(copy, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY));
		assertEquals(Arrays.asList("Analyst"), workData(copy, Note.CONTENT_ITEM_TYPE, Note.NOTE));
		assertEquals(Arrays.asList("[1, 2, 3]"), workData(copy, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO));
	}

	@Test
	public void theRowsAfterABatchFilledByALargePhotoAreAddedToTheCopy() throws Exception {
		String key = addContactAtHome(
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ada Lovelace"),
				row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, new byte[600000]),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0101", Phone.TYPE, Phone.TYPE_WORK));

		importToWork(key);

		Uri copy = Uri.parse(message(1).getStringArray("uris")[0]);
		assertEquals(Arrays.asList("Ada Lovelace"), workData(copy, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
		assertEquals(Arrays.asList("555-0100", "555-0101"), workData(copy, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
	}

	@Test
	public void aLookupKeyThatMatchesNothingFailsTheImport() throws Exception {
		// No contact was added in Home in this test, so this key matches nothing.
		importToWork("0r999");

		// Only the failure message is sent, with no progress and no uris.
		assertEquals(1, received.size());
		assertEquals("No results were collected after Contact Importer completed.", message(2).getString("message"));
		try (Cursor c = resolver.query(inSpace(ContactsContract.Contacts.CONTENT_URI, work), null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	/** Two imports the client asks for, handled in turn by one instance of the importer. */
	private void importTwiceByOneService(String firstKey, Messenger firstMessenger, String secondKey,
			Messenger secondMessenger) throws Exception {
		call(() -> {
			host.binder.registerMessenger(new String[] { firstKey }, home, work, firstMessenger);
			host.binder.registerMessenger(new String[] { secondKey }, home, work, secondMessenger);
			return null;
		});
		Intent first = started(SpacesContactsImporter.class);
		Intent second = started(SpacesContactsImporter.class);
		// One importer instance handles both intents, so state left from the first import must not
		// leak into the second.
		SpacesContactsImporter importer = Robolectric.buildIntentService(SpacesContactsImporter.class, first).create().get();
		call(() -> {
			importer.onHandleIntent(first);
			importer.onHandleIntent(second);
			return null;
		});
	}

	@Test
	public void anImportWithoutAMessengerAfterOneWithItStillCopies() throws Exception {
		String key = addContactAtHome(row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ada Lovelace"));
		// The second import has no messenger; the same contact copied twice gives two contacts in
		// Work.
		importTwiceByOneService(key, messenger, key, null);

		try (Cursor c = resolver.query(inSpace(ContactsContract.Contacts.CONTENT_URI, work), null, null, null, null)) {
			assertEquals(2, c.getCount());
		}
	}

	@Test
	public void everyPhoneAndEmailIsCopiedWithItsType() throws Exception {
		String key = addContactAtHome(
				row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Grace Hopper"),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100", Phone.TYPE, Phone.TYPE_MOBILE),
				row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0101", Phone.TYPE, Phone.TYPE_WORK),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "grace@example.org", Email.TYPE, Email.TYPE_HOME),
				row(Email.CONTENT_ITEM_TYPE, Email.DATA, "hopper@example.mil", Email.TYPE, Email.TYPE_WORK));

		importToWork(key);

		Uri copy = Uri.parse(message(1).getStringArray("uris")[0]);
		assertEquals(Arrays.asList("555-0100", "555-0101"), workData(copy, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		assertEquals(Arrays.asList("" + Phone.TYPE_MOBILE, "" + Phone.TYPE_WORK), workData(copy, Phone.CONTENT_ITEM_TYPE, Phone.TYPE));
		assertEquals(Arrays.asList("grace@example.org", "hopper@example.mil"), workData(copy, Email.CONTENT_ITEM_TYPE, Email.DATA));
		assertEquals(Arrays.asList("" + Email.TYPE_HOME, "" + Email.TYPE_WORK), workData(copy, Email.CONTENT_ITEM_TYPE, Email.TYPE));
	}

	@Test
	public void aSecondImportByTheSameServiceReportsOnlyItsOwnContact() throws Exception {
		String ada = addContactAtHome(row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ada Lovelace"));
		String grace = addContactAtHome(row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Grace Hopper"));
		importTwiceByOneService(ada, messenger, grace, messenger);

		// The second what-1 message belongs to the second import.
		String[] uris = ((Bundle) received.stream().filter(m -> m.what == 1).skip(1).findFirst().get().obj).getStringArray("uris");
		assertEquals(1, uris.length);
		assertEquals(Arrays.asList("Grace Hopper"), workData(Uri.parse(uris[0]), StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
	}

	private void runStartedContactSync() {
		// The service is started with flags 0 and start id 1, then the main looper idles to run
		// the work it posted.
		Robolectric.buildService(ContactSyncService.class, started(ContactSyncService.class)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncContactsAddsTheSyncAccountInTheStartedSpaceAndClearingRemovesIt() throws Exception {
		UserManager userManager = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
		// Work is shut down first, so the test can check that adding the name starts it again.
		shadowOf(userManager).setUserState(UserHandle.of(work), UserState.STATE_SHUTDOWN);
		call(() -> {
			// Adding this name to Work is what must lead to a ContactSyncService start, which
			// runStartedContactSync then requires.
			host.binder.addPackage("ss_ensure_sync_contacts", work);
			return null;
		});
		// Two seconds of main-looper time let delayed posts from the service run before the sync
		// service is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		runStartedContactSync();

		assertTrue(userManager.isUserRunning(UserHandle.of(work)));
		AccountManager accounts = AccountManager.get(host.app);
		assertArrayEquals(new Account[] { SYNC_ACCOUNT }, accounts.getAccountsByType(SYNC_ACCOUNT.type));
		assertTrue(ContentResolver.getSyncAutomatically(SYNC_ACCOUNT, ContactsContract.AUTHORITY));

		call(() -> {
			host.binder.hidePackage("ss_ensure_sync_contacts", work);
			return null;
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		runStartedContactSync();

		assertEquals(0, accounts.getAccountsByType(SYNC_ACCOUNT.type).length);
	}
}
