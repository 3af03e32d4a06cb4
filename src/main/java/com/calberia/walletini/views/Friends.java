/*
 * Shows a Facebook-linked friends screen with two tabs, one listing friends and one listing
 * friends' orders, each backed by a WalletiniEntityAdapter subclass filled from the database
 * helper. Loading runs as a chain through resultReceiver: requestUIDs returns UIDs, handleResult
 * passes them to storeFacebookUIDs, that step's completion sets syncDone and calls getFriends, and
 * a finished fetch reloads the matching adapter from getHelper(). The flags friendsDownloaded and
 * friendsOrdersDownloaded allow one automatic fetch per tab until a type 1 local broadcast clears
 * them. A local broadcast receiver, registered in onCreate and removed in onDestroy, switches the
 * coachmark that covers the main layout on and off.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.CoachmarkListener;
import com.calberia.walletini.logic.FacebookManager;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniEntityAdapter;
import com.calberia.walletini.logic.WalletiniImageDownloader;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.logic.WalletiniViewHolder;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.User;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniListDialog;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Serves as the receiver for request results and as the click listener for both tab buttons and
 * the connect-with-Facebook case; which tab is active is never stored, it is read from which
 * adapter is currently set.
 */
public class Friends extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener {

	/**
	 * Created in setupView, while friendsOrdersAdapter stays null until the orders tab is first
	 * opened, which is why the broadcast receiver null-checks it.
	 */
	private FriendAdapter friendsAdapter;
	private FriendOrderAdapter friendsOrdersAdapter;
	private PullToRefreshListView listView;
	private View noResultsView;
	private WalletiniResultReceiver resultReceiver;
	/**
	 * Set to true when the automatic fetch starts, not when it succeeds, so a failed request is
	 * not retried automatically; only pull-to-refresh fetches again until a type 1 broadcast
	 * clears the flags.
	 */
	private boolean friendsDownloaded, friendsOrdersDownloaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler binds to the looper of the thread running onCreate.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		// The receiver listens for the action "broadcastIntent" and branches on its
		// "broadcastType" extra.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));
		setupView();
		if (!Walletini.isLoggedIn()) {
			showCoachmark();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reattaches the receiver detached in onPause; results that arrived meanwhile are read
		// back below through the pending result fields.
		resultReceiver.setReceiver(this);
		// Starts the chain automatically only once, and only with a valid Facebook session and
		// network access.
		if (!friendsDownloaded && FacebookManager.getInstance().facebook.isSessionValid() && WalletiniHelpers.hasInternetAccess()) {
			listView.setRefreshing(true);
			noResultsView.setVisibility(View.GONE);
			FacebookManager.getInstance().requestUIDs(resultReceiver);
			friendsDownloaded = true;
		}
		// The pending result is handled once and then reset, so a later resume does not handle it
		// again.
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}

