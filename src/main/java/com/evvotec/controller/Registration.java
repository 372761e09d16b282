package com.evvotec.controller;

import java.util.HashMap;

/**
 * Creates an account on the provider.
 */
public class Registration {

	public HashMap<String, Object> createAccount(String number, String name, String password) {
		return null;
	}
}
