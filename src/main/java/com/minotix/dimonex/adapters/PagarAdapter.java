package com.minotix.dimonex.adapters;

import android.content.Context;

import com.minotix.dimonex.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Shows the Nombre of each state or category.
 */
public class PagarAdapter extends FieldsAdapter {

	public PagarAdapter(Context context, int layout, ArrayList<Hashtable> rows) {
		super(context, layout, rows, new String[] { "Nombre" }, new int[] { R.id.textViewNombre });
	}
}
