/*
 * Maps one row of the user_contacts table to a plain object and back. Rows come in as
 * ContentValues, either through the constructor or createFromContentValue, or from a Cursor that
 * createFromDb first copies into ContentValues. getContentValues builds the row for writes and
 * stamps it with the UserProfile.loggedInAccount id, so a profile must be logged in before insert,
 * update or delete. update and delete find the row by phone and profile id, not by _id.
 */
package com.evvotec.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.evvotec.view.BlaBlaApplication;

import java.util.ArrayList;

/**
 * AddressBookContact 
 * Address book contact of the logged in user, stored in the user_contacts table.
 */

public class AddressBookContact {
	
	public static final String USER_CONTACTS_TABLE_NAME = "user_contacts";
	/**
	 * getNumbersForSameContact expects several phone rows to share one _id value.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_USER_PROFILE_ID = "user_profile_id";
	public static final String FIELD_CONTACT_NAME = "contact_name";
	public static final String FIELD_PHONE = "phone";
	/**
	 * getContentValues writes this as a boolean, and createFromContentValue reads it back as an
	 * integer.
	 */
	public static final String FIELD_SENT = "sent";
	
	public String id;
	public String phoneNumber;
	public String contactName;
	public boolean sent;
	
	public AddressBookContact(String id,
								String phoneNumber, 
								String contactName, 
								boolean sent
								){
		
		this.id = id;
		this.phoneNumber = phoneNumber;
		this.contactName = contactName;
		this.sent = sent;
	}
	  
	  /**
	   * Unlike createFromContentValue, this reads sent with getAsBoolean and overwrites every
	   * field, even when the value is absent.
	   */
	  public AddressBookContact(ContentValues cv){
		  this.id = cv.getAsString(AddressBookContact.FIELD_ID);
		  this.phoneNumber = cv.getAsString(AddressBookContact.FIELD_PHONE);
		  this.contactName = cv.getAsString(AddressBookContact.FIELD_CONTACT_NAME);
		  this.sent = cv.getAsBoolean(AddressBookContact.FIELD_SENT);
	  }
	  
	  /**
	   * The profile id comes from the logged-in account, not from this object, so the row is filed
	   * under whoever is logged in at write time.
	   */
	  public ContentValues getContentValues(){
			
			ContentValues cv = new ContentValues();
			cv.put(FIELD_USER_PROFILE_ID, UserProfile.loggedInAccount.id);
			cv.put(FIELD_ID, this.id);
			cv.put(FIELD_PHONE, this.phoneNumber);
			cv.put(FIELD_CONTACT_NAME, this.contactName);
			cv.put(FIELD_SENT, this.sent);

			return cv;
		}
	  
	  public AddressBookContact(){
		  
	  }
	  
	  /**
	   * The cursor must already be positioned on a row.
	   */
	  public void createFromDb(Cursor c){
		  ContentValues args = new ContentValues();
		  DatabaseUtils.cursorRowToContentValues(c, args);
		  createFromContentValue(args);
	  }
	  
	  /**
	   * A string field changes only when its column is present, so a missing column keeps the old
	   * value. sent is always reset: a stored 1 gives true, while 0 or a missing value gives
	   * false.
	   */
	  public void createFromContentValue(ContentValues args){


			String tmp = args.getAsString(FIELD_ID);
			if (tmp != null)
				this.id = tmp;

			tmp = args.getAsString(FIELD_CONTACT_NAME);
			if (tmp != null)
				this.contactName = tmp;
			
			tmp = args.getAsString(FIELD_PHONE);
			if (tmp != null)
				this.phoneNumber = tmp;
			
			Integer tmp1 = args.getAsInteger(AddressBookContact.FIELD_SENT);
			if (tmp1 != null)
				if (tmp1.intValue() > 0)
					this.sent = true;
				else
					this.sent = false;
			else
				this.sent = false;
		
	  }
	  
	  /**
	   * Returns the logged-in profile's rows whose _id matches the _id of a row with a phone LIKE
	   * numberJid. numberJid is bound as a parameter, not spliced into the SQL.
	   */
	  public static ArrayList<AddressBookContact> getNumbersForSameContact(String numberJid){
		  // The subquery is not limited to the profile, and as a scalar subquery SQLite uses only
		  // its first row.
		  String sql = "select * from "+AddressBookContact.USER_CONTACTS_TABLE_NAME+
				  " where " + AddressBookContact.FIELD_USER_PROFILE_ID+" = "+UserProfile.loggedInAccount.id+
				  " and "+ AddressBookContact.FIELD_ID + " like ( select " + AddressBookContact.FIELD_ID + " from " + AddressBookContact.USER_CONTACTS_TABLE_NAME +
				  " where " + FIELD_PHONE + " like ? )"; 
		    Cursor c = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, new String[] { String.valueOf(numberJid) });
		    try {
		    	ArrayList<AddressBookContact> result = new ArrayList<AddressBookContact>();
		    	// With fewer than two rows the number has no other numbers for its contact, so an
		    	// empty list is returned. The finally block still closes the cursor.
		    	if (c.getCount() < 2)
		    		return result;
		        if(c.moveToFirst()) {
		            do {
		                ContentValues cv = new ContentValues(); 
		                DatabaseUtils.cursorRowToContentValues(c, cv);
		                AddressBookContact rc = new AddressBookContact(cv);
		                result.add(rc);
		            } while (c.moveToNext());
		        }
		        return result;
		    } finally {
		        c.close();
		    }
	  }
	  
	/**
	 * Insert.
	 */
	public long insert() {
		return BlaBlaApplication.getDataBaseCreator()
				.insert(USER_CONTACTS_TABLE_NAME, getContentValues());
	}
	
	/**
	 * Update.
	 */
	public boolean update() {
		// Single quotes in the phone are doubled so the SQL literal stays intact. String.valueOf
		// turns a null phone into the text null.
		return BlaBlaApplication.getDataBaseCreator().update(
				USER_CONTACTS_TABLE_NAME,
				FIELD_PHONE + "= '" + String.valueOf(phoneNumber).replace("'", "''") + "' And " + FIELD_USER_PROFILE_ID
						+ " = " + UserProfile.loggedInAccount.id,
				getContentValues());
	}
	
	/** Delete
	 * 
	 */
	public boolean delete() {
		
		// escaping '
		if (this.contactName != null)
			this.contactName = this.contactName.replace("'", "''");
		
		// Deletes the logged-in profile's rows whose phone equals phoneNumber, quoted the same way
		// as in update.
		return BlaBlaApplication.getDataBaseCreator().delete(
				USER_CONTACTS_TABLE_NAME,
				FIELD_PHONE + " = '" + String.valueOf(phoneNumber).replace("'", "''") + "' And " + FIELD_USER_PROFILE_ID
						+ " = " + UserProfile.loggedInAccount.id);
	}

}
