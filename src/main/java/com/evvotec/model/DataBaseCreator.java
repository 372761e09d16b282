/*
 * Opens the app's SQLite database and, when the file is new, creates its account, roster,
 * address-book and calls tables with their indices. It also runs simple insert, update, delete and
 * query calls for model classes such as Contact. All instances share one static SQLiteOpenHelper,
 * made lazily by getHelper, while each instance keeps its own db handle set by open. open must run
 * before insert, update, delete or any query, since they all use db, and the address-book read
 * also needs UserProfile.loggedInAccount to be set.
 */
package com.evvotec.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DataBaseCreator {

	/**
	 * Shared by every DataBaseCreator, so all of them use the same underlying open helper.
	 */
	private static DatabaseHelper databaseHelper;

	private static final String DATABASE_NAME = "com.evvotec.db";
	/**
	 * Raising it makes SQLiteOpenHelper call onUpgrade on databases created with a lower version;
	 * onCreate runs only for a new file.
	 */
	private static final int DATABASE_VERSION = 48;

	private final Context context;
	/**
	 * Static and set true in onOpen, so it reports whether any instance has opened the database,
	 * not this one in particular.
	 */
	private static boolean opened = false;
	/**
	 * Null until open runs.
	 */
	public SQLiteDatabase db;

	public DataBaseCreator(Context aContext) {
		this.context = aContext;
	}

	public boolean databaseOpened() {
		return opened;
	}

	/**
	 * getWritableDatabase builds the schema through onCreate on first use and calls onOpen before
	 * returning; returns this so calls can be chained.
	 */
	public synchronized DataBaseCreator open() throws SQLException {
		db = getHelper(context).getWritableDatabase();
		return this;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Foreign-key enforcement is a per-connection SQLite setting, so it is turned on here
			// and again in onOpen.
			db.execSQL("PRAGMA foreign_keys = ON;");
			db.execSQL(ACCOUNT_TABLE_CREATOR);
			db.execSQL(ROSTER_TABLE_CREATOR);
			db.execSQL(ADDRESS_BOOK_CONTACTS_TABLE_CREATOR);
			db.execSQL(CALLS_TABLE_CREATOR);
			// creating indices
			db.execSQL(USER_ROSTER_PHONE_ID_INDEX);
			db.execSQL(USER_ROSTER_USER_PROFILE_ID_INDEX);
			db.execSQL(CALLS_CONTACT_INDEX);
			db.execSQL(CALLS_USER_PROFILE_ID_INDEX);

		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			Log.d("com.blablaConnect", "onUpgrade, Method==>onOpen");
			super.onOpen(db);
			db.execSQL("PRAGMA foreign_keys = ON;");
			opened = true;

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	/**
	 * Creates the helper on the first call and returns the same one afterwards; a context passed
	 * later is ignored once it exists.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context);
		}
		return databaseHelper;
	}

	/**
	 * Returns the new row id or -1 on failure, as SQLiteDatabase.insert does.
	 */
	public long insert(String tableName, ContentValues contentValues) {
		return db.insert(tableName, null, contentValues);
	}

	/**
	 * The where text must already hold its values, since no bind arguments are passed; true when
	 * at least one row changed.
	 */
	public boolean update(String tableName, String where, ContentValues values) {
		return db.update(tableName, values, where, null) > 0;
	}

	public boolean delete(String tableName, String where) {
		return db.delete(tableName, where, null) > 0;
	}

	/*
	 * ################################ Account functions
	 * ###############################
	 */

	private static final String ACCOUNT_TABLE_CREATOR = "CREATE TABLE IF NOT EXISTS accounts"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_number TEXT,"
			+ "password TEXT,"
			+ "user_name TEXT,"
			+ "balance TEXT,"
			+ "country_code TEXT,"
			+ "status_Message TEXT,"
			+ "presence INTEGER,"
			+ "active INTEGER,"
			+ "gcm_registration_id TEXT,"
			+ "read_contacts INTEGER, avatar_id TEXT,"
			+ " alias TEXT, avatar_data BLOB, "
			+ UserProfile.FIELD_IMAGE_FILE_ID + " TEXT, city TEXT, address TEXT, email TEXT"
			+ ");";

	/**
	 * Loads the first accounts row marked active = 1, or returns null when none exists or the
	 * query throws SQLException. sipAccountId has no column in accounts, so it is copied from the
	 * current loggedInAccount when one is set.
	 */
	public UserProfile getLastLoginAccount() {
		Log.d("com.blablaConnect", "getLastLoginAccount!!");
		UserProfile ret = null;
		try {
			Cursor c = db.query("accounts", null, "active= 1", null, null, null,
					null, null);
			int numRows = c.getCount();

			if (numRows > 0) {
				c.moveToFirst();
				ret = new UserProfile();
				ret.createFromDb(c);
				if (UserProfile.loggedInAccount != null) {
					ret.sipAccountId = UserProfile.loggedInAccount.sipAccountId;
				}
			}

			c.close();
		} catch (SQLException e) {
			Log.e("com.blablaConnect", "Exception on query", e);
		}
		return ret;
	}
	
	/*
	 * ################################ Contact Functions
	 * ###############################
	 */

	private static final String ROSTER_TABLE_CREATOR = "CREATE TABLE IF NOT EXISTS "
			+ Contact.ROSTER_TABLE_NAME
			+ " ("
			+ Contact.FIELD_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ Contact.FIELD_USER_PROFILE_ID
			+ " INTEGER, "
			+ Contact.FIELD_PHONE
			+ " TEXT,"
			+ Contact.FIELD_NAME
			+ " TEXT,"
			+ Contact.FIELD_STATUS_MESSAGE
			+ " TEXT,"
			+ Contact.FIELD_PRESENCE
			+ " INTEGER,"
			+ Contact.FIELD_SUBSCRIBTION
			+ " INTEGER,"
			+ Contact.FIELD_AVATAR_ID
			+ " TEXT, "
			+ Contact.FIELD_LAST_SEEN
			+ " INTEGER, "
			+ Contact.FIELD_MUTE_NOTIFICATION
			+ " BOOLEAN DEFAULT 0, "
			+ Contact.FIELD_MUTE_INTERNAL_NOTIFICATION
			+ " BOOLEAN DEFAULT 0, "
			+ Contact.FIELD_AVATAR_DATA 
			+ " BLOB, "
			+ Contact.FIELD_IMAGE_FILE_ID 
			+ " TEXT, "
			+ Contact.FIELD_INCHAT_BACKGROUND 
			+ " TEXT, "
			+ Contact.FIELD_IS_PRIVATE 
			+ " INTEGER DEFAULT 0 );";

	/**
	 * Supports update and delete in Contact, which match roster rows by phone.
	 */
	private static final String USER_ROSTER_PHONE_ID_INDEX = "CREATE INDEX phone_index ON "
			+ Contact.ROSTER_TABLE_NAME
			+ "(" + Contact.FIELD_PHONE + ");"; 
	
	private static final String USER_ROSTER_USER_PROFILE_ID_INDEX = "CREATE INDEX user_roster_profile_id_index ON "
			+ Contact.ROSTER_TABLE_NAME
			+ "(" + Contact.FIELD_USER_PROFILE_ID + ");";

	/*
	 * ########################### Address Book Contact Functions
	 * ###############################
	 */

	private static final String ADDRESS_BOOK_CONTACTS_TABLE_CREATOR = "CREATE TABLE IF NOT EXISTS "
			+ "user_contacts"
			+ " ("
			+ "_id"
			+ " TEXT, "
			+ "user_profile_id"
			+ " INTEGER,"
			+ " phone"
			+ " TEXT,"
			+ "contact_name"
			+ " TEXT,"
			+ "sent"
			+ " BOOLEAN);";

	/**
	 * Reads every user_contacts row of the logged-in profile; the loop runs getCount times, so an
	 * empty result gives an empty list.
	 */
	public ArrayList<AddressBookContact> getAllAddressBookContacts() {
		ArrayList<AddressBookContact> addressBookContact = new ArrayList<AddressBookContact>();
		Cursor cursor = db
				.rawQuery(
						"select * from user_contacts where " + Contact.FIELD_USER_PROFILE_ID + "=" + UserProfile.loggedInAccount.id, null);

		int numRows = cursor.getCount();
		cursor.moveToFirst();

		for (int i = 0; i < numRows; ++i) {
			AddressBookContact userContact = new AddressBookContact();
			userContact.createFromDb(cursor);
			addressBookContact.add(userContact);
			cursor.moveToNext();
		}
		
		cursor.close();
		return addressBookContact;
	}

	/*
	 * ######################## Calls Functions ###############################
	 */

	private static final String CALLS_TABLE_CREATOR = "CREATE TABLE IF NOT EXISTS "
			+ "calls"
			+ " ("
			+ "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ "contact"
			+ " TEXT ,"
			+ "type"
			+ " INTEGER ,"
			+ "date"
			+ " INTEGER ,"
			+ "user_profile_id"
			+ " INTEGER ,"
			+ "duration"
			+ " TEXT DEFAULT '0' ,"
			+ "status"
			+ " INTEGER , "
			+ "is_blabla_call"
			+ " BOOLEAN , "
			+ "cost"
			+ " TEXT , "
			+ "seen" + " BOOLEAN );";

	private static final String CALLS_CONTACT_INDEX = "CREATE INDEX calls_contact_index ON "
			+ "calls"
			+ "(" + "contact" + ");"; 
	
	private static final String CALLS_USER_PROFILE_ID_INDEX = "CREATE INDEX calls_user_profile_id_index ON "
			+ "calls"
			+ "(" + "user_profile_id" + ");";

}
