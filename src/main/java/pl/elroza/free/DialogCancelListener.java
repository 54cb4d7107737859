/*
 * Cancels the dialog on a button press, so its OnCancelListener runs; SendClickListener wires this
 * to the background-send button, which triggers SendCancelListener.
 */
package pl.elroza.free;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	DialogCancelListener(SendClickListener sendClickListener) {
		this.sendClickListener = sendClickListener;
	}

	final SendClickListener sendClickListener;

	@Override
	public final void onClick(DialogInterface dialog,
			int which) {
		dialog.cancel();

	}

}
