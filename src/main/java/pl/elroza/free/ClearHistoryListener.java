package pl.elroza.free;

import android.content.DialogInterface;

/**
 * Listener obslugi reakcji na akceptacje usuniecia calej historii
 */
final class ClearHistoryListener implements DialogInterface.OnClickListener {
	// aktywnosc nadrzedna
	final ListaHistoria owner;
	
	/**
     * Konstruktor obiektu
     * @param history Aktywnosc nadrzedna
     */
	ClearHistoryListener(ListaHistoria history) {
		this.owner = history;
	}
	
	/**
     * Logika obslugi usuniecia calej zawartosci listy.
     * @param dialog Obslugiwany dialog
     * @param which ID przycisku ktory zostal wcisniety
     */
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog button id is ignored; this listener must be set only on the confirm button.
		SmsDatabase database = new SmsDatabase(owner.getApplicationContext());
		database.clearHistory();
		// The count is reread after deletion so paging reflects what remains, then the list and
		// pages are reset before the pager is redrawn.
		owner.totalCount = database.countHistory();
		database.close();
		owner.adapter.clear();
		ListaHistoria.resetPaging(owner);
		ListaHistoria.reloadPages(owner);
		owner.updatePager(false);
	}
}
