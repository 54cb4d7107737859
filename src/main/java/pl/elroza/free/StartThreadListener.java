/*
 * When a dialog button is pressed, starts a new worker thread named "4" that runs the activity,
 * and stores it in activity.worker in place of any earlier one.
 */
package pl.elroza.free;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

final class StartThreadListener implements DialogInterface.OnClickListener {
	final ElroZa activity;
	
	StartThreadListener(ElroZa a) {
		activity = a;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		try {
			activity.worker = new Thread(activity, String.valueOf(4));
			activity.worker.start();
		} catch (ActivityNotFoundException anfe) {}
		
	}
}
