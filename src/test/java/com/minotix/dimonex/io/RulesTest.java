/*
 * Robolectric tests that pin down what the query screens depend on: Services' number and text
 * helpers, its URL building and request bodies, MainActivity.getSHA256 and the JSON codec. The
 * body tests go through posted, which captures what a Services task actually sends to a throwaway
 * local server. Tests that change static fields such as NEW_VERSION or BASE_URL_NEW restore them
 * in a finally block, because later tests read the same fields.
 */
package com.minotix.dimonex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.Display;

import com.minotix.dimone.ui.Host;
import com.minotix.dimone.ui.MainActivity;
import com.minotix.dimonex.util.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the query screens rest on: Services' helpers and bodies, and JSON. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void numbersAndTextAreCleanedAndGrouped() {
		// Dots are dropped and the digits are regrouped by threes with commas, so "1.234.567"
		// gives "1,234,567".
		assertEquals("1,234,567", Services.formatNumber("1.234.567"));
		assertEquals("1250", Services.cleanNumber("12.50"));
		assertEquals("1234", Services.cleanNumber("1'2,3.4"));
		// A non-digit, or twenty digits (past the range of long), gives an empty string instead of
		// an exception.
		assertEquals("", Services.formatNumber("12a"));
		assertEquals("", Services.formatNumber("99999999999999999999"));
		assertEquals("Cancion Linea", Services.removeChars("Canción Línea"));
		// Each character of the second argument is removed, not the substring: substring removal
		// would leave "ab", but the expected result is empty.
		assertEquals("", Services.removeChar("aabb", "ab"));
	}

	@Test
	public void sha256IsBase64OfTheTrimmedText() {
		assertEquals("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", MainActivity.getSHA256(null));
		assertEquals(MainActivity.getSHA256("a"), MainActivity.getSHA256(" a "));
		assertEquals("ypeBEsobvcr6wjGzmiPcTaeG7/gUfE5yuYB3ha/uSLs=", MainActivity.getSHA256("a"));
	}

	@Test
	public void serviceUrlsFollowTheProtocol() {
		assertEquals(Services.BASE_URL_NEW + "Consultas/GiroFactura", Services.createServiceUrl("ConsultaGiroFactura"));
		assertEquals(Services.BASE_URL_NEW + "Noticias/Vigente", Services.createServiceUrl("Noticias"));
		// Under the old protocol the full service name follows Consultas/, and Noticias maps to
		// the bare base URL.
		MainActivity.NEW_VERSION = false;
		try {
			assertEquals(Services.BASE_URL_OLD + "Consultas/ConsultaGiroFactura", Services.createServiceUrl("ConsultaGiroFactura"));
			assertEquals(Services.BASE_URL_OLD, Services.createServiceUrl("Noticias"));
		} finally {
			MainActivity.NEW_VERSION = true;
		}
		assertNull(Services.createServiceUrl(""));
	}

	@Test
	public void jsonKeepsNestedTextNullsAndErrorBodies() throws Exception {
		// Nested objects and arrays come back as JSON text that must be decoded again. A JSON null
		// comes back as the string "null", and the number 3 below returns as the string "3".
		Hashtable<Object, Object> table = JSON.decodeHashtable("{\"A\": {\"B\": 2}, \"C\": null, \"D\": [1, {\"E\": \"x\"}]}");
		assertEquals("2", JSON.decodeHashtable(table.get("A").toString()).get("B").toString());
		assertEquals("null", table.get("C"));
		assertEquals("x", JSON.decodeHashtable(JSON.decodeArray(table.get("D").toString())[1]).get("E"));
		assertEquals(0, JSON.decodeHashtable("").size());
		assertNull(JSON.decodeArray("{}"));
		assertEquals("3", JSON.decodeHashtable(JSON.encodeHashtable(new Hashtable<Object, Object>(java.util.Map.of("N", 3)))).get("N"));

		// The path otro is not one the server answers, and downloadPostText is expected to return
		// the error body instead of null or an exception.
		String answer = JSON.downloadPostText(Host.server().url("otro"), "{}");
		assertTrue(answer, answer.startsWith("{\"Message\""));
	}

	/** Posts one request to a server that keeps the body, and returns that body. */
	static JSONObject posted(String service, Hashtable<Object, Object> values) throws Exception {
		StringBuilder posted = new StringBuilder();
		HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		capture.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			posted.append(body.toString("UTF-8"));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			exchange.close();
		});
		capture.start();
		String url = Services.BASE_URL_NEW;
		try {
			// Only BASE_URL_NEW is redirected, so this relies on NEW_VERSION being true.
			Services.BASE_URL_NEW = "http://127.0.0.1:" + capture.getAddress().getPort() + "/";
			// Waits for the whole request, so that none calls back into a later test.
			Services task = new Services(Robolectric.buildActivity(MainActivity.class).get(), null);
			task.execute(service, JSON.encodeHashtable(values));
			assertTrue(Host.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		} finally {
			Services.BASE_URL_NEW = url;
			capture.stop(0);
		}
		// If no request reached the server, the builder is empty and parsing it throws.
		return new JSONObject(posted.toString());
	}

	@Test
	public void mapBodyHashesCoordinatesTruncatedToTwoDecimals() throws Exception {
		Hashtable<Object, Object> values = new Hashtable<Object, Object>();
		values.put("Latitud", "4.659");
		values.put("Longitud", "-74.0817");
		values.put("CantidadObjetos", 10);
		values.put("IndiceInicio", 20);
		values.put("Ciudad", "?");
		JSONObject body = posted("ConsultarPSCercanos", values);
		// The hash input is latitude and longitude truncated, not rounded, to two decimals (4.659
		// gives 4.65, -74.0817 gives -74.08). Then come Ciudad "?", CantidadObjetos 10,
		// IndiceInicio 20 and the terminal, giving "4.65-74.08?1020" plus the terminal, while
		// Parametros keeps the full "4.659".
		assertEquals("4.659", body.getJSONObject("Parametros").getString("Latitud"));
		String terminal = body.getJSONObject("Dispositivo").getString("Terminal");
		assertEquals(MainActivity.getSHA256("4.65-74.08?1020" + terminal), body.getJSONObject("Hash").getString("Valor"));
	}

	@Test
	public void newsBodySendsTheScreenWidthAndHeight() throws Exception {
		Display display = Robolectric.buildActivity(MainActivity.class).get().getWindowManager().getDefaultDisplay();
		JSONObject parametros = posted("Noticias", new Hashtable<Object, Object>()).getJSONObject("Parametros");
		assertEquals(String.valueOf(display.getWidth()), parametros.getString("Ancho"));
		assertEquals(String.valueOf(display.getHeight()), parametros.getString("Alto"));
	}
}
