/*
 * Refreshes the activity's character counter on every change to the watched text, without the
 * emoticon handling that MessageTextWatcher adds.
 */
package pl.elroza.free;

import android.text.Editable;
import android.text.TextWatcher;

final class RefreshWatcher implements TextWatcher {
	final ElroZa activity;

	RefreshWatcher(ElroZa a) {
		activity = a;
	}
	
	public final void afterTextChanged(Editable s) { }

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		activity.updateCharCounter();
	}	
}
