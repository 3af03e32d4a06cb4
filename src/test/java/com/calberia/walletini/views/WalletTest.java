/*
 * Drives the wallet screens under Robolectric after a login through the shared host. It covers the
 * order list with its upcoming and past tabs, the empty-wallet import prompt, and the order-detail
 * rows that open the map, calendar, receipt, purchase and tweet screens. It also covers the ticket
 * gallery and how the purchase web view handles outside links, billing data and its done callback.
 * Each test starts the app afresh, and getNextStartedActivity hands back, in order, the intents
 * that clicks produced without launching them.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberia.walletini.R;
import com.calberia.walletini.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class WalletTest extends AppHost {

	/**
	 * The cast means a login for this account that lands on any other screen fails the test with a
	 * ClassCastException.
	 */
	private Wallet loggedInWallet() throws Exception {
		return (Wallet) logIn(startApp(), "ann@example.com", "secret1");
	}

	@Test
	public void upcomingAndPastOrdersUnderTheirSections() throws Exception {
		Wallet wallet = loggedInWallet();
		ListView list = wallet.getListView();
		View today = row(list, 1); // row 0 is the pull-to-refresh header
		assertEquals("Jazz Night", text(today, R.id.orderTitle));
		assertEquals("Today", text(today, R.id.sectionTitle));
		assertEquals("Paramount Theatre", text(today, R.id.orderLabel2));
		assertEquals("Austin, TX", text(today, R.id.orderLabel3));
		// The exact text, three spaces included, is matched, so any change to how the count is
		// formatted breaks this line.
		assertEquals("2   Tickets", text(today, R.id.orderLabel4));
		// Only the drawable's class is checked, not which image it shows.
		assertTrue(((ImageView) today.findViewById(R.id.picture)).getDrawable() instanceof BitmapDrawable);

		wallet.findViewById(R.id.pastEventsTab).performClick();
		settle();
		// The same ListView is read after the tab switch, so row 1 is again the first order below
		// the header row.
		View past = row(list, 1);
		assertEquals("River Rock Festival", text(past, R.id.orderTitle));
		assertEquals("Past events", text(past, R.id.sectionTitle));
	}

	@Test
	public void emptyWalletOffersImport() throws Exception {
		Wallet wallet = (Wallet) logIn(startApp(), "cara@example.com", "secret3");
		wallet.findViewById(R.id.pastEventsTab).performClick();
		settle();
		// Zero here comes from the list adapter, which holds no header row; the empty-state title
		// is compared with the resource value rather than fixed text.
		assertEquals(0, wallet.getListAdapter().getCount());
		assertEquals(app().getString(R.string.no_past_orders_title), ((TextView) wallet.findViewById(R.id.noResultsTitle)).getText().toString());
		wallet.findViewById(R.id.upcomingEventsTab).performClick();
		wallet.findViewById(R.id.redButton).performClick();
		assertEquals(Import.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks a ListView position, which counts the header row, and hands the wallet to startNext,
	 * whose result is taken as the OrderDetail that the click started.
	 */
	private OrderDetail openOrder(Wallet wallet, int position) {
		ListView list = wallet.getListView();
		shadowOf(list).performItemClick(position);
		return startNext(wallet);
	}

	@Test
	public void orderDetailRowsOpenTheirScreens() throws Exception {
		Wallet wallet = loggedInWallet();
		wallet.findViewById(R.id.upcomingEventsTab).performClick();
		OrderDetail detail = openOrder(wallet, 2); // Hamlet in ten days
		ListView list = detail.getListView();
		// Nine rows; the clicks below use positions 1, 4, 5, 6 and 8, for the map, the calendar,
		// the receipt, the purchase page and the tweet, in that order.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Hamlet", text(row(list, 0), R.id.performanceTitle));

		shadowOf(list).performItemClick(1);
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(VenueMap.class.getName(), map.getComponent().getClassName());
		// These are the same key and value VenueMapTest starts the map screen with.
		assertEquals("v1", map.getStringExtra("VenueID"));

		shadowOf(list).performItemClick(4);
		// Row 4 first asks through a dialog, and only its positive button, followed by settle(),
		// leads to the calendar intent.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent calendar = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Hamlet", calendar.getStringExtra("title"));
		assertEquals("713 Congress Ave", calendar.getStringExtra("eventLocation"));

		shadowOf(list).performItemClick(5);
		OrderReceipt receipt = startNext(detail);
		// Only the ending of the receipt URL is pinned, with order o2 and cid pa1, so the host
		// part may differ.
		assertTrue(shadowOf((android.webkit.WebView) receipt.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("c.html?id=o2&cid=pa1"));

		shadowOf(list).performItemClick(6);
		ITLWebView buy = startNext(detail);
		// The whole purchase URL is pinned, including p=p2, the performance id that the buy-more
		// test below starts ITLWebView with directly.
		assertEquals("https://www.tickets.example/ticket-software.html?t=tix&p=p2&style=walletini", shadowOf((android.webkit.WebView) buy.findViewById(R.id.webView)).getLastLoadedUrl());

		shadowOf(list).performItemClick(8);
		assertEquals(Tweet.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ticketsShowTheirBarcodesAndLabels() throws Exception {
		Wallet wallet = loggedInWallet();
		// getListAdapter has no header row, so its item 1 pairs with list position 2, the Hamlet
		// row opened above; list position 1 is item 0, Jazz Night.
		Order hamlet = (Order) wallet.getListAdapter().getItem(1);
		Tickets tickets = start(new Intent(app(), Tickets.class).putExtra("OrderID", hamlet.getOrderID()), null);
		android.widget.Gallery gallery = (android.widget.Gallery) tickets.findViewById(R.id.qrGallery);
		assertEquals(3, gallery.getAdapter().getCount());
		View first = gallery.getAdapter().getView(0, null, gallery);
		// Passing a null convertView makes the adapter build a fresh view for each position.
		assertNotNull(((ImageView) first.findViewById(R.id.qrCode)).getDrawable());
		assertEquals("Balcony Row C Seat 5", text(first, R.id.secRowSeat));
		// The label ends with the ticket's place among the gallery's 3, here 1 of 3 for position
		// 0.
		assertEquals("B7C8D9E0, Adult (1 of 3)", text(first, R.id.ticketCodeType));
		View willCall = gallery.getAdapter().getView(2, null, gallery);
		// Position 2, the last of the three, is the will-call ticket, whose pending label is shown
		// with the will_call_ticket text.
		assertEquals(View.VISIBLE, willCall.findViewById(R.id.pendingLabel).getVisibility());
		assertEquals(app().getString(R.string.will_call_ticket), text(willCall, R.id.pendingLabel));
		assertTrue(text(willCall, R.id.ticketCodeType).startsWith("Will Call"));
	}

	@Test
	public void buyMoreFillsTheBillingFormAndReturnsToTheWallet() throws Exception {
		loggedInWallet();
		ITLWebView buy = start(new Intent(app(), ITLWebView.class).putExtra("PerformanceID", "p2"), null);
		android.webkit.WebView web = (android.webkit.WebView) buy.findViewById(R.id.webView);
		String ticketPage = shadowOf(web).getLastLoadedUrl();
		// The WebViewClient callbacks are invoked by hand, since the shadow web view loads no
		// pages; the outside link is offered for override and then reported as finished.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/offer");
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://other.example/offer");
		assertEquals(ticketPage, shadowOf(web).getLastLoadedUrl()); // other sites get neither the page nor the user's data
		// The outside link is handed on in a started intent carrying the same URL as its data.
		assertEquals("https://other.example/offer", shadowOf(buy).getNextStartedActivity().getDataString());
		// Only the ticket page's own finish leads to the billing data; the check reads the address
		// back from the UserInfo preference and uses the last loaded URL as its failure message.
		shadowOf(web).getWebViewClient().onPageFinished(web, ticketPage);
		assertTrue(shadowOf(web).getLastLoadedUrl(), app().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("UserInfo", "").contains("100 Congress Ave"));
		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		// The bridge registered under the name Android is reached by reflection, and ITLDonePage
		// is called the way the page's script would call it.
		bridge.getClass().getMethod("ITLDonePage").invoke(bridge);
		settle();
		// The back-to-wallet control shows only after the done callback, and the back button then
		// ends the screen with RESULT_OK.
		assertEquals(View.VISIBLE, buy.findViewById(R.id.backToWallet).getVisibility());
		buy.findViewById(R.id.backButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		assertTrue(buy.isFinishing());
	}
}
