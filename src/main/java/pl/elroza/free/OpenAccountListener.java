/*
 * Dialog button handler that resets the gateway account, dismisses the dialog and starts the Konto
 * activity for a result with request code 2, passing that code and the selected gateway's name as
 * extras.
 */
package pl.elroza.free;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

final class OpenAccountListener implements DialogInterface.OnClickListener {
	final ElroZa activity;

	OpenAccountListener(ElroZa elroza) {
		this.activity = elroza;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.resetGatewayAccount();
		Spinner wyborBramki=(Spinner)activity.findViewById(R.id.wyborBramki);
		// The gateway is read from the spinner before the dialog is dismissed and Konto starts.
		final Gateway bramka = (Gateway) wyborBramki.getSelectedItem();
		dialog.dismiss();
		final Intent intentKonto = new Intent(activity, Konto.class);
		final Bundle extras = new Bundle();
		// The same code 2 used in startActivityForResult is also put in the extras, so Konto can
		// read which request started it.
		extras.putInt("requestCode", 2); //$NON-NLS-1$
		extras.putString("bramka", bramka.getName()); //$NON-NLS-1$
		intentKonto.putExtras(extras);
		activity.startActivityForResult(intentKonto, 2);
	}
}
