/*
 * Lets the user accept a will-call transfer after confirming their first and last name and ticking
 * a photo-ID acknowledgement. The screen is a list of five fixed rows built by the inner adapter,
 * which stores the name fields and the accept button in activity fields so the click handler and
 * name checks can read them. If the entered names differ from those in the stored UserInfo JSON,
 * they are sent to the server first. When that update finishes, the transfer is either accepted
 * directly (payment of zero) or the payment screen is opened. Server replies come back through the
 * result receiver into handleResult, and an accepted result from the payment screen is passed up
 * before this screen closes.
 */
package com.calberia.walletini.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.model.Transfer;
import com.calberia.walletini.widget.WalletiniTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptWillCallTransfer extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver {
	
	private Transfer transfer;
	private WalletiniResultReceiver resultReceiver;
	/**
	 * Shown before each server request; handleResult dismisses it first thing, so a request must
	 * never be started without showing it.
	 */
	private ProgressDialog dialog;
	/**
	 * Mirrors the checkbox state; the click handler checks it as well as relying on the button
	 * being disabled.
	 */
	private boolean acceptedCheckBoxWarning = false;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private Button acceptButton;
	/**
	 * Baseline for isDataDirty; stays null if the stored JSON cannot be read.
	 */
	private String savedFirstName;
	private String savedLastName;
	private JSONObject userInfoObj;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_and_title);
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		((WalletiniTextView)findViewById(R.id.navigationTitle)).setText(R.string.accept_transfer_title);
		SharedPreferences sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		try {
			// If parsing or a key lookup fails, the names keep whatever was assigned before the
			// failure, so the fields may start empty and any typed name then counts as changed.
			userInfoObj = new JSONObject(sp.getString("UserInfo", ""));
			savedFirstName = userInfoObj.getString("FirstName");
			savedLastName = userInfoObj.getString("LastName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Requires the starting intent to carry a "TransferID" extra.
		transfer = getHelper().getTransferByID(getIntent().getExtras().getString("TransferID"));
		setListAdapter(new PatronRowBaseAdapter());
	}
	
	public void onResume() {
		super.onResume();
		// Reattach because onPause cleared the receiver.
		resultReceiver.setReceiver(this);
		// Replays a result the receiver held while no listener was set, then clears it so it is
		// handled once.
		if(resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}
	
	public void onPause() {
		resultReceiver.setReceiver(null);
		super.onPause();
	}
	
	private void startPaymentActivity() {
		Intent paymentForTransfer = new Intent(this, AcceptPaidTransfer.class);
		paymentForTransfer.putExtra("TransferID", transfer.getTransferID());
		// onActivityResult ignores this request code and looks only at the result code.
		startActivityForResult(paymentForTransfer, 6);
	}
	
	private void handleResult(int resultCode, Bundle resultData) {
    	// Dismissed for every result code, including ones the switch does not handle.
    	dialog.dismiss();
		switch(resultCode) {
    	case WalletiniResultReceiver.REQUEST_STATUS_ERROR:
        	// The ForceLogout flag from the reply is passed on to the error dialog.
        	WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, null);
   			break;
    	case WalletiniResultReceiver.REQUEST_STATUS_FINISHED:
    		// A finished name update continues the accept flow, choosing again by payment: zero
    		// sends the accept request, anything else opens the payment screen.
    		if(resultData.getInt("actionType") == HTTPRequestsManager.ACTION_EDIT_USER_INFO) {
	    		if(transfer.getPayment().doubleValue() == 0.0) {
	    			// A new dialog is needed because the previous one was dismissed above.
	    			dialog = ProgressDialog.show(this, null, getString(R.string.accepting_transfer));
	    			HTTPRequestsManager.getInstance().acceptTransfer(transfer.getTransferID(), null, null, null, null, resultReceiver);
	    		} else {
	    			startPaymentActivity();
	    		}
    		} else {
    			// Any other finished action reaching here is the accept request itself.
    			setResult(TransferDetail.RESULT_ACCEPTED);
    			finish();
    		}
    		
    		break;
    	}
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass the payment screen's result on and close this screen as well
		if(resultCode == TransferDetail.RESULT_ACCEPTED) {
			setResult(resultCode);
			finish();
		}
	}
	
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}
	
	/**
	 * Each of the five rows has its own view type, because getViewTypeCount equals getCount and
	 * getItemViewType returns the position. A recycled view is therefore always the same row's
	 * layout and is returned untouched, so each row is inflated and wired once and the activity
	 * fields point at that single instance.
	 */
	private class PatronRowBaseAdapter extends BaseAdapter {
		
		/**
		 * Rows are not selectable; only the widgets inside them react to touch.
		 */
		public boolean isEnabled(int position){
            return false;
        }
		
		public int getCount() {
			return 5;
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int id) {
			return 0;
		}
			
		public int getViewTypeCount() {
			return getCount();
	    }
	    
	    public int getItemViewType(int position) {
	        return position;
	    }
		
		public View getView(int position, View v, ViewGroup parent) {
		    switch(position) {
		    case 0:
		    	if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.element_text_description, null);
	                TextView description = (TextView) v.findViewById(R.id.text);
	                description.setText(R.string.accept_will_call_title_text);
		        }
		    	break;
		    case 1:
		        if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.element_text_and_edittext, null);
	                firstNameEditText = (EditText) v.findViewById(R.id.editText);
	                // Null when the stored JSON could not be read; the field then starts empty.
	                if (savedFirstName != null) {
	                	firstNameEditText.setText(savedFirstName);
	                }
	                TextView description = (TextView) v.findViewById(R.id.description);
	                description.setText(R.string.first_name_edittext_label);
		        }
		        break;
		    case 2:
		        if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.element_text_and_edittext, null);
	                lastNameEditText = (EditText) v.findViewById(R.id.editText);
	                if (savedLastName != null) {
	                	lastNameEditText.setText(savedLastName);
	                }
	                TextView description = (TextView) v.findViewById(R.id.description);
	                description.setText(R.string.last_name_edittext_label);
		        }
		        break;
		    case 3:
		        if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.element_check_box, null);
	                WalletiniTextView description = (WalletiniTextView) v.findViewById(R.id.text);
	                description.setText(R.string.check_box_show_photo_ID);
	                final CheckBox acceptWarning = (CheckBox)v.findViewById(R.id.checkBox);
	                // Ticking enables the button at full opacity (255); unticking disables it and
	                // fades it to alpha 45.
	                acceptWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    					if(isChecked) {
	    						acceptedCheckBoxWarning = true;
	    			    		acceptButton.getBackground().setAlpha(255);
	    			    		acceptButton.setEnabled(true);
	    					} else {
	    						acceptedCheckBoxWarning = false;
	    			    		acceptButton.getBackground().setAlpha(45);
	    			    		acceptButton.setEnabled(false);
	    					}
	    				}
					});
		        }
		        break;
		    default:
		        if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.element_green_button, null);
	                acceptButton = (Button)v.findViewById(R.id.greenButton);
	                // Labelled Accept for a free transfer and Next when payment will follow.
	                if (transfer.getPayment().doubleValue() == 0.0) {
	                	acceptButton.setText(R.string.accept);
	                } else {
	                	acceptButton.setText(R.string.next_button);
	                }
		            // Starts faded and disabled until the photo-ID box is ticked.
		            acceptButton.getBackground().setAlpha(45);
		            acceptButton.setEnabled(false);
		            acceptButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// All three conditions are required; for example, with the box ticked
							// but an empty last name, the enter_name toast is shown.
							if(acceptedCheckBoxWarning && firstNameEditText.getText().length() > 0 && lastNameEditText.getText().length() > 0) {
								if (transfer.getPayment().doubleValue() > 0.0) {
									// Paid transfer: save changed names first and let handleResult
									// open the payment screen, otherwise open it now.
									if (isDataDirty()) {
										dialog = ProgressDialog.show(AcceptWillCallTransfer.this, null, getString(R.string.updating_information));
										saveData();
									} else {
										startPaymentActivity();
									}
								} else {
									// Free transfer: the confirmation dialog runs either the name
									// update or the accept request, and handleResult takes over
									// from there.
									DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d, int id) {
											if (isDataDirty()) {
												dialog = ProgressDialog.show(AcceptWillCallTransfer.this, null, getString(R.string.updating_information));
												saveData();
											} else {
												dialog = ProgressDialog.show(AcceptWillCallTransfer.this, null, getString(R.string.accepting_transfer));
												HTTPRequestsManager.getInstance().acceptTransfer(transfer.getTransferID(), null, null, null, null, resultReceiver);
											}
										}
									};
									WalletiniHelpers.openTwoButtonsDialog(getString(R.string.transfer_title), getString(R.string.dialog_accept_transfer), AcceptWillCallTransfer.this, actionListener);
								}
							} else {
								// The checkbox message takes priority over the missing-name
								// message.
								if(!acceptedCheckBoxWarning) {
									Toast.makeText(AcceptWillCallTransfer.this, R.string.check_box_notification_toast, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(AcceptWillCallTransfer.this, R.string.enter_name, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
		        }
		    }
		    return v;
		}
	  }
	
	/**
	 * Compares each field with its saved value, e.g. saved "Ann"/"Lee" and fields "Ann"/"Lee" give
	 * false, while "Anne" gives true. A field not yet created counts as unchanged, and a null
	 * saved name makes any text count as changed.
	 */
	private boolean isDataDirty() {
		boolean result = false;
		
		if (firstNameEditText != null && !firstNameEditText.getText().toString().equals(savedFirstName)) {
			result = true;
		} else if (lastNameEditText != null && !lastNameEditText.getText().toString().equals(savedLastName)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Sends the edited names together with the address and phone values already stored, so the
	 * server update keeps those fields as they were; the reply reaches handleResult as
	 * ACTION_EDIT_USER_INFO.
	 */
	private void saveData() {
		String firstNameString = null;
		// Falls back to the saved name when the row was never built.
		if (firstNameEditText != null) {
			firstNameString = firstNameEditText.getText().toString();
		} else {
			firstNameString = savedFirstName;
		}
		
		String lastNameString = null;
		if (lastNameEditText != null) {
			lastNameString = lastNameEditText.getText().toString();
		} else {
			lastNameString = savedLastName;
		}
        
        SharedPreferences sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
	        
        String savedStreetOne = null;
		String savedStreetTwo = null;
		String savedCity = null;
		String savedState = null;
		String savedZipCode = null;
		String savedCountry = null;
		String savedPhoneNumber = null;
        
        // Values read before a failed lookup are kept. For example, if "City" is missing, both
        // street lines are sent, while City through PhoneNumber are sent as null.
        try {
            JSONObject userInfoObj = new JSONObject(sp.getString("UserInfo", ""));
			savedStreetOne = userInfoObj.getString("StreetAddress1");
			savedStreetTwo = userInfoObj.getString("StreetAddress2");
			savedCity = userInfoObj.getString("City");
			savedState = userInfoObj.getString("State");
			savedZipCode = userInfoObj.getString("ZIPCode");
			savedCountry = userInfoObj.getString("Country");
			savedPhoneNumber = userInfoObj.getString("PhoneNumber");
		} catch (JSONException e) {
			WalletiniHelpers.logException(e);
		}
		
		HTTPRequestsManager.getInstance().editUserInfo(firstNameString, lastNameString, savedStreetOne, savedStreetTwo, savedCity,
				savedState, savedZipCode, savedCountry, savedPhoneNumber, resultReceiver);
	}
}
