/*
 * Ties the home screen to the login, contacts and address book controllers for as long as it
 * exists: it registers as a listener on each in onCreate and unregisters in onDestroy. All
 * callbacks do nothing here; a login failure is passed on to onloginFailed, which a subclass can
 * override.
 */
package com.evvotec.view;

import android.os.Bundle;

import com.evvotec.controller.AddressBookViewListener;
import com.evvotec.controller.ContactsViewListener;
import com.evvotec.controller.LoginListener;
import com.evvotec.model.Contact;

/**
 * Base of the home screen: listens to the login, contacts and address book controllers while it
 * lives and hands their calls on to the methods the home screen overrides.
 */
public class MainActivities extends BlaBlaActivity implements LoginListener, ContactsViewListener, AddressBookViewListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BlaBlaApplication.getUserController().addLoginListener(this);
        BlaBlaApplication.getContactsController().addContactsViewListener(this);
        BlaBlaApplication.getAddressBookController().addAddressBookListener(this);
    }

    @Override
    protected void onDestroy() {
        // Each removal pairs with a registration in onCreate; without them the controllers would
        // keep calling a destroyed activity.
        BlaBlaApplication.getUserController().removeLoginListener(this);
        BlaBlaApplication.getContactsController().removeContactViewListener(this);
        BlaBlaApplication.getAddressBookController().removeAddressBookListener(this);
        super.onDestroy();
    }

    @Override
    public void onLoginSuccess(int type) {
    }

    @Override
    public void onLoginFailed(int failType, int credentialStatus) {
        // Passes both values on unchanged and in the same order; only the parameter names of
        // onloginFailed differ.
        onloginFailed(failType, credentialStatus);
    }

    public void onloginFailed(int whichService, int failedType) {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onWaiting() {
    }

    @Override
    public void onContactsUpdate() {
    }

    @Override
    public void onPresenceChanged(Contact user) {
    }

    @Override
    public void onAvatarChanged(String xmppId) {
    }

    @Override
    public void onAddressBookRefreshed() {
    }
}
