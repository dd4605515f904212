/*
 * Runs one request to a remote service on an AsyncTask background thread and reports the outcome
 * back on the UI thread. doInBackground takes a service name and a JSON text of request values. It
 * builds the endpoint with createServiceUrl and the body with createJsonService, then posts it
 * through JSON.downloadPostText; for two services it reads text from BurnedFields instead. It
 * flattens the reply with parseJson. MainActivity.NEW_VERSION picks the base URL and the body
 * shape: a Seguridad block with user and password when false, or a Dispositivo block plus a Hash
 * value built from chosen fields when true. onPostExecute turns the outcome into an alert dialog
 * and an IService callback, and the static string helpers strip separators, accents and
 * characters.
 */
package com.minotix.dimonex.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.minotix.dimone.ui.MainActivity;
import com.minotix.dimonex.R;
import com.minotix.dimonex.util.JSON;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Hashtable;

/**
 * Each instance handles a single execution: the constructor fills context, iservice and the device
 * fields, doInBackground sets serviceName, and onPostExecute reads them all again. Standard
 * AsyncTask rules apply, so an instance cannot be executed twice.
 */
public class Services  extends AsyncTask<Object, Object, Object> {

	//Header
	private static String PLATAFORMA = "And";
	/**
	 * USUARIO and PASSWORD are sent only inside the Seguridad block of the request shape used when
	 * NEW_VERSION is false.
	 */
	private static String USUARIO = "YOUR_USER";
	private static String PASSWORD = "YOUR_PASSWORD";
	/**
	 * FECHA is sent as Fecha by the categories and frequent-questions requests. With its colons
	 * removed it becomes "0001-01-01T000000", which goes into their hash input.
	 */
	private static String FECHA = "0001-01-01T00:00:00";
	/**
	 * Sent as Aplicacion in the frequent-questions, contact-phones and news requests of the
	 * NEW_VERSION shape, but never included in their hash input.
	 */
	private static String aplicacion = "D";
	/**
	 * Base URLs of the old and the new service. The start and the tests point them at a stand-in.
	 */
	public static String BASE_URL_OLD = "https://test.payments.example:20011/ServiciosRest/api/";
	/**
	 * createServiceUrl appends a path such as "Consultas/Categorias" with no separator, so each
	 * base must end with a slash. Because these fields are public and mutable, reassigning one
	 * affects every later request.
	 */
	public static String BASE_URL_NEW = "https://services.payments.example:20011/serviciosrest/api/";
	/**
	 * Display size read in the constructor and used only by the Noticias request, as Alto and
	 * Ancho and inside its hash input. Both stay 0 if the constructor fails before reading the
	 * display.
	 */
	private int width = 0;
	private int height = 0;
	//end header

	private String serviceName = null;
	/**
	 * May be null. Every callback in onPostExecute is guarded, so a missing listener still gets
	 * the alert dialogs.
	 */
	private IService iservice = null;
	private Context context = null;
	/**
	 * Filled from TelephonyManager.getDeviceId. It is appended to every hash input of the
	 * NEW_VERSION shape, so the same request gives a different Hash on different devices.
	 */
	private String TERMINAL = "Unknown";
	private String VERSION = "Unknown";

	/**
	 * context must be an Activity because of the cast below. context, iservice and VERSION are
	 * assigned before the cast, so they keep their values even if the cast or the telephony lookup
	 * throws. In that case only width, height and TERMINAL keep their defaults.
	 */
	@SuppressWarnings("deprecation")
	public Services(Context context, IService service) {
		try {
			this.context = context;
			this.iservice = service;
			VERSION = android.os.Build.VERSION.RELEASE;
			// getWidth and getHeight on Display are deprecated, which is why the constructor
			// suppresses deprecation warnings.
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
			// If the telephony call throws, for example when the permission to read the device id
			// is missing, the catch below leaves TERMINAL as "Unknown".
			TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    TERMINAL = mngr.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            TERMINAL = "Unknown";
        }
	}

	/**
	 * Shows a modal dialog titled with the app_name resource and a single Ok button that cancels
	 * it. It must run on the UI thread, which is where onPostExecute calls it.
	 */
	public static void createAlertDialog(Context context, String content) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(content);
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Strips separators with cleanNumber, parses the digits as a long and formats them with the
	 * default locale's grouping. For example, "1.234.567" becomes "1234567" and then "1,234,567"
	 * in an English locale. A null or empty input gives "", and so does anything that fails to
	 * parse, such as "12a" or more digits than a long can hold.
	 */
	public static String formatNumber(String number) {
		String format = "";

        if (number != null && number.length() > 0) {
			try {
				String tmp = cleanNumber(number);

				format = NumberFormat.getNumberInstance().format(Long.parseLong(tmp));
			} catch (Exception e) {
				format = "";
			}
        }

        return format;
    }

