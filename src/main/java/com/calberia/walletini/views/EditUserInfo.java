package com.calberia.walletini.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.widget.WalletiniTextView;

public class EditUserInfo extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener
{
	/**
	 * Each field stays null until the adapter first inflates its row, which is why the save and
	 * dirty checks fall back to the stored values.
	 */
	private EditText firstNameEditText, lastNameEditText, streetOneEditText, streetTwoEditText, cityEditText, stateEditText, zipCodeEditText, countryEditText, phoneNumberEditText;
	private AlertDialog countryDialog;
	
	private String savedFirstName, savedLastName, savedStreetOne, savedStreetTwo, savedCity, savedState, savedZipCode, savedCountry, savedPhoneNumber;
	
	private boolean acceptingTransfer, isWillCallTransfer;
	private String transferID;
	
	private ProgressDialog dialog;
	private WalletiniResultReceiver resultReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//First of all, let's start setting up the result receiver, as it may be needed as soon as the activity is created
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		//Load standard layout
		setContentView(R.layout.list_and_title);
		((WalletiniTextView)findViewById(R.id.navigationTitle)).setText(R.string.edit_user_info_title);
		//We have a TextView describing what this window is meant to do, plus a number of form fields.
		//Also, the activity needs to know if it's used to accept a transfer
		acceptingTransfer = getIntent().getExtras().getBoolean("AcceptingTransfer");
		//If it is, it also needs to know if the transfer is a will call or a paid transfer, and also what's the Transfer ID
		if(acceptingTransfer)
		{
			isWillCallTransfer = getIntent().getExtras().getBoolean("WillCall");
			transferID = getIntent().getExtras().getString("TransferID");
		}
		//The user's information is stored on SharedPreferences
		SharedPreferences preferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		// A missing key reads as an empty string, which the completeness and dirty checks treat as
		// an unset field.
		savedFirstName = preferences.getString("FirstName", "");
		savedLastName = preferences.getString("LastName", "");
		savedStreetOne = preferences.getString("StreetAddress1", "");
		savedStreetTwo = preferences.getString("StreetAddress2", "");
		savedCity = preferences.getString("City", "");
		savedState = preferences.getString("State", "");
		savedZipCode = preferences.getString("ZIPCode", "");
		savedCountry = preferences.getString("Country", "");
		savedPhoneNumber = preferences.getString("PhoneNumber", "");
		if(acceptingTransfer)
		{
			//This also needs to further change the title of the activity
			((WalletiniTextView)findViewById(R.id.navigationTitle)).setText(R.string.accept_transfer_title);
			//If the user information is complete, I can go directly to the next step
			if(isStoredDataComplete())
				goToNextStep();
		}
		//I set the adapter as the last thing in the onCreate method. That list items are also input fields
		setListAdapter(new EditUserInfoAdapter());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		//The Result Receiver has to be resumed, delivering any result that arrived while paused
		resultReceiver.setReceiver(this);
		// A pending code of -1 means nothing arrived while paused; a pending result is handled
		// once and then cleared.
		if(resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE)
		{
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}
	
