/*
 * Models one roster entry of the logged-in account and maps it to and from the user_roster table,
 * ContentValues and Parcel. Rows are read through the Cursor constructor, written through
 * getContentValues by insert and update, and found by phone plus the logged-in profile id. Unset
 * fields hold -1, NOT_BLABLA_CONTACT or null and are left out of the written values, so an update
 * only overwrites columns that hold a value. Every database method reads
 * UserProfile.loggedInAccount and the shared DataBaseCreator from BlaBlaApplication, so both must
 * be ready, with the database opened, before any of them is called.
 */
package com.evvotec.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evvotec.view.BlaBlaApplication;

import java.util.ArrayList;
import java.util.Date;

public class Contact extends Participant implements Parcelable {

	/**
	 * Table that every instance method and static query below reads or writes; its columns are
	 * created by the roster statement in DataBaseCreator.
	 */
	public static final String ROSTER_TABLE_NAME 			= "user_roster";

	public final static String FIELD_ID 					= "_id";
	public final static String FIELD_USER_PROFILE_ID		= "user_profile_id";
	public static final String FIELD_PHONE 					= "phone";
	public final static String FIELD_NAME 					= "name";
	public static final String FIELD_STATUS_MESSAGE 		= "status_message";
	public static final String FIELD_LAST_SEEN 				= "last_seen";
	public static final String FIELD_MUTE_NOTIFICATION 		= "mute_Notification";
	public static final String FIELD_IS_PRIVATE	 			= "is_private";
	public final static String FIELD_SUBSCRIBTION 			= "subsrcribtion";
	public final static String FIELD_AVATAR_ID 				= "avatar_id";
	public final static String FIELD_AVATAR_DATA 			= "avatar_data";
	public final static String FIELD_IMAGE_FILE_ID 			= "image_file_id";
	public static final String FIELD_MUTE_INTERNAL_NOTIFICATION = "mute_internal_notification";
	public final static String FIELD_INCHAT_BACKGROUND 		= "inchat_background";
	public final static String FIELD_PRESENCE				= "presence";

	/**
	 * Marks type as unset: while type holds this value, getContentValues leaves the subscription
	 * column out.
	 */
	public static final int NOT_BLABLA_CONTACT = -1;

	/**
	 * Subscription codes stored in the subscribtion column and held in type; loadAllContactsImages
	 * selects TO and BOTH, and getNoneContacts selects NONE.
	 */
	public static final int SUBSCRIBTION_TO = 1;
	public static final int SUBSCRIBTION_BOTH = 2;
	public static final int SUBSCRIBTION_FROM = 3;
	public static final int SUBSCRIBTION_NONE = 4;

	public enum Availability {
		AVAILABLE, AWAY, BUSY, OFFLINE
	}
	
	/**
	 * Set only by the twelve-argument constructor; no constructor here reads it from a row, and
	 * getContentValues writes the logged-in profile id instead.
	 */
	public int userProfileId;
	public Date lastSeen;
	/**
	 * -1 means unknown and is not written by getContentValues.
	 */
	public int presence;
	public int type;
	public Bitmap addressBookPhoto;
	public boolean isBlablaContact;
	public boolean archivedMessagesCalled;
        public boolean typing;
        public String statusMessage = "Let's BlaBla";
        public CharSequence emojiStatusMessage;


	/**
	 * Starts from the same defaults every other constructor sets first: presence -1, type unset,
	 * not typing, archived messages not yet called.
	 */
	public Contact() {
		this.presence = -1;
		this.type = NOT_BLABLA_CONTACT;
		this.typing = false; 
		this.isBlablaContact = true;
		this.archivedMessagesCalled = false;
	}

