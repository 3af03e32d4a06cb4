/*
 * Signs the user in with email and password, and offers routes to registration, password recovery
 * and skipping. onClick checks the input and hands the login to HTTPRequestsManager with
 * resultReceiver, whose results reach onReceiveResult through a Handler; a progress dialog covers
 * the request. Registration and forgot-password screens are started for results under request
 * codes 13 and 12, and onActivityResult copies the email they return into the form. A register
 * extra opens registration at once.
 */
package com.calberia.walletini.views;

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

public class Login extends TrackedActivity implements View.OnClickListener, WalletiniResultReceiver.Receiver{

	private EditText emailEditText;
	private EditText passwordEditText;

	private ProgressDialog dialog;

	/**
	 * Passed with every login request; results come back to onReceiveResult because this activity
	 * is set as its receiver.
	 */
	public WalletiniResultReceiver resultReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The Handler is created on the main thread, so results are delivered on that thread and
		// may update the views.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);

		Bundle extras = this.getIntent().getExtras();

		if(extras != null)
		{
			boolean shouldOpenRegister = extras.getBoolean("register");
			if(shouldOpenRegister)
			{
				Intent intent = new Intent(Login.this, Register.class);
				// Registration starts before setContentView, but the login form is still built
				// underneath and is shown when registration returns.
				startActivityForResult(intent, 13);				
			}
		}

		overridePendingTransition(R.anim.fadein, R.anim.still);

		setContentView(R.layout.login);

		emailEditText = (EditText) findViewById(R.id.emailField);
		passwordEditText = (EditText) findViewById(R.id.passwordField);

		View loginButton = findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);

		View registerButton = findViewById(R.id.registerButton);
		registerButton.setOnClickListener(this);

		View registerLaterButton = findViewById(R.id.loginLaterButton);
		registerLaterButton.setOnClickListener(this);

		View forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
		forgotPasswordButton.setOnClickListener(this);

		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {

					// Pressing done on the password field takes the same path as tapping the login
					// button.
					onClick(findViewById(R.id.loginButton));
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.still, R.anim.fadeout);
	}

	public void onClick(View v) {

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden for every button, before the switch.
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

		switch (v.getId()) {

		case R.id.loginButton:

			int passwordSize = passwordEditText.getText().length();

			String enteredEmail = emailEditText.getText().toString();

			// Login is sent only with a valid email and a password of at least five characters. A
			// valid email with a 4-character password gets the short-password toast, with none it
			// asks for a password, and an invalid email with a short password gets the general
			// credentials message.
			if(WalletiniHelpers.isValidEmail(enteredEmail) && passwordSize > 4) {

				String email = emailEditText.getText().toString();
				String pw = passwordEditText.getText().toString();

				HTTPRequestsManager.getInstance().login(email, pw, resultReceiver);
				// The dialog is shown after the request is handed off and is dismissed in
				// onReceiveResult on either outcome.
				dialog = ProgressDialog.show(this, null, getString(R.string.logging_in));

			} else if(WalletiniHelpers.isValidEmail(enteredEmail) && passwordSize <= 4) {

				if(passwordSize == 0) {

					Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();

				} else {

					Toast.makeText(this, R.string.short_password, Toast.LENGTH_SHORT).show();	
				}
			} else if(!WalletiniHelpers.isValidEmail(enteredEmail) && passwordSize > 4) {

				Toast.makeText(this, R.string.invalid_email_format, Toast.LENGTH_SHORT).show();

			} else {

				Toast.makeText(this, R.string.invalid_login_credentials, Toast.LENGTH_SHORT).show();

			}
			break;
		case R.id.registerButton:
			Intent intent = new Intent(Login.this, Register.class);
			intent.putExtra("slideTransition", true);
			startActivityForResult(intent, 13);
			break;
		case R.id.forgotPasswordButton:
			Intent passwordIntent = new Intent(Login.this, ForgotPassword.class);
			String typedEmail = emailEditText.getText().toString();
			passwordIntent.putExtra("Email", typedEmail);
			// The typed email goes to the recovery screen; on success that screen returns an Email
			// extra, handled under code 12.
			startActivityForResult(passwordIntent, 12);
			break;
		case R.id.loginLaterButton:
			finish();
			overridePendingTransition(R.anim.still, R.anim.fadeout);
			break;
		}
	}

	public void onReceiveResult(int resultCode, Bundle resultData) {

		switch (resultCode) {

		// Failure
		case WalletiniResultReceiver.REQUEST_STATUS_ERROR:

			dialog.dismiss();
			// The error text and the ForceLogout flag from the result bundle are passed to the
			// shared dialog helper.
			WalletiniHelpers.openDialog("", resultData.getString("Error"), resultData.getBoolean("ForceLogout"), Login.this, null);
			break;

		// Login Succeeded
		case WalletiniResultReceiver.REQUEST_STATUS_FINISHED:

			dialog.dismiss();
			finish();
			overridePendingTransition(R.anim.still, R.anim.fadeout);
			break;

		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
		// Request Forgot Password
		case 12:

			if(resultCode == RESULT_OK) {

				emailEditText.setText(data.getStringExtra("Email"));
				WalletiniHelpers.openDialog(null, getString(R.string.did_request_password_dialog), false, this, null);
			}
			break;

			// Request Register
		case 13:

			if(resultCode == RESULT_OK) {

				// Fills in the email returned by registration and focuses the password field, so
				// only the password is left to type.
				emailEditText.setText(data.getStringExtra("registeredEmail"));
				passwordEditText.requestFocus();
				WalletiniHelpers.openDialog(null, getString(R.string.did_register_dialog), false, this, null);

			} else {

				// When registration ends without success, the login form stays and only the
				// closing transition is set.
				overridePendingTransition(R.anim.still, R.anim.fadeout);
			}
			break;

		default:
			break;
		}
	}
}
