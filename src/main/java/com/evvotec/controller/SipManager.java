package com.evvotec.controller;

/**
 * The SIP side of the app: account registration and calls.
 */
public class SipManager {
	public static boolean sipInitiated = false;
	UserController userController;
	CallListener callListener;

	public SipManager(UserController userController, CallListener callListener) {
		this.userController = userController;
		this.callListener = callListener;
	}

	public void makeCall(int accountId, String uri) {
	}

	public void endCall(int callId) {
	}

	public void answerCall(int callId) {
	}

	public void holdCall(int callId) {
	}

	public void unHoldCall(int callId) {
	}

	public void sendDTMFToCallId(int callId, String digits) {
	}

	public void setCodecPeriorety(String codec, int periorety) {
	}

	public void muteMic() {
	}

	public void unMuteMic() {
	}

	public void activateLoudSpeakers() {
	}

	public void deactivateLoudSpeakers() {
	}
}
