// Stand-in for Google Play services maps (model.Marker): a marker placed on a GoogleMap stand-in,
// made from a snapshot of its MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {

	/**
	 * Position, title and snippet are fixed here once made; the library's Marker can change them.
	 */
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final float anchorU;
	private final float anchorV;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		anchorU = options.getAnchorU();
		anchorV = options.getAnchorV();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
