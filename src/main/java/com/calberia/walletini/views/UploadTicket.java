/*
 * Drives one ticket upload from the file that opened the screen. upload turns the intent's Uri
 * into a file and asks HTTPRequestsManager for an APICall. The call is kept so cancel can stop it.
 * Results arrive through a WalletiniResultReceiver that is detached while paused and replayed on
 * resume. handleResult clears the call, then opens ConfirmImport, shows a closing dialog, or
 * switches to the error state, where retry calls upload again.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.APICall;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.widget.WalletiniTextView;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Uploads the ticket file the app was opened with (the intent's data). On success ConfirmImport
 * shows the parsed data; a file the server cannot read is imported by hand; an error offers a
 * retry, and cancel stops the upload.
 */
public class UploadTicket extends TrackedActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener {

	private WalletiniResultReceiver resultReceiver;
	/**
	 * Non-null only while an upload is running; handleResult clears it, so cancel after a result
	 * only closes the screen.
	 */
	private APICall call;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		setContentView(R.layout.upload_ticket);
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.upload_ticket_title);
		findViewById(R.id.retryButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
		// The upload begins as soon as the screen is created.
		upload();
	}

	@Override
	public void onResume() {
		super.onResume();
		resultReceiver.setReceiver(this);
		// A result that arrived while paused is handled once here
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}

	@Override
	public void onPause() {
		resultReceiver.setReceiver(null);
		super.onPause();
	}

	private void upload() {
		findViewById(R.id.progressIndicator).setVisibility(View.VISIBLE);
		findViewById(R.id.retryButton).setVisibility(View.GONE);
		((TextView) findViewById(R.id.operationText)).setText(R.string.ticket_upload_in_progress);
		// A null call means no request was started, so the error state with retry is shown at
		// once.
		call = HTTPRequestsManager.getInstance().uploadTicket(fileForUri(getIntent().getData()), resultReceiver);
		if (call == null)
			showError(getString(R.string.ticket_upload_error));
	}

	/**
	 * A file: Uri is used as it is; any other Uri is copied through the ContentResolver.
	 */
	private File fileForUri(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return new File(uri.getPath());
		try {
			// Always the same name in the cache directory, so each copy overwrites the one before.
			File file = new File(getCacheDir(), "uploaded_ticket");
			InputStream in = getContentResolver().openInputStream(uri);
			FileUtils.copyInputStreamToFile(in, file);
			return file;
		} catch (Exception e) {
			// Any failure to open or copy the content is logged and gives null.
			WalletiniHelpers.logException(e);
			return null;
		}
	}

	private void showError(String message) {
		findViewById(R.id.progressIndicator).setVisibility(View.GONE);
		findViewById(R.id.retryButton).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.operationText)).setText(message);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}

	private void handleResult(int resultCode, Bundle resultData) {
		// Cleared first, so a later cancel tap does not try to cancel a call that has already
		// finished.
		call = null;
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		};
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED) {
			// A successful result carries its data in the nested activityData bundle; a missing
			// ManualImport reads false, which leads to ConfirmImport.
			Bundle data = resultData.getBundle("activityData");
			if (data.getBoolean("ManualImport")) {
				WalletiniHelpers.openDialog(null, "This ticket could not be read automatically. It will be imported by hand and appear in your Wallet.", false, this, close);
			} else {
				Intent confirmImport = new Intent(this, ConfirmImport.class);
				confirmImport.putExtra("ParsedData", data.getString("ParsedData"));
				// ConfirmImport is started before this screen finishes, and RESULT_OK tells the
				// caller the upload succeeded.
				startActivity(confirmImport);
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if (resultData.getBoolean("ForceLogout")) {
			// A forced logout logs out when Ok is pressed and then closes the screen; other errors
			// keep it open with retry.
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), true, this, close);
		} else {
			// The server's error text is added on a new line below the generic message.
			showError(getString(R.string.ticket_upload_error) + "\n" + resultData.getString("Error"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retryButton:
			upload();
			break;
		case R.id.cancelButton:
			// Stops a running upload before closing; with no call in progress it only closes,
			// reporting RESULT_CANCELED.
			if (call != null)
				call.cancel(true);
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}
}
