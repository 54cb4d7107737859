/*
 * Opens a timing chooser for the gateway selected in the spinner. The "Play" gateway gets a fixed
 * list of delays, which DelayChoiceListener handles. Any other gateway gets the activity's shared
 * date-time dialog.
 */
package pl.elroza.free;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

final class DelayClickListener implements View.OnClickListener {
	final ElroZa activity;
	
	DelayClickListener(ElroZa a) {
		activity = a;
	}
	
	public final void onClick(View v) {
		Spinner sp = (Spinner)activity.findViewById(R.id.wyborBramki);
		Gateway bramka = (Gateway)sp.getSelectedItem();
        // The spinner item is cast to Gateway, and the name must match "Play" exactly, case
        // included.
        if (bramka.getName().equals("Play")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            		.setTitle(R.string.label_kiedy_wyslac)
            			.setItems(R.array.kiedy_wyslac, new DelayChoiceListener(this));
                    // If the activity window is no longer valid, show throws BadTokenException; it
                    // is swallowed, so the dialog simply does not appear.
                    try {
                            builder.create().show();
                    } catch (WindowManager.BadTokenException e) { }
        }
        else {
            // The dialog is created once and reused; it checks the date against the gateway
            // selected at each click.
            if (activity.dateTimeDialog == null) {
                    activity.dateTimeDialog = new DateTimeDialog(activity, bramka);
            }
            activity.dateTimeDialog.gateway = bramka;
            try {
                    activity.dateTimeDialog.show();
            } catch (WindowManager.BadTokenException exc) {}
         }
	}	
}
