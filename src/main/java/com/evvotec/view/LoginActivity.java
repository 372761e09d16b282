package com.evvotec.view;

import android.os.Bundle;

import com.velsaria.R;

/**
 * Login screen: number and password.
 */
public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setToolBarTitle("Login");
	}
}
