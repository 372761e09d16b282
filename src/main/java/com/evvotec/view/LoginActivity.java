/*
 * Checks the entered number and password, asks the user controller to log in and waits for its
 * callback. The spinner fills the country code text; login builds the number as "00" + code +
 * number and shows a wait dialog. On success the account row is read or created, updated, marked
 * active and made the logged-in account, the app component is enabled and the home screen opens
 * with firstLogin. On failure the reason is shown under the form. An autoLogin intent fills the
 * form and logs in at once.
 */
package com.evvotec.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velsaria.R;
import com.evvotec.controller.LoginListener;
import com.evvotec.controller.UserController;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.CountryCode;

import java.util.Arrays;
import java.util.Enumeration;

/**
 * Login screen: country code, number and password, logged in on the provider's SIP server. On
 * success the account is stored as the active one and the home screen opens.
 */
public class LoginActivity extends BaseActivity implements LoginListener, AdapterView.OnItemSelectedListener {
	EditText mobileNum, pass;
	TextView tvCountryCode, loginError;
	ArrayAdapter<String> countryAdapter;
	ProgressDialog dialog;
	/**
	 * The controller calls every registered listener, so callbacks are ignored unless this screen
	 * started a login that is still open.
	 */
	boolean loggingIn = false;
	/**
	 * Number in the stored form, for example "00491701234567", used both for the login and to find
	 * the account row.
	 */
	String userNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setToolBarTitle("Login");
		tvCountryCode = (TextView) findViewById(R.id.countrycodeText);
		mobileNum = (EditText) findViewById(R.id.mobileNum);
		pass = (EditText) findViewById(R.id.portaOne_password);
		loginError = (TextView) findViewById(R.id.loginError);
		Spinner allCountryCode = (Spinner) findViewById(R.id.allCountryCode);
		// Country names from the table, where each entry holds the code at [0] and the name at
		// [1], sorted for the spinner.
		String[] names = new String[CountryCode.countrycode.size()];
		Enumeration<String> e = CountryCode.countrycode.keys();
		for (int i = 0; e.hasMoreElements(); i++)
			names[i] = CountryCode.countrycode.get(e.nextElement())[1];
		Arrays.sort(names);
		countryAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
		allCountryCode.setAdapter(countryAdapter);
		// Preselects the country of the mobile network when the device has telephony and reports a
		// country.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			String countryIso = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkCountryIso();
			if (countryIso != null && !countryIso.equals(""))
				allCountryCode.setSelection(countryAdapter.getPosition(CountryCode.countrycode.get(countryIso)[1]));
		}
		allCountryCode.setOnItemSelectedListener(this);
		// Registered here and removed in onDestroy, so the controller does not keep calling a
		// destroyed screen.
		BlaBlaApplication.getUserController().addLoginListener(this);

		((Button) findViewById(R.id.login)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		((Button) findViewById(R.id.register)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, Register.class));
			}
		});

		// AddAccountActivity hands over the new account to log in at once.
		if (getIntent().getBooleanExtra("autoLogin", false)) {
			String code = getIntent().getStringExtra("countryCode");
			for (String[] country : CountryCode.countrycode.values())
				if (country[0].equals(code))
					allCountryCode.setSelection(countryAdapter.getPosition(country[1]));
			// login() below reads this text straight away, so it is set here instead of being left
			// to the spinner's selection callback.
			tvCountryCode.setText("+" + code);
			mobileNum.setText(getIntent().getStringExtra("Number"));
			pass.setText(getIntent().getStringExtra("password"));
			login();
		}
	}

	@Override
	protected void onDestroy() {
		BlaBlaApplication.getUserController().removeLoginListener(this);
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The number checks Register makes, then the login with the number as "00" + code + number.
	 */
	void login() {
		String number = mobileNum.getText().toString();
		if (number.equals("")) {
			mobileNum.setError(getString(R.string.Empty_Mobile_Number));
		} else if (number.contains(" ")) {
			mobileNum.setError(getString(R.string.Mobile_number_contain_spaces));
		} else if (number.length() < 4) {
			mobileNum.setError(getString(R.string.mobile_no_is_short));
		} else if (pass.getText().toString().equals("")) {
			pass.setError("Empty Password");
		} else {
			loginError.setText("");
			// A leading "+" is dropped from the code text; "+49" and "1701234567" give
			// "00491701234567".
			userNumber = "00" + tvCountryCode.getText().toString().replaceAll("\\+", "") + number;
			loggingIn = true;
			// Non-cancelable wait dialog, closed by either login callback or by onDestroy.
			dialog = ProgressDialog.show(this, "", getString(R.string.load_wait), true, false);
			BlaBlaApplication.getUserController().Login(userNumber, pass.getText().toString(), true);
		}
	}

	@Override
	public void onLoginSuccess(int type) {
		if (!loggingIn)
			return;
		loggingIn = false;
		dialog.dismiss();
		UserProfile account = new UserProfile();
		// Looks up an existing row for the number so that a repeat login updates it instead of
		// adding a second row.
		Cursor c = BlaBlaApplication.getDataBaseCreator().db.query(UserProfile.ACCOUNTS_TABLE_NAME, null,
				UserProfile.FIELD_USERNUMBER + " = ?", new String[]{userNumber}, null, null, null);
		if (c.moveToFirst())
			account.createFromDb(c);
		c.close();
		account.userNumber = userNumber;
		account.password = pass.getText().toString();
		account.countryCode = tvCountryCode.getText().toString().replaceAll("\\+", "");
		account.active = true;
		account.sipAccountId = BlaBlaApplication.getUserController().sipAccountId;
		// An id still at -1 is taken as no row having been found, so a new one is inserted and its
		// row id kept.
		if (account.id != -1)
			account.updateUserProfile();
		else
			account.id = (int) account.insert();
		UserProfile.loggedInAccount = account;
		getPackageManager().setComponentEnabledSetting(BlaBlaApplication.component,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Intent home = new Intent(this, BlaBlaHome.class);
		home.putExtra("firstLogin", true);
		startActivity(home);
		finish();
	}

	@Override
	public void onLoginFailed(int failType, int credentialStatus) {
		if (!loggingIn)
			return;
		loggingIn = false;
		dialog.dismiss();
		// Refused credentials get their own message; any other failure shows the failType number.
		loginError.setText(credentialStatus == UserController.CREDENTIALS_REFUSED
				? "Login failed: wrong number or password"
				: "Login failed: the server could not be reached (" + failType + ")");
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onWaiting() {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Finds the entry whose name matches the chosen item and shows its code with a "+", for
		// example "+49".
		for (String[] country : CountryCode.countrycode.values())
			if (countryAdapter.getItem(pos).equals(country[1]))
				tvCountryCode.setText("+" + country[0]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
