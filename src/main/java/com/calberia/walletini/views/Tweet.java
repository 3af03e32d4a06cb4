/*
 * Lets the user compose and post a Twitter status. onCreate fills the editor, using the event
 * title when an order is named. A tap trims the text and starts an AsyncTask that calls Twitter4J
 * off the UI thread. The progress dialog is shared between the tap and the task's completion. On
 * failure the screen stays open with a toast, so the user can try again.
 */
package com.calberia.walletini.views;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.widget.WalletiniTextView;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Posts a tweet. With the "OrderID" extra the text starts as the default for the order's event,
 * without it as the default for the app; the user can edit it. Ends with RESULT_OK once posted.
 */
public class Tweet extends TrackedOrmLiteActivity implements View.OnClickListener {

	private EditText tweetEditText;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweet);

		tweetEditText = (EditText) findViewById(R.id.tweetEditText);
		WalletiniTextView title = (WalletiniTextView) findViewById(R.id.navigationTitle);
		String orderID = getIntent().getStringExtra("OrderID");
		if (orderID != null) {
			// The order must exist in the local database; its event title is HTML and is converted
			// to plain text for the tweet.
			Order order = getHelper().getOrderByID(orderID);
			title.setText(R.string.tweet_title);
			tweetEditText.setText(getString(R.string.tweet_default_text, Html.fromHtml(order.getPerformance().getEvent().getTitle()).toString()));
		} else {
			title.setText(R.string.tweet_walletini_title);
			tweetEditText.setText(R.string.tweet_walletini_text);
		}
		findViewById(R.id.tweetButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String text = tweetEditText.getText().toString().trim();
		// An empty text is not sent
		if (text.length() == 0)
			return;
		// Replaced on every send and dismissed in onPostExecute.
		dialog = ProgressDialog.show(this, null, getString(R.string.posting_tweet));
		new PostTweet().execute(text);
	}

	private class PostTweet extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... texts) {
			try {
				// Uses the Twitter4J singleton, which takes its setup from Twitter4J's global
				// configuration rather than from this screen.
				TwitterFactory.getSingleton().updateStatus(texts[0]);
				return true;
			} catch (TwitterException e) {
				WalletiniHelpers.logException(e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean posted) {
			// Runs on the UI thread after the background call has returned.
			dialog.dismiss();
			if (posted) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(Tweet.this, R.string.twitter_error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
