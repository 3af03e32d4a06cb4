/*
 * Shows the ticket site's checkout page for one performance in an embedded WebView, fills its
 * billing form from the stored user profile, and lets the page signal when it is done. onCreate
 * loads the page, ties a progress spinner to load progress and reads the profile fields from
 * shared preferences. When each ticket-host page finishes, the page client calls the page's
 * JavaScript functions with those fields. The page calls ITLDonePage through the bridge named
 * Android, which reveals a return button that broadcasts and finishes the activity with RESULT_OK.
 */
package com.calberia.walletini.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.widget.WalletiniTextView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ITLWebView extends TrackedActivity{

	// Only the ticket site's pages are loaded here; they alone get the bridge and the user's data
	private static final String TICKET_HOST = "www.tickets.example";

	/**
	 * Shared by onCreate, the cancel listener and the page client; every JavaScript call into the
	 * page goes through it.
	 */
	private WebView webView;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Profile fields read in onCreate and passed to the page's autofill function; any left null by
	 * a parse failure are sent as empty strings through escapeForJs.
	 */
	private String firstName;
	private String lastName;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String phone;
	private String email;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.web_view);
		
		WalletiniTextView pageTitle = (WalletiniTextView) findViewById(R.id.navigationTitle);
		pageTitle.setText(R.string.itl_web_view_title);
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WalletiniWebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Page scripts see the bridge object as window.Android; only methods marked
		// JavascriptInterface, here ITLDonePage, can be called from the page.
		webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
		// The PerformanceID extra from the starting intent goes into the query string, so a
		// missing extra yields a URL without a performance.
		webView.loadUrl("https://" + TICKET_HOST + "/ticket-software.html?t=tix&p=" + getIntent().getExtras().getString("PerformanceID") + "&style=walletini");
     
		// Progress bar dialog is shown in response to onProgressChanged event of webView
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        
        // User might want to be able to back out
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling the spinner stops the load and closes the activity, so the user is not
            // left on a half-loaded page.
            public void onCancel(DialogInterface dialog) {
            	
            	webView.stopLoading();
            	finish();
            }
        });        
        progressDialog.setMessage("Loading...");
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Called on every progress update, so the spinner appears again whenever a new
				// page starts loading; it is hidden only when progress reaches 100.
				progressDialog.show();
				
				if(newProgress == 100 && progressDialog.isShowing()){
					
					progressDialog.dismiss();
				}				
			}
		});
		
		// We will need these values to populate the web page
		SharedPreferences sp;
        sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        
        try{

        	String userInfo = sp.getString("UserInfo", "");
            // An absent UserInfo gives an empty string, which JSONObject rejects with
            // JSONException; getString also throws on any missing key, leaving that field, the
            // ones after it and email null.
            JSONObject userInfoJSONObject = new JSONObject(userInfo);
            firstName = userInfoJSONObject.getString("FirstName");
            lastName = userInfoJSONObject.getString("LastName");
            address = userInfoJSONObject.getString("StreetAddress1");
            city = userInfoJSONObject.getString("City");
            state = userInfoJSONObject.getString("State");
            zip = userInfoJSONObject.getString("ZIPCode");
            country = userInfoJSONObject.getString("Country");
            phone = userInfoJSONObject.getString("PhoneNumber");
            email = sp.getString("Email", "");
        }
        catch(JSONException e){

            WalletiniHelpers.logException(e);
        }
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal; a missing value is empty
	private static String escapeForJs(String value){
		
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example O'Neil becomes O\'Neil.
		return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public class JavaScriptInterface{
		
		JavaScriptInterface(){
			
		}
		
		@JavascriptInterface
		public void ITLDonePage(){
			
			// Bridge calls arrive on a background thread, so the view changes are posted to the UI
			// thread; the Thread object serves only as a Runnable.
			runOnUiThread(new Thread(){

				@Override
				public void run() {
				
					LinearLayout backToWallet = (LinearLayout)findViewById(R.id.backToWallet);
					backToWallet.setVisibility(View.VISIBLE);
					
					Button backButton = (Button)findViewById(R.id.backButton);
					backButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							// Sends broadcastIntent with broadcastType 2 inside the app before
							// returning RESULT_OK to the caller.
							Intent intent = new Intent("broadcastIntent");
							intent.putExtra("broadcastType", 2);
							LocalBroadcastManager.getInstance(ITLWebView.this).sendBroadcast(intent);
	
							setResult(RESULT_OK);
							finish();
						}
					});					
				}
				
			});		
		}
	}
	
	public class WalletiniWebClient extends WebViewClient{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			super.onPageStarted(view, url, favicon);
		}
		
	    /**
	     * Returns true in every case, so the WebView never loads a URL on its own: ticket-host
	     * URLs are loaded explicitly and any other host is handed to an outside viewer.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	
	    	// Links to other sites open in the browser
	    	if (TICKET_HOST.equals(Uri.parse(url).getHost()))
	    		view.loadUrl(url);
	    	else
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	        return true;
	    }
	    
	    @Override 
	    public void onPageFinished(WebView view, String url){
	    	
	    	// Fires for every finished page, so both calls go to every ticket-host page. The
	    	// fields are sent in the order the page function takes them, and the ping is queued
	    	// after the autofill.
	    	if (!TICKET_HOST.equals(Uri.parse(url).getHost()))
	    		return;
	    	// Once this page is finished, we can call the js method to populate the form
	    	webView.loadUrl("javascript:Walletini_autopopulateBillingInfoPage('" + escapeForJs(firstName) + "', '" + escapeForJs(lastName) + "', '" + escapeForJs(address) + "', '" + escapeForJs(city) +  "', '" + escapeForJs(state) + "', '" + escapeForJs(zip) + "', '" + escapeForJs(country) + "', '" + escapeForJs(phone) + "','" + escapeForJs(email) + "');");
	    	
	    	// Now that we've loaded the web page, start pinging for confirmation:
	    	webView.loadUrl("javascript:Walletini_pingForConfirmationPage();");
	    }
	}
}
