/*
 * Drives the app's info, feedback, sharing and tweet screens under Robolectric and checks which
 * activity, chooser, dialog or toast each menu item, list row or button produces. Every check on a
 * started screen reads the shadow's queue of started intents, and each get call removes one entry,
 * so the order of clicks must match the order of reads. Application-level starts and
 * activity-level starts sit in separate queues, which is why two readers exist. The feedback and
 * tweet tests cover the same form logged out and then logged in, and compare the outcome with
 * string resources and with whether the screen is finishing.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calberia.walletini.R;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.widget.WalletiniListDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppHost {

	/**
	 * Takes the oldest queued start of this activity and returns its target class name; if nothing
	 * was started, getNextStartedActivity returns null and the chained call throws.
	 */
	private static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Reads the application's queue instead, for starts the tests expect to go through the
	 * application context rather than through the tab activity.
	 */
	private static String startedFromTheApplication() {
		return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Share actions are expected to be wrapped in a chooser, so this asserts the outer action
	 * before unwrapping the real intent from EXTRA_INTENT.
	 */
	private static Intent chosen(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Clicks a row of the list that a list dialog holds under R.id.list, then calls settle()
	 * before the caller inspects what the click started.
	 */
	private void pick(Dialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.list);
		shadowOf(list).performItemClick(position);
		settle();
	}

	/**
	 * Builds the menu the way the framework does, create and then prepare, so items shown or
	 * hidden in onPrepareOptionsMenu are reflected; a fresh RoboMenu on each call lets a menu
	 * built before login differ from one built after it.
	 */
	private static RoboMenu menu(Tab tab) {
		RoboMenu menu = new RoboMenu(tab);
		tab.onCreateOptionsMenu(menu);
		tab.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void optionsMenuOpensItsScreensAndDialogs() throws Exception {
		Tab tab = startApp();
		// Logged out, the import item is absent after preparing; after logIn, the same lookup must
		// return a real item, which is then selected.
		assertNull(menu(tab).findItem(R.id.importTickets));
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.info));
		assertEquals(Info.class.getName(), startedFromTheApplication());
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.tellAFriend));
		assertTrue(ShadowDialog.getLatestDialog() instanceof WalletiniListDialog);
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.rateWalletini));
		// The rate item opens a list dialog whose first row leads to the feedback screen, a start
		// queued on the tab itself.
		pick(ShadowDialog.getLatestDialog(), 0);
		assertEquals(SendFeedback.class.getName(), started(tab));

		logIn(tab, "ann@example.com", "secret1");
		tab.onOptionsItemSelected(menu(tab).findItem(R.id.importTickets));
		assertEquals(Import.class.getName(), startedFromTheApplication());
	}

	@Test
	public void infoRowsOpenFeedbackStorePagesAndMail() throws Exception {
		Info info = start(new Intent(app(), Info.class), null);
		ListView list = info.getListView();
		// Rows 0 to 5 and row 7 are exercised below; row 6 is counted but never clicked.
		assertEquals(8, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(SendFeedback.class.getName(), started(info));
		shadowOf(list).performItemClick(1);
		// Row 1 starts the store page for this package through its data URI.
		assertEquals("market://details?id=com.calberia.walletini", shadowOf(info).getNextStartedActivity().getDataString());
		shadowOf(list).performItemClick(2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WalletiniListDialog);
		// Rows 3, 4 and 5 open the same text screen with Page extras 0, 1 and 2; peek reads the
		// extra without removing the intent, so startNext can still launch it.
		for (int page = 0; page < 3; page++) {
			shadowOf(list).performItemClick(3 + page);
			assertEquals(page, shadowOf(info).peekNextStartedActivity().getIntExtra("Page", -1));
			TextActivity text = startNext(info);
			assertTrue(((TextView) text.findViewById(R.id.text)).getText().length() > 0);
			if (page == 0)
				assertTrue(((TextView) text.findViewById(R.id.text)).getText().toString().startsWith("Walletini version 1.0"));
		}
		shadowOf(list).performItemClick(7);
		Intent mail = chosen(info);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Walletini version: 1.0"));

		// checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
		// the store row must fall back to the missing-store toast.
		shadowOf(app()).checkActivities(true); // a device with no store
		shadowOf(list).performItemClick(1);
		assertEquals(app().getString(R.string.missing_play_store), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens a fresh feedback screen, sets the stars and the comment, submits with the red button
	 * and settles, then returns the screen so the caller can check its toast and its finishing
	 * state.
	 */
	private SendFeedback feedback(int stars, String comment) {
		SendFeedback screen = start(new Intent(app(), SendFeedback.class), null);
		((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(stars);
		((EditText) screen.findViewById(R.id.commentField)).setText(comment);
		screen.findViewById(R.id.redButton).performClick();
		settle();
		return screen;
	}

	private static String toast(Activity shownOn) {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedbackNeedsStarsAndCommentThenIsSent() throws Exception {
		// Each missing part gets its own toast: both missing, only the stars missing, then only
		// the comment missing.
		assertEquals(app().getString(R.string.toast_error_missing_stars_and_feedback), toast(feedback(0, "")));
		assertEquals(app().getString(R.string.toast_error_missing_stars), toast(feedback(0, "Nice")));
		assertEquals(app().getString(R.string.toast_error_missing_feedback), toast(feedback(4, "")));
		// Logged out, even a complete form ends with the error toast, and the screen stays open so
		// the user can retry.
		SendFeedback anonymous = feedback(4, "Nice");
		assertEquals(app().getString(R.string.feedback_error), toast(anonymous));
		assertFalse(anonymous.isFinishing());

		// After login the same flow succeeds, and only then does the screen finish.
		logIn(startApp(), "ann@example.com", "secret1");
		SendFeedback sent = feedback(5, "Great app");
		assertEquals(app().getString(R.string.feedback_sent), toast(sent));
		assertTrue(sent.isFinishing());
	}

	@Test
	public void tellAFriendOffersMailSmsAndTweet() throws Exception {
		Tab tab = startApp();
		// The dialog is built directly with the tab as context and listener, so its three rows can
		// be checked without going through the menu.
		WalletiniListDialog dialog = new WalletiniListDialog(tab, 0, tab);
		dialog.show();
		pick(dialog, 0);
		Intent mail = chosen(tab);
		assertEquals(app().getString(R.string.email_message_tell_a_friend), mail.getStringExtra(Intent.EXTRA_TEXT));
		pick(dialog, 1);
		assertEquals(app().getString(R.string.sms_text), shadowOf(tab).getNextStartedActivity().getStringExtra("sms_body"));
		pick(dialog, 2);
		// The tweet row starts for a result with request code 14; the test then runs the tweet
		// screen and passes its result back to the tab, which answers with the thanks toast.
		org.robolectric.shadows.ShadowActivity.IntentForResult tweet = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(14, tweet.requestCode);
		Tweet screen = start(tweet.intent, null);
		screen.findViewById(R.id.tweetButton).performClick();
		settle();
		returnResult(screen, tab);
		assertEquals(app().getString(R.string.tweet_posted_thanks), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tweetPostsTheEditedTextAndReportsBack() throws Exception {
		Wallet wallet = (Wallet) logIn(startApp(), "ann@example.com", "secret1");
		// Item 1 of the wallet adapter is an Order whose ID becomes the tweet's OrderID extra, so
		// the editor is prefilled with that order's event title.
		Order hamlet = (Order) wallet.getListAdapter().getItem(1);
		Tweet tweet = start(new Intent(app(), Tweet.class).putExtra("OrderID", hamlet.getOrderID()), null);
		EditText text = (EditText) tweet.findViewById(R.id.tweetEditText);
		assertTrue(text.getText().toString().contains("Hamlet"));

		// Text of only spaces counts as empty: the click must neither post nor finish the screen.
		text.setText("   ");
		tweet.findViewById(R.id.tweetButton).performClick();
		settle();
		assertFalse(tweet.isFinishing());

		// Real text posts, sets RESULT_OK and finishes; that result is what the tab turns into the
		// thanks toast.
		text.setText("Off to see Hamlet");
		tweet.findViewById(R.id.tweetButton).performClick();
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(tweet).getResultCode());
		assertTrue(tweet.isFinishing());

		// Without an OrderID extra the editor falls back to the app's generic tweet text.
		Tweet fromApp = start(new Intent(app(), Tweet.class), null);
		assertEquals(app().getString(R.string.tweet_walletini_text), ((EditText) fromApp.findViewById(R.id.tweetEditText)).getText().toString());
	}
}
