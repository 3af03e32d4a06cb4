/*
 * Guards the payout editor behind the account password. A tap compares the MD5 hex of the typed
 * text with the stored value. On a match it opens EditUserPaymentInfo and finishes, so Back skips
 * this lock screen.
 */
package com.calberia.walletini.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.widget.WalletiniTextView;

/**
 * Asks for the account password before the payout information can be edited. The hash of the
 * typed password is compared with the one the log-in stored under "Password".
 */
public class UnlockPayoutInformation extends TrackedActivity implements View.OnClickListener {

	private EditText passwordEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_payout_information);
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.payment_title);
		passwordEditText = (EditText) findViewById(R.id.passwordField);
		findViewById(R.id.unlockButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String password = passwordEditText.getText().toString();
		// Logout clears these preferences, so afterwards this is null and no typed password can
		// match.
		String storedPassword = getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("Password", null);
		if (password.length() == 0) {
			Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();
		} else if (WalletiniHelpers.md5(password).equals(storedPassword)) {
			Intent editPayout = new Intent(this, EditUserPaymentInfo.class);
			// False selects payout editing in that screen, not a transfer request.
			editPayout.putExtra("RequestingTransfer", false);
			startActivity(editPayout);
			finish();
		} else {
			Toast.makeText(this, "The password is not correct.", Toast.LENGTH_SHORT).show();
		}
	}
}
