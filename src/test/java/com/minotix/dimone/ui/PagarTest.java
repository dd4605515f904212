/*
 * Robolectric tests of the pay flow. A state chosen in PagarActivity goes as the json extra to
 * PagarCategoryActivity, whose category grid or search box opens PagarProductosCategoriaActivity.
 * The helpers work as a chain: categories builds the screen and waits for the grid, and tap waits
 * for the request to end and returns the started intent. products then builds the product screen,
 * and product reads one row's Nombre.
 */
package com.minotix.dimone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.minotix.dimonex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Que puedo pagar and the states list. */
@RunWith(RobolectricTestRunner.class)
public class PagarTest {

	/**
	 * A state with an empty Id and Nombre, the extra MainActivity sends while bypassStates holds.
	 * Titles then start with an empty name, as in " - Servicios Públicos".
	 */
	private static final String NO_STATE = "{\"Id\":\"\",\"Nombre\":\"\"}";

	@Before
	public void server() throws Exception {
		Host.server();
	}

	static PagarCategoryActivity categories(String state) throws Exception {
		PagarCategoryActivity screen = Robolectric.buildActivity(PagarCategoryActivity.class,
				new Intent().putExtra("json", state)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.gridview);
		// Six cells mean the categories have loaded; if they don't appear, the wait fails after 10
		// s.
		assertTrue(Host.idleUntil(() -> grid.getCount() == 6));
		return screen;
	}

	/** Taps a row and returns the screen that opens once the answer is in. */
	static Intent tap(Activity screen, int list, int position) throws Exception {
		AdapterView<?> view = (AdapterView<?>) screen.findViewById(list);
		view.performItemClick(null, position, position);
		// imageButtonConsult becoming enabled again marks the end of the request the tap started.
		// The intent is read only after that, and is null when nothing opened.
		assertTrue(Host.idleUntil(() -> screen.findViewById(R.id.imageButtonConsult).isEnabled()));
		return shadowOf(screen).getNextStartedActivity();
	}

	static PagarProductosCategoriaActivity products(Intent intent) {
		assertEquals(PagarProductosCategoriaActivity.class.getName(), intent.getComponent().getClassName());
		// The product screen is built from the very intent the tap started, extras included.
		return Robolectric.buildActivity(PagarProductosCategoriaActivity.class, intent).setup().get();
	}

	static String product(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.listViewContenido);
		// Builds a fresh row through the adapter instead of reading a visible child, so any
		// position works, on screen or not.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textViewNombre)).getText().toString();
	}

	static String overlayText() {
		// The latest dialog of any kind, which here is the help overlay.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString();
	}

	@Test
	public void aTappedCategoryListsItsProductsUnderItsTitle() throws Exception {
		PagarCategoryActivity screen = categories(NO_STATE);
		PagarProductosCategoriaActivity products = products(tap(screen, R.id.gridview, 0));
		// The title is built from the empty state Nombre, then " - ", then the category at grid
		// position 0.
		assertEquals(" - Servicios Públicos", ((TextView) products.findViewById(R.id.textViewTitulo)).getText().toString());
		assertEquals(3, ((ListView) products.findViewById(R.id.listViewContenido)).getAdapter().getCount());
		assertEquals("Energía Eléctrica", product(products, 0));

		// Seguros has no products: no screen opens and the app says so.
		assertEquals(null, tap(screen, R.id.gridview, 5));
		assertEquals("Esta consulta no contiene resultados", QueryScreensTest.alert());
	}

	@Test
	public void theHelpOverlayShowsOnlyTheFirstTime() throws Exception {
		categories(NO_STATE);
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.select_category), overlayText());
		// After one tap on the overlay, a second categories screen shows no new dialog: the latest
		// dialog is still the first one.
		overlay.findViewById(R.id.linearLayoutAnimationBottom).performClick();
		categories(NO_STATE);
		assertSame(overlay, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aSearchListsTheMatchingProductsWithoutTheHeader() throws Exception {
		PagarCategoryActivity screen = categories(NO_STATE);
		TextView search = (TextView) screen.findViewById(R.id.editTextBuscar);
		screen.findViewById(R.id.imageViewBuscar).performClick();
		// Searching with the field empty raises an alert and starts nothing.
		assertEquals("Ingrese un valor a buscar", QueryScreensTest.alert());

		search.setText("CREDITO");
		// The keyboard's search action also runs the search. CREDITO, in upper case and without
		// the accent, matches the names with Crédito, so neither case nor accents block a match.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Host.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
		PagarProductosCategoriaActivity products = products(shadowOf(screen).getNextStartedActivity());
		// Search results come with linearLayoutHeader set to GONE and list only the two Crédito
		// products.
		assertEquals(View.GONE, products.findViewById(R.id.linearLayoutHeader).getVisibility());
		assertEquals(2, ((ListView) products.findViewById(R.id.listViewContenido)).getAdapter().getCount());
		assertEquals("Crédito de Vivienda", product(products, 0));
		assertEquals("Crédito de Libre Inversión", product(products, 1));
	}

	@Test
	public void statesAreListedAndATappedStateOpensItsCategories() throws Exception {
		PagarActivity states = Robolectric.buildActivity(PagarActivity.class).setup().get();
		ListView list = (ListView) states.findViewById(R.id.listViewContenido);
		// Waits for all 33 states, then checks that the select_state overlay is shown.
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 33));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.select_state), overlayText());

		// Row 1 is tapped. The product title below reads Antioquia, the state's Nombre carried in
		// the json extra, followed by the category at grid position 1.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(states).getNextStartedActivity();
		assertEquals(PagarCategoryActivity.class.getName(), intent.getComponent().getClassName());
		PagarCategoryActivity screen = categories(intent.getStringExtra("json"));
		PagarProductosCategoriaActivity products = products(tap(screen, R.id.gridview, 1));
		assertEquals("Antioquia - Telefonía", ((TextView) products.findViewById(R.id.textViewTitulo)).getText().toString());
		assertEquals("Recarga Celular", product(products, 1));
	}
}
