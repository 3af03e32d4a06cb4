/*
 * Robolectric tests of ticket import: the Import help screen's mail button, opening a ticket file
 * with the app, the hand-import and upload-error paths, confirming an import into the wallet, and
 * reporting one as inaccurate. A ticket file reaches the app as an ACTION_VIEW intent on Tab. When
 * the user is logged in, Tab starts UploadTicket with request code 15, which uploads the file and,
 * on success, finishes and starts ConfirmImport with the parsed data. The helpers write the file,
 * start the app with it and follow those started activities by hand.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calberia.walletini.R;
import com.calberia.walletini.model.Order;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ImportTest extends AppHost {

	private static Intent opened(String ticketText) throws Exception {
		File file = File.createTempFile("ticket", ".txt");
		// ISO-8859-1 writes one byte per character, so text read with the same charset in sample
		// goes back to the file byte for byte.
		Files.write(file.toPath(), ticketText.getBytes(StandardCharsets.ISO_8859_1));
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	private static String sample() throws Exception {
		// The path is resolved against the test's working directory.
		return new String(Files.readAllBytes(Paths.get("stubs/server/samples/ticket.txt")), StandardCharsets.ISO_8859_1);
	}

	/** Opens a ticket file with the app, logged in; returns the UploadTicket it starts. */
	private UploadTicket upload(String ticketText) throws Exception {
		Tab tab = startApp(opened(ticketText));
		IntentForResult started = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(15, started.requestCode);
		return start(started.intent, null);
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp") // a small screen, where the list scrolls
	public void importScreenOpensTheMailApp() throws Exception {
		Import screen = start(new Intent(app(), Import.class), null);
		ListView list = screen.getListView();
		for (int position = 1; position < 6; position++) { // rows that leave the screen are reused
			list.setSelection(position);
			settle();
		}
		// shown takes the row view on screen for position 5, not a newly built one, so the click
		// goes to a reused row.
		View button = shown(list, 5).findViewById(R.id.redButton);
		button.performClick();
		// The mail button targets the package com.google.android.gm.
		assertEquals("com.google.android.gm", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

		// With activity checking on, starting an intent that nothing resolves throws, and the
		// screen shows unable_to_start_email_client instead.
		shadowOf(app()).checkActivities(true); // no mail app on this device
		button.performClick();
		assertEquals(app().getString(R.string.unable_to_start_email_client), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openedTicketFileIsUploadedAndParsed() throws Exception {
		// When the user is logged out, opening a file only shows login_warn_import_tickets and
		// starts no upload.
		Tab loggedOut = startApp(opened(sample()));
		assertEquals(app().getString(R.string.login_warn_import_tickets), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(loggedOut).getNextStartedActivityForResult());

		logIn(loggedOut, "ann@example.com", "secret1");
		UploadTicket upload = upload(sample());
		assertTrue(upload.isFinishing());
		Intent confirm = shadowOf(upload).getNextStartedActivity();
		assertEquals(ConfirmImport.class.getName(), confirm.getComponent().getClassName());
		assertTrue(confirm.getStringExtra("ParsedData").contains("Late Night Blues"));
	}

	@Test
	public void unreadableFileIsImportedByHandAndErrorsOfferRetry() throws Exception {
		logIn(startApp(), "ann@example.com", "secret1");
		// Text the parser cannot read leads to the hand-import dialog, and pressing OK finishes
		// UploadTicket.
		UploadTicket upload = upload("%PDF-1.4 scanned ticket");
		AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(manual).getMessage().toString().contains("imported by hand"));
		manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(upload.isFinishing());

		// A content URI that cannot be opened leaves UploadTicket showing ticket_upload_error and
		// a retry button; cancel finishes it.
		Tab tab = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.mail/attachment/gone")));
		UploadTicket failed = start(shadowOf(tab).getNextStartedActivityForResult().intent, null);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.retryButton).getVisibility());
		assertEquals(app().getString(R.string.ticket_upload_error), text(failed.getWindow().getDecorView(), R.id.operationText));
		failed.findViewById(R.id.cancelButton).performClick();
		assertTrue(failed.isFinishing());
	}

	private Wallet wallet;

	private ConfirmImport confirmScreen() throws Exception {
		wallet = (Wallet) logIn(startApp(), "ann@example.com", "secret1");
		UploadTicket upload = upload(sample());
		return start(shadowOf(upload).getNextStartedActivity(), null);
	}

	@Test
	public void confirmedImportAppearsInTheWallet() throws Exception {
		ConfirmImport confirm = confirmScreen();
		ListView list = confirm.getListView();
		// Eleven rows plus two for each of five, which is 21 rows.
		assertEquals(11 + 5 * 2, list.getAdapter().getCount());
		assertEquals("Ann Lee", text(row(list, 2), R.id.rightText));
		assertEquals("Blue Door Club", text(row(list, 5), R.id.rightText));
		// Back is refused with the cancel_import toast, so the screen stays open until the import
		// is confirmed or reported.
		confirm.onBackPressed();
		assertEquals(app().getString(R.string.cancel_import), ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());

		// The last row carries the confirm and report buttons.
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.greenButton).performClick();
		settle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.successfully_imported), shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(confirm.isFinishing());

		Wallet wallet = this.wallet; // the running Wallet, refreshed by the import's broadcast
		Order imported = null;
		// The imported order is found by its event title among the wallet's items, which also
		// include entries that are not orders.
		for (int i = 0; i < wallet.getListAdapter().getCount(); i++) {
			Object item = wallet.getListAdapter().getItem(i);
			if (item instanceof Order && "Late Night Blues".equals(((Order) item).getPerformance().getEvent().getTitle()))
				imported = (Order) item;
		}
		assertNotNull(imported);
		// The imported order has two tickets with QR images, and its receipt screen loads a PDF
		// viewer URL in the WebView.
		Tickets tickets = start(new Intent(app(), Tickets.class).putExtra("OrderID", imported.getOrderID()), null);
		android.widget.Gallery gallery = (android.widget.Gallery) tickets.findViewById(R.id.qrGallery);
		assertEquals(2, gallery.getAdapter().getCount());
		assertNotNull(((ImageView) gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.qrCode)).getDrawable());
		OrderReceipt pdf = start(new Intent(app(), OrderReceipt.class).putExtra("OrderID", imported.getOrderID()), null);
		assertTrue(shadowOf((android.webkit.WebView) pdf.findViewById(R.id.webView)).getLastLoadedUrl().contains("url=https://www.docvault.example/view-pdf"));
	}

	@Test
	public void reportingAnInaccurateImportCancelsIt() throws Exception {
		ConfirmImport confirm = confirmScreen();
		ListView list = confirm.getListView();
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.inacurateOrMissingButton).performClick();
		settle();
		assertTrue(confirm.isFinishing());
		// Reporting cancels the import, so even after a restart no order with that title is in the
		// wallet.
		restartProcess();
		Wallet wallet = (Wallet) currentTab(startApp());
		for (int i = 0; i < wallet.getListAdapter().getCount(); i++) {
			Object item = wallet.getListAdapter().getItem(i);
			assertFalse(item instanceof Order && "Late Night Blues".equals(((Order) item).getPerformance().getEvent().getTitle()));
		}
	}
}
