/*
 * Collects an email, a password and its confirmation, and checks them locally. It then sends a
 * registration request through the shared HTTP request manager and waits on a result receiver
 * bound to this activity. A progress dialog stays up while the request runs. onReceiveResult
 * dismisses the dialog and either returns the registered email to the caller or opens an error
 * dialog. Every exit path, including back, finishes with a result code the caller can tell apart.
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

public class Register extends TrackedActivity implements View.OnClickListener, WalletiniResultReceiver.Receiver
{
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;

	private ProgressDialog dialog;
	public WalletiniResultReceiver resultReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A Handler built with no arguments binds to the looper of the thread running onCreate,
		// which is the main thread.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);

		// Show fade in animation unless a slide transition was requested
		Bundle extras = getIntent().getExtras();
		// Fade-in is the default. A caller passing slideTransition as true keeps its own
		// transition, and a missing extras bundle counts as no request.
		if (extras == null || !extras.getBoolean("slideTransition"))
			overridePendingTransition(R.anim.fadein, R.anim.still);

		setContentView(R.layout.register);

		emailEditText = (EditText) findViewById(R.id.emailField);
		passwordEditText = (EditText) findViewById(R.id.passwordField);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordField);

		findViewById(R.id.registerButton).setOnClickListener(this);
		findViewById(R.id.loginButton).setOnClickListener(this);
		findViewById(R.id.registerLaterButton).setOnClickListener(this);

		// Also register on "Done" action of keyboard
		confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// Pressing Done on the last field behaves exactly like tapping Register,
					// including validation and hiding the keyboard.
					onClick(findViewById(R.id.registerButton));
					handled = true;
				}

				return handled;
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Finishes without calling setResult, so the caller receives RESULT_CANCELED, the same as
		// register later.
		finish();

		// The fade-out is applied only when this activity is not embedded in a parent activity.
		if (getParent() == null)
			overridePendingTransition(R.anim.still, R.anim.fadeout);
	}

	@Override
	public void onClick(View v)
	{
		// Hide keyboard for any click in the activity
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the password field's window token; all fields share this window, so the keyboard
		// closes whichever field had focus.
		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

		switch (v.getId())
		{
			case R.id.loginButton: // Go to login
				// Result codes: RESULT_FIRST_USER means go to login, RESULT_CANCELED means register
				// later, and RESULT_OK with the email means registration succeeded.
				setResult(RESULT_FIRST_USER);
				finish();
				break;
			case R.id.registerButton: // Register with Walletini
				// User clicks register with Walletini. Check the credentials. If validate, send register request to server
				String enteredEmail = emailEditText.getText().toString();
				String enteredPassword = passwordEditText.getText().toString();
				String confirmEnteredPassword = confirmPasswordEditText.getText().toString();

				// The checks run in order and stop at the first failure: email format, then
				// password rules, then the confirmation match. Only the invalid-password toast
				// uses the long duration.
				if (!WalletiniHelpers.isValidEmail(enteredEmail))
				{
					Toast.makeText(this, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
				}
				else if (!WalletiniHelpers.isValidPassword(enteredPassword))
				{
					Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_LONG).show();
				}
				else if (!enteredPassword.equals(confirmEnteredPassword))
				{
					Toast.makeText(this, R.string.passwords_dont_match, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Call HTTPRequestsManager to register and show loading dialog
					String email = emailEditText.getText().toString();
					String password = passwordEditText.getText().toString();

					HTTPRequestsManager.getInstance().register(email, password, resultReceiver);
					// Kept in a field so onReceiveResult can dismiss it when the server answers.
					dialog = ProgressDialog.show(this, null, getString(R.string.registering));
				}

				break;
			case R.id.registerLaterButton:
				setResult(RESULT_CANCELED);
				finish();

				// Apply the fade out animation for the transition
				overridePendingTransition(R.anim.still, R.anim.fadeout);

				break;
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		// Dismissed first so the dialog closes whatever the outcome.
		dialog.dismiss();
		
		// Result codes other than finished and error are ignored, leaving the form open.
		switch (resultCode)
		{
			case WalletiniResultReceiver.REQUEST_STATUS_FINISHED:
				// Registration succeeded, return the registered email to the caller
				Intent resultIntent = new Intent();
				// The email is read again from the field, so the caller gets whatever the field
				// holds now.
				resultIntent.putExtra("registeredEmail", emailEditText.getText().toString());
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			case WalletiniResultReceiver.REQUEST_STATUS_ERROR:
				WalletiniHelpers.openDialog(
					getString(R.string.oops),
					resultData.getString("Error"),
					resultData.getBoolean("ForceLogout"),
					this,
					null
				);
				break;
		}
	}
}
