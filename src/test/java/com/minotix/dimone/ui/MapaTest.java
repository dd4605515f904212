/*
 * Robolectric tests of MapaActivity. gps grants the location permission and sets the GPS provider
 * before the screen is built, and a simulated fix starts the loading. Host.idleUntil then runs the
 * main looper until the markers or dialogs appear. The long test follows one marker from its tip
 * dialog to the detail dialog, the navigation link and the next page. The other tests check that
 * the location listener is removed on destroy and that an alert shows when GPS is off.
 */
package com.minotix.dimone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.minotix.dimonex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Mapa: the service points near the user. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

	/**
	 * The tests call this before building MapaActivity, so the permission and the provider state
	 * are already set when the screen starts.
	 */
	static LocationManager gps(boolean on) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		return manager;
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Background tasks run one at a time: once this one has called back, those before it have too. */
	static void finishBackgroundTasks() throws Exception {
		// A one-element array, because the anonymous task can only capture an effectively final
		// local but still has to flip the flag.
		boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		assertTrue(Host.idleUntil(() -> done[0]));
	}

	@Test
	public void nearestPointsAreMarkedOpenTheirPanelsAndPageOn() throws Exception {
		Host.server();
		LocationManager manager = gps(true);
		MapaActivity map = Robolectric.buildActivity(MapaActivity.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(4.6060);
		here.setLongitude(-74.0725);
		shadowOf(manager).simulateLocation(here);
		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
		ViewGroup view = (ViewGroup) fragment.getView();
		// The map fragment's view is nested: following child 0 down to the first LinearLayout
		// reaches the layout whose children the test treats as markers.
		while (!(view instanceof LinearLayout)) {
			view = (ViewGroup) view.getChildAt(0);
		}
		ViewGroup markers = view;
		View progress = map.findViewById(R.id.progressLayout);
		// Eleven children with the progress layout hidden mean the first batch of points near
		// 4.6060, -74.0725 has been drawn.
		assertTrue(Host.idleUntil(() -> markers.getChildCount() == 11 && progress.getVisibility() != View.VISIBLE));

		// Child 0 opens no dialog, while child 1 opens a tip with a title and an address, so the
		// point tips start at child 1.
		markers.getChildAt(0).performClick();
		assertEquals(null, ShadowDialog.getLatestDialog());
		markers.getChildAt(1).performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals("Centro Calle 19", text(tip, R.id.textViewTitle));
		assertEquals("Calle 19 # 7-30", text(tip, R.id.textViewDireccion));
		// Lets the work queued while the tip opened call back before the detail dialog is opened
		// and its image is checked.
		finishBackgroundTasks();
		tip.findViewById(R.id.imageView).performClick();
		Dialog content = ShadowDialog.getLatestDialog();
		assertEquals("Centro Calle 19", text(content, R.id.textViewTitle));
		assertEquals("L-S 8:00-18:00", text(content, R.id.textViewHorario));
		assertEquals("124 m", text(content, R.id.textViewDistancia));
		assertTrue(((ImageView) content.findViewById(R.id.imageViewMas)).getDrawable() instanceof BitmapDrawable);
		content.findViewById(R.id.linearLayoutWaze).performClick();
		Intent waze = shadowOf(map).getNextStartedActivity();
		// The link is compared as one whole string, so any change in decimal places, zoom or
		// parameter order fails this check.
		assertEquals("waze://?ll=4.605,-74.072&z=10&navigate=yes", waze.getDataString());

		// Closing releases the lock, so another marker opens its panel.
		content.findViewById(R.id.imageButtonClose).performClick();
		markers.getChildAt(2).performClick();
		assertEquals("Las Aguas", text(ShadowDialog.getLatestDialog(), R.id.textViewTitle));

		// The screen's own imageViewMas loads more points: the 11 children grow to 15, four more.
		map.findViewById(R.id.imageViewMas).performClick();
		assertTrue(Host.idleUntil(() -> markers.getChildCount() == 15 && progress.getVisibility() != View.VISIBLE));
	}

	@Test
	public void leavingBeforeAFixEndsTheLocationUpdates() {
		LocationManager manager = gps(true);
		ActivityController<MapaActivity> map = Robolectric.buildActivity(MapaActivity.class).setup();
		// setup registers the activity itself as a location listener, and tearing it down before
		// any fix must remove it.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(map.get()));
		map.pause().stop().destroy();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsOffAlerts() {
		gps(false);
		MapaActivity map = Robolectric.buildActivity(MapaActivity.class).setup().get();
		assertEquals(map.getString(R.string.main_map_error_gps), QueryScreensTest.alert());
	}
}
