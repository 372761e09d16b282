/*
 * Models one call, both as live in-call state (pjsipId, hold, speaker and mute flags) and as a row
 * of the calls table. getContentValues writes a row and leaves out fields still at their sentinel
 * values (-1, 0 or null). The ContentValues constructor reads a row back after DatabaseUtils
 * copies it from a cursor. Every query except getCall and getCallWithTime filters on
 * UserProfile.loggedInAccount, so a profile must be logged in first. The missed-call counters and
 * makeCallsSeen together track which missed calls the user has not yet looked at.
 */
package com.evvotec.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.evvotec.view.BlaBlaApplication;

import java.util.ArrayList;
import java.util.Date;

public class Call
{
  public static final String CALLS_TABLE_NAME = "calls";

  public static final String FIELD_ID          = "_id";
  public static final String FIELD_USER_PROFILE_ID      = "user_profile_id";
  public static final String FIELD_TYPE        = "type";
  public static final String FIELD_DATE        = "date";
  public static final String FIELD_DURATION      = "duration";
  public static final String FIELD_CONTACT     = "contact";
  public static final String FIELD_STATUS      = "status";
  public static final String FIELD_IS_BLABLA_CALL  = "is_blabla_call";
  public static final String FIELD_SEEN      = "seen";
  public static final String FIELD_COST      = "cost";
  
  /**
   * Values for the status column. A status field of -1 means none yet, and getContentValues then
   * leaves the column out.
   */
  public static final int   STATUS_INITIATED     = 4;
  public static final int   STATUS_RINGING     = 5;
  public static final int   STATUS_STARTED     = 6;
  public static final int   STATUS_ENDED     = 7;
  public static final int   STATUS_CANCELLED     = 8;
  public static final int   STATUS_BUSY      = 9;
  public static final int   STATUS_DECLINED     = 10;
  public static final int   STATUS_REJECTED     = 11;
  public static final int   STATUS_FAILED     = 12;
  public static final int   STATUS_NO_ANSWER     = 13;
  
  /**
   * Values for the type column. The unseen-call queries and makeCallsSeen only look at
   * TYPE_MISSED.
   */
  public static final int   TYPE_OUTGOING = 1;
  public static final int   TYPE_INCOMING = 2;
  public static final int   TYPE_MISSED = 3;
  
  /**
   * Named values for isBlaBlaCall and seen.
   */
  public static final boolean   BLABLA_CALL     = true;
  public static final boolean   REGULAR_CALL     = false;

  public static final boolean SEEN     = true;
  public static final boolean NOT_SEEN     = false;

  /**
   * Kept in memory only: getContentValues never writes it, and only clone copies it.
   */
  public int             pjsipId = -1;
  /**
   * update and delete match rows on this id, so it must hold the stored row's _id.
   */
  public int             id = -1;
  public int             type = -1;
  /**
   * A duration of 0 means unknown, and getContentValues leaves it out of the row.
   */
  public long           duration = 0;
  /**
   * Stored as epoch milliseconds from getTime, and getCallWithTime matches that exact number.
   */
  public Date            date;
  public String            contact;
  public int             status = -1;
  public boolean             isBlaBlaCall;
  public boolean             seen;
  public String             cost;
  
  /**
   * In-call state that is never stored in the database.
   */
  public boolean       isHolded = false;
  public boolean       isSpeakerActivated = false;
  public boolean       isMicMuted = false;

  public Call()
  {
  }

 
  public Call(int id,
          int type,
          long duration,
          Date date,
          String contact,
          int status,
          boolean isBlaBlaCall,
          boolean  seen,
          String  cost
          )
  {
    this.id = id;
    this.type = type;
    this.duration = duration;
    this.date = date;
    this.contact = contact;
    this.status = status;
    this.isBlaBlaCall = isBlaBlaCall;
    this.seen = seen;
    this.cost = cost;
  }

