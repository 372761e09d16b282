/*
 * Callbacks for contact views; ContactsController registers them and calls onAvatarChanged.
 */
package com.evvotec.controller;

import com.evvotec.model.Contact;

public interface ContactsViewListener
{
	public void onContactsUpdate();
	
	public void onPresenceChanged(Contact user);
	
	public void onAvatarChanged(String xmppId);

}
