package pl.elroza.free;

import android.view.View;

/**
 * Listener przycisku przejscia do pierwszej strony historii.
 */
final class FirstPageListener implements View.OnClickListener {
	final ListaHistoria owner;
	
	FirstPageListener(ListaHistoria history) {
		this.owner = history;
	}
	
	public final void onClick(View v) {
		// Runs only with entries loaded and when not already on page one.
		if (owner.entries.size() > 0 && owner.currentPage != 1) {
			owner.showProgress(R.string.dialog_historia);
			owner.progressDialog.show();
			
			// nazwa watku okresla akcje wykonywana przez aktywnosc
			owner.worker = new Thread(owner, String.valueOf(6));
			owner.worker.start();
		}
	}
	
}
