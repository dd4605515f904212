/*
 * Shows a map of nearby service points around the device's location, with panels that show each
 * point's details. On creation it wires the buttons, sets up the map and starts location updates.
 * A location then goes through setData into initService, which adds the user's marker and requests
 * a page of 10 points. fillMap turns the reply into markers whose snippet holds the point's data
 * as JSON. Tapping a marker decodes that snippet into a tip panel, which can open a fuller content
 * panel, and lockClick stops a second tap from opening another panel until the first closes. The
 * more button requests the next page through the same call while no request is running.
 */
package com.minotix.dimone.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.minotix.dimonex.R;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.JSON;

import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//Mapa
public class MapaActivity extends FragmentActivity implements LocationListener {

	private Hashtable<Object, Object> table = null;
	public void setData(Hashtable<Object, Object> t) {
		this.table = t;
	}

	//Icon que se muestra en el panel
	private Bitmap bmpIcon = null;
	/**
	 * Only the latest icon download is held, so urlToBitmap can cancel it before starting another.
	 */
	private ImageDownloader iconDownloader = null;
	public void urlToBitmap(String src){
		// An older download still running is cancelled, so its icon can't land after this one.
		if (iconDownloader != null) iconDownloader.cancel(true);
		iconDownloader = new ImageDownloader();
		iconDownloader.execute(src);
	}

