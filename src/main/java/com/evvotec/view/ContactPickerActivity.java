/*
 * Lists the cached address book entries and hands the tapped number to the keypad. The shared
 * cache is copied into AddressBookContact items under its own lock, the copy is shown by a
 * RosterAdapter, and a tap stores the number in a static field of KeypadFragment before closing.
 */
package com.evvotec.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvotec.controller.AddressBookController;
import com.evvotec.model.AddressBookContact;

import java.util.ArrayList;

/**
 * Lists the address book; the tapped number goes to the dialer, which takes it on its next start.
 */
public class ContactPickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        final RosterAdapter adapter = new RosterAdapter(this);
        ArrayList<AddressBookContact> contacts = new ArrayList<AddressBookContact>();
        // The cache is shared, so it is read under its own lock; the adapter then holds a separate
        // list built from it.
        synchronized (AddressBookController.cachedAddressBookContacts) {
            for (AddressBookController.CachedAddressBookContact cached : AddressBookController.cachedAddressBookContacts) {
                AddressBookContact contact = new AddressBookContact();
                contact.contactName = cached.contactName;
                contact.phoneNumber = cached.contactNumber;
                contacts.add(contact);
            }
        }
        adapter.updateRosterAdapter(contacts);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // finish returns to the screen below; no result intent is used, the static field
                // is the only hand-over.
                KeypadFragment.selectedNumber = adapter.getItem(position).phoneNumber;
                finish();
            }
        });
    }
}
