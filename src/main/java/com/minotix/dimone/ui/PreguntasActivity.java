/*
 * Shows a list of entries taken from the "PreguntasFrecuentes" array returned by the
 * "ConsultaPreguntasFrecuentes" service call, which is started once in onCreate. While the call
 * runs, a progress layout is shown. Each of the four IService callbacks hides the progress layout,
 * re-enables the controls and drops the request reference; only endService goes on to fill the
 * list. Two image buttons record a page view and open other screens through MainActivity. Before
 * opening a screen they disable the controls, and onResume or onRestart turns them back on.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minotix.dimonex.R;
import com.minotix.dimonex.adapters.PreguntasAdapter;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;

import java.util.ArrayList;
import java.util.Hashtable;

public class PreguntasActivity extends Activity{

	//adapter
	private ArrayList<Hashtable> array = new ArrayList<Hashtable>();
	private ListView listViewContenido = null;
	private LinearLayout progressLayout = null;

	private PreguntasAdapter adapter = null;
	private Services services = null;
	private Analytics analytics = null;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_preguntas_frecuentes );

		analytics = new Analytics( PreguntasActivity.this );
		createMainEvents();
	}

	/**
	 * INVISIBLE keeps the layout's space reserved, unlike GONE; a null progressLayout, before
	 * createMainEvents runs, is ignored.
	 */
	private void setProgressVisible( boolean visible ) {
		if ( this.progressLayout != null ) {
			if ( visible == true ) {
				progressLayout.setVisibility( View.VISIBLE );
			} else {
				progressLayout.setVisibility( View.INVISIBLE );
			}
		}
	}

	/**
	 * Only drops the reference; it runs from every callback, so by the time onDestroy runs it
	 * finds nothing to cancel for a request that has already ended.
	 */
	private void cleanService() {
		if ( this.services != null ) {
			this.services = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Controls are disabled when a button opens another screen; returning here re-enables
		// them.
		setEnableButtons( true );
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setEnableButtons( true );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( this.services != null ) {
			this.services.cancel( true );
			this.services = null;
		}
		if ( this.analytics != null ) {
			this.analytics.destroy();
		}
	}

	private void createMainEvents() {
		this.progressLayout = ( LinearLayout ) findViewById( R.id.progressLayout );
		// Shown before the request below starts and hidden again by whichever callback ends it.
		setProgressVisible( true );
		ImageButton imageButtonConsult = ( ImageButton ) findViewById( R.id.imageButtonConsult );
		ImageButton imageButtonMapa = ( ImageButton ) findViewById( R.id.imageButtonMapa );		
		this.listViewContenido = ( ListView ) findViewById( R.id.listViewContenido );

		imageButtonConsult.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The guard rejects taps while setEnableButtons(false) is in effect, so a quick
				// second tap cannot open the screen twice.
				if ( v.isClickable() == true && v.isEnabled() == true ) {
					analytics.addPageView( "/Android/Click/Consultas/" );
					setEnableButtons( false );
					MainActivity.launchMainActivity( PreguntasActivity.this );
				}
			}
		});

		imageButtonMapa.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( v.isClickable() == true && v.isEnabled() == true ) {
					analytics.addPageView( "/Android/Click/Mapa/" );
					setEnableButtons( false );
					MainActivity.launchMapaActivity( PreguntasActivity.this );
				}
			}
		});

		this.listViewContenido.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> arg0, View arg1,
					int arg2, long arg3 ) {
			}
		});

		adapter = new PreguntasAdapter( PreguntasActivity.this, R.layout.adapter_preguntas, array );
		this.listViewContenido.setAdapter( adapter );

		// All four outcomes restore the UI the same way; errors leave the list as it was.
		IService iservice = new IService() {
			@Override
			public void errorService() {
				//error servicio
				setProgressVisible( false );
				setEnableButtons( true );
				cleanService();
			}

			@Override
			public void errorData() {
				//error datos
				setProgressVisible( false );
				setEnableButtons( true );
				cleanService();
			}

			@Override
			public void exception() {
				//exception
				setProgressVisible( false );
				setEnableButtons( true );
				cleanService();
			}

			@Override
			public void endService( Hashtable data ) {
				//resultado
				setProgressVisible( false );
				setEnableButtons( true );
				cleanService();
				fillList( data );
			}
		};
		this.services = new Services( PreguntasActivity.this, iservice );
		this.services.execute( "ConsultaPreguntasFrecuentes", "" );
	}

	/**
	 * Does nothing for null or empty data. The cast happens before the clear, so a
	 * "PreguntasFrecuentes" value that is not a Hashtable[] throws inside the try, and the
	 * exception is swallowed with the old rows kept. A missing or zero-length array clears the
	 * list and shows it empty. An array of 3 tables gives 3 rows.
	 */
	private void fillList( Hashtable data ) {
		if ( this.listViewContenido != null && adapter != null ) {
			if ( data != null && data.size() > 0 ) {
				try {
					Hashtable[] preguntasFrecuentes = ( Hashtable[] ) data.get( "PreguntasFrecuentes" );
					if ( array.size() > 0 ) {
						array.clear();
					}
					if ( preguntasFrecuentes != null && preguntasFrecuentes.length > 0 ) {
						for ( int i = 0; i < preguntasFrecuentes.length; i++ ) {
							array.add( preguntasFrecuentes[ i ] );
						}
					}
					adapter.notifyDataSetChanged();
				} catch ( Exception e ) {
				}
			}
		}
	}

	/**
	 * Looks the views up on every call instead of using the fields, so it works even before
	 * createMainEvents has stored them.
	 */
	private void setEnableButtons( boolean value ) {
		ImageButton imageButtonConsult = ( ImageButton ) findViewById( R.id.imageButtonConsult );
		ImageButton imageButtonMapa = ( ImageButton ) findViewById( R.id.imageButtonMapa );
		ListView listViewContenido = ( ListView ) findViewById( R.id.listViewContenido );

		imageButtonConsult.setEnabled( value );
		imageButtonMapa.setEnabled( value );
		listViewContenido.setEnabled( value );
		imageButtonConsult.setClickable( value );
		imageButtonMapa.setClickable( value );
		listViewContenido.setClickable( value );
	}
}
