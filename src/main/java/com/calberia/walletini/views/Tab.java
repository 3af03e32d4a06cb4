/*
 * Hosts the app's main screen as a row of tabs, each running its own activity, and routes incoming
 * intents and local broadcasts to the right tab. onCreate builds the tabs, handles push
 * registration and registers a local receiver that onDestroy removes. Notification and shared-data
 * intents pass through handleCurrentIntent, both on first launch and via onNewIntent. Notification
 * handling selects a tab and then sends a local broadcast on the same action the receiver listens
 * for. onResume shows or hides the ghost image from stored preferences, and the options menu opens
 * further screens.
 */
package com.calberia.walletini.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.android.apptools.OrmLiteBaseTabActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.DatabaseHelper;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.widget.WalletiniListDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab extends OrmLiteBaseTabActivity<DatabaseHelper> {
	public TabHost tabHost;
	/**
	 * Guards the splash dialog so it is shown from onCreate only while this flag is still false.
	 */
	boolean splashLoaded;

	private TabHostListener tabHostListener;
	private SharedPreferences sp;
	private Dialog splashDialog;
	private ImageView pacManGhost;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (splashLoaded == false) {
			showSplashScreen();
			splashLoaded = true;
		}
        // Publishes this instance through a static field, so other code can reach the tab host,
        // for example through switchTab or openDialog.
        Walletini.mainActivity = this;
        getHelper().clearBuyTicketsPerformances();
        
        //Initializing the tabs layout
        tabHostListener = new  TabHostListener();
        setContentView(R.layout.tab);
        // The tabs must be added before the current tab is set by tag, and setTabs needs tabHost
        // to be assigned first.
        tabHost = getTabHost();
        setTabs();
        tabHost.setCurrentTabByTag("tab_wallet");
        // The listener is attached after the initial selection, so the title for the opening
        // wallet tab is not set through this path.
        tabHost.setOnTabChangedListener(tabHostListener);
		pacManGhost = (ImageView) findViewById(R.id.ghost);
    	
		//Setting up Notifications
    	try {
	    	GCMRegistrar.checkDevice(getApplicationContext());
	    	GCMRegistrar.checkManifest(getApplicationContext());
	    	final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
	  	  	// An empty registration id triggers a new registration. Otherwise the stored token is
	  	  	// sent to the server only when the user is logged in and the device is not yet marked
	  	  	// as registered there.
	  	  	if (regId.equals("")) {
	  	    	GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
	  	  	} else if (Walletini.isLoggedIn()){
	  	  		if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())){
	  	  			HTTPRequestsManager.getInstance().storeDeviceToken(regId, null);
	  	  		}
	  	  	} 
    	} catch (RuntimeException e) {
    		// A device without push-service support runs the app without notifications
    		WalletiniHelpers.logException(e);
    	}
  	  	// Registered here and unregistered in onDestroy, so the receiver only lives as long as
  	  	// this activity.
  	  	LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));
  	  	
  	  	//If started with an intent directly
  	  	handleCurrentIntent();
    }

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-read on every resume, so the ghost icon follows changes made while other screens were
		// in front. It is visible only when the key exists and the user is logged in.
		sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		if(sp.getString("GhostingAdmin", null) != null && Walletini.isLoggedIn()) {
			pacManGhost.setVisibility(View.VISIBLE);
		} else {
			pacManGhost.setVisibility(View.GONE);
		}
	}
	
	@Override
    public void onNewIntent(Intent intent){
        // Replacing the stored intent matters because handleCurrentIntent reads getIntent() rather
        // than a parameter.
        setIntent(intent);
        handleCurrentIntent();
    }
	
	private void handleCurrentIntent() {
		
        Intent intent = getIntent();
        if(intent != null) {
        	// A notification extra takes precedence, so an intent that carries both a notification
        	// and data is treated only as a notification.
        	if(intent.getStringExtra("notification") != null) {//Coming from a notification
	        	try {
	        		handleNotificationIntent();
				} catch (JSONException e) {
					WalletiniHelpers.logException(e);
				}
	        } else if(intent.getData() != null) { //Coming from intent for ticket upload
	        	handleUploadTicketIntent();
	        }
        }
	}
	
	/**
	 * This method will show the splash screen for 3 seconds.
	 */
	private void showSplashScreen() {
		splashDialog = new Dialog(this,R.style.SplashScreen);
        splashDialog.setContentView(R.layout.splash_screen);
        splashDialog.setCancelable(false);
        splashDialog.show();

        // Set Runnable to remove splash screen just in case
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  if(splashDialog != null) {
        		  splashDialog.dismiss();
        		  splashDialog = null;
        	  }
          }
        }, 3000);
	}
	
    private void handleUploadTicketIntent() {
        if (!Walletini.isLoggedIn()) {
    		Toast.makeText(this, R.string.login_warn_import_tickets, Toast.LENGTH_LONG).show();
    	} else {
	        Intent intent2 = new Intent(this, UploadTicket.class);
	        intent2.setData(getIntent().getData());
	        // Request code 15 marks the upload result; onActivityResult only reacts to code 14.
	        startActivityForResult(intent2, 15);
    	}
    }
    
    /**
     * Picks one branch: a transfer payload, then an order extra, then an email payload. Each
     * switches the tab and sends a local broadcast whose broadcastType value is read by receivers
     * of this action. This activity's own receiver acts only on 0 and 1, so the values sent here
     * do not reach its switch cases.
     */
    private void handleNotificationIntent() throws JSONException {
    	if (!Walletini.isLoggedIn()) {
    		Toast.makeText(this, R.string.login_warn_see_tickets, Toast.LENGTH_LONG).show();
    	} else {
            Intent broadcastIntent = new Intent("broadcastIntent");
    		String transferJSONString = getIntent().getStringExtra("transfer");
    		if(transferJSONString != null) {
    			JSONObject jobj = new JSONObject(transferJSONString);
	            // "direction" must be present or getString throws and nothing further runs for
	            // this intent; only the exact value "i" counts as inbound.
	            boolean inbound = jobj.getString("direction").equals("i");
	            
	            tabHost.setCurrentTabByTag("tab_transfers");
	            
		        if(inbound) {
		            broadcastIntent.putExtra("broadcastType", 6);
		        } else {
		            broadcastIntent.putExtra("broadcastType", 7);
		        }
		
		        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    		} else if(getIntent().getStringExtra("order") != null) {
    			tabHost.setCurrentTabByTag("tab_wallet");
    			broadcastIntent.putExtra("broadcastType", 2);
		        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		        
    		} else { //Email confirmed
    			String emailJSONString = getIntent().getStringExtra("email");
    			if(emailJSONString != null) {
	    			JSONObject emailObject = new JSONObject(emailJSONString);

	    			sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
	    	        String otherEmailsString = sp.getString("OtherEmails", null);
	    			if(otherEmailsString != null) {
	        			JSONArray otherEmailsArray = new JSONArray(otherEmailsString);
	        			boolean foundEmail = false;
	        			// Stops at the first stored address that matches, so duplicates after it
	        			// keep their old state.
	        			for (int i = 0; i < otherEmailsArray.length() && foundEmail == false ; i++) {
	        				JSONObject oldEmail = otherEmailsArray.getJSONObject(i);
	        				if((oldEmail.getString("Email")).equals(emailObject.getString("address"))) {
	        					// Stores seconds, not milliseconds: a clock reading of 5,500 ms
	        					// would be saved as 5.
	        					oldEmail.put("Confirmed",System.currentTimeMillis() / 1000L);
	        					otherEmailsArray.put(i, oldEmail);
	        					foundEmail = true;
	        				}
						}
	        			// The array is written back even when no address matched, which leaves the
	        			// stored list unchanged in that case.
	        			sp.edit().putString("OtherEmails", otherEmailsArray.toString()).commit();
	        		}
	    			
	    			tabHost.setCurrentTabByTag("tab_wallet");
	    			broadcastIntent.putExtra("broadcastType", 2);
			        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    			}
    		}
    	}
    }
    
	/**
	 * This method will initialize the tabs for the upper navigation and call the
	 * addTab method with the right parameters to load the different activities
	 */
	private void setTabs() {
		// Order sets the indexes used by switchTab: dummy 0, friends 1, transfers 2, wallet 3,
		// find events 4, me 5.
		addTab("Dummy", "tab_dummy", R.drawable.tab_element_wallet, DummyActivity.class); 
		addTab("Friends", "tab_friends", R.drawable.tab_element_friends, Friends.class);
		addTab("Transfers", "tab_transfers", R.drawable.tab_element_transfers, Transfers.class);		
		addTab("Wallet", "tab_wallet", R.drawable.tab_element_wallet, Wallet.class);
		addTab("Find Events", "tab_buy_tickets", R.drawable.tab_element_find_events, FindEvents.class);
		addTab("Me", "tab_me", R.drawable.tab_element_me, Me.class);
	}
	  	
    /**
     * This method will create a new Tab. Each of the tabs in the upper navigation
     * is identified with a diferent icon and with a tag.
     * @param tabTitle The name of the tab (not displayed)
     * @param labelId This is the tag to identify the tab
     * @param drawableId This is the icon to display on each tab
     * @param c This is the activity to load when clicking on the tab
     */
    private void addTab(String tabTitle, String labelId, int drawableId, Class<?> c) {
    	Intent intent = new Intent(this, c);
        TabHost.TabSpec spec = tabHost.newTabSpec(labelId);
        // Inflating against the tab widget with attachToRoot false gives the indicator that
        // parent's layout parameters without adding it twice; addTab attaches it.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_element, getTabWidget(), false);
        if(labelId.equals("tab_dummy")) {
        	// The dummy tab keeps its content activity but its indicator is hidden, so it cannot
        	// be picked by touch. It still takes index 0.
        	tabIndicator.setVisibility(View.GONE);
        } else {
        	ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        	icon.setImageResource(drawableId);
        }
        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        tabHost.addTab(spec);
    }
    
    /**
     * Switches to specified Tab
     * @param tab the Tab to go to
     */
	public void switchTab(int tab) {
		// Takes a position, not a tag; see setTabs for the index of each tab.
		tabHost.setCurrentTab(tab);
	}
    
	/**
	 * This method opens an alert dialog showing a message with an Ok button.
	 * @param title Not used
	 * @param msg The message to show
	 */
	public void openDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setCancelable(true)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the import entry depends on login; the other items stay in the menu.
		if (!Walletini.isLoggedIn())
    	{
			menu.removeItem(R.id.importTickets);
    	}
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.importTickets:
    		Intent importPage = new Intent(Walletini.getAppContext(), Import.class);  
    		// These activities are started from the application context rather than this activity,
    		// and Android requires FLAG_ACTIVITY_NEW_TASK for that.
    		importPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  			
            Walletini.getAppContext().startActivity(importPage);
    		break;
    	case R.id.tellAFriend:
    		// The integer argument selects which list the dialog shows, 0 here and 1 for rating.
    		WalletiniListDialog dialogTellAFriend = new WalletiniListDialog(this, 0, this);
    		dialogTellAFriend.show();
    		break;
    	case R.id.rateWalletini:
    		WalletiniListDialog dialogRateWalletini = new WalletiniListDialog(this, 1, this);
    		dialogRateWalletini.show();
    		break;
    	case R.id.info:
    		Intent loginIntent = new Intent(Walletini.getAppContext(), Info.class);  
    		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  			
            Walletini.getAppContext().startActivity(loginIntent);
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	return true;
	}
    
    /**
     * Updates the shared navigation title whenever the selected tab changes.
     */
    private class TabHostListener implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tag) {
			String activityTitle = "";
			if(tag.equals("tab_friends")) {
				activityTitle = getString(R.string.friends_title);
			} else if(tag.equals("tab_transfers")) {
				activityTitle = getString(R.string.transfers_title);
			} else if(tag.equals("tab_wallet")) {
				activityTitle = getString(R.string.wallet_title);
			} else if(tag.equals("tab_buy_tickets")) {
				activityTitle = getString(R.string.find_events_title);
			} else {
				// Every tag without its own branch falls here, so both tab_me and tab_dummy show
				// the "me" title.
				activityTitle = getString(R.string.me_title);
			}
			((TextView)findViewById(R.id.navigationTitle)).setText(activityTitle);
		}
    	
    }
	
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A missing extra yields -1, which falls to default and is ignored; 0 and 1 both bring
        	// the wallet tab to the front.
        	int broadcastType = intent.getIntExtra("broadcastType", -1);
        	switch (broadcastType) {
        	case 0:
        	case 1:
        		tabHost.setCurrentTabByTag("tab_wallet");
        		break;
        	default:
        		break;
        	}
		}
	
	};	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 14 gets feedback; other codes and results are
		// silently accepted.
		if(requestCode == 14 && resultCode == RESULT_OK) {
			Toast.makeText(this, R.string.tweet_posted_thanks, Toast.LENGTH_SHORT).show();
		}
	}
}
