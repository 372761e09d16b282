/*
 * Represents one row of the accounts table and converts it both ways: createFromDb and
 * createFromContentValue fill fields from a row, and getDbContentValues builds the column map that
 * insert and updateUserProfile write. Fields start at sentinel defaults such as id -1 and the text
 * "null", and reading a row only overwrites those whose columns hold a value. The static
 * loggedInAccount holds the account currently in use and is read elsewhere, for example by Recent.
 * getLastLoginAccount loads the row flagged active, and delete removes a row on a background
 * thread.
 */
package com.evvotec.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.evvotec.view.BlaBlaApplication;

public class UserProfile {

    /**
     * Stays -1 until a row supplies _id; getDbContentValues leaves _id out while it is -1.
     */
    public int id = -1;
    public String userNumber = "null";
    public String userName;
    public String password = "null";
    public int sipAccountId = -1;
    /**
     * Default status text; getDbContentValues skips the column while this text is unchanged.
     */
    public String statusMessage = "Let's BlaBla";
    public String countryCode = "";
    public String balance = "";
    public int presence = available;
    public String city = "";
    public String address = "";
    public String email = "";
    public boolean active = false;
    public String gcm_registration_id = "";
    public int readContact = 0;
    public String avatarId;
    public String alias;

    /**
     * Presence value for available status
     */
    public static final int available = 0;
    /**
     * Presence value for away status
     */
    public static final int away = 1;
    /**
     * Presence value for busy status
     */
    public static final int busy = 2;
    /**
     * Presence value for offline status
     */
    public static final int offline = 3;

    public static final String FIELD_AVATAR_ID = "avatar_id";
    public static final String FIELD_AVATAR_DATA = "avatar_data";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_USERNUMBER = "user_number";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_STATUS_MESSAGE = "status_Message";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    public static final String FIELD_BALANCE = "balance";
    public static final String FIELD_PRESENCE = "presence";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_READ_CONTACTS = "read_contacts";
    public static final String FIELD_GCM_ID = "gcm_registration_id";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_USER_NAME = "user_name";
    public static final String FIELD_ALIAS = "alias";


    public static String FIELD_IMAGE_FILE_ID = "image_file_id";

    // Read status
    public static final int unRead = 1;
    public static final int read = 2;

    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    /**
     * Shared current account; Recent's constructors and getAllRecentCalls dereference it, so it
     * must be assigned before they run.
     */
    public static UserProfile loggedInAccount;

    public UserProfile() {

    }

