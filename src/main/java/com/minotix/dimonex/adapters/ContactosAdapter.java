package com.minotix.dimonex.adapters;

import android.content.Context;

import com.minotix.dimonex.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Shows the Nombre, Indicativo and Telefono of each contact phone.
 */
public class ContactosAdapter extends FieldsAdapter {

	public ContactosAdapter(Context context, int layout, ArrayList<Hashtable> rows) {
		super(context, layout, rows, new String[] { "Nombre", "Indicativo", "Telefono" }, new int[] { R.id.textViewNombre, R.id.textViewIndicativo, R.id.textViewTelefono });
	}
}
