// Stand-in for Google Maps, which cannot run here: keeps what the app hands it and shows it plainly.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, the camera and the click listener. Each marker is a row of the fragment's
 * view, with its icon and position; a tap on the row calls the OnMarkerClickListener.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final LinearLayout markerViews;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;
	private int mapType;
	private LatLng cameraTarget;
	private float cameraZoom;

	GoogleMap(LinearLayout markerViews) {
		this.markerViews = markerViews;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void animateCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		cameraZoom = update.zoom;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		markers.add(marker);
		TextView row = new TextView(markerViews.getContext());
		row.setPadding(16, 16, 16, 16);
		row.setText(marker.getPosition().latitude + ", " + marker.getPosition().longitude);
		if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
			BitmapDrawable icon = new BitmapDrawable(row.getResources(), marker.getIcon().getBitmap());
			icon.setBounds(0, 0, 32, 32);
			row.setCompoundDrawables(icon, null, null, null);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
			}
		});
		markerViews.addView(row);
		return marker;
	}
}