	@Override
	public void onPause()
	{
		//First of all, also reset the result receiver when the activity it's not on the front - we don't want it to bring us back to this activity
		resultReceiver.setReceiver(null);
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		//If the user is trying to accept a transfer, just go back.
		if(acceptingTransfer || !isDataDirty())
			finish();
		else
			saveDataToServer();
	}

	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		handleResult(resultCode, resultData);
	}
	
	private void handleResult(int resultCode, Bundle resultData)
	{
		// The dialog was created in saveDataToServer, the only place that starts the request whose
		// result arrives here.
		dialog.dismiss();
		// Result code 1 is success; any other code shows the error dialog built from the "Error"
		// and "ForceLogout" extras.
		if(resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED)
		{
			if(acceptingTransfer)
				goToNextStep();
			else
				finish();
		}
		else
		{
			//Custom dialog behaviour (cancel itself, finish itself if we're not accepting a transfer) when an error occours
			DialogInterface.OnClickListener customListener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					if(!acceptingTransfer)
						finish();
				}
			};
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, customListener);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		//On click, let's at least hide the keyboard, if it was open
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Every row lives in the same window, so the first name field's token serves to close the
		// keyboard for any of them.
		imm.hideSoftInputFromWindow(firstNameEditText.getWindowToken(), 0);
	}
	
	private void goToNextStep()
	{
		//At this step, I might need to go either to AcceptWillCallTransfer or to AcceptPaidTransfer
		Intent nextStep;
		if(isWillCallTransfer)
		{
			// The will call step is told explicitly that this is not a free transfer.
			nextStep = new Intent(this, AcceptWillCallTransfer.class);
			//Implicitly, this IS NOT a Free Transfer
			nextStep.putExtra("FreeTransfer", false);
		}
		else
			nextStep =  new Intent(this, AcceptPaidTransfer.class);
		//The next step just needs to know what is the Transfer ID
		nextStep.putExtra("TransferID", transferID);
		//Start the activity waiting for a result, so this activity can react when the next step is done
		startActivityForResult(nextStep, 6);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		//For this particular result code, pass it further back
		if(resultCode == TransferDetail.RESULT_ACCEPTED)
			setResult(resultCode);
		//And then just finish this activity
		finish();
	}
	
	/**
	 * The progress dialog shown here stays up until handleResult dismisses it.
	 */
	private void saveDataToServer()
	{
		//Create a progress dialog
		dialog = ProgressDialog.show(this, null, getString(R.string.updating_information));
		//Collect what the user has put in these fields, or in the event what IS in the saved settings
		String firstName = (firstNameEditText != null) ? firstNameEditText.getText().toString() : savedFirstName;
		String lastName = (lastNameEditText != null) ? lastNameEditText.getText().toString() : savedLastName;
		String streetOne = (streetOneEditText != null) ? streetOneEditText.getText().toString() : savedStreetOne;
		String streetTwo = (streetTwoEditText != null) ? streetTwoEditText.getText().toString() : savedStreetTwo;
		String city = (cityEditText != null) ? cityEditText.getText().toString() : savedCity;
		String state = (stateEditText != null) ? stateEditText.getText().toString() : savedState;
		String zipCode = (zipCodeEditText != null) ? zipCodeEditText.getText().toString() : savedZipCode;
		String country = (countryEditText != null) ? countryEditText.getText().toString() : savedCountry;
		String phoneNumber = (phoneNumberEditText != null) ? phoneNumberEditText.getText().toString() : savedPhoneNumber;
		//Now that everything is set...
		HTTPRequestsManager.getInstance().editUserInfo(firstName, lastName, streetOne, streetTwo, city, state, zipCode, country, phoneNumber, resultReceiver);
	}
	
	private boolean isDataDirty()
	{
		//If Edittexts have been inflated, if their content is different from the saved one, return true
		//Else, return false
		boolean result = false;
		
		// A field whose row was never inflated counts as unchanged; the chain stops at the first
		// field that differs.
		if(firstNameEditText != null && !firstNameEditText.getText().toString().equals(savedFirstName))
			result = true;
		else if(lastNameEditText != null && !lastNameEditText.getText().toString().equals(savedLastName))
			result = true;
		else if(streetOneEditText != null && !streetOneEditText.getText().toString().equals(savedStreetOne))
			result = true;
		else if(streetTwoEditText != null && !streetTwoEditText.getText().toString().equals(savedStreetTwo))
			result = true;
		else if(cityEditText != null && !cityEditText.getText().toString().equals(savedCity))
			result = true;
		else if(stateEditText != null && !stateEditText.getText().toString().equals(savedState))
			result = true;
		else if(zipCodeEditText != null && !zipCodeEditText.getText().toString().equals(savedZipCode))
			result = true;
		else if(countryEditText != null && !countryEditText.getText().toString().equals(savedCountry))
			result = true;
		else if(phoneNumberEditText != null && !phoneNumberEditText.getText().toString().equals(savedPhoneNumber))
			result = true;
		
		return result;
	}
	
	private boolean isFormComplete()
	{
		//For this check, every field except Street 2 MUST be populated with something.
		return !firstNameEditText.getText().toString().equals("") && !lastNameEditText.getText().toString().equals("") && 
				!streetOneEditText.getText().toString().equals("") && !cityEditText.getText().toString().equals("") && !stateEditText.getText().toString().equals("") &&
				!zipCodeEditText.getText().toString().equals("") && !countryEditText.getText().toString().equals("") && !phoneNumberEditText.getText().toString().equals("");
	}
	
	private boolean isStoredDataComplete()
	{
		//For this check, all fields except Street 2 must not be null AND not empty
		return savedFirstName != null && !savedFirstName.equals("") && savedLastName != null && !savedLastName.equals("") && 
				savedStreetOne != null && !savedStreetOne.equals("") && savedCity != null && !savedCity.equals("") && savedState != null && !savedState.equals("") &&
				savedZipCode != null && !savedZipCode.equals("") && savedCountry != null && !savedCountry.equals("") && savedPhoneNumber != null && !savedPhoneNumber.equals("");
	}
	
	public void onClick(View v) 
	{
		if(acceptingTransfer)
		{
			// Accepting a transfer needs every field except Street 2; plain editing saves only
			// when something changed.
			if(isFormComplete())
				saveDataToServer();
			else
				WalletiniHelpers.openDialog(null, "All the information is required", false, this, null);
		}
		else
		{
			if(isDataDirty())
				saveDataToServer();
			else
				finish();
		}
	}
	
	private class EditUserInfoAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			//A TextView, 9 Edittexts (First Name, Last Name, Street 1, Street 2, City, State, Zip Code, Country, Phone Number) and a Button
			return 11;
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
		public int getViewTypeCount() 
		{
			//Every row has its own view type, so recycled rows are never reused for a different field
			return getCount();
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = convertView;
			switch (position) 
			{
				case 0: 
					// A non-null rowView here is this same row recycled, so it is returned as is,
					// keeping any text the user typed.
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_description, null);
						if(!acceptingTransfer)
							((TextView)rowView.findViewById(R.id.text)).setText(R.string.edit_user_info_description);
						else
							((TextView)rowView.findViewById(R.id.text)).setText(R.string.edit_user_info_description_transfer);
					}
					break;
				case 1: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						firstNameEditText = (EditText)rowView.findViewById(R.id.editText);
						firstNameEditText.setText(savedFirstName);
						// The listener gets this row's own position, not the next one; it scrolls
						// to this row and then searches downward for the next focusable view.
						firstNameEditText.setOnEditorActionListener(new CustomNextActionListener(position));
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.first_name_edittext_label);
					}
					break;
				case 2: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						lastNameEditText = (EditText)rowView.findViewById(R.id.editText);
						lastNameEditText.setText(savedLastName);
						lastNameEditText.setOnEditorActionListener(new CustomNextActionListener(position));
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.last_name_edittext_label);
					}
					break;
				case 3: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						streetOneEditText = (EditText)rowView.findViewById(R.id.editText);
						streetOneEditText.setText(savedStreetOne);
						streetOneEditText.setOnEditorActionListener(new CustomNextActionListener(position));
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.street_one_edittext_label);
					}
					break;
				case 4: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						streetTwoEditText = (EditText)rowView.findViewById(R.id.editText);
						streetTwoEditText.setText(savedStreetTwo);
						streetTwoEditText.setOnEditorActionListener(new CustomNextActionListener(position));
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.street_two_edittext_label);
					}
					break;
				case 5: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						cityEditText = (EditText)rowView.findViewById(R.id.editText);
						cityEditText.setText(savedCity);
						cityEditText.setOnEditorActionListener(new CustomNextActionListener(position));
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.city_edittext_label);
					}
					break;
				case 6: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						stateEditText = (EditText)rowView.findViewById(R.id.editText);
						stateEditText.setText(savedState);
						stateEditText.setOnEditorActionListener(new CustomNextActionListener(position));
						// The State field holds at most two characters in upper case, for example
						// typing "ca" gives "CA".
						InputFilter[] filterArray = new InputFilter[] {new InputFilter.LengthFilter(2), new InputFilter.AllCaps() };
						stateEditText.setFilters(filterArray);
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.state_edittext_label);
					}
					break;
				case 7: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						zipCodeEditText = (EditText)rowView.findViewById(R.id.editText);
						zipCodeEditText.setText(savedZipCode);
						zipCodeEditText.setOnEditorActionListener(new CustomNextActionListener(position));
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.zip_code_edittext_label);
					}
					break;
				case 8: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						countryEditText = (EditText)rowView.findViewById(R.id.editText);
						countryEditText.setText(savedCountry);
						//THIS time also special care must be taken because this EditText must NOT have a Keyboard
						//You need to set the key listener to null and give it a focus behaviour that opens the country list
						countryEditText.setKeyListener(null);
						countryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() 
						{
							@Override
							public void onFocusChange(View view, boolean hasFocus) 
							{
								if(hasFocus)
								{
									//In case the keyboard is open right now, hide it
									((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
									//Open an AlertDialog that already contains the whole country list
									if(countryDialog == null)
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(EditUserInfo.this);
										builder.setTitle(getString(R.string.choose_your_country));
										builder.setItems(getResources().getStringArray(R.array.profile_country), new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog, int item) 
											{
												//When a country is chosen:
												//1- close the dialog
												//2- bring the keyboard back
												//3- put the chosen country in the countryEditText
												//4- focus on the Phone Number EditText
												dialog.cancel();
												((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(countryEditText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
												// The index picked is looked up in the same
												// profile_country array the dialog was built from.
												countryEditText.setText(getResources().getStringArray(R.array.profile_country)[item]);
												// Position 9 is the phone row; it is scrolled to, and
												// takes focus if the list has already built it.
												getListView().setSelection(9);
												if (phoneNumberEditText != null)
													phoneNumberEditText.requestFocus();
											}
										});
										countryDialog = builder.create();
									}
									//Just another security measure, don't allow countryDialog to open twice the second time you gain focus on this EditText
									if(!countryDialog.isShowing())
										countryDialog.show();
								}
							}
						});
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.country_edittext_label);
					}
					break;
				case 9: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_text_and_edittext, null);
						phoneNumberEditText = (EditText)rowView.findViewById(R.id.editText);
						phoneNumberEditText.setText(savedPhoneNumber);
						// The phone field gets no next-action listener because it is the last
						// field in the list.
						phoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
						//THIS time also special care must be taken because this EditText might be on the bottom of the screen
						//You need to set the "ime option" to EditorInfo.IME_ACTION_DONE, so that the "next button" becomes "done button" and the KeyBoard can close
						phoneNumberEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
						((TextView)rowView.findViewById(R.id.description)).setText(R.string.phone_number_edittext_label);
					}
					break;
				case 10: 
					if(rowView == null)
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						rowView = inflater.inflate(R.layout.element_green_button, null);
						Button done = (Button)rowView.findViewById(R.id.greenButton);
						if(!acceptingTransfer)
							done.setText(R.string.done);
						else
							done.setText(R.string.next_button);
						// The button calls the activity's onClick, which decides between saving,
						// validating or finishing.
						done.setOnClickListener(EditUserInfo.this);
					}
					break;
			}
			return rowView;
		}
		
		private class CustomNextActionListener implements TextView.OnEditorActionListener
		{
			int position;
			
			private CustomNextActionListener(int nextPosition)
			{
				position = nextPosition;
			}
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				//I am now listening for the IME_ACTION_NEXT event. If I get it, listview should automatically jump on the next element (position+1), and this better be the next Edittext
				if(actionId == EditorInfo.IME_ACTION_NEXT)
				{
					// Selecting the current row keeps it on screen so that focusSearch can find
					// the row below, which may not be laid out yet.
					getListView().setSelection(position);
					View nextFocus = getListView().focusSearch(View.FOCUS_DOWN);
					if(nextFocus != null)
						nextFocus.requestFocus();
				}
				// Returning false leaves the action unconsumed, so the default IME handling still
				// runs after the manual jump.
				return false;
			}
		}
	}
}
