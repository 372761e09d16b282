// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: its data table in an in-memory SQLite database, answering the queries the app makes with
// the rows put in, by default those of contacts.txt beside it.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Keeps added contacts as rows of one in-memory SQLite table, data. Unlike the platform contacts
 * provider, it has no raw_contacts or contacts tables, serves queries only for URIs whose first
 * path segment is data, and inserts, updates or deletes in that table whatever the URI.
 */
public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;
    private long rawContacts = 0;

    /**
     * Registers the stand-in as the phone's contacts provider, holding the contacts of the file.
     */
    public static ContactsStandIn register(Context context) throws IOException {
        ContactsStandIn provider = new ContactsStandIn();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
        File file = new File(System.getProperty("contacts.data", "stubs/provider/contacts.txt"));
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] contact = line.split(";");
                if (!line.startsWith("#") && contact.length == 2)
                    provider.addPhone(contact[0].trim(), contact[1].trim());
            }
        }
        return provider;
    }

    /**
     * A new contact with one phone number.
     */
    public void addPhone(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, ++rawContacts);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.getPathSegments().get(0).equals("data"))
            return null;
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("data", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The platform contacts provider returns a MIME type here, but this stub gives null.
        return null;
    }
}
