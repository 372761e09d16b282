/*
 * Holds display state for one chat user: typing flag, mode, unread count, last message and dates.
 */
package com.evvotec.model;

import android.graphics.Bitmap;

import java.util.Date;

public class XmppUserInfo {
    public boolean typing;
    public String userName;
    public String userPhone;
    public long userID;
    public int mode;
    public int unRedmsgNumbers;
    public CharSequence statusMessage;
    public CharSequence messageBody;
    public Date date;
    public Date lastseen;
    public Bitmap messageDirectIndicator;

    @Override
    public String toString() {
        // Prefers the name and falls back to userPhone, which may itself be null.
        if (userName != null)
            return userName;
        return userPhone;
    }
}
