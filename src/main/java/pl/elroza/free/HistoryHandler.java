/*
 * Runs on the thread that created it and turns worker results into updates of the history
 * activity: each case dismisses the progress dialog and either refreshes the pager, shows the
 * statistics dialog, or reports the export outcome.
 */
package pl.elroza.free;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Handler watkow odpowiedzialny za komunikacje z aktywnoscia historii.
 */
final class HistoryHandler extends Handler {
	// aktywnosc historii
	final ListaHistoria owner;
	
	/**
     * Konstruktor obiektu
     * @param history Aktywnosc nadrzedna
     */
	HistoryHandler(ListaHistoria history) {
		this.owner = history;
	}
	
	/**
     * Logika handlera. Zwraca komunikaty o zakonczeniu wykonywanej akcji.
     * @param msg Tresc komunikatu z wykonywanej akcji
     */
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				this.owner.progressDialog.dismiss();
				this.owner.statsDialogBuilder.create().show();
				break;
				
			// Codes 3 to 6 match the thread names used by the next, previous, last and first page
			// listeners; all four only redraw the pager for the page just loaded.
			case 3:
				this.owner.updatePager(true);
				this.owner.progressDialog.dismiss();
				break;
				
			case 4:
				this.owner.updatePager(true);
				this.owner.progressDialog.dismiss();
				break;
				
			case 5:
				this.owner.updatePager(true);
				this.owner.progressDialog.dismiss();
				break;
				
			case 6:
				this.owner.updatePager(true);
				this.owner.progressDialog.dismiss();
				break;
				
			case 1:
				
				this.owner.progressDialog.dismiss();
				
				// exportResult is read from the activity, so it must be set before the message is
				// sent; a value other than 0, 1, 2 or -1 shows no toast. On success the saved
				// label is followed directly by exportPath.
				switch (this.owner.exportResult) {
					case 0:
						Toast.makeText(this.owner, this.owner.getString(R.string.label_zapisano) + this.owner.exportPath, Toast.LENGTH_LONG).show();
						break;
						
					case 1:
						Toast.makeText(this.owner, this.owner.getResources().getText(R.string.kom_do_odczytu), Toast.LENGTH_LONG).show();
						break;
						
					case 2:
						Toast.makeText(this.owner, this.owner.getResources().getText(R.string.kom_blad_zapisu), Toast.LENGTH_LONG).show();
						break;
						
					case -1:
						Toast.makeText(this.owner, this.owner.getResources().getText(R.string.kom_brak_historii), Toast.LENGTH_LONG).show();
				}
		}

	}
	
}
