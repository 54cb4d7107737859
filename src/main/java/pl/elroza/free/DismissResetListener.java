/*
 * Dismisses the dialog and then calls the activity's resetGatewayAccount, so the reset runs after
 * the dialog is gone.
 */
package pl.elroza.free;

import android.content.DialogInterface;

final class DismissResetListener implements DialogInterface.OnClickListener {
	DismissResetListener(ElroZa elroza) {
		this.activity = elroza;
	}

	final ElroZa activity;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.resetGatewayAccount();
	}
}
