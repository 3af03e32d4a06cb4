/*
 * Robolectric tests of finding events: choosing a location through SearchLocations, paging the
 * events list, reusing and deleting previous locations, using the device location through a host
 * geocoder, and the performance detail with buying, directions and sold-out. The helpers set the
 * path each test takes. findEvents starts the app on tab 4; search opens SearchLocations from the
 * choose-location button and submits a query; pick taps a result and returns it to FindEvents;
 * withDeviceAt sets the geocoder's answer and then feeds a location fix.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberia.walletini.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import host.AppHost;
import host.HostGeocoder;

@RunWith(RobolectricTestRunner.class)
public class FindEventsTest extends AppHost {

	/**
	 * Set each time findEvents starts the app; the buying test reads it to see which tab ends up
	 * selected.
	 */
	private Tab tab;

	private FindEvents findEvents() throws Exception {
		tab = startApp();
		tab.switchTab(4);
		return (FindEvents) currentTab(tab);
	}

	private SearchLocations search(FindEvents findEvents, String query) {
		findEvents.findViewById(R.id.chooseLocationButton).performClick();
		IntentForResult started = shadowOf(findEvents).getNextStartedActivityForResult();
		// FindEvents asks for a location with request code 8. Robolectric only records the started
		// intent, so the next line launches it by hand.
		assertEquals(8, started.requestCode);
		SearchLocations search = start(started.intent, null);
		EditText field = (EditText) search.findViewById(R.id.searchLocationsField);
		field.setText(query);
		// The query is submitted as the keyboard's search key would submit it, and settle waits
		// for the results.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		return search;
	}

	private void pick(SearchLocations search, int position, FindEvents findEvents) {
		shadowOf(search.getListView()).performItemClick(position);
		// returnResult delivers the chosen location back to FindEvents, which then loads its
		// events.
		returnResult(search, findEvents);
	}

	@Test
	public void searchedLocationListsItsEventsPageByPage() throws Exception {
		FindEvents findEvents = findEvents();
		SearchLocations search = search(findEvents, "Austin");
		assertEquals(1, search.getListAdapter().getCount()); // one row a city
		assertEquals("Austin, TX", text(row(search.getListView(), 0), R.id.rowTitle));
		pick(search, 0, findEvents);
		// The chosen city is stored under LastLocation as its ZIP code, 78701 for Austin, TX.
		assertEquals("78701", findEvents.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("LastLocation", null));
		ListView list = findEvents.getListView();
		assertEquals(4, findEvents.getListAdapter().getCount()); // 3 events and load more
		assertEquals("Jazz Night", text(row(list, 1), R.id.performanceTitle));
		assertEquals(app().getString(R.string.load_more), text(row(list, 4), R.id.load_more_text));

		// The built load-more row view and position 4 go to performItemClick; after settle the
		// next page raises the count from 4 to 5.
		list.performItemClick(row(list, 4), 4, 0);
		settle();
		assertEquals(5, findEvents.getListAdapter().getCount());
		shadowOf(list).performItemClick(1);
		assertEquals(PerformanceDetail.class.getName(), shadowOf(findEvents).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void previousLocationComesBackAndCanBeDeleted() throws Exception {
		FindEvents findEvents = findEvents();
		pick(search(findEvents, "Chicago"), 0, findEvents);
		// After the restart FindEvents shows Chicago again from stored data and lists its events
		// without a new search.
		restartProcess();
		findEvents = findEvents();
		assertEquals("Chicago, IL", ((TextView) findEvents.findViewById(R.id.chooseLocationButton)).getText().toString());
		assertEquals("Lakefront Arena", text(row(findEvents.getListView(), 1), R.id.performanceLabel3));

		SearchLocations search = search(findEvents, "Austin");
		ListView list = search.getListView();
		// The list has two rows: the Austin result, and Chicago under the "Previous locations"
		// section. The delete button removes Chicago at once, with no settle.
		assertEquals(2, search.getListAdapter().getCount());
		View previous = row(list, 1);
		assertEquals("Chicago, IL", text(previous, R.id.rowTitle));
		assertEquals("Previous locations", text(previous, R.id.sectionTitle));
		previous.findViewById(R.id.deleteLocationButton).performClick();
		assertEquals(1, search.getListAdapter().getCount());
	}

	private FindEvents withDeviceAt(Address address) throws Exception {
		HostGeocoder.answer(address);
		FindEvents findEvents = findEvents();
		LocationManager device = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// A fix is sent to every provider, so whichever one FindEvents listens to receives the
		// coordinates.
		for (String provider : device.getAllProviders()) {
			Location fix = new Location(provider);
			fix.setLatitude(30.27);
			fix.setLongitude(-97.74);
			shadowOf(device).simulateLocation(fix);
		}
		settle();
		return findEvents;
	}

	private static Address address(String city, String state, String zip, String country) {
		Address address = new Address(Locale.US);
		address.setLocality(city);
		address.setAdminArea(state);
		address.setPostalCode(zip);
		address.setCountryCode(country);
		return address;
	}

	@Test
	public void deviceLocationListsEventsWithoutSearch() throws Exception {
		FindEvents noZip = withDeviceAt(address("Austin", "TX", null, "US")); // the search goes by the coordinates
		assertEquals(app().getString(R.string.retrieving_location), latestDialogMessage()); // and no error follows
		// Without a postal code the list still fills with the three events plus the load-more row.
		assertEquals(4, noZip.getListAdapter().getCount());

		// The second run uses a new process and an address with a ZIP code; the choose-location
		// button then shows the city and state.
		newProcess();
		FindEvents findEvents = withDeviceAt(address("Austin", "TX", "78701", "US"));
		assertEquals("Austin, TX", ((TextView) findEvents.findViewById(R.id.chooseLocationButton)).getText().toString());
		assertEquals(4, findEvents.getListAdapter().getCount());
	}

	@Test
	public void deviceLocationOutsideUsAndCanadaOrUnknownGivesItsDialog() throws Exception {
		// A GB address gives the only_usa_or_canada message, and a null answer from the geocoder
		// gives location_error.
		withDeviceAt(address("London", "England", "SW1A", "GB"));
		assertEquals(app().getString(R.string.only_usa_or_canada), latestDialogMessage());
		newProcess();
		withDeviceAt(null);
		assertEquals(app().getString(R.string.location_error), latestDialogMessage());
	}

	@Test
	public void performanceDetailBuysOrShowsSoldOutAndDirections() throws Exception {
		FindEvents findEvents = findEvents();
		pick(search(findEvents, "Austin"), 0, findEvents);
		shadowOf(findEvents.getListView()).performItemClick(1);
		IntentForResult opened = shadowOf(findEvents).getNextStartedActivityForResult();
		// The detail screen opens with request code 1. Its buy button starts ITLWebView for a
		// result, and list row 3 starts VenueMap.
		assertEquals(1, opened.requestCode);
		PerformanceDetail detail = start(opened.intent, null);
		ListView list = detail.getListView();
		assertEquals("Jazz Night", text(row(list, 0), R.id.performanceTitle));
		assertTrue(text(row(list, 1), R.id.text).contains("$25 - $60"));
		row(list, 2).findViewById(R.id.redButton).performClick();
		IntentForResult buy = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(ITLWebView.class.getName(), buy.intent.getComponent().getClassName());
		shadowOf(list).performItemClick(3);
		assertEquals(VenueMap.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// A RESULT_OK from the buy screen finishes the detail, and after the result returns to
		// FindEvents the app is on the wallet tab.
		shadowOf(detail).receiveResult(buy.intent, Activity.RESULT_OK, null);
		assertTrue(detail.isFinishing());
		returnResult(detail, findEvents);
		assertEquals("tab_wallet", shadowOf(tab.tabHost).getCurrentTabSpec().getTag());

		// Performance p4 is sold out, so its red button reads sold_out.
		PerformanceDetail soldOut = start(new Intent(app(), PerformanceDetail.class).putExtra("PerformanceID", "p4"), null);
		assertEquals(app().getString(R.string.sold_out), ((TextView) row(soldOut.getListView(), 2).findViewById(R.id.redButton)).getText().toString());
	}
}
