/*
 * Lets the user ask the server for a password reset by email. The field is prefilled from an
 * "Email" extra, and the send button or the keyboard Done action validates the address, starts the
 * request and shows a progress dialog. When WalletiniResultReceiver reports success, the email is
 * returned to the caller with RESULT_OK and the screen slides down; on error a dialog shows the
 * server's message.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.widget.WalletiniTextView;

public class ForgotPassword extends TrackedActivity implements View.OnClickListener, WalletiniResultReceiver.Receiver {
	
	//Instance variables
	private EditText emailEditText;
	private ProgressDialog dialog;
	/**
	 * Results are delivered on the thread that created its Handler, here the UI thread running
	 * onCreate.
	 */
	public WalletiniResultReceiver resultReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);

		// The screen slides up on entry; onBackPressed and a successful result slide it back down.
		overridePendingTransition(R.anim.slideup, R.anim.still);
		setContentView(R.layout.forgot_password);
		
		WalletiniTextView titleView = (WalletiniTextView)findViewById(R.id.navigationTitle);
		titleView.setText(getString(R.string.forgot_password_title));
		
		emailEditText = (EditText)findViewById(R.id.emailField);
		String email = getIntent().getStringExtra("Email");
		// Without the extra the field starts empty.
		if(email != null) emailEditText.setText(email);
		findViewById(R.id.sendPasswordButton).setOnClickListener(this);
		
		emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean done = false;
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					// onClick ignores the view it is given, so the Done key runs the same
					// validation and request as the send button.
					ForgotPassword.this.onClick(findViewById(R.id.loginButton));
					done = true;
				}
				return done;
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
        finish();
        overridePendingTransition(0, R.anim.slidedown);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first so it doesn't cover the progress dialog or the toast.
		imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
		
		// An invalid address makes no request and only shows a short toast.
		if(WalletiniHelpers.isValidEmail(emailEditText.getText().toString())) {
			String email = emailEditText.getText().toString();
			HTTPRequestsManager.getInstance().forgotPassword(email, resultReceiver);
			dialog = ProgressDialog.show(ForgotPassword.this, null, getString(R.string.requesting_password_change));
		} else {
			Toast.makeText(this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The progress dialog is dismissed before any outcome is handled.
		dialog.dismiss();
		switch (resultCode) {
			case WalletiniResultReceiver.REQUEST_STATUS_ERROR:
				// The ForceLogout flag from the result is passed on to the dialog helper.
				WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), ForgotPassword.this, null);
				break;
			case WalletiniResultReceiver.REQUEST_STATUS_FINISHED:
				Intent resultIntent = new Intent();
				// The entered email is handed back so the caller can fill it in.
				resultIntent.putExtra("Email", emailEditText.getText().toString());
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				overridePendingTransition(0, R.anim.slidedown);
				break;
			default:
				break;
		}
		
	}

}
