// Stand-in for Google Maps, which cannot run here: keeps what the app hands it and shows it plainly.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** A support-v4 Fragment whose view lists the map's markers, one tappable row each. */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(inflater.getContext());
		LinearLayout markerViews = new LinearLayout(inflater.getContext());
		markerViews.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(markerViews);
		map = new GoogleMap(markerViews);
		return scroll;
	}

	public GoogleMap getMap() {
		return map;
	}
}
