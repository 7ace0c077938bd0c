// Stand-in for Google Play services maps (model.PolylineOptions): the points, width and colour of a
// line, given to GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private float width = 10f;
	private int color = 0xff000000;

	public PolylineOptions add(LatLng... more) {
		Collections.addAll(points, more);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return Collections.unmodifiableList(points);
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	/** A copy, so later adds to this one do not change a line already drawn. */
	public PolylineOptions copy() {
		PolylineOptions c = new PolylineOptions().width(width).color(color);
		c.points.addAll(points);
		return c;
	}
}
