/*
 * Exercises the four home tabs and two helpers. It covers the keypad's contact match, last-number
 * recall, contact picker and balance; the contacts list with search and tap-to-call; the call log
 * and its seen count; and the rate lookup with input checks, wait dialog and credit purchase. It
 * also covers the preferences store and the pull-to-refresh list fragment. Accounts and calls are
 * written straight to the database before the screen is built, and contact names come from what
 * PhoneApplication registers.
 */
package com.evvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvotec.controller.UserController;
import com.evvotec.model.Call;
import com.evvotec.utilities.BlaBlaPreferences;
import com.evvotec.utilities.PullToRefreshControls.PullToRefreshListFragment;
import com.evvotec.view.BlaBlaApplication;
import com.evvotec.view.BlaBlaHome;
import com.evvotec.view.ContactPickerActivity;
import com.evvotec.view.ContactsFragment;
import com.evvotec.view.InCall;
import com.evvotec.view.KeypadFragment;
import com.evvotec.view.RecentFragment;
import com.velsaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

public class TabsTest extends AppTest {

    /**
     * Stores the account, builds the home screen through resume, and lets 100 ms of looper time
     * run so tasks the tabs post at start get to run.
     */
    private ActivityController<BlaBlaHome> home() {
        storeActiveAccount("00491701234567", "secret123");
        ActivityController<BlaBlaHome> home = Robolectric.buildActivity(BlaBlaHome.class).setup();
        idle(100);
        return home;
    }

    /**
     * Every stored call lasts 65000 ms, which the log shows as 01:05. Missed calls are stored as
     * cancelled and the rest as ended, and only outgoing ones carry the 0.04 cost.
     */
    private static void storeCall(String number, int type, long minutesAgo) {
        Call call = new Call(-1, type, 65000, new Date(System.currentTimeMillis() - minutesAgo * 60000), number,
                type == Call.TYPE_MISSED ? Call.STATUS_CANCELLED : Call.STATUS_ENDED, false, false,
                type == Call.TYPE_OUTGOING ? "0.04" : null);
        call.insert();
    }

    /**
     * Clicks each key view in the order given, as a user tapping the keypad would.
     */
    private static void press(BlaBlaHome home, int... keys) {
        for (int key : keys)
            home.findViewById(key).performClick();
    }

