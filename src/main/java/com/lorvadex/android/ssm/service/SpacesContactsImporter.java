/*
 * Copies a list of contacts, given by lookup key, from the contacts provider of one user into that
 * of another user, on the IntentService worker thread. onHandleIntent reads the keys, both user
 * handles and an optional Messenger. importContacts then queries each contact, and copyContact
 * turns it into a raw contact insert followed by data-row inserts. These operations collect in
 * pendingOperations and go through applyBatch whenever their count or serialized size grows too
 * large, and once more at the end. Shared fields track the current raw contact's position in the
 * batch, or its real id after a mid-contact flush, so each data row attaches to the right raw
 * contact.
 */
package com.lorvadex.android.ssm.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lorvadex.android.ssm.SpacesContentResolver;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserUtils;
import com.lorvadex.android.ssm.contacts.SpacesContactsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SpacesContactsImporter extends IntentService {

    private static final String logTag = SpacesContactsImporter.class.getSimpleName();
    /**
     * Count threshold for flushing. addOperationWithBackRef applies the batch when the pending
     * list size is a multiple of this. Because the list is replaced after every flush, a batch
     * holds at most 250 operations.
     */
    private static final int maxPendingOperationCount = 250;
    /**
     * Byte threshold for the parcel that mirrors the pending operations. Crossing it applies the
     * batch before 250 operations are reached, so a few large rows such as photo bytes still form
     * a small transaction.
     */
    private static final int maxDataSize = 500000;
    /**
     * Tries per applyBatch call, counting only TransactionTooLargeException retries; any other
     * exception stops after the first try.
     */
    private static final int maxAttempt = 3;

    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>(
            maxPendingOperationCount);
    /**
     * Every built operation is also written here only to measure the serialized size of the
     * current batch. applyBatch rewinds and empties it together with pendingOperations.
     */
    private Parcel parcel = Parcel.obtain();
    /**
     * Non-null only after a batch has been applied partway through a contact. Later operations
     * then insert rows with this id instead of back-referencing the insert.
     */
    private Long rawContactId = null;
    /**
     * Index within pendingOperations of the current raw contact insert. applyBatch reads its
     * result to fill rawContactId.
     */
    private Integer rawContactBackRef;
    /**
     * Batch positions of the raw contact inserts in the current batch. applyBatch copies the
     * result at each position into getResults. The top element is the back-reference target for
     * the rows of the contact being copied. It is cleared on every applyBatch.
     */
    private Stack<Integer> rawContactIndexes = new Stack<>();
    private Context context;
    private String[] contactLookupKeys;
    private SpacesContentResolver contentResolver;
    private UserHandle fromUserHandle;
    private UserHandle toUserHandle;
    private OnContactImportListener listener;
    /**
     * Raw contact insert results gathered across all batches. It stays null until some applied
     * batch contains a raw contact insert, and importContacts treats that null as a failure.
     */
    private List<ContentProviderResult> results;
    /**
     * Reply channel read from the intent. When it is null no listener is set, so progress,
     * completion and failure go unreported.
     */
    private Messenger messenger;

    public SpacesContactsImporter() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The keys and both handles go to initialize, which also clears results left from an
        // earlier intent handled by this instance.
        String[] contactLookupKeys = intent
                .getExtras()
                .getStringArray(
                        "com.lorvadex.android.ssm.service.extra.contact_lookup_keys");
        UserHandle fromUserHandle = intent
                .getExtras()
                .getParcelable("com.lorvadex.android.ssm.service.extra.from_user_handle");
        UserHandle toUserHandle = intent
                .getExtras()
                .getParcelable("com.lorvadex.android.ssm.service.extra.to_user_handle");
        messenger = intent
                .getExtras()
                .getParcelable("com.lorvadex.android.ssm.service.extra.messenger");

        initialize(contactLookupKeys, fromUserHandle, toUserHandle);
        // Without this reset, a listener from an earlier intent would remain while messenger, the
        // field that listener reads, now holds null.
        setOnContactImportListener(null);
        if (messenger != null) {
            setOnContactImportListener(new OnContactImportListener() {
                @Override
                public void onImportCompleted(String[] stringUris) {
                    Log.d(logTag, "onContactImportCompletedSuccess()");
                    Message msg = new Message();
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("uris",
                            stringUris);
                    msg.obj = bundle;

                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onImportProgress(float percent) {
                    Log.d(logTag, "onContactImportProgressUpdated()");
                    Message msg = new Message();
                    msg.what = 3;

                    Bundle bundle = new Bundle();
                    bundle.putFloat(
                            "progress",
                            percent);
                    msg.obj = bundle;

                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onImportFailed(Throwable t) {
                    Log.e(logTag, "Error importing contacts across Spaces.", t);
                    Message msg = new Message();
                    msg.what = 2;

                    Bundle bundle = new Bundle();
                    bundle.putString(
                            "message",
                            t.getMessage()
                    );
                    msg.obj = bundle;
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
        importContacts();
    }

    /**
     * Stores the application context and resets results. getSpacesResolver and importContacts read
     * these fields, so this must run before them.
     */
    public void initialize(String[] contactLookupKeys, UserHandle fromUserHandle,
            UserHandle toUserHandle) {
        this.context = getApplicationContext();
        this.contactLookupKeys = contactLookupKeys;
        this.fromUserHandle = fromUserHandle;
        this.toUserHandle = toUserHandle;
        this.results = null;
    }

    /**
     * Lazily creates one SpacesContentResolver over the application's ContentResolver. It needs
     * context, so it must be called after initialize.
     */
    public SpacesContentResolver getSpacesResolver() {
        if (contentResolver == null) {
            contentResolver = new SpacesContentResolver(
                    context.getApplicationContext().getContentResolver());
        }
        return contentResolver;
    }

    public UserHandle getToUserHandle() {
        return toUserHandle;
    }

    public UserHandle getFromUserHandle() {
        return fromUserHandle;
    }

    /**
     * Imports the contacts and notifies the {@link OnContactImportListener} on
     * success/failure.
     */
    public void importContacts() {
        // Same monitor as addOperationWithBackRef and applyBatch. Java monitors are reentrant, so
        // the nested synchronized blocks in those calls do not block this thread.
        synchronized (this) {
            SpacesContentResolver resolver = getSpacesResolver();
            Log.d(logTag, "Start querying");
            try {
                int count = 0;
                for (String key : contactLookupKeys) {
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            key);
                    Log.d(logTag, "Copying: " + uri.toString());

                    // Query the contact by its lookup key
                    Cursor cursor = resolver.query(uri, this.getFromUserHandle(), null, null, null,
                            null);
                    // A key with no matching row in the source user is skipped without counting.
                    // With one of 4 keys missing, progress ends at 75.
                    if (cursor != null && cursor.moveToFirst()) {
                        copyContact(cursor);
                        count++;
                        if (listener != null) {
                            // Progress is copied contacts over all keys: with 4 keys, after the
                            // second copy 2/4 = 0.5 is reported as 50.
                            float fraction = ((float) count / contactLookupKeys.length);
                            listener.onImportProgress(fraction * 100);
                        }
                        Log.d(logTag, "Contact " + count + " has finished copying.");
                    }
                    closeQuietly(cursor);
                }

                //If we don't apply batch here, we may have some remaining operations
                //in the pending array list.
                if (!applyBatch()) {
                    // applyBatch returns false after a non-retried exception or after three
                    // TransactionTooLargeException failures. The exception below is reported
                    // through onImportFailed.
                    throw new Exception("A batch of contacts could not be applied.");
                }

                // Completion is reported only when a listener exists and at least one raw contact
                // insert was applied. If no key matched, applyBatch never calls getResults,
                // results stays null, and the else branch turns that into a failure.
                if (listener != null && results != null) {
                    String[] stringUris = new String[getResults().size()];
                    int counter = 0;
                    for (ContentProviderResult cpr : getResults()) {
                        // One URI per copied contact: the new raw contact in the destination user,
                        // in copy order.
                        stringUris[counter] = cpr.uri.toString();
                        Log.d(logTag, "Created New Contact: " + stringUris[counter]);
                        counter++;
                    }

                    listener.onImportCompleted(stringUris);

                    /**
                     * notify about shared contacts that they can now select the contact
                     */
                    Intent resultIntent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);

                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(this, 0, resultIntent, 0, null);

                    Notification.Builder mBuilder =
                            new Notification.Builder(this)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(
                                            getString(R.string.contacts_shared_message))
                                    .setContentText(
                                            new SpacesManager(this).getSpace(
                                                    UserUtils.getMyUserHandle()).name)
                                    .setContentIntent(resultPendingIntent)
                                    .setAutoCancel(true);

                    NotificationManager mNotifyMgr =
                            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                    // The notification id is fixed at 0, so each successful import replaces the
                    // previous notification.
                    mNotifyMgr.notify(0, mBuilder.build());

                } else if (results == null) {
                    throw new Exception("No results were collected after Contact Importer "
                            + "completed.");
                }

            } catch (Exception e) {
                // Catches query errors, the IOException from reading photo bytes, the
                // IllegalStateException from a failed mid-copy flush and the explicit failures
                // above. Batches applied before the failure are left in place.
                if (listener != null) {
                    listener.onImportFailed(e);
                }
            }
        }

    }

    /**
     * Expects a cursor positioned on a Contacts row of the source user. It starts a raw contact
     * and queues its insert under a fixed account type and name. It then queues inserts for the
     * display name, photo, phones, emails, postal addresses and the first note, each linked to
     * that raw contact by addOperationWithBackRef. Any queued operation can trigger a flush
     * partway through the contact.
     */
    private void copyContact(Cursor cursor) throws IOException {
        Log.d(logTag, "copyContact()");
        SpacesContentResolver resolver = getSpacesResolver();
        //Insert Raw Contact
        Log.d(logTag, "Insert Raw Contact");
        beginRawContact();
        ContentProviderOperation.Builder op = newOperationBuilder(
                RawContacts.CONTENT_URI);
        op.withValue(RawContacts.ACCOUNT_TYPE, "com.lorvadex.android.ssm.service.contactimport");
        op.withValue(RawContacts.ACCOUNT_NAME, "SpacesContactsImporter");
        addOperation(op);

        //Copy structured names
        String displayName;
        String lookupKey;
        long contactId;
        String contactIdStr;

        Log.d(logTag, "Copy Structured Names");
        // _ID is read as a string for the selection arguments below and as a long only for
        // logging.
        contactIdStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        op = newOperationBuilder(Data.CONTENT_URI)
                .withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        // Use withValueBackReference to resolve to previous
                        // operation where raw_contact_id was 0
                .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        addOperationWithBackRef(op, Data.RAW_CONTACT_ID);

        Log.d(logTag, "Display Name: " + displayName +
                        " Contact ID: " + contactId + " lookup key: " + lookupKey);

        // The photo URI is resolved in the source user's context, but its bytes are read through
        // the context's ordinary ContentResolver. The photo row is marked super primary.
        Uri photoUri = SpacesContentResolver.parseUserUri(
                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)),
                getFromUserHandle());
        if (photoUri != null) {
            op = newOperationBuilder(Data.CONTENT_URI)
                    .withValue(Data.IS_SUPER_PRIMARY, 1)
                    .withValue(Data.MIMETYPE,
                            CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Photo.PHOTO,
                            SpacesContactsUtils.readUriBytes(context.getContentResolver(),
                                    photoUri));
            addOperationWithBackRef(op, Data.RAW_CONTACT_ID);
        }

        //Copy phone numbers
        Log.d(logTag, "Copy Phones Numbers");
        // HAS_PHONE_NUMBER is read as a string and parsed; a value of 0 skips the phone query
        // entirely.
        if (Integer.parseInt(cursor.getString(
                cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

            // Query and loop for every phone number of the contact
            Cursor phoneCursor = resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    this.getFromUserHandle(),
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] { contactIdStr }, null);

            // Each phone row yields one insert carrying only number and type; other Phone columns
            // are not copied.
            while (phoneCursor.moveToNext()) {
                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));

                int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.TYPE));

                op = newOperationBuilder(Data.CONTENT_URI)
                        .withValue(Data.MIMETYPE,
                                CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                // Use withValueBackReference to resolve to previous
                                // operation where raw_contact_id was 0
                        .withValue(CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(CommonDataKinds.Phone.TYPE, phoneType);
                addOperationWithBackRef(op, Data.RAW_CONTACT_ID);
            }
            phoneCursor.close();
        }

        //copy email addresses
        Log.d(logTag, "Copy Emails");
        // Get all e-mail addresses that belong to the contact
        Cursor emailCursor = resolver.query(
                CommonDataKinds.Email.CONTENT_URI,
                this.getFromUserHandle(),
                null,
                CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { contactIdStr }, null);
        // Emails are queried without a has-email check, and every row found gets one insert with
        // address and type.
        while (emailCursor.moveToNext()) {
            String email = emailCursor.getString(emailCursor.getColumnIndex(
                    CommonDataKinds.Email.DATA));
            int emailType = emailCursor.getInt(emailCursor.getColumnIndex(
                    CommonDataKinds.Email.TYPE));

            op = newOperationBuilder(Data.CONTENT_URI)
                    .withValue(Data.MIMETYPE,
                            CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            // Use withValueBackReference to resolve to previous
                            // operation where raw_contact_id was 0
                    .withValue(CommonDataKinds.Email.DATA, email)
                    .withValue(CommonDataKinds.Email.TYPE, emailType);
            addOperationWithBackRef(op, Data.RAW_CONTACT_ID);
        }
        emailCursor.close();

        //copy addresses
        Log.d(logTag, "Copy Addresses");
        // Get all postal addresses that belong to the contact
        Cursor addressCursor = resolver.query(
                Data.CONTENT_URI,
                this.getFromUserHandle(),
                null,
                ContactsContract.Data.CONTACT_ID + " = ? AND "
                        + Data.MIMETYPE + " = ?",
                new String[] { contactIdStr,
                        CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
                null);
        // Address rows come from the generic Data table, filtered by contact id and the
        // StructuredPostal MIME type. Seven fields are copied, and TYPE is read as a string.
        while (addressCursor != null && addressCursor.moveToNext()) {

            String street = addressCursor.getString(addressCursor.getColumnIndex(
                    CommonDataKinds.StructuredPostal.STREET));

            String poBox = addressCursor.getString(addressCursor.getColumnIndex(
                    CommonDataKinds.StructuredPostal.POBOX));

            String city = addressCursor.getString(addressCursor.getColumnIndex(
                    CommonDataKinds.StructuredPostal.CITY));

            String region = addressCursor.getString(addressCursor.getColumnIndex(
                    CommonDataKinds.StructuredPostal.REGION));

            String postcode = addressCursor.getString(addressCursor.getColumnIndex(
                    CommonDataKinds.StructuredPostal.POSTCODE));

            String country = addressCursor.getString(addressCursor.getColumnIndex(
                    CommonDataKinds.StructuredPostal.COUNTRY));

            String type = addressCursor.getString(addressCursor.getColumnIndex(
                    CommonDataKinds.StructuredPostal.TYPE));

            op = newOperationBuilder(Data.CONTENT_URI)
                    .withValue(Data.MIMETYPE,
                            CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            // Use withValueBackReference to resolve to previous
                            // operation where raw_contact_id was 0
                    .withValue(CommonDataKinds.StructuredPostal.STREET,
                            street)
                    .withValue(CommonDataKinds.StructuredPostal.POBOX,
                            poBox)
                    .withValue(CommonDataKinds.StructuredPostal.CITY,
                            city)
                    .withValue(CommonDataKinds.StructuredPostal.REGION,
                            region)
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE,
                            postcode)
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY,
                            country)
                    .withValue(CommonDataKinds.StructuredPostal.TYPE,
                            type);
            addOperationWithBackRef(op, Data.RAW_CONTACT_ID);
        }
        closeQuietly(addressCursor);

        //copy notes
        Log.d(logTag, "Copy Notes");
        Cursor noteCursor = resolver.query(
                Data.CONTENT_URI,
                this.getFromUserHandle(),
                null,
                ContactsContract.Data.CONTACT_ID + " = ? AND "
                        + Data.MIMETYPE + " = ?",
                new String[] { contactIdStr,
                        CommonDataKinds.Note.CONTENT_ITEM_TYPE },
                null);
        // Only the first note row is copied, even when the contact has several.
        if (noteCursor != null && noteCursor.moveToFirst()) {
            String note = noteCursor.getString(noteCursor.getColumnIndex(
                    CommonDataKinds.Note.NOTE));

            op = newOperationBuilder(Data.CONTENT_URI)
                    .withValue(Data.MIMETYPE,
                            CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            // Use withValueBackReference to resolve to previous
                            // operation where raw_contact_id was 0
                    .withValue(CommonDataKinds.Note.NOTE, note);
            addOperationWithBackRef(op, Data.RAW_CONTACT_ID);
        }
        closeQuietly(noteCursor);
    }

    /**
     * Records the position the raw contact insert will take, since it is queued next: with 30
     * operations pending, it gets index 30. Pushing keeps earlier contacts' positions for result
     * collection. Clearing rawContactId makes this contact's rows use a back reference instead of
     * the previous contact's id.
     */
    private void beginRawContact() {
        rawContactIndexes.push(pendingOperations.size());
        rawContactBackRef = pendingOperations.size();
        rawContactId = null;
    }

    /**
     * Every operation is an insert into the destination user's form of uri. Which raw contact a
     * row belongs to is decided later, in addOperationWithBackRef.
     */
    private Builder newOperationBuilder(Uri uri) {
        // After a mid-contact flush, rawContactId is known; the rows are still new rows, inserted
        // with that id.
        if (rawContactId != null) {
            // If we already have one, addOperationWithBackRef gives it to the row.
            return ContentProviderOperation.newInsert(SpacesContentResolver.toUserUri(uri, this
                    .getToUserHandle()));
        } else {
            return ContentProviderOperation.newInsert(SpacesContentResolver.toUserUri(uri, this
                    .getToUserHandle()));
        }
    }

    private void addOperation(Builder builder) {
        addOperationWithBackRef(builder, null);
    }

    /**
     * reference names the column that receives the raw contact id; it is null only for the raw
     * contact insert itself.
     */
    private void addOperationWithBackRef(Builder builder, String reference) {
        synchronized (this) {
            if (reference != null) {
                // Once a flush has happened inside this contact, the back reference no longer
                // resolves, because the insert is in an earlier batch. Rows therefore carry the
                // stored id.
                if (rawContactId != null) {
                    // raw contact is already available, use the actual id instead
                    builder.withValue(reference, rawContactId);
                } else if (rawContactIndexes.size() > 0) {
                    // raw contact is not yet available, the operation needs to
                    // be backreferenced
                    builder.withValueBackReference(reference, rawContactIndexes.peek());
                }
            }

            // The operation is added and written to the parcel before the size check, so the check
            // includes it.
            ContentProviderOperation operation = builder.build();
            pendingOperations.add(operation);
            operation.writeToParcel(parcel, 0);

            //Apply batch when reaching the maximum limit to ensure all the operations
            //are executed succesfully, other ways we will end up with a transaction too large
            //exception
            if (pendingOperations.size() > 0) {
                // For example, the 250th pending operation triggers a flush whatever its size,
                // while a single row that pushes the parcel past 500000 bytes triggers one at
                // once. If the flush falls amid the current contact, applyBatch fills rawContactId
                // so the contact's remaining rows use the real id. A failed flush throws and ends
                // the whole copy.
                if (pendingOperations.size() % maxPendingOperationCount == 0
                        || parcel.dataSize() > maxDataSize) {
                    if (!applyBatch()) {
                        throw new IllegalStateException("A batch of contacts could not be applied.");
                    }
                }
            }
        }
    }

    /**
     * Sends pendingOperations to the contacts authority through the Spaces resolver. It then
     * resets all batch state whether or not the send succeeded, so failed operations are dropped
     * and the next batch starts empty.
     */
    private boolean applyBatch() {
        synchronized (this) {
            Log.d(logTag, "applyBatch()");
            boolean done = false;
            int attempt = 0;

            while (!done && attempt < maxAttempt) {
                attempt++;
                try {
                    SpacesContentResolver resolver = getSpacesResolver();
                    // results[i] answers pendingOperations[i], which is why the stored batch
                    // positions index into it.
                    ContentProviderResult[] results = resolver.applyBatch(
                            ContactsContract.AUTHORITY,
                            pendingOperations);

                    // Stack iteration runs from first pushed to last, so the gathered results stay
                    // in copy order.
                    for (Integer index : rawContactIndexes) {
                        getResults().add(results[index]);
                    }

                    // rawContactBackRef is non-null only while the current contact's insert is in
                    // this batch. Parsing its id lets the contact's later rows, queued into the
                    // next batch, name it directly. Later flushes keep that id until
                    // beginRawContact clears it.
                    if (rawContactBackRef != null) {
                        rawContactId = ContentUris.parseId(results[rawContactBackRef].uri);
                    }

                    done = true;
                } catch (Exception e) {
                    // only a TransactionTooLargeException is retried
                    e.printStackTrace();
                    if (!(e instanceof TransactionTooLargeException)) {
                        break;
                    }
                }
            }

            if (attempt >= maxAttempt) {
                Log.w(logTag, "applyBatch " + maxAttempt + " times on"
                        + " TransactionTooLargeException. Given up.");
            }

            // A fresh list and an emptied parcel restart both flush thresholds from zero.
            pendingOperations = new ArrayList<>(maxPendingOperationCount);
            parcel.setDataPosition(0);
            parcel.setDataSize(0);
            rawContactBackRef = null;
            rawContactIndexes.clear();
            return done;
        }
    }

    /**
     * Creates the list on first use. Until then, the null field tells importContacts that no raw
     * contact insert was applied.
     */
    public List<ContentProviderResult> getResults() {
        if (this.results == null) {
            this.results = new ArrayList<ContentProviderResult>();
        }
        return results;
    }

    /**
     * Closes a cursor if it is not null.
     * 
     * @param cursor A cursor
     */
    private void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Sets the {@link OnContactImportListener} for the current instance of
     * {@link SpacesContactsImporter}.
     * 
     * @param listener the listener to notify
     */
    public void setOnContactImportListener(OnContactImportListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for {@link SpacesContactsImporter}.
     */
    public interface OnContactImportListener {

        /** Notified on contact import completion. */
        void onImportCompleted(String[] addedContactUris);

        /**
         * Notified on contact import progress update.
         * 
         * progress in percent (0 - 100)
         */
        void onImportProgress(float percent);

        /** Notified on contact import failure. */
        void onImportFailed(Throwable t);
    }

}
