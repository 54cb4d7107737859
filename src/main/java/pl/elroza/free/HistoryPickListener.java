package pl.elroza.free;

import android.content.Intent;
import android.view.View;

/**
 * Listener obslugi przycisku wyboru wpisu historii.
 */
final class HistoryPickListener implements View.OnClickListener {
	// aktywnosc - okno szczegolow wpisu
	final HistoriaOkno window;
	
	/**
     * Konstruktor obiektu listenera
     * @param mainWindow Aktywnosc nadrzedna
     */
	HistoryPickListener(HistoriaOkno mainWindow) {
		this.window = mainWindow;
	}
	
	/**
     * Logika listenera. Zwraca ID wybranego wpisu.
     * @param v Widok klikniety
     */
	public final void onClick(View v) {
		Intent resultIntent = new Intent();
		// The caller receives the id of the shown entry under the "id" extra with result code 103.
		resultIntent.putExtra("id", this.window.historyId);
		this.window.setResult(103, resultIntent);
		this.window.finish();
	}
}