    /**
     * The cursor must already sit on a row, as getLastLoginAccount ensures with moveToFirst; the
     * row is copied into a ContentValues and read from there.
     */
    public void createFromDb(Cursor c) {
        ContentValues cv = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, cv);
        createFromContentValue(cv);
    }

    /**
     * Each column that is present and non-null overwrites its field, so absent columns keep the
     * current or default value.
     */
    public void createFromContentValue(ContentValues cv) {
        Integer id = cv.getAsInteger(UserProfile.FIELD_ID);
        if (id != null)
            this.id = id;
        String userNumber = cv.getAsString(UserProfile.FIELD_USERNUMBER);
        if (userNumber != null)
            this.userNumber = userNumber;
        String password = cv.getAsString(UserProfile.FIELD_PASSWORD);
        if (password != null)
            this.password = password;
        String statusMessage = cv.getAsString(UserProfile.FIELD_STATUS_MESSAGE);
        if (statusMessage != null)
            this.statusMessage = statusMessage;
        String countryCode = cv.getAsString(UserProfile.FIELD_COUNTRY_CODE);
        if (countryCode != null)
            this.countryCode = countryCode;
        String balance = cv.getAsString(UserProfile.FIELD_BALANCE);
        if (balance != null)
            this.balance = balance;
        String userName = cv.getAsString(UserProfile.FIELD_USER_NAME);
        if (userName != null)
            this.userName = userName;
        Integer presence = cv.getAsInteger(UserProfile.FIELD_PRESENCE);
        if (presence != null)
            this.presence = presence;
        // A missing active column counts as active; a stored 0 gives false and any other number,
        // such as 1 or 2, gives true.
        Integer active = cv.getAsInteger(UserProfile.FIELD_ACTIVE);
        if (active != null)
            this.active = active == 0 ? false : true;
        else
            this.active = true;
        Integer readContact = cv.getAsInteger(UserProfile.FIELD_READ_CONTACTS);
        if (readContact != null)
            this.readContact = readContact;
        String gcm_registration_id = cv.getAsString(UserProfile.FIELD_GCM_ID);
        if (gcm_registration_id != null)
            this.gcm_registration_id = gcm_registration_id;
        String avatarId = cv.getAsString(UserProfile.FIELD_AVATAR_ID);
        if (avatarId != null)
            this.avatarId = avatarId;
        // Unlike the other fields, alias is assigned even when null, so reading a row without an
        // alias clears one already set.
        String alias = cv.getAsString(UserProfile.FIELD_ALIAS);
        this.alias = alias;
        String city = cv.getAsString(UserProfile.FIELD_CITY);
        if (city != null)
            this.city = city;
        String address = cv.getAsString(UserProfile.FIELD_ADDRESS);
        if (address != null)
            this.address = address;
        String email = cv.getAsString(UserProfile.FIELD_EMAIL);
        if (email != null)
            this.email = email;
    }

    /**
     * Builds the column map for insert and update; columns guarded by a condition below are left
     * out of the map when it fails, so an update leaves them as stored.
     */
    public ContentValues getDbContentValues() {
        ContentValues args = new ContentValues();
        if (this.id != -1)
            args.put(FIELD_ID, this.id);
        // Always written as 1 or 0, the form getLastLoginAccount filters on.
        args.put(FIELD_ACTIVE, this.active ? 1 : 0);
        args.put(FIELD_USERNUMBER, this.userNumber);
        args.put(FIELD_PASSWORD, this.password);
        if (!this.statusMessage.equals("Let's BlaBla"))
            args.put(FIELD_STATUS_MESSAGE, this.statusMessage);
        if (this.countryCode != "")
            args.put(FIELD_COUNTRY_CODE, this.countryCode);
        if (this.userName != null && this.userName != "")
            args.put(FIELD_USER_NAME, this.userName);
        if (this.balance != "")
            args.put(FIELD_BALANCE, this.balance);
        args.put(FIELD_PRESENCE, this.presence);
        if (this.readContact != 0)
            args.put(FIELD_READ_CONTACTS, this.readContact);
        args.put(FIELD_GCM_ID, this.gcm_registration_id);
        if (this.avatarId != null)
            args.put(FIELD_AVATAR_ID, this.avatarId);
        if (this.alias != null)
            args.put(FIELD_ALIAS, this.alias);
        if (this.city != "")
            args.put(FIELD_CITY, this.city);
        if (this.address != "")
            args.put(FIELD_ADDRESS, this.address);
        if (this.email != "")
            args.put(FIELD_EMAIL, this.email);
        return args;
    }

    /**
     * Writes every column from getDbContentValues to the row whose _id equals this.id.
     */
    public void updateUserProfile() {
        BlaBlaApplication.getDataBaseCreator().update(ACCOUNTS_TABLE_NAME,
                FIELD_ID + " = " + this.id, getDbContentValues());

    }

    public long insert() {

        // Returns whatever the database helper's insert returns for the accounts table.
        return BlaBlaApplication.getDataBaseCreator().insert(ACCOUNTS_TABLE_NAME, getDbContentValues());
    }

    /**
     * Runs on a new thread and returns before the row is gone; id is read when the thread runs, so
     * changing it in between changes which row is deleted.
     */
    public void delete() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                BlaBlaApplication
                        .getDataBaseCreator()
                        .delete(UserProfile.ACCOUNTS_TABLE_NAME,
                                UserProfile.FIELD_ID + " = " + id);
            }
        }).start();
    }

    /**
     * Returns the first row the query yields with active = 1, or null when none matches or the
     * query throws; the exception is only logged.
     */
    public static UserProfile getLastLoginAccount() {
        UserProfile ret = null;

        try {
            String whereClause = FIELD_ACTIVE + "= 1";
            Cursor c = BlaBlaApplication.getDataBaseCreator().db
                    .query(ACCOUNTS_TABLE_NAME, null, whereClause, null, null,
                            null, null, null);
            int numRows = c.getCount();
            if (numRows > 0) {
                c.moveToFirst();
                ret = new UserProfile();
                ret.createFromDb(c);
            }
            c.close();
        } catch (Exception e) {
            Log.e("Exception on query", e.toString());
        }
        return ret;
    }

}
