// Stand-in for Google Play services maps (SupportMapFragment): a support Fragment whose view is a
// plain frame and whose map is the GoogleMap renderer stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private FrameLayout mapView;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mapView == null) {
			mapView = new FrameLayout(inflater.getContext());
		} else if (mapView.getParent() instanceof ViewGroup) {
			((ViewGroup) mapView.getParent()).removeView(mapView);
		}
		return mapView;
	}

	/** The map lives as long as the fragment, so markers survive its view being rebuilt. */
	public GoogleMap getMap() {
		// Makes a map even before the view exists; the library's getMap answers null until the
		// view is ready.
		if (map == null) {
			if (mapView == null && getActivity() != null) {
				mapView = new FrameLayout(getActivity());
			}
			map = new GoogleMap(mapView);
		}
		return map;
	}
}
