package pl.elroza.free;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener pozwalajacy na reakcje na klikniecie wiersza wpisu historii.
 */
final class HistoryClickListener implements AdapterView.OnItemClickListener {
	// aktywnosc historii
	final ListaHistoria owner;
	
	/**
     * Konstruktor obiektu
     * @param frequent Aktywnosc nadrzedna
     */
	HistoryClickListener(ListaHistoria frequent) {
		this.owner = frequent;
	}
	
	/**
     * Logika nasluchiwacza. Przeksztalca zaznaczona pozycje do okna szczegolow aktywnosci.
     * @param parent Widok nadrzedny
     * @param v Widok klikniety
     * @param position Indeks wiersza
     * @param id Identyfikator wiersza
     */
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
    	// The list position is handed to the owner to open the detail screen.
    	this.owner.openDetails(position);
	}
	
}
