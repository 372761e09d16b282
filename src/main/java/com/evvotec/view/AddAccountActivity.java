/*
 * Collects a name and password for a new account; the phone number, country code and verification
 * code arrive as intent extras. The Finish button validates the fields in order and, only if all
 * of them pass, starts AddAccountTask. The task checks connectivity, sends the country code joined
 * to the number, plus the name and password, to Registration.createAccount off the main thread,
 * and reduces the reply to an integer code. onPostExecute turns that code into an error dialog, a
 * no-connection toast, or a move to LoginActivity with autoLogin set, finishing this screen.
 */
package com.evvotec.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velsaria.R;
import com.evvotec.controller.Registration;
import com.evvotec.utilities.ConnectionDetector;
import com.evvotec.utilities.CountryCode;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;

public class AddAccountActivity extends BaseActivity {

    private Button Finish;
    private EditText fullName;
    private EditText password;
    private EditText passwordConfirm;
    /**
     * Filled from intent extras in onCreate, so each is null if the caller did not supply it.
     * countryCode is later prefixed directly to mobileNumber, e.g. 44 and 7700 give 447700.
     */
    String verificationCode, mobileNumber, countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verificationCode = getIntent().getStringExtra("verificationCode");
        mobileNumber = getIntent().getStringExtra("mobileNumber");
        countryCode = getIntent().getStringExtra("countryCode");
        setContentView(R.layout.portaone_account);
        setTitle("New Account");
        fullName = (EditText) findViewById(R.id.fullName);
        password = (EditText) findViewById(R.id.portaOne_password);
        passwordConfirm = (EditText) findViewById(R.id.portaOne_password_Confirm);
        Finish = (Button) findViewById(R.id.btn_Finnish);
        Finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order and only the first failure sets an error, so an empty
                // name with a 3-character password flags just the name. The length test on its own
                // already rejects an empty password.
                if (fullName.getText().toString().equalsIgnoreCase(""))
                    fullName.setError("Empty Name");
                else if (password.getText().toString().equals("") || password.getText().length() < 6)
                    password.setError("Your password must be at least 6 characters!");
                else if (!password.getText().toString().equals(passwordConfirm.getText().toString()))
                    passwordConfirm.setError("Password doesn't match");
                else {
                    new AddAccountTask(AddAccountActivity.this).execute();
                }
            }
        });

    }

    /**
     * Walks the CountryCode.countrycode entries and returns the second element of the first entry
     * whose first element equals countryCode, or an empty string if none match. countryCode must
     * be non-null, because equals is called on it.
     */
    private String getCountryName() {
        Enumeration<String> e = CountryCode.countrycode.keys();
        String s = "";
        while (e.hasMoreElements()) {
            String[] temp = CountryCode.countrycode.get(e.nextElement());
            if (countryCode.equals(temp[0])) {
                s = temp[1];
                break;
            }
        }
        return s;
    }

    /**
     * Holds the activity only through a WeakReference, so the running task does not by itself keep
     * the activity reachable. The result codes are 1 for success, 0 for a refused or missing
     * reply, and 2 for no connection.
     */
    private static class AddAccountTask extends AsyncTask<Void, Void, Integer> {

        Dialog dialog;
        WeakReference<AddAccountActivity> portaOneAccount;

        public AddAccountTask(AddAccountActivity portaOneAccount) {
            this.portaOneAccount = new WeakReference<AddAccountActivity>(portaOneAccount);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The final false makes the progress dialog non-cancelable, so the user cannot dismiss
            // it while the request runs.
            dialog = ProgressDialog.show(portaOneAccount.get(), "", "Loading. Please wait...", true, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // When offline, the toast is posted to the main looper because a Toast needs a looper
            // thread, and 2 is returned without contacting the server.
            if (!ConnectionDetector.isConnectingToInternet()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(portaOneAccount.get(), R.string.no_internet_connection,
                                Toast.LENGTH_LONG).show();
                    }
                });

                return 2;
            }

            AddAccountActivity activity = portaOneAccount.get();
            // The field values are read on the background thread, and the account number is the
            // country code followed by the mobile number.
            HashMap<String, Object> msg = new Registration().createAccount(activity.countryCode + activity.mobileNumber,
                    activity.fullName.getText().toString(), activity.password.getText().toString());
            // Success requires a non-null map whose "result" entry prints exactly as OK; every
            // other reply yields 0.
            return msg != null && msg.get("result").toString().equals("OK") ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {


            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // A 0 shows an error dialog and leaves the form open for another try, a 2 shows the
            // no-connection message, and any other value forwards to login.
            if (result == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(portaOneAccount.get());
                builder.setPositiveButton("Ok", null);
                builder.setTitle("Error");
                builder.setMessage("Faild to create Account");
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (result == 2) {

                Toast.makeText(portaOneAccount.get(), R.string.no_internet_connection,
                        Toast.LENGTH_LONG).show();

            } else {
                // Passes the number, country code and typed password to LoginActivity with
                // autoLogin true, then finishes this activity so that Back does not return to the
                // form.
                Intent intent = new Intent(portaOneAccount.get(), LoginActivity.class);
                intent.putExtra("Number", portaOneAccount.get().mobileNumber);
                intent.putExtra("countryCode", portaOneAccount.get().countryCode);
                intent.putExtra("password", portaOneAccount.get().password.getText().toString());
                intent.putExtra("autoLogin", true);
                portaOneAccount.get().startActivity(intent);
                portaOneAccount.get().finish();
            }

        }

    }
}
