/*
 * Shows the products handed over by PagarCategoryActivity, using data taken only from the intent
 * extras. The extra "json" holds the query that produced the list and supplies the title, while
 * "json0" through "json(total-1)" hold the products that PagarCategoriasAdapter renders. The
 * header is hidden when "disableHeader" is true. The navigation buttons are disabled, then enabled
 * again on resume or restart, using the same pattern as the previous screen.
 */
package com.minotix.dimone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minotix.dimonex.R;
import com.minotix.dimonex.adapters.PagarCategoriasAdapter;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.JSON;

import java.util.ArrayList;
import java.util.Hashtable;

@SuppressLint("CutPasteId")
public class PagarProductosCategoriaActivity extends Activity {
	
	/**
	 * Query map decoded from the "json" extra. Its NombreProducto and NombreCategoria make up the
	 * title, and it stays null when the extras lack "total" or "json".
	 */
	private Hashtable referData = null;
	
	// contiene los datos para la lista
	private ArrayList<Hashtable> array = new ArrayList<>();

	// el adapater
	private PagarCategoriasAdapter adapter = null;

	// distintos controles
	private LinearLayout progressLayout = null;
	private ListView listViewContenido = null;
	private TextView textViewTitulo = null;

	// llamada al servicio
	private Services services = null;

	// analytics
	private Analytics analytics = null;
	// ------------------------------------------------------------------------------
	// INICIO EVENTOS
	// ------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_que_pagar_categorias);
		
		analytics = new Analytics(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Both keys are required. Without either one, the list stays empty and no title is
			// set.
			if (bundle.containsKey("total") && bundle.containsKey("json")) {
				
				referData = JSON.decodeHashtable( bundle.getString("json") );
				
				// The loop expects an entry for each index from 0 to total - 1, which matches how
				// launchProductosCategoria numbers them.
				int total = bundle.getInt("total");
				for (int i = 0; i < total; i++) 
				{
					Hashtable hash = JSON.decodeHashtable(bundle.getString("json" + i));
					array.add(hash);
				}
				// setContentView has already run, so the header can be found and hidden before
				// createMainEvents sets up the rest.
				if (bundle.containsKey("disableHeader")) {
					boolean disableHeader = bundle.getBoolean("disableHeader");
					if (disableHeader) {
						LinearLayout linearLayoutHeader = (LinearLayout) findViewById(R.id.linearLayoutHeader);
						linearLayoutHeader.setVisibility(View.GONE);
					}
				}
			}
		}
		createMainEvents();
	}

	
	private void setProgressVisible(boolean visible) {
		if (progressLayout != null) 
		{
			if (visible) 
				progressLayout.setVisibility(View.VISIBLE);
			else
				progressLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the request held in services if it has not reported back, then releases the
		// analytics helper.
		if (services != null) 
		{
			services.cancel(true);
			services = null;
		}
		if (analytics != null )
			analytics.destroy();
	}

	private void cleanService() {
		services = null;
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

	/**
	 * Replaces the array with the "Productos" entries of a response and notifies the adapter. Null
	 * or empty data changes nothing, and a bad cast is swallowed.
	 */
	private void fillList(Hashtable data) {
		if (listViewContenido != null && adapter != null) 
		{
			if (data != null && data.size() > 0) 
			{
				try {
					Hashtable[] productos = (Hashtable[]) data.get("Productos");
					// limpìar la lista
					if (array.size() > 0) {
						array.clear();
					}
					// llenar los valores

					if (productos != null && productos.length > 0) {
						for (int i = 0; i < productos.length; i++) {
							array.add(productos[i]);
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) { // capturar cualquier error
				}
			}
		}
	}

	/**
	 * Toggles both flags because the button handlers check isClickable and isEnabled before they
	 * act.
	 */
	private void setEnableButtons(boolean value) {
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		ListView listViewContenido = (ListView) findViewById(R.id.listViewContenido);
		imageButtonConsult.setEnabled(value);
		imageButtonMapa.setEnabled(value);
		listViewContenido.setEnabled(value);
		imageButtonConsult.setClickable(value);
		imageButtonMapa.setClickable(value);
		listViewContenido.setClickable(value);
	}

	private void createMainEvents() 
	{

		// 1. obtener referencia de los controles principales
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		textViewTitulo = (TextView) findViewById(R.id.textViewTitulo);
		listViewContenido = (ListView) findViewById(R.id.listViewContenido);

		imageButtonConsult.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isClickable() && v.isEnabled()) {
					analytics.addPageView("/Android/Click/Consultas/");
					setEnableButtons(false);
					MainActivity.launchMainActivity(PagarProductosCategoriaActivity.this);
				}
			}
		});
		imageButtonMapa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isClickable() && v.isEnabled()) {
					analytics.addPageView("/Android/Click/Mapa/");
					setEnableButtons(false);
					MainActivity.launchMapaActivity(PagarProductosCategoriaActivity.this);
				}
			}
		});
		// 2. deshabilitar todo y mostrar el progreso
		setEnableButtons(false);
		// The list is already built from the extras, so the progress indicator shown here is
		// hidden again at the end of this method.
		setProgressVisible(true);
		// 3. definir evento al list
		OnItemClickListener listener = new OnItemClickListener() {
			// Tapping an item has no effect.
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {

			}
		};
		listViewContenido.setOnItemClickListener(listener);
		// 5. adaptador
		adapter = new PagarCategoriasAdapter(PagarProductosCategoriaActivity.this, R.layout.adapter_que_pagar_categorias, array);
		listViewContenido.setAdapter(adapter);
		
		if (referData != null )
		{
			// Builds the title from two parts, so NombreProducto "Agua" and NombreCategoria "?"
			// give "Agua - ?". Text searches send "?" as the category, but they also hide the
			// header.
			textViewTitulo.setText(referData.get("NombreProducto") + " - " + referData.get("NombreCategoria"));
		}
		
		// 6. auxiliares
		setProgressVisible(false);
	}
}