	/**
	 * Passing -1 for the mute values or isPrivate, or NOT_BLABLA_CONTACT for type, keeps them
	 * unset so getContentValues omits them; lastMessage starts empty.
	 */
	public Contact(int userProfileId, String jid, String name, String statusMessage, int type, Date lastSeen, int presence, int imageFileId, int muteNotification, int muteInternalNotification, String backGroundName, int isPrivate) {
		this.statusMessage = "Let's BlaBla";
		this.presence = -1;
		this.type = NOT_BLABLA_CONTACT;
		this.typing = false; 
		this.isBlablaContact = true;
		this.archivedMessagesCalled = false;
		this.userProfileId = userProfileId;
		this.jid = jid;
		this.name = name;
		this.statusMessage = statusMessage;
		this.type = type;
		this.presence = presence;
		this.lastSeen = lastSeen;
		this.muteNotification = muteNotification;
		this.muteInternalNotification = muteInternalNotification; 
		this.InChatBackground = backGroundName;
		this.isPrivate = isPrivate;
		this.lastMessage = "";
	}

	/**
	 * Reads the row the cursor is positioned on, so the caller must move it first and select every
	 * roster column used here, as getNoneContacts does with SELECT *. The phone column becomes jid
	 * and the subscription column becomes type.
	 */
	public Contact(Cursor cursor) {
		this.statusMessage = "Let's BlaBla";
		this.presence = -1;
		this.type = NOT_BLABLA_CONTACT;
		this.typing = false;
		this.isBlablaContact = true;
		this.archivedMessagesCalled = false;
		this.jid = cursor.getString(cursor.getColumnIndex(Contact.FIELD_PHONE));
		this.name = cursor.getString(cursor.getColumnIndex(Contact.FIELD_NAME));
		// A NULL status column keeps the default text.
		if(!cursor.isNull(cursor.getColumnIndex(Contact.FIELD_STATUS_MESSAGE))) {
			this.statusMessage = cursor.getString(cursor.getColumnIndex(Contact.FIELD_STATUS_MESSAGE));
		}
		this.presence = cursor.getInt(cursor.getColumnIndex(Contact.FIELD_PRESENCE));
		
		// NULL and 0 both leave lastSeen null; any other value is epoch milliseconds, the form
		// getContentValues stores.
		if(!cursor.isNull(cursor.getColumnIndex(Contact.FIELD_LAST_SEEN))) {
			long lsLong = cursor.getLong(cursor.getColumnIndex(Contact.FIELD_LAST_SEEN));
			if (lsLong != 0) {
				this.lastSeen = new Date(lsLong);
			}
		}
		this.type = cursor.getInt(cursor.getColumnIndex(Contact.FIELD_SUBSCRIBTION));
		// The mute columns are declared DEFAULT 0, so a row inserted without them reads back 0
		// here, not the -1 unset value.
		this.muteNotification = cursor.getInt(cursor.getColumnIndex(Contact.FIELD_MUTE_NOTIFICATION));
		this.muteInternalNotification = cursor.getInt(cursor.getColumnIndex(Contact.FIELD_MUTE_INTERNAL_NOTIFICATION));
		this.InChatBackground = cursor.getString(cursor.getColumnIndex(Contact.FIELD_INCHAT_BACKGROUND));
		
		// A NULL is_private keeps -1.
		if (!cursor.isNull(cursor.getColumnIndex(Contact.FIELD_IS_PRIVATE))) {
			this.isPrivate = cursor.getInt(cursor.getColumnIndex(Contact.FIELD_IS_PRIVATE));
		}
	}

