/*
 * Shows one venue on a map. onCreate loads the venue by the id in the intent's "VenueID" extra,
 * puts its name in the title, centres and zooms the map on its coordinates and adds a VenueOverlay
 * that draws the marker and the name. onClick serves two buttons and uses the venue and mapView
 * fields that onCreate sets, so it depends on onCreate having run first. One button toggles
 * satellite imagery; the other sends a geo URI to whichever app handles it.
 */
package com.calberia.walletini.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.calberia.walletini.R;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniTextView;

/**
 * Shows a venue on a map, centred on its coordinates with a marker and its name. The map type
 * button switches between map and satellite; the directions button hands the coordinates to the
 * device's maps or navigation app. Started with the "VenueID" extra of a venue that has both
 * coordinates.
 */
public class VenueMap extends TrackedOrmLiteActivity implements View.OnClickListener {

	/**
	 * Zoom level applied once in onCreate, right after the map is centred.
	 */
	private static final int ZOOM_LEVEL = 16;

	private Venue venue;
	private MapView mapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_wrapper);

		venue = getHelper().getVenueByID(getIntent().getExtras().getString("VenueID"));
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(venue.getName());

		// GeoPoint takes integer microdegrees, so each coordinate in degrees is multiplied by a
		// million and truncated by the int cast; a latitude of 30.5 becomes 30500000.
		GeoPoint point = new GeoPoint((int) (venue.getLatitude() * 1E6), (int) (venue.getLongitude() * 1E6));
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.getController().setCenter(point);
		mapView.getController().setZoom(ZOOM_LEVEL);
		mapView.getOverlays().add(new VenueOverlay(getResources().getDrawable(R.drawable.pointer), venue.getName()));

		findViewById(R.id.mapType).setOnClickListener(this);
		findViewById(R.id.directions).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mapType:
			mapView.setSatellite(!mapView.isSatellite());
			break;
		case R.id.directions:
			String coordinates = venue.getLatitude() + "," + venue.getLongitude();
			// The URI has the form geo:lat,lng?q=lat,lng(name): the query repeats the coordinates
			// and adds the venue name in parentheses. The name goes through Uri.encode so that
			// spaces in it cannot break the URI.
			Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(venue.getName()) + ")"));
			try {
				startActivity(directions);
			} catch (ActivityNotFoundException e) {
				// startActivity throws when no installed app handles geo URIs, and the toast is
				// shown in place of a crash.
				Toast.makeText(this, R.string.toast_directions_not_available, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * The venue's marker with its name, drawn at the centre of the map.
	 */
	private static class VenueOverlay extends Overlay {
		private final Drawable marker;
		private final String name;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		VenueOverlay(Drawable marker, String name) {
			this.marker = marker;
			this.name = name;
			paint.setColor(Color.BLACK);
			paint.setTextSize(28);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The marker's position is the centre of the view, where onCreate centred the venue;
			// the map projection is not used.
			int x = mapView.getWidth() / 2;
			int y = mapView.getHeight() / 2;
			int width = marker.getIntrinsicWidth();
			int height = marker.getIntrinsicHeight();
			// The bounds put the marker's bottom edge on the centre point and centre it
			// horizontally, so its lower tip marks the spot. A 40 by 60 marker on a 480 by 800
			// view gets bounds 220,340 to 260,400.
			marker.setBounds(x - width / 2, y - height, x + width / 2, y);
			marker.draw(canvas);
			// With text size 28 the baseline sits 32 pixels below the centre, just under the
			// marker, and Align.CENTER centres the name on x.
			canvas.drawText(name, x, y + paint.getTextSize() + 4, paint);
		}
	}
}