  /**
   * Each field is applied only when it differs from the sentinel that getContentValues omits. For
   * example, a stored duration of 0 leaves duration at 0. The id, type, date, duration and status
   * values are unboxed, so the row must contain those columns.
   */
  public Call(ContentValues cv)
  {
    int tmp = cv.getAsInteger(FIELD_ID);
    if (tmp != -1)
      this.id = tmp;
    
    tmp = cv.getAsInteger(FIELD_TYPE);
    if (tmp != -1)
      this.type = tmp;
    
    String tmpS = cv.getAsString(FIELD_CONTACT);
    if (tmpS != null)
      this.contact = tmpS;
    
    // A stored date of -1 leaves date null. Any other value, including 0, becomes a Date.
    long tmpL = cv.getAsLong(FIELD_DATE);
    if (tmpL != -1)
      this.date = new Date(tmpL);
    
    tmpL = cv.getAsLong(FIELD_DURATION);
    if (tmpL != 0)
      this.duration = tmpL;
    
    tmp = cv.getAsInteger(FIELD_STATUS);
    if (tmp != -1)
      this.status = tmp;

    // getAsBoolean also accepts the 0/1 integers that SQLite returns for boolean columns.
    this.isBlaBlaCall = cv.getAsBoolean(FIELD_IS_BLABLA_CALL);
    
    tmpS = cv.getAsString(FIELD_COST);
    if (tmpS != null)
      this.cost = tmpS;
    
    this.seen = cv.getAsBoolean(FIELD_SEEN);
    
  }
  
  /**
   * Refreshes this instance in place from another call. A null argument leaves it unchanged. The
   * Date object is shared, not copied.
   */
  public void clone(Call call){
	  if (call != null){
	    pjsipId = call.pjsipId;
	    cost = call.cost;
	    contact = call.contact;
	    date = call.date;
	    duration = call.duration;
	    id = call.id;
	    isBlaBlaCall = call.isBlaBlaCall;
	    isHolded = call.isHolded;
	    isMicMuted = call.isMicMuted;
	    isSpeakerActivated = call.isSpeakerActivated;
	    seen = call.seen;
	    status = call.status;
	    type = call.type;
	  }
  }
  
  /**
   * Builds a partial row: columns whose field holds its sentinel are absent. For example, a call
   * with status 7 and type -1 writes status but not type. The profile id, isBlaBlaCall and seen
   * are always written.
   */
  public ContentValues getContentValues()
  {
    ContentValues cv = new ContentValues();
    
    if (this.type != -1)
      cv.put(FIELD_TYPE, this.type);
    
    if (this.duration != 0)
      cv.put(FIELD_DURATION, this.duration);
    
    if (this.date != null)
      cv.put(FIELD_DATE, this.date.getTime());
    
    if (this.contact != null)
      cv.put(FIELD_CONTACT, this.contact);

    if (this.status != -1)
      cv.put(FIELD_STATUS, this.status);

    cv.put(FIELD_USER_PROFILE_ID, UserProfile.loggedInAccount.id);

    cv.put(FIELD_IS_BLABLA_CALL, this.isBlaBlaCall);
    
    cv.put(FIELD_SEEN, this.seen);
    
    if (this.cost != null)
      cv.put(FIELD_COST, this.cost);
    
    return cv;
  }
  
  public long insert()
  {
    return BlaBlaApplication.getDataBaseCreator().insert(CALLS_TABLE_NAME, this.getContentValues());
  }
  
  public boolean update()
  {
	    Log.d("com.blablaConnect", " Call Model===>   Update ()"+this.id );
	    // Matches only on _id, so id must first be loaded from the stored row, for example through
	    // getLastCall.
	    return BlaBlaApplication.getDataBaseCreator().update(CALLS_TABLE_NAME, FIELD_ID + " = " + this.id, this.getContentValues());
  }
  
  public void delete()
  {
    BlaBlaApplication.getDataBaseCreator().delete(CALLS_TABLE_NAME, FIELD_ID + " = " + this.id);
  }
  
  public void deleteAll()
  {
    // Clears the logged-in profile's whole call history, whatever call this object holds.
    BlaBlaApplication.getDataBaseCreator().delete(CALLS_TABLE_NAME, FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id);
  }
  
  public static Cursor getCall(int id)
  {
    // Not filtered by profile. The caller must close the returned cursor.
    String sql = "select * from "+ CALLS_TABLE_NAME + " where " + FIELD_ID + " = " + id;
    return BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
  }
  
  public static Cursor getCallWithTime(Date date)
  {
    // Matches the exact millisecond value and is not filtered by profile. The caller closes the
    // cursor.
    String sql = "select * from "+ CALLS_TABLE_NAME + " where " + FIELD_DATE+ " = " + date.getTime();
    return BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
  }
  
