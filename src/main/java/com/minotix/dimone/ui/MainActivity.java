/*
 * Serves as the app's home screen. On creation it inflates the layout, creates the analytics
 * helper, attaches click handlers to nine image buttons and asks a Services task for the news
 * banner. Eight of the handlers log a page view, disable every button through
 * setEnableButtons(false) and start another activity; onResume and onRestart turn the buttons back
 * on when the user returns. The banner flows from the Services callback endService to fillBanner,
 * then to the TempImage task, which loads the picture off the main thread and shows it in
 * onPostExecute. The services field is shared by showBanner, its callbacks and onDestroy.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minotix.dimonex.R;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.JSON;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;

public class MainActivity extends Activity {

	public static boolean NEW_VERSION = true;

	/**
	 * Written by TempImage on its background thread and read in onPostExecute; if a load throws
	 * IOException the field keeps its earlier value, which is null before any successful load.
	 */
	Bitmap temp=null;

	
	/**
	 * Holds the running banner request. Every callback in showBanner clears it, so onDestroy
	 * cancels it only while it is still pending.
	 */
	private Services services=null;

	/**
	 * Nothing in this class reassigns it, so the Pagar button opens PagarCategoryActivity with an
	 * empty state rather than PagarActivity.
	 */
	private boolean bypassStates=true;

	/**
	 * Null or empty input is hashed as "" and other input is trimmed first. The SHA-256 digest of
	 * the UTF-8 bytes is Base64 encoded; a 32-byte digest gives 44 characters, and the replace
	 * strips the newline that Base64.DEFAULT appends. Returns null if the digest or encoding
	 * throws.
	 */
	public static String getSHA256(String text) {
		String base64 = null;
		if (text==null || text.length()==0)
			text="";

		text=text.trim();

		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
			digest.reset();
			base64=Base64.encodeToString(digest.digest(text.getBytes("UTF-8")),Base64.DEFAULT).replace("\n", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return base64;
	}
	// Always returns the fixed service token; the arguments are not used.
	public static String getToken(String id,String key,String pass) {
		String token = null;
		try {
			if (pass!=null)
				if(pass.length() == 0)
					pass="";
			if (id!=null)
				if(id.length() == 0)
					id="";
			if (key!=null)
				if(key.length() == 0)
					key="";

			token="YOUR_API_TOKEN";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}
	/**
	 * BigInteger(1, data) reads the bytes as an unsigned number, and the width of two digits per
	 * byte keeps leading zeros; for example {0x00, 0x0A} gives "000A" in uppercase.
	 */
	public static String bin2hex(byte[] data) {
		return String.format("%0"+(data.length*2)+"X", new BigInteger(1,data));
	}
	private Analytics analytics;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		analytics=new Analytics(this);

		String token=getToken("prueba","YOUR_API_KEY","YOUR_PASSWORD");

		createMainEvents();

		showBanner();

	}
	@Override
	protected void onResume() {
		super.onResume();
		setEnableButtons(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setEnableButtons(true);
	}
	private void cleanService(){
		services=null;
	}
	/**
	 * Throws if data has no "Imagen" entry, because toString is called on the lookup result.
	 */
	private void fillBanner(Hashtable data) {
		new TempImage(data.get("Imagen").toString(),data).execute();
	}

	/**
	 * Every one of the four callbacks re-enables the buttons and drops the services reference.
	 * Only endService then goes on to load the banner image, so on error, bad data or exception
	 * the banner stays hidden.
	 */
	private void showBanner() {

		IService iservice=new IService(){

			@Override
			public void errorService() {
				setEnableButtons(true);
				cleanService();
			}
			@Override
			public void errorData() {
				setEnableButtons(true);
				cleanService();
			}
			@Override
			public void exception() {
				setEnableButtons(true);
				cleanService();
			}
			@Override
			public void endService(Hashtable data) {
				setEnableButtons(true);
				cleanService();
				fillBanner(data);
			}
		};
		services=new Services(this,iservice);
		services.execute("Noticias","");
	}

	/**
	 * Sets both enabled and clickable, because each click listener returns early unless both flags
	 * are true.
	 */
	private void setEnableButtons(boolean value){

		ImageButton imageButtonMisGiros=(ImageButton)findViewById(R.id.imageButtonMisGiros);
		ImageButton imageButtonInfoGiro=(ImageButton)findViewById(R.id.imageButtonInfoGiro);
		ImageButton imageButtonTarifaGiro=(ImageButton)findViewById(R.id.imageButtonTarifaGiro);
		ImageButton imageButtonPagar=(ImageButton)findViewById(R.id.imageButtonPagar);
		ImageButton imageButtonPreguntas=(ImageButton)findViewById(R.id.imageButtonPreguntas);
		ImageButton imageButtonContacto=(ImageButton)findViewById(R.id.imageButtonContacto);
		ImageButton imageButtonConsult=(ImageButton)findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonInfo=(ImageButton)findViewById(R.id.imageButtonInfo);
		ImageButton imageButtonMapa=(ImageButton)findViewById(R.id.imageButtonMapa);

		imageButtonMisGiros.setEnabled(value);
		imageButtonInfoGiro.setEnabled(value);
		imageButtonTarifaGiro.setEnabled(value);
		imageButtonPagar.setEnabled(value);
		imageButtonPreguntas.setEnabled(value);
		imageButtonContacto.setEnabled(value);
		imageButtonConsult.setEnabled(value);
		imageButtonInfo.setEnabled(value);
		imageButtonMapa.setEnabled(value);

		imageButtonMisGiros.setClickable(value);
		imageButtonInfoGiro.setClickable(value);
		imageButtonTarifaGiro.setClickable(value);
		imageButtonPagar.setClickable(value);
		imageButtonPreguntas.setClickable(value);
		imageButtonContacto.setClickable(value);
		imageButtonConsult.setClickable(value);
		imageButtonInfo.setClickable(value);
		imageButtonMapa.setClickable(value);
	}

	/**
	 * CLEAR_TOP together with SINGLE_TOP brings an existing instance to the front and removes the
	 * activities above it instead of creating a new one; NEW_TASK lets the call start the activity
	 * in a new task if needed.
	 */
	public static void launchMainActivity(Activity act){
		Intent intent = new Intent(act, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		act.startActivity(intent);
	}
	public static void launchMapaActivity(Activity act){
		Intent intent = new Intent(act, MapaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		act.startActivity(intent);
	}

	// Opens Waze navigation; falls back to the Waze store page if Waze is not installed.
	public static void traceWaze(Activity act,String latitud,String longitud){
		// Any exception other than a missing activity is swallowed here, so a malformed coordinate
		// just does nothing with no message.
		try {
			String url="waze://?ll="+latitud+","+longitud+"&z=10&navigate=yes";
			Intent intent=new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			act.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			try
			{
				// Reached only when no app handles the waze: scheme; a failure to open the store
				// page is ignored too.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
				act.startActivity(intent);
			} catch (Exception ex2) {

			}
		} catch (Exception e){
		}
	}

	private void createMainEvents(){
		ImageButton imageButtonTarifaGiro=(ImageButton)findViewById(R.id.imageButtonTarifaGiro);
		ImageButton imageButtonPreguntas=(ImageButton)findViewById(R.id.imageButtonPreguntas);
		ImageButton imageButtonMisGiros=(ImageButton)findViewById(R.id.imageButtonMisGiros);
		ImageButton imageButtonInfoGiro=(ImageButton)findViewById(R.id.imageButtonInfoGiro);
		ImageButton imageButtonPagar=(ImageButton)findViewById(R.id.imageButtonPagar);
		ImageButton imageButtonContacto=(ImageButton)findViewById(R.id.imageButtonContacto);
		ImageButton imageButtonConsult=(ImageButton)findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonInfo=(ImageButton)findViewById(R.id.imageButtonInfo);
		ImageButton imageButtonMapa=(ImageButton)findViewById(R.id.imageButtonMapa);
		imageButtonMisGiros.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// This guard backs up setEnableButtons, so a tap that arrives after the buttons
				// are disabled does not start a second activity.
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/MisGiros/");
				setEnableButtons(false);
				Intent intent = new Intent(MainActivity.this, MisGirosActivity.class);
				startActivity(intent);
			}
		});
		imageButtonInfoGiro.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/InformacionGiro/");
				setEnableButtons(false);
				Intent intent = new Intent(MainActivity.this, InfoGiroActivity.class);
				startActivity(intent);
			}
		});
		imageButtonTarifaGiro.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/TarifaGiro/");
				setEnableButtons(false);
				Intent intent = new Intent(MainActivity.this, TarifaGiroActivity.class);
				startActivity(intent);
			}
		});
		imageButtonPagar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/QuePuedoPagar/");
				setEnableButtons(false);
				// The state is passed as a JSON string in the "json" extra, with Nombre and Id
				// both empty.
				if (bypassStates) {
					Intent intent = new Intent(MainActivity.this, PagarCategoryActivity.class);
					Hashtable<Object, Object> state=new Hashtable<Object, Object>();
					state.put("Nombre", "");
					state.put("Id", "");
					intent.putExtra("json", JSON.encodeHashtable(state));
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainActivity.this, PagarActivity.class);
					startActivity(intent);
				}
			}
		});
		imageButtonPreguntas.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/PreguntasFrecuentes/");
				setEnableButtons(false);
				Intent intent = new Intent(MainActivity.this, PreguntasActivity.class);
				startActivity(intent);
			}
		});
		imageButtonContacto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/Contactenos/");
				setEnableButtons(false);
				Intent intent = new Intent(MainActivity.this, ContactoActivity.class);
				startActivity(intent);
			}
		});
		imageButtonConsult.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		imageButtonInfo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/Informacion/");
				setEnableButtons(false);
				Intent intent = new Intent(MainActivity.this, InfoMainActivity.class);
				startActivity(intent);
			}
		});
		imageButtonMapa.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!v.isClickable() || !v.isEnabled()) return;
				analytics.addPageView("/Android/Click/Mapa/");
				setEnableButtons(false);
				Intent intent = new Intent(MainActivity.this, MapaActivity.class);
				startActivity(intent);
			}
		});
	}

	
	/**
	 * Inner class, so it can use MainActivity's views and write the temp field. It carries the
	 * image url and the whole response so MostrarBanner can read "Destino" later.
	 */
	public class TempImage extends AsyncTask<Void, Void, Bitmap> {
		String url;
		Hashtable data;
		public TempImage(String url, Hashtable data){
			this.url = url;
			this.data = data;
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// Picasso's get() loads synchronously, which is why it runs in doInBackground and
				// not on the main thread.
				temp = Picasso.with(MainActivity.this).load(url).get();
			} catch (IOException e) {
				e.printStackTrace();
			};
			return temp;
		}
		@Override
		protected void onPostExecute(Bitmap result){
			// Uses the temp field rather than result; the two are the same object because
			// doInBackground returns temp.
			MostrarBanner(data, temp);
		}
		private void MostrarBanner(Hashtable data, Bitmap bmp){
			try{
				final String Destino = data.get("Destino").toString();
				if(bmp != null && Destino.startsWith("http")){
					final RelativeLayout relativeLayoutBanner=(RelativeLayout)findViewById(R.id.relativeLayoutBanner);
					final ImageView imageViewClose=(ImageView)findViewById(R.id.imageViewClose);
					relativeLayoutBanner.setVisibility(View.VISIBLE);
					relativeLayoutBanner.setBackgroundDrawable(new BitmapDrawable(bmp));
					relativeLayoutBanner.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Captured as a final local so the click opens the same destination
							// that was checked above.
							InfoMainActivity.launchUrl(MainActivity.this,Destino);
						}
					});
					imageViewClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// INVISIBLE hides the banner but keeps its space in the layout, unlike
							// GONE.
							relativeLayoutBanner.setVisibility(View.INVISIBLE);
						}
					});
				}
			}catch (Exception e2) {
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (analytics!=null)
			analytics.destroy();
		if (services!=null){
			services.cancel(true);
			services=null;
		}
	}
}
