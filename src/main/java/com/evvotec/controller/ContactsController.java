/*
 * Keeps the app's in-memory contact list and its view listeners, and removes a phone number from
 * both the app's cached address book and the device contacts. Removal from the device finds each
 * contact matching the number and reads its other numbers, emails, account and photo. It then
 * deletes the whole contact and, if the contact had more than one phone row, inserts a new contact
 * carrying what remains. Name lookups try the cached address book first and then the in-memory
 * list, and both lists are walked while holding their own lock.
 */
package com.evvotec.controller;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.evvotec.model.AddressBookContact;
import com.evvotec.model.Contact;
import com.evvotec.view.BlaBlaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContactsController {
	public final static String MethodTag = "ContactsController , Method==> ";
	public final static String ExceptionTag = "ContactsController , Exception==> ";
	public boolean updateStarted = false;
	public boolean inProcess = false;
	/**
	 * Collections.synchronizedList locks each single call but not iteration, so every loop over
	 * this list in this class runs inside synchronized (blablaContacts).
	 */
	public List<Contact> blablaContacts = Collections
			.synchronizedList(new ArrayList<Contact>());
	HashMap<String, Group> groups = new HashMap<String, Group>();
	/**
	 * Listeners are kept in registration order, and fireOnAvatarChanged calls them in that order.
	 */
	ArrayList<ContactsViewListener> views;
	public static Object lockObject = new Object();
	Context context;
	Date lastseenDate = new Date(1900, 1, 1);
	Date serverLastSeen;
	ArrayList<String> contactToDelete;
	Contact deletedContact;

	/**
	 * The stored context is used by retrieveContactPhoto; the deletion methods use the context
	 * passed to them instead.
	 */
	public ContactsController(Context context) {
		views = new ArrayList<ContactsViewListener>();
		this.context = context;
	}

	/**
	 * A listener already registered, as judged by equals, is not added a second time.
	 */
	public void addContactsViewListener(ContactsViewListener l) {
		if (!views.contains(l))
			views.add(l);
	}

	/**
	 * Removes every cached address-book entry whose number equals Nubmer, calling delete on an
	 * AddressBookContact filled with that entry's name and number, then removes the number from
	 * the device contacts. The one AddressBookContact object is reused, so each delete sees the
	 * values of the latest match.
	 */
	public void DeleteContactFromBlaBlaAddressBoock(String Nubmer,
			Context context) {
		AddressBookContact ab = new AddressBookContact();
		for (int i = 0; i < AddressBookController.cachedAddressBookContacts
				.size(); i++) {
			if (Nubmer
					.equals(AddressBookController.cachedAddressBookContacts
							.get(i).contactNumber)) {
				ab.contactName = AddressBookController.cachedAddressBookContacts
						.get(i).contactName;
				ab.phoneNumber = AddressBookController.cachedAddressBookContacts
						.get(i).contactNumber;

				AddressBookController.cachedAddressBookContacts.remove(i);
				// The next entry has moved into this index, so it is checked next.
				i--;
				ab.delete();
			}
		}
		DeleteContactFromPhoneAddressBook(Nubmer, context);

	}

	/**
	 * Each device contact that matches the number is deleted and, when it had other phone rows,
	 * rebuilt through addAsContactAutomatic without the matching ones. An error in one contact is
	 * logged and the next contact is still processed.
	 */
	private void DeleteContactFromPhoneAddressBook(String contactNunber,
			Context context) {
		String mobilenumber = null;
		String homenumber = null;
		String worknumber = null;
		String othernumber = null;
		String mailwork = null;
		String mailhome = null;
		Cursor accountCursor = null;
		String account = null;
		String accountType = null;
		Cursor mailCursor = null;
		String name = null;
		String contact_Id = null;

		ContentResolver cr = context.getContentResolver();

		// The first character is dropped before lookup and comparison, so "x123" becomes "123". An
		// empty number throws StringIndexOutOfBoundsException here, outside any try, and it
		// reaches the caller.
		String Nubmer = contactNunber.substring(1);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Uri contactUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(Nubmer));
		// PhoneLookup returns each contact that has a matching number, sorted by display name.
		Cursor cur = cr.query(contactUri, null, null, null,
				ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		Uri image_Uri;
		Cursor cursor_phone = null;
		String image_uri;
		while (cur.moveToNext()) {
			try {
				// Nothing read for an earlier matching contact is carried into this one.
				mobilenumber = homenumber = worknumber = othernumber = null;
				mailwork = mailhome = account = accountType = null;
				ops.clear();

				String lookupKey = cur.getString(cur
						.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
				Uri uri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

				contact_Id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));

				name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

				// The account name and type are read so the re-created contact is stored in the
				// same account. If there are several raw contacts, the last one with a type wins;
				// with none, such as a contact kept only on the phone, both stay null.
				accountCursor = cr
						.query(ContactsContract.RawContacts.CONTENT_URI,
								new String[] {
										ContactsContract.RawContacts.ACCOUNT_NAME,
										ContactsContract.RawContacts.ACCOUNT_TYPE },
								ContactsContract.RawContacts.CONTACT_ID + "=?",
								new String[] { contact_Id }, null);
				image_uri = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
				image_Uri = Uri.withAppendedPath(
						ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI,
								Long.parseLong(contact_Id)),
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				while (accountCursor.moveToNext()) {
					if (accountCursor
							.getString(
									accountCursor
											.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)) != null) {
						account = accountCursor
								.getString(accountCursor
										.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
						accountType = accountCursor
								.getString(accountCursor
										.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
					}
				}
				accountCursor.close();

				mailCursor = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
										+ " = ?", new String[] { contact_Id },
								null);
				// Only home and work addresses are kept, and the last one of each type wins;
				// addresses of other types are left out of the rebuilt contact.
				while (mailCursor.moveToNext()) {
					int MAIL_TYPE = mailCursor
							.getInt(mailCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

					String mail = mailCursor
							.getString(mailCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

					switch (MAIL_TYPE) {
					case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
						mailhome = mail;
						break;

					case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
						mailwork = mail;
					}
				}
				mailCursor.close();
				cursor_phone = cr
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = " + contact_Id, null, null);

				// This counts every phone row, the matching one included, so a count of 2 means
				// one other row may survive.
				int phonecount = cursor_phone.getCount();
				String phNumber;
				byte[] bytes = null;
				// A contact with no phone rows is neither deleted nor rebuilt.
				if (cursor_phone.moveToFirst()) {

					do {
						phNumber = cursor_phone
								.getString(cursor_phone
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
						// Spaces are removed, then at most one prefix is stripped: "+2 0101 234"
						// becomes "+20101234" and then "0101234", and a number starting with "002"
						// loses three characters.
						phNumber = phNumber.replace(" ", "");
						if (phNumber.startsWith("002")) {
							phNumber = phNumber.substring(3);

						}

						else if (phNumber.startsWith("+2")) {
							phNumber = phNumber.substring(2);

						}

						else if (phNumber.startsWith("2")) {
							phNumber = phNumber.substring(1);

						}
						int PHONE_TYPE = cursor_phone
								.getInt(cursor_phone
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// Each of these four types keeps its last number. A number equal to the
						// removed one becomes null and so is left out, and phone types other than
						// these four are not carried over.
						switch (PHONE_TYPE) {
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
							if (phNumber.equals(Nubmer))
								homenumber = null;
							else
								homenumber = phNumber;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
							if (phNumber.trim().equals(Nubmer.trim()))
								mobilenumber = null;
							else
								mobilenumber = phNumber;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
							if (phNumber.trim().equals(Nubmer.trim()))
								othernumber = null;
							else
								othernumber = phNumber;
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
							if (phNumber.trim().equals(Nubmer.trim()))
								worknumber = null;
							else
								worknumber = phNumber;
							break;
						}

					} while (cursor_phone.moveToNext());

					// The photo is re-encoded as a lossless PNG so it can be written back into the
					// new contact. A photo that cannot be decoded is left out.
					if (image_uri != null) {
						Bitmap image = retrieveContactPhoto(contact_Id);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						if (image != null) {
							image.compress(Bitmap.CompressFormat.PNG, 100, stream);
							bytes = stream.toByteArray();
						}

					}

					context.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, ops);
					// Deleting through the lookup URI removes the whole contact with all its raw
					// contacts, not just the matching number.
					ops.add(ContentProviderOperation
							.newDelete(uri).build());
					cr.applyBatch(ContactsContract.AUTHORITY, ops);

					// For example, a contact holding the removed mobile number and one work number
					// has phonecount 2 and is rebuilt with the work number only. A contact whose
					// only row was the removed number is just deleted.
					if (phonecount > 1)

						addAsContactAutomatic(context.getApplicationContext(),
								name, mobilenumber, mailwork, mailhome,
								worknumber, homenumber, othernumber, account,
								accountType, bytes);

				}
				cursor_phone.close();
			} catch (Exception exc) {
				Log.d("com.blablaConnect", ExceptionTag, exc);
			}

		}
		// The cursors are closed again after the loop, which covers a row that threw before it
		// reached its own close calls.
		if (cur != null) {
			cur.close();
		}
		if (cursor_phone != null) {
			cursor_phone.close();
		}
		if (mailCursor != null) {
			mailCursor.close();
		}
		if (accountCursor != null) {
			accountCursor.close();
		}

	}

	/**
	 * Decodes the contact's stored photo into a Bitmap and returns null when the stream cannot be
	 * decoded. contactID must parse as a long.
	 */
	private Bitmap retrieveContactPhoto(String contactID) {
		Bitmap photo = null;
		try {
			InputStream inputStream = ContactsContract.Contacts
					.openContactPhotoInputStream(
							context.getContentResolver(),
							ContentUris.withAppendedId(
									ContactsContract.Contacts.CONTENT_URI,
									new Long(contactID)));
			if (inputStream != null) {
				photo = BitmapFactory.decodeStream(inputStream);

			}
			assert inputStream != null;
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return photo;
	}

	/**
	 * Builds one batch in which operation 0 inserts the raw contact, and every data row takes its
	 * RAW_CONTACT_ID from operation 0 through withValueBackReference, so that insert must stay
	 * first. Each null argument leaves its row out. Any failure is logged, and the caller is not
	 * told.
	 */
	public static void addAsContactAutomatic(Context context,
			String displayName, String mobileNumber, String mailwork,
			String mailHome, String workNumber, String home, String other,
			String AccountName, String accountType, byte[] bytes) {
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Null account values, as for a contact kept only on the phone, are inserted as they
			// are.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
							accountType)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
							AccountName).build());

			if (displayName != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								displayName).build());
			}

			if (mobileNumber != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								mobileNumber)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
						.build());
			}

			if (workNumber != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								workNumber)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
						.build());
			}

			if (home != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								home)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
						.build());
			}

			if (other != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								other)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
						.build());
			}

			if (mailwork != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								mailwork)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
								ContactsContract.CommonDataKinds.Email.TYPE_WORK)
						.build());

			}

			if (mailHome != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								mailHome)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
								ContactsContract.CommonDataKinds.Email.TYPE_HOME)
						.build());

			}

			if (bytes != null) {
				// Adding insert operation to operations list
				// to insert Photo in the table ContactsContract.Data
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Photo.PHOTO,
								bytes).build());
			}

			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception exc) {
			Log.d("com.blablaConnect", ExceptionTag, exc);
		}
	}

	public void removeContactViewListener(ContactsViewListener l) {
		views.remove(l);
	}

	/**
	 * The loop is index-based and reads the size on each pass, so a listener added during the loop
	 * is also called.
	 */
	public void fireOnAvatarChanged(String from) {
		for (int i = 0; i < views.size(); i++)
			views.get(i).onAvatarChanged(from);
	}

	/**
	 * groupId is not read. The lookup goes through the application's shared controller rather than
	 * this instance, and the result is null when no contact has that jid.
	 */
	public String getMemberName(String jid, String groupId) {
		String name = null;
		Contact buddy = BlaBlaApplication.getContactsController()
				.getContactFromLocalArray(jid);
		if (buddy != null) {
			name = buddy.name;
		}
		return name;
	}

	/**
	 * Merges buddy into the first list entry with the same jid and returns true; with no match
	 * nothing is added and false is returned. Only set values are copied, so a null field, -1 for
	 * presence or isPrivate, type NOT_BLABLA_CONTACT or the status text "Let's BlaBla" leaves the
	 * stored value as it is.
	 */
	public boolean updateContact(Contact buddy) {
		synchronized (blablaContacts) {
			for (int i = 0; i < blablaContacts.size(); i++) {
				if (blablaContacts.get(i).jid.equals(buddy.jid)) {
					if (buddy.name != null)
						blablaContacts.get(i).name = buddy.name;
					if (buddy.presence != -1)
						blablaContacts.get(i).presence = buddy.presence;
					if (buddy.statusMessage != null
							&& buddy.statusMessage.equals("Let's BlaBla") == false)
						blablaContacts.get(i).statusMessage = buddy.statusMessage;
					if (buddy.lastSeen != null)
						blablaContacts.get(i).lastSeen = buddy.lastSeen;
					if (buddy.addressBookPhoto != null)
						blablaContacts.get(i).addressBookPhoto = buddy.addressBookPhoto;
					if (buddy.emojiStatusMessage != null)
						blablaContacts.get(i).emojiStatusMessage = buddy.emojiStatusMessage;
					if (buddy.type != Contact.NOT_BLABLA_CONTACT)
						blablaContacts.get(i).type = buddy.type;
					if (buddy.isPrivate != -1)
						blablaContacts.get(i).isPrivate = buddy.isPrivate;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A non-empty address-book name wins. Otherwise, if getContactPhoneNumber is set, the cached
	 * contact's name is used, but only when its type is SUBSCRIBTION_TO or SUBSCRIBTION_BOTH.
	 * getFromServer is not read. A null number throws, and the exception is caught, so null is
	 * returned.
	 */
	public String getContactName(String contactNumber,
			boolean getContactPhoneNumber, boolean getFromServer) {
		String contactName = null;
		try {
			synchronized (AddressBookController.cachedAddressBookContacts) {
				for (AddressBookController.CachedAddressBookContact cachedBuddy : AddressBookController.cachedAddressBookContacts) {
					// An entry with a null or empty name is skipped, so a later entry with the
					// same number can still supply the name.
					if (contactNumber.equals(cachedBuddy.contactNumber)) {
						if (cachedBuddy.contactName != null
								&& cachedBuddy.contactName.equals("") == false) {
							contactName = cachedBuddy.contactName;
							return contactName;
						}
					}// if
				}// foreach
			}// synch

			if (getContactPhoneNumber) {
				Contact buddy = getContactFromLocalArray(contactNumber);
				if (buddy != null) {
					if (buddy.type == Contact.SUBSCRIBTION_BOTH
							|| buddy.type == Contact.SUBSCRIBTION_TO)
						contactName = buddy.name;
				}
			}
		} catch (Exception exc) {
			Log.d("com.blablaConnect", ExceptionTag, exc);
		}
		return contactName;
	}

	/**
	 * Returns the first entry whose jid equals contactNumber. A null argument returns null without
	 * taking the lock.
	 */
	public Contact getContactFromLocalArray(String contactNumber) {
		Contact result = null;
		if (contactNumber != null) {
			synchronized (blablaContacts) {
				for (Contact buddy1 : blablaContacts)
					if (contactNumber.equals(buddy1.jid)) {
						result = buddy1;
						break;
					}// if
			}// synch
		}// if
		return result;
	}
}
