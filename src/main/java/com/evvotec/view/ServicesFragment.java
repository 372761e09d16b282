/*
 * Hosts the services screen; the outer activity only calls through to its parent, and the nested
 * Services fragment holds the UI. The fragment looks up the call rate to a typed number and opens
 * an external payment page in the browser to buy credit. A lookup runs as a getRate task. The task
 * shows a progress dialog, asks the web service controller for the rate from the logged-in
 * account's number to the typed one, and writes the reply into rateText.
 */
package com.evvotec.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velsaria.R;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.CrashedHandler;

public class ServicesFragment extends BlaBlaActivity{

	public static final String MethodTag = "ServicesFragment , Method==> ";

	public static final String ExceptionTag = "ServicesFragment , Exception==> ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public static class Services extends Fragment implements View.OnClickListener{
        public ProgressDialog dialog;
        public MyHandler mHandler = new MyHandler();
        Button getRate, buyCredit;
        Context context;
        EditText phoneNumber;
        TextView rateText;

        private static class MyHandler extends Handler{}

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
           // context is set to getActivity() in onCreateView, onViewCreated and here; the click
           // handler passes the current value to each new task.
           context = getActivity();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.services, container, false);
            context = getActivity();
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            try{
                // Any exception while wiring the views is logged and passed to CrashedHandler with
                // the application context instead of crashing the fragment.
                super.onViewCreated(view, savedInstanceState);
                context = getActivity();
                phoneNumber = (EditText)view.findViewById(R.id.phoneNumberText);
                getRate = (Button)view.findViewById(R.id.getRateButton);
                getRate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only an empty number or one containing a space is refused; any other
                        // text goes to the service as typed.
                        if(phoneNumber.getText().toString().equals("")) {
                            phoneNumber.setError("The Phone number is Empty");

                        }else if (phoneNumber.getText().toString().contains(" ")) {
                            phoneNumber.setError("The Phone number contain spaces");

                        }else{
                            // A new task is made per click because an AsyncTask runs only once;
                            // the number is read in the background step, not here.
                            new getRate(context).execute();
                        }
                    }
                });
                buyCredit = (Button)view.findViewById(R.id.buyCreditButton);
                buyCredit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The logged-in account's number is appended as the username parameter, so
                        // UserProfile.loggedInAccount must be set when this is pressed.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.payments-portal.example/pay/payment.php?username="
                                + UserProfile.loggedInAccount.userNumber));
                        startActivity(browserIntent);
                    }
                });
                setHasOptionsMenu(true);
                rateText = (TextView)view.findViewById(R.id.rateViewServices);
            }catch(Exception ex){
                Log.d("com.blablaConnect" , ExceptionTag , ex);
                CrashedHandler.handle(BlaBlaApplication.context);
            }
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        }

        @Override
        public void onResume(){
            super.onResume();
        }

        @Override
        public void onPause(){
            super.onPause();
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            // A lookup still running must not leave its dialog on a screen that is gone.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
        private class getRate extends AsyncTask<Void, Void, Void> {
            String rates[] = null;
            /**
             * This dialog belongs to the task and hides the fragment's field of the same name; the
             * fragment's field holds it too, so the fragment can close it when it is destroyed.
             */
            ProgressDialog dialog;
            Context context;

            /**
             * The context passed in is the activity and is used only to show the dialog.
             */
            getRate(Context c) {
                this.context = c;
            }

            @Override
            protected void onPreExecute() {
                // The four-argument show gives an indeterminate dialog that Back cannot cancel.
                dialog = ProgressDialog.show(context, "",
                        "Loading. Please wait...", true);
                Services.this.dialog = dialog;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The controller runs on the worker thread, and its reply is split on ";"; a reply
                // without ";" gives one element holding the whole text.
                rates = BlaBlaApplication.getWebserviceController()
                        .getRate(UserProfile.loggedInAccount.userNumber, phoneNumber.getText().toString()).split("\\;");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Strips the prefixes and joins them, e.g. "destination=X;rate=0.10" shows as "X
                // ,, 0.10". A reply without both fields, such as an error text or none, is shown
                // as it came.
                String r = rates.length > 1 ? (rates[0].replaceAll("destination=", "") + " ,, " + rates[1].replaceAll("rate=", "")) : rates[0];
                // onPostExecute runs on the UI thread, so the view is updated here, and the dialog
                // is closed only after the text is set.
                rateText.setVisibility(View.VISIBLE);
                rateText.setText(r);
                dialog.dismiss();
            }
        }
    }
}
