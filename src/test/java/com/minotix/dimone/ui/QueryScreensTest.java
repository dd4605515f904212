/*
 * Robolectric tests of the query screens against Host.server. consult types into the fields, taps
 * imageViewConsultar and waits for it to be enabled again; the test then reads the results, alerts
 * and toasts. Two tests change the shared statics Services.BASE_URL_NEW and
 * MainActivity.NEW_VERSION and put them back in finally, so later tests see the usual values.
 */
package com.minotix.dimone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minotix.dimonex.R;
import com.minotix.dimonex.io.Services;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Mis giros, Info giro, Tarifa, Preguntas, Contacto, their failures, and the old protocol. */
@RunWith(RobolectricTestRunner.class)
public class QueryScreensTest {

	@Before
	public void server() throws Exception {
		Host.server();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String alert() {
		// The message of the latest AlertDialog; MapaTest and PagarTest also read their alerts
		// through this.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Types into the fields (id, text, id, text...) and taps Consultar until the answer is in. */
	static void consult(Activity activity, Object... fields) throws Exception {
		// fields come in id-and-text pairs. setText goes through any TextWatcher on a field, which
		// is why the Tarifa amount gets grouped.
		for (int i = 0; i < fields.length; i += 2) {
			((TextView) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		View consultar = activity.findViewById(R.id.imageViewConsultar);
		consultar.performClick();
		// Consultar is disabled while the request runs, so its return to enabled means the answer
		// or the failure has been handled.
		assertTrue(Host.idleUntil(consultar::isEnabled));
	}

	static String row(ListView list, int position, int id) {
		// A fresh row from the adapter, so rows that are off screen can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void misGirosCountsSentAndPendingForTheDocument() throws Exception {
		MisGirosActivity screen = Robolectric.buildActivity(MisGirosActivity.class).setup().get();
		consult(screen, R.id.editTextValorEnvio, "1020304050");
		// Document 1020304050 under the default type: the results block shows, with 2 transfers
		// sent and 1 pending.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutConsulta).getVisibility());
		assertEquals("2", text(screen, R.id.editTextGirosEnviados));
		assertEquals("1", text(screen, R.id.editTextGirosPendientes));

		// The spinner's label goes out as its code: this passport waits for one transfer.
		((android.widget.Spinner) screen.findViewById(R.id.spinnerTipoDocumento)).setSelection(3);
		consult(screen, R.id.editTextValorEnvio, "55443322");
		assertEquals("0", text(screen, R.id.editTextGirosEnviados));
		assertEquals("1", text(screen, R.id.editTextGirosPendientes));

		// A letter in the document number empties the field and raises the alert asking for the
		// number.
		consult(screen, R.id.editTextValorEnvio, "12a");
		assertEquals("", text(screen, R.id.editTextValorEnvio));
		assertEquals("Ingrese el numero de documento", alert());
	}

	@Test
	public void infoGiroShowsTheTransferOrTheWrongDigit() throws Exception {
		InfoGiroActivity screen = Robolectric.buildActivity(InfoGiroActivity.class).setup().get();
		// Invoice 100202 with digit 5 is PAGADO, so the date label reads Fecha de pago. Invoice
		// 100200 with digit 7 is PENDIENTE, and the label switches to Fecha de creación.
		consult(screen, R.id.editTextNumeroFactura, "100202", R.id.editTextValorEnvio, "5");
		assertEquals("Usaquen", text(screen, R.id.editTextPuntoServicio));
		assertEquals("2026-11-20", text(screen, R.id.editTextFechaPago));
		assertEquals("PAGADO", text(screen, R.id.editTextEstado));
		assertEquals("Fecha de pago:", text(screen, R.id.textViewFechaPago));

		consult(screen, R.id.editTextNumeroFactura, "100200", R.id.editTextValorEnvio, "7");
		assertEquals("PENDIENTE", text(screen, R.id.editTextEstado));
		assertEquals("Fecha de creaci\u00F3n:", text(screen, R.id.textViewFechaPago));

		// A wrong verification digit shows a toast instead of an alert and leaves the state field
		// empty.
		consult(screen, R.id.editTextNumeroFactura, "100200", R.id.editTextValorEnvio, "9");
		assertEquals("El d\u00EDgito de verificaci\u00F3n no es valido", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(screen, R.id.editTextEstado));

		consult(screen, R.id.editTextNumeroFactura, "", R.id.editTextValorEnvio, "9");
		assertEquals("Ingrese el n\u00FAmero de factura", alert());
	}

	@Test
	public void tarifaGroupsTheAmountAndShowsTheFee() throws Exception {
		TarifaGiroActivity screen = Robolectric.buildActivity(TarifaGiroActivity.class).setup().get();
		TextView amount = (TextView) screen.findViewById(R.id.editTextValorEnvio);
		// The amount is grouped as it is typed, before any query runs.
		amount.setText("2500001");
		assertEquals("2,500,001", amount.getText().toString());
		consult(screen);
		// The figures agree: 2.5% of 2,500,001 is 62,500.025, shown as 62,500, and 2,500,001 +
		// 3,500 + 62,500 = 2,566,001.
		assertEquals("3,500", text(screen, R.id.editTextCostoFijo));
		assertEquals("2.5", text(screen, R.id.editTextPorcentaje));
		assertEquals("62,500", text(screen, R.id.editTextComision));
		assertEquals("2,566,001", text(screen, R.id.editTextTotal));

		consult(screen, R.id.editTextValorEnvio, "");
		assertEquals("Ingrese el valor del envío", alert());
	}

	@Test
	public void preguntasListsQuestionsAndAnswers() throws Exception {
		PreguntasActivity screen = Robolectric.buildActivity(PreguntasActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listViewContenido);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 3));
		assertEquals("¿Cuánto tarda un giro?", row(list, 1, R.id.textViewPregunta));
		assertEquals("El giro está disponible minutos después del envío.", row(list, 1, R.id.textViewRespuesta));
	}

	@Test
	public void contactoListsPhonesAndCallsTheTappedOne() throws Exception {
		ActivityController<ContactoActivity> controller = Robolectric.buildActivity(ContactoActivity.class).setup();
		ContactoActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.listViewContenido);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 3));
		assertEquals("Medellín", row(list, 1, R.id.textViewNombre));
		// Tapping Medellín's row starts ACTION_CALL with a tel: URI holding its number.
		list.performItemClick(null, 1, 1);
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0343216540", call.getDataString());

