package com.evvotec.controller;

import android.content.Context;

import java.util.ArrayList;

/**
 * The user's login on the provider's SIP server.
 */
public class UserController {
	public static boolean sipConnected = false;
	public static String SIPSERVER = "sbc.voip-provider.example";
	/**
	 * 0 not connected, 1 connecting, 2 connected, 3 failed.
	 */
	public static int CONNECTION_STATUS = 0;
	Context context;
	ArrayList<LoginListener> listeners = new ArrayList<LoginListener>();

	public UserController(Context context) {
		this.context = context;
	}

	public void addLoginListener(LoginListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeLoginListener(LoginListener listener) {
		listeners.remove(listener);
	}

	public void Login(String number, String password, boolean flag) {
	}

	public void sipLogOut() {
	}

	public void cancelCloseAppTask() {
	}
}
