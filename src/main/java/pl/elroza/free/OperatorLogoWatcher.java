/*
 * Whenever the watched text changes, hides the operator logo and photo views and restores the
 * number label's default text and gravity, so details shown for an earlier number do not stay on
 * screen.
 */
package pl.elroza.free;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class OperatorLogoWatcher implements TextWatcher {
	final ElroZa activity;

	OperatorLogoWatcher(ElroZa a) {
		activity = a;
	}
	
	public final void afterTextChanged(Editable s) { }

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		activity.findViewById(R.id.logo_operatora).setVisibility(View.GONE);
		activity.findViewById(R.id.zdjecie).setVisibility(View.GONE);
		((TextView)activity.findViewById(R.id.label_nr)).setText(R.string.label_NR);
		((TextView)activity.findViewById(R.id.label_nr)).setGravity(Gravity.NO_GRAVITY);
	}
}
