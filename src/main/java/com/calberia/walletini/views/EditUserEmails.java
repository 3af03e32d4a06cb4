/*
 * Lets the signed-in user edit their email addresses in a list screen. It loads the stored primary
 * address and a JSON array of secondary addresses from the "UserData" preferences. The user can
 * add an address, delete a secondary one or pick a confirmed secondary as primary; these edits
 * only change currentPrimaryEmail, emailsToAdd, emailsToRemove and the in-memory array. The inner
 * adapter draws rows from that state, and the click handlers map a list position to a secondary by
 * subtracting 3. Back or Done calls updateIfNeeded, which sends one request through
 * HTTPRequestsManager; handleResult later gets the outcome through WalletiniResultReceiver, shows
 * a dialog and finishes.
 */
package com.calberia.walletini.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.DatabaseHelper;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserEmails extends OrmLiteBaseListActivity<DatabaseHelper> implements View.OnClickListener, WalletiniResultReceiver.Receiver {

	/**
	 * Shown by updateIfNeeded just before the request and dismissed in handleResult, which expects
	 * it to be set already.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unregistered in onDestroy; the action string must match the one the sender uses.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));
		// The Handler is created on the UI thread, so it binds to that thread's looper.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		setContentView(R.layout.list_and_title);
		WalletiniTextView title = (WalletiniTextView) findViewById(R.id.navigationTitle);
		title.setText(R.string.edit_email_title);

		// assign class variables
		currentPrimaryEmail = getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("Email", null);
		emailsToRemove = new ArrayList<String>();
		emailsToAdd = new ArrayList<String>();
		try {
			// A missing "OtherEmails" entry parses as an empty array, giving zero secondary rows.
			secondaryEmails = new JSONArray(getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("OtherEmails", "[]"));
			numberOfSecondaryEmails = secondaryEmails.length();
		} catch (JSONException e) {
			WalletiniHelpers.logException(e);
		}
		setListAdapter(new EditUserEmailsBaseAdapter());

		final ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, final View v, int pos, long id) {
				// Kept in a field so the dialog listener can read it later. Only secondary rows
				// are enabled, so pos is at least 3 and pos-3 indexes secondaryEmails; for
				// example, position 3 is the first secondary.
				selectedPosition = pos;
				AlertDialog.Builder builder = new AlertDialog.Builder(EditUserEmails.this);
				builder.setTitle("Edit email");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						
						switch (item) {
						//if set as primary
						case 0:
							try {
								// Uses the Confirmed flag in the local array; addresses added on
								// this screen carry 0.
								if (secondaryEmails.getJSONObject(selectedPosition-3).getInt("Confirmed") == 0) {
									Toast.makeText(EditUserEmails.this, "You can't set an unconfirmed e-mail address as primary.", Toast.LENGTH_SHORT).show(); 
								}
								else {
									// Only the working value changes; the redraw moves the primary
									// label off row 2 and onto the chosen row.
									currentPrimaryEmail = secondaryEmails.getJSONObject(selectedPosition-3).getString("Email");
									((BaseAdapter) getListAdapter()).notifyDataSetChanged();
								}
							} catch (JSONException e) {
								WalletiniHelpers.logException(e);
							}
							break;
						//if DELETE email is selected
						case 1:
							try {
								JSONArray newSecondaryEmails;
								String emailToDelete = secondaryEmails.getJSONObject(selectedPosition-3).getString("Email");
								// An address that was added and then deleted in the same session
								// cancels out, so the request sends nothing for it; any other
								// address is queued for removal.
								if (emailsToAdd.contains(emailToDelete)) {
									emailsToAdd.remove(emailToDelete);
								}
								else {
									emailsToRemove.add(emailToDelete);
								}
								// A deleted address chosen as primary gives the choice back to the
								// stored primary.
								if (emailToDelete.equals(currentPrimaryEmail)) {
									currentPrimaryEmail = getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("Email", null);
								}
								//Remove e-mail from secondaryEmails JSONArray
								newSecondaryEmails = new JSONArray();

								// Copies every entry except those whose address matches, so
								// duplicate entries of the same address are all dropped.
								for (int i = 0; i < numberOfSecondaryEmails; i++) { 
									JSONObject object = secondaryEmails.getJSONObject(i);
									if (!object.getString("Email").equals(emailToDelete)) { 					 
										newSecondaryEmails.put(object);
									}
								}
								secondaryEmails = newSecondaryEmails;
								// The adapter's row count and row types depend on this value, so
								// it must be reset after every change to the array.
								numberOfSecondaryEmails = secondaryEmails.length();
								((BaseAdapter) getListAdapter()).notifyDataSetChanged();
							} catch (JSONException e) {
								WalletiniHelpers.logException(e);
							}
							break;
						default:
							break;
						}
					}
				});
				builder.show();
			}
		});
	}

	
	private int selectedPosition = 0;
	/**
	 * Index 0 and index 1 match the switch cases above; "Close" (index 2) falls to default and
	 * does nothing.
	 */
	final CharSequence[] items = {"Set as Primary", "Delete email", "Close"};
	// Our handler for received Intents. This will be called whenever an Intent
	// with an action named "broadcastIntent" is broadcasted.
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -1 means a broadcast without the extra is ignored; only type 1 closes
			// the screen.
			switch (intent.getIntExtra("broadcastType", -1)) {
				case 1:
					EditUserEmails.this.finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		resultReceiver.setReceiver(this);
		// A result that arrived while the receiver was detached is handled here once and then
		// cleared, so it is not handled twice.
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}
	
	@Override
	public void onPause() {
		// Detached so results do not drive dialogs while paused; onResume re-attaches the receiver
		// and replays any pending result.
		resultReceiver.setReceiver(null);
		super.onPause();
	}

	public void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	// handler for results from the request
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}
	
	// handle result from the request
	private void handleResult(int resultCode, Bundle resultData) {
		dialog.dismiss();
		// On success the message is built from the pending lists. Added addresses get an
		// activation notice, and removed addresses get a removal notice and set forceLogout. When
		// both apply, a blank line separates them. If only the primary changed, the message stays
		// empty and the screen finishes at once.
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED) {
			
			String dialogMessage = "";
			boolean forceLogout = false;
			if (!emailsToAdd.isEmpty()) {				
				dialogMessage += getString(R.string.activate_new_address_dialog);
			}
			if (!emailsToRemove.isEmpty()) {				
				forceLogout = true;
				if (!dialogMessage.equals("")) {
					dialogMessage += "\n\n";
				}
				dialogMessage += getString(R.string.removed_address_dialog);
			}
			if (!dialogMessage.equals("")) {
				DialogInterface.OnClickListener customListener = new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						EditUserEmails.this.finish();
					}
				};
				WalletiniHelpers.openDialog(null, dialogMessage, forceLogout, EditUserEmails.this, customListener);
			}
			else {
				EditUserEmails.this.finish();
			}
		}
		else {
			DialogInterface.OnClickListener customListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					EditUserEmails.this.finish();
				}
			};
			// On failure, the error text and the logout flag come from the result bundle's "Error"
			// and "ForceLogout" entries.
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), EditUserEmails.this, customListener);
		}
	}

	@Override
	public void onBackPressed() {
		// Does not call super: updateIfNeeded either finishes the screen itself or finishes it
		// after the request's dialog.
		updateIfNeeded();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.addEmailButton:
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);		
			String newEmail = emailEditText.getText().toString();
			// Empty input is ignored silently, and any other invalid text gets a toast.
			if (newEmail.length() == 0) {
				// do nothing
			}
			else if (WalletiniHelpers.isValidEmail(newEmail)) {
				JSONObject newEmailJson = new JSONObject();
				try {
					newEmailJson.put("Email", newEmail);
					// New addresses start unconfirmed, so they show the unconfirmed label and
					// cannot be set as primary on this screen.
					newEmailJson.put("Confirmed", 0);
				} catch (JSONException e) {
					WalletiniHelpers.logException(e);
				}
				// The new address is appended, so it appears as the last secondary row, just above
				// the add field.
				secondaryEmails.put(newEmailJson);
				numberOfSecondaryEmails = secondaryEmails.length();
				emailsToAdd.add(newEmail);
				emailEditText.setText("");
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
			else {
				Toast.makeText(EditUserEmails.this, R.string.invalid_email_format, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.greenButton:
			updateIfNeeded();
			break;
		}
	}

	/**
	 * Sends the working primary and both pending lists in one request when the change check
	 * passes; otherwise it closes the screen without a request.
	 */
	private void updateIfNeeded() {
		//if there's been changes
		if (!(currentPrimaryEmail == getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("Email", null)) || !emailsToAdd.isEmpty() || !emailsToRemove.isEmpty()) {
			dialog = ProgressDialog.show(EditUserEmails.this, null, getString(R.string.updating_information));
			// The reply arrives through resultReceiver in onReceiveResult, or through onResume if
			// the screen was paused.
			HTTPRequestsManager.getInstance().editUserEmails(currentPrimaryEmail, emailsToAdd, emailsToRemove, resultReceiver);
		}
		else {
			EditUserEmails.this.finish();
		}
	}

	/**
	 * Lays out rows from the activity's fields. With 2 secondaries, getCount is 7: 0 title, 1
	 * text, 2 stored primary, 3 and 4 secondaries, 5 add field, 6 done button.
	 */
	private class EditUserEmailsBaseAdapter extends BaseAdapter {

		private final int TYPE_TITLE = 0;
		private final int TYPE_TEXT = 1;
		private final int TYPE_EMAIL = 2;
		private final int TYPE_ADD_EMAIL = 3;
		private final int TYPE_BUTTON = 4;


		@Override
		public int getCount() {
			// Five fixed rows around the secondary rows.
			return numberOfSecondaryEmails + 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of TYPE constants so that recycled views only go back to rows
			// of the same layout.
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 2 falls through to TYPE_EMAIL because it uses the same row layout as the
			// secondaries.
			if (position == 0) {
				return TYPE_TITLE;
			}
			else {
				if (position == 1) {
					return TYPE_TEXT;
				}
				else {
					if (position == numberOfSecondaryEmails+3) {
						return TYPE_ADD_EMAIL;
					}
					else {
						if (position == numberOfSecondaryEmails+4) {
							return TYPE_BUTTON;
						}
						else {
							return TYPE_EMAIL;
						}
					}
				}
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// Only secondary rows are clickable, so row 2, the stored primary, can't be deleted or
			// re-chosen through the dialog.
			if (position > 2 && position < numberOfSecondaryEmails+3) {
				return true;
			}
			return false;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (position == 0) {
				// Static content is set only on inflation; a recycled view of this type already
				// holds it.
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) EditUserEmails.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.row_text_and_paper, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					text.setText(R.string.edit_email_description);
					ImageView learnMoreButton = (ImageView)v.findViewById(R.id.helpButton);
					learnMoreButton.setVisibility(View.VISIBLE);
					learnMoreButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							WalletiniCustomDialog sampleDialog = new WalletiniCustomDialog(EditUserEmails.this, 10, EditUserEmails.this);
							sampleDialog.show();
						}
					});
				}
			}
			else {
				if (position == 1) {
					if (v == null) {
						LayoutInflater inflater = (LayoutInflater) EditUserEmails.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(R.layout.element_text_description, null);
						TextView text = (TextView) v.findViewById(R.id.text);
						text.setText(R.string.edit_email_text);
					}	
				}
				else {
					if (position == 2) {
						if (v == null) {
							LayoutInflater inflater = (LayoutInflater) EditUserEmails.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = inflater.inflate(R.layout.element_email_row, null);	
						}
							// Row 2 always shows the stored address, and its primary label stays
							// visible only while the working primary equals it.
							String storedPrimaryEmail = getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("Email", null);
							TextView email = (TextView) v.findViewById(R.id.email);
							email.setText(storedPrimaryEmail);
							TextView emailStatus = (TextView) v.findViewById(R.id.emailStatus);
							if (storedPrimaryEmail.equals(currentPrimaryEmail)) {
								emailStatus.setText(R.string.primary_email);
								emailStatus.setVisibility(View.VISIBLE);
							}
							else {
								emailStatus.setVisibility(View.GONE);
							}
					}
					else {
						if (position == numberOfSecondaryEmails+3) {
							if (v == null) {
								LayoutInflater inflater = (LayoutInflater) EditUserEmails.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								v = inflater.inflate(R.layout.element_email_edittext, null);
								// The field is assigned only when this row is first inflated, and
								// onClick reads the typed address from it.
								emailEditText = (EditText) v.findViewById(R.id.emailEditText);
								emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {      
									@Override
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
										if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
											// Looked up through the activity, which finds the
											// button inside the list row.
											Button addEmail = (Button) findViewById(R.id.addEmailButton);
											addEmail.performClick();
										}
										// Returns true for every editor action, so the field
										// consumes them all, not only Done or Enter.
										return true;
									}
								});
								Button addEmail = (Button) v.findViewById(R.id.addEmailButton);
								addEmail.setOnClickListener(EditUserEmails.this);
							}
						}
						else {
							if (position == numberOfSecondaryEmails+4) {
								if (v == null) {
									LayoutInflater inflater = (LayoutInflater) EditUserEmails.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									v = inflater.inflate(R.layout.element_green_button, null);
									Button done = (Button) v.findViewById(R.id.greenButton);
									done.setText(R.string.done);
									done.setOnClickListener(EditUserEmails.this);
								}
							}
							else {
								if (v == null) {
									LayoutInflater inflater = (LayoutInflater) EditUserEmails.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									v = inflater.inflate(R.layout.element_email_row, null);									
								}
									try {
										String email = secondaryEmails.getJSONObject(position-3).getString("Email");
										TextView emailView = (TextView) v.findViewById(R.id.email);
										emailView.setText(email);
										TextView emailStatus = (TextView) v.findViewById(R.id.emailStatus);
										// The primary label takes precedence over the unconfirmed
										// label on a secondary row.
										if (email.equals(currentPrimaryEmail)) {											
											emailStatus.setVisibility(View.VISIBLE);
											emailStatus.setText(R.string.primary_email);
										}
										else {
											if (secondaryEmails.getJSONObject(position-3).getInt("Confirmed") == 0) {
												emailStatus.setVisibility(View.VISIBLE);
												emailStatus.setText(R.string.unconfirmed_email);
											}
											else {
												emailStatus.setVisibility(View.GONE);
											}
										}
									} catch (JSONException e) {
										WalletiniHelpers.logException(e);
									}
							}
						}
					}
				}
			}
			return v;
		}
	}
	
	//variables
	private WalletiniResultReceiver resultReceiver;
	private EditText emailEditText;
	/**
	 * Must equal secondaryEmails.length(); each change to the array resets it.
	 */
	private int numberOfSecondaryEmails;
	private JSONArray secondaryEmails;
	private String currentPrimaryEmail;
	/**
	 * Addresses that already existed before this session and are deleted here; the request sends
	 * them for removal.
	 */
	private ArrayList<String> emailsToRemove;
	/**
	 * Addresses added in this session; deleting one of them removes it from this list instead of
	 * queuing a removal.
	 */
	private ArrayList<String> emailsToAdd;
}
