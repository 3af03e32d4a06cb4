/*
 * Tests the transfers list and the wizard that sends tickets step by step: select tickets,
 * recipient, payment, bank details, confirm. sendAsAnn creates a transfer directly through the API
 * and returns the server's TransferID; it is static and package-visible so the detail tests reuse
 * it. The wizard tests move from each step to the next through next(…, 3), check each validation
 * toast before entering valid input, and end by reading the server's pending transfers. The
 * tall-screen qualifier keeps every row visible so shown() can find it, while one test overrides
 * it with a short screen to cover rows built only after scrolling.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calberia.walletini.R;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/** A tall screen, so that each wizard step shows all its rows at once, as a user scrolls to them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TransfersTest extends AppHost {

	/**
	 * Set by transfers() and kept so a test can later feed notifications to the tab or switch its
	 * tabs.
	 */
	private Tab tab;

	/**
	 * Index 2 is the Transfers tab; the cast fails if the tab order changes.
	 */
	private Transfers transfers(String email, String password) throws Exception {
		tab = startApp();
		logIn(tab, email, password);
		tab.switchTab(2);
		return (Transfers) currentTab(tab);
	}

	/**
	 * Transfers ticket k3 of order o2 to the second test user; a payment of 0 makes it free, while
	 * another amount asks that much in dollars, 50 showing as 50.00.
	 */
	static String sendAsAnn(double payment) {
		JsonObject answer = api("ann@example.com", "secret1", "requestTransfer", "o2", new String[] { "k3" }, "bob@example.com", payment);
		return answer.getAsJsonObject("Transfer").get("TransferID").getAsString();
	}

	@Test
	public void loggedOutCoachmarkAndEmptyTabsExplainTransfers() throws Exception {
		// Logged out, the coachmark is shown; after login as a user with no transfers it is
		// hidden, and the empty view explains each sub-tab.
		tab = startApp();
		tab.switchTab(2);
		Transfers transfers = (Transfers) currentTab(tab);
		assertEquals(View.VISIBLE, transfers.findViewById(R.id.coachmarkView).getVisibility());

		transfers = transfers("dan@example.com", "secret4");
		assertEquals(View.GONE, transfers.findViewById(R.id.coachmarkView).getVisibility());
		assertEquals(app().getString(R.string.no_incoming_transfers_title), text(transfers.getListView().getEmptyView(), R.id.noResultsTitle));
		transfers.findViewById(R.id.completedTransfersTab).performClick();
		settle();
		assertEquals(app().getString(R.string.no_completed_transfers_title), text(transfers.getListView().getEmptyView(), R.id.noResultsTitle));
		// The red button of the empty view opens a custom dialog.
		transfers.getListView().getEmptyView().findViewById(R.id.redButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WalletiniCustomDialog);
	}

	@Test
	public void incomingTransferIsListedAndAnnounced() throws Exception {
		sendAsAnn(0);
		Transfers transfers = transfers("bob@example.com", "secret2");
		// Logging in with a pending incoming transfer raises an announcement dialog.
		assertEquals("You have a new incoming transfer!", latestDialogMessage());
		View incoming = row(transfers.getListView(), 1);
		assertEquals("Hamlet", text(incoming, R.id.performanceTitle));
		assertEquals("Paramount Theatre", text(incoming, R.id.performanceLabel2));
		assertEquals("From: Ann Lee", text(incoming, R.id.performanceLabel4));
		// The row reads event, venue, sender and the number of pending tickets.
		assertEquals("1 pending ticket", text(incoming, R.id.performanceLabel5));
	}

	@Test
	public void acceptedOutgoingTransferIsReportedAndCompleted() throws Exception {
		String transferId = sendAsAnn(0);
		Transfers transfers = transfers("ann@example.com", "secret1");
		transfers.findViewById(R.id.outgoingTransfersTab).performClick();
		settle();
		assertEquals("To: Bob Stone", text(row(transfers.getListView(), 1), R.id.performanceLabel4));

		// The recipient accepts through the API, and a notification with direction o is what makes
		// the sender's screen report it.
		api("bob@example.com", "secret2", "acceptTransfer", transferId, null, null, null, null);
		tab.onNewIntent(new Intent().putExtra("notification", "1").putExtra("transfer", "{\"direction\":\"o\"}"));
		settle();
		assertEquals("Your transfer for event 'Hamlet' has been accepted by Bob Stone.\n", latestDialogMessage());
		tab.switchTab(3);
		Wallet wallet = (Wallet) currentTab(tab);
		assertEquals("2   Tickets", text(row(wallet.getListView(), 2), R.id.orderLabel4)); // Hamlet kept 2 of 3
		tab.switchTab(2);
		// Back on Transfers the outgoing list is empty, and the transfer now appears among the
		// completed ones with its one ticket.
		assertEquals(0, transfers.getListAdapter().getCount());
		transfers.findViewById(R.id.completedTransfersTab).performClick();
		settle();
		assertEquals("To: Bob Stone", text(row(transfers.getListView(), 1), R.id.performanceLabel4));
		assertEquals("1 ticket", text(row(transfers.getListView(), 1), R.id.performanceLabel5));
	}

	/**
	 * Clicks through ListView.performItemClick with the visible row view, so the item-click
	 * listener receives a real view; the id passed is 0.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(shown(list, position), position, 0);
	}

	/** Opens the Hamlet order's transfer wizard and chooses its first mobile ticket. */
	private TransferSelectTickets selectTickets(Wallet wallet) {
		// Order row 2 and then detail row 3 lead to the transfer wizard for that order.
		wallet.findViewById(R.id.upcomingEventsTab).performClick();
		shadowOf(wallet.getListView()).performItemClick(2);
		OrderDetail detail = startNext(wallet);
		shadowOf(detail.getListView()).performItemClick(3);
		TransferSelectTickets select = next(detail, 3);
		ListView list = select.getListView();
		select.findViewById(R.id.greenButton).performClick();
		// Continuing with nothing selected is refused with a toast.
		assertEquals(app().getString(R.string.error_select_tickets_toast), ShadowToast.getTextOfLatestToast());
		// The title of a row built anew through the adapter must match the one on screen.
		assertEquals(text(shown(list, 3), R.id.rowTitle), text(row(list, 3), R.id.rowTitle)); // a row built again
		tap(list, 5); // the will-call ticket cannot be chosen
		tap(list, 3);
		select.findViewById(R.id.greenButton).performClick();
		return select;
	}

	/**
	 * The recipient step refuses a bare name, then accepts a full email and moves on to payment.
	 */
	private TransferPaymentInfo toBob(TransferSelectTickets select) {
		TransferToWho who = next(select, 3);
		EditText email = (EditText) who.findViewById(R.id.emailField);
		email.setText("bob");
		who.findViewById(R.id.greenButton).performClick();
		assertEquals(app().getString(R.string.error_enter_valid_email), ShadowToast.getTextOfLatestToast());
		email.setText("bob@example.com");
		who.findViewById(R.id.greenButton).performClick();
		return next(who, 3);
	}

	@Test
	public void paidTransferIsSentThroughTheWizard() throws Exception {
		Wallet wallet = (Wallet) logIn(startApp(), "ann@example.com", "secret1");
		TransferSelectTickets select = selectTickets(wallet);
		TransferPaymentInfo payment = toBob(select);
		payment.findViewById(R.id.radioBoxPaid).performClick();
		EditText price = (EditText) payment.findViewById(R.id.editPrice);
		price.setText("");
		payment.findViewById(R.id.greenButton).performClick();
		assertEquals(app().getString(R.string.error_select_amount_toast), ShadowToast.getTextOfLatestToast());
		// Typed digits are read as cents: 2500 shows as 25.00, and the server later records 25.0
		// as the Payback.
		price.setText("2500");
		assertEquals("$25.00", price.getText().toString());
		payment.findViewById(R.id.greenButton).performClick();

		EditUserPaymentInfo bank = next(payment, 3);
		ListView form = bank.getListView();
		// An empty bank form is refused before the three fields are filled.
		bank.findViewById(R.id.greenButton).performClick();
		assertEquals(app().getString(R.string.incompleted_payment_info), ShadowToast.getTextOfLatestToast());
		((EditText) shown(form, 1).findViewById(R.id.editText)).setText("Ann Lee");
		((EditText) shown(form, 2).findViewById(R.id.editText)).setText("123456789");
		((EditText) shown(form, 3).findViewById(R.id.editText)).setText("021000021");
		bank.findViewById(R.id.greenButton).performClick();
		settle();

		TransferConfirm confirm = next(bank, 3);
		// Row 5 of the confirm step repeats the price.
		assertEquals("$25.00", text(shown(confirm.getListView(), 5), R.id.rightText));
		confirm.findViewById(R.id.greenButton).performClick();
		yes();
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		JsonObject sent = api("bob@example.com", "secret2", "getPendingTransfers", true).getAsJsonArray("Transfers").get(0).getAsJsonObject();
		assertEquals(25.0, sent.get("Payback").getAsDouble(), 0.001);
		assertEquals("k3", sent.getAsJsonArray("Tickets").get(0).getAsJsonObject().get("TicketID").getAsString());
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void recipientIsTypedOnAShortScreen() throws Exception {
		logIn(startApp(), "ann@example.com", "secret1");
		Bundle transfer = new Bundle();
		transfer.putString("OrderID", "o2");
		TransferToWho who = start(new Intent(app(), TransferToWho.class).putExtra("Transfer", transfer), null);
		ListView list = who.getListView();
		list.setSelection(2); // the contacts were loaded before the email row was built
		settle();
		((EditText) shown(list, 2).findViewById(R.id.emailField)).setText("bob@example.com");
		list.setSelection(3);
		settle();
		shown(list, 3).findViewById(R.id.greenButton).performClick();
		// Continuing starts the payment step for a result.
		assertEquals(TransferPaymentInfo.class.getName(), shadowOf(who).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void freeTransferIsConfirmedOrTheWizardCancelled() throws Exception {
		Wallet wallet = (Wallet) logIn(startApp(), "ann@example.com", "secret1");
		wallet.findViewById(R.id.upcomingEventsTab).performClick();
		shadowOf(wallet.getListView()).performItemClick(2);
		OrderDetail detail = startNext(wallet);
		shadowOf(detail.getListView()).performItemClick(3);
		TransferSelectTickets select = next(detail, 3);
		tap(select.getListView(), 3);
		select.findViewById(R.id.greenButton).performClick();
		TransferPaymentInfo payment = toBob(select);
		// Leaving the payment step as it is sends a free transfer.
		payment.findViewById(R.id.greenButton).performClick();
		TransferConfirm confirm = next(payment, 3);
		// The text of confirm row 3 must be the same whether read from the screen or built anew.
		assertEquals(text(shown(confirm.getListView(), 3), R.id.text), text(row(confirm.getListView(), 3), R.id.text));
		// The red button cancels the wizard: RESULT_FIRST_USER, passed back to the payment step,
		// makes that step finish as well.
		confirm.findViewById(R.id.redButton).performClick();
		yes();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(confirm).getResultCode());
		returnResult(confirm, payment);
		assertTrue(payment.isFinishing());

		// Relaunching the same intent shows the confirm step again; this time confirming returns
		// to the order detail, which shows the confirmation message.
		TransferConfirm again = start(confirm.getIntent(), null);
		again.findViewById(R.id.greenButton).performClick();
		yes();
		returnResult(again, detail);
		assertEquals(app().getString(R.string.transfer_confirmed), latestDialogMessage());
	}
}
