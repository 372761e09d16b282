/*
 * Turns a login into a SIP registration and spreads the outcome through static status fields and
 * LoginListener callbacks. Login marks the state connecting, then on a new thread takes the server
 * address from the web service and calls SipManager.register, which blocks. SipManager reports
 * back through onRegistrationState on its own thread, and every callback is posted to the main
 * looper. sipLogOut clears the status at once and unregisters in the background.
 */
package com.evvotec.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvotec.model.UserProfile;
import com.evvotec.utilities.Utils;
import com.evvotec.view.BlaBlaApplication;

import java.util.ArrayList;
import java.util.TimerTask;

import javax.sip.message.Response;

/**
 * The user's login on the provider's SIP server, reported to the LoginListeners on the main
 * thread.
 */
public class UserController {
	public static boolean sipConnected = false;
	/**
	 * Replaced by the address the web service returns at each login; a null or empty answer keeps
	 * the last one.
	 */
	public static String SIPSERVER = "sbc.voip-provider.example";
	/**
	 * 0 not connected, 1 connecting, 2 connected, 3 failed.
	 */
	public static int CONNECTION_STATUS = 0;
	public static final int SIP_SERVICE = 1;
	/**
	 * credentialStatus of onLoginFailed: the server refused the number or password, or it could
	 * not be asked.
	 */
	public static final int CREDENTIALS_REFUSED = 1;
	public static final int CREDENTIALS_NOT_CHECKED = 0;
	/**
	 * -1 until a REGISTER succeeds, then SipManager's single account id.
	 */
	public int sipAccountId = -1;
	Context context;
	ArrayList<LoginListener> listeners = new ArrayList<LoginListener>();
	TimerTask closeAppTask;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public UserController(Context context) {
		this.context = context;
	}

	public void addLoginListener(LoginListener listener) {
		// A listener added twice is still called only once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeLoginListener(LoginListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Registers the number on the SIP server that the provider names, off the main thread.
	 */
	public void Login(final String number, final String password, boolean flag) {
		CONNECTION_STATUS = 1;
		notifyListeners(new ListenerCall() {
			public void call(LoginListener listener) {
				listener.onConnecting();
			}
		});
		// register waits up to 8 s for each answer, so it runs on its own thread, never the
		// caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String server = BlaBlaApplication.getWebserviceController().getIP();
				if (server != null && !server.equals(""))
					SIPSERVER = server;
				BlaBlaApplication.getSipManager().register(Utils.adjustNumber(number), password, SIPSERVER);
			}
		}).start();
	}

	/**
	 * The final status of each REGISTER that SipManager sends, 0 when none could be sent.
	 */
	void onRegistrationState(final int status) {
		// Also reached from each 270 s renewal, so listeners hear onLoginSuccess again every time
		// a renewal succeeds.
		if (status == Response.OK) {
			sipConnected = true;
			CONNECTION_STATUS = 2;
			sipAccountId = SipManager.ACCOUNT_ID;
			if (UserProfile.loggedInAccount != null)
				UserProfile.loggedInAccount.sipAccountId = sipAccountId;
			notifyListeners(new ListenerCall() {
				public void call(LoginListener listener) {
					listener.onLoginSuccess(SIP_SERVICE);
				}
			});
		} else {
			sipConnected = false;
			CONNECTION_STATUS = 3;
			// For example, 403 gives CREDENTIALS_REFUSED; 408 after no answer, or 0 after an
			// exception, gives CREDENTIALS_NOT_CHECKED.
			final int credentials = status == Response.UNAUTHORIZED || status == Response.FORBIDDEN
					|| status == Response.NOT_FOUND
					? CREDENTIALS_REFUSED : CREDENTIALS_NOT_CHECKED;
			notifyListeners(new ListenerCall() {
				public void call(LoginListener listener) {
					listener.onLoginFailed(status, credentials);
				}
			});
		}
	}

	public void sipLogOut() {
		// The status drops at once, before the background unregister has been sent.
		sipConnected = false;
		CONNECTION_STATUS = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				BlaBlaApplication.getSipManager().unregister();
			}
		}).start();
	}

	public void cancelCloseAppTask() {
		if (closeAppTask != null) {
			closeAppTask.cancel();
			closeAppTask = null;
		}
	}

	private interface ListenerCall {
		void call(LoginListener listener);
	}

	private void notifyListeners(final ListenerCall call) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Iterates over a copy so a listener may add or remove listeners from inside its
				// callback.
				for (LoginListener listener : new ArrayList<LoginListener>(listeners))
					call.call(listener);
			}
		});
	}
}
