/*
 * Lets the user pick a document type and type a document number of digits only. It sends both as a
 * JSON-encoded "ConsultaGiroDocumento" request through Services and shows the two returned counts
 * in a results panel. One Services field holds the request in flight: doCheckForm starts a request
 * only while that field is null, and every IService callback clears it again. The click handlers
 * disable the query and navigation controls before acting. The callbacks re-enable them, and so
 * does the screen when it resumes or restarts.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.minotix.dimonex.R;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.JSON;

import java.util.Hashtable;

public class MisGirosActivity extends Activity
{
	/**
	 * Created in onCreate, used to log button taps as page views and released in onDestroy.
	 */
	private Analytics analytics = null;
	
	/**
	 * Results panel holding the two read-only count fields; the back key and taps on the number
	 * field hide it.
	 */
	private LinearLayout linearLayoutConsulta = null;
	private EditText editTextGirosPendientes = null;
	private EditText editTextGirosEnviados = null;
	private Spinner spinnerTipoDocumento = null;
	private EditText editTextNumeroDocumento = null;
	private LinearLayout progressLayout = null;
	/**
	 * Request in flight, or null when idle; doCheckForm will not start a new one while this is
	 * set.
	 */
	private Services services = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mis_giros);
		this.analytics = new Analytics(this);
		createMainEvents();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Click handlers disable the buttons before opening another screen, so they are turned
		// back on whenever this screen comes to the front again.
		setEnableButtons(true);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		setEnableButtons(true);
	}
	
	private void setProgressVisible(boolean visible)
	{
		if (progressLayout != null)
		{
			if (visible)
			{
				progressLayout.setVisibility(LinearLayout.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the indicator's space reserved, so the rest of
				// the layout does not shift.
				progressLayout.setVisibility(LinearLayout.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (services != null)
		{
			// Cancels any request still running when the screen is destroyed.
			services.cancel(true);
			services = null;
		}
		if (analytics != null)
		{
			analytics.destroy();
		}
	}
	
	private void cleanService()
	{
		// Setting this back to null is what lets doCheckForm start the next query.
		services = null;
	}
	
	private void fillForm(Hashtable data)
	{
		// Null or empty data changes nothing, so a reply without content leaves the panel as it
		// was.
		if (linearLayoutConsulta != null && editTextGirosPendientes != null && editTextGirosEnviados != null && data != null && data.size() > 0)
		{
			// The "EnviadosPendientesPorCobrar" value goes into the sent field and
			// "PendientesPorCobrar" into the pending field, each shown through toString.
			editTextGirosEnviados.setText(data.get("EnviadosPendientesPorCobrar").toString());
			editTextGirosPendientes.setText(data.get("PendientesPorCobrar").toString());
			linearLayoutConsulta.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	private void doCheckForm()
	{
		// Progress is shown before validation; the empty-number branch below hides it again.
		setProgressVisible(true);
		if (spinnerTipoDocumento != null && editTextNumeroDocumento != null && services == null)
		{
			String tipoDocumento = spinnerTipoDocumento.getSelectedItem().toString();
			// Turns the shown label into its short code, which is null for a label that is not one
			// of the five known ones.
			tipoDocumento = getSpinnerCode(tipoDocumento);
			String documento = editTextNumeroDocumento.getText().toString();
			if (documento != null && documento.length() > 0)
			{
				// The keyboard is hidden only after the number has passed the empty check.
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextNumeroDocumento.getWindowToken(), 0);
				// Request body, e.g. {TipoDocumento: "CC", Documento: "12345"}, encoded to JSON
				// before it is sent.
				Hashtable<Object, Object> data = new Hashtable<Object, Object>();
				data.put("TipoDocumento", tipoDocumento);
				data.put("Documento", documento);
				// Every outcome hides progress, re-enables the buttons and clears the request;
				// only endService also fills the results panel.
				IService iservice = new IService()
				{
					@Override
					public void errorService()
					{
						setProgressVisible(false);
						setEnableButtons(true);
						cleanService();
					}
					@Override
					public void errorData()
					{
						setProgressVisible(false);
						setEnableButtons(true);
						cleanService();
					}
					@Override
					public void exception()
					{
						setProgressVisible(false);
						setEnableButtons(true);
						cleanService();
					}
					@Override
					public void endService(Hashtable data)
					{
						setProgressVisible(false);
						setEnableButtons(true);
						cleanService();
						fillForm(data);
					}
				};
				services = new Services(this, iservice);
				services.execute("ConsultaGiroDocumento", JSON.encodeHashtable(data));
			}
			else
			{
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
				// With an empty number, the controls are restored and the user is asked to enter
				// it.
				Services.createAlertDialog(this, "Ingrese el numero de documento");
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match on the spinner label: "Pasaporte" gives "PAS", while
	 * "pasaporte", an empty name or null gives null.
	 */
	public String getSpinnerCode(String name)
	{
		String code = null;
		if (name != null && name.length() > 0)
		{
			if (name.equals("Cedula de ciudadania"))
			{
				code = "CC";
			}
			else if (name.equals("Cedula de extranjeria"))
			{
				code = "CE";
			}
			else if (name.equals("NIT"))
			{
				code = "NIT";
			}
			else if (name.equals("Pasaporte"))
			{
				code = "PAS";
			}
			else if (name.equals("Tarjeta de identidad"))
			{
				code = "TI";
			}
		}
		return code;
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
        	// Back with the results panel open only closes the panel; the superclass handler is
        	// not reached on that path, so the screen stays open.
        	if (linearLayoutConsulta != null)
        	{
        		if (linearLayoutConsulta.getVisibility() == LinearLayout.VISIBLE)
            	{
        			linearLayoutConsulta.setVisibility(LinearLayout.GONE);
            		return false;
            	}
        		else
        		{
        			super.onKeyDown(keyCode, event);
        		}
        	}
        	else
        	{
        		super.onKeyDown(keyCode, event);
        	}
        }
        return super.onKeyDown(keyCode,event);
    }
	
	private void createMainEvents()
	{
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		linearLayoutConsulta = (LinearLayout) findViewById(R.id.linearLayoutConsulta);
		spinnerTipoDocumento = (Spinner) findViewById(R.id.spinnerTipoDocumento);
		// The document number field is read from the editTextValorEnvio id.
		editTextNumeroDocumento = (EditText) findViewById(R.id.editTextValorEnvio);
		LinearLayout imageViewConsultar = (LinearLayout) findViewById(R.id.imageViewConsultar);
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		this.editTextGirosEnviados = (EditText) findViewById(R.id.editTextGirosEnviados);
		this.editTextGirosPendientes = (EditText) findViewById(R.id.editTextGirosPendientes);
		// The result fields only display server values and cannot be edited.
		this.editTextGirosEnviados.setEnabled(false);
		this.editTextGirosPendientes.setEnabled(false);
		
		if (editTextNumeroDocumento != null)
		{
			// Only digits are accepted in the document number
			InputFilter filter = new InputFilter()
			{
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
				{
					// The whole inserted chunk is rejected if any character in it is not a digit:
					// pasting "12a4" inserts nothing. Returning null accepts the text as typed.
					for(int i = start; i < end; i++)
					{
						if (!Character.isDigit(source.charAt(i)))
						{
							return "";
						}
					}
					return null;
				}
			};
			editTextNumeroDocumento.setFilters(new InputFilter[]{filter});
			editTextNumeroDocumento.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Touching the number field again hides the old result, so it is not read as
					// belonging to a new number.
					if (linearLayoutConsulta.getVisibility() == LinearLayout.VISIBLE)
	            	{
						linearLayoutConsulta.setVisibility(LinearLayout.GONE);
	            	}
				}
			});
		}
		if (spinnerTipoDocumento != null)
		{
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mis_giros_array, R.layout.item_spinner_custom);
			spinnerTipoDocumento.setAdapter(adapter);
			// Starts on the first entry of the mis_giros_array resource.
			spinnerTipoDocumento.setSelection(0);
		}
		
		imageViewConsultar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps that arrive while the controls are disabled are ignored. Disabling the
				// controls before the query keeps a second tap from starting another request.
				if (v.isClickable() && v.isEnabled())
				{
					setEnableButtons(false);
					doCheckForm();
				}
			}
		});
		imageButtonConsult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.isClickable() && v.isEnabled())
				{
					// Logs the tap before opening the main screen.
					analytics.addPageView("/Android/Click/Consultas/");
					setEnableButtons(false);
					MainActivity.launchMainActivity(MisGirosActivity.this);
				}
			}
		});
		imageButtonMapa.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.isClickable() && v.isEnabled())
				{
					analytics.addPageView("/Android/Click/Mapa/");
					setEnableButtons(false);
					MainActivity.launchMapaActivity(MisGirosActivity.this);
				}
			}
		});
	}
	
	private void setEnableButtons(boolean value)
	{
		// Views are looked up again on each call. Both enabled and clickable are toggled because
		// the click handlers above check both.
		LinearLayout imageViewConsultar = (LinearLayout) findViewById(R.id.imageViewConsultar);
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		imageViewConsultar.setEnabled(value);
		imageButtonConsult.setEnabled(value);
		imageButtonMapa.setEnabled(value);
		imageViewConsultar.setClickable(value);
		imageButtonConsult.setClickable(value);
		imageButtonMapa.setClickable(value);
	}
}
