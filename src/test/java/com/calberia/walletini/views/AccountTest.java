/*
 * Robolectric tests of the account flows against the host's stub server: log-in and its validation
 * messages, registering and then logging in, password reset, log-out from the Me tab, a session
 * lost on the server and a session kept across a process restart. Each test drives the real
 * screens by typing into fields and clicking buttons. After clicks that start server work it calls
 * settle so the answer has arrived, then reads the result from toasts, dialogs, shared preferences
 * and Walletini.isLoggedIn.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {

	/**
	 * Short alias for the host's latestDialogMessage, the text of the newest dialog.
	 */
	private static String dialogMessage() {
		return latestDialogMessage();
	}

	/**
	 * Replaces the field's whole text, so typing into the same field twice leaves only the second
	 * value.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void logInShowsTheWalletOrders() throws Exception {
		Tab tab = startApp();
		Activity wallet = logIn(tab, "ann@example.com", "secret1");
		assertTrue(Walletini.isLoggedIn());
		assertEquals(View.GONE, wallet.findViewById(R.id.coachmarkView).getVisibility());
		assertEquals("u1", app().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("UserID", null));
		assertEquals(2, ((Wallet) wallet).getListAdapter().getCount());
	}

	@Test
	public void logInMistakesGiveTheirMessages() throws Exception {
		Login login = start(new Intent(app(), Login.class), null);
		// Each row holds an e-mail, a password and the name of the string resource whose text the
		// toast must show. The loop reads each toast right after its click, with no settle in
		// between.
		String[][] cases = { { "ann@example.com", "", "enter_password" }, { "ann@example.com", "abc", "short_password" },
				{ "ann", "secret1", "invalid_email_format" }, { "ann", "", "invalid_login_credentials" },
				{ "cara@example.com ", "secret3", "invalid_email_format" } };
		for (String[] c : cases) {
			type(login, R.id.emailField, c[0]);
			type(login, R.id.passwordField, c[1]);
			login.findViewById(R.id.loginButton).performClick();
			// getIdentifier turns a name such as "short_password" into its resource id, and
			// getString gives the text the toast is compared with.
			assertEquals(app().getString(app().getResources().getIdentifier(c[2], "string", app().getPackageName())), ShadowToast.getTextOfLatestToast());
		}
		type(login, R.id.emailField, "ann@example.com");
		type(login, R.id.passwordField, "wrong-password");
		login.findViewById(R.id.loginButton).performClick();
		// These credentials pass the local checks and reach the server, so settle runs before the
		// server's message is read from the dialog.
		settle();
		assertEquals("The e-mail address or the password is wrong.", dialogMessage());
		assertFalse(Walletini.isLoggedIn());
	}

	@Test
	public void registerThenLogIn() throws Exception {
		Tab tab = startApp();
		// The coachmark's register button opens Login, and Login opens Register; startNext follows
		// each started activity in turn.
		currentTab(tab).findViewById(R.id.coachmarkRegister).performClick();
		Login login = startNext(null);
		Register register = startNext(login);
		// Register does not trim the e-mail either: the padded address gets enter_valid_email
		// before the passwords are compared.
		type(register, R.id.emailField, " new@example.com ");
		type(register, R.id.passwordField, "pass1");
		register.findViewById(R.id.registerButton).performClick();
		assertEquals(app().getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
		type(register, R.id.emailField, "new@example.com");
		type(register, R.id.passwordField, "pass1");
		type(register, R.id.confirmPasswordField, "pass2");
		register.findViewById(R.id.registerButton).performClick();
		assertEquals(app().getString(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());
		type(register, R.id.confirmPasswordField, "pass1");
		register.findViewById(R.id.registerButton).performClick();
		settle();
		assertTrue(register.isFinishing());
		// returnResult hands Register's result to Login, which then holds the registered e-mail
		// and shows the did_register_dialog text.
		returnResult(register, login);
		assertEquals("new@example.com", ((EditText) login.findViewById(R.id.emailField)).getText().toString());
		assertEquals(app().getString(R.string.did_register_dialog), dialogMessage());

		type(login, R.id.passwordField, "pass1");
		login.findViewById(R.id.loginButton).performClick();
		settle();
		assertTrue(Walletini.isLoggedIn());

		// A second Register, started straight from an intent with the same address, gets the
		// server's duplicate-account message.
		Register again = start(new Intent(app(), Register.class), null);
		type(again, R.id.emailField, "new@example.com");
		type(again, R.id.passwordField, "pass1");
		type(again, R.id.confirmPasswordField, "pass1");
		again.findViewById(R.id.registerButton).performClick();
		settle();
		assertEquals("An account with the e-mail new@example.com already exists.", dialogMessage());
	}

	@Test
	public void forgotPassword() throws Exception {
		Login login = start(new Intent(app(), Login.class), null);
		type(login, R.id.emailField, "nobody@example.com");
		// The e-mail already typed on Login is carried over into ForgotPassword's field.
		login.findViewById(R.id.forgotPasswordButton).performClick();
		ForgotPassword forgot = startNext(login);
		assertEquals("nobody@example.com", ((EditText) forgot.findViewById(R.id.emailField)).getText().toString());
		forgot.findViewById(R.id.sendPasswordButton).performClick();
		settle();
		assertEquals("There is no account for nobody@example.com.", dialogMessage());
		type(forgot, R.id.emailField, "ann@example.com");
		forgot.findViewById(R.id.sendPasswordButton).performClick();
		settle();
		assertTrue(forgot.isFinishing());
		returnResult(forgot, login);
		assertEquals(app().getString(R.string.did_request_password_dialog), dialogMessage());
	}

	@Test
	public void logOutFromMeShowsTheCoachmarks() throws Exception {
		Tab tab = startApp();
		Activity wallet = logIn(tab, "ann@example.com", "secret1");
		tab.tabHost.setCurrentTabByTag("tab_me");
		Me me = (Me) currentTab(tab);
		ListView list = me.getListView();
		// getView builds row 5 of the Me list, the log-out row, so that its red button can be
		// clicked.
		View logoutRow = list.getAdapter().getView(5, null, list);
		logoutRow.findViewById(R.id.redButton).performClick();
		settle();
		assertFalse(Walletini.isLoggedIn());
		// Logging out also removes the stored AuthToken, not just the in-memory state.
		assertNull(app().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("AuthToken", null));
		assertEquals(View.VISIBLE, me.findViewById(R.id.coachmarkView).getVisibility());
		// The earlier Wallet screen shows its coachmark again too, and the tab host goes back to
		// the wallet tab.
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.coachmarkView).getVisibility());
		assertEquals("tab_wallet", tab.tabHost.getCurrentTabTag());
	}

	@Test
	public void forceLogoutAnswerLogsOutAfterOk() throws Exception {
		Tab tab = startApp();
		Wallet wallet = (Wallet) logIn(tab, "ann@example.com", "secret1");
		// With the session gone, the next request, made from the past-events tab, gets the
		// expired-session answer.
		server.reset(); // the server forgets the session
		wallet.findViewById(R.id.pastEventsTab).performClick();
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your session has expired. Please log in again.", dialogMessage());
		// The user is still logged in while the dialog is open; the log-out happens only once OK
		// is pressed.
		assertTrue(Walletini.isLoggedIn());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(Walletini.isLoggedIn());
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.coachmarkView).getVisibility());
	}

	@Test
	public void sessionLastsAcrossStarts() throws Exception {
		logIn(startApp(), "ann@example.com", "secret1");
		// After the restart the session comes back from stored data, so the wallet lists the
		// user's two orders without a new log-in.
		restartProcess();
		Tab tab = startApp();
		assertTrue(Walletini.isLoggedIn());
		Wallet wallet = (Wallet) currentTab(tab);
		assertEquals(View.GONE, wallet.findViewById(R.id.coachmarkView).getVisibility());
		assertEquals(2, wallet.getListAdapter().getCount());
	}
}
