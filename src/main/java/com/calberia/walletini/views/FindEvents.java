/*
 * Lists purchasable performances near a chosen location and lets the user page through them, open
 * one, or change the location. The location comes from the zip code saved under "LastLocation",
 * from a search screen, or from one device position fix that is reverse-geocoded. Each location
 * change clears the helper's stored performances and asks HTTPRequestsManager for page 0. Results
 * come back through WalletiniResultReceiver and are handled in handleResult, which rereads the
 * performances from the helper and stores the next offset. The adapter uses that offset to decide
 * whether a trailing Load More row exists.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniEntityAdapter;
import com.calberia.walletini.logic.WalletiniImageDownloader;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.logic.WalletiniViewHolder;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.EventLocation;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniButton;
import com.calberia.walletini.widget.WalletiniImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FindEvents extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener {

	// Instance variables
	private int offsetForLoadMore = 0;
	/**
	 * True from a Load More click until the next result arrives; while set, getView draws the Load
	 * More row with its progress indicator.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Null until a location is saved, chosen or geocoded; downloadEventsForCurrentLocation
	 * dereferences it, so callers check it first.
	 */
	private EventLocation currentLocation;
	private View noResultsView;
	private PullToRefreshListView listView;
	private PerformanceAdapter listViewAdapter;
	// For location
	private ProgressDialog dialog;
	/**
	 * One listener instance is used for every update request, so removeUpdates with it stops all
	 * of them.
	 */
	private WalletiniLocationListener locationListener;
	/**
	 * Set to null in onDestroy, so it is only usable between onCreate and onDestroy.
	 */
	private WalletiniResultReceiver resultReceiver;

	/**
	 * Listens for local broadcasts on "broadcastIntent"; type 1 drops the Load More row and
	 * redraws the list.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "broadcastType" extra yields -1 and falls to the default, doing nothing.
			switch (intent.getIntExtra("broadcastType", -1)) {
			case 1:
				offsetForLoadMore = 0;
				if (listViewAdapter != null) {
					listViewAdapter.notifyDataSetInvalidated();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The Handler is created on the thread running onCreate, so results are delivered to this
		// activity on the UI thread.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);

		// Register as receiver for broadcasting intents
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));

		setContentView(R.layout.buy_tickets);
		((WalletiniButton) findViewById(R.id.chooseLocationButton)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.getPositionButton)).setOnClickListener(this);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View noResultsLayout = layoutInflater.inflate(R.layout.no_results_view, null);
		((TextView) noResultsLayout.findViewById(R.id.noResultsTitle)).setText(R.string.no_events_found_title);
		((TextView) noResultsLayout.findViewById(R.id.noResultsText)).setText(R.string.no_events_found_text);
		// The list shows this layout only when the adapter is empty; its text container starts
		// hidden and handleResult makes it visible once a request finishes.
		getListView().setEmptyView(noResultsLayout);
		noResultsView = noResultsLayout.findViewById(R.id.noResultsContainer);
		noResultsView.setVisibility(View.GONE);

		// Starts with whatever performances the helper already holds, so a previous search shows
		// before any new download.
		listViewAdapter = new PerformanceAdapter(this, getHelper().getPerformancesForBuyTickets());

		setListAdapter(listViewAdapter);

		listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				noResultsView.setVisibility(View.GONE);
				// A pull always reloads page 0; with no location the refresh spinner is stopped at
				// once so it doesn't spin forever.
				if (currentLocation != null) {
					downloadEventsForCurrentLocation(0);
				} else {
					WalletiniHelpers.openDialog(getString(R.string.oops), "Select a location first!", false, FindEvents.this, null);
					listView.onRefreshComplete();
				}

			}
		});

		// Set up location
		locationListener = new WalletiniLocationListener();

		// A saved zip code wins; the device position is requested only when none is saved.
		SharedPreferences settings = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		// A saved zip code that the helper can't resolve leaves currentLocation null and makes no
		// request.
		String currentZipCode = settings.getString("LastLocation", null);
		if (currentZipCode != null) {
			currentLocation = getHelper().getLocationByZipCode(currentZipCode);
			if (currentLocation != null) {
				setNewLocation(currentLocation);
			}
		} else {
			String locationProvider = getProvider();

			if (locationProvider != null) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Zero minimum time and distance asks for the first fix as soon as possible; the
				// listener removes itself after handling it.
				locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
				dialog = ProgressDialog.show(FindEvents.this, null, getString(R.string.retrieving_location));
				// Hidden while the position is retrieved so the empty message doesn't show under
				// the progress dialog.
				noResultsView.setVisibility(View.INVISIBLE);
			} else {
				// With no provider the position button is disabled and the user must choose a
				// location by hand.
				findViewById(R.id.getPositionButton).setEnabled(false);
			}
		}

	}

	/**
	 * Returns the best provider matching coarse accuracy, or null when none exists; the false
	 * argument also lets a disabled provider be returned.
	 */
	private String getProvider() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String provider = locationManager.getBestProvider(criteria, false);

		if (provider == null) {
			WalletiniHelpers.logMessage("No location provider found!");
		}

		return provider;
	}

	@Override
	public void onPause() {
		// Detached while paused so results aren't delivered to a hidden activity; onResume replays
		// what was held.
		resultReceiver.setReceiver(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resultReceiver.setReceiver(this);

		// A pending result code other than REQUEST_STATUS_NONE is handled once and then reset so a
		// later resume doesn't handle it again.
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}

	@Override
	public void onDestroy() {
		resultReceiver = null;
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
		// A position still being retrieved is no longer awaited.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		// The dialog is only created when a position was requested, so it may be null here.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The list counts the pull-to-refresh header, so its last position is the Load More row
		// when one exists. Example: 3 performances with offset > 0 give adapter count 4 and list
		// count 5, so position 4 loads more.
		if (offsetForLoadMore > 0 && position == l.getCount() - 1) { // Notice "Load More" is zero based
			isLoadingMore = true;
			((TextView) v.findViewById(R.id.load_more_text)).setText(getString(R.string.loading_more));
			v.findViewById(R.id.load_more_progress).setVisibility(View.VISIBLE);
			downloadEventsForCurrentLocation(offsetForLoadMore);
		} else { // Following offset is zero based, need to account for header
			Intent performanceDetail = new Intent(this, PerformanceDetail.class);
			// Position 1 is the first performance, so position 1 maps to adapter item 0.
			performanceDetail.putExtra("PerformanceID", listViewAdapter.getItem(position - 1).getPerformanceID());
			startActivityForResult(performanceDetail, 1);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 8 comes from the location button in onClick and 1 from opening a
		// performance in onListItemClick.
		switch (requestCode) {
		case 8:
			if (resultCode == Activity.RESULT_OK) {
				String zipCode = data.getExtras().getString("selectedZipCode");
				EventLocation selectedLocation = getHelper().getLocationByZipCode(zipCode);
				setNewLocation(selectedLocation);
			}
			break;
		case 1: // Performance successfully added to wallet
			if (resultCode == Activity.RESULT_OK) {
				// The activity must be hosted inside Tab, whose tab host is switched to the wallet
				// tab.
				Tab parentActivity = (Tab) getParent();
				parentActivity.tabHost.setCurrentTabByTag("tab_wallet");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooseLocationButton:
			Intent searchLocations = new Intent(this, SearchLocations.class);
			startActivityForResult(searchLocations, 8);
			break;
		case R.id.getPositionButton:
			String provider = getProvider();
			// With no provider, the location must be chosen by hand, as in onCreate.
			if (provider == null) {
				v.setEnabled(false);
				break;
			}
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			dialog = ProgressDialog.show(FindEvents.this, null, getString(R.string.retrieving_location));
			break;

		default:
			break;
		}
	}

	/**
	 * Order matters: the location is stored and the offset reset before the list is invalidated,
	 * so getCount drops the Load More row before the new download begins.
	 */
	private void setNewLocation(EventLocation location) {
		currentLocation = location;
		offsetForLoadMore = 0;

		SharedPreferences settings = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("LastLocation", location.getZipCode());
		// commit writes synchronously, so the zip code is saved before the download starts.
		editor.commit();

		// The zip code is appended only when both coordinates are greater than zero; otherwise
		// just city and state are shown.
		if (location.getLongitude() > 0 && location.getLatitude() > 0) {
			((Button) findViewById(R.id.chooseLocationButton)).setText(location.getCity() + ", " + location.getState() + " " + location.getZipCode());
		} else {
			((Button) findViewById(R.id.chooseLocationButton)).setText(location.getCity() + ", " + location.getState());
		}

		// Cleared before the download so rows from the old location don't mix with the new
		// results.
		getHelper().clearBuyTicketsPerformances();
		listViewAdapter.notifyDataSetInvalidated();

		// Without internet access the list stays empty and no request is made.
		if (WalletiniHelpers.hasInternetAccess()) {
			// Hide the "No Events Found Yet" label and start the progress bar
			noResultsView.setVisibility(View.GONE); 
			listView.setRefreshing(true);
			downloadEventsForCurrentLocation(0);
		}
	}

	private void downloadEventsForCurrentLocation(int offset) {
		// When the location has coordinates, the search is by coordinates; otherwise it is by zip
		// code. The offset selects the page.
		if (currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
			// Both branches pass 5 and null unchanged; only the location fields and the offset
			// differ.
			HTTPRequestsManager.getInstance().getEvents(null, currentLocation.getLatitude(), currentLocation.getLongitude(), 5, null,
					offset, resultReceiver);
		} else {
			HTTPRequestsManager.getInstance().getEvents(currentLocation.getZipCode(), null, null, 5, null, offset, resultReceiver);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}

	/**
	 * Shared by live delivery and the pending-result replay in onResume.
	 */
	private void handleResult(int resultCode, Bundle resultData) {
		noResultsView.setVisibility(View.VISIBLE);
		switch (resultCode) {
		case WalletiniResultReceiver.REQUEST_STATUS_FINISHED:
			// The server's offset for the next page; 0 means there is no Load More row.
			offsetForLoadMore = resultData.getBundle("activityData").getInt("Offset");
			if (isLoadingMore) {
				isLoadingMore = false;
			}
			// The whole list is reread from the helper, so pages appear as one growing list.
			listViewAdapter.setDataSource(getHelper().getPerformancesForBuyTickets());
			listViewAdapter.notifyDataSetChanged();
			break;
		default:
			// A failed Load More row goes back to its plain state.
			isLoadingMore = false;
			listViewAdapter.notifyDataSetChanged();
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"),
					FindEvents.this, null);
			break;
		}
		// Runs on every outcome so the pull-to-refresh spinner never stays on.
		listView.onRefreshComplete();
	}

	/**
	 * Holds a performance row's views so recycled rows skip the findViewById calls.
	 */
	private static class PerformanceViewHolder extends WalletiniViewHolder {
		TextView sectionTitle;
		TextView title;
		TextView date;
		TextView orgName;
		TextView venue;
		TextView city;
		TextView distance;
		ImageView soldOut;
	}

	/**
	 * Wraps the helper's performances and adds one Load More row at the end while
	 * offsetForLoadMore is positive.
	 */
	private class PerformanceAdapter extends WalletiniEntityAdapter<Performance> {

		private final int PERFORMANCE_ITEM = 0;
		private final int LOAD_MORE_ITEM = 1;
		private SimpleDateFormat dateFormatter;
		private String[] sectionTitles;

		public PerformanceAdapter(Context context, ArrayList<Performance> dataSource) {
			super(context, dataSource);
			// One formatter is shared by all rows, so getView sets its time zone before each
			// format.
			dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
			sectionTitles = getResources().getStringArray(R.array.upcoming_events_orders_section_titles);
		}

		@Override
		public int getCount() {
			// Example: 10 performances with offset 10 give 11 rows; with offset 0 they give 10.
			int itemCount = super.getCount();
			if (offsetForLoadMore > 0) {
				itemCount++;
			}
			return itemCount;
		}

		@Override
		public int getItemViewType(int position) {
			// Must agree with the Load More test in getView and onListItemClick, or a recycled row
			// of the wrong layout is reused.
			return ((position == getCount() - 1) && offsetForLoadMore > 0) ? LOAD_MORE_ITEM : PERFORMANCE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			// Two types keep ListView from handing a Load More row to a performance position or
			// the reverse.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Load More item should ONLY be the last item in this view
			if ((position == getCount() - 1) && offsetForLoadMore > 0) {
				// Recycled views here are always Load More rows because of getItemViewType, so
				// only the text and progress state are refreshed.
				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(R.layout.row_load_more, null);
				}

				// Redrawn from isLoadingMore so a recycled or invalidated row keeps the state set
				// in onListItemClick.
				if (isLoadingMore) {
					((TextView) convertView.findViewById(R.id.load_more_text)).setText(getString(R.string.loading_more));
					convertView.findViewById(R.id.load_more_progress).setVisibility(View.VISIBLE);
				} else {
					((TextView) convertView.findViewById(R.id.load_more_text)).setText(getString(R.string.load_more));
					convertView.findViewById(R.id.load_more_progress).setVisibility(View.GONE);
				}
			} else { // Rows for performances
				PerformanceViewHolder vh;

				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(R.layout.row_performance, null);
					vh = new PerformanceViewHolder();
					vh.sectionTitle = ((TextView) convertView.findViewById(R.id.sectionTitle));
					vh.title = ((TextView) convertView.findViewById(R.id.performanceTitle));
					vh.date = ((TextView) convertView.findViewById(R.id.performanceLabel1));
					vh.orgName = ((TextView) convertView.findViewById(R.id.performanceLabel2));
					vh.venue = ((TextView) convertView.findViewById(R.id.performanceLabel3));
					vh.city = ((TextView) convertView.findViewById(R.id.performanceLabel4));
					vh.distance = ((TextView) convertView.findViewById(R.id.performanceLabel5));
					vh.showbill = ((WalletiniImageView) convertView.findViewById(R.id.picture));
					vh.soldOut = ((ImageView) convertView.findViewById(R.id.soldOut));

					// The holder is stored on the view and read back when the row is recycled.
					convertView.setTag(vh);
				} else {
					vh = (PerformanceViewHolder) convertView.getTag();
				}

				Performance performance = getItem(position);
				Event event = performance.getEvent();
				Venue venue = event.getVenue();

				// Each event carries its own time zone, so the date shows in the venue's local
				// time.
				dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));

				vh.event = event;
				vh.title.setText(Html.fromHtml(event.getTitle()));
				vh.date.setText(dateFormatter.format(performance.getDate()));
				vh.orgName.setText(venue.getOrganizationName());
				vh.venue.setText(venue.getName());
				vh.city.setText(venue.getCity() + ", " + venue.getState());
				Double distance = venue.getDistance();
				// Distance text is shown only when the venue has one.
				if (distance != null) {
					vh.distance.setText(getString(R.string.distances) + ": " + distance + " " + getString(R.string.miles));
				} else {
					vh.distance.setText("");
				}

				// Image choice: the event's own bitmap, then the downloader cache keyed by event
				// ID, then a placeholder while the download fills in the holder.
				Bitmap showbillImage = event.getShowbill();
				String showbillPath = event.getShowbillPath();
				if (showbillPath != null) {
					if (showbillImage != null) {
						vh.showbill.setImageBitmap(showbillImage);
					} else {
						Bitmap cachedImage = WalletiniImageDownloader.getInstance().eventShowbillsCache.get(event.getEventID());
						if (cachedImage == null) {
							vh.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
							// The holder is passed so the download can set the image on this row
							// once it arrives.
							WalletiniImageDownloader.getInstance().downloadShowbillForEvent(event.getEventID(), showbillPath, vh);
						} else {
							vh.showbill.setImageBitmap(cachedImage);
						}
					}
				} else {
					vh.showbill.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
				}

				// Zero or fewer available tickets shows the sold-out badge.
				if (performance.getAvailableTickets() > 0) {
					vh.soldOut.setVisibility(View.GONE);
				} else {
					vh.soldOut.setVisibility(View.VISIBLE);
				}

				// The section index picks a title from the string array. Example: sections 0, 0, 1
				// show titles on rows 0 and 2 and hide it on row 1.
				int section = performance.getSection();
				// If this is the first row or NOT the same section as the previous performance
				if (position == 0 || section != getItem(position - 1).getSection()) {
					vh.sectionTitle.setVisibility(View.VISIBLE);
					vh.sectionTitle.setText(sectionTitles[section]);
				} else {
					vh.sectionTitle.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Handles a single position fix: reverse-geocode it, accept only US or Canada, save it as the
	 * current location, then stop updates.
	 */
	private class WalletiniLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			try {

				Geocoder userLocation = new Geocoder(getApplicationContext(), Locale.getDefault());
				List<Address> result = userLocation.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				// An empty geocoder result throws here and is handled by the catch as a location
				// error.
				Address data = result.get(0);

				String postalCode = data.getPostalCode();
				String city = data.getLocality();
				String state = data.getAdminArea();
				String countryCode = data.getCountryCode();

				// Only US and Canada supported!!!
				if (countryCode.equals("US") || countryCode.equals("CA")) {
					// Only in this branch does the location change; setNewLocation saves it and
					// starts the page-0 download.
					EventLocation newLocation = getHelper().insertLocation(city, state, postalCode, location.getLatitude(),
							location.getLongitude(), true);
					dialog.dismiss();
					setNewLocation(newLocation);
				} else {
					// Updates are removed before returning so no further fix reopens the dialog.
					dialog.dismiss();
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					locationManager.removeUpdates(locationListener);

					WalletiniHelpers.openDialog(getString(R.string.oops), getString(R.string.only_usa_or_canada), false, FindEvents.this, null);
					return;
				}

			} catch (Exception e) {
				// Any failure, including a null country code or no geocoder result, dismisses the
				// dialog and shows a location error instead of crashing.
				WalletiniHelpers.logException(e);
				dialog.dismiss();
				WalletiniHelpers.openDialog(getString(R.string.oops), getString(R.string.location_error), false, FindEvents.this, null);
			}
			// Uses currentLocation, which after a failure is still the previous location, if any.
			if (WalletiniHelpers.hasInternetAccess() && currentLocation != null) {
				HTTPRequestsManager.getInstance().getEvents(null, currentLocation.getLatitude(), currentLocation.getLongitude(), 5, null, 0,
						resultReceiver);
			}

			// REMOVE UPDATES -- for single location update this should do the trick
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Removing updates here makes the request in onCreate or onClick give one fix only.
			locationManager.removeUpdates(locationListener);
		}

		@Override
		public void onProviderDisabled(String provider) {
			WalletiniHelpers.logMessage("onProviderDisabled");
			// The dialog may be null when no position request was made.
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			WalletiniHelpers.logMessage("onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			WalletiniHelpers.logMessage("onStatusChanged");
		}

	}
}
