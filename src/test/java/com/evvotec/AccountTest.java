/*
 * Runs the account screens and the background service end to end under Robolectric, against the
 * provider kept by AppTest. Register and AddAccountActivity are driven through their fields and
 * buttons, and the accounts map of the provider shows what was created or left untouched. Login
 * and logout are checked through the local accounts table, UserController's connection flags and
 * the activities started or services stopped. The provider already holds 491701234567 with the
 * password secret123, and the refusal and login tests depend on that. Provider keys carry no "00",
 * while local rows keep the number as "00" + code + number.
 */
package com.evvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvotec.controller.ConnectionChangingListener;
import com.evvotec.controller.UserController;
import com.evvotec.model.UserProfile;
import com.evvotec.view.AddAccountActivity;
import com.evvotec.view.BlaBlaHome;
import com.evvotec.view.BlaBlaService;
import com.evvotec.view.LoginActivity;
import com.evvotec.view.Register;
import com.velsaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTest {
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the spinner callback has set "+49", since that callback runs later than
     * setSelection.
     */
    private static void pickGermany(android.app.Activity activity) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(R.id.allCountryCode);
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition("Germany"));
        final TextView code = (TextView) activity.findViewById(R.id.countrycodeText);
        assertTrue(waitFor(() -> code.getText().toString().equals("+49")));
    }

    /**
     * Returns the local row for a number in stored form, such as "00491701234567", or null when
     * there is none.
     */
    private static UserProfile storedAccount(String number) {
        android.database.Cursor c = com.evvotec.view.BlaBlaApplication.getDataBaseCreator().db.query(
                UserProfile.ACCOUNTS_TABLE_NAME, null, "user_number = ?", new String[]{number}, null, null, null);
        UserProfile account = null;
        if (c.moveToFirst()) {
            account = new UserProfile();
            account.createFromDb(c);
        }
        c.close();
        return account;
    }

    @Test
    public void registerCreatesTheAccountAndOpensLogin() throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        pickGermany(register);
        type(register, R.id.mobileNum, "1709990001");
        // The first click must stop at the letters-only password before anything reaches the
        // provider.
        type(register, R.id.portaOne_password, "onlyletters");
        register.findViewById(R.id.register).performClick();
        assertEquals("Password does not contain numbers", ((EditText) register.findViewById(R.id.portaOne_password)).getError().toString());
        type(register, R.id.portaOne_password, "abcd1234");
        type(register, R.id.portaOne_password_Confirm, "abcd1234");
        register.findViewById(R.id.register).performClick();
        assertTrue(awaitStarted(LoginActivity.class));
        // The provider key is code plus number with no "00": "49" and "1709990001".
        assertEquals("abcd1234", provider.accounts.get("491709990001").password);
    }

    @Test
    public void registerRefusesANumberThatExists() throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        pickGermany(register);
        type(register, R.id.mobileNum, "1701234567");
        type(register, R.id.portaOne_password, "other1234");
        type(register, R.id.portaOne_password_Confirm, "other1234");
        register.findViewById(R.id.register).performClick();
        // Waits for the wait dialog to close, then checks that nothing opened, the screen stayed
        // and the existing password is unchanged.
        assertTrue(waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing()));
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
        assertEquals("secret123", provider.accounts.get("491701234567").password);
    }

    @Test
    public void registerClosesItsWaitWithTheScreen() throws Exception {
        ActivityController<Register> controller = Robolectric.buildActivity(Register.class).setup();
        Register register = controller.get();
        pickGermany(register);
        type(register, R.id.mobileNum, "1709990002");
        type(register, R.id.portaOne_password, "abcd1234");
        type(register, R.id.portaOne_password_Confirm, "abcd1234");
        register.findViewById(R.id.register).performClick();
        // The wait dialog shown by the click; destroying the screen must close it, while the
        // registration still ends by opening login.
        android.app.Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        controller.pause().stop().destroy();
        assertFalse(wait.isShowing());
        assertTrue(awaitStarted(LoginActivity.class));
    }

    /**
     * Starts AddAccountActivity with the extras it expects: number, country code and verification
     * code.
     */
    private static AddAccountActivity addAccount(String mobileNumber, String countryCode) {
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), AddAccountActivity.class)
                .putExtra("mobileNumber", mobileNumber).putExtra("countryCode", countryCode).putExtra("verificationCode", "9876");
        return Robolectric.buildActivity(AddAccountActivity.class, extras).setup().get();
    }

    @Test
    public void addAccountCreatesTheAccountAndLogsInWithIt() throws Exception {
        AddAccountActivity add = addAccount("612345679", "33");
        type(add, R.id.fullName, "Jean Dupont");
        type(add, R.id.portaOne_password, "bonjour2024");
        // Confirmation differs by one character, so the first click must only set the error on the
        // confirm field.
        type(add, R.id.portaOne_password_Confirm, "bonjour202");
        add.findViewById(R.id.btn_Finnish).performClick();
        assertEquals("Password doesn't match", ((EditText) add.findViewById(R.id.portaOne_password_Confirm)).getError().toString());
        type(add, R.id.portaOne_password_Confirm, "bonjour2024");
        add.findViewById(R.id.btn_Finnish).performClick();
        assertTrue(awaitStarted(LoginActivity.class));
        assertEquals("bonjour2024", provider.accounts.get("33612345679").password);
        // peek leaves the intent in the queue, so startNext can still launch it.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(login.getBooleanExtra("autoLogin", false));
        // LoginActivity gets autoLogin and logs in by itself, which must lead on to the home
        // screen.
        startNext(LoginActivity.class);
        assertTrue(awaitStarted(BlaBlaHome.class));
        // The local row has the stored form: "00" + "33" + "612345679".
        assertTrue(storedAccount("0033612345679").active);
    }

    @Test
    public void addAccountShowsTheErrorWhenTheProviderRefuses() throws Exception {
        AddAccountActivity add = addAccount("1701234567", "49");
        type(add, R.id.fullName, "Anna Test");
        type(add, R.id.portaOne_password, "other1234");
        type(add, R.id.portaOne_password_Confirm, "other1234");
        add.findViewById(R.id.btn_Finnish).performClick();
        assertTrue(waitFor(() -> "Faild to create Account".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals("secret123", provider.accounts.get("491701234567").password);
    }

    @Test
    public void loginWithTheRightPasswordStoresTheAccountAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pickGermany(login);
        type(login, R.id.mobileNum, "1701234567");
        type(login, R.id.portaOne_password, "secret123");
        login.findViewById(R.id.login).performClick();
        assertTrue(awaitStarted(BlaBlaHome.class));
        // get takes the intent off the queue after awaitStarted has checked it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("firstLogin", false));
        UserProfile stored = storedAccount("00491701234567");
        assertTrue(stored.active);
        assertEquals("49", stored.countryCode);
        // The logged-in account is the same row that was written to the table.
        assertEquals(stored.id, UserProfile.loggedInAccount.id);
        assertTrue(UserController.sipConnected);
        assertTrue(provider.sip.registrations.containsKey("491701234567"));
    }

    @Test
    public void loginWithAWrongPasswordShowsTheFailureAndStoresNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pickGermany(login);
        type(login, R.id.mobileNum, "1701234567");
        type(login, R.id.portaOne_password, "wrong999");
        login.findViewById(R.id.login).performClick();
        final TextView error = (TextView) login.findViewById(R.id.loginError);
        assertTrue(waitFor(() -> error.getText().length() > 0));
        assertEquals("Login failed: wrong number or password", error.getText().toString());
        // No local row must exist after a refused login.
        assertNull(storedAccount("00491701234567"));
        assertFalse(UserController.sipConnected);
        assertEquals(3, UserController.CONNECTION_STATUS);
    }

    @Test
    public void logoutMakesTheAccountInactiveStopsTheServiceAndShowsLogin() throws Exception {
        UserProfile account = storeActiveAccount("00491701234567", "secret123");
        BlaBlaHome home = Robolectric.buildActivity(BlaBlaHome.class).setup().get();
        // Menu item stub whose only value set is the title "logout".
        home.onOptionsItemSelected(new RoboMenuItem() {
            @Override
            public CharSequence getTitle() {
                return "logout";
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirms the logout dialog, then idle lets the queued work run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(storedAccount(account.userNumber).active);
        assertEquals(BlaBlaService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(awaitStarted(LoginActivity.class));
        assertTrue(home.isFinishing());
    }

    @Test
    public void serviceLogsInAndALostNetworkStopsIt() throws Exception {
        storeActiveAccount("00491701234567", "secret123");
        ServiceController<BlaBlaService> service = Robolectric.buildService(BlaBlaService.class).create().startCommand(0, 1);
        assertTrue(waitFor(() -> UserController.sipConnected));
        assertTrue(provider.sip.registrations.containsKey("491701234567"));

        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes away the active network, then hands the connectivity broadcast to the receiver
        // directly.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new ConnectionChangingListener().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(UserController.sipConnected);
        assertEquals(BlaBlaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must end the SIP registration on the provider.
        service.destroy();
        assertTrue(waitFor(() -> !provider.sip.registrations.containsKey("491701234567")));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the service gone, a native call going off hook must leave the flag false.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(BlaBlaService.nativePhoneCall);
    }
}
