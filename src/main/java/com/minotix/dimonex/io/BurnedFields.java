/*
 * Returns two fixed JSON texts shaped like service answers: Estado OK, an empty Mensaje and one
 * array of objects with a string Id and a Nombre. Any edit must keep the escaped quotes and commas
 * balanced so that each text stays valid JSON.
 */
package com.minotix.dimonex.io;

/**
 * The answers of ConsultaDepartamentos and ConsultaCategorias, bundled with the app instead of
 * being asked of the service.
 */
public class BurnedFields {

	/**
	 * Thirty-three entries, sorted by Nombre rather than by Id. The FromCache key set to true is
	 * found in this answer only; the categories answer has no such key.
	 */
	public static String getConsultaDepartamentos() {
		// Ids are JSON strings and some keep a leading zero, as in "05", so reading them as
		// numbers would change them. The accented names need the source to be compiled as UTF-8.
		return "{\"FromCache\" : true, \"Estado\" : \"OK\", \"Mensaje\" : \"\", \"Departamentos\" : ["
				+ "{\"Id\" : \"91\", \"Nombre\" : \"Amazonas\"}, {\"Id\" : \"05\", \"Nombre\" : \"Antioquia\"},"
				+ "{\"Id\" : \"81\", \"Nombre\" : \"Arauca\"}, {\"Id\" : \"08\", \"Nombre\" : \"Atlántico\"},"
				+ "{\"Id\" : \"11\", \"Nombre\" : \"Bogotá D.C.\"}, {\"Id\" : \"13\", \"Nombre\" : \"Bolívar\"},"
				+ "{\"Id\" : \"15\", \"Nombre\" : \"Boyacá\"}, {\"Id\" : \"17\", \"Nombre\" : \"Caldas\"},"
				+ "{\"Id\" : \"18\", \"Nombre\" : \"Caquetá\"}, {\"Id\" : \"85\", \"Nombre\" : \"Casanare\"},"
				+ "{\"Id\" : \"19\", \"Nombre\" : \"Cauca\"}, {\"Id\" : \"20\", \"Nombre\" : \"Cesar\"},"
				+ "{\"Id\" : \"27\", \"Nombre\" : \"Chocó\"}, {\"Id\" : \"23\", \"Nombre\" : \"Córdoba\"},"
				+ "{\"Id\" : \"25\", \"Nombre\" : \"Cundinamarca\"}, {\"Id\" : \"94\", \"Nombre\" : \"Guainía\"},"
				+ "{\"Id\" : \"95\", \"Nombre\" : \"Guaviare\"}, {\"Id\" : \"41\", \"Nombre\" : \"Huila\"},"
				+ "{\"Id\" : \"44\", \"Nombre\" : \"La Guajira\"}, {\"Id\" : \"47\", \"Nombre\" : \"Magdalena\"},"
				+ "{\"Id\" : \"50\", \"Nombre\" : \"Meta\"}, {\"Id\" : \"52\", \"Nombre\" : \"Nariño\"},"
				+ "{\"Id\" : \"54\", \"Nombre\" : \"Norte de Santander\"}, {\"Id\" : \"86\", \"Nombre\" : \"Putumayo\"},"
				+ "{\"Id\" : \"63\", \"Nombre\" : \"Quindío\"}, {\"Id\" : \"66\", \"Nombre\" : \"Risaralda\"},"
				+ "{\"Id\" : \"88\", \"Nombre\" : \"San Andrés\"}, {\"Id\" : \"68\", \"Nombre\" : \"Santander\"},"
				+ "{\"Id\" : \"70\", \"Nombre\" : \"Sucre\"}, {\"Id\" : \"73\", \"Nombre\" : \"Tolima\"},"
				+ "{\"Id\" : \"76\", \"Nombre\" : \"Valle del Cauca\"}, {\"Id\" : \"97\", \"Nombre\" : \"Vaupés\"},"
				+ "{\"Id\" : \"99\", \"Nombre\" : \"Vichada\"}]}";
	}

	/**
	 * Six entries whose Ids run from 1 to 6 in list order, so list position p holds Id p + 1, and
	 * Seguros comes last.
	 */
	public static String getConsultaCategorias() {
		return "{\"Estado\" : \"OK\", \"Mensaje\" : \"\", \"Categorias\" : ["
				+ "{\"Id\" : \"1\", \"Nombre\" : \"Servicios Públicos\"}, {\"Id\" : \"2\", \"Nombre\" : \"Telefonía\"},"
				+ "{\"Id\" : \"3\", \"Nombre\" : \"Televisión\"}, {\"Id\" : \"4\", \"Nombre\" : \"Educación\"},"
				+ "{\"Id\" : \"5\", \"Nombre\" : \"Créditos\"}, {\"Id\" : \"6\", \"Nombre\" : \"Seguros\"}]}";
	}
}