		// Back from the call; where the next can't be placed, the user is told and can tap again.
		controller.pause().resume();
		// With checkActivities on, starting an intent that nothing can handle throws
		// ActivityNotFoundException. The screen answers with the alert and keeps the list
		// tappable.
		shadowOf(screen.getApplication()).checkActivities(true);
		list.performItemClick(null, 1, 1);
		assertEquals("No fue posible realizar la llamada", alert());
		assertTrue(list.isEnabled());
	}

	@Test
	public void failuresAlertAndLeaveTheControlsEnabled() throws Exception {
		InfoGiroActivity screen = Robolectric.buildActivity(InfoGiroActivity.class).setup().get();
		consult(screen, R.id.editTextNumeroFactura, "999999", R.id.editTextValorEnvio, "1");
		// Invoice 999999 has no match on the server, which gives the no-results alert.
		assertEquals("Esta consulta no contiene resultados", alert());

		String url = Services.BASE_URL_NEW;
		try {
			// A base path that the server does not answer as a service gives the service-error
			// alert.
			Services.BASE_URL_NEW = Host.server().url("otro/api/");
			consult(screen);
			assertEquals("Error en el servicio, intentelo de nuevo", alert());

			// Binding port 0 picks a free port, and closing it leaves nothing listening there, so
			// the connection fails and the internal-error alert shows.
			ServerSocket closed = new ServerSocket(0);
			closed.close();
			Services.BASE_URL_NEW = "http://127.0.0.1:" + closed.getLocalPort() + "/serviciosrest/api/";
			consult(screen);
			assertEquals("Error interno, intentelo de nuevo", alert());
		} finally {
			Services.BASE_URL_NEW = url;
		}
		// After all three failures, the input field and the back button are enabled again.
		assertTrue(screen.findViewById(R.id.editTextNumeroFactura).isEnabled());
		assertTrue(screen.findViewById(R.id.imageButtonConsult).isEnabled());
	}

	@Test
	public void theOldProtocolIsStillAnswered() throws Exception {
		// With NEW_VERSION false the request goes out in the old way. The total still matches the
		// same figures: 1,000 + 3,500 + 2.5% of 1,000 = 4,525.
		MainActivity.NEW_VERSION = false;
		try {
			TarifaGiroActivity screen = Robolectric.buildActivity(TarifaGiroActivity.class).setup().get();
			consult(screen, R.id.editTextValorEnvio, "1000");
			assertEquals("4,525", text(screen, R.id.editTextTotal));
		} finally {
			// Set back to true, the value the other tests expect.
			MainActivity.NEW_VERSION = true;
		}
	}
}
