/*
 * Checks how the app starts. It covers the splash screen's delayed hand-off, leaving the splash
 * early, home without an account, the four home tabs, dialling from tel intents, and the crash
 * handler's report dialog. Each test builds its activities itself, follows the app's requested
 * starts with startNext, and moves the main looper's clock with idle instead of waiting.
 */
package com.evvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.evvotec.utilities.CrashedHandler;
import com.evvotec.utilities.SlidingTabControls.SlidingTabLayout;
import com.evvotec.view.BlaBlaHome;
import com.evvotec.view.KeypadFragment;
import com.evvotec.view.LoginActivity;
import com.evvotec.view.SplashScreen;
import com.velsaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void freshInstallShowsSplashThenLogin() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // At 2.9 s of looper time the splash has started nothing yet. 200 ms more passes its
        // delay, so it finishes and asks for login, because no account is stored.
        idle(2900);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        idle(200);
        assertTrue(splash.isFinishing());
        startNext(LoginActivity.class);
    }

    @Test
    public void leavingTheSplashBeforeItsDelayOpensNothing() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Pressing back and tearing the activity down must cancel the delayed start. 3.1 s later,
        // past the delay measured above, nothing has been requested.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        idle(3100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void homeWithoutAnAccountOpensLoginOnly() {
        // Only create runs. Without an account the home screen finishes at once and asks for
        // login, and destroying it afterwards must ask for nothing more.
        ActivityController<BlaBlaHome> home = Robolectric.buildActivity(BlaBlaHome.class).create();
        assertTrue(home.get().isFinishing());
        startNext(LoginActivity.class);
        home.destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void activeAccountOpensHomeWithFourTabs() {
        storeActiveAccount("00491701234567", "secret123");
        // With an active account the splash finishes during setup itself, with no delay, and asks
        // for home.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.isFinishing());
        BlaBlaHome home = (BlaBlaHome) startNext(BlaBlaHome.class);
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        SlidingTabLayout tabs = (SlidingTabLayout) home.findViewById(R.id.tabs);
        // The tab strip's first child holds one view per tab. Clicking the fourth moves the pager
        // to index 3 and sets the toolbar title.
        assertEquals(4, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        idle(100);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Rates", home.toolBarTitle.getText().toString());
    }

    @Test
    public void telIntentOpensDialerWithTheNumber() {
        storeActiveAccount("00491701234567", "secret123");
        // A VIEW tel URI opens the dialer tab with the number. A later DIAL intent arrives through
        // newIntent, and the field shows the percent-decoded text, with %2B as a plus and %20 as
        // spaces.
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+15551234"));
        dial.setClass(org.robolectric.RuntimeEnvironment.getApplication(), BlaBlaHome.class);
        ActivityController<BlaBlaHome> controller = Robolectric.buildActivity(BlaBlaHome.class, dial).setup();
        BlaBlaHome home = controller.get();
        idle(100);
        assertEquals(BlaBlaHome.DIALER_INDEX, home.mViewPager.getCurrentItem());
        assertEquals("+15551234", KeypadFragment.Keypad.phoneNumberEditText.getText().toString());

        controller.pause().newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B49%2030%20123456"))).resume();
        idle(100);
        assertEquals("+49 30 123456", KeypadFragment.Keypad.phoneNumberEditText.getText().toString());
    }

    @Test
    public void crashDialogOkSendsTheLogReport() {
        CrashedHandler handler = Robolectric.buildActivity(CrashedHandler.class).setup().get();
        // The crash handler shows its dialog during setup. OK must start a SEND intent whose text
        // begins with the bug-description placeholder, and must finish the handler.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent report = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).startsWith("<<<PLEASE ADD THE BUG DESCRIPTION HERE>>>"));
        assertTrue(handler.isFinishing());
    }
}
