/*
 * Models one entry of the call history and loads the logged-in account's calls from the local
 * database. getAllRecentCalls runs one SQL query, turns each row into a ContentValues map and
 * hands it to the ContentValues constructor, which copies the columns into fields. Every
 * constructor resolves a Contact for the number: the logged-in user's own number gets a Contact
 * built from UserProfile.loggedInAccount, and other numbers are looked up through the
 * application's contacts controller. All of them read UserProfile.loggedInAccount, so it must be
 * set before any Recent is built.
 */
package com.evvotec.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.evvotec.view.BlaBlaApplication;

import java.util.ArrayList;
import java.util.Date;

public class Recent {
	public int id;
	public String extra_data;
	public String contactNumber;
	public String contactName;
	public String value;
	public int recentType;
	public Date date;
	public int status;
	public Contact contact;
	/**
	 * Entries grouped under this one; it starts empty, but the first constructor replaces it with
	 * the list passed in, sharing that list rather than copying it.
	 */
	public ArrayList<Recent> groupedRecent = new ArrayList<Recent>();
	public Boolean isBlaBlaCall;

	/**
	 * Builds an entry from explicit values; date and isBlaBlaCall are left unset here.
	 */
	public Recent(int id, String extra_data, String contactName,
			String contactNumber, String value, int recentType,
			ArrayList<Recent> groupedRecent, int status) {
		this.id = id;
		this.extra_data = extra_data;
		this.contactName = contactName;
		this.contactNumber = contactNumber;
		this.value = value;
		this.recentType = recentType;
		this.groupedRecent = groupedRecent;
		this.status = status;
		// The logged-in user's own number gets a contact built from the profile
		if (this.contactNumber.equals(UserProfile.loggedInAccount.userNumber
				.substring(2))) {
			this.contact = new Contact();
			this.contact.jid = UserProfile.loggedInAccount.userNumber
					.substring(2);
			this.contact.name = UserProfile.loggedInAccount.userName;
		} else
			this.contact = BlaBlaApplication.getContactsController()
					.getContactFromLocalArray(contactNumber);

	}

	/**
	 * Builds a recent call from a row of {@link #getAllRecentCalls()}.
	 */
	public Recent(ContentValues cv) {
		this.groupedRecent = new ArrayList<Recent>();
		Integer id = cv.getAsInteger("id");
		if (id != -1)
			this.id = id;
		String extra_data = cv.getAsString("extra_data");
		if (extra_data != null)
			this.extra_data = extra_data;
		Integer recentType = cv.getAsInteger("type");
		if (recentType != -1)
			this.recentType = recentType;
		String contactName = cv.getAsString("name");
		if (contactName != null)
			this.contactName = contactName;
		String contactNumber = cv.getAsString("number");
		if (contactNumber != null)
			this.contactNumber = contactNumber;
		String value = cv.getAsString("value");
		if (value != null)
			this.value = value;
		Long date = cv.getAsLong("date");
		// The stored date is handed to Date as milliseconds since the epoch.
		if (date != -1)
			this.date = new Date(date);
		Integer status = cv.getAsInteger("status");
		if (status != -1)
			this.status = status;
		// Only a stored 1 marks a BlaBla call; 0 or any other number gives false.
		this.isBlaBlaCall = cv.getAsInteger("is_blabla_call") == 1 ? true
				: false;
		// The profile number is compared with its first two characters dropped, the same form that
		// becomes the contact's jid below.
		if (this.contactNumber.equals(UserProfile.loggedInAccount.userNumber
				.substring(2))) {
			this.contact = new Contact();
			this.contact.jid = UserProfile.loggedInAccount.userNumber
					.substring(2);
			this.contact.name = UserProfile.loggedInAccount.userName;
		} else
			this.contact = BlaBlaApplication.getContactsController()
					.getContactFromLocalArray(contactNumber);
	}

	/**
	 * Builds a bare entry for one number, with only the number and its contact set.
	 */
	public Recent(String recentContact) {
		this.groupedRecent = new ArrayList<Recent>();
		this.contactNumber = recentContact;
		if (this.contactNumber.equals(UserProfile.loggedInAccount.userNumber
				.substring(2))) {
			this.contact = new Contact();
			this.contact.jid = UserProfile.loggedInAccount.userNumber
					.substring(2);
			this.contact.name = UserProfile.loggedInAccount.userName;
		} else
			this.contact = BlaBlaApplication.getContactsController()
					.getContactFromLocalArray(recentContact);
	}

	public static ArrayList<Recent> getAllRecentCalls() {
		// The left join keeps calls whose number has no roster entry, leaving name null so
		// contactName stays unset. Both tables are filtered to the logged-in account, newest
		// first, and the aliases match the keys the ContentValues constructor reads.
		String select_query = " select "
				+ "calls._id as 'id', "
				+ "calls.cost as 'extra_data', "
				+ "calls.contact as 'number', "
				+ "calls.duration as 'value', "
				+ "calls.date as 'date', "
				+ "calls.type as 'type', "
				+ "calls.status as 'status', "
				+ "calls.is_blabla_call as 'is_blabla_call', "
				+ "user_roster.name as 'name'"
				+ " from calls"
				+ " left join user_roster"
				+ " on calls.contact = user_roster.phone"
				+ " and user_roster.user_profile_id = "
				+ UserProfile.loggedInAccount.id
				+ " where calls.user_profile_id = "
				+ UserProfile.loggedInAccount.id + " order by date desc" + ";";
		Cursor c = BlaBlaApplication.getDataBaseCreator().db
				.rawQuery(select_query, null);
		ArrayList<Recent> recent;
		try {
			recent = new ArrayList<Recent>();
			if (c.moveToFirst()) {
				do {
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, cv);
					Recent rc = new Recent(cv);
					recent.add(rc);
				} while (c.moveToNext());
			}
		} finally {
			// Closing in finally releases the cursor even if building an entry throws.
			c.close();
		}
		return recent;
	}
}
