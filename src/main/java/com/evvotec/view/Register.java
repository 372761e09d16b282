/*
 * Collects a mobile number, a country and a password, checks them on the UI thread and, if all
 * pass, creates the account in a background task that then opens the login screen. The spinner
 * shows the label at index 1 of each CountryCode.countrycode entry. Choosing a label writes "+"
 * and that entry's index 0 into tvCountryCode, and that text later prefixes the number sent.
 */
package com.evvotec.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velsaria.R;
import com.evvotec.controller.Registration;
import com.evvotec.utilities.CountryCode;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

public class Register extends BaseActivity implements AdapterView.OnItemSelectedListener{
	EditText mobileNum, pass, confirmPass;
	ArrayAdapter<String> countryAdapter;
	TextView tvCountryCode;
	ProgressDialog dialog;
	Button btn_register;
	/**
	 * The registration task writes these on its worker thread just before the account call, so
	 * they hold the last number submitted.
	 */
	public static String countryCode,mobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setToolBarTitle("Register");
		
		tvCountryCode = (TextView) findViewById(R.id.countrycodeText);
		Spinner allCountryCode = (Spinner) findViewById(R.id.allCountryCode);
		// This must run before setAdapter, which would otherwise get a null countryAdapter.
		getAdapter();
		allCountryCode.setAdapter(countryAdapter);

		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY)) {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Get the country ISO code of the current network
			String countryIso = manager.getNetworkCountryIso();

			// An empty ISO, as when no network is registered, leaves the default selection. The
			// ISO is used as the map key exactly as returned.
			if (countryIso != null && !countryIso.equals("")) {
				allCountryCode.setSelection(countryAdapter
						.getPosition(CountryCode.countrycode.get(countryIso)[1]));
			}
		}
		allCountryCode.setOnItemSelectedListener(this);
		mobileNum = ((EditText) findViewById(R.id.mobileNum));
		pass = ((EditText) findViewById(R.id.portaOne_password));
		confirmPass = ((EditText) findViewById(R.id.portaOne_password_Confirm));
		btn_register = ((Button) findViewById(R.id.register));
		
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 
				// Checks run in order and stop at the first failure, each setting an error on its
				// field. The number fails if it is empty, contains a space or is under 4
				// characters. The password fails if it is empty, under 8 characters, or has no
				// digit or no ASCII letter. Last, the confirmation must match. For example,
				// "abcdefgh" fails the digit check, "12345678" fails the letter check and
				// "abc12345" passes.
				if (mobileNum.getText().toString().equals("")) {
					mobileNum.setError(getString(R.string.Empty_Mobile_Number));

				} else if (mobileNum.getText().toString().contains(" ")) {
					mobileNum.setError(getString(R.string.Mobile_number_contain_spaces));

				} else if (mobileNum.getText().length() < 4) {
					mobileNum.setError(getString(R.string.mobile_no_is_short));

				} else if (pass.getText().toString().equals("")) {
					pass.setError("Empty Password");
				} else {
					String password = pass.getText().toString();

					    // Validate password length
					if( TextUtils.isEmpty(password) || password.length() < 8){
						 pass.setError("You must have 8 characters in your password");

					}else{
						// make sure password contains at least one number
						if(! password.matches(".*[0-9].*")){
							pass.setError("Password does not contain numbers");
						}else{

							// make sure password contains at least one letter
							if(!password.matches(".*[a-zA-Z].*")){
								pass.setError("Password does not contain Charcter");
							}else{

								// make sure confirmation password matches
                                if(confirmPass.getText().toString().equals(pass.getText().toString())){

                                  	new Registering().execute();
								}else{

                                    confirmPass.setError("Password doesn't match");

								}
							}
						}

					}
				}

			}
		});
		
	}
	/**
	 * The array is filled in enumeration order and then sorted as Strings, so spinner positions
	 * follow no map order and onItemSelected has to find the entry by its label.
	 */
	public void getAdapter() {
		String[] numbers = new String[CountryCode.countrycode.size()];
		Enumeration<String> e = CountryCode.countrycode.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			numbers[i] = CountryCode.countrycode.get(e.nextElement())[1];
			i++;
		}
		Arrays.sort(numbers);

		countryAdapter = new ArrayAdapter<String>(Register.this,
				R.layout.support_simple_spinner_dropdown_item, numbers);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// Scans every entry for the chosen label; if two entries share a label, the last one
		// enumerated sets the text.
		String code = "";
		Enumeration<String> e = CountryCode.countrycode.keys();
		while (e.hasMoreElements()) {
			String temp[] = CountryCode.countrycode.get(e.nextElement());
			if (countryAdapter.getItem(pos).equals(temp[1])) {
				code = "+" + temp[0];
				tvCountryCode.setText(code);

			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A registration still running must not leave its dialog on a screen that is gone.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * The dialog is shown with cancelable false, so Back cannot close it during the call; it is
	 * kept in the activity's field for onDestroy.
	 */
	private class Registering extends AsyncTask<Void, Void, Void> {
		HashMap<String, Object> msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(Register.this, "",
					getString(R.string.load_wait), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// "+44" becomes "44", so with the number "7700900123" the account number sent is
			// "447700900123"; the second argument is passed empty.
			countryCode = tvCountryCode.getText().toString().replaceAll("\\+", "");
			mobile = mobileNum.getText().toString();
			msg = new Registration().createAccount(countryCode+mobile, "",
					pass.getText().toString());
						
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Only a "result" that prints as "OK" opens the login screen, and finish drops this
			// screen from the back stack; any other outcome just closes the dialog.
			if (msg != null && msg.get("result").toString().equals("OK")) {

				Log.d("Registration msg", msg.toString());

				startActivity(new Intent(Register.this,
					LoginActivity.class));
				finish();
			}

		}
	}

}