    @Test
    public void dialerKeysContactsLastCallPickerAndBalance() throws Exception {
        storeActiveAccount("00491701234567", "secret123");
        storeCall("4930123456", Call.TYPE_OUTGOING, 5);
        ActivityController<BlaBlaHome> controller = Robolectric.buildActivity(BlaBlaHome.class).setup();
        BlaBlaHome home = controller.get();
        final TextView balance = (TextView) home.findViewById(R.id.balance);
        // The balance arrives in the background, so the test polls until it reads 12.5USD. No
        // alert may be up; the service-disabled test shows the case where one is.
        assertTrue(waitFor(() -> balance.getText().toString().equals("12.5USD")));
        assertNull(ShadowAlertDialog.getLatestDialog());
        EditText number = KeypadFragment.Keypad.phoneNumberEditText;

        // Dials 0049170111. The test expects the two leading zeros to show as a plus, giving
        // +49170111, and the partial number to match a stored contact; tapping the contact row
        // fills in that contact's full number.
        press(home, R.id.button0, R.id.button0, R.id.button4, R.id.button9, R.id.button1, R.id.button7, R.id.button0, R.id.button1, R.id.button1, R.id.button1);
        assertEquals("+49170111", number.getText().toString());
        assertEquals("Anna Schmidt", ((TextView) home.findViewById(R.id.contactName)).getText().toString());
        home.findViewById(R.id.contactInfoLayout).performClick();
        assertEquals("+491701112233", number.getText().toString());
        // A short backspace drops one character, and a long press clears the field.
        press(home, R.id.backSpaceButton);
        assertEquals("+49170111223", number.getText().toString());
        home.findViewById(R.id.backSpaceButton).performLongClick();
        assertEquals("", number.getText().toString());

        // With the field empty, the call button puts back the last stored number instead of
        // calling: here the outgoing call from five minutes ago, shown with a plus in front.
        press(home, R.id.callButton);
        assertEquals("+4930123456", number.getText().toString());
        home.findViewById(R.id.backSpaceButton).performLongClick();

        // The picker lists three contacts. Picking the second finishes it, and the number reaches
        // the home screen only after that screen comes back through restart and resume.
        press(home, R.id.contactPicker);
        ContactPickerActivity picker = (ContactPickerActivity) startNext(ContactPickerActivity.class);
        ListView contacts = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, contacts.getAdapter().getCount());
        shadowOf(contacts).performItemClick(1);
        assertTrue(picker.isFinishing());
        controller.pause().stop().restart().start().resume();
        assertEquals("+15550102000", number.getText().toString());
    }

    @Test
    public void dialerWarnsWhenTheServiceIsNotEnabled() throws Exception {
        // The company field is swapped for this test and put back in finally, so it is restored
        // even when an assertion fails.
        String company = provider.company;
        provider.company = "OtherCompany";
        try {
            home();
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
            assertEquals("Service is unavailable please try again later",
                    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        } finally {
            provider.company = company;
        }
    }

    @Test
    public void contactsTabListsFiltersAndCalls() throws Exception {
        BlaBlaHome home = home().get();
        home.mViewPager.setCurrentItem(BlaBlaHome.CONTACT_INDEX);
        idle(100);
        // The list loads in the background, so the count is polled before the first entry's name
        // is checked.
        final ContactsFragment.ContactsListFragment fragment = home.getContactsFragment();
        assertTrue(waitFor(() -> fragment.mAdapter.getCount() == 3));
        assertEquals("Anna Schmidt", fragment.mAdapter.getItem(0).contactName);

        // The search view in the fragment's static menu item filters by name or by digits. A name
        // query and a number query each leave one contact, and an empty query brings back all
        // three.
        SearchView search = (SearchView) MenuItemCompat.getActionView(ContactsFragment.ContactsListFragment.menuItem);
        search.setQuery("carla", false);
        assertTrue(waitFor(() -> fragment.mAdapter.getCount() == 1 && fragment.mAdapter.getItem(0).contactName.equals("Carla Rossi")));
        search.setQuery("555", false);
        assertTrue(waitFor(() -> fragment.mAdapter.getCount() == 1 && fragment.mAdapter.getItem(0).contactName.equals("Ben Miller")));
        search.setQuery("", false);
        assertTrue(waitFor(() -> fragment.mAdapter.getCount() == 3));

        // The test waits for the connection and clears earlier lines first. The first line the far
        // end then gets must be an INVITE to the tapped contact's number without its plus.
        assertTrue(waitFor(() -> UserController.sipConnected));
        provider.sip.received.clear();
        ListView list = fragment.getListView();
        shadowOf(list).performItemClick(0);
        assertTrue(awaitStarted(InCall.class));
        assertTrue(waitFor(() -> !provider.sip.received.isEmpty() && provider.sip.received.get(0).startsWith("INVITE 491701112233")));
    }

    @Test
    public void logTabListsTheCallsAndMarksMissedCallsSeen() throws Exception {
        storeActiveAccount("00491701234567", "secret123");
        storeCall("4930123456", Call.TYPE_OUTGOING, 10);
        storeCall("15550102000", Call.TYPE_MISSED, 1);
        // Before the log is opened, only the missed call counts as not seen. Opening the log tab
        // must bring that count to zero.
        assertEquals(1, Call.getNotSeenCallsContacts());
        BlaBlaHome home = Robolectric.buildActivity(BlaBlaHome.class).setup().get();
        idle(100);
        RecentFragment.RecentAdapter log = RecentFragment.RecentListFragment.mAdapter;
        assertEquals(2, log.getCount());
        ListView list = home.getRecentFragment().getListView();
        // Rows are built straight from the adapter. The newest call, one minute old, comes first
        // and shows its contact's name instead of the number.
        android.view.View newest = log.getView(0, null, list);
        assertEquals("Ben Miller", ((TextView) newest.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) newest.findViewById(android.R.id.text2)).getText().toString().contains("Missed, Canceled  01:05"));
        assertTrue(((TextView) log.getView(1, null, list).findViewById(android.R.id.text2)).getText().toString().endsWith("Outgoing, Ended  01:05  $0.04"));

        home.mViewPager.setCurrentItem(BlaBlaHome.LOG_INDEX);
        idle(100);
        assertTrue(waitFor(() -> Call.getNotSeenCallsContacts() == 0));
    }

    @Test
    public void ratesTabShowsARateRefusesBadNumbersAndBuysCredit() throws Exception {
        // The input is checked before any lookup: an empty field and a field with a space each set
        // an error on the field. A valid number then shows the provider's answer.
        BlaBlaHome home = home().get();
        EditText number = (EditText) home.findViewById(R.id.phoneNumberText);
        number.setText("");
        home.findViewById(R.id.getRateButton).performClick();
        assertEquals("The Phone number is Empty", number.getError().toString());
        number.setText("49 170");
        home.findViewById(R.id.getRateButton).performClick();
        assertEquals("The Phone number contain spaces", number.getError().toString());
        number.setText("4917012345");
        home.findViewById(R.id.getRateButton).performClick();
        final TextView rate = (TextView) home.findViewById(R.id.rateViewServices);
        assertTrue(waitFor(() -> rate.getText().toString().equals("Germany mobile ,, 0.08")));

        // Earlier requested starts are cleared, so the next one taken is the buy button's: a VIEW
        // intent with the account number in its query.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.buyCreditButton).performClick();
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://www.payments-portal.example/pay/payment.php?username=00491701234567", pay.getDataString());
    }

    @Test
    public void ratesTabClosesItsWaitOnARefusedLookupAndWithTheScreen() throws Exception {
        // An account the provider is expected to refuse. The wait dialog must show on the lookup
        // and close once the refusal comes back.
        storeActiveAccount("00491709990009", "unknown99");
        ActivityController<BlaBlaHome> controller = Robolectric.buildActivity(BlaBlaHome.class).setup();
        idle(100);
        BlaBlaHome home = controller.get();
        ((EditText) home.findViewById(R.id.phoneNumberText)).setText("4917012345");
        home.findViewById(R.id.getRateButton).performClick();
        final Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertTrue(waitFor(() -> !refused.isShowing()));

        // A second lookup leaves its dialog open while the screen is torn down, and the teardown
        // must close it. The sleep and the idle then let the background reply arrive and be
        // handled after the screen is gone.
        home.findViewById(R.id.getRateButton).performClick();
        final Dialog left = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        assertFalse(left.isShowing());
        Thread.sleep(500);
        idle(100);
    }

    @Test
    public void preferencesKeepWhatIsSetAndFallBackToDefaults() {
        // Checks the defaults first: normal font, blue LED, sound on, no tone path, and the
        // keyboard height from the dimension resource. Values set here are then read through a new
        // instance, so they must come from storage. Large is expected to map to 3, and
        // setCurrentweek is read back through getLastweek.
        BlaBlaPreferences preferences = BlaBlaApplication.getBlaBlaPreferences();
        assertEquals(BlaBlaPreferences.FontSize.Normal.getNumericType(), preferences.getFontSize());
        assertEquals(BlaBlaPreferences.LedColour.Blue.getNumericType(), preferences.getLedColor());
        assertTrue(preferences.getIncomingMessageSoundStatus());
        assertNull(preferences.getSingleChatTonePath());
        assertEquals((int) RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.keyboard_height),
                preferences.getKeyboardHight());
        preferences.setFontSize(BlaBlaPreferences.FontSize.Large.getNumericType());
        preferences.setKeyboardHight(321);
        preferences.setIncomingMessageSoundStatus(false);
        preferences.setCurrentweek(42L);
        BlaBlaPreferences reread = new BlaBlaPreferences(RuntimeEnvironment.getApplication());
        assertEquals(3, reread.getFontSize());
        assertEquals(321, reread.getKeyboardHight());
        assertEquals(false, reread.getIncomingMessageSoundStatus());
        assertEquals(42L, reread.getLastweek());
    }

    @Test
    public void pullToRefreshListFragmentShowsItsList() {
        // The fragment is hosted in a plain FragmentActivity's content view.
        // executePendingTransactions makes its views exist before the adapter is set, and its list
        // view must be the refreshable view inside the pull-to-refresh wrapper.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PullToRefreshListFragment fragment = new PullToRefreshListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        fragment.setListAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, Arrays.asList("one", "two")));
        idle(10);
        assertNotNull(fragment.getPullToRefreshListView());
        assertSame(fragment.getListView(), fragment.getPullToRefreshListView().getRefreshableView());
        assertEquals(2, fragment.getListView().getAdapter().getCount());
        assertTrue(fragment.getListView().isShown());
    }
}