	/**
	 * Removes every '.', apostrophe and ',' in that order. For example, "1'234.567,00" becomes
	 * "123456700". The indexOf checks only skip a removeChar call when the character is absent,
	 * and null or empty input gives "".
	 */
	public static String cleanNumber(String number) {
    	String text = "";

        if (number != null && number.length() > 0) {
			try {
				text = number;

				if (text.indexOf(".") != -1) {
					text = removeChar(text, ".");
				}
				if (text.indexOf("'") != -1) {
					text = removeChar(text, "'");
				}
				if (text.indexOf(",") != -1) {
					text = removeChar(text, ",");
				}
			} catch (Exception e) {
				text = "";
			}
        }

        return text;
    }

	/**
	 * NFD splits each accented letter into its base letter plus a combining mark, and the regex
	 * then drops every non-ASCII code point. For example, "Línea Ñu" becomes "Linea Nu".
	 * Characters with no ASCII base letter are removed entirely, and null or empty input gives "".
	 */
	public static String removeChars(String text) {
    	String ret = "";

		if (text != null && text.length() > 0) {
			ret = Normalizer.normalize(text, Normalizer.Form.NFD);
    		ret = ret.replaceAll("[^\\p{ASCII}]", "");
		}

    	return ret;
    }

	/**
	 * String.replace already removes every non-overlapping match. The loop repeats it because a
	 * removal can create a new match from the remaining text: removing "ab" from "aabb" leaves
	 * "ab", and a second pass leaves "". If text or find is null or empty, the result is "" rather
	 * than text.
	 */
	public static String removeChar(String text, String find) {
    	String ret = "";

		if (text != null && find != null && text.length() > 0 && find.length() > 0) {
    		ret = text;

    		while (ret.indexOf(find) != -1) {
    			ret = ret.replace(find, "");
    		}
		}

    	return ret;
    }

	/**
	 * Builds the request body by plain string concatenation. Values are inserted between quotes
	 * exactly as given, so they are expected to contain no double quotes or backslashes. The
	 * result is null for null values, an empty service, an unknown service, or Noticias when
	 * NEW_VERSION is false. A missing key prints as "null" in concatenation, but the hash lines
	 * call toString on it and throw a NullPointerException, which doInBackground turns into
	 * "exception".
	 */
	private String createJsonService(String service, Hashtable<Object, Object> values) {
		String result = null;

		if (values != null && service != null && service.length() > 0) {
			if (service.equals("ConsultaGiroDocumento")) {
				String data = "";
				String seguridad = "";
				String parametros = "";

				// When NEW_VERSION is false, the body is a Seguridad object with platform, user,
				// password, version and terminal, followed by a Parametros object. The other shape
				// replaces Seguridad with Dispositivo and adds Hash.
				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";
					parametros = "{\"Documento\" : \"" + values.get("Documento") + "\", \"TipoDocumento\" : \"" + values.get("TipoDocumento") + "\"  }";
					data = "{\"Seguridad\" : " + seguridad + ", " + " \"Parametros\" : " + parametros + "}";
				}
				else
				{
					//Nuevo
					parametros = "{\"Documento\" : \"" + values.get("Documento") + "\", \"TipoDocumento\" : \"" + values.get("TipoDocumento") + "\"  }";
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// Hash input is the field values joined with no separator in a fixed order.
					// For example, Documento "123" with TipoDocumento "CC" on terminal "Unknown"
					// hashes "123CCUnknown". Changing which fields are used, or their order,
					// changes the Valor that is sent.
					String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(values.get("Documento").toString() + values.get("TipoDocumento").toString() + TERMINAL) + "\"  }";
					data = "{";
					data += "\"Parametros\" : " + parametros + ",";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";
				}

				result = data;
			} else if (service.equals("ConsultaGiroFactura")) {
				String data = "";
				String seguridad = "";
				String parametros = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";
					parametros = "{\"NumeroFactura\" : \"" + values.get("NumeroFactura") + "\", \"DigitoVerificacion\" : \"" + values.get("DigitoVerificacion") + "\"  }";
					data = "{\"Seguridad\" : " + seguridad + ", " + " \"Parametros\" : " + parametros + "}";
				}
				else
				{
					//Nuevo
					parametros = "{\"NumeroFactura\" : \"" + values.get("NumeroFactura") + "\", \"DigitoVerificacion\" : \"" + values.get("DigitoVerificacion") + "\"  }";
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// The order here is DigitoVerificacion first, then NumeroFactura, which is the
					// reverse of their order in Parametros.
					String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(values.get("DigitoVerificacion").toString() + values.get("NumeroFactura").toString() + TERMINAL) + "\"  }";
					data = "{";
					data += "\"Parametros\" : " + parametros + ",";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";
				}

				result = data;
			} else if (service.equals("ConsultaTarifaGiro")) {
				String data = "";
				String seguridad = "";
				String parametros = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";
					parametros = "{\"Valor\" : \"" + values.get("Valor") + "\"  }";
					data = "{\"Seguridad\" : " + seguridad + ", " + " \"Parametros\" : " + parametros + "}";
				}
				else
				{
					//Nuevo
					parametros = "{\"Valor\" : \"" + values.get("Valor") + "\"  }";
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// Only the amount and the terminal are hashed. For example, Valor "50000" on
					// terminal "Unknown" hashes "50000Unknown".
					String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(values.get("Valor").toString() + TERMINAL) + "\"  }";
					data = "{";
					data += "\"Parametros\" : " + parametros + ",";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";
				}