	@Override
	public void onPause() {
		// Detaching keeps results from reaching this activity's views while it is paused.
		resultReceiver.setReceiver(null);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		resultReceiver = null;
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void setupView() {
		setContentView(R.layout.friends);
		//set the no results empty view
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout becomes the ListView's empty view, which the list shows only while
		// its adapter has no rows. noResultsView is a container inside it that is hidden during a
		// load and shown again in handleResult, so the empty message does not flash while data is
		// still loading.
		View noResultsLayout = inflater.inflate(R.layout.no_results_view, null);
		((TextView) noResultsLayout.findViewById(R.id.noResultsTitle)).setText(R.string.no_friends_title);
		((TextView) noResultsLayout.findViewById(R.id.noResultsText)).setText(R.string.no_friends_text);
		getListView().setEmptyView(noResultsLayout);
		noResultsView = noResultsLayout.findViewById(R.id.noResultsContainer);
		Button tellAFriend = (Button)noResultsView.findViewById(R.id.redButton);
		tellAFriend.setText(R.string.tell_a_friend);
		tellAFriend.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				WalletiniListDialog dialogTellAFriend = new WalletiniListDialog(Friends.this, 0, Friends.this);
				dialogTellAFriend.show();
			}
		});
		//setup the tabs
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation") int width = display.getWidth();
		int buttonHeight;
		// Each tab gets half the screen width and a height of 30% of that half; for a width of 720
		// this is 360 by 108.
		buttonHeight = (int) (width/2 * 0.3);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width/2, buttonHeight);
		Button friendsListTab = (Button) findViewById(R.id.friendsListTab);
		friendsListTab.setOnClickListener(this);
		friendsListTab.setLayoutParams(lp);
		Button friendsEventsTab = (Button) findViewById(R.id.friendsEventsTab);
		friendsEventsTab.setOnClickListener(this);
		friendsEventsTab.setLayoutParams(lp);
		//set the adapters
		friendsAdapter = new FriendAdapter(this, getHelper().getFriends());
		setListAdapter(friendsAdapter);
		listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override public void onRefresh() {
				noResultsView.setVisibility(View.GONE);
				// Once syncDone is set, a refresh fetches only the active tab's data. Before that
				// it restarts the whole chain, which ends in getFriends, so a refresh on the
				// orders tab at that point reloads only the friends adapter.
				if (FacebookManager.getInstance().syncDone) {
					if (getListAdapter()==friendsAdapter)
						HTTPRequestsManager.getInstance().getFriends(resultReceiver);
					else HTTPRequestsManager.getInstance().getFriendsOrders(0, resultReceiver);
				}
				else FacebookManager.getInstance().requestUIDs(resultReceiver);
			}
		});
		//setup the coachmark
		ViewGroup coachmarkView = (ViewGroup) findViewById(R.id.coachmarkView);
		((TextView)coachmarkView.findViewById(R.id.coachmarkTitle)).setText(R.string.cm_friends_title);
		((TextView)coachmarkView.findViewById(R.id.coachmarkText)).setText(R.string.cm_friends_text);
		// Both coachmark buttons share the same CoachmarkListener instance.
		coachmarkView.findViewById(R.id.coachmarkLogin).setOnClickListener(CoachmarkListener.getInstance());
		coachmarkView.findViewById(R.id.coachmarkRegister).setOnClickListener(CoachmarkListener.getInstance());
		//setup facebook authentication
		if (!FacebookManager.getInstance().facebook.isSessionValid()) {
			((RelativeLayout)findViewById(R.id.connectWithFacebookLayout)).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	private void showCoachmark() {
		findViewById(R.id.coachmarkView).setVisibility(View.VISIBLE);
		findViewById(R.id.mainLayout).setVisibility(View.GONE);
	}

	private void hideCoachmark() {
		findViewById(R.id.coachmarkView).setVisibility(View.GONE);
		findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the Facebook SDK so it can finish an authorize() flow. After that,
		// any RESULT_OK, whatever its request code, swaps the connect layout for the list and
		// starts the chain.
		FacebookManager.getInstance().facebook.authorizeCallback(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			((RelativeLayout)findViewById(R.id.connectWithFacebookLayout)).setVisibility(View.GONE);
			((PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview)).setVisibility(View.VISIBLE);
			listView.setRefreshing(true);
			noResultsView.setVisibility(View.GONE);
			FacebookManager.getInstance().requestUIDs(resultReceiver);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Subtracts one from the list position to get the adapter index, so position 3 reads
		// adapter item 2.
		super.onListItemClick(l, v, position, id);
		if (getListAdapter()==friendsAdapter) {
			Intent friendDetail = new Intent(this, FriendDetail.class);
			friendDetail.putExtra("UserID", friendsAdapter.getItem(position-1).getUserID());
			startActivity(friendDetail);
		}
		else {
			Intent performanceDetail = new Intent(this, PerformanceDetail.class);
			performanceDetail.putExtra("PerformanceID", friendsOrdersAdapter.getItem(position-1).getPerformance().getPerformanceID());
			startActivity(performanceDetail);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}

	private void handleResult(int resultCode, Bundle resultData) {
		// actionType names the request that produced this result and is read for both success and
		// error.
		int action = resultData.getInt("actionType");
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED) {
			// Step one of the chain: the Facebook UIDs are sent on for storing.
			if (action == HTTPRequestsManager.ACTION_GET_FACEBOOK_UIDS) {
				HTTPRequestsManager.getInstance().storeFacebookUIDs(resultData.getString("OwnUID"), resultData.getStringArrayList("FriendsUIDs"), resultReceiver);
			}
			else if (action == HTTPRequestsManager.ACTION_STORE_FACEBOOK_UIDS) {
				FacebookManager.getInstance().syncDone = true;
				HTTPRequestsManager.getInstance().getFriends(resultReceiver);
			}
			else {
				WalletiniEntityAdapter updatedAdapter;
				ArrayList newDataSource;
				if (action == HTTPRequestsManager.ACTION_GET_FRIENDS) {
					newDataSource = getHelper().getFriends();
					updatedAdapter = friendsAdapter;
				}
				else {
					newDataSource = getHelper().getFriendsOrders();
					updatedAdapter = friendsOrdersAdapter;
				}
				noResultsView.setVisibility(View.VISIBLE);
				// The new rows come from the database helper, not from resultData.
				updatedAdapter.setDataSource(newDataSource);
				updatedAdapter.notifyDataSetChanged();
				// Ends the pull-to-refresh indicator that was started by setRefreshing or by the
				// user's pull.
				listView.onRefreshComplete();
			}
		} else {
			noResultsView.setVisibility(View.VISIBLE);
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, null);
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onClick(View view) {
		// Selecting a tab swaps the two buttons' backgrounds and text colours, the empty-view
		// texts and the list adapter; a click on the tab that is already active does nothing.
		switch(view.getId()) {
		case R.id.friendsListTab:
			if (getListAdapter()!=friendsAdapter) {
				view.setBackgroundResource(R.drawable.tabs2_1st_selected);
				((Button)view).setTextColor(getResources().getColor(R.color.textGray));
				Button otherTab = (Button) findViewById(R.id.friendsEventsTab);
				otherTab.setBackgroundResource(R.drawable.tabs2_2nd_unselected);
				otherTab.setTextColor(getResources().getColor(R.color.lightGray));
				setListAdapter(friendsAdapter);
				((TextView)noResultsView.findViewById(R.id.noResultsTitle)).setText(R.string.no_friends_title);
				((TextView)noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_friends_text);
				// Same once-only guard as in onResume, so opening the friends tab can start the
				// first load.
				if (!friendsDownloaded && FacebookManager.getInstance().facebook.isSessionValid() && WalletiniHelpers.hasInternetAccess()) {
					listView.setRefreshing(true);
					noResultsView.setVisibility(View.GONE);
					FacebookManager.getInstance().requestUIDs(resultReceiver);
					friendsDownloaded = true;
				}
			}
			break;
		case R.id.friendsEventsTab:
			if (getListAdapter()!=friendsOrdersAdapter) {
				view.setBackgroundResource(R.drawable.tabs2_2nd_selected);
				((Button)view).setTextColor(getResources().getColor(R.color.textGray));
				Button otherTab = (Button) findViewById(R.id.friendsListTab);
				otherTab.setBackgroundResource(R.drawable.tabs2_1st_unselected);
				otherTab.setTextColor(getResources().getColor(R.color.lightGray));
				((TextView)noResultsView.findViewById(R.id.noResultsTitle)).setText(R.string.no_friends_orders_title);
				((TextView)noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_friends_orders_text);

				// Built lazily from the stored orders the first time this tab opens and reused
				// afterwards.
				if (friendsOrdersAdapter==null)
					friendsOrdersAdapter = new FriendOrderAdapter(Friends.this,
							getHelper().getFriendsOrders());
				setListAdapter(friendsOrdersAdapter);

				if (!friendsOrdersDownloaded && FacebookManager.getInstance().facebook.isSessionValid() && WalletiniHelpers.hasInternetAccess()) {
					listView.setRefreshing(true);
					noResultsView.setVisibility(View.GONE);
					HTTPRequestsManager.getInstance().getFriendsOrders(0, resultReceiver);
					friendsOrdersDownloaded = true;
				}
			}
			break;
		case R.id.connectWithFacebookButton:
			// Switches to the friends tab first, through this same onClick, so the friends list is
			// the one refreshed after login.
			findViewById(R.id.friendsListTab).performClick();
			// Asks for no extra permissions; the listener below handles the outcome.
			FacebookManager.getInstance().facebook.authorize(this, new String[]{}, new Facebook.DialogListener() {
				@Override public void onComplete(Bundle values) {
					// Saves the token and its expiry in the private "UserData" preferences; commit
					// writes them before the list is refreshed.
					SharedPreferences.Editor editor = getSharedPreferences("UserData", Context.MODE_PRIVATE).edit();
					editor.putString("access_token", FacebookManager.getInstance().facebook.getAccessToken());
					editor.putLong("access_expires", FacebookManager.getInstance().facebook.getAccessExpires());
					editor.commit();
					((RelativeLayout)findViewById(R.id.connectWithFacebookLayout)).setVisibility(View.GONE);
					((PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview)).setVisibility(View.VISIBLE);
					listView.setRefreshing(true);
					noResultsView.setVisibility(View.GONE);
					FacebookManager.getInstance().requestUIDs(resultReceiver);
				}
				@Override public void onFacebookError(FacebookError e) {
					// Routes Facebook errors to onError so both cases show the same dialog;
					// cancelling does nothing and leaves the connect layout visible.
					onError(null);
				}
				@Override public void onError(DialogError e) {
					WalletiniHelpers.openDialog(getString(R.string.oops), getString(R.string.facebook_error), false, Friends.this, null);
				}
				@Override public void onCancel() {
				}
			});
			break;
		}
	}

	/**
	 * Binds friend rows using a view holder stored in each row's tag, so recycled rows skip the
	 * inflate and lookup work.
	 */
	private class FriendAdapter extends WalletiniEntityAdapter<User> {

		public FriendAdapter(Context context, ArrayList<User> dataSource) {
			super(context, dataSource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendViewHolder vh;
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_friend, null);
				vh = new FriendViewHolder();
				vh.friendName = (WalletiniTextView) convertView.findViewById(R.id.friendName);
				vh.userPicture = (WalletiniImageView) convertView.findViewById(R.id.picture);
				convertView.setTag(vh);
			} else vh = (FriendViewHolder) convertView.getTag();
			User user = getItem(position);
			// Updated on every bind, including recycled rows, so the holder always refers to the
			// user now shown in the row.
			vh.user = user;
			vh.friendName.setText(user.getUserNameString());
			Bitmap friendPicture = user.getPicture();
			String picturePath = user.getPicturePath();
			// Picture lookup order: the bitmap held on the user, then the downloader cache keyed
			// by user ID, else a placeholder plus a download that is handed the holder; with no
			// picture path only the placeholder is shown.
			if (picturePath != null) {
				if (friendPicture != null)
					vh.userPicture.setImageBitmap(friendPicture);
				else {
					Bitmap cachedFriendPicture = WalletiniImageDownloader.getInstance().userPicturesCache.get(user.getUserID());
					if (cachedFriendPicture == null) {
						vh.userPicture.setImageDrawable(getResources().getDrawable(R.drawable.dummy_profile));
						WalletiniImageDownloader.getInstance().downloadImageForUser(user.getUserID(), picturePath, vh);
					} else vh.userPicture.setImageBitmap(cachedFriendPicture);
				}
			} else vh.userPicture.setImageDrawable(getResources().getDrawable(R.drawable.dummy_profile));
			return convertView;
		}

	}

	private class FriendOrderAdapter extends WalletiniEntityAdapter<Order> {

		private SimpleDateFormat dateFormatter;
		public FriendOrderAdapter(Context context, ArrayList<Order> dataSource) {
			super(context, dataSource);
			// Formats a weekday, month, day, year and 12-hour time with an AM/PM marker, using the
			// default locale; one instance is shared by all rows.
			dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendOrderViewHolder vh;
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_friend_order, null);
				vh = new FriendOrderViewHolder();
				vh.sectionTitle = (TextView) convertView.findViewById(R.id.sectionTitle);
				vh.title = (TextView) convertView.findViewById(R.id.performanceTitle);
				vh.date = (TextView) convertView.findViewById(R.id.performanceLabel1);
				vh.venue = (TextView) convertView.findViewById(R.id.performanceLabel2);
				vh.city = (TextView) convertView.findViewById(R.id.performanceLabel3);
				vh.userName = (TextView) convertView.findViewById(R.id.performanceLabel4);
				vh.tickets = (TextView) convertView.findViewById(R.id.performanceLabel5);
				vh.showbill = (WalletiniImageView) convertView.findViewById(R.id.picture);
				vh.userPicture = (WalletiniImageView) convertView.findViewById(R.id.friendPicture);
				convertView.setTag(vh);
			} else vh = (FriendOrderViewHolder) convertView.getTag();

			Order order = getItem(position);
			User friend = order.getUser();
			Performance performance = order.getPerformance();
			Event event = performance.getEvent();
			Venue venue = event.getVenue();
			vh.event = event;
			vh.user = friend;

			// The time zone must be set per row before formatting, because the shared formatter
			// keeps whatever zone the previous row set.
			dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
			vh.title.setText(event.getTitle());
			vh.date.setText(dateFormatter.format(performance.getDate()));
			vh.venue.setText(venue.getName());
			vh.city.setText(venue.getCity()+", "+venue.getState());
			vh.userName.setText(friend.getUserNameString());
			int tickets = order.getTickets().size();
			// One ticket reads "has 1 ticket" and three read "has 3 tickets".
			vh.tickets.setText("has "+ tickets +" ticket"+(tickets>1?"s":""));

			Bitmap showbillImage = event.getShowbill();
			String showbillPath = event.getShowbillPath();
			// Same lookup order as the friend picture, but for the event showbill, keyed by event
			// ID, with no_showbill as the placeholder.
			if (showbillPath != null) {
				if (showbillImage != null)
					vh.showbill.setImageBitmap(showbillImage);
				else {
					Bitmap cachedShowbill = WalletiniImageDownloader.getInstance().eventShowbillsCache.get(event.getEventID());
					if (cachedShowbill==null) {
						vh.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
						WalletiniImageDownloader.getInstance().downloadShowbillForEvent(event.getEventID(), showbillPath, vh);
					} else vh.showbill.setImageBitmap(cachedShowbill);
				}
			} else vh.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));

			Bitmap friendPicture = friend.getPicture();
			String picturePath = friend.getPicturePath();
			if (picturePath != null) {
				if (friendPicture != null)
					vh.userPicture.setImageBitmap(friendPicture);
				else {
					Bitmap cachedFriendPicture = WalletiniImageDownloader.getInstance().userPicturesCache.get(friend.getUserID());
					if (cachedFriendPicture==null) {
						vh.userPicture.setImageDrawable(getResources().getDrawable(R.drawable.dummy_profile));
						WalletiniImageDownloader.getInstance().downloadImageForUser(friend.getUserID(), picturePath, vh);
					} else vh.userPicture.setImageBitmap(cachedFriendPicture);
				}
			} else vh.userPicture.setImageDrawable(getResources().getDrawable(R.drawable.dummy_profile));

			int section = performance.getSection();
			// A header shows on the first row and wherever the section changes from the row above,
			// so it groups rows only when equal sections are adjacent; sections 0, 0, 1 put
			// headers on rows 0 and 2.
			if (position == 0 || section != getItem(position -1).getPerformance().getSection()) {
				vh.sectionTitle.setVisibility(View.VISIBLE);
				// Sections 0 (today) and above index the title array directly, so the array needs
				// an entry at every such value. A negative section reads "Past events".
				if (section >= 0)
					vh.sectionTitle.setText(getResources().getStringArray(R.array.upcoming_events_orders_section_titles)[section]);
				else vh.sectionTitle.setText("Past events");
			}
			else vh.sectionTitle.setVisibility(View.GONE);

			return convertView;
		}

	}

	/**
	 * The userPicture, showbill, user and event fields used in getView come from
	 * WalletiniViewHolder; these subclasses add only the text views for each row layout.
	 */
	private static class FriendViewHolder extends WalletiniViewHolder {
		TextView friendName;
	}

	private static class FriendOrderViewHolder extends WalletiniViewHolder {
		TextView sectionTitle;
		TextView title;
		TextView date;
		TextView venue;
		TextView city;
		TextView userName;
		TextView tickets;
	}

	/**
	 * Created as a field, so it exists before onCreate registers it.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no case and is ignored.
			switch (intent.getIntExtra("broadcastType", -1)) {
			case 0:
				// Type 0 removes the coachmark and shows the main layout again.
				hideCoachmark();
				break;
			// Type 1 (log-out, which ends the Facebook session) resets both download flags so the
			// next visit downloads again, offers the connect layout again, and shows the coachmark.
			case 1:
				// The orders adapter exists only after that tab has been opened, hence the null
				// checks.
				if (friendsAdapter!=null) friendsAdapter.notifyDataSetInvalidated();
				if (friendsOrdersAdapter!=null) friendsOrdersAdapter.notifyDataSetInvalidated();
				friendsDownloaded = false;
				friendsOrdersDownloaded = false;
				findViewById(R.id.connectWithFacebookLayout).setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				showCoachmark();
				break;
			}
		}
	};
}
