/*
 * Lets the keyboard's Go, Done or Next action send by simulating a click on the given button, so
 * the keyboard takes the same path as a tap.
 */
package pl.elroza.free;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

final class EditorActionClickListener implements TextView.OnEditorActionListener {

	private final Button sendButton;
	final ElroZa activity;

		EditorActionClickListener(ElroZa elroza, Button sendButton) {
			activity =elroza;
			this.sendButton = sendButton;
			
		}

		@Override
		public final boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			boolean handled;
			// Returning true for these three actions consumes them; any other action returns false
			// and keeps the editor's default behaviour.
			if (actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_NEXT) {
				sendButton.performClick();
				handled = true;
			} else
				handled = false;
			return handled;

		}
	}
