// Stand-in for Google Play services maps (Projection): converts between map positions and screen
// pixels of the GoogleMap stand-in, using a Web Mercator world 256 * 2^zoom pixels wide, with the
// camera target at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, int width, int height) {
		worldSize = 256.0 * Math.pow(2.0, zoom);
		centerX = worldX(target.longitude);
		centerY = worldY(target.latitude);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double x = worldX(location.longitude) - centerX + width / 2.0;
		double y = worldY(location.latitude) - centerY + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = point.x - width / 2.0 + centerX;
		double y = point.y - height / 2.0 + centerY;
		double longitude = x / worldSize * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
