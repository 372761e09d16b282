/*
 * Keeps an in-memory cache of phone numbers and display names read from the Android contacts
 * provider, and answers lookups against it. getAllAddressBookContacts queries phone rows through
 * getAllContacts, normalizes each number, replaces the cache under its lock and then tells every
 * registered AddressBookViewListener. getNameIfFound scans that same cache under the same lock.
 * getBitmap works apart from the cache: it looks a number up in the provider directly and falls
 * back to a placeholder image. The cache and listener list are static, so all instances share
 * them.
 */
package com.evvotec.controller;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.velsaria.R;
import com.evvotec.utilities.Utils;
import com.evvotec.view.BlaBlaApplication;
import com.evvotec.view.BlaBlaHome;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddressBookController {
	public static boolean syncStarted = false;
	public static final String MethodTag="AddressBookController , Method==> ";
	public static final String ExceptionTag="AddressBookController , Exception==> ";

	/**
	 * contactNumber holds the number after non-digits are removed and Utils.adjustNumber is
	 * applied, which is the form getNameIfFound matches against.
	 */
	public static class CachedAddressBookContact{
		public String contactNumber;
		public String contactName;
		public CachedAddressBookContact(String contactNumber,String contactName){
			 this.contactName=contactName;
			 this.contactNumber=contactNumber;
		}
	}
	
	/**
	 * The wrapper synchronizes single calls, but iterating needs a lock on the list itself, which
	 * both the refresh and the lookup take.
	 */
	public  static List<CachedAddressBookContact> cachedAddressBookContacts = Collections.synchronizedList(new ArrayList<CachedAddressBookContact>());

	public static ArrayList<AddressBookViewListener> listeners = new ArrayList<AddressBookViewListener>();

	public void addAddressBookListener(AddressBookViewListener view) {
		if (!listeners.contains(view)) {
			listeners.add(view);
		}
	}

	public void removeAddressBookListener(AddressBookViewListener view) {
		listeners.remove(view);
	}
	Context context;
	public AddressBookController(Context context) {
		super();
		this.context = context;
	}


	/**
	 * Looks up the contact id for a number with PhoneLookup, then decodes that contact's photo.
	 * With no matching contact or no photo it returns the unknown-picture drawable. The cursor is
	 * closed on both branches.
	 */
	public static Bitmap getBitmap(String crPhone) {   
		Uri urinumber = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(crPhone));
		Cursor mycursor=BlaBlaApplication.context.getContentResolver().query(urinumber,new String[]{BaseColumns._ID},null,null,null);
		Bitmap bm = null;
		if(mycursor!=null && mycursor.moveToFirst()){
			Uri u = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mycursor.getInt(0));
			InputStream s = ContactsContract.Contacts.openContactPhotoInputStream(BlaBlaApplication.context.getContentResolver(), u);
			bm = BitmapFactory.decodeStream(s);
			try {
				if (s != null)
					s.close();
			} catch (IOException e) {
				Log.d("com.blablaConnect",ExceptionTag,e);
			}
			if(bm==null)
			{
				bm=BlaBlaHome.getImageManager().getBitmap(R.drawable.picture_unknown);
			}
			mycursor.close(); 
		}
		else
		{
			bm=BlaBlaHome.getImageManager().getBitmap(R.drawable.picture_unknown);
			if(mycursor!=null)
				mycursor.close(); 
		}
		return bm;
	}


	/**
	 * The cache is cleared only once the query returns a row, so a null or empty result keeps the
	 * previous entries and notifies no listener.
	 */
	public static  void getAllAddressBookContacts(){
		Cursor mCursor =  getAllContacts();        
		try{
			if (mCursor!=null && mCursor.moveToFirst()){
				synchronized (cachedAddressBookContacts) {
					cachedAddressBookContacts.clear();
					do {
						try {
							int colIdx = -1;
							String displayName = null;
							String phoneNumber = null;
							colIdx = mCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
							displayName = mCursor.getString(colIdx);
							colIdx = mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							phoneNumber = mCursor.getString(colIdx);
							// Removing non-digits turns "+1 (555) 010-2000" into "15550102000". A
							// null number throws here, and the catch below skips that row.
							phoneNumber = phoneNumber.replaceAll("\\D+","");
							phoneNumber = Utils.adjustNumber(phoneNumber);
							cachedAddressBookContacts.add(new CachedAddressBookContact(phoneNumber, displayName));
						}
						catch (Exception e) {
							Log.d("com.blablaConnect",ExceptionTag,e);
						}
					}	while (mCursor.moveToNext());
					Log.d("com.blablaConnect","AddressBoooooooooooooooooooooooooooooooooooooook");
					// Listeners run while the cache lock is held, so lookups on other threads wait
					// until they return.
					for (AddressBookViewListener view : listeners) {
						view.onAddressBookRefreshed();
					}
				}
			}

		}
		finally{
			if(mCursor!=null)
				mCursor.close();
		}
	}




	/**
	 * Reads phone rows from the Data table sorted by display name. A contact with several numbers
	 * gives one row per number, and each becomes its own cache entry.
	 */
	private static Cursor getAllContacts()
	{
		final String WHERE_CONDITION =
				ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
		final String[] PROJECTION = 
			{
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
			};
		final String SORT_ORDER =
				ContactsContract.Data.DISPLAY_NAME;
		return BlaBlaApplication.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION, WHERE_CONDITION, null,SORT_ORDER);        
	}

	/**
	 * Checks if the number exists in contacts and returns the matching contact
	 * @param number the number to check if exsits
	 * @return the matching contact , null if not found
	 */
	public static CachedAddressBookContact getNameIfFound(String number)
	{
		CachedAddressBookContact result = null;
		synchronized (cachedAddressBookContacts) {
			for (CachedAddressBookContact aContact : cachedAddressBookContacts) {
				// Substring match, and the first hit wins: "0102000" matches "15550102000". An
				// empty query, such as a hidden caller's, matches no entry.
				if (number.length() > 0 && aContact.contactNumber.contains(number)) {
					result = aContact;
					break;
				}

			}
		}
		return result;
	} 
}
