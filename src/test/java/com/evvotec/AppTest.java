/*
 * Base class for the Robolectric tests of the app. Before each test it starts a VoipProvider.
 * After each test it hangs up the provider's calls and sets the app's static state back to empty,
 * so nothing carries into the next test. Subclasses build their own activities and services. They
 * use the helpers here to store a logged-in account, advance or poll the main looper, and follow
 * the activity starts the app requests.
 */
package com.evvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvotec.controller.AddressBookController;
import com.evvotec.controller.CallController;
import com.evvotec.controller.SipManager;
import com.evvotec.controller.UserController;
import com.evvotec.model.DataBaseCreator;
import com.evvotec.model.UserProfile;
import com.evvotec.view.BlaBlaApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.VoipProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

/**
 * Base of the tests: the app as Robolectric starts it, the provider stand-in running, and the
 * statics that outlive a test reset after each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public abstract class AppTest {
    /**
     * Set afresh in startProvider before each test. Subclasses read and set its sip and company
     * fields to see what the far end received and to shape its answers.
     */
    protected VoipProvider provider;

    @Before
    public void startProvider() throws Exception {
        provider = VoipProvider.start();
    }

    @After
    public void resetStatics() throws Exception {
        // Calls hangUp again, pausing 50 ms each time, until it returns false, so no call from
        // this test is still up when the next one starts.
        while (provider.sip.hangUp())
            Thread.sleep(50);
        // Sets the answer delay back to 1000 ms, because a test such as the dialled-call one
        // raises it to 3000.
        provider.sip.answerDelayMillis = 1000;
        // These statics keep their values from one test to the next unless they are reset here, so
        // each goes back to null, false, zero or empty.
        CallController.currentCall = null;
        CallController.rate = null;
        UserProfile.loggedInAccount = null;
        UserController.sipConnected = false;
        SipManager.sipInitiated = false;
        UserController.CONNECTION_STATUS = 0;
        AddressBookController.cachedAddressBookContacts.clear();
        AddressBookController.listeners.clear();
        // Clears, by reflection, every remaining non-final object static of these two classes, so
        // the next test starts without them.
        nullStatics(BlaBlaApplication.class);
        nullStatics(DataBaseCreator.class);
    }

    /**
     * Sets each static field of the type that is neither final nor primitive to null, making
     * private ones accessible first. A static int or a static final field keeps its value, and a
     * class with no such field is left untouched.
     */
    private static void nullStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /**
     * Stores an active account and loads it the way the application does at start.
     */
    protected static UserProfile storeActiveAccount(String number, String password) {
        // Fills the number, the password, a fixed country code of 49 and the active flag. insert's
        // result is narrowed to int and kept as the row id.
        UserProfile account = new UserProfile();
        account.userNumber = number;
        account.password = password;
        account.countryCode = "49";
        account.active = true;
        account.id = (int) account.insert();
        ((BlaBlaApplication) RuntimeEnvironment.getApplication()).getLastLoginAccount();
        // Returns the profile that getLastLoginAccount left in UserProfile.loggedInAccount, not
        // the local account object built above.
        return UserProfile.loggedInAccount;
    }

    protected static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs each task that falls
        // due in that span. Posted delays are passed this way without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits, idling the main looper, until the condition holds or ten seconds pass.
     */
    protected static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls against a ten-second real-time deadline. Each round runs every task already due on
        // the main looper, checks the condition, then sleeps 20 ms so background threads can post
        // their results. After the deadline the condition is checked once more, so a result that
        // arrives during the last sleep still counts.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        return condition.call();
    }

    /**
     * Waits until the app asks the system for this activity, passing over the others it asks for.
     */
    protected static boolean awaitStarted(Class<? extends Activity> activity) throws Exception {
        return waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued. A start for some other activity is
            // taken off the queue so the next poll sees the one behind it, while a match stays
            // queued for startNext to take.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(activity.getName()))
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(activity.getName());
        });
    }

    /**
     * Starts the next activity the app asked the system for, as the system would.
     */
    protected static Activity startNext(Class<? extends Activity> expected) {
        // Takes the start off the queue and fails the test if there was none or if it names
        // another class. It then builds and sets up the activity with that same intent, so the
        // activity sees the extras and data the app passed.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity was started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
