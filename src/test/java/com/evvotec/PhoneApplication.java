package com.evvotec;

import com.evvotec.view.BlaBlaApplication;

import standin.ContactsStandIn;

/**
 * The app on a phone whose contacts provider (the stand-in) holds the contacts of its data file:
 * the provider is there before the app reads the address book.
 */
public class PhoneApplication extends BlaBlaApplication {
    static ContactsStandIn contacts;

    @Override
    public void onCreate() {
        try {
            // Must come before super.onCreate.
            contacts = ContactsStandIn.register(this);
        } catch (java.io.IOException e) {
            // onCreate cannot throw checked exceptions, so a failed registration stops the start
            // as unchecked.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
