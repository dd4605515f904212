/*
 * Lists contact phone numbers fetched from a remote service and places a call to the number the
 * user taps. onCreate sets the layout and calls createMainEvents. That method disables the
 * controls, shows the progress panel and starts a Services request. Its IService callbacks hide
 * the progress, re-enable the controls and, on success, hand the reply to fillList, which copies
 * the returned phone tables into the list shared with ContactosAdapter. A navigation or call tap
 * disables the controls first, and onResume and onRestart turn them back on when the user returns.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minotix.dimonex.R;
import com.minotix.dimonex.adapters.ContactosAdapter;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;

import java.util.ArrayList;
import java.util.Hashtable;

public class ContactoActivity extends Activity {

     
	/**
	 * Backing list handed to ContactosAdapter by reference; fillList changes it in place and then
	 * notifies the adapter, so it must be kept as the same list object.
	 */
	private ArrayList<Hashtable> array = new ArrayList<Hashtable>();
	private ContactosAdapter adapter = null;
	
	private LinearLayout progressLayout = null;
	private ListView listViewContenido = null;
	private Services services = null;
	private Analytics analytics = null;
	
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactenos);
		analytics = new Analytics(this);
		createMainEvents();
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so the panel keeps its place in the layout while hidden;
	 * does nothing until createMainEvents has found the view.
	 */
	private void setProgressVisible(boolean visible) {
		if(progressLayout != null)
			if(visible)
				progressLayout.setVisibility(View.VISIBLE);
			else
				progressLayout.setVisibility(View.INVISIBLE);
	}


 

	@Override
	protected void onDestroy() { 
		super.onDestroy();
		// Cancels a request still running when the screen is destroyed; the callbacks null the
		// field once a request ends, so a finished one is not cancelled here.
		if(services != null) {
			services.cancel(true);
			services = null;
		}
		
		if(analytics != null)
			analytics.destroy();
	}

	/**
	 * Called from every IService callback so the finished request is no longer referenced.
	 */
	private void cleanService() {
		services = null;
	}
	
	
	private void setEnableButtons(boolean value) {
	
		// Views are looked up by id on each call rather than read from fields.
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		ListView listViewContenido = (ListView) findViewById(R.id.listViewContenido);		
		
		
		imageButtonConsult.setEnabled(value);
		imageButtonMapa.setEnabled(value);
		listViewContenido.setEnabled(value);
		
		listViewContenido.setClickable(value);
		imageButtonMapa.setClickable(value);
		listViewContenido.setClickable(value);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the controls that a navigation or call tap disabled before leaving this
		// screen.
		setEnableButtons(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setEnableButtons(true);
	}
	
	private void createMainEvents() {
 
		progressLayout  = (LinearLayout) findViewById(R.id.progressLayout);
		listViewContenido   = (ListView) findViewById(R.id.listViewContenido);
		
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		
		
		imageButtonConsult.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while setEnableButtons(false) is in effect, which blocks
				// repeated taps during loading or while another screen is opening.
				if(v.isClickable() && v.isEnabled()) {
					analytics.addPageView("/Android/Click/Consultas/");
					setEnableButtons(false);
					MainActivity.launchMainActivity(ContactoActivity.this);
				}
			}
		});
		imageButtonMapa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v.isClickable() && v.isEnabled()) {
					analytics.addPageView("/Android/Click/Mapa/");
					setEnableButtons(false);
					MainActivity.launchMapaActivity(ContactoActivity.this);
				}
			}
		});
		
 
		// Controls stay disabled until one of the service callbacks re-enables them.
		setEnableButtons(false);
		setProgressVisible(true);
 
		listViewContenido.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if(listViewContenido.isClickable() && listViewContenido.isEnabled()) {
					setEnableButtons(false);
					Hashtable<Object, Object> item = (Hashtable<Object, Object>) parent.getAdapter().getItem(position);
					// The number is "03", then the item's Indicativo, then its Telefono;
					// Indicativo "1" and Telefono "5550000" give "tel:0315550000".
					String phone = "03" + item.get("Indicativo").toString() + item.get("Telefono").toString();
					try {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + phone));
						// ACTION_CALL dials at once rather than opening the dialer. A failure, such
						// as a denied call permission, is told and the controls come back.
						startActivity(callIntent);
					} catch(Exception e) {
						setEnableButtons(true);
						Services.createAlertDialog(ContactoActivity.this, "No fue posible realizar la llamada");
					}
				}
			}
		});
		
		adapter = new  ContactosAdapter(this, R.layout.adapter_contactos, array);
		listViewContenido.setAdapter(adapter);
	
		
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
			public void endService(Hashtable data) {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
				
				fillList(data);
			}
		
		};
		
		services = new Services(this, iservice);
		// The query is sent with an empty payload.
		services.execute("ConsultaTelefonosContacto", "");
		
		
		
	}

	
	
	private void fillList(Hashtable data) {
		
	    // Null or empty replies are skipped, leaving the rows already on screen.
	    if(listViewContenido != null && adapter != null && data != null && data.size() > 0) {
	    	 
			try {
				// A value of another type makes this cast throw before the clear; the empty catch
				// swallows it and the list keeps its old rows.
				Hashtable []telefonos = (Hashtable [])data.get("TelefonosContacto");
				// Clearing before adding keeps a repeated reply from duplicating rows.
				if(array.size() > 0)
					array.clear();
				
				if(telefonos != null && telefonos.length > 0) {
					for(int i = 0; i < telefonos.length; i++)
						array.add(telefonos[i]);
				}
				
				adapter.notifyDataSetChanged();
			} catch(Exception e) { }
		
			
		}
	}
	
}
