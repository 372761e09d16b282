/*
 * Drives a single SIP call from start to finish between the SIP manager and the call screens.
 * Outgoing calls begin in makeCall on a worker thread, which creates currentCall without a SIP id
 * and dials; onCallInitiated then fills in the id. onIncomingCall creates the call for incoming
 * ones. onCallStarted schedules a DurationTimer that, once a second, refreshes
 * currentCallDuration, the running cost of non-BlaBla outgoing calls and the screens' clock. Every
 * end callback cancels that timer, passes the call to each CallViewListener's onCallEnded, updates
 * the stored record and sets currentCall back to null, which lets the next call begin.
 */
package com.evvotec.controller;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.evvotec.model.Call;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.ConnectionDetector;
import com.evvotec.view.BlaBlaApplication;
import com.evvotec.view.BlaBlaService;
import com.evvotec.view.InCall;
import com.evvotec.view.KeypadFragment;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Tracks one active call in the static currentCall. SIP events whose id differs from
 * currentCall.pjsipId are ignored. Each callback sets the call's status.
 */
public class CallController implements CallListener{

	public static final String MethodTag="CallController, Method";
	public static final String ExceptionTag="CallController , Exception==> ";

	/**
	 * Static, so all controllers and threads share it. Null means idle, and both makeCall and
	 * onIncomingCall refuse a new call while it is set.
	 */
	public static Call currentCall = null;
	/**
	 * Milliseconds since onCallStarted, written by the timer thread. It is set to 0 when a call is
	 * created and after onCallEnded, and endCall reads a nonzero value as an answered call.
	 */
	public long currentCallDuration;
	private List<CallViewListener> listeners;
	public long startedTimer;
	/**
	 * Per-minute price text cut from the web-service reply for non-BlaBla outgoing calls. It is
	 * null when the reply has no "rate=", and then no cost is computed.
	 */
	public static String rate;
	final int MSG_START_TIMER = 0;
	final int MSG_STOP_TIMER = 1;
	final int MSG_UPDATE_TIMER = 2;
	static boolean callIniated = false;
	/**
	 * One timer thread for the controller's life. Each call's DurationTimer is cancelled when the
	 * call ends, but the Timer itself is reused.
	 */
	Timer timer=new Timer();
	public Handler cancelCallHandler = new Handler();

	public CallController(){
		// The timer thread iterates the listeners while screens add and remove themselves.
		listeners=new CopyOnWriteArrayList<CallViewListener>();
	}

