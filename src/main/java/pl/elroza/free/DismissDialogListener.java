/*
 * Dialog button listener that only dismisses the dialog; dismiss, unlike cancel, does not run an
 * OnCancelListener.
 */
package pl.elroza.free;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	DismissDialogListener(ElroZa elroza) {
		this.activity =elroza;
	}

	final ElroZa  activity;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
