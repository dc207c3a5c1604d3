package com.tallemex.tranairlite.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * No-op base class. Override only the method you need.
 */
public class TextWatcherAdapter implements TextWatcher {
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nothing
	}
}
