/*
 * Keeps a background service that ties the app's calls to the phone's audio. In onCreate it
 * registers as a call view listener with the CallController and as a phone-state listener with the
 * TelephonyManager; onDestroy drops both and ends the SIP session. Each onStartCommand asks the
 * application to log in again when the local IP address has changed or the last attempt is more
 * than a second old. An incoming call starts the ringer and opens InCall, a started call switches
 * audio to in-call mode, and an ended one restores it. Native phone calls hold or silence the
 * current app call, and that is undone when the phone goes idle.
 */
package com.evvotec.view;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvotec.controller.AddressBookController;
import com.evvotec.controller.CallController;
import com.evvotec.controller.CallViewListener;
import com.evvotec.controller.NotificationHandler;
import com.evvotec.controller.UserController;
import com.evvotec.model.Call;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.ConnectionDetector;
import com.evvotec.utilities.Ringer;

import java.util.Date;

public class BlaBlaService extends Service implements CallViewListener {

    public static final String ExceptionTag = "BlaBlaConnectApplication , Exception==> ";
    ToneGenerator toneGenerator;
    AudioManager audioManager;
    /**
     * True while the phone's own call state is not idle, as set in onGSMStateChanged.
     */
    public static boolean nativePhoneCall = false;
    private TelephonyManager telephonyManager;
    ServicePhoneStateReceiver phoneConnectivityReceiver;
    /**
     * Address seen by the last start command, shared across instances; null before the first one.
     */
    public static String oldIpAddress;
    public static boolean ipChanged = false;
    Date currentDate = new Date();
    /**
     * Time in ms of the last login request. Its starting value of 0 makes the first start command
     * log in.
     */
    long lastConnectingDate;
    /**
     * Ringer mode saved before audio is changed for a call; -1 means nothing is saved to restore.
     */
    public int previousAudioState = -1;
    /**
     * Static so stopRing can be called without an instance; it stays null until onCreate has run.
     */
    private static Ringer ringer;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Log.d("com.blablaConnect","OnCreate serviceeeeeeeeeeeeeeeeeeeeeee");
            getPackageManager().getPackageInfo(this.getPackageName(), 0);

            BlaBlaApplication.getCallController().addCallViewListener(this);
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            // Registers at most once per instance, for call-state and data-connection changes.
            if (phoneConnectivityReceiver == null) {
                phoneConnectivityReceiver = new ServicePhoneStateReceiver();
                telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }

            ringer = new Ringer(this);
        } catch (Exception e) {
            Log.d("com.blablaConnect", ExceptionTag, e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does nothing when there is no account or its number is the text "null", the same
        // logged-out check BlaBlaHome makes.
        if (UserProfile.loggedInAccount != null && !UserProfile.loggedInAccount.userNumber.equals("null")) {
            long date = (new Date()).getTime();
            String newIpAddress = ConnectionDetector.getLocalIpAddress();
            // A changed IP, with both addresses known, triggers a login at once. Otherwise a login
            // runs only if more than 1000 ms passed since the last one: starts at 0, 400 and 1200
            // ms with the same address give logins at 0 and 1200 only.
            if (oldIpAddress != null && newIpAddress != null && !newIpAddress.equalsIgnoreCase(oldIpAddress)) {
                ipChanged = true;
                lastConnectingDate = date;
                Log.d("com.blablaConnect","start serviceeeeeeeeeeeeeeeeeeeeeee");
                ((BlaBlaApplication) getApplication()).Login();
            } else {
                if (date - lastConnectingDate > 1000) {
                    ipChanged = false;
                    lastConnectingDate = date;
                    Log.d("com.blablaConnect","start serviceeeeeeeeeeeeeeeeeeeeeee");
                    ((BlaBlaApplication) getApplication()).Login();
                }
            }
            // Stored even when no login ran, so the next start command compares against the latest
            // address.
            oldIpAddress = newIpAddress;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {


        Log.d("com.blablaConnect","Stop serviceeeeeeeeeeeeeeeeeeeeeee");
        // Drops both listeners before marking SIP as disconnected and logging out of it.
        BlaBlaApplication.getCallController().removeCallViewListener(this);
        if (phoneConnectivityReceiver != null)
            telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_NONE);
        UserController.sipConnected = false;
        BlaBlaApplication.getUserController().sipLogOut();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; BlaBlaHome starts and stops the service instead.
        return null;
    }

    public void onCallInitiated(Call call) {
    }

    @Override
    public void onCallStarted(Call call) {
        actualSetAudioInCall();
    }

    @Override
    public void onCallRinging(Call call) {
    }

    @Override
    public void onCallEnded(Call call) {
        actualUnsetAudioInCall();

        NotificationHandler.removeInCallNotification();
        if (call != null) {
            // After the in-call notification is removed, only a call typed as missed gets a new
            // notification.
            if (call.type == Call.TYPE_MISSED) {
                NotificationHandler notificationHandler = new NotificationHandler();
                notificationHandler.generateMissedCallNotification(this, call);
            }
        }
    }

    @Override
    public void onIncomingCall(Call incomingCall) {
        if (incomingCall != null) {
            // Rings first, then opens InCall. NEW_TASK is needed to start an activity from a
            // service, and SINGLE_TOP reuses an InCall already on top.
            startRing();

            Intent inCallIntet = new Intent(this, InCall.class);
            inCallIntet.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(inCallIntet);
            AddressBookController.CachedAddressBookContact name = AddressBookController.getNameIfFound(incomingCall.contact);
            NotificationHandler.generateInCallNotification(this, incomingCall, name);
        }
    }

    @Override
    public void updateDuration(String duretion) {
    }

    public void startRing() {

        // Plays the device's default ringtone unless the ringer is already ringing, so a repeated
        // incoming event does not restart it.
        if (!ringer.isRinging()) {
            ringer.ring(Settings.System.DEFAULT_RINGTONE_URI.toString());
        } else {
            Log.d("com.blablaConnect", "Already ringing ....");
        }
    }

    public static void stopRing() {
        if (ringer.isRinging()) {
            ringer.stopRing();
        }
    }

    private synchronized void actualSetAudioInCall() {
        stopRing();
        // Saves the ringer mode before entering in-call mode, then solos the in-call stream and
        // sets it to its maximum volume.
        previousAudioState = audioManager.getRingerMode();
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        int inCallStream = getInCallStream();
        audioManager.setStreamSolo(inCallStream, true);
        audioManager.setStreamVolume(inCallStream, audioManager.getStreamMaxVolume(inCallStream), 0);

    }

    private synchronized void actualUnsetAudioInCall() {
        stopRing();
        int inCallStream = getInCallStream();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Puts back the ringer mode saved by actualSetAudioInCall or onGSMStateChanged.
        audioManager.setRingerMode(previousAudioState);
        // Restored once: a later native call must not bring back this saved mode.
        previousAudioState = -1;
        audioManager.setMicrophoneMute(false);
        audioManager.setStreamSolo(inCallStream, false);
    }

    /**
     * Any non-idle native state stops the app's ringer. With an app call active, the ringer mode
     * is saved first; then a native call that is off-hook puts the app call on hold, while a
     * ringing one only silences the ringer. Back at idle, an active app call is resumed; without
     * one, a saved ringer mode is restored if there is one.
     */
    public void onGSMStateChanged(int state, String incomingNumber) {
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            stopRing();
            nativePhoneCall = true;
            Call blablaCall = CallController.currentCall;
            if (blablaCall != null) {
                previousAudioState = audioManager.getRingerMode();
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                if (state != TelephonyManager.CALL_STATE_RINGING) {
                    BlaBlaApplication.getCallController().holdCall();
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        } else {
            nativePhoneCall = false;
            if (CallController.currentCall != null) {
                BlaBlaApplication.getCallController().unHoldCall();
            } else {
                if (previousAudioState != -1)
                    audioManager.setRingerMode(previousAudioState);
            }
        }
    }

    public int getInCallStream() {
        // One brand and device pair plays calls through the music stream; every other device uses
        // the voice-call stream.
        if (android.os.Build.BRAND.equalsIgnoreCase("archos") && android.os.Build.DEVICE.equalsIgnoreCase("g7a")) {
            return AudioManager.STREAM_MUSIC;
        }
        return AudioManager.STREAM_VOICE_CALL;
    }

    private class ServicePhoneStateReceiver extends PhoneStateListener {
        /**
         * Registering with listen() reports the current state at once; this flag drops that first
         * callback so only later changes reach onGSMStateChanged.
         */
        private boolean ignoreFirstCallState = true;

        public void onCallStateChanged(int state, String incomingNumber) {
            if (!ignoreFirstCallState) {
                Log.d("com.blablaConnect", "Call state has changed !" + state + " : " + incomingNumber);
                onGSMStateChanged(state, incomingNumber);
            } else {
                ignoreFirstCallState = false;
            }
            super.onCallStateChanged(state, incomingNumber);

        }
    }
}
