package pl.elroza.free;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * Listener okreslajacy reakcje na klikniecie bramki.
 */
final class GatewayClickListener implements AdapterView.OnItemClickListener {
	// aktywnosc bramek
	final ListaBramek owner;
	
	/**
     * Konstruktor obiektu
     * @param gates Aktywnosc bramek
     */
	GatewayClickListener(ListaBramek gates) {
		this.owner = gates;
	}

	/**
     * Logika nasluchiwacza. Otwiera liste kont wybranej bramki.
     * @param parent Widok nadrzedny
     * @param v Widok klikniety
     * @param position Indeks wiersza
     * @param id Identyfikator wiersza
     */
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		Intent intent = new Intent(owner.getApplicationContext(), ListaKont.class);
		Bundle extras = new Bundle();
		// The position indexes the activity's gates list, so that list must match the adapter's
		// order.
		Gateway gateway = (Gateway) this.owner.gates.get(position);
		extras.putString("bramka", gateway.getName());
		intent.putExtras(extras);
		// Request code 0 lets the gateway screen refresh after the account list returns.
		owner.startActivityForResult(intent, 0);
	}
	
}