	/**
	 * For a BlaBla call the SIP URI gets the "sf" prefix, while currentCall.contact keeps the bare
	 * number: number "5550100" dials sip:sf5550100@ followed by UserController.SIPSERVER.
	 */
	public void makeCall(final String number, final boolean isBlaBlaCall){
		final String finalNumber;
		if (isBlaBlaCall) {
			// sf is prefix for blablacall
			finalNumber="sf" + number;
		}
		else {
			finalNumber=number;
		}

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d("com.blablaConnect","makeCall");

				boolean makeCallWithoutError = false;

				if (currentCall == null)
				{
					// Checked before currentCall is created, so a refused attempt leaves the
					// controller idle. The toast is posted to the main looper because this runs on
					// a worker thread.
					if (!UserController.sipConnected || !SipManager.sipInitiated 
						|| !ConnectionDetector.checkNetworkAvailability()){
						new Handler(Looper.getMainLooper())
						.post(new Runnable() {
							public void run() {

								Toast.makeText(BlaBlaApplication
										.context,
										"Not connected to voice services, please try again later",
										Toast.LENGTH_LONG).show();
							}
						});

						return;
					}

					// Codec priority is set before dialing: opus for BlaBla calls, g729 otherwise,
					// both at 255.
					if (isBlaBlaCall){ 
						setCodecPeriorety("opus", 255);
					}
					else  {
						setCodecPeriorety("g729", 255);
					}

					makeCallWithoutError = true;
					currentCall = new Call();
					currentCallDuration = 0;
					currentCall.contact = number;
					currentCall.type = Call.TYPE_OUTGOING;
					if (isBlaBlaCall) {
						currentCall.isBlaBlaCall = true;
					}
					else {
						currentCall.isBlaBlaCall = false;
					}

					if (!isBlaBlaCall) {
						String rateReply = BlaBlaApplication.getWebserviceController().getRate(UserProfile.loggedInAccount.userNumber, number);
						// The rate is whatever follows the 5 characters of "rate=": reply "ok
						// rate=0.5" gives "0.5".
						rate = rateReply.contains("rate=") ? rateReply.substring(rateReply.indexOf("rate=") + 5) : null;
					}
					// The SIP id arrives later through onCallInitiated. The controls below act
					// only once pjsipId is not -1.
					BlaBlaApplication.getSipManager().makeCall(
							UserProfile.loggedInAccount.sipAccountId, 
							"sip:" + finalNumber + "@" + UserController.SIPSERVER);

					Handler handler=new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run()
						{
							if (KeypadFragment.Keypad.phoneNumberEditText!=null)
								KeypadFragment.Keypad.phoneNumberEditText.setText("");
						}
					});
				}
				else
				{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run()
						{
							Toast.makeText(BlaBlaApplication.context,
									"Wait for current call to be ended!", 
									Toast.LENGTH_LONG).show();
						}
					});
				}		
				
				if (makeCallWithoutError) {
					Intent intent =new Intent(BlaBlaApplication.context,InCall.class);
					// Started from the application context, which needs NEW_TASK. SINGLE_TOP
					// reuses an in-call screen already on top.
					intent .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					BlaBlaApplication.context.startActivity( intent);

					// A call that has already failed or been declined is cleared by another thread.
					Call call = currentCall;
					if (call != null) {
						call.status = Call.STATUS_INITIATED;
						// The notification carries the cached address-book entry for the number,
						// or null when getNameIfFound finds none.
						NotificationHandler.generateInCallNotification(BlaBlaApplication.context,
								call, AddressBookController.getNameIfFound(call.contact));
					}
				}
			}
		});
		thread.start();


	}

	/**
	 * A nonzero duration means the timer ran for this call (each new call starts it at 0), so the
	 * call was answered and counts as ended; otherwise it is canceled. With pjsipId still -1, callID equals pjsipId, so onCallCanceled
	 * still matches.
	 */
	public void endCall(){
		if (currentCall!=null) {
			int callID=currentCall.pjsipId;
			if(currentCall.pjsipId!=-1) {
				BlaBlaApplication.getSipManager().endCall(currentCall.pjsipId);
			}

			if (currentCallDuration!=0) {
				onCallEnded(callID);
			}
			else {
				onCallCanceled(callID);
			}
		}
	}
	
	public void setCodecPeriorety(String codec,int periorety) {
		BlaBlaApplication.getSipManager().setCodecPeriorety(codec, periorety);
	}

	/**
	 * Answering works only once the SIP id is known.
	 */
	public void answerCall(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			BlaBlaApplication.getSipManager().answerCall(currentCall.pjsipId);
		}		
	}

	/**
	 * Hangs up, then runs the decline path directly, which records an incoming call as rejected.
	 */
	public void rejectCall(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			int callID=currentCall.pjsipId;
			BlaBlaApplication.getSipManager().endCall(currentCall.pjsipId);
			onCallDeclined(callID);
		}		
	}

	/**
	 * The flags are flipped, not set, so they track the real state only while hold/unhold,
	 * mute/unmute and speaker on/off calls alternate.
	 */
	public void holdCall(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			BlaBlaApplication.getSipManager().holdCall(currentCall.pjsipId);
			currentCall.isHolded=!currentCall.isHolded;	
		}
	}
	public void unHoldCall(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			BlaBlaApplication.getSipManager().unHoldCall(currentCall.pjsipId);
			currentCall.isHolded=!currentCall.isHolded;	
		}
	}

	/**
	 * Digits go to the SIP id of the call passed in. The guard only requires that currentCall has
	 * a SIP id.
	 */
	public void dialDTMF(Call call, String number){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			BlaBlaApplication.getSipManager().sendDTMFToCallId(call.pjsipId, number);
		}		
	}

	public void muteMic(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {	
			BlaBlaApplication.getSipManager().muteMic();
			currentCall.isMicMuted=!currentCall.isMicMuted;
		}		
	}
	public void unMuteMic(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			BlaBlaApplication.getSipManager().unMuteMic();
			currentCall.isMicMuted=!currentCall.isMicMuted;
		}	
	}
	public void activateLoudSpeakers(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			BlaBlaApplication.getSipManager().activateLoudSpeakers();
			currentCall.isSpeakerActivated=!currentCall.isSpeakerActivated;
		}
	}
	public void deactivateLoudSpeakers(){
		if (currentCall!=null && currentCall.pjsipId!=-1) {
			BlaBlaApplication.getSipManager().deactivateLoudSpeakers();
			currentCall.isSpeakerActivated=!currentCall.isSpeakerActivated;;
		}

	}

	public void addCallViewListener(CallViewListener listener){
		listeners.add(listener);
	}
	public void removeCallViewListener(CallViewListener listener){
		listeners.remove(listener);
	}

	/**
	 * With no currentCall the new SIP call is hung up. Otherwise the record is inserted on a
	 * separate thread and listeners are told at once, so currentCall.id may not be set yet when
	 * they run.
	 */
	@Override
	public void onCallInitiated(int pjsipCallId) {

		try {
			Log.d("kamal","onCallInitiated in callController");
			if (currentCall == null)
				BlaBlaApplication.getSipManager().endCall(pjsipCallId);
			else {

				callIniated = true;
				Log.d("com.blablaConnect",MethodTag + "   onCallInitiated()" + pjsipCallId);	
				// confirmed sip id, change object status
				currentCall.pjsipId=pjsipCallId;
				currentCall.status = Call.STATUS_INITIATED;
				currentCall.type = Call.TYPE_OUTGOING;
				currentCall.date=new Date();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try{
							currentCall.id=(int)currentCall.insert();	
						}
						catch (Exception e) {
							Log.d("com.blablaConnect",ExceptionTag,e);							
						}
					}
				}).start();
	
				for(int i=0;i<listeners.size();i++){
					listeners.get(i).onCallInitiated(currentCall);
				}
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}

	@Override
	public void onCallRinging(int call_id) {

		try {
			Log.d("com.blablaConnect", MethodTag + "   onCallRinging()" + call_id);
			Log.d("kamal","in onCallRinging incallController");
			if(currentCall!= null && call_id == currentCall.pjsipId){
				currentCall.status = Call.STATUS_RINGING;
				for(CallViewListener listener : listeners){
					listener.onCallRinging(currentCall);
				}				
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}

	@Override
	public void onCallStarted(int call_id) {
		try {
			Log.d("com.blablaConnect", MethodTag + "   onCallStarted()" + call_id);
			if(currentCall!= null && call_id==currentCall.pjsipId){

				// elapsedRealtime is a monotonic clock, so wall-clock changes don't skew the
				// duration.
				startedTimer=SystemClock.elapsedRealtime();
				// A fresh task is needed each time, because a TimerTask that was scheduled or
				// cancelled cannot be scheduled again. It first runs with no delay, then every
				// 1000 ms.
				durationTimer=new DurationTimer();
				timer.schedule(durationTimer, 0, 1000);
				currentCall.status=Call.STATUS_STARTED;
				for(CallViewListener listener : listeners){
					listener.onCallStarted(currentCall);
				}
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}



	/**
	 * Unlike the other end paths, this one updates the record on the calling thread. An incoming
	 * call that is canceled becomes a missed one.
	 */
	@Override
	public void onCallCanceled(int call_id)
	{		
		try {
			if(currentCall!= null && call_id==currentCall.pjsipId){
				currentCall.pjsipId=call_id;
				currentCall.status = Call.STATUS_CANCELLED;
				if (currentCall.type == Call.TYPE_INCOMING)
					currentCall.type = Call.TYPE_MISSED;
				if(durationTimer != null)
					durationTimer.cancel();
				if(currentCall!=null)
					currentCall.update();
				for(CallViewListener listener : listeners){
					listener.onCallEnded(currentCall);
				}
				currentCall = null;				
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}

	@Override
	public void onCallBusy(int call_id) {

		try {
			Log.d("com.blablaConnect", MethodTag + "   onCallBusy()" + call_id);
			if(currentCall!= null){
				if (call_id==currentCall.pjsipId){
					// A busy reply after the call was ringing is stored as declined; before
					// ringing, it is stored as busy.
					if (currentCall.status == Call.STATUS_RINGING)
						currentCall.status = Call.STATUS_DECLINED;
					else 	    				
						currentCall.status=Call.STATUS_BUSY;

					if(durationTimer != null)
						durationTimer.cancel();
					for(CallViewListener listener : listeners){
						listener.onCallEnded(currentCall);
					}
					// Listeners already have the ended call. Until this thread runs, currentCall
					// is still set and a new call is refused.
					new Thread(new Runnable() {

						@Override
						public void run() {
							if(currentCall!=null){
								currentCall.update();
								currentCall=null;
							}
						}
					}).start();
				}
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}



	@Override
	public void onCallEnded(int call_id) {

		try {
			if(currentCall!= null && call_id==currentCall.pjsipId){
				currentCall.status=Call.STATUS_ENDED;
				currentCall.duration=currentCallDuration;
				if (currentCall.isBlaBlaCall != true && currentCall.type == Call.TYPE_OUTGOING)
				{
					// Each started minute is charged: 125,000 ms truncates to 2 minutes, so with
					// rate "0.5" the cost is (2+1)*0.5 = "1.5". A call under a minute is still
					// charged one rate.
					Long mins = TimeUnit.MILLISECONDS.toMinutes(currentCallDuration);
					if (rate != null){
						currentCall.cost = String.valueOf((mins+1)*Double.parseDouble(rate));
					}
				}
				if(durationTimer != null)
					durationTimer.cancel();
				for(CallViewListener listener : listeners){
					listener.onCallEnded(currentCall);
				}
				// Clearing duration and rate here lets the next call start from zero with no old
				// rate.
				if(currentCall!=null)	{
					currentCall.update();
					currentCall=null;
					currentCallDuration=0;
					rate = null;
				}
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}

	/**
	 * Handled like a failure: status FAILED, timer stopped, screens told, and the record updated
	 * and currentCall cleared on a new thread.
	 */
	@Override
	public void onParticpantNotAvailable(int call_id, int timeout) {

		try {
			if (currentCall!= null && call_id==currentCall.pjsipId){
				currentCall.pjsipId=call_id;
				currentCall.status=Call.STATUS_FAILED;
				if (durationTimer != null)
					durationTimer.cancel();
				for (CallViewListener listener : listeners) {
					listener.onCallEnded(currentCall);
				}
				// The number is kept only for the log line below.
				final String number = currentCall.contact;
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (currentCall != null) {
							currentCall.update();
							currentCall = null;
						}
					}
				}).start();
				Log.d("com.blablaConnect","call sendMissedCallMessage with number===> "+number);
			}	
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}	
	}

	@Override
	public void onCallFailed(int call_id, int reason) {
		try {
			if (currentCall!= null && call_id==currentCall.pjsipId){
				currentCall.pjsipId=call_id;
				// A failure while the call was ringing is stored as no answer; otherwise it is
				// stored as failed.
				if (currentCall.status == Call.STATUS_RINGING)
					currentCall.status = Call.STATUS_NO_ANSWER;
				else 	    				
					currentCall.status=Call.STATUS_FAILED;

				if (durationTimer != null)
					durationTimer.cancel();

				for (CallViewListener listener : listeners) {
					listener.onCallEnded(currentCall);
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (currentCall != null) {
							currentCall.update();
							currentCall = null;
						}
					}
				}).start();
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect", ExceptionTag, e);	
		}
	}

	@Override
	public void onCallDeclined(int call_id) {

		try {
			if (currentCall!= null && call_id==currentCall.pjsipId){
				// An incoming call refused here counts as rejected; an outgoing one counts as
				// declined.
				if(currentCall.type == Call.TYPE_INCOMING)
					currentCall.status = Call.STATUS_REJECTED;
				else
					currentCall.status = Call.STATUS_DECLINED;

				if(durationTimer != null)
					durationTimer.cancel();
				for(CallViewListener listener : listeners){
					listener.onCallEnded(currentCall);
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						if(currentCall!=null){
							currentCall.update();
							currentCall=null;
						}
					}
				}).start();
			}
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}

	/**
	 * Synchronized on this controller, so two incoming events are processed one at a time. A call
	 * arriving while another is active, or while a native phone call is flagged, is hung up at
	 * once.
	 */
	@Override
	public synchronized void onIncomingCall(int call_id, String caller_no) {

		try {
			if(currentCall==null  && !BlaBlaService.nativePhoneCall ){
				currentCall=new Call();
				currentCallDuration = 0;
				Log.d("com.blablaConnect","callerNumber : "+caller_no );
				// Parsing example: "sip:a15550100%x@host" splits on ':' to "a15550100%x@host",
				// then on '@' to "a15550100%x", and the leading-'a' branch yields "15550100".
				// "sip:15550100@host" yields "15550100" directly.
				String callerNumber_temp = caller_no.split(":")[1];
				String number=callerNumber_temp.split("@")[0];
				if (number.charAt(0) == 'a') {
					currentCall.contact = number.substring(1).split("%")[0]; // drop the leading 'a' and everything after '%'
				}
				else {
					currentCall.contact = number;
				}
				Log.d("com.blablaConnect","number after split : "+currentCall.contact );
				currentCall.type = Call.TYPE_INCOMING;
				currentCall.status = Call.STATUS_RINGING;
				currentCall.pjsipId=call_id;
				currentCall.date=new Date();
				Log.d("com.blablaConnect",MethodTag + "   onIncomingCall()" + call_id+"   ==> "+currentCall.contact);	

				// The thread keeps this call, as a caller's cancel may clear currentCall before it runs.
				final Call incoming = currentCall;
				new Thread(new Runnable() {

					@Override
					public void run() {						
						incoming.id=(int)incoming.insert();
						Log.d("com.blablaConnect",MethodTag+"  inserterd call id ===> "+incoming.id);
					}
				}).start();
	
				for(int i=0;i<listeners.size();i++){
					listeners.get(i).onIncomingCall(currentCall);
				}
			}
			else
				BlaBlaApplication.getSipManager().endCall(call_id);
		}
		catch (Exception e) {
			Log.d("com.blablaConnect",ExceptionTag,e);	
		}
	}

	/**
	 * The task scheduled by the latest onCallStarted. It is null until the first call starts, and
	 * the end paths cancel it.
	 */
	DurationTimer durationTimer;

	/**
	 * Runs on the Timer thread once a second. Duration and cost are recomputed inside the listener
	 * loop, so with no listener registered currentCallDuration does not advance.
	 */
	private class DurationTimer extends TimerTask{

		@Override
		public void run() {
			try {
				for(CallViewListener listener : listeners){
					currentCallDuration = SystemClock.elapsedRealtime()-startedTimer;
					// Format example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 -
					// 3720 = 5 seconds, shown as "01:02:05".
					String time =String.format("%02d:%02d:%02d",
							TimeUnit.MILLISECONDS.toHours(currentCallDuration),
							TimeUnit.MILLISECONDS.toMinutes(currentCallDuration) -  
							TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(currentCallDuration)),
							TimeUnit.MILLISECONDS.toSeconds(currentCallDuration) - 
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentCallDuration)));
					if (currentCall != null) {
						if (currentCall.isBlaBlaCall != true && currentCall.type == Call.TYPE_OUTGOING){
							Long mins = TimeUnit.MILLISECONDS.toMinutes(currentCallDuration);
							if (rate != null){
								currentCall.cost = String.valueOf((mins+1)*Double.parseDouble(rate));
							}
						}
					}
					listener.updateDuration(time);
				}
			}
			catch (Exception e) {
				Log.d("com.blablaConnect",ExceptionTag,e);	
			}
		}
	}
}
