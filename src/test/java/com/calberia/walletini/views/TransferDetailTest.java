/*
 * Walks a recipient or a sender through the detail screen of a single transfer and the accept
 * paths it leads to: free, paid with profile and card, and will-call. Most tests create the
 * transfer through the API, log in through the UI and open it from one of the Transfers sub-tabs.
 * Accepting, refusing or cancelling ends the screen with result code 100, and returnResult hands
 * it back up the chain of screens so the list, wallet and server state can be checked. The tab and
 * transfers fields carry the opened screens from openFirst to the tests that later return results
 * to them.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.calberia.walletini.R;
import com.googlecode.android.widgets.DateSlider.MonthYearDateSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/** A tall screen, so that each screen shows all its rows at once, as a user scrolls to them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TransferDetailTest extends AppHost {

	/**
	 * Set by openFirst and read afterwards by tests that pass results back to the list or inspect
	 * the current tab.
	 */
	private Tab tab;
	private Transfers transfers;

	/** Logs in, opens the Transfers tab, optionally another of its tabs, and the first transfer there. */
	private TransferDetail openFirst(String email, String password, int listTab) throws Exception {
		tab = startApp();
		logIn(tab, email, password);
		tab.switchTab(2);
		transfers = (Transfers) currentTab(tab);
		// listTab is the view id of one of the Transfers sub-tabs and decides which list the first
		// transfer is taken from.
		transfers.findViewById(listTab).performClick();
		settle();
		shadowOf(transfers.getListView()).performItemClick(1);
		return next(transfers, 6);
	}

	@Test
	public void freeTransferIsAcceptedIntoTheWallet() throws Exception {
		// A free transfer of one ticket from the first test user to the second, who is the one to
		// accept it.
		TransfersTest.sendAsAnn(0);
		TransferDetail detail = openFirst("bob@example.com", "secret2", R.id.incomingTransfersTab);
		ListView rows = detail.getListView();
		assertEquals("Hamlet", text(shown(rows, 0), R.id.performanceTitle));
		assertEquals(app().getString(R.string.transfer_from_title), text(shown(rows, 1), R.id.operationText));
		assertEquals("Ann Lee", text(shown(rows, 1), R.id.usersName));
		assertEquals(app().getString(R.string.received_free_transfer), text(shown(rows, 2), R.id.paymentInfo));
		assertEquals("Balcony Row C Seat 5", text(shown(rows, 3), R.id.rowTitle));
		detail.findViewById(R.id.greenButton).performClick();
		yes();
		// 100 is the result code every accepting, refusing or cancelling screen here is expected
		// to end with.
		assertEquals(100, shadowOf(detail).getResultCode());

		// Handing the result to the list brings up the accepted message and switches to the wallet
		// tab.
		returnResult(detail, transfers);
		assertEquals(app().getString(R.string.transfer_accepted), latestDialogMessage());
		assertEquals("tab_wallet", shadowOf(tab.tabHost).getCurrentTabSpec().getTag());
		Wallet wallet = (Wallet) currentTab(tab);
		assertEquals(2, wallet.getListAdapter().getCount()); // Bob's own order and Hamlet
	}

	@Test
	public void refusedOrCancelledTransferLeavesThePendingLists() throws Exception {
		TransfersTest.sendAsAnn(0);
		TransferDetail refused = openFirst("bob@example.com", "secret2", R.id.incomingTransfersTab);
		refused.findViewById(R.id.redButton).performClick();
		assertEquals(app().getString(R.string.dialog_refuse_transfer), latestDialogMessage());
		yes();
		returnResult(refused, transfers);
		assertEquals(app().getString(R.string.transfer_refused), latestDialogMessage());
		assertEquals(0, transfers.getListAdapter().getCount());

		newProcess();
		// The second half has the sender cancel her own outgoing transfer, which likewise leaves
		// that list empty.
		TransfersTest.sendAsAnn(0);
		TransferDetail cancelled = openFirst("ann@example.com", "secret1", R.id.outgoingTransfersTab);
		assertEquals(app().getString(R.string.sent_free_transfer), text(shown(cancelled.getListView(), 2), R.id.paymentInfo));
		cancelled.findViewById(R.id.redButton).performClick();
		yes();
		returnResult(cancelled, transfers);
		assertEquals(app().getString(R.string.transfer_canceled), latestDialogMessage());
		assertEquals(0, transfers.getListAdapter().getCount());
	}

	@Test
	public void paidTransferNeedsAProfileThenACard() throws Exception {
		TransfersTest.sendAsAnn(50);
		TransferDetail detail = openFirst("bob@example.com", "secret2", R.id.incomingTransfersTab);
		assertEquals(app().getString(R.string.payment_requested, "$50.00"), text(shown(detail.getListView(), 2), R.id.paymentInfo));
		detail.findViewById(R.id.greenButton).performClick();

		EditUserInfo profile = next(detail, 6);
		ListView form = profile.getListView();
		profile.findViewById(R.id.greenButton).performClick();
		assertEquals("All the information is required", latestDialogMessage());
		// Nine answers for form rows 1 to 9; the fourth is left blank and the form still proceeds,
		// so that field is not required.
		String[] answers = { "Bob", "Stone", "5 Oak St", "", "Austin", "TX", "78702", "United States", "5125550111" };
		for (int i = 0; i < answers.length; i++)
			((EditText) shown(form, i + 1).findViewById(R.id.editText)).setText(answers[i]);
		profile.findViewById(R.id.greenButton).performClick();
		settle();

		AcceptPaidTransfer pay = next(profile, 6);
		ListView card = pay.getListView();
		// 2.6% of the 50.00 requested is 1.30.
		assertEquals("$1.30", text(shown(card, 9), R.id.rightText)); // the 2.6% card fee
		EditText number = (EditText) shown(card, 14).findViewById(R.id.editText);
		// Typing four digits appends a group space; deleting that space leaves the four bare
		// digits, so the formatter must not add the space back on a deletion.
		number.setText("4111");
		assertEquals("4111 ", number.getText().toString());
		number.getText().delete(4, 5); // backspace over the group's space
		assertEquals("4111", number.getText().toString());
		// Twelve digits are rejected as incorrect card data.
		number.setText("4111 1111 1111");
		pay.findViewById(R.id.greenButton).performClick();
		assertEquals("Your credit card data are incorrect.", latestDialogMessage());

		((EditText) shown(card, 14).findViewById(R.id.editText)).setText("4111111111111111");
		// The expiry field opens a month-and-year slider instead of taking typed text, and OK
		// writes the choice as two-digit month, slash, four-digit year.
		shown(card, 15).findViewById(R.id.editText).performClick();
		MonthYearDateSlider expiry = (MonthYearDateSlider) ShadowDialog.getLatestDialog();
		expiry.select(2031, 7);
		expiry.findViewById(R.id.dateSliderOkButton).performClick();
		assertEquals("07/2031", text(shown(card, 15), R.id.editText));
		((EditText) shown(card, 16).findViewById(R.id.editText)).setText("123");
		pay.findViewById(R.id.greenButton).performClick();
		yes();
		assertEquals(100, shadowOf(pay).getResultCode());
		// Result 100 is passed back through every screen in turn: payment to profile, profile to
		// detail.
		returnResult(pay, profile);
		assertEquals(100, shadowOf(profile).getResultCode());
		returnResult(profile, detail);
		assertEquals(100, shadowOf(detail).getResultCode());
		// After the payment the sender's completed transfers list the transfer with status A.
		assertEquals("A", api("ann@example.com", "secret1", "getCompletedTransfers", 0).getAsJsonArray("Transfers").get(0).getAsJsonObject().get("Status").getAsString());
	}

	@Test
	public void willCallTransferNeedsThePhotoIdCheckAndNames() throws Exception {
		// No transfer is created here: the first user's incoming list already holds a will-call
		// transfer.
		TransferDetail detail = openFirst("ann@example.com", "secret1", R.id.incomingTransfersTab);
		assertEquals("Cara Diaz", text(shown(detail.getListView(), 1), R.id.usersName));
		detail.findViewById(R.id.greenButton).performClick();

		AcceptWillCallTransfer willCall = next(detail, 6);
		ListView form = willCall.getListView();
		EditText firstName = (EditText) shown(form, 1).findViewById(R.id.editText);
		assertEquals("Ann", firstName.getText().toString());
		View accept = willCall.findViewById(R.id.greenButton);
		// The accept button stays disabled until the photo-ID box is checked; after that, an empty
		// first name is still refused with a toast.
		assertTrue(!accept.isEnabled());
		((CheckBox) willCall.findViewById(R.id.checkBox)).setChecked(true);
		firstName.setText("");
		accept.performClick();
		assertEquals(app().getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
		firstName.setText("Ann");
		accept.performClick();
		yes();
		assertEquals(100, shadowOf(willCall).getResultCode());
		returnResult(willCall, detail);
		assertEquals(100, shadowOf(detail).getResultCode());
	}

	@Test
	public void completedTransferOffersNothingToDo() throws Exception {
		String transferId = TransfersTest.sendAsAnn(0);
		// The recipient accepts through the API, so the transfer shows up among the sender's
		// completed transfers.
		api("bob@example.com", "secret2", "acceptTransfer", transferId, null, null, null, null);
		tab = startApp();
		logIn(tab, "ann@example.com", "secret1");
		tab.switchTab(2);
		transfers = (Transfers) currentTab(tab);
		transfers.findViewById(R.id.completedTransfersTab).performClick();
		settle();
		shadowOf(transfers.getListView()).performItemClick(1);
		TransferDetail detail = startNext(transfers);
		assertEquals(4, detail.getListAdapter().getCount()); // event, user, status, ticket: no buttons
		assertTrue(text(shown(detail.getListView(), 2), R.id.paymentInfo).endsWith(app().getString(R.string.accepted)));
	}
}
