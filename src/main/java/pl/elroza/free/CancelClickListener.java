package pl.elroza.free;

import android.view.View;

/**
 * Klasa implementuje obs³ugê naciœniêcia przycisku anuluj wybór daty wysy³ki
 */

final class CancelClickListener implements View.OnClickListener {
	/**
	 * Okno, do którego wczytany jest obs³ugiwany przycisk
	 */

	final DateTimeDialog dialog;

	/**
	 * Tworzy obiekt obs³ugi naciœniêcia przycisku anuluj w oknie wyboru daty
	 * wysy³ki
	 * 
	 * @param dialog
	 *            Okno, do którego wczytany jest obs³ugiwany przycisk
	 */

	CancelClickListener(DateTimeDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.selectedDate = null;
		dialog.dismiss();
	}
}
