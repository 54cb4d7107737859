package pl.elroza.free;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener odpowiedzialny za klikniecie wiersza kontaktu czesto uzywanego.
 */
final class FrequentClickListener implements AdapterView.OnItemClickListener {
	// aktywnosc czesto uzywanych
	final ListaCzeste owner;
	
	/**
     * Konstruktor obiektu
     * @param contacts Aktywnosc nadrzedna
     */
	FrequentClickListener(ListaCzeste contacts) {
		this.owner = contacts;
	}
	
	/**
     * Przekazuje wybrana pozycje do aktywnosci nadrzednej.
     * @param parent Widok nadrzedny
     * @param v Widok klikniety
     * @param position Indeks wiersza
     * @param id Identyfikator wiersza
     */
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
    	// The row position is passed on; the owner maps it to a contact.
    	this.owner.selectNumber(position);
    }

}
