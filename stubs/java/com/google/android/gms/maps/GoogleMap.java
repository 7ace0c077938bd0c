// Stand-in for Google Play services maps (GoogleMap): a renderer stand-in. It draws nothing; it
// keeps the camera, markers and lines it is given so a caller can read them back, and passes a
// marker tap (performMarkerClick) to the listener the app set.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2f;
	private OnMarkerClickListener markerClickListener;

	/** view is the map's view, whose size the projection uses; it may be null. */
	GoogleMap(View view) {
		this.view = view;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		cameraZoom = update.zoom;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** The line is kept as drawn now: later changes to options do not move it. */
	public void addPolyline(PolylineOptions options) {
		// Returns nothing here, where the library returns the Polyline it drew.
		polylines.add(options.copy());
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<PolylineOptions> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** A tap on a marker of this map; returns what the listener returned, false without one. */
	public boolean performMarkerClick(Marker marker) {
		if (!markers.contains(marker) || markerClickListener == null) {
			return false;
		}
		// A false answer triggers nothing further here, whereas the library then centres the
		// camera on the marker and opens its info window.
		return markerClickListener.onMarkerClick(marker);
	}

	public Projection getProjection() {
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		return new Projection(cameraTarget, cameraZoom, width, height);
	}
}
