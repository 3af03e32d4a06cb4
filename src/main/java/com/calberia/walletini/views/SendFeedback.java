/*
 * Sends a star rating and a comment to the server through the shared HTTP request manager,
 * together with the device model, the Android release and the app version. A progress dialog shows
 * until the result receiver answers. On success a toast confirms and the screen closes; on failure
 * a toast reports the error and the form stays open for another try. onResume reattaches the
 * receiver, handles any pending result it reports, and then clears that result.
 */
package com.calberia.walletini.views;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;

public class SendFeedback extends TrackedActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener
{
	private RatingBar ratingBar;
	private ProgressDialog dialog;
	private WalletiniResultReceiver resultReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.send_feedback);
		
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		
		((TextView) findViewById(R.id.navigationTitle)).setText(R.string.send_us_a_feedback);
		
		((Button) findViewById(R.id.redButton)).setOnClickListener(this);
		
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		// A step of 1 with a maximum of 5 keeps ratings whole from 0 to 5, so the int cast in
		// onClick loses nothing.
		ratingBar.setStepSize(1);
		ratingBar.setMax(5);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Register to this receiver so results of service calls are delivered to this activity
		resultReceiver.setReceiver(this);
		
		// Check if the activity was woken up as a result of a service call
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE)
		{
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			// Reset after handling so the same result is not processed again on the next resume.
			resultReceiver.resetPendingResult();
		}
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		handleResult(resultCode, resultData);
	}
	
	private void handleResult(int resultCode, Bundle resultData)
	{
		// Closed before either branch so the spinner goes away on both success and failure.
		dialog.cancel();
		
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED)
		{
			Toast.makeText(this, R.string.feedback_sent, Toast.LENGTH_LONG).show();
			finish();
		}
		else
			Toast.makeText(this, R.string.feedback_error, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.redButton) // Send button
		{
			int rating = (int) ratingBar.getRating();
			String message = ((EditText) findViewById(R.id.commentField)).getText().toString();
			
			// Both fields are required. When one is missing, the branches below choose a toast
			// naming exactly what is missing: stars, feedback or both.
			if (rating != 0 && message.length() > 0)
			{
				// Gather information about the app and device to attach it to the feedback (not to be entered by the user)
				
				// Device
				String deviceDescription = new StringBuilder(String.valueOf(Build.MODEL)).append(" (Android ").append(Build.VERSION.RELEASE).append(")").toString();
				
				// App version
				String versionNumber = "unkown";
				
				// If the package lookup throws, the placeholder version string is sent instead.
				try
				{
					versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				}
				catch (Exception e)
				{
				}
				
				// The dialog is assigned before the request is made, so handleResult has a dialog
				// to cancel.
				dialog = ProgressDialog.show(this, null, getString(R.string.sending_feedback));
				HTTPRequestsManager.getInstance().sendFeedback(
					rating,
					message,
					versionNumber,
					deviceDescription,
					resultReceiver
				);
			}
			else if (rating == 0 && message.length() == 0)
			{
				Toast.makeText(this, R.string.toast_error_missing_stars_and_feedback, Toast.LENGTH_LONG).show();
			}
			else if (rating == 0)
			{
				Toast.makeText(this, R.string.toast_error_missing_stars, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.toast_error_missing_feedback, Toast.LENGTH_LONG).show();
			}
		}
	}
}
