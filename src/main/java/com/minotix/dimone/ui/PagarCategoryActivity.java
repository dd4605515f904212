/*
 * Loads a category list from the "ConsultaCategorias" service when the screen is created and shows
 * it in a grid backed by the shared array. Tapping a category, or searching by text, builds a
 * product query that QueryPagarProductosCategoria sends as "ConsultaProductosPorCategoria". When
 * that returns at least one product, launchProductosCategoria opens
 * PagarProductosCategoriaActivity and passes every product as an indexed extra. Controls are
 * disabled while a request runs, and each IService callback enables them again, as do onResume and
 * onRestart. The fields services and services2 hold the two in-flight requests so onDestroy can
 * cancel them, and the callbacks set them back to null once they finish.
 */
package com.minotix.dimone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.minotix.dimonex.R;
import com.minotix.dimonex.adapters.PagarAdapter;
import com.minotix.dimonex.io.IService;
import com.minotix.dimonex.io.Services;
import com.minotix.dimonex.util.Analytics;
import com.minotix.dimonex.util.JSON;

import java.util.ArrayList;
import java.util.Hashtable;

@SuppressLint("CutPasteId")
public class PagarCategoryActivity extends Activity {

	/**
	 * State decoded from the "json" extra. Its "Id" and "Nombre" are copied into every category
	 * query and search query, and it stays null when the extra is absent.
	 */
	private Hashtable referData = null;
	
	// contiene el ypanel
	private float yPanel = 0.0f;
	
	// arreglo para el adapter
	private ArrayList<Hashtable> array = new ArrayList<Hashtable>();
	
	// controles principales
	private LinearLayout progressLayout = null;
	private EditText editTextBuscar = null;
	private ListView listViewContenido = null;
	private GridView gridview = null;

	// adapter
	private PagarAdapter adapter = null;

	// llamada al servicio
	private Services services = null;
	/**
	 * Holds the product-by-category request, kept apart from services so onDestroy can cancel each
	 * of the two requests on its own.
	 */
	private Services services2 = null;

	// analytics
	private Analytics analytics = null;
	// ------------------------------------------------------------------------------
	// INICIO EVENTOS
	// ------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_que_pagar);
		
