/*
 * Checks the venue map screen for venue v1 under Robolectric, after a login through the shared
 * host. It covers the title, the map centre and its single overlay, the map-type button switching
 * to satellite, and the directions button starting a view intent with a geo URI. The steps run on
 * one activity in order, so the later checks rely on the state the earlier clicks left behind.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calberia.walletini.R;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class VenueMapTest extends AppHost {

	@Test
	public void showsTheVenueSwitchesTypeAndGivesDirections() throws Exception {
		logIn(startApp(), "ann@example.com", "secret1");
		VenueMap map = start(new Intent(app(), VenueMap.class).putExtra("VenueID", "v1"), null);
		assertEquals("Paramount Theatre", ((TextView) map.findViewById(R.id.navigationTitle)).getText().toString());
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// 30269000 microdegrees is 30.269 degrees, the same latitude the directions URI is
		// expected to start with below.
		assertEquals(30269000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(1, mapView.getOverlays().size());

		map.findViewById(R.id.mapType).performClick();
		assertTrue(mapView.isSatellite());

		map.findViewById(R.id.directions).performClick();
		Intent directions = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The geo URI is only checked by its start, so anything after the coordinates, such as a
		// query, may change without breaking this test.
		assertTrue(directions.getDataString(), directions.getDataString().startsWith("geo:30.269,-97.7424"));
	}
}
