/*
 * Drives the screen for a single call. The screen copies the controller's current call into its
 * own Call object, looks up the contact on a background thread, and then redraws status, duration,
 * cost and buttons as CallViewListener callbacks arrive. Each callback refreshes currentCall and
 * posts a message code to MyHandler, which changes the views on the main thread. Button presses in
 * onClick go to the call controller for DTMF, hold, mute, speaker, answer, reject and end, and the
 * end paths post CALL_ENDED so that the screen finishes two seconds later. While the screen is up,
 * a proximity screen-off wake lock is held if the platform supports one; otherwise the proximity
 * sensor swaps the call layout for a lock layout.
 */
package com.evvotec.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsaria.R;
import com.evvotec.controller.AddressBookController;
import com.evvotec.controller.CallController;
import com.evvotec.controller.CallViewListener;
import com.evvotec.model.Call;
import com.evvotec.utilities.Ringer;
import com.evvotec.utilities.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class InCall extends BlaBlaActivity implements View.OnClickListener,
		CallViewListener, SensorEventListener {

	Bitmap placeHolderImage ;
	public static final String ExceptionTag = "BlaBlaHome , Exception==> ";
	public static final String MethodTag = "BlaBlaHome , Method==> ";
	/**
	 * Key feedback tones play on the music stream, so their loudness follows the media volume and
	 * not the call or ring volume.
	 */
	private final static int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;

	/**
	 * Length in milliseconds of the haptic pulse passed to Vibrator.vibrate on each keypad press
	 * in ringer modes that vibrate.
	 */
	private final static int VIBRATE_LENGTH_MS = 15;

	// The tone generator to play for digits
	private final static int TONE_RELATIVE_VOLUME = 200;
	/**
	 * Duration in milliseconds passed to ToneGenerator.startTone for each DTMF feedback tone.
	 */
	private final static int TONE_LENGTH_MS = 150;

	AudioManager audioManager;
	ToneGenerator toneGenerator;

	RelativeLayout inCallLayout;
	LinearLayout incomingCallLayout;
	LinearLayout callOptios;
	RelativeLayout callStatusLayout;
	LinearLayout keypadLayout;
	LinearLayout lockScreenLayout;
	EditText phoneNumber;

	ImageView contactImage;
	TextView callStatus;
	TextView duration;
	TextView Cost;
	TextView contactName;
	TextView contactNumber;

	ImageButton speakerButton;
	ImageButton holdButton;
	ImageButton keypadButton;
	ImageButton muteButton;

	ImageButton endCallButton;
	Button acceptButton;
	Button rejectButton;

	Animation toUpAnimation;
	Animation toDownAnimation;
	Animation repeatAnimation;
	Animation hideAnimation;
	Animation showAnimation;

	/**
	 * The screen's own copy of the call, refreshed through clone from every callback; the handler
	 * reads status, contact and cost from it, and the hold, mute and speaker toggles flip their
	 * flags on it.
	 */
	private Call currentCall;
	/**
	 * Set by Initialize from the address book lookup; when it is null the handler shows the call's
	 * raw contact string instead.
	 */
	private AddressBookController.CachedAddressBookContact contact;

	private Ringer ringer;
	
	private Vibrator vibrator;

	/**
	 * Static, so it holds its value across instances; checkForScreenLockSupport looks it up by
	 * reflection only while it is still null.
	 */
	private static Method powerLockReleaseIntMethod = null;
	
	/**
	 * Whether the keypad panel is shown; onClick flips it on each keypad press, and digits are
	 * appended to phoneNumber only while it is true.
	 */
	boolean keypadSelected = false;
	
	/**
	 * When true, onSensorChanged inverts its near/far decision.
	 */
	private static boolean INVERT_PROXIMITY_SENSOR = false;
	private SensorManager sensorManager;
	protected PowerManager powerManager;
	private WakeLock proximityWakeLock;
	private WakeLock screenLock;
	/**
	 * Readings below this value, and below the sensor's maximum range, count as near; for example,
	 * 0 is near and 5 is far.
	 */
	private static final float PROXIMITY_THRESHOLD = 5.0f;
	private Sensor proximitySensor;
	/**
	 * Keeps onResume from registering the listener twice and onPause from unregistering it when it
	 * is not registered.
	 */
	private boolean proximitySensorTracked = false;
	/**
	 * Reset to true each time onResume registers the listener, and cleared by the first sensor
	 * event that follows.
	 */
	private boolean isFirstRun = true;
	
	/**
	 * Set by the end button; the five-second check in onCreate reads it so that a call the user
	 * already ended is not ended again.
	 */
	boolean callEnded  = false;
	
	/**
	 * Background lookup thread started in onCreate and interrupted in onDestroy if it is still
	 * running.
	 */
	Initialize initialize ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// These flags let the call screen light up and appear over the keyguard, so an incoming
		// call shows on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		// Bright lock that wakes the screen when acquired and keeps it on briefly after release;
		// it is acquired only through setAudioInCall and released in CALL_ENDED or onDestroy.
		screenLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "InCall.SCREEN");
		// Not reference counted, so a single release undoes any number of acquires.
		screenLock.setReferenceCounted(false);
		
		// Must run after powerManager and sensorManager are set, because it creates the proximity
		// wake lock or falls back to the proximity sensor.
		checkForScreenLockSupport();
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ringer = new Ringer(this);


		toUpAnimation = AnimationUtils.loadAnimation(this, R.anim.to_up_anim);
		toDownAnimation = AnimationUtils.loadAnimation(this, R.anim.to_down);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		repeatAnimation = AnimationUtils.loadAnimation(this,
				R.anim.repated_fade);

		setContentView(R.layout.incall);

		placeHolderImage = BlaBlaHome.getImageManager().getBitmap(R.drawable.picture_unknown);
		
		callStatusLayout = (RelativeLayout) findViewById(R.id.callStatus);
		contactImage = (ImageView) findViewById(R.id.contactImage);
		duration = (TextView) findViewById(R.id.duration);
		contactName = (TextView) findViewById(R.id.contactName);
		contactNumber = (TextView) findViewById(R.id.contactNumber);
		Cost = (TextView) findViewById(R.id.Cost);
		callStatus = (TextView) findViewById(R.id.status);

		speakerButton = (ImageButton) findViewById(R.id.speaker);
		holdButton = (ImageButton) findViewById(R.id.hold);
		keypadButton = (ImageButton) findViewById(R.id.keypad);
		muteButton = (ImageButton) findViewById(R.id.muteMic);
		endCallButton = (ImageButton) findViewById(R.id.endCallButton);
		acceptButton = (Button) findViewById(R.id.acceptButton);
		rejectButton = (Button) findViewById(R.id.rejectButton);

		// Starts empty and copies the controller's call when there is one; if the copy has no
		// contact, Initialize finishes the screen.
		currentCall = new Call();
		if (BlaBlaApplication.getCallController().currentCall != null)
			currentCall.clone(BlaBlaApplication.getCallController().currentCall);

		phoneNumber = (EditText) findViewById(R.id.numberView);
		keypadLayout = (LinearLayout) findViewById(R.id.keypadLayout);
		callOptios = (LinearLayout) findViewById(R.id.callOptions);

		incomingCallLayout = (LinearLayout) findViewById(R.id.incomingCallLayout);
		inCallLayout = (RelativeLayout) findViewById(R.id.incallLayout);
		lockScreenLayout = (LinearLayout) findViewById(R.id.lockScreenLayout);

		// Consuming every touch keeps the user from editing the field by hand; digits reach it
		// only through onClick.
		phoneNumber.setOnTouchListener( new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		
		phoneNumber.setOnClickListener(this);

		// Initialize reads currentCall, so it has to start after the copy above is made.
		initialize = new Initialize(this);
		initialize.start() ;

		// Five seconds after creation, a call that still has no pjsipId (or none at all) is ended
		// through the normal end button path. The callEnded flag, and a screen already closing,
		// keep this from firing after the call is over.
		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if((currentCall == null || currentCall.pjsipId == -1) && !callEnded && !isFinishing()){
					Toast.makeText(BlaBlaApplication.context, "Not connected to voice services, please try again later", Toast.LENGTH_LONG).show();
					endCallButton.performClick() ;
				}
			}
		}, 5*1000);
		
		
		
		speakerButton.setOnClickListener(this);
		keypadButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		holdButton.setOnClickListener(this);
		endCallButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);

		// Created once per screen and released in onDestroy.
		toneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,TONE_RELATIVE_VOLUME);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// All twelve dial pad buttons go to onClick, which plays feedback, sends the DTMF digit
		// and appends it to the number field.
		ImageButton dialPadBlabutton0 = (ImageButton) findViewById(R.id.button0);
		dialPadBlabutton0.setOnClickListener(this);

		ImageButton dialPadBlabutton1 = (ImageButton) findViewById(R.id.button1);
		dialPadBlabutton1.setOnClickListener(this);

		ImageButton dialPadBlabutton2 = (ImageButton) findViewById(R.id.button2);
		dialPadBlabutton2.setOnClickListener(this);

		ImageButton dialPadBlabutton3 = (ImageButton) findViewById(R.id.button3);
		dialPadBlabutton3.setOnClickListener(this);

		ImageButton dialPadBlabutton4 = (ImageButton) findViewById(R.id.button4);
		dialPadBlabutton4.setOnClickListener(this);

		ImageButton dialPadBlabutton5 = (ImageButton) findViewById(R.id.button5);
		dialPadBlabutton5.setOnClickListener(this);

		ImageButton dialPadBlabutton6 = (ImageButton) findViewById(R.id.button6);
		dialPadBlabutton6.setOnClickListener(this);

		ImageButton dialPadBlabutton7 = (ImageButton) findViewById(R.id.button7);
		dialPadBlabutton7.setOnClickListener(this);

		ImageButton dialPadBlabutton8 = (ImageButton) findViewById(R.id.button8);
		dialPadBlabutton8.setOnClickListener(this);

		ImageButton dialPadBlabutton9 = (ImageButton) findViewById(R.id.button9);
		dialPadBlabutton9.setOnClickListener(this);

		ImageButton dialPadBlabuttonpound = (ImageButton) findViewById(R.id.buttonpound);
		dialPadBlabuttonpound.setOnClickListener(this);

		ImageButton dialPadBlabuttonstar = (ImageButton) findViewById(R.id.buttonstar);
		dialPadBlabuttonstar.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		Log.d("com.blablaConnect", "Method yad InCall Screen onStart()");
		super.onStart();
