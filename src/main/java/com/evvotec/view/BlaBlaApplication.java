/*
 * Application subclass that serves as a process-wide registry. onCreate stores the context,
 * display metrics and a main-thread Handler in static fields, opens the database, restores the
 * last logged-in account, loads address-book contacts and builds the controllers. The static
 * getters create controllers lazily through init, which fills only the fields that are still null.
 * context must be set before any getter runs, because init passes it to several constructors. Any
 * exception during startup is logged and passed to CrashedHandler instead of propagating.
 */
package com.evvotec.view;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evvotec.controller.AddressBookController;
import com.evvotec.controller.CallController;
import com.evvotec.controller.ConnectionChangingListener;
import com.evvotec.controller.ContactsController;
import com.evvotec.controller.RecentController;
import com.evvotec.controller.SipManager;
import com.evvotec.controller.UserController;
import com.evvotec.controller.WebserviceController;
import com.evvotec.model.DataBaseCreator;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.BlaBlaPreferences;
import com.evvotec.utilities.CrashedHandler;

public class BlaBlaApplication extends Application {
    public static final String ApplicationTag = "com.blablaConnect";
    public static final String MethodTag = "BlaBlaConnectApplication , Method==> ";
    public static final String ExceptionTag = "BlaBlaConnectApplication , Exception==> ";
    public static DisplayMetrics displayMetrics;
    public static Context context;
    private static DataBaseCreator dataBaseCreator;
    private static UserController userController;
    private static ContactsController contactsController;
    private static SipManager sipManager;
    private static AddressBookController addressBookController;
    private static RecentController recentController;
    private static CallController callController;
    private static WebserviceController webserviceController;
    private static BlaBlaPreferences blablaPreferences;
    public static boolean startigFromPush;
    public static Handler handler;
    public static ComponentName component;

    @Override
    public void onCreate() {
        try {
            // highest scheduling priority for the main thread
            Process.setThreadPriority(-20);
            Log.e(ApplicationTag, MethodTag
                    + "*********************Staaart Application now ()=> ");
            super.onCreate();
            displayMetrics = getResources().getDisplayMetrics();

            // Assigned before getDataBaseCreator and init, both of which pass it to constructors.
            context = this;
            handler = new Handler();

            // The return value is ignored; the call is made only so the database is created and
            // opened once at startup.
            getDataBaseCreator();

            // Restores the account only when none is set or the current one is inactive.
            getLastLoginAccount();

            AddressBookController.getAllAddressBookContacts();

            init();

            component = new ComponentName(context,
                    ConnectionChangingListener.class);
        } catch (Exception e) {
            Log.d(ApplicationTag, ExceptionTag, e);
            CrashedHandler.handle(context);
        }
    }

    /**
     * Creates and opens the DataBaseCreator on the first call and returns the cached instance
     * afterwards. It is the only accessor that does not go through init.
     */
    public static DataBaseCreator getDataBaseCreator() {
        if (dataBaseCreator != null) {
            return dataBaseCreator;
        } else {
            dataBaseCreator = new DataBaseCreator(context);
            dataBaseCreator.open();
            return dataBaseCreator;
        }
    }

    /**
     * Each getter follows this pattern: a null field triggers init, which builds every missing
     * controller at once, not just the one requested.
     */
    public static CallController getCallController() {
        if (callController == null) {
            init();
        }
        return callController;
    }

    public static SipManager getSipManager() {
        if (sipManager == null) {
            init();
        }
        return sipManager;
    }

    public static ContactsController getContactsController() {
        if (contactsController == null) {
            init();
        }
        return contactsController;
    }

    public static UserController getUserController() {
        if (userController == null) {
            init();
        }
        return userController;
    }

    public static AddressBookController getAddressBookController() {
        if (addressBookController == null) {
            init();
        }
        return addressBookController;
    }

    public static RecentController getRecentController() {
        if (recentController == null) {
            init();
        }
        return recentController;
    }

    public static WebserviceController getWebserviceController() {
        if (webserviceController == null) {
            init();
        }
        return webserviceController;
    }

    public static BlaBlaPreferences getBlaBlaPreferences() {
        if (blablaPreferences == null) {
            init();
        }
        return blablaPreferences;
    }

    /**
     * userController and callController are built before sipManager because its constructor takes
     * both; moving them after it would hand it nulls. Already-set fields are kept.
     */
    private static void init() {
        if (webserviceController == null) {
            webserviceController = new WebserviceController();
        }
        if (callController == null) {
            callController = new CallController();
        }
        if (userController == null) {
            userController = new UserController(context);
        }
        if (contactsController == null) {
            contactsController = new ContactsController(context);
        }
        if (sipManager == null) {
            sipManager = new SipManager(userController, callController);
        }
        if (addressBookController == null) {
            addressBookController = new AddressBookController(context);
        }
        if (recentController == null) {
            recentController = new RecentController(context);
        }
        if (blablaPreferences == null) {
            blablaPreferences = new BlaBlaPreferences(context);
        }
    }

    /**
     * An existing active account is kept; otherwise UserProfile.getLastLoginAccount supplies a
     * replacement. Failures are logged and sent to CrashedHandler so that startup continues.
     */
    public void getLastLoginAccount() {

        try {
            if (UserProfile.loggedInAccount == null
                    || !UserProfile.loggedInAccount.active) {
                UserProfile.loggedInAccount = UserProfile.getLastLoginAccount();
            }
        } catch (Exception e) {
            Log.d(ApplicationTag, ExceptionTag, e);
            CrashedHandler.handle(context);
        }
    }

    /**
     * Uses the stored account's number and password and passes false as the third argument.
     * UserProfile.loggedInAccount must be non-null when this is called.
     */
    public void Login() {
        getUserController().Login(
                UserProfile.loggedInAccount.userNumber,
                UserProfile.loggedInAccount.password, false);
    }

}
