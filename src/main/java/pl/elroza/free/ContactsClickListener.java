/*
 * On click, shows a non-cancelable progress dialog and starts a worker thread named "1006" that
 * runs the activity itself as its Runnable, storing both in ElroZa's shared fields.
 */
package pl.elroza.free;

import android.view.View;
import android.view.WindowManager;

final class ContactsClickListener implements View.OnClickListener {
	ContactsClickListener(ElroZa activity) {
		this.activity = activity;
	}

	final ElroZa activity;
	

	@Override
	public final void onClick(View v) {
		activity.progressDialog=activity.createProgressDialog(activity.getString(R.string.dialog_kontakty)); 
		activity.progressDialog.setCancelable(false); 
		try {
			// If the window is no longer valid, the BadTokenException is swallowed and the worker
			// still starts.
			activity.progressDialog.show();} 
		catch (WindowManager.BadTokenException e) {}
		activity.worker=new Thread(activity, String.valueOf(1006));
		activity.worker.start(); 
	}	
}
