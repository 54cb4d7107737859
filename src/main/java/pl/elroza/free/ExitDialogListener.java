/*
 * On exit confirmation, moves the task to the background while pendingSends is above zero, and
 * otherwise finishes the activity.
 */
package pl.elroza.free;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
	final ElroZa activity;
	
	ExitDialogListener(ElroZa a) {
		activity = a;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.pendingSends > 0) {                	
        	activity.moveTaskToBack(false);
        }
        else {
        	activity.finish();
        }
	}
}
