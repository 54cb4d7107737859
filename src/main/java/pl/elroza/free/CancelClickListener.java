package pl.elroza.free;

import android.view.View;

/**
 * Klasa implementuje obsługę naciśnięcia przycisku anuluj wybór daty wysyłki
 */

final class CancelClickListener implements View.OnClickListener {
	/**
	 * Okno, do którego wczytany jest obsługiwany przycisk
	 */

	final DateTimeDialog dialog;

	/**
	 * Tworzy obiekt obsługi naciśnięcia przycisku anuluj w oknie wyboru daty
	 * wysyłki
	 * 
	 * @param dialog
	 *            Okno, do którego wczytany jest obsługiwany przycisk
	 */

	CancelClickListener(DateTimeDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		// Clearing the selection before closing lets the caller tell a cancel apart, because
		// getTimeMillis then returns null.
		dialog.selectedDate = null;
		dialog.dismiss();
	}
}
