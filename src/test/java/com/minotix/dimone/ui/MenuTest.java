/*
 * Robolectric tests of MainActivity and the navigation the screens share. They cover the banner
 * loaded from the test server, the screen and Analytics log line of each menu button, and the menu
 * and map buttons on every screen.
 */
package com.minotix.dimone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minotix.dimonex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The main menu: its banner, its navigation, and Informacion. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only what started
	 * since the last call, or null.
	 */
	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void bannerShowsOpensItsLinkAndCloses() throws Exception {
		// url("") is the server's base URL; the banner's link is expected at that base plus
		// noticias/temporada.
		String server = Host.server().url("");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View banner = main.findViewById(R.id.relativeLayoutBanner);
		assertTrue(Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE));

		banner.performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server + "noticias/temporada", link.getDataString());

		main.findViewById(R.id.imageViewClose).performClick();
		// INVISIBLE rather than GONE, so the banner keeps its space in the layout.
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void eachMenuButtonLogsAndOpensItsScreenAndIsEnabledOnReturn() throws Exception {
		Host.server();
		// buttons, screens and pages are parallel arrays: entry i is a button, the activity it
		// must start and the page name it logs.
		int[] buttons = { R.id.imageButtonMisGiros, R.id.imageButtonInfoGiro, R.id.imageButtonTarifaGiro,
				R.id.imageButtonPagar, R.id.imageButtonPreguntas, R.id.imageButtonContacto, R.id.imageButtonInfo,
				R.id.imageButtonMapa };
		Class<?>[] screens = { MisGirosActivity.class, InfoGiroActivity.class, TarifaGiroActivity.class,
				PagarCategoryActivity.class, PreguntasActivity.class, ContactoActivity.class, InfoMainActivity.class,
				MapaActivity.class };
		String[] pages = { "MisGiros", "InformacionGiro", "TarifaGiro", "QuePuedoPagar", "PreguntasFrecuentes",
				"Contactenos", "Informacion", "Mapa" };
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		for (int i = 0; i < buttons.length; i++) {
			ShadowLog.clear();
			Intent intent = click(main, buttons[i]);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// The log was cleared just before the tap, so entry 0 is this tap's line, of the form
			// /Android/Click/Page/.
			assertEquals("/Android/Click/" + pages[i] + "/", ShadowLog.getLogsForTag("Analytics").get(0).msg);
			// The tapped button stays disabled once its screen starts. The pause-to-resume cycle,
			// as on coming back from that screen, must enable it again.
			assertFalse(main.findViewById(buttons[i]).isEnabled());
			controller.pause().stop().restart().start().resume();
			assertTrue(main.findViewById(buttons[i]).isEnabled());
		}
		// While bypassStates holds, Pagar hands the category screen an empty state.
		main.findViewById(R.id.imageButtonPagar).performClick();
		assertEquals("{\"Id\":\"\",\"Nombre\":\"\"}", shadowOf(main).getNextStartedActivity().getStringExtra("json"));
	}

	@Test
	public void everyScreenGoesBackToTheMenuAndToTheMap() throws Exception {
		Host.server();
		Class<?>[] screens = { MisGirosActivity.class, InfoGiroActivity.class, TarifaGiroActivity.class,
				PagarActivity.class, PagarCategoryActivity.class, PagarProductosCategoriaActivity.class,
				PreguntasActivity.class, ContactoActivity.class, MapaActivity.class };
		for (Class<?> screen : screens) {
			// Every screen gets the same json extra with an empty Id and Nombre, which is the
			// state the Pagar screens read.
			Intent start = new Intent().putExtra("json", "{\"Id\":\"\",\"Nombre\":\"\"}");
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class), start).setup();
			Activity activity = controller.get();
			View consult = activity.findViewById(R.id.imageButtonConsult);
			// Waits up to 10 s for the back button to be enabled. The result is not checked here;
			// the click below is.
			Host.idleUntil(consult::isEnabled);
			Intent menu = click(activity, R.id.imageButtonConsult);
			assertEquals(screen.getSimpleName(), MainActivity.class.getName(), menu.getComponent().getClassName());
			// FLAG_ACTIVITY_CLEAR_TOP brings back the existing menu and closes the screens above
			// it instead of stacking another menu.
			assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			controller.pause().resume();
			Intent map = click(activity, R.id.imageButtonMapa);
			// On the map screen the map button starts nothing, so click returns null.
			if (screen == MapaActivity.class) {
				assertEquals(null, map);
			} else {
				assertEquals(screen.getSimpleName(), MapaActivity.class.getName(), map.getComponent().getClassName());
			}
		}
	}

	@Test
	public void informacionShowsAndOpensLinks() {
		InfoMainActivity info = Robolectric.buildActivity(InfoMainActivity.class).setup().get();
		// The info text is the first child of the content view and must equal info_text exactly.
		TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(info.getString(R.string.info_text), text.getText().toString());
		// launchUrl is static and takes the activity; the started intent's data must be the link,
		// unchanged.
		InfoMainActivity.launchUrl(info, "https://example.org/ayuda");
		assertEquals("https://example.org/ayuda", shadowOf(info).getNextStartedActivity().getDataString());
	}
}
