/*
 * A dialer screen, nested as a fragment inside an activity class. Keypad buttons insert one
 * character at the cursor and give tone and vibration feedback. A TextWatcher keeps a leading "+"
 * once three characters are entered and, from six characters, looks up a matching address-book
 * contact. On start and resume a background task fetches the balance and a service flag, updates
 * the balance label, and shows a warning dialog when the flag is not true. The call button either
 * fills in the last called number or normalizes the entry and passes it to the call controller.
 */
package com.evvotec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsaria.R;
import com.evvotec.controller.AddressBookController;
import com.evvotec.model.Call;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.CrashedHandler;
import com.evvotec.utilities.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Outer activity whose only own state is the static selectedNumber; the Keypad fragment does the
 * dialer work.
 */
public class KeypadFragment extends BlaBlaActivity {

	public static final String ExceptionTag = "KeypadFragment , Exception==> ";
	public static final String MethodTag = "KeypadFragment , Method==> ";
	/**
	 * Set elsewhere and read by Keypad.onStart, which copies it into the number field with the
	 * cursor at the end and then nulls it, so each value is applied once.
	 */
	public static String selectedNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Listens to its own buttons and to its own number field's text changes, so every keypad press
	 * and programmatic setText also passes through the watcher methods below.
	 */
	public static class Keypad extends Fragment implements View.OnClickListener,TextWatcher {
		private static final int TONE_LENGTH_MS = 150;
		private static final int TONE_RELATIVE_VOLUME = 200;
		private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
		private static final int VIBRATE_LENGTH_MS = 15;
		/**
		 * Static and reassigned on every onViewCreated, so it always points at the most recently
		 * created dialer view.
		 */
		public static EditText phoneNumberEditText;
		ToneGenerator toneGenerator;
		TextView balanceTextView;
		TextView contactName;
		TextView contactNumber;
		ImageButton contactPicker;
		ImageButton callButton;
		String PhoneNumber;
		String participantName = null;
		ImageButton deleteButton;
		private Vibrator vibrator;
		ImageView contactImage;
		LinearLayout contactInfoLayout;
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onResume() {
			super.onResume();
			
			// onStart also starts this task, so a normal start followed by resume runs two balance
			// requests.
			new getBalance(getActivity()).execute(); 
			// check if a number was passed in from another activity
			
			if (BlaBlaHome.ExraNumber != null) {
				// "%2B" is the percent-encoded "+", so "%2B4412" becomes "4412"; afterTextChanged
				// adds the "+" back once the text reaches three characters.
				if (BlaBlaHome.ExraNumber.startsWith("%2B")) {
					BlaBlaHome.ExraNumber = BlaBlaHome.ExraNumber.substring(3);
				}
				// ExraNumber is not cleared here, so every resume writes it into the field again.
				phoneNumberEditText.setText(BlaBlaHome.ExraNumber);
			}
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			return inflater.inflate(R.layout.dialer, container, false);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Consumed after the view exists, because phoneNumberEditText is assigned in
			// onViewCreated.
			new getBalance(getActivity()).execute();
			if(selectedNumber!=null){		
				phoneNumberEditText.setText(selectedNumber);
				phoneNumberEditText.setSelection(phoneNumberEditText.getText().length());
				selectedNumber=null;
			}

		}

