/*
 * Base for the list adapters: each subclass passes the key names and the TextView ids that receive
 * them. getView then copies a row's values into a recycled or newly inflated row view.
 */
package com.minotix.dimonex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Shows rows of a list of tables in a row layout: each field's text goes to its TextView.
 */
class FieldsAdapter extends ArrayAdapter<Hashtable> {

	private final int layout;
	private final String[] fields;
	private final int[] views;

	FieldsAdapter(Context context, int layout, ArrayList<Hashtable> rows, String[] fields, int[] views) {
		super(context, layout, rows);
		this.layout = layout;
		this.fields = fields;
		this.views = views;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		Hashtable item = getItem(position);
		// fields[i] fills views[i], so views needs an id for every key, and each id must be in the
		// row layout. A missing key shows as empty text.
		for (int i = 0; i < fields.length; i++) {
			Object value = item.get(fields[i]);
			((TextView) row.findViewById(views[i])).setText(value == null ? "" : value.toString());
		}
		return row;
	}
}