				result = data;
			} else if (service.equals("ConsultaDepartamentos")) {
				String data = "";
				String seguridad = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";

					// This shape has no Parametros object, only Seguridad.
					data = "{\"Seguridad\" : " + seguridad + "}";
				}
				else
				{
					//Nuevo
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// This request has no parameters, so the hash input is a literal "?" followed
					// by TERMINAL.
					String hash = "{\"Valor\" : \"" + MainActivity.getSHA256("?" + TERMINAL) + "\"  }";
					data = "{";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";
				}

				result = data;
			} else if (service.equals("ConsultaCategorias")) {
				String data = "";
				String seguridad = "";
				String parametros = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";
					parametros = "{\"Fecha\" : \"" + FECHA + "\"  }";
					data = "{\"Seguridad\" : " + seguridad + ", " + " \"Parametros\" : " + parametros + "}";
				}
				else
				{
					//Nuevo
					parametros = "{\"Fecha\" : \"" + FECHA + "\"  }";
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// The hash input drops the colons from FECHA but keeps the dashes and the T,
					// giving "0001-01-01T000000" followed by TERMINAL.
					String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(FECHA.replace(":", "") + TERMINAL) + "\"  }";
					data = "{";
					data += "\"Parametros\" : " + parametros + ",";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";
				}

				result = data;
			} else if (service.equals("ConsultaProductosPorCategoria")) {
				String data = "";
				String seguridad = "";
				String parametros = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";
					// Both values are written as quoted strings even when DepartamentoId is
					// numeric.
					parametros = "{\"Categoria\" : \"" + values.get("Categoria") + "\", \"DepartamentoId\" : \"" + values.get("DepartamentoId") + "\"  }";
					data = "{\"Seguridad\" : " + seguridad + ", " + " \"Parametros\" : " + parametros + "}";
				}
				else
				{
					// A name search is used only when Categoria is exactly "?" and a Nombre key
					// exists. If Categoria is missing, the equals call throws and the request ends
					// as "exception".
					if (values.get("Categoria").equals("?") && values.containsKey("Nombre")) {
						//Nuevo. Buscar por nombre
						values.put("Nombre", removeChars(values.get("Nombre").toString()));
						parametros = "{\"Categoria\" : \"" + values.get("Categoria") + "\", \"DepartamentoId\" : \"" + values.get("DepartamentoId") + "\", \"Nombre\" : \"" + values.get("Nombre").toString() + "\"  }";
						String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
						// Hash input is DepartamentoId, then Categoria with accents and spaces
						// removed, then TERMINAL. With Categoria "?" this is DepartamentoId
						// followed by "?" and the terminal.
						String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(values.get("DepartamentoId").toString() + removeChar(removeChars(values.get("Categoria").toString()), " ") + TERMINAL) + "\"  }";
						data = "{";
						data += "\"Parametros\" : " + parametros + ",";
						data += "\"Dispositivo\" : " + dispositivo + ",";
						data += "\"Hash\" : " + hash;
						data += "}";
					} else {
						//Nuevo. Buscar por categoria
						String departamentoId = values.get("DepartamentoId").toString();
						departamentoId = null;
						// Categoria is accent-stripped in the map and in Parametros, and the hash
						// input also loses its spaces. For example, "Línea Blanca" is sent as
						// "Linea Blanca" and hashed as "LineaBlanca".
						values.put("Categoria", removeChars(values.get("Categoria").toString()));
						parametros = "{\"Categoria\" : \"" + values.get("Categoria") + "\", \"DepartamentoId\" : \"" + departamentoId + "\", \"Nombre\" : \"" + "" + "\"  }";
						String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
						String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(departamentoId + removeChar(removeChars(values.get("Categoria").toString()), " ") + TERMINAL) + "\"  }";
						data = "{";
						data += "\"Parametros\" : " + parametros + ",";
						data += "\"Dispositivo\" : " + dispositivo + ",";
						data += "\"Hash\" : " + hash;
						data += "}";
					}
				}

				result = data;
			} else if (service.equals("ConsultaPreguntasFrecuentes")) {
				String data = "";
				String seguridad = "";
				String parametros = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";
					// Parametros here carries only Fecha; Aplicacion is added only in the other
					// shape.
					parametros = "{\"Fecha\" : \"" + FECHA + "\"  }";
					data = "{\"Seguridad\" : " + seguridad + ", " + " \"Parametros\" : " + parametros + "}";
				}
				else
				{
					//Nuevo
					parametros = "{\"Aplicacion\" : \"" + aplicacion + "\", \"Fecha\" : \"" + FECHA + "\"  }";
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(FECHA.replace(":", "") + TERMINAL) + "\"  }";
					data = "{";
					data += "\"Parametros\" : " + parametros + ",";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";
				}

				result = data;
			} else if (service.equals("ConsultaTelefonosContacto")) {
				String data = "";
				String seguridad = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";

					data = "{\"Seguridad\" : " + seguridad + "}";
				}
				else
				{
					//Nuevo
					String parametros = "{\"Aplicacion\" : \"" + aplicacion + "\"}";
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// No request parameters are hashed, so the input is the terminal id alone.
					String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(TERMINAL) + "\"  }";
					data = "{";
					data += "\"Parametros\" : " + parametros + ",";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";
				}

				result = data;
			} else if (service.equals("ConsultarPSCercanos")) {
				String data = "";
				String seguridad = "";
				String parametros = "";

				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					seguridad = "{\"Plataforma\" : \"" + PLATAFORMA + "\", \"Usuario\" : \"" + USUARIO + "\", \"Password\" : \"" + PASSWORD + "\", \"Version\" : \"" + VERSION + "\", \"Terminal\" : \"" + TERMINAL + "\"  }";
					// All five values are sent as quoted strings, including the numeric count and
					// start index.
					parametros = "{\"Latitud\" : \"" + values.get("Latitud") + "\", \"Longitud\" : \"" + values.get("Longitud") + "\", \"CantidadObjetos\" : \"" + values.get("CantidadObjetos") + "\" , \"Ciudad\" : \"" + values.get("Ciudad") + "\" , \"IndiceInicio\" : \"" + values.get("IndiceInicio") + "\"  }";
					data = "{\"Seguridad\" : " + seguridad + ", " + " \"Parametros\" : " + parametros + "}";
				}
				else
				{
					//Nuevo
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// Here the Dispositivo object is written before Parametros, and the Hash entry
					// with the closing brace is added inside the try block below.
					parametros = "{\"Latitud\" : \"" + values.get("Latitud") + "\", \"Longitud\" : \"" + values.get("Longitud") + "\", \"IndiceInicio\" : \"" + values.get("IndiceInicio") + "\", \"Ciudad\" : \"" + values.get("Ciudad") + "\", \"CantidadObjetos\" : \"" + values.get("CantidadObjetos") + "\"  }";
					data = "{";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Parametros\" : " + parametros + ",";

					try {
						// The digest truncates the coordinates to at most two decimals instead of
						// rounding, while Parametros sends them in full. For example, "4.659"
						// becomes "4.65", "-74.0817" becomes "-74.08" and "4.6" stays "4.6".
						String LON = values.get("Longitud").toString();
						LON = LON.substring(0, Math.min(LON.length(), LON.indexOf(".") + 3));

						String LAT = values.get("Latitud").toString();
						LAT = LAT.substring(0, Math.min(LAT.length(), LAT.indexOf(".") + 3));

						// CantidadObjetos and IndiceInicio go into the hash input but Ciudad does
						// not. For example, latitude "4.65", longitude "-74.08", 10 items from
						// index 0 on terminal "Unknown" give "4.65-74.08?100Unknown".
						String tmp = LAT + LON + "?" + values.get("CantidadObjetos").toString() + values.get("IndiceInicio").toString() + TERMINAL;

						//LAT 2 DECIMALES + LON 2 DECIMALES + "?" + CANTIDAD OBJETOS + INDICE INICIO + TERMINAL
						String hash = "{\"Valor\" : \"" + MainActivity.getSHA256(tmp) + "\"  }";
						data += "\"Hash\" : " + hash;
						data += "}";
					} catch (Exception e) {

					}
				}

				result = data;
			} else if (service.equals("Noticias")) {
				// The news request exists only in the NEW_VERSION shape. When the flag is false,
				// result stays null.
				if (MainActivity.NEW_VERSION)
				{
					//Nuevo
					String data = "";
					String parametros = "{\"Aplicacion\" : \"" + aplicacion + "\", " + "\"Alto\" : \"" + height + "\"" + ", " + "\"Ancho\" : \"" + width + "\"  }";
					String dispositivo = "{\"Terminal\" : \"" + TERMINAL + "\", \"Plataforma\" : \"" + PLATAFORMA + "\", \"Version\" : \"" + VERSION + "\"  }";
					// Adding the int width to the String TERMINAL starts string concatenation. For
					// example, a 1080 by 1920 display on terminal "Unknown" gives
					// "1080Unknown1920And".
					String hash = width + TERMINAL + height + PLATAFORMA;
					hash = "{\"Valor\" : \"" + MainActivity.getSHA256(hash) + "\"  }";
					data = "{";
					data += "\"Parametros\" : " + parametros + ",";
					data += "\"Dispositivo\" : " + dispositivo + ",";
					data += "\"Hash\" : " + hash;
					data += "}";

					result = data;
				}
			}
		}

		return result;
	}

	/**
	 * Decodes the reply and copies the fields each service needs into one flat Hashtable. It never
	 * returns null: null or empty input, an unknown service, and any exception all give an empty
	 * table. A missing key makes toString throw, which also ends in an empty table. doInBackground
	 * treats an empty table as "no result".
	 */
	public static Hashtable<Object, Object> parseJson(String service, String json) {
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();

		try {
			if (service != null && service.length() > 0 && json != null && json.length() > 0) {
				if (service.equals("ConsultaGiroDocumento")) {
					String Estado = "";
					String Mensaje = "";
					String EnviadosPendientesPorCobrar = "";
					String PendientesPorCobrar = "";
					String EstaRegistrado = "";

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					// The nested MisGiros value is decoded a second time from its string form, and
					// its three fields are copied next to the top-level Estado and Mensaje.
					tmp = JSON.decodeHashtable(tmp.get("MisGiros").toString());
					EnviadosPendientesPorCobrar = tmp.get("EnviadosPendientesPorCobrar").toString();
					PendientesPorCobrar = tmp.get("PendientesPorCobrar").toString();
					EstaRegistrado = tmp.get("EstaRegistrado").toString();

					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
					result.put("EnviadosPendientesPorCobrar", EnviadosPendientesPorCobrar);
					result.put("PendientesPorCobrar", PendientesPorCobrar);
					result.put("EstaRegistrado", EstaRegistrado);
				} else if (service.equals("ConsultaGiroFactura")) {
					String Estado = "";
					String Mensaje = "";
					String Estado_FTC = "";
					String Fecha = "";
					String PuntoServicio = "";

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					tmp = JSON.decodeHashtable(tmp.get("FCT").toString());
					// The nested FCT status is stored as Estado_FTC so that it does not overwrite
					// the top-level Estado.
					Estado_FTC = tmp.get("Estado").toString();
					Fecha = tmp.get("Fecha").toString();
					PuntoServicio = tmp.get("PuntoServicio").toString();

					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
					result.put("Estado_FTC", Estado_FTC);
					result.put("Fecha", Fecha);
					result.put("PuntoServicio", PuntoServicio);
				} else if (service.equals("ConsultaTarifaGiro")) {
					String Estado = "";
					String Mensaje = "";
					String Valor = "";
					String CostoFijo = "";
					String Comision = "";
					String PorcentajeComision = "";
					String Total = "";

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					tmp = JSON.decodeHashtable(tmp.get("Tarifa").toString());
					Valor = tmp.get("Valor").toString();
					CostoFijo = tmp.get("CostoFijo").toString();
					Comision = tmp.get("Comision").toString();
					PorcentajeComision = tmp.get("PorcentajeComision").toString();
					Total = tmp.get("Total").toString();

					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
					result.put("Valor", Valor);
					result.put("CostoFijo", CostoFijo);
					result.put("Comision", Comision);
					result.put("PorcentajeComision", PorcentajeComision);
					result.put("Total", Total);
				} else if (service.equals("ConsultaDepartamentos")) {
					String FromCache = "";
					String Estado = "";
					String Mensaje = "";
					Hashtable<Object, Object> tmpItem = null; 
					
					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					FromCache = tmp.get("FromCache").toString();
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();
					
					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
					result.put("FromCache", FromCache);

					String sTmp = tmp.get("Departamentos").toString();
					String[] sArrayTmp = JSON.decodeArray(sTmp);
					// Stays null when the array is null or empty. In that case the put below
					// throws, because Hashtable rejects null values, and the catch returns an
					// empty table. An empty list therefore reaches the caller as "result".
					Hashtable<Object, Object>[] resultTmp = null;

					if (sArrayTmp != null && sArrayTmp.length > 0) {
						// Creating an array of a generic type is allowed only as a raw Hashtable
						// array, which gives an unchecked assignment. Each element is the decoded
						// object at the same index.
						resultTmp = new Hashtable[sArrayTmp.length];

						for (int i = 0; i < sArrayTmp.length; i++) {
							tmpItem = JSON.decodeHashtable(sArrayTmp[i]);
							resultTmp[i] = tmpItem;
						}
					}

					result.put("Departamentos", resultTmp);
				} else if (service.equals("ConsultaCategorias")) {
					String Estado = "";
					String Mensaje = "";
					Hashtable<Object, Object> tmpItem = null;

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					String sTmp = tmp.get("Categorias").toString();
					String[] sArrayTmp = JSON.decodeArray(sTmp);
					Hashtable<Object, Object>[] resultTmp = null;

					if (sArrayTmp != null && sArrayTmp.length > 0) {
						resultTmp = new Hashtable[sArrayTmp.length];

						for (int i = 0; i < sArrayTmp.length; i++) {
							tmpItem = JSON.decodeHashtable(sArrayTmp[i]);
							resultTmp[i] = tmpItem;
						}
					}

					// As with Departamentos, an empty Categorias array makes this put throw, so
					// the whole reply becomes an empty table.
					result.put("Categorias", resultTmp);
					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
				} else if (service.equals("ConsultaProductosPorCategoria")) {
					String Estado = "";
					String Mensaje = "";
					Hashtable<Object, Object> tmpItem = null;

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					String sTmp = tmp.get("Productos").toString();
					String[] sArrayTmp = JSON.decodeArray(sTmp);
					Hashtable<Object, Object>[] resultTmp = null;

					if (sArrayTmp != null && sArrayTmp.length > 0) {
						resultTmp = new Hashtable[sArrayTmp.length];

						for (int i = 0; i < sArrayTmp.length; i++) {
							tmpItem = JSON.decodeHashtable(sArrayTmp[i]);
							resultTmp[i] = tmpItem;
						}
					}

					// Productos follows the same rule: an empty product list gives an empty table
					// instead of an empty array.
					result.put("Productos", resultTmp);
					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
				} else if (service.equals("ConsultaPreguntasFrecuentes")) {
					String Estado = "";
					String Mensaje = "";
					Hashtable<Object, Object> tmpItem = null;

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					String sTmp = tmp.get("PreguntasFrecuentes").toString();
					String[] sArrayTmp = JSON.decodeArray(sTmp);
					Hashtable<Object, Object>[] resultTmp = null;

					if (sArrayTmp != null && sArrayTmp.length > 0) {
						resultTmp = new Hashtable[sArrayTmp.length];

						for (int i = 0; i < sArrayTmp.length; i++) {
							tmpItem = JSON.decodeHashtable(sArrayTmp[i]);
							resultTmp[i] = tmpItem;
						}
					}

					result.put("PreguntasFrecuentes", resultTmp);
					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
				} else if (service.equals("ConsultaTelefonosContacto")) {
					String Estado = "";
					String Mensaje = "";
					Hashtable<Object, Object> tmpItem = null;

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					String sTmp = tmp.get("TelefonosContacto").toString();
					String[] sArrayTmp = JSON.decodeArray(sTmp);
					Hashtable<Object, Object>[] resultTmp = null;

					if (sArrayTmp != null && sArrayTmp.length > 0) {
						resultTmp = new Hashtable[sArrayTmp.length];

						for (int i = 0; i < sArrayTmp.length; i++) {
							tmpItem = JSON.decodeHashtable(sArrayTmp[i]);
							resultTmp[i] = tmpItem;
						}
					}

					result.put("TelefonosContacto", resultTmp);
					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
				} else if (service.equals("ConsultarPSCercanos")) {
					String Estado = "";
					String Mensaje = "";
					Hashtable<Object, Object> tmpItem = null;

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					// Points are kept in server order, and each one is the raw decoded Hashtable
					// with no fields picked out.
					String sTmp = tmp.get("PuntosDeServicio").toString();
					String[] sArrayTmp = JSON.decodeArray(sTmp);
					Hashtable<Object, Object>[] resultTmp = null;

					if (sArrayTmp != null && sArrayTmp.length > 0) {
						resultTmp = new Hashtable[sArrayTmp.length];

						for (int i = 0; i < sArrayTmp.length; i++) {
							tmpItem = JSON.decodeHashtable(sArrayTmp[i]);
							resultTmp[i] = tmpItem;
						}
					}

					result.put("PuntosDeServicio", resultTmp);
					result.put("Estado", Estado);
					result.put("Mensaje", Mensaje);
				} else if (service.equals("Noticias")) {
					String Estado = "";
					String Mensaje = "";
					String Nombre = "";
					String Imagen = "";
					String Destino = "";
					Hashtable<Object, Object> tmpItem = null;

					Hashtable<Object, Object> tmp = JSON.decodeHashtable(json);
					Estado = tmp.get("Estado").toString();
					Mensaje = tmp.get("Mensaje").toString();

					// Noticia is a single object, not an array, so only one news item is ever
					// returned.
					String sTmp = tmp.get("Noticia").toString();

					tmpItem = JSON.decodeHashtable(sTmp);

					// An empty Noticia object gives an empty table, which doInBackground reports
					// as "result". onPostExecute then shows no dialog for Noticias.
					if (tmpItem != null && tmpItem.size() > 0) {
						Nombre = tmpItem.get("Nombre").toString();
						Imagen = tmpItem.get("Imagen").toString();
						Destino = tmpItem.get("Destino").toString();

						result.put("Estado", Estado);
						result.put("Mensaje", Mensaje);
						result.put("Nombre", Nombre);
						result.put("Imagen", Imagen);
						result.put("Destino", Destino);
					} else {
						//No hay información
						result = new Hashtable<Object, Object>();
					}
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = new Hashtable<Object, Object>();
		}

		return result;
	}

	/**
	 * Maps a service name onto a path under one of the two base URLs, chosen by NEW_VERSION. Null
	 * or empty input gives null. An unrecognised name, or Noticias when the flag is false, gives
	 * the bare base URL.
	 */
	public static String createServiceUrl(String service) {
		String result = null;

		try {
			if (service != null && service.length() > 0) {
				if (!MainActivity.NEW_VERSION)
				{
					//Antiguo
					result = BASE_URL_OLD;
					if (service.equals("ConsultaGiroDocumento")) {
						result += "Consultas/ConsultaGiroDocumento";
					} else if (service.equals("ConsultaGiroFactura")) {
						result += "Consultas/ConsultaGiroFactura";
					} else if (service.equals("ConsultaTarifaGiro")) {
						result += "Consultas/ConsultaTarifaGiro";
					} else if (service.equals("ConsultaDepartamentos")) {
						result += "Consultas/ConsultaDepartamentos";
					} else if (service.equals("ConsultaCategorias")) {
						result += "Consultas/ConsultaCategorias";
					} else if (service.equals("ConsultaProductosPorCategoria")) {
						result += "Consultas/ConsultaProductosPorCategoria";
					} else if (service.equals("ConsultaPreguntasFrecuentes")) {
						result += "Consultas/ConsultaPreguntasFrecuentes";
					} else if (service.equals("ConsultaTelefonosContacto")) {
						result += "Consultas/ConsultaTelefonosContacto";
					} else if (service.equals("ConsultarPSCercanos")) {
						// The points-of-service path is the same in both shapes; every other path
						// drops its "Consulta" prefix in the other shape.
						result += "PuntosServicio/ConsultarPSCercanos";
					}
				}
				else
				{
					//Nuevo - ServiciosRest
					result = BASE_URL_NEW;
					if (service.equals("ConsultaGiroDocumento")) {
						result += "Consultas/GiroDocumento";
					} else if (service.equals("ConsultaGiroFactura")) {
						result += "Consultas/GiroFactura";
					} else if (service.equals("ConsultaTarifaGiro")) {
						result += "Consultas/TarifaGiro";
					} else if (service.equals("ConsultaDepartamentos")) {
						result += "Consultas/Departamentos";
					} else if (service.equals("ConsultaCategorias")) {
						result += "Consultas/Categorias";
					} else if (service.equals("ConsultaProductosPorCategoria")) {
						result += "Consultas/ProductosPorCategoria";
					} else if (service.equals("ConsultaPreguntasFrecuentes")) {
						result += "Consultas/PreguntasFrecuentes";
					} else if (service.equals("ConsultaTelefonosContacto")) {
						result += "Consultas/TelefonosContacto";
					} else if (service.equals("ConsultarPSCercanos")) {
						result += "PuntosServicio/ConsultarPSCercanos";
					} else if (service.equals("Noticias")) {	
						result += "Noticias/Vigente";	
					}
				}
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}    

    /**
     * Only delegates to the superclass; nothing in this class calls publishProgress.
     */
    @Override
    protected void onProgressUpdate(Object... values) {

        super.onProgressUpdate(values);
    }

    /**
     * Expects exactly two parameters: the service name, then a JSON text of the request values.
     * With any other count the result stays null and onPostExecute does nothing. Otherwise it
     * returns the parsed Hashtable, or one of the strings "service", "result" or "exception",
     * which onPostExecute matches exactly.
     */
    @Override
    protected Object doInBackground(Object... params) {
		Object result = null;
		
		try {
			if (params != null && params.length == 2) {
				// Stored in a field rather than a local because onPostExecute needs it to decide
				// whether to show dialogs.
				serviceName = params[0].toString();
				String serviceUrl = createServiceUrl(serviceName);
				String jsonReturn = "";
				// These two services take their reply text from BurnedFields, so no request is
				// sent and the second parameter is not decoded.
				if (serviceName != null && serviceName.equals("ConsultaDepartamentos")) {
					//Burned File
					jsonReturn = BurnedFields.getConsultaDepartamentos();
				} else if (serviceName != null && serviceName.equals("ConsultaCategorias")) {
					//Burned File
					jsonReturn = BurnedFields.getConsultaCategorias();
				} else {
					// The map decoded here is the one createJsonService may change, for example by
					// stripping accents from Nombre or Categoria. Those changes stay local to this
					// call.
					Hashtable<Object, Object> data = JSON.decodeHashtable(params[1].toString());
					String jsonPost = createJsonService(serviceName, data);
					jsonReturn = JSON.downloadPostText(serviceUrl, jsonPost);
					Log.e("error", jsonReturn);
				}
				// Runs for both the BurnedFields text and the downloaded text, so both must use
				// the same reply layout.
				Hashtable<Object, Object> resultData = parseJson(serviceName, jsonReturn);

				if (resultData != null && resultData.size() > 0) {
					result = resultData;
				} else {
					// A prefix match on the exact text {"Message" marks a service-side error
					// reply. Any other empty parse, including a reply with extra whitespace before
					// Message, counts as "result".
					if (jsonReturn != null && jsonReturn.startsWith("{\"Message\"")) {
						result = "service";
					} else {
						result = "result";
					}					
				}
			} else {
				new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any throw, such as a missing request field or a failed download, is reported as
			// "exception" rather than being passed on.
			result = "exception";
		}
		
		return result;
    }

    /**
     * Runs on the UI thread, so creating dialogs and calling the listener is allowed here. For
     * Noticias the dialogs are skipped but the callbacks still fire, so the listener can handle a
     * missing news item without an alert.
     */
    @Override
    protected void onPostExecute(Object result) {

        super.onPostExecute(result);
        
        // A null result, from a wrong parameter count, shows nothing and calls no callback.
        if (result != null) {
        	if (result instanceof String) {
        		if (result.toString().equals("result")) {
        			if (!serviceName.equals("Noticias")) {
        				createAlertDialog(context, "Esta consulta no contiene resultados");
        			}
            		
            	    if (iservice != null) {
            	    	iservice.errorData();
            	    }
            	} else if (result.toString().equals("service")) {
            		if (!serviceName.equals("Noticias")) {
            			createAlertDialog(context, "Error en el servicio, intentelo de nuevo");
            		}

            		if (iservice != null) {
            	    	iservice.errorService();
            	    }
            	} else if (result.toString().equals("exception")) {
            		if (!serviceName.equals("Noticias")) {
            			createAlertDialog(context, "Error interno, intentelo de nuevo");
            		}

            		if (iservice != null) {
            	    	iservice.exception();
            	    }
            	}
			} else if (result instanceof Hashtable) {
				if (iservice != null) {
					// doInBackground produces only Hashtable<Object, Object> values here, which is
					// why this unchecked cast matches.
					iservice.endService((Hashtable<Object, Object>)result);
				}
			}
			
        }
    }
}
