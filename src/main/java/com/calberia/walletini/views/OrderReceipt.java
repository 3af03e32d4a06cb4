/*
 * Shows a web page for one stored order inside the app: the order's receipt page when it has no
 * import ID, otherwise an embedded viewer for the imported order's PDF, addressed with the user ID
 * and auth token saved in the "UserData" preferences. onCreate loads the order from the "OrderID"
 * extra, configures the WebView, starts the load, then builds the progress dialog that the chrome
 * client shows and updates as progress arrives. Cancelling that dialog or pausing the activity
 * stops loading and finishes the activity, so the screen is never kept in the back stack.
 */
package com.calberia.walletini.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.widget.WalletiniTextView;

@SuppressLint("SetJavaScriptEnabled")
/**
 * WebView for viewing the order receipt web page in context of the current App.
 * JavaScript is enabled and links stay inside the WebView.
 */
public class OrderReceipt extends TrackedOrmLiteActivity {

	/**
	 * {@link WebView} object for displaying the order receipt page
	 */
	private WebView webView;

	/**
	 * {@link Order} object for the order to show the receipt for.
	 */
	private Order order;

	/**
	 * ProgressDialog displayed while the webview is loading
	 */
	private ProgressDialog progressDialog;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view);

		// Precondition: the intent must carry extras with an "OrderID" that resolves to a stored
		// order, since the order is used below without a null check.
		String orderID = getIntent().getExtras().getString("OrderID");
		order = getHelper().getOrderByID(orderID);
		// Create WebView and custom client
		webView = (WebView) findViewById(R.id.webView);
		// Set before any load so every navigation goes through shouldOverrideUrlLoading and stays
		// in this WebView.
		webView.setWebViewClient(new WalletiniWebClient());

		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);

		// Disable cache
		webView.getSettings().setAppCacheEnabled(false);

		// Overlay scroll bars inside the content, then load either the receipt
		// page or the imported order's original PDF.
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		String IMPORT_ID = order.getImportID();
		if (IMPORT_ID == null) {
			((WalletiniTextView) findViewById(R.id.navigationTitle))
					.setText(R.string.order_receipt_title);
			// The receipt address carries the order ID and patron ID as query parameters.
			String url = "http://www.ticketvendor.example/e/c.html?id="
					+ order.getOrderID() + "&cid=" + order.getPatronID();
			webView.loadUrl(url);
		} else {
			((WalletiniTextView) findViewById(R.id.navigationTitle))
					.setText(R.string.original_pdf_title);

			SharedPreferences sp = getSharedPreferences("UserData",
					MODE_PRIVATE);
			String userID = sp.getString("UserID", "");
			String authToken = sp.getString("AuthToken", "");
			// The inner document address is the viewer's url parameter, so its separators are
			// written as %26 (an encoded &) to keep u, a and i inside that address instead of
			// splitting them into the outer query.
			String url = "https://docs.google.com/gview?embedded=true&url=https://www.docvault.example/view-pdf/?u="
					+ userID + "%26a=" + authToken + "%26i=" + IMPORT_ID;
			webView.loadUrl(url);
		}
		// Progress dialog popup while the page is loading.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Being cancelable lets the back key dismiss the dialog and reach onCancel, which ends the
		// activity.
		progressDialog.setCancelable(true);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				webView.stopLoading(); // Stop the loading
				finish();
			}
		});

		// Register the custom WebChromeClient to handle progress updates
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {

				// Skipping updates once the activity is finishing keeps the dialog from being
				// shown on a closing screen.
				if (!isFinishing()) {
					progressDialog.show();
					// Resetting to 0 and then adding progress puts the bar at the current
					// percentage; a callback with 40 leaves it at 40.
					progressDialog.setProgress(0);
					setProgress(progress * 1000);
					progressDialog.incrementProgressBy(progress);
					// The dialog closes only when progress reaches 100.
					if (progress == 100 && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});

	}

	/**
	 * When the activity pauses, stop loading and close it
	 */

	@Override
	protected void onPause() {
		super.onPause();

		// Stop any loading in the webView
		webView.stopLoading();
		progressDialog.dismiss();
		// Finishing on pause means leaving this screen always discards it; returning goes back to
		// the screen that opened it.
		finish();
	}

	/**
	 * Custom web client which intercepts load events and enforces the URL in
	 * the current web view. This makes the WebView appear to be a part of the
	 * application and not a web page.
	 * 
	 */
	public class WalletiniWebClient extends WebViewClient {

		/**
		 * Notify the host application that a page has started loading. This
		 * method is called once for each main frame load so a page with
		 * iframes or framesets will call onPageStarted one time for the main
		 * frame. This also means that onPageStarted will not be called when
		 * the contents of an embedded frame change, even though the contents
		 * have changed.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Give the host application a chance to take over the control when a
		 * new url is about to be loaded in the current WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every followed link inside this
			// WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