	/**
	 * Keys are read in the order shown. A missing key, as getContentValues leaves out for an unset
	 * field, keeps the constructor default.
	 */
	public Contact(ContentValues aValues) {
		this.statusMessage = "Let's BlaBla";
		this.presence = -1;
		this.type = NOT_BLABLA_CONTACT;
		this.typing = false;
		this.isBlablaContact = true;
		this.archivedMessagesCalled = false;

		try {
			Integer intValue = -1;
			String value = aValues.getAsString(FIELD_PHONE);
			if (value != null) {
				this.jid = value;
			}

			value = aValues.getAsString(FIELD_NAME);
			if (value != null) {
				this.name = value;
			}
			value = aValues.getAsString(FIELD_STATUS_MESSAGE);
			if (value != null) {
				this.statusMessage = value;
			}

			// -1 in the values, or no value, means unset, so the constructor default is kept.
			intValue = aValues.getAsInteger(FIELD_SUBSCRIBTION);
			if (intValue != null && intValue != -1) {
				this.type = intValue;
			}

			intValue = aValues.getAsInteger(FIELD_PRESENCE);
			if (intValue != null && intValue != -1) {
				this.presence = intValue;
			}
			intValue = aValues.getAsInteger(FIELD_IS_PRIVATE);
			if (intValue != null && intValue != -1) {
				this.isPrivate = intValue;
			}
			if (aValues.getAsInteger(FIELD_MUTE_NOTIFICATION) != null && aValues.getAsInteger(FIELD_MUTE_NOTIFICATION) != -1) {
				this.muteNotification = aValues.getAsInteger(FIELD_MUTE_NOTIFICATION);
			}
			if (aValues.getAsInteger(FIELD_MUTE_INTERNAL_NOTIFICATION) != null && aValues.getAsInteger(FIELD_MUTE_INTERNAL_NOTIFICATION) != -1) {
				this.muteInternalNotification = aValues.getAsInteger(FIELD_MUTE_INTERNAL_NOTIFICATION);
			}

			value = aValues.getAsString(FIELD_INCHAT_BACKGROUND);
			if (value != null) {
				this.InChatBackground = value;
			}

			// 0 is treated like a missing key, so lastSeen stays null.
			Long lsLong = aValues.getAsLong(FIELD_LAST_SEEN);
			if (lsLong != null && lsLong != 0) {
				this.lastSeen = new Date(lsLong);
			}
			
		} catch (Exception ex) {
			// A failure is only logged; fields assigned before it keep their new values and the
			// rest keep the defaults.
			Log.d("com.blablaConnect", "Exception, Contact.java =>", ex);
		}
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: jid, name, status, last-seen millis,
	 * presence, type, then four flags stored as 0 or 1. Fields outside that list, such as the mute
	 * values, isPrivate and userProfileId, come back with their defaults.
	 */
	public Contact(Parcel in) {
		this.statusMessage = "Let's BlaBla";
		this.presence = -1;
		this.type = NOT_BLABLA_CONTACT;
		this.typing = false;
		this.isBlablaContact = true;
		this.archivedMessagesCalled = false;
		
		try {
			this.jid = in.readString();
			this.name = in.readString();
			this.statusMessage = in.readString();
			this.lastSeen = new Date(in.readLong());
			this.presence = in.readInt();
			this.type = in.readInt();
			this.typing = in.readInt() == 0 ? false : true;
			this.isBlablaContact = in.readInt() == 0 ? false : true;
			this.hasNotification = in.readInt() == 0 ? false : true;
			this.archivedMessagesCalled = in.readInt() == 0 ? false : true;
		} 
		catch (Exception ex) {
		}
	}
	
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds the column values for insert and update, leaving out each field that holds its unset
	 * marker. For example, a contact with type SUBSCRIBTION_BOTH (2) and presence -1 yields
	 * subscribtion=2 and no presence key, so an update keeps the stored presence.
	 */
	public ContentValues getContentValues() {
		ContentValues contactValues = new ContentValues();
		try {
			if (jid != null) {
				contactValues.put(FIELD_PHONE, jid);
			}
			if (name != null) {
				contactValues.put(FIELD_NAME, name);
			}
			// Needs a logged-in account; if loggedInAccount is null the exception is logged and
			// the values returned lack this and every later column.
			contactValues.put(FIELD_USER_PROFILE_ID, UserProfile.loggedInAccount.id);
			// The default status text, like no status, is never stored, so the column stays empty
			// and getStatusMessage supplies the text on read.
			if (statusMessage != null && !statusMessage.equals("Let's BlaBla")) {
				contactValues.put(FIELD_STATUS_MESSAGE, statusMessage);
			}

			if (type != NOT_BLABLA_CONTACT) {
				contactValues.put(FIELD_SUBSCRIBTION, type);
			}
			if (lastSeen != null) {
				contactValues.put(FIELD_LAST_SEEN, lastSeen.getTime());
			}
			if (presence != -1) {
				contactValues.put(FIELD_PRESENCE, presence);
			}
			if (muteNotification != -1) {
				contactValues.put(FIELD_MUTE_NOTIFICATION, muteNotification);
			}

			if (muteInternalNotification != -1) {
				contactValues.put(FIELD_MUTE_INTERNAL_NOTIFICATION, muteInternalNotification);
			}
			
			
			if (isPrivate != -1) {
				contactValues.put(FIELD_IS_PRIVATE, isPrivate);
			}

			if (InChatBackground != null) {
				contactValues.put(FIELD_INCHAT_BACKGROUND, InChatBackground);
			}
		} catch (Exception ex) {
			Log.d("com.blablaConnect", "Exception, Contact.java =>", ex);
		}
		return contactValues;
	}


	/**
	 * Null or empty gives the default text, which pairs with getContentValues never storing it.
	 */
	public String getStatusMessage() {
		if (statusMessage != null && !statusMessage.equals("")) {
			return statusMessage;
		}
		return "Let's BlaBla";
	}

	/**
	 * Falls back to jid when name is null or empty, so a nameless contact shows its phone.
	 */
	public String getName() {
		if (name != null && !name.equals("")) {
			return name;
		}
		return jid;
	}
	
	/**
	 * Only a null name falls back to jid alone; an empty name still yields a leading space before
	 * jid.
	 */
	public String toString() {
		if (name != null) {
			return name + " " + jid;
		} else {
			return jid;
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insert() {
		return BlaBlaApplication.getDataBaseCreator().insert(ROSTER_TABLE_NAME, getContentValues());
	}

	/**
	 * Matches rows by escaped phone and logged-in profile id and writes only the columns
	 * getContentValues includes; true when at least one row changed. A null jid is matched as the
	 * text null.
	 */
	public boolean update() {
		return BlaBlaApplication.getDataBaseCreator().update(ROSTER_TABLE_NAME,
				FIELD_PHONE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(jid)) + " AND " + FIELD_USER_PROFILE_ID + "=" + UserProfile.loggedInAccount.id, getContentValues());
	}
	
	/**
	 * Removes rows matched the same way as update; true when any row was deleted.
	 */
	public boolean delete() {
		return BlaBlaApplication.getDataBaseCreator().delete(ROSTER_TABLE_NAME, FIELD_PHONE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(jid)) + " AND " + FIELD_USER_PROFILE_ID + "=" + UserProfile.loggedInAccount.id);
	}
		
	/**
	 * Returns an open cursor of avatar_data and phone for the logged-in profile's TO and BOTH
	 * subscriptions, ordered by name; the caller must close it.
	 */
	public static Cursor loadAllContactsImages() {
		return BlaBlaApplication.getDataBaseCreator().db.rawQuery("select " + Contact.FIELD_AVATAR_DATA + ", " + Contact.FIELD_PHONE + " from " + Contact.ROSTER_TABLE_NAME
				+ " where " + Contact.FIELD_USER_PROFILE_ID + "=" + UserProfile.loggedInAccount.id + " And ( " + Contact.FIELD_SUBSCRIBTION + " = " + Contact.SUBSCRIBTION_BOTH + " or " + Contact.FIELD_SUBSCRIBTION + " = " + Contact.SUBSCRIBTION_TO + " ) ORDER BY " + Contact.FIELD_NAME, null);
	}
	
	/**
	 * Lets Android rebuild a Contact from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Creator<Contact>() {

		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// always write every field so the order matches Contact(Parcel)
		dest.writeString(jid);
		dest.writeString(name);
		dest.writeString(statusMessage);
		// A null lastSeen is written as 0 so the long slot is always present and later reads stay
		// aligned.
		dest.writeLong(lastSeen != null ? lastSeen.getTime() : 0);
		dest.writeInt(presence);
		dest.writeInt(type);
		// Flags go out as 1 or 0; the reader treats any non-zero value as true.
		dest.writeInt(typing ? 1 : 0);
		dest.writeInt(isBlablaContact ? 1 : 0);
		dest.writeInt(hasNotification ? 1 : 0);
		dest.writeInt(archivedMessagesCalled ? 1 : 0);

	}
	
	/**
	 * True when at least one roster row of the logged-in profile has mute_Notification equal to 1;
	 * moveToFirst is false on an empty result, and the cursor is closed before returning.
	 */
	public static boolean getIfMutedContactsFound() {
		String sql = "SELECT *" +
				" FROM " + Contact.ROSTER_TABLE_NAME +
				" WHERE " + Contact.ROSTER_TABLE_NAME + "." + Contact.FIELD_MUTE_NOTIFICATION + "=1" +
				" and " + Contact.ROSTER_TABLE_NAME + "." + Contact.FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id;

		Cursor c = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	/**
	 * Same check for the value 0, which is also the column default, so rows never given a mute
	 * value count as unmuted.
	 */
	public static boolean getIfUnMutedContactsFound() {
		String sql = "SELECT *" +
				" FROM " + Contact.ROSTER_TABLE_NAME +
				" WHERE " + Contact.ROSTER_TABLE_NAME + "." + Contact.FIELD_MUTE_NOTIFICATION + "=0" +
				" and " + Contact.ROSTER_TABLE_NAME + "." + Contact.FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id;

		Cursor c = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	/**
	 * Sets the mute value on every roster row of the logged-in profile at once, replacing any
	 * per-contact values.
	 */
	public static void updateMuteField(int muteNotification) {
		String MutenotificationRecentSingle = "update " + Contact.ROSTER_TABLE_NAME +
				" set " + Contact.FIELD_MUTE_NOTIFICATION + " = " + muteNotification +
				" where " +
				" " + Contact.FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id;

		BlaBlaApplication.getDataBaseCreator().db.execSQL(MutenotificationRecentSingle);			

	}
	
	/**
	 * Sets is_private on every roster row of the logged-in profile.
	 */
	public static void updatePrivateField(int isPrivate) {
		String updatePrivateFieldQuery = "update " + Contact.ROSTER_TABLE_NAME +
				" set " + Contact.FIELD_IS_PRIVATE + " = " + isPrivate +
				" where " +
				" " + Contact.FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id;

		BlaBlaApplication.getDataBaseCreator().db.execSQL(updatePrivateFieldQuery);			
		
	}
	
	/**
	 * Runs the same profile-wide is_private update as updatePrivateField.
	 */
	public static void updateAllContactsWithPrivateChat(int isPrivate) {
		String updatePrivateFieldInContactsQuery = "update " + Contact.ROSTER_TABLE_NAME +
				" set " + Contact.FIELD_IS_PRIVATE + " = " + isPrivate +
				" where " +
				" " + Contact.FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id;

		BlaBlaApplication.getDataBaseCreator().db.execSQL(updatePrivateFieldInContactsQuery);			
		
	}

	/**
	 * Collects the logged-in profile's contacts whose subscription is NONE, building each through
	 * the Cursor constructor. The result is never null: no rows give an empty list, and the cursor
	 * is closed in finally even if a row fails to load.
	 */
	public static ArrayList<Contact> getNoneContacts() {
		ArrayList<Contact> contacts = null;
		String sql  =   "SELECT * " +
				" FROM " + Contact.ROSTER_TABLE_NAME +
				" WHERE " + Contact.ROSTER_TABLE_NAME + "." + Contact.FIELD_SUBSCRIBTION + " = " + Contact.SUBSCRIBTION_NONE +
				" and " + Contact.ROSTER_TABLE_NAME + "." + Contact.FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id;
		
		Cursor cursor = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
		try {
			contacts = new ArrayList<Contact>();
			if (cursor.moveToFirst()) {
				do {
					Contact contact = new Contact(cursor);
					contacts.add(contact);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}

}
