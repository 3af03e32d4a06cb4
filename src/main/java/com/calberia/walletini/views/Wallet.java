/*
 * Shows the user's ticket orders in a pull-to-refresh list with two tabs, upcoming and past, each
 * backed by its own OrderAdapter filled from the orders stored by the DatabaseHelper. Fetches go
 * through HTTPRequestsManager.getOrders, whose boolean picks past (true) or upcoming (false).
 * Results reach handleResult through a WalletiniResultReceiver that is attached only between
 * onResume and onPause, and onResume replays a result that arrived while paused. Local broadcasts
 * carrying an integer broadcastType react to login, logout, tab jumps and stored orders. A
 * coachmark takes the place of the main layout for logged-out users, and the past adapter is only
 * built on the first click of its tab.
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
import android.view.Display;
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
import com.calberia.walletini.logic.DatabaseHelper;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniEntityAdapter;
import com.calberia.walletini.logic.WalletiniImageDownloader;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.logic.WalletiniViewHolder;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class Wallet extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener {

	private PullToRefreshListView listView;

	private WalletiniResultReceiver resultReceiver;
	private OrderAdapter upcomingOrdersAdapter, pastOrdersAdapter;
	private View noResultsView;
	/**
	 * Each flag is set when a fetch is issued, not when it succeeds, so a given tab fetches once
	 * per login; logout (broadcast type 1) clears both so the next resume or tab click fetches
	 * again.
	 */
	private boolean upcomingOrdersDownloaded, pastOrdersDownloaded;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled while the
	 * activity is paused, unlike network results.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, which matches no case; any value other than 0, 1, 2, 3 or
			// 5 is ignored the same way.
			final int broadcastType = intent.getIntExtra("broadcastType", -1);
			switch (broadcastType) {
			case 0:
				// refresh with network call when user logs in, because
				// last download could've been from previously logged
				// out user. The tab on screen is fetched; the upcoming one is also fetched on resume
				hideCoachmark();
				listView.setRefreshing(true);
				noResultsView.setVisibility(View.GONE);
				// Refreshes the tab on screen: true (past) only when the past adapter is the one
				// shown; before that tab is first opened the field is null and the upcoming
				// adapter is shown, so this is false.
				HTTPRequestsManager.getInstance().getOrders(getListAdapter() == pastOrdersAdapter, resultReceiver);
				break;
			case 1:
				// data is managed in the DatabaseHelper, so we don't have
				// to purge anything from here. Just reset the boolean
				if (upcomingOrdersAdapter != null) upcomingOrdersAdapter.notifyDataSetInvalidated();
				if (pastOrdersAdapter != null) pastOrdersAdapter.notifyDataSetInvalidated();
				// Both adapters now show an empty list, and the cleared flags make onResume or a
				// tab click download again after the next login.
				upcomingOrdersDownloaded = pastOrdersDownloaded = false;
				showCoachmark();
				break;
			case 2:
				// Going through performClick reuses onClick's tab styling and adapter swap; if
				// upcoming is already shown, onClick changes nothing.
				findViewById(R.id.upcomingEventsTab).performClick();
				if (!listView.isRefreshing()) {
					// pull only if we are not in the middle of an update already
					listView.setRefreshing(true);
					noResultsView.setVisibility(View.GONE);
					HTTPRequestsManager.getInstance().getOrders(false, resultReceiver);
				}
				break;
			case 3:
				// order has been downloaded and stored in the database
				upcomingOrdersAdapter.setDataSource(getHelper().getUserUpcomingOrders());
				upcomingOrdersAdapter.notifyDataSetChanged();
				break;
			case 5:
				// Type 5 only touches an existing past adapter, because a null one is later built
				// from the current database when the past tab is opened.
				if (pastOrdersAdapter != null) {
					// only update data source for past orders adapter if it exists
					// as if it's null, it will be created with the updated dataset
					// next time it's accessed
					pastOrdersAdapter.setDataSource(getHelper().getUserPastOrders());
					pastOrdersAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Handler is created on the main thread in onCreate, so results are delivered where
		// views can be touched.
		resultReceiver = new WalletiniResultReceiver(new Handler());

		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));

		setContentView(R.layout.wallet);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View noResultsLayout = inflater.inflate(R.layout.no_results_view, null);
		// The inflated layout becomes the list's empty view and only shows while the current
		// adapter has no rows.
		getListView().setEmptyView(noResultsLayout);

		// Only the container is toggled: hidden while a fetch runs, so the empty message does not
		// flash, and shown again by handleResult.
		noResultsView = noResultsLayout.findViewById(R.id.noResultsContainer);
		setUpNoUpcomingTicketsCoachMark();

		final Display display = getWindowManager().getDefaultDisplay();
		final int width = display.getWidth();
		// Each tab gets half the screen width, with integer division first: width 720 gives tabs
		// 360 wide and (int)(360 * 0.3) = 108 high; width 721 also gives 360.
		final int height = (int) ((width / 2) * 0.3);// tabs keep a 1 : 0.3 ratio

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width / 2, height);

		// tabs initial state
		Button upcomingEventsTab = (Button) findViewById(R.id.upcomingEventsTab);
		upcomingEventsTab.setOnClickListener(this);
		upcomingEventsTab.setLayoutParams(lp);

		Button pastEventsTab = (Button) findViewById(R.id.pastEventsTab);
		pastEventsTab.setOnClickListener(this);
		pastEventsTab.setLayoutParams(lp);

		// show stored orders while data is loading
		upcomingOrdersAdapter = new OrderAdapter(Wallet.this, getHelper().getUserUpcomingOrders());
		// Stored orders are shown at once, and onResume then decides whether to fetch fresh ones.
		setListAdapter(upcomingOrdersAdapter);

		listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);

		listView.getRefreshableView().setScrollingCacheEnabled(true);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				noResultsView.setVisibility(View.GONE);
				// A pull always refreshes the tab on screen; unlike the tab clicks, it ignores the
				// downloaded flags and the connection check.
				if (getListAdapter() == upcomingOrdersAdapter) HTTPRequestsManager.getInstance().getOrders(false, resultReceiver);
				else HTTPRequestsManager.getInstance().getOrders(true, resultReceiver);
			}
		});

		/*
		 * coachmark
		 */
		ViewGroup coachmarkView = (ViewGroup) findViewById(R.id.coachmarkView);
		((TextView) coachmarkView.findViewById(R.id.coachmarkTitle)).setText(R.string.cm_wallet_title);
		((TextView) coachmarkView.findViewById(R.id.coachmarkText)).setText(R.string.cm_wallet_text);
		coachmarkView.findViewById(R.id.coachmarkAdditionalText).setVisibility(View.VISIBLE);
		coachmarkView.findViewById(R.id.coachmarkLogin).setOnClickListener(CoachmarkListener.getInstance());
		coachmarkView.findViewById(R.id.coachmarkRegister).setOnClickListener(CoachmarkListener.getInstance());

		// show for logged out users
		if (!Walletini.isLoggedIn()) showCoachmark();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Attaching here and detaching in onPause means results that arrive in between are held as
		// pending instead of touching views that are not shown.
		resultReceiver.setReceiver(this);

		// download data if we don't have it already. onResume() could be called multiple times,
		// for ex if another activity is shown. if user is not logged in or there is no internet
		// connection, nothing is downloaded
		if (!upcomingOrdersDownloaded && Walletini.isLoggedIn() && WalletiniHelpers.hasInternetAccess()) {
			listView.setRefreshing(true);
			noResultsView.setVisibility(View.GONE);
			HTTPRequestsManager.getInstance().getOrders(false, resultReceiver);
			upcomingOrdersDownloaded = true;
		}

		// deliver a result that arrived while paused
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}

	@Override
	public void onPause() {
		resultReceiver.setReceiver(null);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Dropping the receiver here means any broadcast or callback after onDestroy has none to
		// pass to getOrders.
		resultReceiver = null;
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent orderDetail = new Intent(Wallet.this, OrderDetail.class);
		// The adapter index is one less than the clicked list position, so position 1 opens the
		// first order.
		orderDetail.putExtra("OrderID", ((Order) getListAdapter().getItem(position - 1)).getOrderID());
		startActivity(orderDetail);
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
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}

	@SuppressWarnings("boxing")
	private void handleResult(int resultCode, Bundle resultData) {
		noResultsView.setVisibility(View.VISIBLE);
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED) {
			final ArrayList<Order> newDataSource;
			final OrderAdapter updatedAdapter;

			// actionType tells which query finished, so only that adapter is reloaded, even if the
			// user has changed tabs since the request.
			if (resultData.getInt("actionType") == HTTPRequestsManager.ACTION_GET_UPCOMING_ORDERS) {
				// only the upcoming orders were updated
				newDataSource = getHelper().getUserUpcomingOrders();
				updatedAdapter = upcomingOrdersAdapter;
			}
			else {
				newDataSource = getHelper().getUserPastOrders();
				updatedAdapter = pastOrdersAdapter;
			}

			updatedAdapter.setDataSource(newDataSource);
			updatedAdapter.notifyDataSetChanged();
		}
		else {
			// On failure the server's "Error" text is shown, and "ForceLogout" is passed to the
			// dialog helper along with it.
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"),
					resultData.getBoolean("ForceLogout"), Wallet.this, null);
		}

		// Runs on both paths, so the pull-to-refresh spinner stops whether the request succeeded
		// or failed.
		listView.onRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upcomingEventsTab:
			// Clicking the tab already shown does nothing, so the downloaded check below runs only
			// on a real switch.
			if (getListAdapter() != upcomingOrdersAdapter) {
				v.setBackgroundResource(R.drawable.tabs2_1st_selected);
				((Button) v).setTextColor(getResources().getColor(R.color.textGray));

				final Button otherTab = (Button) findViewById(R.id.pastEventsTab);
				otherTab.setBackgroundResource(R.drawable.tabs2_2nd_unselected);
				otherTab.setTextColor(getResources().getColor(R.color.lightGray));

				setListAdapter(upcomingOrdersAdapter);
				// The past tab overwrites the shared empty-view texts, so the upcoming ones are
				// restored here.
				setUpNoUpcomingTicketsCoachMark();

				// Unlike onResume, this does not check the login state.
				if (!upcomingOrdersDownloaded && WalletiniHelpers.hasInternetAccess()) {
					listView.setRefreshing(true);
					noResultsView.setVisibility(View.GONE);
					HTTPRequestsManager.getInstance().getOrders(false, resultReceiver);
					upcomingOrdersDownloaded = true;
				}
			}
			break;
		case R.id.pastEventsTab:
			if (getListAdapter() != pastOrdersAdapter) {
				v.setBackgroundResource(R.drawable.tabs2_2nd_selected);
				((Button) v).setTextColor(getResources().getColor(R.color.textGray));

				final Button otherTab = (Button) findViewById(R.id.upcomingEventsTab);
				otherTab.setBackgroundResource(R.drawable.tabs2_1st_unselected);
				otherTab.setTextColor(getResources().getColor(R.color.lightGray));

				if (pastOrdersAdapter == null) {
					// creating it only when user hits the tab for the first time to reduce load time
					pastOrdersAdapter = new OrderAdapter(Wallet.this, getHelper().getUserPastOrders());
				}
				setListAdapter(pastOrdersAdapter);

				// update the no results message for past orders
				((TextView) noResultsView.findViewById(R.id.noResultsTitle)).setText(R.string.no_past_orders_title);
				((TextView) noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_past_orders_text);

				// download only once
				if (!pastOrdersDownloaded && WalletiniHelpers.hasInternetAccess()) {
					noResultsView.setVisibility(View.GONE);
					listView.setRefreshing(true);
					HTTPRequestsManager.getInstance().getOrders(true, resultReceiver);
					pastOrdersDownloaded = true;
				}
			}
			break;
		}
	}

	/**
	 * Sets the upcoming empty-view texts and points the red button at the Import screen; it is
	 * called again on each switch back to the upcoming tab.
	 */
	private void setUpNoUpcomingTicketsCoachMark() {
		((TextView) noResultsView.findViewById(R.id.noResultsTitle)).setText(R.string.no_upcoming_orders_title);
		((TextView) noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_upcoming_orders_text);
		Button loadTickets = (Button) noResultsView.findViewById(R.id.redButton);
		loadTickets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent importView = new Intent(Wallet.this, Import.class);
				startActivity(importView);
			}
		});
	}

	/**
	 * Binds each Order's performance, event and venue into a row and puts a section header above
	 * the first row of each section.
	 */
	private class OrderAdapter extends WalletiniEntityAdapter<Order> {
		private SimpleDateFormat dateFormatter;

		public OrderAdapter(Context context, ArrayList<Order> dataSource) {
			super(context, dataSource);

			// time zone is set per row to the event's timezone
			dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma", Locale.getDefault());
		}

		@Override
		public int getItemViewType(int position) {
			// There is only one row layout, so every position reports view type 0 out of a count
			// of 1.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@SuppressWarnings("boxing")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderViewHolder vh;

			// A new row inflates the layout and caches its views in a holder; a recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_order, null);

				vh = new OrderViewHolder();
				vh.sectionTitle = (TextView) convertView.findViewById(R.id.sectionTitle);
				vh.title = (TextView) convertView.findViewById(R.id.orderTitle);
				vh.date = (TextView) convertView.findViewById(R.id.orderLabel1);
				vh.venue = (TextView) convertView.findViewById(R.id.orderLabel2);
				vh.city = (TextView) convertView.findViewById(R.id.orderLabel3);
				vh.tickets = (TextView) convertView.findViewById(R.id.orderLabel4);
				vh.showbill = (WalletiniImageView) convertView.findViewById(R.id.picture);

				convertView.setTag(vh);
			}
			else {
				vh = (OrderViewHolder) convertView.getTag();
			}

			Order order = (Order) getItem(position);
			Performance performance = order.getPerformance();
			Event event = performance.getEvent();
			Venue venue = event.getVenue();

			// The holder carries the event it now shows, and the same holder is handed to the
			// showbill download below.
			vh.event = event;

			// The shared formatter's time zone is reset on every row, so each date is printed in
			// its own event's zone rather than the device's.
			dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));

			vh.title.setText(Html.fromHtml(event.getTitle()));
			vh.date.setText(dateFormatter.format(performance.getDate()));
			vh.venue.setText(venue.getName());

			String venueCity = (venue.getCity() == null) ? "" : venue.getCity().trim();
			String venueState = (venue.getState() == null) ? "" : venue.getState().trim();
			// The comma only appears when both parts are non-empty: " Springfield " and "IL" give
			// "Springfield, IL", while a null state gives just "Springfield".
			String separator = (venueCity.length() == 0 || venueState.length() == 0) ? "" : ", ";
			vh.city.setText(venueCity + separator + venueState);

			int numberOfTickets = order.getTickets().size();
			// Only counts above one use the plural: 2 gives "2   Tickets", while 1 and 0 both give
			// the singular "Ticket".
			vh.tickets.setText(numberOfTickets + ((numberOfTickets > 1) ? "   Tickets" : "    Ticket"));

			// Showbill lookup order: the bitmap on the event, then the downloader's cache keyed by
			// event ID, and only then the placeholder plus a download; with no path, the
			// placeholder is shown and nothing is fetched.
			Bitmap cachedShowbill = event.getShowbill(), loadedShowbill;
			String showbillPath = event.getShowbillPath();
			if (showbillPath != null) {
				// there is a valid link to a showbill
				if (cachedShowbill != null) {
					// there is a cached showbill - display it
					vh.showbill.setImageBitmap(cachedShowbill);
				}
				else {
					// we don't have a cached showbill. display default in the meantime and download
					if ((loadedShowbill = WalletiniImageDownloader.getInstance().eventShowbillsCache.get(event.getEventID())) == null) {
						vh.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
						WalletiniImageDownloader.getInstance().downloadShowbillForEvent(event.getEventID(), showbillPath, vh);
					}
					else {
						// showbill is already downloaded
						vh.showbill.setImageBitmap(loadedShowbill);
					}
				}
			}
			else {
				vh.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
			}

			int section = performance.getSection();
			// A header shows on the first row and wherever the section differs from the row above,
			// so sections 0, 0, 1 put headers at positions 0 and 2; this gives one header per
			// section only while equal sections are adjacent.
			if (position == 0 || section != ((Order) getItem(position - 1)).getPerformance().getSection()) {
				// diff section
				vh.sectionTitle.setVisibility(View.VISIBLE);

				// Sections 0 (today) and above index the title array; a negative section is shown
				// as past events.
				if (section >= 0) vh.sectionTitle.setText(getResources().getStringArray(R.array.upcoming_events_orders_section_titles)[section]);
				else
					// past orders
					vh.sectionTitle.setText("Past events");
			}
			else {
				// Recycled rows may still have a visible header from their earlier position, so it
				// must be hidden explicitly.
				vh.sectionTitle.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Adds the order row's text views to the fields of WalletiniViewHolder.
	 */
	private static class OrderViewHolder extends WalletiniViewHolder {
		TextView sectionTitle, title, date, venue, city, tickets;
	}
}