	//Baja la imagen del icono
	private class ImageDownloader extends AsyncTask<String, Bitmap, Bitmap> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params[0]);
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			bmpIcon = bitmap;
		}
		@Override
		protected void onCancelled(Bitmap bitmap) {
			// A cancelled download's bitmap is never shown, so its memory is released at once.
			if (bitmap != null) bitmap.recycle();
		}
	}

	/**
	 * Returns the decoded image, or null when the status isn't 200, the response has no body, the
	 * bytes can't be decoded or an exception is thrown; all but the empty body case are logged.
	 */
	private Bitmap downloadBitmap(String url) {
		final DefaultHttpClient client = new DefaultHttpClient();
		final HttpGet getRequest = new HttpGet(url);
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url); 
				return null;
			}
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent(); 
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					// Closing and consuming run even when decoding throws, so the response content
					// is always released.
					if (inputStream != null) {
						inputStream.close();  
					}
					entity.consumeContent();
				}
			}
		} 
		catch (Exception e) {
			// Aborting releases the request's connection after a failure partway through.
			getRequest.abort();
			Log.e("ImageDownloader", "Something went wrong while retrieving bitmap from " + url + e.toString());
		} 
		return null;
	}

	/**
	 * Frees the current icon and clears the field, so showContentPanel keeps the layout's own
	 * image until a new download ends.
	 */
	public void recycleIcon() {
		if (bmpIcon != null) {
			try {
				bmpIcon.recycle();
				bmpIcon = null;
			} catch (Exception e) {
				//Nada, no dar error al liberar los Iconos
			}
		}
	}

	private LinearLayout progressLayout = null;
	
	private Location userLocation = null;

	//Referencia al servicio
	private Services services = null;

	private Context mContext = null;

	/**
	 * Set when a marker opens a tip panel and cleared by the panels' close, cancel and dismiss
	 * handlers and by Back; while set, further marker taps open nothing.
	 */
	private boolean lockClick = false; 

	/**
	 * The icon download starts before the dialog is built, so it has the time the tip panel is
	 * open to arrive; Imagen, Nombre and Direccion must be present or toString throws.
	 */
	public void showTipPanel(final Context context, final Hashtable<Object, Object> table) { 

		String urlIcon = table.get("Imagen").toString();
		recycleIcon();
		urlToBitmap(urlIcon);

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.panel_map_tip);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCancelable(true);

		//Coloca el nombre
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setText(table.get("Nombre").toString());
		//Coloca direccion
		TextView textViewAddress = (TextView) dialog.findViewById(R.id.textViewDireccion);
		textViewAddress.setText(table.get("Direccion").toString());
		//Pone el boton que muestra mas informacion
		ImageView buttonMore = (ImageView) dialog.findViewById(R.id.imageView);
		buttonMore.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// The cancel listener unlocks too, but unlockClick changes nothing when already
				// unlocked, so the double call has no extra effect.
				unlockClick();
				dialog.cancel();
				showContentPanel(context, table);
			}
		});
		//Al cancelar el dialogo hay otro clic mas activo
		dialog.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				unlockClick();
			}
		});
		// cancel() also ends in a dismiss, so both listeners run; handling dismiss unlocks the map
		// however the dialog closes.
		dialog.setOnDismissListener(new OnDismissListener(){
			public void onDismiss(DialogInterface arg0) {
				unlockClick();
			}
		});
		dialog.show();
	}

	//Panel que maestra el contenido completo del marker al hacer clic
	public void showContentPanel(Context context, final Hashtable<Object, Object> table) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.panel_map_content);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCancelable(true);

		//Distancia, horario y direccion
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
		TextView textViewHorario = (TextView) dialog.findViewById(R.id.textViewHorario);
		TextView textViewDistancia = (TextView) dialog.findViewById(R.id.textViewDistancia);
		TextView textViewDireccion = (TextView) dialog.findViewById(R.id.textViewDireccion);

		//Coloca el icono si fue descargado
		ImageView imageViewMas = (ImageView) dialog.findViewById(R.id.imageViewMas);
		// The icon appears only if its download finished before this panel opened; otherwise the
		// layout's own image stays.
		if (bmpIcon != null) {
			imageViewMas.setBackgroundDrawable(null);
			imageViewMas.setImageDrawable(null);
			imageViewMas.setImageBitmap(bmpIcon);
		}

		// These values come from the marker's decoded snippet; a missing key makes toString throw.
		textViewTitle.setText(table.get("Nombre").toString());
		textViewHorario.setText(table.get("Horario").toString());
		textViewDistancia.setText(table.get("Distancia").toString());
		textViewDireccion.setText(table.get("Direccion").toString());

		//Waze
		LinearLayout linearLayoutWaze = (LinearLayout) dialog.findViewById(R.id.linearLayoutWaze);
		linearLayoutWaze.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// Coordinates are passed on as the strings stored in the snippet, without parsing.
				MainActivity.traceWaze(MapaActivity.this,
						table.get("Latitud").toString(), table.get("Longitud").toString());
			}
		});

		//Al cerrar el panel el mapa puede ser clickeado otra vez
		ImageButton buttonClose = (ImageButton) dialog.findViewById(R.id.imageButtonClose);
		buttonClose.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				unlockClick();
				dialog.cancel();
			}
		});

		//Al cancelar el dialogo hay otro clic mas activo
		dialog.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				unlockClick();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener(){
			public void onDismiss(DialogInterface arg0) {
				unlockClick();
			}
		});
		dialog.show();
	}

	private GoogleMap googleMap = null;

	public void unlockClick() {
		if (lockClick == true) lockClick = false;
	}

	//Clic en el marker
	private OnMarkerClickListener listener = new OnMarkerClickListener() {
		// Each point's data travels in its marker's snippet as JSON, so a tap decodes it back into
		// a table; a null or empty table opens no panel.
		public boolean onMarkerClick(Marker marker) {
			if (marker != null) {
				
				String json = marker.getSnippet();
				Hashtable<Object, Object> table = JSON.decodeHashtable(json);
				
				if (lockClick == false && table != null && table.size() > 0) {
					lockClick = true;
					showTipPanel(mContext, table);
				}
			}
			// Returning false leaves the map's default marker handling, such as centring on the
			// marker, in place.
			return false;
		}
	};

    private Analytics analytics = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);
		analytics = new Analytics(this);
		// Kept so anonymous listeners can reach the activity as a Context.
		mContext = this;
		createMainEvents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Cancela el servicio
		if (services != null) {
			services.cancel(true); 
			services = null;
		}
        if (analytics != null) analytics.destroy();
		// Without a fix yet, the location updates are still requested: they end with the screen.
		if (locManager != null) locManager.removeUpdates(this);
		recycleIcon();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		unlockClick();
		super.onBackPressed(); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//Buscar KEYCODE_BACK
		boolean bret;
		// While a panel holds the lock, Back only releases it and skips the activity's default key
		// handling for that press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && lockClick == true) {
			unlockClick();
			bret = false;
		}
		else bret = super.onKeyDown(keyCode, event);
		return bret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Buttons disabled when MainActivity was launched are enabled again on return.
		setEnableButtons(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setEnableButtons(true);
	}

	private void setProgressVisible(boolean value) {
		if (progressLayout != null) {
			if (value == true) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			else  {
				// INVISIBLE rather than GONE keeps the layout's space reserved.
				progressLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	//Servicio finalizado
	private void cleanService() {
		services = null;
	}

	//Valores iniciales que pasan en el servicio
	private int indiceInicio = 0;
	private int zoom = 16;

	//Construye la actividad
	private void createMainEvents() {

		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		ImageView imageViewMas = (ImageView) findViewById(R.id.imageViewMas);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

		imageButtonConsult.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
                analytics.addPageView("/Android/Click/Consultas/");
                setEnableButtons(false);
				MainActivity.launchMainActivity(MapaActivity.this);
			}
		});
		imageButtonMapa.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				//Nada, estamos en el mapa
			}
		});
		imageViewMas.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				viewMore();
			}
		});

		// Only the service callbacks hide this progress layout, so viewMore can't start a request
		// until the first reply or error arrives.
		setProgressVisible(true);

		googleMap = ((SupportMapFragment) getSupportFragmentManager().
				findFragmentById(R.id.fragmentMap)).getMap();
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		//Habilita zoom y brujula
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
		// Location is requested last because a fix leads to initService, which draws on googleMap.
		initGPS();
	}

	private void viewMore() {
		// A page is requested only when no progress is showing, a location is known and services
		// is null, so repeated taps can't overlap requests.
		if ((progressLayout != null && progressLayout.getVisibility() != View.VISIBLE)
				&& userLocation != null && services == null) {
			setProgressVisible(true);
			initService(userLocation);
		}
	}

	//Rellena el mapa
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void fillMap(final Hashtable data) {
		if (googleMap != null) {
			
			if (data != null && data.size() > 0) {
				
				// One pin bitmap is decoded per page and shared by every marker.
				Bitmap atmPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pin);

				try {
					//Crea todos los markers
					Hashtable[] puntosDeServicio = (Hashtable[]) data.get("PuntosDeServicio");
					
					for (int i = 0; i < puntosDeServicio.length; i++) {
						// A point without Nombre throws here, and the catch ends the loop, leaving
						// earlier markers on the map.
						puntosDeServicio[i].get("Nombre").toString();
						// The whole point table becomes the marker's snippet, which the click
						// listener decodes for the panels.
						String json = JSON.encodeHashtable(puntosDeServicio[i]);
						
						// Coordinates arrive as strings; a value that doesn't parse throws
						// NumberFormatException, caught like the rest.
						double Latitud = Double.parseDouble(puntosDeServicio[i].get("Latitud").toString());
						double Longitud = Double.parseDouble(puntosDeServicio[i].get("Longitud").toString());
						LatLng latLng = new LatLng(Latitud, Longitud);
						
						MarkerOptions mk = new MarkerOptions()
								//Estilos del marker
								.icon(BitmapDescriptorFactory.fromBitmap(atmPic))
								.draggable(false)
								.position(latLng)
								.snippet(json);

						//Crea el marker
						googleMap.addMarker(mk);
					}

					if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// move camera to zoom on map
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, zoom));
		}
	}

	private void setEnableButtons(boolean value) {
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		imageButtonConsult.setEnabled(value);
		imageButtonMapa.setEnabled(value);
	}

	private void initService(Location location)  {

		// Each call adds another marker at the given location. It carries an encoded empty table
		// instead of point data, and the click listener opens panels only for non-empty tables.
		Bitmap atmPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pin);
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

		// The click listener is attached once a location is known, before any point markers exist.
		googleMap.setOnMarkerClickListener(listener);
		String json = null;

		MarkerOptions mk = new MarkerOptions()
		.icon(BitmapDescriptorFactory.fromBitmap(atmPic))
		.draggable(false)
		.position(latLng)
		.snippet(JSON.encodeHashtable(new Hashtable<Object,Object>()));

		googleMap.addMarker(mk);

		//Servicio
		Hashtable<Object,Object> data = new Hashtable<Object,Object>();
		// The request asks for 10 points starting at indiceInicio around the given coordinates,
		// which are sent as strings.
		data.put("Latitud", String.valueOf(latLng.latitude));
		data.put("Longitud",String.valueOf(latLng.longitude));
		data.put("CantidadObjetos", 10);
		data.put("Ciudad", "?");
		data.put("IndiceInicio", indiceInicio);
		// The index advances before the reply arrives, so even a failed request moves the next
		// page on by 10.
		indiceInicio += 10;

		//Servicio
		IService iservice = new IService() {

			@Override
			public void errorService() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}

			@Override
			public void errorData() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}

			@Override
			public void exception() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}

			@Override
			public void endService(@SuppressWarnings("rawtypes") Hashtable table) {
				// cleanService runs before fillMap, so a new request is allowed as soon as this
				// one ends, and the progress hides only after the markers are added.
				setEnableButtons(true);
				cleanService();
				fillMap(table);
				setProgressVisible(false);
			}
		};

		json = JSON.encodeHashtable(data);
		//Nuevo servicio
		services = new Services(this, iservice);
		
		//Inicia el servicio que obtiene los markers
		services.execute("ConsultarPSCercanos", json);
	}

	private LocationManager locManager;
	private LatLng currentLoc = null;
	private void initGPS() {
		try {
			locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// With GPS on, both network and GPS report with no minimum time or distance, and the
			// last network fix is kept for viewMore; points load only when onLocationChanged
			// delivers a fix.
			if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				userLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			else {
				// With GPS off, no updates are requested: the last known network location, if any,
				// is used at once, and an alert tells the user GPS is off.
				userLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (userLocation != null) setData(userLocation);
				Services.createAlertDialog(this, getString(R.string.main_map_error_gps));
			}
		}
		catch (Exception e) { 
			e.printStackTrace();
			Log.e("error", e.toString()); 
		}
	}

	private void setData(final Location loc) {
		// currentLoc becomes the point fillMap centres the camera on.
		currentLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
		// Updates are removed before the request, so later fixes don't start more requests.
		locManager.removeUpdates(this);
		initService(loc);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix is kept for viewMore; a non-null one also stops updates and starts the first
		// request through setData.
		userLocation = location;
		if (location != null) setData(userLocation);
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
}
