/*
 * Binds a product row's Nombre and Categoria keys to textViewNombre and textViewCategoria through
 * FieldsAdapter; the row layout passed in must hold both ids.
 */
package com.minotix.dimonex.adapters;

import android.content.Context;

import com.minotix.dimonex.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Shows the Nombre and Categoria of each product.
 */
public class PagarCategoriasAdapter extends FieldsAdapter {

	public PagarCategoriasAdapter(Context context, int layout, ArrayList<Hashtable> rows) {
		super(context, layout, rows, new String[] { "Nombre", "Categoria" }, new int[] { R.id.textViewNombre, R.id.textViewCategoria });
	}
}
