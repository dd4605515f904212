// Stand-in for the money-transfer service, which cannot be reached from here: a small HTTP server
// on 127.0.0.1 that answers every path Services builds, computed from the request and its own data
// (transfer-data.json beside this file).
package service;

import com.minotix.dimonex.io.Services;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TransferServer implements HttpHandler {

	private final HttpServer server;
	private final JSONObject data;

	private TransferServer() throws Exception {
		data = new JSONObject(new String(read(TransferServer.class.getResourceAsStream("transfer-data.json")), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on a free port and points Services' two base URLs at it. */
	public static TransferServer start() throws Exception {
		TransferServer transferServer = new TransferServer();
		Services.BASE_URL_OLD = transferServer.url("ServiciosRest/api/");
		Services.BASE_URL_NEW = transferServer.url("serviciosrest/api/");
		return transferServer;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int status = HttpURLConnection.HTTP_OK;
		byte[] answer;
		try {
			if (name.equals("placeholder.png")) {
				answer = read(TransferServer.class.getResourceAsStream("placeholder.png"));
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			} else {
				// An old path is the new name with "Consulta" before it; ConsultarPSCercanos is the
				// same in both. Any other path is unknown.
				if (path.startsWith("/ServiciosRest/api/") && name.startsWith("Consulta") && !name.equals("ConsultarPSCercanos")) {
					name = name.substring("Consulta".length());
				} else if (!path.startsWith("/serviciosrest/api/") && !path.startsWith("/ServiciosRest/api/")) {
					name = "";
				}
				JSONObject body = new JSONObject(new String(read(exchange.getRequestBody()), "UTF-8"));
				JSONObject parametros = body.optJSONObject("Parametros");
				JSONObject result = answer(name, parametros == null ? new JSONObject() : parametros);
				if (result == null) {
					status = HttpURLConnection.HTTP_NOT_FOUND;
					result = new JSONObject().put("Message", "No se encontro el recurso " + path);
				}
				answer = result.toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (Exception e) {
			status = HttpURLConnection.HTTP_BAD_REQUEST;
			answer = ("{\"Message\":\"La solicitud no es valida\"}").getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The answer of one service, or null for a name it does not know. */
	private JSONObject answer(String name, JSONObject p) throws Exception {
		JSONObject result = new JSONObject().put("Estado", "OK").put("Mensaje", "");
		if (name.equals("GiroDocumento")) {
			String tipo = p.getString("TipoDocumento");
			String documento = p.getString("Documento");
			int enviados = 0;
			int pendientes = 0;
			JSONArray giros = data.getJSONArray("Giros");
			for (int i = 0; i < giros.length(); i++) {
				JSONObject giro = giros.getJSONObject(i);
				if (giro.getString("Estado").equals("PENDIENTE")) {
					if (giro.getString("TipoRemitente").equals(tipo) && giro.getString("Remitente").equals(documento)) {
						enviados++;
					}
					if (giro.getString("TipoBeneficiario").equals(tipo) && giro.getString("Beneficiario").equals(documento)) {
						pendientes++;
					}
				}
			}
			boolean registrado = false;
			JSONArray personas = data.getJSONArray("Personas");
			for (int i = 0; i < personas.length(); i++) {
				JSONObject persona = personas.getJSONObject(i);
				registrado |= persona.getString("TipoDocumento").equals(tipo) && persona.getString("Documento").equals(documento);
			}
			return result.put("MisGiros", new JSONObject().put("EnviadosPendientesPorCobrar", enviados)
					.put("PendientesPorCobrar", pendientes).put("EstaRegistrado", registrado));
		} else if (name.equals("GiroFactura")) {
			JSONArray giros = data.getJSONArray("Giros");
			for (int i = 0; i < giros.length(); i++) {
				JSONObject giro = giros.getJSONObject(i);
				if (giro.getString("Factura").equals(p.getString("NumeroFactura"))) {
					boolean valido = giro.getString("Digito").equals(p.getString("DigitoVerificacion"));
					JSONObject fct = new JSONObject();
					for (String key : new String[] { "Estado", "Fecha", "PuntoServicio" }) {
						fct.put(key, valido ? giro.get(key) : JSONObject.NULL);
					}
					result.put("FCT", fct);
				}
			}
			return result;
		} else if (name.equals("TarifaGiro")) {
			double valor = Double.parseDouble(p.getString("Valor"));
			JSONObject tarifa = data.getJSONObject("Tarifa");
			double costoFijo = tarifa.getDouble("CostoFijo");
			double porcentaje = tarifa.getDouble("PorcentajeComision");
			double comision = valor * porcentaje / 100;
			return result.put("Tarifa", new JSONObject().put("Valor", valor).put("CostoFijo", costoFijo)
					.put("Comision", comision).put("PorcentajeComision", porcentaje).put("Total", valor + costoFijo + comision));
		} else if (name.equals("Departamentos")) {
			return result.put("FromCache", false).put("Departamentos", data.getJSONArray("Departamentos"));
		} else if (name.equals("Categorias") || name.equals("PreguntasFrecuentes") || name.equals("TelefonosContacto")) {
			return result.put(name, data.getJSONArray(name));
		} else if (name.equals("ProductosPorCategoria")) {
			String categoria = p.getString("Categoria");
			JSONArray productos = data.getJSONArray("Productos");
			JSONArray found = new JSONArray();
			for (int i = 0; i < productos.length(); i++) {
				JSONObject producto = productos.getJSONObject(i);
				boolean matches = categoria.equals("?")
						? plain(producto.getString("Nombre")).contains(plain(p.getString("Nombre")))
						: plain(producto.getString("Categoria")).replace(" ", "").equals(plain(categoria).replace(" ", ""));
				if (matches) {
					found.put(producto);
				}
			}
			return result.put("Productos", found);
		} else if (name.equals("Vigente")) {
			JSONObject noticia = new JSONObject();
			String today = LocalDate.now().toString();
			JSONArray noticias = data.getJSONArray("Noticias");
			for (int i = 0; i < noticias.length(); i++) {
				JSONObject item = noticias.getJSONObject(i);
				if (item.getString("Desde").compareTo(today) <= 0 && item.getString("Hasta").compareTo(today) >= 0) {
					noticia.put("Nombre", item.getString("Nombre")).put("Imagen", url("placeholder.png"))
							.put("Destino", url(item.getString("Destino")));
				}
			}
			return result.put("Noticia", noticia);
		} else if (name.equals("ConsultarPSCercanos")) {
			return result.put("PuntosDeServicio", nearest(p.getDouble("Latitud"), p.getDouble("Longitud"),
					p.getInt("IndiceInicio"), p.getInt("CantidadObjetos")));
		}
		return null;
	}

	/** The page of service points from start, nearest first by great-circle distance. */
	private JSONArray nearest(double latitud, double longitud, int start, int count) throws Exception {
		JSONArray puntos = data.getJSONArray("PuntosDeServicio");
		List<JSONObject> sorted = new ArrayList<JSONObject>();
		for (int i = 0; i < puntos.length(); i++) {
			sorted.add(new JSONObject(puntos.getJSONObject(i).toString()));
		}
		sorted.sort(Comparator.comparingDouble(punto -> distance(latitud, longitud, punto)));
		JSONArray page = new JSONArray();
		for (int i = start; i < Math.min(sorted.size(), start + count); i++) {
			JSONObject punto = sorted.get(i);
			double metros = distance(latitud, longitud, punto);
			punto.put("Distancia", metros < 1000 ? Math.round(metros) + " m" : String.format(Locale.US, "%.1f km", metros / 1000));
			page.put(punto.put("Imagen", url("placeholder.png")));
		}
		return page;
	}

	/** Metres from a latitude and longitude to a point, by the haversine formula. */
	static double distance(double latitud, double longitud, JSONObject punto) {
		double lat2 = punto.optDouble("Latitud");
		double dLat = Math.toRadians(lat2 - latitud);
		double dLon = Math.toRadians(punto.optDouble("Longitud") - longitud);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(latitud)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Lower case without accents. */
	private static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
