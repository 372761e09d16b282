/*
 * Drives whole calls through the app against the VoipProvider. It covers outgoing calls dialled
 * from the keypad, incoming calls started through the web service controller, rejection, a missed
 * call with its notification, and the hold and resume triggered by the phone's own call state.
 * Most tests log in through loggedIn, then check the lines the provider's sip side received with
 * farEndGot and the InCall screen's text with shows; both poll through waitFor. Stored Call rows
 * are checked once CallController.currentCall is back to null.
 */
package com.evvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.evvotec.controller.CallController;
import com.evvotec.controller.UserController;
import com.evvotec.model.Call;
import com.evvotec.view.BlaBlaApplication;
import com.evvotec.view.BlaBlaHome;
import com.evvotec.view.BlaBlaService;
import com.evvotec.view.InCall;
import com.evvotec.view.KeypadFragment;
import com.velsaria.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class CallTest extends AppTest {

    /**
     * Stores the account, starts BlaBlaService as the system would with start id 1, and waits
     * until the app reports its SIP connection. Lines received during that start are then cleared,
     * so farEndGot only sees what the test itself causes.
     */
    private ServiceController<BlaBlaService> loggedIn() throws Exception {
        storeActiveAccount("00491701234567", "secret123");
        ServiceController<BlaBlaService> service = Robolectric.buildService(BlaBlaService.class).create().startCommand(0, 1);
        assertTrue(waitFor(() -> UserController.sipConnected));
        provider.sip.received.clear();
        return service;
    }

    /**
     * The app requests the call screen itself, so this waits for that start and then builds the
     * screen from the app's own intent.
     */
    private InCall inCall() throws Exception {
        assertTrue(awaitStarted(InCall.class));
        return (InCall) startNext(InCall.class);
    }

    /**
     * Polls until the view shows exactly this text. On timeout it prints what was shown and the
     * current call's status, then returns false, so the surrounding assertTrue fails with that
     * output on the console.
     */
    private static boolean shows(InCall inCall, int id, String text) throws Exception {
        final TextView view = (TextView) inCall.findViewById(id);
        return waitFor(() -> view.getText().toString().equals(text)) || failShown(view, text);
    }

    /**
     * Passes when any received line starts with the given prefix, so BYE also matches a longer
     * line. The loop holds the list's own lock while it iterates, because the list keeps changing
     * while the test polls it.
     */
    private boolean farEndGot(String line) throws Exception {
        return waitFor(() -> {
            synchronized (provider.sip.received) {
                for (String got : provider.sip.received)
                    if (got.startsWith(line))
                        return true;
            }
            return false;
        }) || fail(line);
    }

    private static boolean failShown(TextView view, String text) {
        System.out.println("shown " + view.getText() + ", not " + text + "; call " + (CallController.currentCall == null ? null : CallController.currentCall.status));
        return false;
    }

    private boolean fail(String line) {
        System.out.println("far end got " + provider.sip.received + ", not " + line);
        return false;
    }

    @Test
    public void dialledCallRingsConnectsIsControlledAndStored() throws Exception {
        loggedIn();
        // A three-second answer delay keeps the call ringing long enough for Ringing… to be seen
        // before Connected.
        provider.sip.answerDelayMillis = 3000;
        BlaBlaHome home = Robolectric.buildActivity(BlaBlaHome.class).setup().get();
        // Dialling before the connection is up would be refused, as callIsRefusedWhenNotConnected
        // shows, so the test waits again after building the home screen.
        assertTrue(waitFor(() -> UserController.sipConnected));
        KeypadFragment.Keypad.phoneNumberEditText.setText("4930123456");
        home.findViewById(R.id.callButton).performClick();
        InCall inCall = inCall();
        assertTrue(farEndGot("INVITE 4930123456 18"));
        assertTrue(shows(inCall, R.id.status, "Ringing…"));
        assertTrue(shows(inCall, R.id.status, "Connected"));
        // Two seconds of looper time advance the call timer, so the duration reads 00:00:02 and
        // the cost the app computes for that time reads $0.02.
        idle(2000);
        assertTrue(shows(inCall, R.id.duration, "00:00:02"));
        assertTrue(shows(inCall, R.id.Cost, "Cost: $0.02"));

        // Hold is expected to send a re-INVITE with sendonly, and key 5 on the in-call keypad an
        // INFO carrying Signal=5. Muting is checked on the system AudioManager rather than on the
        // screen.
        inCall.findViewById(R.id.hold).performClick();
        assertTrue(farEndGot("REINVITE sendonly"));
        inCall.findViewById(R.id.keypad).performClick();
        inCall.findViewById(R.id.button5).performClick();
        assertTrue(farEndGot("INFO Signal=5"));
        inCall.findViewById(R.id.muteMic).performClick();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isMicrophoneMute());

        // One more second of looper time passes before hanging up. The stored duration must then
        // be at least 2000 ms, and the stored cost must still be 0.02.
        idle(1000);
        inCall.findViewById(R.id.endCallButton).performClick();
        assertTrue(farEndGot("BYE"));
        // Both parts must hold in the same poll: the current call is cleared, and the newest
        // stored call is marked ended.
        assertTrue(waitFor(() -> CallController.currentCall == null && Call.getLastCall().status == Call.STATUS_ENDED));
        Call stored = Call.getLastCall();
        assertEquals("4930123456", stored.contact);
        assertEquals(Call.TYPE_OUTGOING, stored.type);
        assertTrue(stored.duration >= 2000);
        assertEquals("0.02", stored.cost);
    }

    @Test
    public void callIsRefusedWhenNotConnected() throws Exception {
        // Only the account is stored and no service is started, so the connection flag stays false
        // from the reset. makeCall must then show the toast, set no current call and request no
        // activity.
        storeActiveAccount("00491701234567", "secret123");
        BlaBlaApplication.getCallController().makeCall("4930123456", false);
        assertTrue(waitFor(() -> "Not connected to voice services, please try again later".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(CallController.currentCall);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        loggedIn();
        // initateCall returns the text true here, and the app then requests the call screen for
        // the incoming call.
        assertEquals("true", BlaBlaApplication.getWebserviceController().initateCall());
        assertTrue(awaitStarted(InCall.class));
        // The controller is kept so the screen's lifecycle can be driven to the end below.
        ActivityController<InCall> controller = Robolectric.buildActivity(InCall.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        InCall inCall = controller.get();
        assertTrue(shows(inCall, R.id.status, "Incoming call"));
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.incomingCallLayout).getVisibility());
        assertEquals("4930555000", CallController.currentCall.contact);
        inCall.findViewById(R.id.acceptButton).performClick();
        // Accepting must send ANSWERED, reach Connected and hide the accept and reject layout.
        assertTrue(farEndGot("ANSWERED"));
        assertTrue(shows(inCall, R.id.status, "Connected"));
        assertEquals(View.INVISIBLE, inCall.findViewById(R.id.incomingCallLayout).getVisibility());
        // The latest wake lock must be held while the call is connected, and released once the
        // call screen is paused, stopped and destroyed.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screen.isHeld());
        controller.pause().stop().destroy();
        assertFalse(screen.isHeld());
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        loggedIn();
        BlaBlaApplication.getWebserviceController().initateCall();
        InCall inCall = inCall();
        assertTrue(shows(inCall, R.id.status, "Incoming call"));
        inCall.findViewById(R.id.rejectButton).performClick();
        // Rejecting is expected to send REFUSED 603, and the call is then stored as rejected.
        assertTrue(farEndGot("REFUSED 603"));
        assertTrue(waitFor(() -> CallController.currentCall == null && Call.getLastCall().status == Call.STATUS_REJECTED));
    }

    @Test
    public void callerHangingUpFirstLeavesAMissedCallThatOpensTheLog() throws Exception {
        loggedIn();
        BlaBlaApplication.getWebserviceController().initateCall();
        // Only the current call is awaited, without building the call screen. endCall on the web
        // service side then plays the caller hanging up before any answer.
        assertTrue(waitFor(() -> CallController.currentCall != null));
        assertEquals("true", BlaBlaApplication.getWebserviceController().endCall());
        assertTrue(waitFor(() -> CallController.currentCall == null));
        Call missed = Call.getLastCall();
        // The call must be stored as missed and not yet seen.
        assertEquals(Call.TYPE_MISSED, missed.type);
        assertFalse(missed.seen);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the last notification whose title is Missed call.
        Notification notification = null;
        for (Notification shown : shadowOf(notifications).getAllNotifications())
            if ("Missed call".equals(shadowOf(shown).getContentTitle().toString()))
                notification = shown;
        // Rebuilds the home screen from the intent saved in the notification's pending intent, as
        // a tap would. The screen is expected to open on the log tab with the Log title.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        BlaBlaHome home = Robolectric.buildActivity(BlaBlaHome.class, tap).setup().get();
        idle(100);
        assertEquals(BlaBlaHome.LOG_INDEX, home.mViewPager.getCurrentItem());
        assertEquals("Log", home.toolBarTitle.getText().toString());
    }

    @Test
    public void aPhoneCallHoldsTheAppCallAndIdleResumesIt() throws Exception {
        loggedIn();
        BlaBlaApplication.getCallController().makeCall("4930123456", false);
        // Waits for the call to reach STATUS_STARTED before the phone's own call goes off hook.
        assertTrue(waitFor(() -> CallController.currentCall != null && CallController.currentCall.status == Call.STATUS_STARTED));
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Going off hook must put the app call on hold with sendonly and set nativePhoneCall.
        // Going back to idle must resume it with sendrecv and clear the flag.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(farEndGot("REINVITE sendonly"));
        assertTrue(BlaBlaService.nativePhoneCall);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(farEndGot("REINVITE sendrecv"));
        assertFalse(BlaBlaService.nativePhoneCall);

        // With no app call left, an off-hook then idle cycle must leave the ringer mode the user
        // set, here vibrate, unchanged.
        BlaBlaApplication.getCallController().endCall();
        assertTrue(waitFor(() -> CallController.currentCall == null));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}
