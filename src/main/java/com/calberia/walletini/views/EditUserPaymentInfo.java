/*
 * Shows and edits the user's bank payout details (account name, account number and routing
 * number), which are first read from the "UserData" shared preferences, and sends changes to the
 * server through HTTPRequestsManager. A five-row list adapter builds a description row, three
 * input rows and a button, and the button and back key decide whether to save, finish or continue.
 * When the intent sets RequestingTransfer, the screen becomes a step before TransferConfirm: valid
 * stored details skip straight to it, and a successful save also moves on to it. Server results
 * arrive through a WalletiniResultReceiver, which is detached in onPause; any result held while
 * paused is handled in onResume.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniTextView;

public class EditUserPaymentInfo extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener 
{
	/**
	 * Created by saveDataToServer and dismissed in handleResult, so handleResult relies on a save
	 * having started first.
	 */
	private ProgressDialog dialog;
	private WalletiniResultReceiver resultReceiver;
	/**
	 * Values read from preferences in onCreate, defaulting to "" when absent. They are the
	 * baseline for isDataDirty and the fallback for any field whose row was never built.
	 */
	private String savedAccountName;
	private String savedAccountNumber;
	private String savedRoutingNumber;
	/**
	 * Each field stays null until the adapter first inflates its row, which is why several methods
	 * check for null before reading it.
	 */
	private EditText accountNameEditText;
	private EditText accountNumberEditText;
	private EditText routingNumberEditText;
	private Bundle transfer;
	/**
	 * Set from the intent extras; it changes the title, the button label, the back-key behaviour
	 * and what a successful save leads to.
	 */
	private boolean requestingTransfer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A Handler made here is bound to the main thread's looper, so results are delivered on
		// the UI thread.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		setContentView(R.layout.list_and_title);
		((WalletiniTextView)findViewById(R.id.navigationTitle)).setText(R.string.payment_title);
		try
		{
			SharedPreferences preferences = getSharedPreferences("UserData", Activity.MODE_PRIVATE);
			savedAccountName = preferences.getString("AccountName", "");
			savedAccountNumber = preferences.getString("BankAccount", "");
			savedRoutingNumber = preferences.getString("RoutingNumber", "");
		}
		catch (RuntimeException e)
		{
			WalletiniHelpers.logException(e);
		}
		// The caller chooses the mode, and in transfer mode the "Transfer" bundle is passed on
		// unchanged to TransferConfirm.
		requestingTransfer = getIntent().getExtras().getBoolean("RequestingTransfer", false);
		if (requestingTransfer)
		{
			transfer = getIntent().getExtras().getBundle("Transfer");
			((WalletiniTextView)findViewById(R.id.navigationTitle)).setText(R.string.bank_account);
			// If the stored details already pass validation, the confirmation screen opens at
			// once; the list below is still built behind it.
			if(isStoredDataComplete())
			{
				goToNextStep();
			}
		}
		setListAdapter(new EditPaymentRowBaseAdapter());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onPause cleared the receiver. A result that arrived meanwhile is handled here, then
		// reset so it is not handled twice.
		resultReceiver.setReceiver(this);
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE)
		{
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}
	
	@Override
	public void onPause()
	{
		resultReceiver.setReceiver(null);
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		// In transfer mode, or with no edits, the screen closes without saving; otherwise it saves
		// and only closes once the server result arrives.
		if (requestingTransfer || !isDataDirty())
		{
			finish();
		}
		else
		{
			saveDataToServer();
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		handleResult(resultCode, resultData);
	}

	
	private void handleResult(int resultCode, Bundle resultData)
	{
		dialog.dismiss();
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED)
		{
			// On success, transfer mode continues to confirmation and edit mode simply closes.
			if (requestingTransfer)
			{
				goToNextStep();
			}
			else
			{
				finish();
			}
		}
		else
		{
			// On failure, a dialog shows the server's Error text and passes on its ForceLogout
			// flag. Closing the dialog ends the screen in edit mode but keeps it open in transfer
			// mode so the user can correct the fields.
			DialogInterface.OnClickListener customListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					if (!requestingTransfer)
					{
						finish();
					}
				}
			};
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, customListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Whatever TransferConfirm returns is handed to this screen's caller, and this screen
		// closes, so the caller sees the result of the whole flow.
		if(resultCode == Activity.RESULT_OK){
		    setResult(resultCode);
		}
		setResult(resultCode);
		finish();
	}
	
	/**
	 * Request code 3 is not checked in onActivityResult; every result ends this screen.
	 */
	private void goToNextStep()
	{
		Intent nextStep = new Intent(EditUserPaymentInfo.this, TransferConfirm.class);
		nextStep.putExtra("Transfer", transfer);
		startActivityForResult(nextStep, 3);
	}
	
	/**
	 * Validates the values loaded from preferences, not the on-screen fields.
	 */
	private boolean isStoredDataComplete()
	{
		return  WalletiniHelpers.isValidName(savedAccountName) &&
				WalletiniHelpers.isValidAccountNumber(savedAccountNumber) && 
				WalletiniHelpers.isValidRoutingNumber(savedRoutingNumber);
		
	}
	
	/**
	 * Positions are 0 description, 1 account name, 2 account number, 3 routing number and 4
	 * button. Every position has its own view type, so a recycled v is always one built for the
	 * same position, and setup runs only when v is null.
	 */
	private class EditPaymentRowBaseAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			return 5;
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		
		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			switch (position)
			{
				case 0:
					if (v == null)
					{
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.row_text_and_paper, null);
					}
					((TextView)v.findViewById(R.id.text)).setText(R.string.edit_payout_info_description);
					ImageView learnMoreButton = (ImageView)v.findViewById(R.id.helpButton);
					learnMoreButton.setVisibility(View.VISIBLE);
					learnMoreButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							WalletiniCustomDialog sampleDialog = new WalletiniCustomDialog(EditUserPaymentInfo.this, 7, EditUserPaymentInfo.this);
							sampleDialog.show();
						}
					});
					break;
				
				case 1:
					if (v == null)
					{
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.element_text_and_edittext, null);
						// Only the first inflated account-name view is kept in the field; a later
						// inflation still reads and writes that first view.
						if(accountNameEditText == null)
						{
							accountNameEditText = (EditText)v.findViewById(R.id.editText);
							accountNameEditText.setText(savedAccountName);
							((TextView)v.findViewById(R.id.description)).setText(R.string.account_name);
						}
						((ImageView)v.findViewById(R.id.dottedDivider)).setVisibility(View.GONE);
					}
					break;
					
				case 2:
					if (v == null)
					{
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.element_text_and_edittext, null);
						if(accountNumberEditText == null)
						{
							accountNumberEditText = (EditText)v.findViewById(R.id.editText);
							accountNumberEditText.setText(savedAccountNumber);
							// Numeric input type brings up a number keypad; the routing row below
							// does the same.
							accountNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
							((TextView)v.findViewById(R.id.description)).setText(R.string.account_number);
						}
					}
					break;
					
				case 3:		
					if (v == null)
					{
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.element_text_and_edittext, null);
						if(routingNumberEditText == null)
						{
							routingNumberEditText = (EditText)v.findViewById(R.id.editText);
							routingNumberEditText.setText(savedRoutingNumber);
							routingNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
							((TextView)v.findViewById(R.id.description)).setText(R.string.routing_number);
						}
					}
					break;

				case 4:
					if (v == null)
					{
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.element_green_button, null);
						Button done = (Button)v.findViewById(R.id.greenButton);
						// The label reads Next in transfer mode and Done otherwise; clicks go to
						// the activity's onClick.
						if (requestingTransfer)
						{
							done.setText(R.string.next_button);
						}
						else
						{
							done.setText(R.string.done);
						}	
						done.setOnClickListener(EditUserPaymentInfo.this);
					}
					break;
			}
			return v;
		}
		@Override
		public int getViewTypeCount()
		{
			return getCount();
		}

		@Override
		public int getItemViewType(int position)
		{
			return position;
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Tapping any row hides the keyboard, using the account-name field's token since all rows
		// share one window.
		imm.hideSoftInputFromWindow(accountNameEditText.getWindowToken(), 0);
	}

	/**
	 * True if any field that has been built differs from its saved value; unbuilt fields count as
	 * unchanged. Example: saved name "Ann" and field "Anne" gives true.
	 */
	private boolean isDataDirty()
	{
		boolean result = false;
		if (accountNameEditText != null && !accountNameEditText.getText().toString().equals(savedAccountName))
		{
			result = true;
		}
		else if (accountNumberEditText != null && !accountNumberEditText.getText().toString().equals(savedAccountNumber))
		{
			result = true;
		}
		else if (routingNumberEditText != null && !routingNumberEditText.getText().toString().equals(savedRoutingNumber))
		{
			result = true;
		}
		return result;
	}

	/**
	 * All three on-screen values must pass the helper validators; otherwise a toast is shown and
	 * false is returned.
	 */
	private boolean isFormComplete()
	{
		boolean complete = false;
		if(	WalletiniHelpers.isValidName(accountNameEditText.getText().toString()) && 
			WalletiniHelpers.isValidAccountNumber(accountNumberEditText.getText().toString()) && 
			WalletiniHelpers.isValidRoutingNumber(routingNumberEditText.getText().toString()))
		{
			complete = true;
		}
		else
		{
			Toast.makeText(this, R.string.incompleted_payment_info, Toast.LENGTH_SHORT).show();
		}
		return complete;
	}

	/**
	 * Shows the progress dialog, then sends the request. Unbuilt fields fall back to saved values,
	 * so the server always gets all three values. The reply comes back through handleResult.
	 */
	private void saveDataToServer()
	{
		dialog = ProgressDialog.show(this, null, getString(R.string.updating_information));
		String accountName;
		String accountNumber;
		String routingNumber;
		if (accountNameEditText != null)
		{
			accountName = accountNameEditText.getText().toString();
		}
		else
		{
			accountName = savedAccountName;
		}
		if (accountNumberEditText != null)
		{
			accountNumber = accountNumberEditText.getText().toString();
		}
		else
		{
			accountNumber = savedAccountNumber;
		}
		if (routingNumberEditText != null)
		{
			routingNumber = routingNumberEditText.getText().toString();
		}
		else
		{
			routingNumber = savedRoutingNumber;
		}
		HTTPRequestsManager.getInstance().editUserPayoutInfo(accountName, accountNumber, routingNumber, resultReceiver);
	}

	@Override
	public void onClick(View v)
	{
		// Transfer mode needs a complete, valid form before saving, and a failure shows both the
		// toast and this dialog. Edit mode saves only when something changed and otherwise just
		// closes.
		if (requestingTransfer)
		{
			if (isFormComplete())	
			{
				saveDataToServer();
			}
			else
			{
				WalletiniHelpers.openDialog(null, "All the information is required", false, EditUserPaymentInfo.this, null);
			}
		}
		else
		{
			if (isDataDirty())
			{
				saveDataToServer();
			}
			else
			{
				finish();
			}
		}
	}
}