		analytics = new Analytics(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("json")) {
				String json1 = bundle.getString("json");
				referData = JSON.decodeHashtable(json1);
			}
		}
		// The pre-draw listener is registered before the category request starts, so yPanel is
		// normally measured by the time fillList passes it to showAnimationDialog.
		checkLocationBar();
		createMainEvents();
	}

	/**
	 * Stores in yPanel the vertical midpoint of the search bar. For example, a bar at y = 120 with
	 * a measured height of 60 gives 120 + 30 = 150.
	 */
	private void checkLocationBar() {
		final LinearLayout linearLayoutBuscador = (LinearLayout) findViewById(R.id.linearLayoutBuscador);
		yPanel = 0.0f;
		ViewTreeObserver vto = linearLayoutBuscador.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				int heightPanel = 0;
				// A zero yPanel means the bar has not been measured yet. Once the value is nonzero
				// it is kept. The height is halved in integer arithmetic, so a height of 61 adds
				// 30.
				if (yPanel == 0.0f) {
					heightPanel = linearLayoutBuscador.getMeasuredHeight();
					float yLineEffect = linearLayoutBuscador.getY();
					yPanel = yLineEffect + (heightPanel / 2);
				}
				// Returning true lets each draw go ahead. The listener stays registered, but after
				// the first nonzero result it does nothing.
				return true;
			}
		});
	}

	private void setProgressVisible(boolean visible) {
		// progressLayout is only set inside createMainEvents, so a call made before that does
		// nothing. INVISIBLE hides the indicator but keeps its space in the layout.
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
		// A field that is still non-null means that request has not reported back yet, so it is
		// cancelled here along with the analytics helper.
		if (services != null) 
		{
			services.cancel(true);
			services = null;
		}
		if (services2 != null) {
			services2.cancel(true);
			services2 = null;
		}
		if (analytics != null )
			analytics.destroy();
	}

	/**
	 * Called from every callback of the category request, so onDestroy does not cancel a request
	 * that has already finished.
	 */
	private void cleanService() {
		services = null;
	}
	private void cleanService2() {
		services2 = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handlers disable the controls before they open another screen, so returning to this
		// screen must enable them again.
		setEnableButtons(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		setEnableButtons(true);
	}

	/**
	 * Replaces the array with the "Categorias" entries of the response and notifies the adapter.
	 * Null or empty data changes nothing. A bad cast is swallowed by the empty catch, and the
	 * previous list is left as it was.
	 */
	private void fillList(Hashtable data) {
		if (listViewContenido != null && adapter != null) // si aún hay controles vivos
		{
			if (data != null && data.size() > 0) {
				try {
					Hashtable[] categorias = (Hashtable[]) data.get("Categorias");
					// limpìar la lista
					if (array.size() > 0) {
						array.clear();
					}
					// llenar los valores

					if (categorias != null && categorias.length > 0) {
						for (int i = 0; i < categorias.length; i++) {
							array.add(categorias[i]);
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) { // capturar cualquier error
				}
				// Sits outside the try, so the animation is shown even when the cast failed, but
				// only for non-empty data.
				PagarActivity.showAnimationDialog(PagarCategoryActivity.this, true, yPanel); // mostrar la lista activa

			}
		}
	}

	/**
	 * Looks up each view by id into locals that shadow the fields. It sets both the enabled and
	 * the clickable flag, because every handler checks both flags before it acts.
	 */
	private void setEnableButtons(boolean value) {
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		ListView listViewContenido = (ListView) findViewById(R.id.listViewContenido);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		ImageButton imageViewBuscar = (ImageButton) findViewById(R.id.imageViewBuscar);
		EditText editTextBuscar = (EditText) findViewById(R.id.editTextBuscar);
		editTextBuscar.setEnabled(value);
		imageViewBuscar.setEnabled(value);
		imageButtonConsult.setEnabled(value);
		imageButtonMapa.setEnabled(value);
		listViewContenido.setEnabled(value);
		gridview.setEnabled(value);
		editTextBuscar.setClickable(value);
		imageViewBuscar.setClickable(value);
		imageButtonConsult.setClickable(value);
		imageButtonConsult.setClickable(value);
		imageButtonMapa.setClickable(value);
		listViewContenido.setClickable(value);
		gridview.setClickable(value);
	}

	/**
	 * Free-text search. The "Nombre" key is what QueryPagarProductosCategoria forwards, and it is
	 * what makes launchProductosCategoria hide the next screen's header.
	 */
	private void search(String value) {
		Hashtable hash = new Hashtable();
		// Needs referData. Without a "json" extra it is null, and this lookup throws.
		hash.put("IdProducto", referData.get("Id"));
		hash.put("NombreCategoria", "?");
		hash.put("NombreProducto", referData.get("Nombre"));
		hash.put("Nombre", value);
		String json = JSON.encodeHashtable(hash);
		QueryPagarProductosCategoria(json);
	}
	
	/**
	 * Step order matters: the adapter is set and the controls are disabled before services starts,
	 * so the callbacks find a live adapter and enable controls that were disabled.
	 */
	private void createMainEvents() {

		// 1. obtener referencia de los controles principales
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		ImageButton imageButtonConsult = (ImageButton) findViewById(R.id.imageButtonConsult);
		ImageButton imageButtonMapa = (ImageButton) findViewById(R.id.imageButtonMapa);
		ImageButton imageViewBuscar = (ImageButton) findViewById(R.id.imageViewBuscar);
		listViewContenido = (ListView) findViewById(R.id.listViewContenido);
		gridview = (GridView) findViewById(R.id.gridview);
		editTextBuscar = (EditText) findViewById(R.id.editTextBuscar);
		LinearLayout linearLayoutBuscador = (LinearLayout) findViewById(R.id.linearLayoutBuscador);
		linearLayoutBuscador.setVisibility(View.VISIBLE);
		// Keeps the keyboard closed when the screen opens, even though the search field is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextBuscar.getWindowToken(), 0);
		
		
		editTextBuscar.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Identifier of the action. This will be either the identifier you supplied, or EditorInfo.IME_NULL if being called due to the enter key being pressed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String value = editTextBuscar.getText().toString();
					// toString never returns null, so in practice this check is about length. An
					// empty field shows an alert and leaves the controls enabled.
					if (value != null && value.length() > 0) {
						setEnableButtons(false);
						search(value);
					} else {
						Services.createAlertDialog(PagarCategoryActivity.this, "Ingrese un valor a buscar");
					}
					return true;
				}
				return false;
			}
		});
		
		imageViewBuscar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A button that setEnableButtons has switched off ignores the tap, so a second
				// request is not sent while one is pending.
				if (v.isEnabled() && v.isClickable()) {
					String value = editTextBuscar.getText().toString();
					if (value != null && value.length() > 0) {
						setEnableButtons(false);
						search(value);
					} else {
						Services.createAlertDialog(PagarCategoryActivity.this, "Ingrese un valor a buscar");
					}
				}
			}
		});

		imageButtonConsult.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isEnabled() && v.isClickable()) {
					analytics.addPageView("/Android/Click/Consultas/");
					setEnableButtons(false);
					MainActivity.launchMainActivity(PagarCategoryActivity.this);
				}
			}
		});
		
		imageButtonMapa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.isEnabled() && v.isClickable()) {
					analytics.addPageView("/Android/Click/Mapa/");
					setEnableButtons(false);
					MainActivity.launchMapaActivity(PagarCategoryActivity.this);
				}
			}
		});
		// 2. deshabilitar todo y mostrar el progreso
		setEnableButtons(false);
		setProgressVisible(true);
		// 3. definir los eventos al lista
		OnItemClickListener listenerList = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				if (listViewContenido.isEnabled() && listViewContenido.isClickable()) {
					setEnableButtons(false);
					Hashtable hash = (Hashtable) a.getAdapter().getItem(position);
					Hashtable hash2 = new Hashtable();
					// The tapped item's "Nombre" becomes the category. No "Nombre" key is put in
					// this query, so the next screen keeps its header, unlike a text search.
					hash2.put("NombreCategoria", hash.get("Nombre"));
					hash2.put("NombreProducto", referData.get("Nombre"));
					hash2.put("IdProducto", referData.get("Id"));
					String json = JSON.encodeHashtable(hash2);
					setProgressVisible(true);
					QueryPagarProductosCategoria(json);
				}
			}
		};
		listViewContenido.setOnItemClickListener(listenerList);

		// 4. definir los eventos al grid
		OnItemClickListener listenerGrid = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				// Mirrors the list handler so that a tap on either view sends the same query.
				if (gridview.isEnabled() && gridview.isClickable()) {
					setEnableButtons(false);
					Hashtable hash = (Hashtable) a.getAdapter().getItem(position);
					Hashtable hash2 = new Hashtable();
					hash2.put("NombreCategoria", hash.get("Nombre"));
					hash2.put("NombreProducto", referData.get("Nombre"));
					hash2.put("IdProducto", referData.get("Id"));
					String json = JSON.encodeHashtable(hash2);
					setProgressVisible(true);
					QueryPagarProductosCategoria(json);
				}
			}
		};
		gridview.setOnItemClickListener(listenerGrid);
		// 5. adaptador
		adapter = new PagarAdapter(PagarCategoryActivity.this, R.layout.itemgrid, array);
		// fillList changes array and notifies this adapter, so what the grid shows always follows
		// array.
		gridview.setAdapter(adapter);
		// 6. auxiliares
		IService iservice = new IService() {
			// All four callbacks hide the progress indicator, enable the controls and clear
			// services. Only endService goes on to fill the list.
			public void errorService() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}

			public void errorData() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}

			public void exception() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
			}

			public void endService(Hashtable data) {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService();
				fillList(data);
			}
		};
		// The field is assigned before execute so that onDestroy can cancel the request while it
		// runs. The category request carries an empty payload.
		services = new Services(PagarCategoryActivity.this, iservice);
		services.execute("ConsultaCategorias", "");
	}

	/**
	 * Maps the screen's keys to the service's keys: IdProducto becomes DepartamentoId and
	 * NombreCategoria becomes Categoria, and Nombre is forwarded only when present. For example, a
	 * search for "agua" with referData Id 5 sends {DepartamentoId:5, Categoria:"?",
	 * Nombre:"agua"}.
	 */
	private void QueryPagarProductosCategoria(String json) {
		
		// Declared final so that endService can pass the decoded query on to the next screen.
		final Hashtable dataJson = JSON.decodeHashtable(json);
		Hashtable hash1 = new Hashtable();
		hash1.put("DepartamentoId", dataJson.get("IdProducto"));
		hash1.put("Categoria", dataJson.get("NombreCategoria"));
		if ( dataJson.containsKey("Nombre")) 
			hash1.put("Nombre", dataJson.get("Nombre"));
		
		String data1 = JSON.encodeHashtable(hash1);
		IService iservice2 = new IService() {
			public void errorService() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService2();
			}

			public void errorData() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService2();
			}

			public void exception() {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService2();
			}

			public void endService(Hashtable data) {
				setProgressVisible(false);
				setEnableButtons(true);
				cleanService2();
				// Passes the query as it was decoded here, not the service's reply, so the next
				// screen can build its title from NombreProducto and NombreCategoria.
				launchProductosCategoria(dataJson, data);
			}
		};
		services2 = new Services(PagarCategoryActivity.this, iservice2);
		services2.execute("ConsultaProductosPorCategoria", data1);
	}

	

	/**
	 * Sends each product as "json0" through "json(N-1)", together with "total" = N, which the next
	 * screen uses to read them back. With no products, or on any exception, no screen is opened
	 * and the controls stay enabled.
	 */
	private void launchProductosCategoria(Hashtable dataJson, Hashtable data) {
		try {
			Hashtable[] productos = (Hashtable[]) data.get("Productos");
			if (productos != null && productos.length > 0) {
				Intent intent = new Intent(PagarCategoryActivity.this, PagarProductosCategoriaActivity.class);
				for (int i = 0; i < productos.length; i++) {
					intent.putExtra("json" + i, JSON.encodeHashtable(productos[i]));
				}
				intent.putExtra("json", JSON.encodeHashtable(dataJson));
				intent.putExtra("total", productos.length);
				
				// Only text searches carry "Nombre", so only their results hide the header on the
				// next screen.
				if ( dataJson.containsKey("Nombre")) 
					intent.putExtra("disableHeader", true);
				
				startActivity(intent);
				
			} 
		} catch (Exception e) {
		}
	}
}
