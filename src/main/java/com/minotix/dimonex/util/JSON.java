package com.minotix.dimonex.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * JSON text to flat tables and back, and the HTTP POST the services use.
 */
public class JSON {

	/**
	 * Reads one JSON object into a table. A nested object or array is kept as its JSON text and a
	 * JSON null as the text "null". Null or empty text gives an empty table.
	 */
	public static Hashtable<Object, Object> decodeHashtable(String json) {
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();
		if (json == null || json.trim().length() == 0) {
			return result;
		}
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				result.put(key, object.get(key).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads a JSON array into the JSON text of each of its items, or null when it is not an array.
	 */
	public static String[] decodeArray(String json) {
		try {
			JSONArray array = new JSONArray(json);
			String[] result = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				result[i] = array.get(i).toString();
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public static String encodeHashtable(Hashtable table) {
		return new JSONObject(table).toString();
	}

	/**
	 * POSTs text as UTF-8 JSON and returns the answer's body, the body of an error status too.
	 */
	public static String downloadPostText(String url, String text) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(text == null ? new byte[0] : text.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
