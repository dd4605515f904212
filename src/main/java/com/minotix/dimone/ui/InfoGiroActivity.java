/*
 * Sends an invoice number and a verification digit to a remote service and shows the returned
 * service point, date and status in a result panel. createMainEvents binds the views and limits
 * both inputs to digits. It also makes Enter hop focus between the inputs and wires the consult
 * control, which disables the controls and calls doCheckForm. doCheckForm validates the inputs,
 * hides the keyboard, encodes them as JSON and runs a Services request. Each callback re-enables
 * the controls and clears the services field, and a successful reply goes to fillForm. The
 * services field doubles as a guard, so only one request runs at a time.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minotix.dimonex.R;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.JSON;

import java.util.Hashtable;

public class InfoGiroActivity extends Activity {


 
	/**
	 * Bound to the view with id editTextValorEnvio.
	 */
	private EditText editTextDigitoVerificacion = null;
	private EditText editTextNumeroFactura = null;
	private EditText editTextPuntoServicio = null;
	private EditText editTextFechaPago = null;
 
	private EditText editTextEstado = null;
 
	
	/**
	 * Result panel; fillForm shows it, and the Back key or a tap on either input field hides it.
	 */
	private LinearLayout linearLayoutConsulta = null;
	private LinearLayout progressLayout = null;
	private Services services = null;
	private Analytics analytics = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the controls that a navigation tap disabled before leaving this screen.
		setEnableButtons(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setEnableButtons(true);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_giro);
		analytics = new Analytics(this);
		createMainEvents();
	}
	
	private void setProgressVisible(boolean visible) {
		if(progressLayout != null)
			if(visible)
				progressLayout.setVisibility(View.VISIBLE);
			else
				progressLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clearing this lets doCheckForm send again, since it only sends while services is null.
	 */
	private void cleanService() {
		services = null;
	}
	
	
	 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 	
    	// While the result panel shows, Back hides it and returns false without passing the event
    	// to the superclass, so the screen stays open; otherwise the event goes to the default
    	// handling.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		if(linearLayoutConsulta != null) {
    			if(linearLayoutConsulta.getVisibility() == View.VISIBLE) {
    				linearLayoutConsulta.setVisibility(View.GONE);
    				return false;
    			} else 
    				super.onKeyDown(keyCode, event);
    		} else 
    			super.onKeyDown(keyCode, event);
    			
    	} 	 
    	
		return super.onKeyDown(keyCode, event);
	}   
	
	private void fillForm(Hashtable data) {
		if(linearLayoutConsulta != null) {
			if(editTextPuntoServicio != null && editTextFechaPago != null && editTextEstado != null) {
				if(data != null && data.size() > 0) {
					TextView textViewFechaPago = (TextView) findViewById(R.id.textViewFechaPago);  
					// A status whose text is "null" is treated as an invalid verification digit:
					// the fields are emptied and a toast is shown, yet the panel is still made
					// visible below.
					String estado = data.get("Estado_FTC").toString();
					if(estado.equals("null")) {
						editTextPuntoServicio.setText("");
						editTextFechaPago.setText("");
						editTextEstado.setText("");
						Toast.makeText(getApplicationContext(), "El d\u00EDgito de verificaci\u00F3n no es valido", Toast.LENGTH_SHORT).show();
					} else {
						editTextPuntoServicio.setText(data.get("PuntoServicio").toString());
						editTextFechaPago.setText(data.get("Fecha").toString());
						editTextEstado.setText(estado);
					}
					
					// The date label reads as a payment date only for status "PAGADO"; any other
					// status, including the "null" case, labels it as a creation date.
					if(estado != null && estado.equals("PAGADO")) textViewFechaPago.setText("Fecha de pago:");
					else textViewFechaPago.setText("Fecha de creaci\u00F3n:");

					linearLayoutConsulta.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}

	
	private void doCheckForm() {
		// Progress is shown before any check; the empty-input branch hides it again.
		setProgressVisible(true);
		if(editTextNumeroFactura != null && editTextDigitoVerificacion != null) {

			// A non-null services means a request is still pending, so no new one is sent.
			if(services == null) {
					
				String factura = editTextNumeroFactura.getText().toString();
				String codigo = editTextDigitoVerificacion.getText().toString();
				
				if(factura != null && factura.length() > 0 && codigo != null && codigo.length() > 0) {
			 
					// Hides the soft keyboard for both fields before the request is sent.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextNumeroFactura.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(editTextDigitoVerificacion.getWindowToken(), 0);
				
				
					// Payload for JSON.encodeHashtable; inputs "123" and "4" give
					// NumeroFactura=123 and DigitoVerificacion=4.
					Hashtable<Object, Object> data = new  Hashtable<Object, Object>();
					data.put("NumeroFactura", factura);
					data.put("DigitoVerificacion", codigo);
			 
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
						@SuppressWarnings("rawtypes")
						@Override
						public void endService(Hashtable data) {
							// All four callbacks reset the progress, the controls and the
							// pending-request reference; only endService also fills the result
							// panel.
							setProgressVisible(false);
							setEnableButtons(true);
							cleanService();
							fillForm(data);
						}
					
					};
				
					services = new Services(this,  iservice);
					services.execute("ConsultaGiroFactura", JSON.encodeHashtable(data));
				} else {
					// Empty input undoes the disabling done by the click handler, then an alert
					// names the first missing field, checking the invoice number first.
					setProgressVisible(false);
					setEnableButtons(true);
					cleanService();
				
					if(factura == null || factura.length() == 0) {
						Services.createAlertDialog(this, "Ingrese el n\u00FAmero de factura");
					} else if(editTextDigitoVerificacion == null || editTextDigitoVerificacion.length() == 0) {
						Services.createAlertDialog(this, "Ingrese el digito de verificaci\u00F3n.");
					}
				 
				}
			}
		}
		
		
	}

	private void createMainEvents() {
		
		progressLayout  = (LinearLayout) findViewById(R.id.progressLayout);
		editTextNumeroFactura   = (EditText) findViewById(R.id.editTextNumeroFactura);
		editTextDigitoVerificacion   = (EditText) findViewById(R.id.editTextValorEnvio);
		
		LinearLayout imageViewConsultar = (LinearLayout) findViewById(R.id.imageViewConsultar);
		
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		 
		editTextFechaPago = (EditText) findViewById(R.id.editTextFechaPago);
		editTextEstado = (EditText) findViewById(R.id.editTextEstado);
		editTextPuntoServicio = (EditText) findViewById(R.id.editTextPuntoServicio);
		linearLayoutConsulta = (LinearLayout) findViewById(R.id.linearLayoutConsulta);
		
		
		
		if(editTextNumeroFactura != null && editTextDigitoVerificacion != null) { 
			editTextNumeroFactura.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
		        	
		        	// Enter, or an IME action that arrives without a key event (event null), moves
		        	// focus to the other field; returning true consumes every action.
		        	if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		        		editTextDigitoVerificacion.requestFocus();        		 
		        	else if(event == null)
		        		editTextDigitoVerificacion.requestFocus();
		           
		        	return true;   
		        }   
		    }); 
			editTextDigitoVerificacion.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
		        	 
		        	
		        	if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		        		editTextNumeroFactura.requestFocus();
		        	else if(event == null)
		        		editTextNumeroFactura.requestFocus();
		           
		        	return true;   
		        }   
		    }); 
		
		    // Rejects a whole insertion if any of its characters is not a digit by returning "" in
		    // its place, while null accepts it unchanged; typing "7" is kept, pasting "12a"
		    // inserts nothing.
		    InputFilter filter = new InputFilter() { 
			    @Override
			    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			        
			    	for (int i = start; i < end; i++) { 
					    if (!Character.isDigit(source.charAt(i))) { 
					        return ""; 
				}
			  
			    }
			    
			 
			        return null; 
			    } 
			}; 
			
			 // setFilters replaces any filters already on the field with this single digit filter.
			 editTextNumeroFactura.setFilters(new InputFilter[]{filter});
			 editTextDigitoVerificacion.setFilters(new InputFilter[]{filter});
			
		
			// Tapping an input field hides the previous result so it is not shown next to new
			// input.
			editTextNumeroFactura.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 if(linearLayoutConsulta.getVisibility() == View.VISIBLE)
						 linearLayoutConsulta.setVisibility(View.GONE);
				}
			});
			
			
			editTextDigitoVerificacion.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 if(linearLayoutConsulta.getVisibility() == View.VISIBLE)
						 linearLayoutConsulta.setVisibility(View.GONE);
				}
			});
		
		}
		
		imageButtonConsult.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v.isClickable() && v.isEnabled()) {
					analytics.addPageView("/Android/Click/Consultas/");
					setEnableButtons(false);
					MainActivity.launchMainActivity(InfoGiroActivity.this);
				}
			}
		});
		imageButtonMapa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v.isClickable() && v.isEnabled()) {
					analytics.addPageView("/Android/Click/Mapa/");
					setEnableButtons(false);
					MainActivity.launchMapaActivity(InfoGiroActivity.this);
				}
			}
		});
		
 
		// Disables itself and all controls before the check; the service callbacks or the
		// empty-input branch re-enable them.
		imageViewConsultar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(v.isClickable() && v.isEnabled()) {
					 v.setEnabled(false);
					setEnableButtons(false);
					doCheckForm();
				}
			}
		});
	}


	/**
	 * Views are looked up by id on each call; both enabled and clickable are set because the click
	 * handlers test both.
	 */
	private void setEnableButtons(boolean value) {
		LinearLayout imageViewConsultar = (LinearLayout) findViewById(R.id.imageViewConsultar);
		
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		EditText editTextDigitoVerificacion = (EditText) findViewById(R.id.editTextValorEnvio);
		EditText editTextNumeroFactura = (EditText) findViewById(R.id.editTextNumeroFactura);

		imageViewConsultar.setEnabled(value);
		imageButtonConsult.setEnabled(value);
		imageButtonMapa.setEnabled(value);
		editTextDigitoVerificacion.setEnabled(value);
		editTextNumeroFactura.setEnabled(value);
		
		imageViewConsultar.setClickable(value);
		imageButtonConsult.setClickable(value);
		imageButtonMapa.setClickable(value);
		editTextDigitoVerificacion.setClickable(value);
		editTextNumeroFactura.setClickable(value);
		
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();
		// Cancels a request still running when the screen is destroyed.
		if(services != null) {
			services.cancel(true);
			services = null;
		}
		 
		if(analytics != null)
			analytics.destroy();
	}
}
