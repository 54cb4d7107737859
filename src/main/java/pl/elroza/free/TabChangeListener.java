package pl.elroza.free;

import android.widget.TabHost;

/**
 * Listener reagujacy na zmiane widoku prze uzytkownika.
 */
final class TabChangeListener implements TabHost.OnTabChangeListener {
	// aktywnosc kontaktow
	final Kontakty contacts;
	
	/**
     * Konstruktor obiektu
     * @param contactScreen Aktywnosc nadrzedna
     */
	TabChangeListener(Kontakty contactScreen) {
		this.contacts = contactScreen;
	}
	
	/**
     * Logika nasluchiwacza. Zapisuje zaznaczony widok.
     * @param tabId Identyfikator widoku
     */
	public final void onTabChanged(String tabId) {
		// Every tab change is persisted so the contacts screen can reopen on the same tab.
		contacts.saveActiveTab(tabId);
	}
	
}
