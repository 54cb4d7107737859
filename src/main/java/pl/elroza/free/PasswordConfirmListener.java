/*
 * Confirms a captcha or token typed in a dialog. The text from token_haslo is stored in the
 * activity's captchaAnswer. If it is not empty, a worker thread named after the given request code
 * runs the activity and the dialog is dismissed.
 */
package pl.elroza.free;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class PasswordConfirmListener implements View.OnClickListener {
	PasswordConfirmListener(ElroZa elroza,View view, int requestCode,
			AlertDialog tokenDialog) {
		activity =elroza;
		this.view = view;
		this.requestCode = requestCode;
		this.tokenDialog = tokenDialog;
	}

	final ElroZa activity;
	
	private final View view;
	private final int requestCode;
	private final AlertDialog tokenDialog;

	@Override
	public final void onClick(View v) {
		activity.captchaAnswer = ((EditText) view.findViewById(R.id.token_haslo))
				.getText().toString();
		// An empty answer only shows the kom_haslo toast and leaves the dialog open for another
		// try; no thread starts.
		if (activity.captchaAnswer == null || activity.captchaAnswer.length() == 0) {
			Toast.makeText(ElroZa.appContext,
					activity.getString(R.string.kom_haslo), Toast.LENGTH_LONG).show();
		} else {

			// The request code becomes the thread name, so code 1000 gives "1000", the name
			// StopSendListener checks with getName.
			activity.worker = new Thread(activity, String.valueOf(requestCode));
			activity.worker.start();
			tokenDialog.dismiss();
		}

	}

}
