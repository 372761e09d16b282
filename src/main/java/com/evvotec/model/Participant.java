/*
 * Holds fields shared by chat participants such as Contact; -1 in the int fields and a null
 * InChatBackground mean unset, which Contact.getContentValues leaves out.
 */
package com.evvotec.model;

public class Participant {

    public String jid;
    public String name;
	public boolean isGroup = false;
	public boolean drawChatHistoryHasBeenFinished = true;
 
	public boolean hasNotification = false;
	public int muteNotification = -1;
	public int muteInternalNotification = -1;
	public int isPrivate = -1;
	public String InChatBackground;
	public String lastMessage;
}
