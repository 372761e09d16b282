/*
 * Callbacks reporting SIP call events by call id. CallController implements them and turns each
 * event into a status on its single active call.
 */
package com.evvotec.controller;

public interface CallListener {
	public void onCallInitiated(int call_id);
	public void onCallRinging(int call_id);
	public void onCallStarted(int call_id);
	public void onCallBusy(int call_id);
	public void onCallEnded(int call_id);
	public void onIncomingCall(int call_id, String caller_no);
	public void onParticpantNotAvailable(int call_id, int reason);
	public void onCallFailed(int call_id, int reason);
	public void onCallDeclined(int call_id);
	public void onCallCanceled(int callId);
}