  public static Cursor getAllCalls()
  {
    // Newest first by date. The caller closes the cursor.
    String sql = "select * from "+ CALLS_TABLE_NAME + " where " + FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id + " order by "+ FIELD_DATE + " desc ";
    return BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
  }
  
  public static Cursor getAllMissedCalls()
  {
    // Same as getAllCalls, limited to missed calls.
    String sql = "select * from "+ CALLS_TABLE_NAME + " where " + FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id 
    		+ " and "+FIELD_TYPE+" = "+ Call.TYPE_MISSED + " order by "+ FIELD_DATE + " desc ";
    return BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
  }

  /**
   * Takes the profile's row with the highest _id. If there are no rows, it returns a new Call
   * whose id and type stay -1.
   */
  public static Call getLastCall(){
	  String sql = "select * from "+ CALLS_TABLE_NAME 
		        + " where " + FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id + " order by "+ FIELD_ID + " desc limit 1";
		    Cursor c = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
		    try {
		    		Call result = new Call();
		    		if (c.moveToFirst()) {
		    			ContentValues cv = new ContentValues(); 
		    			DatabaseUtils.cursorRowToContentValues(c, cv);
		                result = new Call(cv);
		    		}
		    	return result;
		    } finally {
		        c.close();
		    }
  }
  
  /**
   * Counts unseen missed calls (seen stored as 0) from one contact, matched exactly and bound as a
   * parameter. The cursor is only used for its row count.
   */
  public static int getNotSeenCallsForContact(String contactJid)
  {
    String sql = "select * from "+ CALLS_TABLE_NAME 
        + " where " + FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id + " and "+FIELD_TYPE+" = "+ Call.TYPE_MISSED + " and "+ FIELD_SEEN + " = 0 " 
        + " and " + FIELD_CONTACT + " = ?";
    Cursor c = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, new String[] { String.valueOf(contactJid) });
    int count = c.getCount();
    c.close();
    return count;
  }

  /**
   * GROUP BY gives one cursor row per contact, so the row count is the number of distinct contacts
   * with unseen missed calls. For example, three such calls from two contacts give 2, not 3.
   */
  public static int getNotSeenCallsContacts()
  {
    String sql = "select count(*) from "+ CALLS_TABLE_NAME 
        + " where " + FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id + " and "+FIELD_TYPE+" = "+ Call.TYPE_MISSED + " and "+ FIELD_SEEN + " = 0 " 
        + " GROUP BY "+FIELD_CONTACT;
    		Cursor c = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
    int count = c.getCount();
    c.close();
    return count;
  }
  
  /**
   * Loads unseen missed calls from every contact, with no ORDER BY, so their order is not defined.
   */
  public static ArrayList<Call> getAllNotSeenCalls()
  {
    String sql = "select * from "+ CALLS_TABLE_NAME 
    + " where " + FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id + " and "+FIELD_TYPE+" = "+ Call.TYPE_MISSED + " and "+ FIELD_SEEN + " = 0 " ;
    Cursor c = BlaBlaApplication.getDataBaseCreator().db.rawQuery(sql, null);
    try {
    	ArrayList<Call> result = new ArrayList<Call>();
        if(c.moveToFirst()) {
            do {
                ContentValues cv = new ContentValues(); 
                DatabaseUtils.cursorRowToContentValues(c, cv);
                Call call = new Call(cv);
                result.add(call);
            } while (c.moveToNext());
        }
        return result;
    } finally {
        c.close();
    }
  }

  public static void deleteAllCAllsByContact(String Jid)
  {
    // Doubling single quotes keeps a contact containing ' inside the SQL literal.
    BlaBlaApplication.getDataBaseCreator().delete(CALLS_TABLE_NAME, FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id + " and "+FIELD_CONTACT + " = '" + String.valueOf(Jid).replace("'", "''")+"'");
  }
  
  /**
   * Marks every unseen missed call of the profile as seen, which drops both unseen counters above
   * to zero. It calls db.update directly rather than the helper's update.
   */
  public static void makeCallsSeen()
  {
    ContentValues cv = new ContentValues();
    cv.put(FIELD_SEEN, true);
    BlaBlaApplication.getDataBaseCreator().db.update(CALLS_TABLE_NAME, cv, FIELD_USER_PROFILE_ID + " = " + UserProfile.loggedInAccount.id + " and "+FIELD_TYPE + " = "+ Call.TYPE_MISSED + " and "+FIELD_SEEN + " = 0 ", null);
  }
}
