/*
 * Sends an amount typed by the user to the "ConsultaTarifaGiro" service and shows the returned
 * fixed cost, commission, commission percentage and total in a result panel. Tapping the consult
 * view disables the controls and calls doCheckForm. doCheckForm validates the amount and encodes
 * it as JSON under "Valor", then starts a Services request whose callbacks restore the controls
 * and clear the request. On success they also pass the result to fillForm, which fills the fields
 * and reveals the panel. The services field also acts as a guard, so only one query runs at a
 * time. While the panel is visible, Back hides it instead of leaving.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.minotix.dimonex.R;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.JSON;
import com.minotix.dimonex.util.NumberTextWatcher;

import java.util.Hashtable;

public class TarifaGiroActivity extends Activity{

	private Analytics analytics = null;
	/**
	 * Result panel; its visibility decides what the Back key does in onKeyDown.
	 */
	private LinearLayout linearLayoutConsulta = null;
	private EditText editTextValorEnvio = null;
	private LinearLayout progressLayout = null;

	private EditText editTextPorcentaje = null;
	private EditText editTextCostoFijo = null;
	private EditText editTextComision = null;
	private EditText editTextTotal = null;

	/**
	 * Non-null only while a query is in flight; doCheckForm refuses to start another until a
	 * callback clears it.
	 */
	private Services services = null;
	private boolean lockTextChanger = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_tarifa_giro );

		analytics = new Analytics( TarifaGiroActivity.this );
		createMainEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables controls that were disabled when a button opened another screen.
		setEnableButtons( true );
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setEnableButtons( true );
	}

	private void setProgressVisible( boolean visible ) {
		if ( this.progressLayout != null ) {
			if ( visible == true ) {
				progressLayout.setVisibility( View.VISIBLE );
			} else {
				progressLayout.setVisibility( View.INVISIBLE );
			}
		}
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

	/**
	 * Clearing this reopens the guard in doCheckForm so the next query can start.
	 */
	private void cleanService() {
		this.services = null;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			if ( this.linearLayoutConsulta != null ) {
				if ( this.linearLayoutConsulta.getVisibility() == View.VISIBLE ) {
					this.linearLayoutConsulta.setVisibility( View.GONE );
					return false;
				} else {
					super.onKeyDown( keyCode, event );
				}
			} else {
				super.onKeyDown( keyCode, event );
			}
		}
		return super.onKeyDown( keyCode, event );
	}

	/**
	 * Needs all result views and non-empty data. Each of the four keys must be present, and the
	 * three amounts must parse as numbers, because nothing here catches a null or a
	 * NumberFormatException. Amounts are truncated, not rounded: "1500.75" becomes 1500. The
	 * percentage is shown as received.
	 */
	private void fillForm( Hashtable data ) {
		if ( this.linearLayoutConsulta != null && this.editTextPorcentaje != null && this.editTextCostoFijo != null && this.editTextComision != null && this.editTextTotal != null ) {
			if ( data != null && data.size() > 0 ) {
				int CostoFijo = ( ( int ) Double.parseDouble( data.get( "CostoFijo" ).toString() ) );
				this.editTextCostoFijo.setText( String.valueOf( CostoFijo ) );
				int Total = ( ( int ) Double.parseDouble( data.get( "Total" ).toString() ) );
				this.editTextTotal.setText( String.valueOf( Total ) );
				int Comision = ( ( int ) Double.parseDouble( data.get( "Comision" ).toString() ) );
				this.editTextComision.setText( String.valueOf( Comision ) );
				this.editTextPorcentaje.setText( data.get( "PorcentajeComision" ).toString() );
				//mostrar consulta
				this.linearLayoutConsulta.setVisibility( View.VISIBLE );
			}
		}
	}

	private void doCheckForm() {
		// Progress is shown before the checks, and both exits below hide it again.
		setProgressVisible( true );
		if ( this.editTextValorEnvio != null && this.services == null ) {
			String valorEnvio = this.editTextValorEnvio.getText().toString().trim();
			// The trimmed text is cleaned with Services.cleanNumber; a null or empty result falls
			// through to the alert branch.
			valorEnvio = Services.cleanNumber( valorEnvio );
			if ( valorEnvio != null && valorEnvio.length() > 0 ) {
				// Hides the soft keyboard so it does not cover the result panel once it appears.
				InputMethodManager imm = ( InputMethodManager ) TarifaGiroActivity.this.getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( this.editTextValorEnvio.getWindowToken(), 0 );
				// The request body is a single-key table, {"Valor": amount}, sent as JSON.
				Hashtable data = new Hashtable();
				data.put( "Valor", valorEnvio );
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
						// The form is filled only after the UI is restored and the request
						// reference is dropped.
						fillForm( data );
					}
				};
				this.services = new Services( TarifaGiroActivity.this, iservice );
				this.services.execute( "ConsultaTarifaGiro", JSON.encodeHashtable( data ) );
			} else {
				// Repeats the callbacks' cleanup so the consult view works again after an empty
				// amount.
				setProgressVisible( false );
				setEnableButtons( true );
				cleanService();
				Services.createAlertDialog( TarifaGiroActivity.this, "Ingrese el valor del envío" );
			}
		}
	}

	private void createMainEvents() {
		this.progressLayout = ( LinearLayout ) findViewById( R.id.progressLayout );
		this.editTextValorEnvio = ( EditText ) findViewById( R.id.editTextValorEnvio );
		// A LinearLayout used as the consult button; setEnableButtons toggles it with the two
		// image buttons.
		LinearLayout imageViewConsultar = ( LinearLayout ) findViewById( R.id.imageViewConsultar );
		ImageButton imageButtonConsult = ( ImageButton ) findViewById( R.id.imageButtonConsult );
		ImageButton imageButtonMapa = ( ImageButton ) findViewById( R.id.imageButtonMapa );
		this.editTextCostoFijo = ( EditText ) findViewById( R.id.editTextCostoFijo );
		this.editTextComision = ( EditText ) findViewById( R.id.editTextComision );
		this.editTextPorcentaje = ( EditText ) findViewById( R.id.editTextPorcentaje );
		this.editTextTotal = ( EditText ) findViewById( R.id.editTextTotal );
		this.linearLayoutConsulta = ( LinearLayout ) findViewById( R.id.linearLayoutConsulta );
		// Each amount field, including the input, gets its own NumberTextWatcher bound to that
		// field.
		this.editTextCostoFijo.addTextChangedListener( new NumberTextWatcher( this.editTextCostoFijo ) );
		this.editTextTotal.addTextChangedListener( new NumberTextWatcher( this.editTextTotal ) );
		this.editTextComision.addTextChangedListener( new NumberTextWatcher( this.editTextComision ) );
		if ( this.editTextValorEnvio != null ) {
			this.editTextValorEnvio.addTextChangedListener( new NumberTextWatcher( this.editTextValorEnvio ) );
		}

		imageButtonConsult.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( v.isClickable() == true && v.isEnabled() == true ) {
					analytics.addPageView( "/Android/Click/Consultas/" );
					setEnableButtons( false );
					MainActivity.launchMainActivity( TarifaGiroActivity.this );
				}
			}
		});

		imageButtonMapa.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( v.isClickable() == true && v.isEnabled() == true ) {
					analytics.addPageView( "/Android/Click/Mapa/" );
					setEnableButtons( false );
					MainActivity.launchMapaActivity( TarifaGiroActivity.this );
				}
			}
		});

		// Controls are disabled first; only a callback or the empty-amount branch re-enables them.
		imageViewConsultar.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( v.isClickable() == true && v.isEnabled() == true ) {
					setEnableButtons( false );
					doCheckForm();
				}
			}
		});
	}

	/**
	 * Touches only the three tappable views; the input and result fields stay editable.
	 */
	private void setEnableButtons( boolean value ) {
		LinearLayout imageViewConsultar = ( LinearLayout ) findViewById( R.id.imageViewConsultar );
		ImageButton imageButtonConsult = ( ImageButton ) findViewById( R.id.imageButtonConsult );
		ImageButton imageButtonMapa = ( ImageButton ) findViewById( R.id.imageButtonMapa );

		imageViewConsultar.setEnabled( value );
		imageButtonConsult.setEnabled( value );
		imageButtonMapa.setEnabled( value );
		imageViewConsultar.setClickable( value );
		imageButtonConsult.setClickable( value );
		imageButtonMapa.setClickable( value );
	}
}
