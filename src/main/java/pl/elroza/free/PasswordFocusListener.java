/*
 * When autoSend is on and this view loses focus while the password field is not empty, clicks the
 * send button in code.
 */
package pl.elroza.free;

import android.view.View;
import android.widget.EditText;

final class PasswordFocusListener implements View.OnFocusChangeListener {
	final ElroZa activity;

	PasswordFocusListener(ElroZa a) {
		activity = a;
	}

	public final void onFocusChange(View v, boolean hasFocus) {
		 if (activity.autoSend && !hasFocus && ((EditText)activity.findViewById(R.id.haslo)).getText().toString().length() > 0) {
			activity.findViewById(R.id.przycisk_wyslij).performClick();
		}
	}
}
