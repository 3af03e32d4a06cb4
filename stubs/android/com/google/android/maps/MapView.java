/*
 * Stand-in for the maps library's MapView (not served by any registry). A map renderer is not
 * rebuilt: this view keeps the center, zoom and kind (map or satellite) and draws a plain
 * background in the kind's colour with the overlays on top.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	GeoPoint center;
	int zoomLevel = 1;
	private boolean satellite;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(46, 84, 52) : Color.rgb(236, 230, 214));
		// Each overlay is drawn once, with shadow false, whereas the library first draws every
		// overlay with shadow true.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
