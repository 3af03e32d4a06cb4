/*
 * Stand-in for the maps library's Overlay (not served by any registry): something drawn over the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Abstract here; the library's draw has a default that draws nothing.
	 */
	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);
}