BlaBlaApplication.getUserController().cancelCloseAppTask();
		// Registered in onStart but removed only in onDestroy, so callbacks keep arriving while
		// the screen is stopped.
		BlaBlaApplication.getCallController().addCallViewListener(this);
	}

	@Override
	protected void onStop() {
		Log.d("com.blablaConnect", "Method yad InCall Screen onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		// Interrupts the contact lookup thread if the screen goes away before it has finished.
		if( initialize.isAlive() )
			initialize.interrupt() ;
		
		BlaBlaApplication.getCallController().removeCallViewListener(this);
		// Both wake locks are non-counted, so a single release drops each one no matter how often
		// it was acquired.
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
		if (screenLock != null && screenLock.isHeld()) {
			screenLock.release();
		}
		// Once this runs, playKeyFeedback can no longer play tones on this generator.
		toneGenerator.release();


		// Detaches the contact bitmap from the view as the screen is torn down.
		contactImage.setImageBitmap(null);
	}

	/**
	 * Called from Initialize for an incoming call that has not started, so the screen wakes for
	 * it; the isHeld check skips a second acquire.
	 */
	public void setAudioInCall() {
		if (screenLock != null && !screenLock.isHeld())
			screenLock.acquire();
	}

	/**
	 * The pattern keeps at most three fraction digits and drops trailing zeros, using
	 * DecimalFormat's default half-even rounding and the default locale's separator; for example,
	 * 0.12345 gives "0.123", 2.5 gives "2.5" and 3.0 gives "3".
	 */
	public static String roundThreeDecimals(double d) {
	    	return new DecimalFormat("#.###").format(d);
	}
	
	/**
	 * Any state not listed, including the rejected status set on reject, is shown as Ended.
	 */
	public String getCallStatus(int call_state){
		// Labels come from string resources, so they follow the device language.
		String status_str = "";

		switch (call_state) {
		case Call.STATUS_INITIATED:
			status_str = getString(R.string.Dialling);
			break;
		case Call.STATUS_RINGING:
			status_str = getString(R.string.Ringing);
			break;
		case Call.STATUS_STARTED:
			status_str = getString(R.string.Connected);
			break;
		case Call.STATUS_ENDED:
			status_str = getString(R.string.Ended);
			break;
		case Call.STATUS_CANCELLED:
			status_str = getString(R.string.Canceled);
			break;
		case Call.STATUS_BUSY:
			status_str = getString(R.string.Busy);
			break;
		case Call.STATUS_DECLINED:
			status_str = getString(R.string.Declined);
			break;
		case Call.STATUS_NO_ANSWER:
			status_str = getString(R.string.No_answer);
			break;
		default:
			status_str = getString(R.string.Ended);
		}
		return status_str;
	}
	
	/**
	 * For example, STATUS_STARTED gives 0xAA2A9E00, STATUS_RINGING gives 0xBB000000, and
	 * STATUS_BUSY falls through to 0xBBC95E00.
	 */
	public int getCallStatusColor(int call_state) {
		// ARGB values with partial alpha; this default is used for every state other than initiated,
		// ringing and started.
		int statusColor = 0xBBC95E00;

		switch (call_state) {
		case Call.STATUS_INITIATED:
		case Call.STATUS_RINGING:
			statusColor = 0xBB000000;
			break;
		case Call.STATUS_STARTED:
			statusColor = 0xAA2A9E00;
			break;
		default:
			break;
		}

		return statusColor;
	}

	
	@Override
	public void onClick(View v) {
		// get the pressed key
		String key = "";
		// Read before the switch so that the append at the end uses the text as it was when the
		// key was pressed.
		String currentText = phoneNumber.getText().toString();
		switch (v.getId()) {
		// Each digit key plays local feedback and sends the same digit as DTMF through the
		// controller for currentCall.
		case R.id.button1:
			key = "1";
			playKeyFeedback(ToneGenerator.TONE_DTMF_1);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "1");
			break;
		case R.id.button2:
			key = "2";
			playKeyFeedback(ToneGenerator.TONE_DTMF_2);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "2");
			break;
		case R.id.button3:
			key = "3";
			playKeyFeedback(ToneGenerator.TONE_DTMF_3);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "3");
			break;
		case R.id.button4:
			key = "4";
			playKeyFeedback(ToneGenerator.TONE_DTMF_4);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "4");
			break;
		case R.id.button5:
			key = "5";
			playKeyFeedback(ToneGenerator.TONE_DTMF_5);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "5");
			break;
		case R.id.button6:
			key = "6";
			playKeyFeedback(ToneGenerator.TONE_DTMF_6);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "6");
			break;
		case R.id.button7:
			key = "7";
			playKeyFeedback(ToneGenerator.TONE_DTMF_7);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "7");
			break;
		case R.id.button8:
			key = "8";
			playKeyFeedback(ToneGenerator.TONE_DTMF_8);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "8");
			break;
		case R.id.button9:
			key = "9";
			playKeyFeedback(ToneGenerator.TONE_DTMF_9);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "9");
			break;
		case R.id.buttonstar:
			key = "*";
			playKeyFeedback(ToneGenerator.TONE_DTMF_S);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "*");
			break;
		case R.id.button0:
			key = "0";
			playKeyFeedback(ToneGenerator.TONE_DTMF_0);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "0");
			break;
		case R.id.buttonpound:
			key = "#";
			playKeyFeedback(ToneGenerator.TONE_DTMF_P);
			BlaBlaApplication.getCallController().dialDTMF(currentCall, "#");
			break;
		// After the controller rejects, currentCall is replaced with a fresh Call if the
		// controller has cleared its own call, so the status can still be set; onCallEnded is then
		// called directly, and because getCallStatus has no case for STATUS_REJECTED, the screen
		// shows Ended before closing.
		case R.id.rejectButton:
			BlaBlaApplication.getCallController().rejectCall();
			if( CallController.currentCall == null ) currentCall = new Call();
			currentCall.status = Call.STATUS_REJECTED;
			onCallEnded(currentCall);
			break;
		case R.id.acceptButton:
			// Answering only tells the controller; the layout changes later, when onCallStarted
			// posts CALL_STARTED.
			BlaBlaApplication.getCallController().answerCall();
			break;
		case R.id.hold:
			// Hold is only toggled while the call is started; the icon shows the action the
			// next press will take.
			if (currentCall.status == Call.STATUS_STARTED) {
				if (currentCall.isHolded) {
					holdButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.hold_1));
					BlaBlaApplication.getCallController().unHoldCall();
				} else {
					holdButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.un_hold));
					BlaBlaApplication.getCallController().holdCall();
				}
				currentCall.isHolded = !currentCall.isHolded;
			}
			break;
		case R.id.keypad:
			// Hiding starts the slide-down, then waits 300 ms before making the panel invisible
			// and fading the contact image and status back in.
			if (keypadSelected) {
				keypadButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.show_keypad));
				keypadLayout.startAnimation(toDownAnimation);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						keypadLayout.setVisibility(View.INVISIBLE);

						contactImage.setVisibility(View.VISIBLE);
						callStatusLayout.setVisibility(View.VISIBLE);
						
						contactImage.startAnimation(showAnimation);
						callStatusLayout.startAnimation(showAnimation);

					}
				}, 300);
			} else {
				// Showing makes the panel visible at once and slides it up while the contact image
				// and status fade out and are set invisible.
				keypadButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.hide_keypad));
				
				keypadLayout.setVisibility(View.VISIBLE);
				contactImage.startAnimation(hideAnimation);
				callStatusLayout.startAnimation(hideAnimation);

				contactImage.setVisibility(View.INVISIBLE);
				callStatusLayout.setVisibility(View.INVISIBLE);
				
				keypadLayout.startAnimation(toUpAnimation);

			}
			// Flipped after both branches; the append below sees the new value, but key is empty
			// for this button, so nothing is appended.
			keypadSelected = !keypadSelected;
			break;
		case R.id.speaker:
			// Unlike hold and mute, the speaker toggles in any call state; both the audio manager
			// route and the controller are switched, and the icon shows what the next press will
			// do.
			if (currentCall.isSpeakerActivated) {
				audioManager.setSpeakerphoneOn(false);
				speakerButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.speaker_on));
				BlaBlaApplication.getCallController().deactivateLoudSpeakers();
			} else {
				audioManager.setSpeakerphoneOn(true);
				speakerButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.speaker_off));
				
				BlaBlaApplication.getCallController().activateLoudSpeakers();
			}
			if( currentCall != null )
				currentCall.isSpeakerActivated = !currentCall.isSpeakerActivated;
			break;
		case R.id.muteMic:
			// Mute works only while the call is started, and the icon shows the action of the next
			// press.
			if (currentCall.status == Call.STATUS_STARTED) {
				if (currentCall.isMicMuted) {
					muteButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.mute));
					BlaBlaApplication.getCallController().unMuteMic();
				} else {
					muteButton.setImageBitmap(BlaBlaHome.getImageManager().getBitmap(R.drawable.unmute));
					BlaBlaApplication.getCallController().muteMic();
				}
				currentCall.isMicMuted = !currentCall.isMicMuted;
			}
			break;
		case R.id.endCallButton:
			// Set before anything else so that the delayed five-second check does not press this
			// button again.
			callEnded = true ;
			BlaBlaApplication.getCallController().endCall();
			// Same local end flow as reject, but with STATUS_ENDED, which the handler shows as
			// Ended before finishing the screen.
			if( CallController.currentCall == null ) currentCall = new Call();
			currentCall.status = Call.STATUS_ENDED;
			onCallEnded(currentCall);
			break;
		}
		
		// Example: with the keypad open and "12" in the field, pressing 3 gives "123" and moves
		// the cursor to the end; with the keypad hidden, the digit is still sent as DTMF but is
		// not shown.
		if (keypadSelected) {
		
			phoneNumber.setText(currentText + key);
			phoneNumber.setSelection(phoneNumber.getText().length());
		
		}
	}

	/**
	 * The ringer mode is read on each press: vibrate mode gives only the 15 ms buzz, normal mode
	 * gives the 150 ms tone plus the buzz, and silent mode gives neither.
	 */
	private void playKeyFeedback(int tone) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_VIBRATE:
			vibrator.vibrate(VIBRATE_LENGTH_MS);

			break;
		case AudioManager.RINGER_MODE_NORMAL:
			toneGenerator.startTone(tone, TONE_LENGTH_MS);
			vibrator.vibrate(VIBRATE_LENGTH_MS);
			break;
		}
	}

	/**
	 * Each listener callback only updates currentCall and posts a message code; all view changes
	 * happen in MyHandler on the main thread.
	 */
	@Override
	public void onCallInitiated(Call call) {
		if( currentCall == null ) currentCall = new Call();
		currentCall.clone(call) ;
		handler.sendEmptyMessage(CALL_INITED);

	}

	@Override
	public void onCallStarted(Call call) {
		if( call != null ) {
			if( currentCall == null ) currentCall = new Call();
			currentCall.clone(call) ;
			
			handler.sendEmptyMessage(CALL_STARTED);
		}
	}

	@Override
	public void onCallEnded(Call call) {
		try {
			Log.d("com.blablaConnect", "InCall Screeen ==>onCallEnded");
			if( currentCall == null ) currentCall = new Call();
			currentCall.clone(call);
				handler.sendEmptyMessage(CALL_ENDED);
			
		} catch (Exception exc) {
			Log.d("com.blablaConnect", ExceptionTag, exc);
		}
	}

	@Override
	public void onCallRinging(Call call) {
		if( call != null ) {
			if( currentCall == null ) currentCall = new Call();
			currentCall.clone(call) ;
			handler.sendEmptyMessage(CALL_RINGING);
		}
	}

	@Override
	public void onIncomingCall(Call call) {
		if( call != null ) {
			if( currentCall == null ) currentCall = new Call();
			currentCall.clone(call) ;
			handler.sendEmptyMessage(INCOMING_CALL);
		}
	}
	
	@Override
	public void updateDuration(String dur) {
		Message msg = new Message();
		msg.what = UPDATE_DURATION;
		msg.obj = dur;
		if (BlaBlaApplication.getCallController().currentCall != null )
			currentCall.cost = BlaBlaApplication.getCallController().currentCall.cost;
		handler.sendMessage(msg);

	}

	/**
	 * Static, with a weak reference to the screen, so queued messages do not hold the activity
	 * itself.
	 */
	private static class MyHandler extends Handler {
		WeakReference<InCall> inCall;

		public MyHandler(InCall inCall) {
			this.inCall = new WeakReference<InCall>(inCall);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CALL_INITED:
			case CALL_RINGING:
				// Initiated and ringing only refresh the status text and background colour.
				inCall.get().callStatus.setText(inCall.get().getCallStatus(inCall.get().currentCall.status));
				inCall.get().callStatusLayout.setBackgroundColor(inCall.get().getCallStatusColor(inCall.get().currentCall.status));
				
				break;
			case CALL_STARTED:
				// Only outgoing calls vibrate for 200 ms when they connect.
				if ( inCall.get().currentCall != null && inCall.get().currentCall.type != Call.TYPE_INCOMING )
					inCall.get().vibrator.vibrate(200);

				// The options slide up only when they are hidden, so a repeated CALL_STARTED does
				// not replay the animation.
				if (inCall.get().callOptios.getVisibility() == View.INVISIBLE) {
					inCall.get().callOptios.startAnimation(inCall.get().toUpAnimation);
					inCall.get().callOptios.setVisibility(View.VISIBLE);
				}
					
				inCall.get().incomingCallLayout.setVisibility(View.INVISIBLE);
				inCall.get().callStatus.setText(inCall.get().getCallStatus(inCall.get().currentCall.status));
				Log.d("devtrace", "call States is (CALL_STARTED ) ====>" + inCall.get().getCallStatus(inCall.get().currentCall.status));
				inCall.get().callStatusLayout.setBackgroundColor(inCall.get().getCallStatusColor(inCall.get().currentCall.status));
			
				break;
			case CALL_ENDED:
				// Releases the screen lock, hides the answer buttons and the options, shows the
				// final status with a repeating fade, and finishes the screen 2000 ms later
				// through a post on the status layout.
				if (inCall.get().screenLock != null && inCall.get().screenLock.isHeld())
					inCall.get().screenLock.release();
				
				if ( inCall.get().incomingCallLayout.getVisibility() != View.INVISIBLE )
					inCall.get().incomingCallLayout.setVisibility(View.INVISIBLE);
				
				if (inCall.get().callOptios.getVisibility() == View.VISIBLE) {
					inCall.get().callOptios.startAnimation(inCall.get().toDownAnimation);
					inCall.get().callOptios.setVisibility(View.INVISIBLE);
				}	

				inCall.get().callStatus.setText(inCall.get().getCallStatus(inCall.get().currentCall.status));
				inCall.get().callStatusLayout.setBackgroundColor(inCall.get().getCallStatusColor(inCall.get().currentCall.status));

				inCall.get().callStatusLayout.startAnimation(inCall.get().repeatAnimation);
				inCall.get().callStatusLayout.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						inCall.get().finish();
						
					}
				}, 2000);
				
				break;
			case INCOMING_CALL:
				// A known contact is shown with a "+" before its stored number; otherwise the raw
				// contact string of the call stands in as the name.
				if (inCall.get().contact != null) {
					inCall.get().contactName.setText(inCall.get().contact.contactName);
					inCall.get().contactNumber.setText("+" + inCall.get().contact.contactNumber);
				} else {
					inCall.get().contactName.setText(inCall.get().currentCall.contact);
				}
				inCall.get().callStatusLayout.setBackgroundColor(inCall.get().getCallStatusColor(inCall.get().currentCall.status));
				inCall.get().callStatus.setText("Incoming call");
				inCall.get().callOptios.setVisibility(View.INVISIBLE);
				inCall.get().incomingCallLayout.setVisibility(View.VISIBLE);
				break;
			// Shows the same name as the incoming case but reveals the call options and hides the
			// answer and reject buttons, for calls that are outgoing or already started.
			case INITE_VIEW:
				if (inCall.get().contact != null) {
					inCall.get().contactName.setText(inCall.get().contact.contactName);
					inCall.get().contactNumber.setText("+" + inCall.get().contact.contactNumber);
				} else {
					inCall.get().contactName.setText(inCall.get().currentCall.contact);
				}
				

				inCall.get().callStatus.setText(inCall.get().getCallStatus(inCall.get().currentCall.status));
				inCall.get().callStatusLayout.setBackgroundColor(inCall.get().getCallStatusColor(inCall.get().currentCall.status));

				if (inCall.get().callOptios.getVisibility() == View.INVISIBLE) {
					inCall.get().callOptios.startAnimation(inCall.get().toUpAnimation);
					inCall.get().callOptios.setVisibility(View.VISIBLE);
				}

				inCall.get().incomingCallLayout.setVisibility(View.INVISIBLE);
				break;
			case UPDATE_DURATION:
				// An empty string is shown when the message carries no duration.
				String dur = "";
				if( msg.obj != null )
					dur = (String) msg.obj ;
				inCall.get().duration.setText(dur);
			
				if (inCall.get().currentCall.cost != null)
					inCall.get().Cost.setText("Cost: $" + roundThreeDecimals(Double.parseDouble(inCall.get().currentCall.cost)));
				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs the address book lookup off the main thread, then posts either INCOMING_CALL or
	 * INITE_VIEW; it finishes the screen when there is no call or no contact to show.
	 */
	private static class Initialize extends Thread {
		WeakReference<InCall> inCall;

		public Initialize(InCall inCall) {
			this.inCall = new WeakReference<InCall>(inCall);
		}
		@Override
		public void run() {

			if (inCall.get() != null) {
				if ( inCall.get().currentCall != null && inCall.get().currentCall.contact != null){
					inCall.get().contact = AddressBookController.getNameIfFound(inCall.get().currentCall.contact);
					
					// An incoming call not yet started is treated as ringing: the screen is woken
					// and the incoming layout is shown.
					if ( inCall.get().currentCall.type == Call.TYPE_INCOMING && inCall.get().currentCall.status != Call.STATUS_STARTED ) {
						inCall.get().setAudioInCall();
						inCall.get().handler.sendEmptyMessage(INCOMING_CALL);
					}
					else{
						inCall.get().handler.sendEmptyMessage(INITE_VIEW);
					}
				}
				else{
					inCall.get().finish();
				}
			}
		}
	}
	/**
	 * Message codes for MyHandler; the values only need to differ from one another.
	 */
	static final int INITE_VIEW = 0;
	static final int CALL_INITED = 1;
	static final int CALL_RINGING = 2;
	static final int CALL_STARTED = 3;
	static final int CALL_ENDED = 8;
	static final int UPDATE_DURATION = 9;
	static final int INCOMING_CALL = 10;

	
	/**
	 * The field initializer runs while the activity is being constructed on the main thread, so
	 * the handler is bound to the main looper before onCreate starts the thread that posts to it.
	 */
	MyHandler handler = new MyHandler(this);

	@Override
	protected void onResume() {
		super.onResume();
		// proximitySensor is set only when no proximity wake lock could be made, so the listener
		// is registered only in that fallback case.
		if (proximitySensor != null && !proximitySensorTracked) {
			isFirstRun = true;
			sensorManager.registerListener(this, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			proximitySensorTracked = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here stops sensor events whenever the screen leaves the foreground;
		// onResume registers the listener again.
		if (proximitySensor != null && proximitySensorTracked) {
			proximitySensorTracked = false;
			sensorManager.unregisterListener(this);
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the distance reading; near means 0 ≤ distance < 5 and distance below the
		// sensor's maximum range. For example, a sensor with range 5 that reports 0 or 5 gives
		// near for 0 and far for 5.
		float distance = event.values[0];
		boolean active = distance >= 0.0 && distance < PROXIMITY_THRESHOLD
				&& distance < event.sensor.getMaximumRange();

		if (INVERT_PROXIMITY_SENSOR)
			active = !active;
		Log.d("com.blablaConnect", "Distance is now " + distance);

		// Near swaps the whole call layout for the lock layout, so a cheek against the screen
		// cannot press call buttons.
		if (active) {
			Log.d("com.blablaConnect", "active nowwww " + distance);

			inCallLayout.setVisibility(View.GONE);
			lockScreenLayout.setVisibility(View.VISIBLE);
		} else {
			inCallLayout.setVisibility(View.VISIBLE);
			lockScreenLayout.setVisibility(View.GONE);

			Log.d("com.blablaConnect", "not active now nowwww " + distance);
		}

		if (isFirstRun) {
			isFirstRun = false;

		}
	

	}

	/**
	 * Reads the platform's proximity screen-off level by reflection, then checks support: from
	 * Jelly Bean MR1 onward through isWakeLockLevelSupported, and earlier by testing that bit in
	 * getSupportedWakeLockFlags. Any reflection failure is logged and leaves support false.
	 */
	public void checkForScreenLockSupport() {
		if (powerManager != null) {
			try {
				int SCREEN_OFF_WAKELOCK = PowerManager.class
						.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK")
						.getInt(null);

				boolean proximityScreenOffWakeLockSupported = false;
				if (Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					try {
						Method isWakeLockLevelSupportedMethod = powerManager
								.getClass().getDeclaredMethod(
										"isWakeLockLevelSupported", int.class);
						proximityScreenOffWakeLockSupported = (Boolean) isWakeLockLevelSupportedMethod
								.invoke(powerManager, SCREEN_OFF_WAKELOCK);
					} catch (Exception e) {
						Log.d("com.blablaConnect",
								"Impossible to get power manager supported wake lock flags ");
					}
				} else {
					try {
						Method getSupportedWakeLockFlagsMethod = powerManager
								.getClass().getDeclaredMethod(
										"getSupportedWakeLockFlags");
						int supportedFlags = (Integer) getSupportedWakeLockFlagsMethod
								.invoke(powerManager);
						proximityScreenOffWakeLockSupported = (supportedFlags & SCREEN_OFF_WAKELOCK) != 0;
					} catch (Exception e) {
						Log.d("com.blablaConnect",
								"Impossible to get power manager supported wake lock flags ");
					}
				}
				if (proximityScreenOffWakeLockSupported) {
					// Created without reference counting, so onDestroy's single release drops it.
					proximityWakeLock = powerManager.newWakeLock(
							SCREEN_OFF_WAKELOCK, this.getLocalClassName());
					proximityWakeLock.setReferenceCounted(false);
				}
			} catch (Exception e) {
				Log.d("com.blablaConnect",
						"Impossible to get power manager supported wake lock flags ");
			}
			if (powerLockReleaseIntMethod == null) {
				try {
					powerLockReleaseIntMethod = proximityWakeLock.getClass()
							.getDeclaredMethod("release", int.class);
				} catch (Exception e) {
					Log.d("com.blablaConnect",
							"Impossible to get power manager release with it");
				}
			}

			if (proximityWakeLock == null) {
				// No proximity wake lock, fall back to the proximity sensor
				proximitySensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			} else if (!proximityWakeLock.isHeld()) {
				// Held for the whole life of the screen, so the platform turns the display off
				// whenever the proximity sensor is covered.
				proximityWakeLock.acquire();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While an incoming call rings unanswered, the volume and power keys only silence the ringer,
		// and the event is consumed.
		if (currentCall != null && currentCall.type == Call.TYPE_INCOMING && currentCall.status != Call.STATUS_STARTED){
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_POWER) {
				BlaBlaService.stopRing();
				return true;
			}
		}
		
			// Any other key, or any key once the call is started or is not incoming, gets the
			// default handling.
			return super.onKeyDown(keyCode, event);
	}
}
