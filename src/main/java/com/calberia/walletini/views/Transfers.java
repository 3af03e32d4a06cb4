/*
 * Shows a user's ticket transfers in one pull-to-refresh list that switches among three adapters
 * (incoming pending, outgoing pending and completed), chosen by three tab buttons. Each adapter is
 * filled from the local database through getHelper(). Server fetches go through
 * HTTPRequestsManager and report to the shared resultReceiver, and handleResult then reloads the
 * matching adapter from the database. Per-list flags make each server fetch happen once until a
 * broadcast of type 1 clears them. Local broadcasts switch between a coachmark and the content,
 * reload the outgoing list, or select a tab and refresh it, and onActivityResult reloads lists
 * after the detail screen reports an accept, refuse or cancel.
 */
package com.calberia.walletini.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.CoachmarkListener;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniEntityAdapter;
import com.calberia.walletini.logic.WalletiniImageDownloader;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.logic.WalletiniViewHolder;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Transfer;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Acts as its own receiver for request results and as the click listener for the three tab
 * buttons.
 */
public class Transfers extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener {
	
	/**
	 * Container inside the list's empty view; it is hidden whenever a fetch is started and made
	 * visible again in handleResult.
	 */
	private View noResultsView;
	/**
	 * Created in setupView and shown first; the outgoing and completed adapters stay null until
	 * their tab is first selected, which is why several paths null-check them.
	 */
	private TransferAdapter incomingTransfersAdapter;
	private TransferAdapter outgoingTransfersAdapter;
	private TransferAdapter completedTransfersAdapter;
	/**
	 * Set when a fetch for the matching list is started, so later tab switches and resumes don't
	 * request that list again; broadcast type 1 clears all three.
	 */
	boolean incomingTransfersDownloaded;
	boolean outgoingTransfersDownloaded;
	boolean completedTransfersDownloaded;
	
	
	private PullToRefreshListView listView;
	/**
	 * Shared by all three fetch types; handleResult tells them apart by the actionType in the
	 * result bundle.
	 */
	private WalletiniResultReceiver resultReceiver;		
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // new Handler() binds to the looper of the current thread, which is the main thread
        // because onCreate runs there.
        resultReceiver = new WalletiniResultReceiver(new Handler());
        //Register for local broadcasts
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));
        // setupView must run before showCoachmark, which looks up views in the layout that
        // setupView sets.
        setupView();
    	//If not logged in, show coachmark instead of content
        if(!Walletini.isLoggedIn()) showCoachmark();
    }
    
    @Override
  	public void onResume(){
  		super.onResume();
  		// Reattaches this activity so that results arriving while it is resumed go straight to
  		// onReceiveResult.
  		resultReceiver.setReceiver(this);	
  		//Download incoming transfers only once, and only when logged in and online
  		if(!incomingTransfersDownloaded && Walletini.isLoggedIn() && WalletiniHelpers.hasInternetAccess()){
  			listView.setRefreshing(true);
  			noResultsView.setVisibility(View.GONE);
  			HTTPRequestsManager.getInstance().getPendingTransfers(true, resultReceiver);
  			incomingTransfersDownloaded = true;
  		}
		//update UI if there is a pending result
		if(resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}    	
    }
    
    @Override
	public void onPause(){
    	// Detached before the pause so request results don't update views while the activity is in
    	// the background.
    	resultReceiver.setReceiver(null);		
		super.onPause();
    }   
    
    @Override
    public void onDestroy(){
    	resultReceiver = null;  
    	// Unregisters on the same application context that onCreate used to register.
    	LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(broadcastReceiver);
    	super.onDestroy();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		//Open the transfer detail; only pending transfers need a result back. Position is offset by the pull to refresh header.
		Intent transferDetail = new Intent(this,TransferDetail.class);
		transferDetail.putExtra("TransferID",((Transfer)getListAdapter().getItem(position-1)).getTransferID());		
		// Completed transfers open without expecting a result. Pending ones use request code 6,
		// which onActivityResult matches.
		if (getListAdapter() == completedTransfersAdapter) startActivity(transferDetail);
		else this.startActivityForResult(transferDetail, 6);	
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		//We don't really need to read the data variable here.
		if (requestCode == 6) {	
				// Accept and refuse reload the incoming list, plus the completed list if its
				// adapter exists. Cancel reloads only the outgoing list.
				switch(resultCode){
				case TransferDetail.RESULT_ACCEPTED:
					WalletiniHelpers.openDialog(null, this.getString(R.string.transfer_accepted), false, this, null);
					this.incomingTransfersAdapter.setDataSource(getHelper().getPendingTransfers(true));					
					this.incomingTransfersAdapter.notifyDataSetChanged();
					if(completedTransfersAdapter != null){
						this.completedTransfersAdapter.setDataSource(getHelper().getCompletedTransfers());
						this.completedTransfersAdapter.notifyDataSetChanged();
					}
					//Go to the wallet tab
					Tab parentActivity = (Tab)getParent();
					parentActivity.tabHost.setCurrentTabByTag("tab_wallet");
					
					//Send broadcast to refresh wallet
					Intent intent = new Intent("broadcastIntent");
					// Type 3 goes out on the same "broadcastIntent" action this activity listens
					// to, but its own receiver has no case for 3, so only other listeners act on
					// it.
					intent.putExtra("broadcastType", 3);
					LocalBroadcastManager.getInstance(Walletini.getAppContext()).sendBroadcast(intent);						
					
					break;				
				case TransferDetail.RESULT_REFUSED:
					WalletiniHelpers.openDialog(null, this.getString(R.string.transfer_refused), false, this, null);
					this.incomingTransfersAdapter.setDataSource(getHelper().getPendingTransfers(true));					
					this.incomingTransfersAdapter.notifyDataSetChanged();
					if(completedTransfersAdapter != null){
						this.completedTransfersAdapter.setDataSource(getHelper().getCompletedTransfers());
						this.completedTransfersAdapter.notifyDataSetChanged();
					}
					break;
				case TransferDetail.RESULT_CANCELLED:
					WalletiniHelpers.openDialog(null, this.getString(R.string.transfer_canceled), false, this, null);
					this.outgoingTransfersAdapter.setDataSource(getHelper().getPendingTransfers(false));					
					this.outgoingTransfersAdapter.notifyDataSetChanged();
					break;
			}
		}
	}	
	
	private void setupView(){
		setContentView(R.layout.transfers);
		//Setup empty view.
		View noResultsEntity = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_results_view, null);
		((TextView)noResultsEntity.findViewById(R.id.noResultsTitle)).setText(R.string.no_incoming_transfers_title);
		((TextView)noResultsEntity.findViewById(R.id.noResultsText)).setText(R.string.no_incoming_transfers_text);
		Button moreInfoButton = (Button)noResultsEntity.findViewById(R.id.redButton);
		moreInfoButton.setText(R.string.what_is_a_transfer_button_label);
		moreInfoButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The dialog gets this activity both as its context and as its third argument.
				WalletiniCustomDialog sampleDialog = new WalletiniCustomDialog(Transfers.this, 2, Transfers.this);
				sampleDialog.show();
			}
			
		});
		// Attached to the list so the empty view appears whenever the current adapter has no rows.
		getListView().setEmptyView(noResultsEntity); 
		noResultsView = noResultsEntity.findViewById(R.id.noResultsContainer);
		//Setup Tabs. If rounding leaves the three buttons short of the screen width, widen the 2nd tab by a pixel.
        int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        // Row height is 15% of the width; for example, 108 pixels on a 720-pixel screen.
        int rowHeight  = (int)(screenWidth * 0.15);
        int tab1and3Width  = (int)(screenWidth * 0.34375);
        int tab2Width = (int)(screenWidth * 0.3125);
        // The fractions add up to exactly one screen (2 × 0.34375 + 0.3125 = 1), but the int casts
        // can lose a pixel. At 720 pixels the tabs come to 247, 225 and 247, a total of 719, so
        // the middle tab becomes 226. At 480 pixels they are 165, 150 and 165, and nothing
        // changes.
        if((tab1and3Width*2)+tab2Width < screenWidth) tab2Width = tab2Width +1;
        LinearLayout.LayoutParams params1and3 = new LinearLayout.LayoutParams(tab1and3Width,rowHeight);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(tab2Width,rowHeight);
        
         
        //Set up first tab (Incoming Transfers)
        Button incomingTransfersTabButton = (Button)this.findViewById(R.id.incomingTransfersTab);
        incomingTransfersTabButton.setOnClickListener(this);
        incomingTransfersTabButton.setLayoutParams(params1and3);
        
        //Set up second tab (Outgoing Transfers)
        Button outgoingTransfersTabButton = (Button)this.findViewById(R.id.outgoingTransfersTab);
        outgoingTransfersTabButton.setOnClickListener(this);
        outgoingTransfersTabButton.setLayoutParams(params2);
        
        //Set up third tab (Completed Transfers)
        Button completedTransfersTabButton = (Button)this.findViewById(R.id.completedTransfersTab);
        completedTransfersTabButton.setOnClickListener(this);
        completedTransfersTabButton.setLayoutParams(params1and3);
        
        // Filled from the local database right away, so stored transfers show before any server
        // fetch finishes.
        incomingTransfersAdapter = new TransferAdapter(this, getHelper().getPendingTransfers(true));
        setListAdapter(incomingTransfersAdapter);
        listView = (PullToRefreshListView)this.findViewById(R.id.pull_to_refresh_listview);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// A pull always refetches the active list, whatever the download flags say; the
				// final else covers the completed adapter.
				noResultsView.setVisibility(View.INVISIBLE); 
				//Request again for the active tab
				if(getListAdapter() == incomingTransfersAdapter) HTTPRequestsManager.getInstance().getPendingTransfers(true, resultReceiver);
				else if(getListAdapter() == outgoingTransfersAdapter) HTTPRequestsManager.getInstance().getPendingTransfers(false, resultReceiver);
				else HTTPRequestsManager.getInstance().getCompletedTransfers(resultReceiver);
				
			}
        	
        });		

		//Set up coachmark texts and login and register button listeners
        ViewGroup coachmarkView = (ViewGroup)findViewById(R.id.coachmarkView);
		((TextView)coachmarkView.findViewById(R.id.coachmarkTitle)).setText(R.string.cm_transfers_title);
		((TextView)coachmarkView.findViewById(R.id.coachmarkText)).setText(R.string.cm_transfers_text);      
        // Both coachmark buttons share the singleton CoachmarkListener.
        coachmarkView.findViewById(R.id.coachmarkLogin).setOnClickListener(CoachmarkListener.getInstance());
		coachmarkView.findViewById(R.id.coachmarkRegister).setOnClickListener(CoachmarkListener.getInstance());		
       
	}	
	
	/**
	 * Replaces the whole main layout, tabs and list included, with the coachmark; hideCoachmark
	 * reverses both visibilities.
	 */
	private void showCoachmark(){
		findViewById(R.id.coachmarkView).setVisibility(View.VISIBLE);  
		findViewById(R.id.mainLayout).setVisibility(View.GONE);
	}
	   
	private void hideCoachmark(){
		findViewById(R.id.coachmarkView).setVisibility(View.GONE);
		findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Callback used while resumed; it shares handleResult with the replay path in onResume.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	    //Handle result received and update views
		handleResult(resultCode,resultData);
	}	
	
	private void handleResult(int resultCode, Bundle resultData){
		// Shows the empty-view container again, since starting a request hid it; the list then
		// shows it only if the adapter has no rows.
		noResultsView.setVisibility(View.VISIBLE);		
		// On any other status, the error dialog uses the bundle's Error text and its ForceLogout
		// flag, and the adapters are left unchanged.
		if(resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED){
			TransferAdapter adapter;
			ArrayList<Transfer> dataSource;
			// Only actionType is read from the bundle. Outgoing and incoming map to their
			// adapters, and any other value is treated as the completed list. The rows are always
			// reread from the local database.
			if(resultData.getInt("actionType") == HTTPRequestsManager.ACTION_GET_OUTGOING_TRANSFERS){
				dataSource = getHelper().getPendingTransfers(false);
				adapter = outgoingTransfersAdapter;
			}
			else if(resultData.getInt("actionType") == HTTPRequestsManager.ACTION_GET_INCOMING_TRANSFERS) {
				dataSource = getHelper().getPendingTransfers(true);
				adapter = incomingTransfersAdapter;
			}
			else {
				dataSource = getHelper().getCompletedTransfers();
				adapter = completedTransfersAdapter;
			}
			//Brute force:
			adapter.setDataSource(dataSource);
			adapter.notifyDataSetChanged();				
		}
		else WalletiniHelpers.openDialog(this.getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, null);
		//Complete pull to refresh
		listView.onRefreshComplete();	
	}
	
	@Override
	public void onClick(View v) {
		// Each case acts only when its tab is not already shown. It restyles all three buttons,
		// swaps in its adapter, retitles the empty view, and, if online, starts the first fetch
		// for that list. The background drawables are picked per selected tab, so each button has
		// a variant for each of the three states.
		switch (v.getId()){
			case R.id.incomingTransfersTab:
				//Nothing to do if the tab is already active
				if(getListAdapter() != incomingTransfersAdapter){
		        	//Modify style of current button to look pressed and reset style for others.
		        	v.setBackgroundResource(R.drawable.tabs3_1_1st_selected);
		        	((Button)v).setTextColor(getResources().getColor(R.color.textGray));
		        	Button otherTabButton = (Button)findViewById(R.id.outgoingTransfersTab);
		        	otherTabButton.setBackgroundResource(R.drawable.tabs3_2_1st_selected);
		        	otherTabButton.setTextColor(getResources().getColor(R.color.lightGray));
		        	otherTabButton = (Button)findViewById(R.id.completedTransfersTab);
		        	otherTabButton.setBackgroundResource(R.drawable.tabs3_3_1st_selected);
		        	otherTabButton.setTextColor(getResources().getColor(R.color.lightGray));	        	
					setListAdapter(incomingTransfersAdapter);
		        	((TextView)noResultsView.findViewById(R.id.noResultsTitle)).setText(R.string.no_incoming_transfers_title);
					((TextView)noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_incoming_transfers_text);
		        	//Download on first selection
					if(!incomingTransfersDownloaded && WalletiniHelpers.hasInternetAccess()) {
						listView.setRefreshing(true);      			
	        			noResultsView.setVisibility(View.GONE); 					
	        			HTTPRequestsManager.getInstance().getPendingTransfers(true, resultReceiver);
	        			incomingTransfersDownloaded = true;
	        		}
			    }
				break;
			case R.id.outgoingTransfersTab:
				if(getListAdapter() != outgoingTransfersAdapter){
		        	v.setBackgroundResource(R.drawable.tabs3_2_2nd_selected);
		        	((Button)v).setTextColor(getResources().getColor(R.color.textGray));
		        	Button otherTabButton = (Button)findViewById(R.id.incomingTransfersTab);
		        	otherTabButton.setBackgroundResource(R.drawable.tabs3_1_2nd_selected);
		        	otherTabButton.setTextColor(getResources().getColor(R.color.lightGray));
		        	otherTabButton = (Button)findViewById(R.id.completedTransfersTab);
		        	otherTabButton.setBackgroundResource(R.drawable.tabs3_3_2nd_selected);
		        	otherTabButton.setTextColor(getResources().getColor(R.color.lightGray));	        		        	
	        		//Create the adapter on first use
	        		if(outgoingTransfersAdapter == null) outgoingTransfersAdapter = new TransferAdapter(this, getHelper().getPendingTransfers(false));
					setListAdapter(outgoingTransfersAdapter);
		        	((TextView)noResultsView.findViewById(R.id.noResultsTitle)).setText(R.string.no_outgoing_transfers_title);
					((TextView)noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_outgoing_transfers_text);
		        	// Here the first-fetch check looks only at the flag and connectivity.
		        	if(!outgoingTransfersDownloaded && WalletiniHelpers.hasInternetAccess()){
		        		noResultsView.setVisibility(View.GONE);      			
		        		listView.setRefreshing(true);      			   				
		        		HTTPRequestsManager.getInstance().getPendingTransfers(false, resultReceiver);
		        		outgoingTransfersDownloaded = true;
		        	}
			    }
				break;
			case R.id.completedTransfersTab:
				//Nothing to do if the tab is already active
				if(getListAdapter() != completedTransfersAdapter){
		        	v.setBackgroundResource(R.drawable.tabs3_3_3rd_selected);
		        	((Button)v).setTextColor(getResources().getColor(R.color.textGray));
		        	Button otherTabButton = (Button)findViewById(R.id.incomingTransfersTab);
		        	otherTabButton.setBackgroundResource(R.drawable.tabs3_1_3rd_selected);
		        	otherTabButton.setTextColor(getResources().getColor(R.color.lightGray));
		        	otherTabButton = (Button)findViewById(R.id.outgoingTransfersTab);
		        	otherTabButton.setBackgroundResource(R.drawable.tabs3_2_3rd_selected);
		        	otherTabButton.setTextColor(getResources().getColor(R.color.lightGray));	        		        	
		        	// Built lazily on first selection, like the outgoing adapter.
		        	if(completedTransfersAdapter == null) completedTransfersAdapter = new TransferAdapter(this, getHelper().getCompletedTransfers());
					setListAdapter(completedTransfersAdapter);
		        	((TextView)noResultsView.findViewById(R.id.noResultsTitle)).setText(R.string.no_completed_transfers_title);
					((TextView)noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_completed_transfers_text);
		        	if(!completedTransfersDownloaded && WalletiniHelpers.hasInternetAccess()){
		        		listView.setRefreshing(true);
		        		noResultsView.setVisibility(View.GONE);		        	
		        		HTTPRequestsManager.getInstance().getCompletedTransfers(resultReceiver);
		        		completedTransfersDownloaded = true;
		        	}
		           	
			    }
				break;			
		}
	}			
	
	//Listen for changes of logged in status and transfers to update views and trigger requests
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		
		@Override	
		public void onReceive(Context context, Intent intent) {		
			// A missing broadcastType gives -1 and matches no case. Type 0 hides the coachmark, 1
			// resets and shows it, 4 reloads the outgoing list from the database, and 6 and 7
			// select a tab and refresh it.
			switch(intent.getIntExtra("broadcastType", -1)){
				 case 0:
					 hideCoachmark();
					 break;
				 case 1:
					//Clear contents from adapter.
					if(incomingTransfersAdapter != null) incomingTransfersAdapter.notifyDataSetInvalidated();
					if(outgoingTransfersAdapter != null) outgoingTransfersAdapter.notifyDataSetInvalidated();
					if(completedTransfersAdapter != null) completedTransfersAdapter.notifyDataSetInvalidated();
					//Download again after the next login:
					incomingTransfersDownloaded = false;
					outgoingTransfersDownloaded = false;
					completedTransfersDownloaded = false;
					showCoachmark();
					break;
				case 4:
					if(outgoingTransfersAdapter != null){
						outgoingTransfersAdapter.setDataSource(getHelper().getPendingTransfers(false));
						outgoingTransfersAdapter.notifyDataSetChanged();
					}
					break;
				case 6:
					//Select incoming transfers tab and start refresh process
					findViewById(R.id.incomingTransfersTab).performClick();
					// performClick may already have started a first fetch and set the list
					// refreshing, and this check keeps a second request from starting. Otherwise
					// the list is fetched again even if it was downloaded before.
					if(!listView.isRefreshing()) {
						listView.setRefreshing(true);
		        		noResultsView.setVisibility(View.GONE);		        	
		        		HTTPRequestsManager.getInstance().getPendingTransfers(true, resultReceiver);						
					}
					break;
				case 7:
					//Select outgoing transfers tab and start refresh process
					findViewById(R.id.outgoingTransfersTab).performClick();
					if(!listView.isRefreshing()) {
						listView.setRefreshing(true);
		        		noResultsView.setVisibility(View.GONE);		        	
		        		HTTPRequestsManager.getInstance().getPendingTransfers(false, resultReceiver);
					}
					break;					
			}
		}		
	};			    
	
	
	/**
	 * Rows reuse the row_performance layout, with its labels filled with transfer details.
	 */
	private class TransferAdapter extends WalletiniEntityAdapter<Transfer> {
		private SimpleDateFormat dateFormatter;

		public TransferAdapter(Context c, ArrayList<Transfer> items) {

			super(c, items);
			// One formatter per adapter; getView resets its time zone for every row, so each date
			// prints in its own event's zone. The pattern gives weekday, month, day and year, then
			// the hour, minutes and AM/PM marker after "@".
			dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TransferViewHolder h;
			// Views are looked up once per inflated row and cached in the holder kept as the
			// view's tag; recycled rows reuse that holder.
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_performance, null);
				h = new TransferViewHolder();
				h.title = (TextView) convertView.findViewById(R.id.performanceTitle);  
				h.date = (TextView) convertView.findViewById(R.id.performanceLabel1);				
		   		h.venue = (TextView) convertView.findViewById(R.id.performanceLabel2);
		   		h.city = (TextView) convertView.findViewById(R.id.performanceLabel3);
		   		h.user = (TextView) convertView.findViewById(R.id.performanceLabel4);
		   		h.tickets = (TextView) convertView.findViewById(R.id.performanceLabel5);
				h.showbill = (WalletiniImageView)convertView.findViewById(R.id.picture);					
				convertView.setTag(h);
			}
			else h = (TransferViewHolder) convertView.getTag();
			// Follows transfer to performance to event to venue with no null checks, so each
			// listed transfer needs all of these linked.
			Transfer transfer = (Transfer) this.getItem(position);			
			Performance performance = transfer.getPerformance();
			Event event = performance.getEvent();
			Venue venue = event.getVenue();		
			dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
			// The event is stored on the holder, which is passed to the image downloader below.
			h.event = event;
			h.title.setText(Html.fromHtml(event.getTitle()));
			h.date.setText(dateFormatter.format(performance.getDate()));
			h.venue.setText(venue.getName());
			h.city.setText(venue.getCity() + ", " + venue.getState());
			h.user.setText((transfer.isIncoming()?"From: ":"To: ") + transfer.getUser().getUserNameString());
			// The ticket count comes from a database query run each time the row is drawn.
			int ticketCount = getHelper().getTicketsForTransfer(transfer).size();
			// The plural "s" is added only for counts above one. For example, 3 tickets with
			// status 'P' give "3 pending tickets", and 1 ticket with another status gives "1
			// ticket".
			String ticketStr = ticketCount + " "; //A single space between the number of tickets and rest of the string.
			if(transfer.getStatus()=='P') ticketStr += "pending ";
			ticketStr += "ticket" + (ticketCount > 1 ? "s" : "");
			h.tickets.setText(ticketStr);
			
			//Set event image: from the event, from the cache, or download it.			
			Bitmap userImage = event.getShowbill();
			String imagePath = event.getShowbillPath();
			if(imagePath != null){
				if(userImage != null)  h.showbill.setImageBitmap(userImage);
				else{
					Bitmap cachedImage = WalletiniImageDownloader.getInstance().eventShowbillsCache.get(event.getEventID());					
					if(cachedImage == null){
						// The placeholder is set before the download starts, so a recycled row
						// shows it rather than the old image while waiting.
						h.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
						WalletiniImageDownloader.getInstance().downloadShowbillForEvent(event.getEventID(), imagePath, h);
					}
					else h.showbill.setImageBitmap(cachedImage);						
				}				
			}else h.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));	        		  				 

			return convertView;
		}
	}
	
	/**
	 * The showbill and event fields that getView sets come from WalletiniViewHolder; this class
	 * adds only the text views.
	 */
	private static class TransferViewHolder extends WalletiniViewHolder{
		TextView title;
		TextView date;
		TextView venue;
		TextView city;
		TextView user;
		TextView tickets;		
	}  	
  
}
