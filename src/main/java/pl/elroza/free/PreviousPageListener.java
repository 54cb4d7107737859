package pl.elroza.free;

import android.view.View;

/**
 * Listener przycisku przejscia do poprzedniej strony historii.
 */
final class PreviousPageListener implements View.OnClickListener {
	final ListaHistoria owner;
	
	PreviousPageListener(ListaHistoria history) {
		this.owner = history;
	}
	
	public final void onClick(View v) {
		// Runs only with entries loaded and a page before the current one.
		if (owner.entries.size() > 0 && owner.currentPage > 1) {
			owner.showProgress(R.string.dialog_historia);
			owner.progressDialog.show();
			
			// nazwa watku okresla akcje wykonywana przez aktywnosc
			owner.worker = new Thread(owner, String.valueOf(4));
			owner.worker.start();
		}
	}
	
}
