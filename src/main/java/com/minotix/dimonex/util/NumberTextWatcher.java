package com.minotix.dimonex.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.minotix.dimonex.io.Services;

/**
 * Regroups the number in an EditText as it changes, for example "1234567" to "1,234,567" in an
 * English locale, and leaves the cursor at the end.
 */
public class NumberTextWatcher implements TextWatcher {

	private final EditText editText;
	private boolean changing = false;

	public NumberTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (changing) {
			return;
		}
		String formatted = Services.formatNumber(s.toString());
		if (!formatted.equals(s.toString())) {
			// setText calls this watcher again; the flag keeps it from regrouping its own text.
			changing = true;
			editText.setText(formatted);
			editText.setSelection(formatted.length());
			changing = false;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
