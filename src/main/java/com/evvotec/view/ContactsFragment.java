/*
 * Shows the address-book contacts as a searchable list and calls a contact's number when its row
 * is tapped. The activity adds one ContactsListFragment to its content area only when none is
 * there yet. The fragment copies the address book controller's cached contacts on a background
 * AdapterThread. It then posts that copy through its handler to SetAdapterRunnable, which fills
 * the RosterAdapter and keeps the scroll position. Search text is kept in mCurFilter and applied
 * by FiltterRunnable on the same handler, and the scroll position lives in static fields saved to
 * the instance state bundle.
 */
package com.evvotec.view;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.velsaria.R;
import com.evvotec.model.AddressBookContact;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.CrashedHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactsFragment extends BlaBlaActivity {

    /**
     * Log prefixes: MethodTag starts plain messages, and ExceptionTag is the message logged with
     * each caught exception.
     */
    public static final String MethodTag = "ContactsFragment , Method==> ";
    public static final String ExceptionTag = "ContactsFragment , Exception==> ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            FragmentManager fm = getSupportFragmentManager();
            // After recreation the fragment manager restores the existing fragment, so adding
            // another here would stack a second list over it.
            if (fm.findFragmentById(android.R.id.content) == null) {
                ContactsListFragment list = new ContactsListFragment();
                fm.beginTransaction().add(android.R.id.content, list).commit();
            }
        } catch (Exception exc) {
            Log.d("com.blablaConnect", ExceptionTag, exc);
            // Creation failures are logged and then handed to CrashedHandler with the application
            // context rather than rethrown.
            CrashedHandler.handle(BlaBlaApplication.context);
        }
    }

    public static class ContactsListFragment extends ListFragment implements View.OnTouchListener, AbsListView.OnScrollListener, View.OnLongClickListener, AdapterView.OnItemLongClickListener {

        /**
         * Static, so it holds the search item from the most recent menu inflation and is shared by
         * every instance.
         */
        public static MenuItem menuItem;
        /**
         * Created during field initialisation, so it binds to the looper of the thread that builds
         * the fragment, the UI thread here, and every post below runs there.
         */
        public final MyHandler handler = new MyHandler();
        public RosterAdapter mAdapter;
        /**
         * -1 means no position has been recorded yet; being static, both values outlive a
         * recreated fragment within the same process.
         */
        public static int savedPosition = -1;
        public static int savedListTop   = -1;
        NotifyDataSetChanged notifyDataSetChanged;
        SetAdapterRunnable setAdapterRunnable;
        String mCurFilter;
        private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                try {
                    // Empty text becomes null so FiltterRunnable clears the filter instead of
                    // lowercasing; typing "Ann" stores "Ann" and the filter later receives "ann".
                    mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // One runnable is created lazily and reused, and it reads mCurFilter when it
                    // runs, so several queued posts from fast typing all apply the latest text.
                    if (filtterRunnable == null)
                        filtterRunnable = new FiltterRunnable(ContactsListFragment.this);
                    handler.post(filtterRunnable);
                } catch (Exception exc) {
                    Log.e("com.blablaConnect", ExceptionTag, exc);
                }
                return false;
            }
        };
        FiltterRunnable filtterRunnable;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Runs on the main thread and gives it -20, the most favoured Linux nice value.
            android.os.Process.setThreadPriority(-20);
            super.onActivityCreated(savedInstanceState);
            setEmptyText("No Contacts");

            setHasOptionsMenu(true);

            // A transparent cache color hint turns off the solid-color scrolling cache, so a
            // non-solid background shows through while scrolling.
            getListView().setCacheColorHint(Color.TRANSPARENT);
            // setFriction exists from API 11 on; a friction this low makes flings travel much
            // further than the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getListView().setFriction(0.01f);
            }

            // On recreation the saved bundle refills the statics, which matters after a process
            // restart has reset them to -1.
            if (savedInstanceState != null) {
                savedListTop = savedInstanceState.getInt("savedListTop");
                savedPosition = savedInstanceState.getInt("savedPosition");
            }

            getListView().setFastScrollEnabled(true);
            getListView().setDividerHeight(0);
            // The adapter starts empty and setListShown(false) shows the progress view until
            // SetAdapterRunnable calls setListShown(true).
            mAdapter = new RosterAdapter(getActivity());
            setListAdapter(mAdapter);
            getListView().setOnScrollListener(this);
            getListView().setOnItemLongClickListener(this);
            setListShown(false);
            setAdapter();

            // Loads the last login account from the database only if no account is set yet.
            if (UserProfile.loggedInAccount == null) {
                UserProfile.loggedInAccount = BlaBlaApplication.getDataBaseCreator().getLastLoginAccount();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Stores whatever SetAdapterRunnable last recorded, not a position read at save time.
            outState.putInt("savedPosition", savedPosition);
            outState.putInt("savedListTop", savedListTop);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d("com.blablaConnect", MethodTag + " onDestroyyyyyyyyyyyyyyyy remove listeners");
            // removeCallbacks matches by instance, so pending posts are removed while the fields
            // still hold the posted runnables, and only then are the fields cleared.
            handler.removeCallbacks(filtterRunnable);
            handler.removeCallbacks(setAdapterRunnable);
            handler.removeCallbacks(notifyDataSetChanged);
            mAdapter = null;
            filtterRunnable = null;
            setAdapterRunnable = null;
            notifyDataSetChanged = null;
        }


        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            try {
                // The host activity must be a BlaBlaHome; any other host makes the cast throw, and
                // the catch block logs it and calls CrashedHandler.
                getActivity().getMenuInflater().inflate(R.menu.contacts_fragment_menu, menu);
                MenuItem searchItem = menu.findItem(R.id.action_search);
                ((BlaBlaHome) getActivity()).searchItem = searchItem;
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                searchView.setOnQueryTextListener(queryTextListener);
                searchView.setQueryHint(getString(R.string.name_or_number));
                EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
                // ARGB white with alpha 0xAA, 170 of 255, so the hint is about two-thirds opaque
                // against the solid white query text.
                searchEditText.setHintTextColor(0xAAFFFFFF);
                searchEditText.setTextColor(Color.WHITE);
                menuItem = searchItem;
            } catch (Exception exc) {
                Log.d("com.blablaConnect", ExceptionTag, exc);
                CrashedHandler.handle(BlaBlaApplication.context);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return false;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            try {
                if (getActivity() != null) {
                    // The clicked position indexes the adapter's current, possibly filtered,
                    // items, and the contact's phoneNumber is passed to makeCall.
                    AddressBookContact contact = mAdapter.getItem(position);
                    BlaBlaApplication.getCallController().makeCall(contact.phoneNumber, false);
                }
            } catch (Exception exc) {
                Log.d("com.blablaConnect", ExceptionTag, exc);
                CrashedHandler.handle(BlaBlaApplication.context);
            }
        }

        /**
         * Starts a fresh AdapterThread on every call, and only when an adapter exists and the
         * fragment is attached; otherwise nothing is loaded.
         */
        public void setAdapter() {
            if (mAdapter != null) {
                if (getActivity() != null) {
                    AdapterThread adapterThread = new AdapterThread(ContactsListFragment.this);
                    adapterThread.start();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        /**
         * An empty subclass, so it behaves as a plain Handler on the looper it was created on.
         */
        public static class MyHandler extends Handler {
        }

        /**
         * Holds the fragment weakly, so a queued post does not keep a destroyed fragment
         * reachable.
         */
        private static class FiltterRunnable implements Runnable {
            WeakReference<ContactsListFragment> contactsListFragment;

            public FiltterRunnable(ContactsListFragment contactsListFragment) {
                this.contactsListFragment = new WeakReference<>(contactsListFragment);
            }

            @Override
            public void run() {
                if (contactsListFragment.get().mCurFilter != null)
                    contactsListFragment.get().mAdapter.getFilter().filter(contactsListFragment.get().mCurFilter.toLowerCase());
                else
                    contactsListFragment.get().mAdapter.getFilter().filter(contactsListFragment.get().mCurFilter);
            }
        }

        /**
         * Runs on the UI thread. It reads the first visible row and its top offset before swapping
         * in the data, then scrolls back to them: row 12 sitting 30px above the top gives
         * savedPosition 12 and savedListTop -30, and then setSelectionFromTop(12, -30).
         */
        private static class SetAdapterRunnable implements Runnable {

            /**
             * Replaced by AdapterThread just before each post, so a run shows the latest snapshot.
             */
            public ArrayList<AddressBookContact> contacts = new ArrayList<>();
            WeakReference<ContactsListFragment> contactsListFragment;

            public SetAdapterRunnable(ContactsListFragment contactsListFragment) {
                this.contactsListFragment = new WeakReference<>(contactsListFragment);
            }

            @Override
            public void run() {
                try {
                    contactsListFragment.get().setListShown(true);
                    savedPosition = contactsListFragment.get().getListView().getFirstVisiblePosition();
                    View v = contactsListFragment.get().getListView().getChildAt(0);
                    // With no child view yet, the offset falls back to 0.
                    savedListTop = (v == null) ? 0 : v.getTop();
                    contactsListFragment.get().mAdapter.updateRosterAdapter(contacts);
                    if (savedPosition >= 0) {
                        contactsListFragment.get().getListView().setSelectionFromTop(savedPosition, savedListTop);
                    }
                } catch (Exception exc) {
                    Log.d("com.blablaConnect", ExceptionTag, exc);
                }
            }
        }

        /**
         * Holds the fragment strongly until it finishes, then posts the result through the
         * fragment's handler.
         */
        private static class AdapterThread extends Thread {
            private ContactsListFragment contactsListFragment;

            public AdapterThread(ContactsListFragment contactsListFragment) {
                this.contactsListFragment = contactsListFragment;
            }

            @Override
            public void run() {
                ArrayList<AddressBookContact> allAddressBookContacts = new ArrayList<>();
                try {
                    // Holds the cached list's monitor during the copy, so code locking the same
                    // list cannot change it partway through; the size is re-read on each pass.
                    synchronized (BlaBlaApplication.getAddressBookController().cachedAddressBookContacts) {
                        for (int contactIndex = 0; contactIndex < BlaBlaApplication.getAddressBookController().cachedAddressBookContacts.size(); contactIndex++) {
                            AddressBookContact addressBookContact = new AddressBookContact();
                            // Each cached entry becomes a new AddressBookContact whose
                            // contactNumber is stored as phoneNumber, so the adapter works on its
                            // own list.
                            addressBookContact.contactName = BlaBlaApplication.getAddressBookController().cachedAddressBookContacts.get(contactIndex).contactName;
                            addressBookContact.phoneNumber = BlaBlaApplication.getAddressBookController().cachedAddressBookContacts.get(contactIndex).contactNumber;
                            allAddressBookContacts.add(addressBookContact);
                        }
                    }
                } catch (Exception exc) {
                    Log.d("com.blablaConnect", ExceptionTag, exc);
                    // On failure nothing is posted, so the adapter keeps its previous contents.
                    return;
                }
                // One runnable is reused. If a post is still pending, swapping its contacts means
                // it runs with the newest snapshot.
                // Read once, as onDestroy on the UI thread may clear the field meanwhile.
                SetAdapterRunnable setAdapterRunnable = contactsListFragment.setAdapterRunnable;
                if (setAdapterRunnable == null)
                    setAdapterRunnable = contactsListFragment.setAdapterRunnable = new SetAdapterRunnable(contactsListFragment);
                setAdapterRunnable.contacts = allAddressBookContacts;
                contactsListFragment.handler.post(setAdapterRunnable);
            }
        }

        /**
         * Tells the adapter to redraw from its current data, reaching the fragment through a weak
         * reference like the other runnables.
         */
        public static class NotifyDataSetChanged implements Runnable {
            WeakReference<ContactsListFragment> contactsListFragment;

            public NotifyDataSetChanged(ContactsListFragment contactsListFragment) {
                this.contactsListFragment = new WeakReference<>(contactsListFragment);
            }

            @Override
            public void run() {
                contactsListFragment.get().mAdapter.notifyDataSetChanged();
            }
        }
    }

}
