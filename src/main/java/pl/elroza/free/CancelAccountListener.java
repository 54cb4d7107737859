package pl.elroza.free;

import android.content.Intent;
import android.view.View;

/**
 * Listener przycisku anulacji.
 */
final class CancelAccountListener implements View.OnClickListener {
	// aktywnosc obslugi konta
	final Konto owner;
	
	/**
     * Konstruktor listenera
     * @param context Aktywnosc nadrzedna
     */
	CancelAccountListener(Konto context) {
		this.owner = context;
	}

	/**
     * Zatrzymuje wykonywanie aktywnosci.
     * @param v Widok klikniety
     */
	public final void onClick(View v) {
		Intent intent = new Intent();
		// Result code 3 tells the caller the account screen was cancelled.
		owner.setResult(3, intent);
		owner.finish();
	}
	
}