		@Override
		public void onStop() {
			super.onStop();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// onViewCreated makes a new one for the next view.
			if (toneGenerator != null)
				toneGenerator.release();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			try {
				super.onViewCreated(view, savedInstanceState);

				callButton = (ImageButton) view.findViewById(R.id.callButton);
				contactPicker = (ImageButton) view
						.findViewById(R.id.contactPicker);
				contactPicker.setOnClickListener(this);
				balanceTextView = (TextView) view.findViewById(R.id.balance);

				

				contactName = (TextView) view.findViewById(R.id.contactName);
				contactNumber = (TextView) view
						.findViewById(R.id.contactNumber);
				contactImage = (ImageView) view
						.findViewById(R.id.contactImage);
				contactInfoLayout = (LinearLayout) view
						.findViewById(R.id.contactInfoLayout);
				contactInfoLayout.setOnClickListener(this);
				
				// Shows the cached balance with two decimals, e.g. "12.5" becomes "$12.50". A
				// non-numeric value throws inside the try and skips all remaining view setup. The
				// background task later overwrites this label.
				if(UserProfile.loggedInAccount.balance!=null&&!UserProfile.loggedInAccount.balance.equals(""))
					balanceTextView.setText("$"+String.format("%.2f",Double.valueOf(UserProfile.loggedInAccount.balance))); 
				callButton.setOnClickListener(this);
				phoneNumberEditText = (EditText) view
						.findViewById(R.id.numberView);
				phoneNumberEditText.addTextChangedListener(this);
				//make the edittext editable 
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					phoneNumberEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
					phoneNumberEditText.setTextIsSelectable(true); 
				} else {

					phoneNumberEditText.setRawInputType(InputType.TYPE_NULL);
					phoneNumberEditText.setFocusable(true);
				}
				
				//place the cursor where the text is touched 
				phoneNumberEditText.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
			             
				        switch (event.getAction()) {
				            case MotionEvent.ACTION_DOWN:
				                Layout layout = ((EditText) v).getLayout();
				                float x = event.getX() + phoneNumberEditText.getScrollX();
				                int offset =  layout.getOffsetForHorizontal(0, x);
				                // A touch past the line's width puts the cursor at that offset,
				                // which is the end. Any other touch puts it one character left.
				                // For "12345", an offset of 3 places the cursor at 2.
				                if(offset > 0){
				                	if( x > layout.getLineMax(0) )
				                		phoneNumberEditText.setSelection(offset);     // touch was at end of text
				                	else
				                		phoneNumberEditText.setSelection(offset - 1);
				                }
				                int cursorPosition = phoneNumberEditText.getSelectionStart();
				        		int lenght = phoneNumberEditText.length();
				        		// At the end of the text the field stops taking focus in touch
				        		// mode. Otherwise the text is reset to itself and the cursor
				        		// restored, because setText moves the selection.
				        		if(cursorPosition==lenght)
				        			phoneNumberEditText.setFocusableInTouchMode(false);       		
				        		else
				        		{
				        		phoneNumberEditText.setText(phoneNumberEditText.getText());
				        		phoneNumberEditText.setFocusableInTouchMode(true);
				        		phoneNumberEditText.setSelection(cursorPosition);
				        		}
				        		
				        		break;
				        }
						// Returning false lets the EditText run its own touch handling after this
						// cursor placement.
						return false;
					}
				});
				
				deleteButton = (ImageButton) view
						.findViewById(R.id.backSpaceButton);
				toneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
						TONE_RELATIVE_VOLUME);
				vibrator = (Vibrator) getActivity().getSystemService(
						Context.VIBRATOR_SERVICE);

				// Delete button for backspace
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phoneText = phoneNumberEditText.getText()
								.toString();
						// An empty field gives no feedback and no change.
						if (phoneNumberEditText.getText().length() > 0) {

							AudioManager am = (AudioManager) getActivity()
									.getSystemService(Context.AUDIO_SERVICE);
							// Vibrates unless the ringer is silent; no tone is played for delete.
							switch (am.getRingerMode()) {
							case AudioManager.RINGER_MODE_SILENT:
								break;
							case AudioManager.RINGER_MODE_VIBRATE:
								vibrator.vibrate(VIBRATE_LENGTH_MS);
								break;
							case AudioManager.RINGER_MODE_NORMAL:
								vibrator.vibrate(VIBRATE_LENGTH_MS);
								break;
							}
							int start = Math.max(
									phoneNumberEditText.getSelectionStart(), 0);
							int end = Math.max(
									phoneNumberEditText.getSelectionEnd(), 0);
							String allText=phoneNumberEditText.getText().toString();
							
							// With the cursor inside the text and no selection (start equals end),
							// the range start-1..start is removed. For "12345" with the cursor at
							// 3, the range is 2..3 and the result is "1245".
							if(allText.length()>1&&start!=allText.length()&&start!=0){
								phoneNumberEditText
								.getText()
								.replace(Math.min(start - 1, end),
										Math.max(start - 1, end), "", 0, 0);
							}
							
							
							else if(start==allText.length()){// in the end of the text 
								phoneNumberEditText.setText(phoneText.substring(0, phoneText
										.length() - 1));	
								
								phoneNumberEditText.setSelection(start-1);
							}

						}
					}
				});
				deleteButton
						.setOnLongClickListener(new View.OnLongClickListener() {
							// Delete button for delete all
							@Override
							public boolean onLongClick(View v) {
								// Long press empties the whole field, with the same vibration rule
								// as a single delete.
								if (!phoneNumberEditText.getText().toString()
										.equals("")) {
									AudioManager am = (AudioManager) getActivity()
											.getSystemService(
													Context.AUDIO_SERVICE);
									switch (am.getRingerMode()) {
									case AudioManager.RINGER_MODE_SILENT:
										break;
									case AudioManager.RINGER_MODE_VIBRATE:
										vibrator.vibrate(VIBRATE_LENGTH_MS);
										break;
									case AudioManager.RINGER_MODE_NORMAL:
										vibrator.vibrate(VIBRATE_LENGTH_MS);
										break;
									}
									// Both setText calls pass through the TextWatcher; the field
									// ends empty and not focusable in touch mode.
									phoneNumberEditText.setText("1");
									phoneNumberEditText
											.setFocusableInTouchMode(false);
									phoneNumberEditText.setText("");

								}
								// Returning false means the short-click handler may also run on
								// release, and it does nothing on the now-empty field.
								return false;
							}
						});

				// All twelve keypad buttons route to onClick below, which branches on the view id.
				ImageButton dialPadBlabutton0 = (ImageButton) view
						.findViewById(R.id.button0);
				dialPadBlabutton0.setOnClickListener(this);
				ImageButton dialPadBlabutton1 = (ImageButton) view
						.findViewById(R.id.button1);
				dialPadBlabutton1.setOnClickListener(this);
				ImageButton dialPadBlabutton2 = (ImageButton) view
						.findViewById(R.id.button2);
				dialPadBlabutton2.setOnClickListener(this);
				ImageButton dialPadBlabutton3 = (ImageButton) view
						.findViewById(R.id.button3);
				dialPadBlabutton3.setOnClickListener(this);
				ImageButton dialPadBlabutton4 = (ImageButton) view
						.findViewById(R.id.button4);
				dialPadBlabutton4.setOnClickListener(this);
				ImageButton dialPadBlabutton5 = (ImageButton) view
						.findViewById(R.id.button5);
				dialPadBlabutton5.setOnClickListener(this);
				ImageButton dialPadBlabutton6 = (ImageButton) view
						.findViewById(R.id.button6);
				dialPadBlabutton6.setOnClickListener(this);
				ImageButton dialPadBlabutton7 = (ImageButton) view
						.findViewById(R.id.button7);
				dialPadBlabutton7.setOnClickListener(this);
				ImageButton dialPadBlabutton8 = (ImageButton) view
						.findViewById(R.id.button8);
				dialPadBlabutton8.setOnClickListener(this);
				ImageButton dialPadBlabutton9 = (ImageButton) view
						.findViewById(R.id.button9);
				dialPadBlabutton9.setOnClickListener(this);
				ImageButton dialPadBlabuttonpound = (ImageButton) view
						.findViewById(R.id.buttonpound);
				dialPadBlabuttonpound.setOnClickListener(this);
				ImageButton dialPadBlabuttonstar = (ImageButton) view
						.findViewById(R.id.buttonstar);
				dialPadBlabuttonstar.setOnClickListener(this);

			} catch (Exception exc) {
				Log.d("com.blablaConnect", ExceptionTag, exc);
				CrashedHandler.handle(BlaBlaApplication.context);
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			
		}

		/**
		 * Key cases set phoneText to one character and play its DTMF tone. The shared tail then
		 * inserts it at the cursor, replacing any selection. The call and picker cases return
		 * before that tail.
		 */
		public void onClick(View v) {
			String phoneText = "";
			switch (v.getId()) {
			case R.id.contactInfoLayout:
				// Copies the looked-up contact's "+"-prefixed number. The cursor goes to the end,
				// so the tail replaces an empty range with "" and changes nothing.
				phoneNumberEditText.setText(contactNumber.getText().toString());
				phoneNumberEditText.setSelection(phoneNumberEditText.getText().length());
				break;
			case R.id.button1:
				phoneText += "1";
				playKeyFeedback(ToneGenerator.TONE_DTMF_1);

				break;
			case R.id.button2:
				phoneText += "2";
				playKeyFeedback(ToneGenerator.TONE_DTMF_2);
				break;
			case R.id.button3:
				phoneText += "3";
				playKeyFeedback(ToneGenerator.TONE_DTMF_3);
				break;
			case R.id.button4:
				phoneText += "4";
				playKeyFeedback(ToneGenerator.TONE_DTMF_4);
				break;
			case R.id.button5:
				phoneText += "5";
				playKeyFeedback(ToneGenerator.TONE_DTMF_5);
				break;
			case R.id.button6:
				phoneText += "6";
				playKeyFeedback(ToneGenerator.TONE_DTMF_6);
				break;
			case R.id.button7:
				phoneText += "7";
				playKeyFeedback(ToneGenerator.TONE_DTMF_7);
				break;
			case R.id.button8:
				phoneText += "8";
				playKeyFeedback(ToneGenerator.TONE_DTMF_8);
				break;
			case R.id.button9:
				phoneText += "9";
				playKeyFeedback(ToneGenerator.TONE_DTMF_9);
				break;
			case R.id.buttonstar:
				phoneText += "*";
				playKeyFeedback(ToneGenerator.TONE_DTMF_S);
				break;
			case R.id.button0:
				phoneText += "0";
				playKeyFeedback(ToneGenerator.TONE_DTMF_0);
				break;
			case R.id.buttonpound:
				phoneText += "#";
				playKeyFeedback(ToneGenerator.TONE_DTMF_P);
				break;
			case R.id.callButton:
				//check if the user has not entered any number as destination
				if (phoneNumberEditText.getText().toString().equals("")) {
					//if not automatically set the number to be the last number recently dialed 
					phoneNumberEditText.setText(Call.getLastCall().contact);
					phoneNumberEditText.setSelection(phoneNumberEditText.getText().length());
					return;
				}			
				//normalize the entered number before dialing
				String PhoneNumber = Utils.adjustNumber(phoneNumberEditText
						.getText().toString());
				//hand the number to the call controller
				BlaBlaApplication.getCallController().makeCall(PhoneNumber, false);
				return;
			case R.id.contactPicker:
				startActivity(new Intent(getActivity(),
						ContactPickerActivity.class));
				return;

			default:
				break;
			}
		
			// Negative selection values, meaning no cursor, are clamped to 0, so the character is
			// then inserted at the start.
			int start = Math.max(phoneNumberEditText.getSelectionStart(), 0);
			int end = Math.max(phoneNumberEditText.getSelectionEnd(), 0);
			phoneNumberEditText.getText().replace(Math.min(start, end),
					Math.max(start, end), phoneText, 0, phoneText.length());
		}

		/**
		 * Silent mode gives nothing, vibrate mode gives vibration only, and normal mode plays the
		 * tone for TONE_LENGTH_MS and vibrates. Any other ringer mode gives no feedback.
		 */
		private void playKeyFeedback(int tone) {

			AudioManager am = (AudioManager) getActivity().getSystemService(
					Context.AUDIO_SERVICE);
			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				vibrator.vibrate(VIBRATE_LENGTH_MS);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				toneGenerator.startTone(tone, TONE_LENGTH_MS);
				vibrator.vibrate(VIBRATE_LENGTH_MS);
				break;
			}
		}

	

		@Override
		public void afterTextChanged(Editable s) {
			
			// PhoneNumber holds the digits used for contact lookup, without any leading "00" or
			// "+".
			PhoneNumber = phoneNumberEditText.getText().toString();

			// From three characters on, a leading "00" becomes "+", and text without "+" gets one
			// prepended. Editing s re-enters this method, and that pass sees the "+" and leaves
			// the text alone. For example, "441" becomes "+441" and the lookup key is "441".
			if (s.toString().length() >= 3) {

				if (phoneNumberEditText.getText().toString()
						.startsWith("00")) {
					PhoneNumber = phoneNumberEditText.getText().toString()
							.substring(2);
					s.replace(0, 2, "+");
				} else if (phoneNumberEditText.getText().toString()
						.startsWith("+")) {
					PhoneNumber = phoneNumberEditText.getText().toString()
							.substring(1);
				} else {
					s.insert(0, "+");

				}
				
				
				// Keeps the cursor at the end after the prefix edit.
				phoneNumberEditText.setSelection(s.length());
			}
			
			
			// Contact lookup starts at six characters. A hit shows the name and a "+"-prefixed
			// number; a miss clears both.
			if (s.toString().length() >= 6) {
				AddressBookController.CachedAddressBookContact cachedAddressBookContact = AddressBookController
						.getNameIfFound(PhoneNumber);
				if (cachedAddressBookContact != null) {
					contactName.setText(cachedAddressBookContact.contactName);
					contactNumber.setText(
							"+" + cachedAddressBookContact.contactNumber);
				} else {
					contactName.setText("");
					contactNumber.setText("");

				}

			} else if (s.toString().length() < 5) {
				contactName.setText("");
				contactNumber.setText("");
				contactImage.setVisibility(View.GONE);

			}
		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Before each change, focus in touch mode is turned on only when the cursor is not at
			// the end. onTextChanged applies the same rule after the change.
			int cursorPosition = phoneNumberEditText.getSelectionStart();
			int lenght = phoneNumberEditText.length();
			if(cursorPosition==lenght)
				phoneNumberEditText.setFocusableInTouchMode(false);
				else
					phoneNumberEditText.setFocusableInTouchMode(true);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int cursorPosition = phoneNumberEditText.getSelectionStart();
			int lenght = phoneNumberEditText.length();
			if(cursorPosition==lenght)
			phoneNumberEditText.setFocusableInTouchMode(false);
			else
				phoneNumberEditText.setFocusableInTouchMode(true);
		}

		/**
		 * Fetches the balance and the service flag off the UI thread and publishes them to the
		 * balance label and the warning dialog.
		 */
		private class getBalance extends AsyncTask<Void, Void, Void> {
			String balanceText = "";
			Context context;
			boolean serviceEnabled;

			getBalance(Context c) {
				this.context = c;

			}

			@Override
			protected Void doInBackground(Void... argList) {

				// The request uses the logged-in account's userNumber.
				balanceText = BlaBlaApplication.getWebserviceController()
						.getBalance(UserProfile.loggedInAccount.userNumber);
				
				try {
					
					// parseBoolean is true only for "true" in any case. Every other reply, or an
					// exception, sets serviceEnabled to false and shows the warning dialog.
					serviceEnabled = Boolean.parseBoolean(BlaBlaApplication
							.getWebserviceController().getCompany(getResources().getString(R.string.app_name)));
					
				} catch (Exception e) {
					serviceEnabled=false;
				}
				
				try {
					// Joins the first two integer runs with a ".", rounds the result with
					// Utils.round to 2 places, then appends the second space-separated word with
					// no space. A reply with one number or no space throws, is caught, and leaves
					// the raw text as it was.
					if (!balanceText.equals("")) {
						Pattern p = Pattern.compile("-?\\d+");
						Matcher m = p.matcher(balanceText);
						m.find();
						String s = m.group() + ".";
						m.find();
						s += m.group();
						double d = Double.parseDouble(s);
						d = Utils.round(d, 2);
						s = d + balanceText.split(" ")[1];
						balanceText = s;
					}
				} catch (Exception e) {

				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// Replaces the "$"-formatted value set in onViewCreated with the text from this
				// task.
				balanceTextView.setText(String.valueOf(balanceText));
				// The dialog is shown only while the fragment is still attached, and it is built
				// on the Context given at construction.
				if(serviceEnabled==false&&getActivity() != null){
					
			        AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setPositiveButton("OK",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog,
			                            int which) {

			                    }
			                });
			        // Not cancelable, so only OK closes it; the OK handler does nothing beyond
			        // dismissing.
			        builder.setCancelable(false);
			        builder.setIcon(android.R.drawable.ic_dialog_alert);
			        builder.setTitle("WARNING");
			        builder.setMessage("Service is unavailable please try again later");
			        AlertDialog dialog = builder.create();
			        dialog.show();
					
				}

			}
		}

	}

}
