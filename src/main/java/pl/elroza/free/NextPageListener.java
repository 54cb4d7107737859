package pl.elroza.free;

import android.view.View;

/**
 * Listener przycisku przejscia do nastepnej strony historii.
 */
final class NextPageListener implements View.OnClickListener {
	final ListaHistoria owner;
	
	NextPageListener(ListaHistoria history) {
		this.owner = history;
	}
	
	public final void onClick(View v) {
		// Runs only with entries loaded and not already on the last page.
		if (owner.entries.size() > 0 && owner.currentPage < owner.pageCount) {
			owner.showProgress(R.string.dialog_historia);
			owner.progressDialog.show();
			
			// nazwa watku okresla akcje wykonywana przez aktywnosc
			owner.worker = new Thread(owner, String.valueOf(3));
			owner.worker.start();
		}
	}
	
}
