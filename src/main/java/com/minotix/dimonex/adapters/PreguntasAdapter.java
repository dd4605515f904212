/*
 * Binds each row's Pregunta and Respuesta keys to textViewPregunta and textViewRespuesta through
 * FieldsAdapter; the layout passed in needs both ids.
 */
package com.minotix.dimonex.adapters;

import android.content.Context;

import com.minotix.dimonex.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Shows each question with its answer.
 */
public class PreguntasAdapter extends FieldsAdapter {

	public PreguntasAdapter(Context context, int layout, ArrayList<Hashtable> rows) {
		super(context, layout, rows, new String[] { "Pregunta", "Respuesta" }, new int[] { R.id.textViewPregunta, R.id.textViewRespuesta });
	}
}
