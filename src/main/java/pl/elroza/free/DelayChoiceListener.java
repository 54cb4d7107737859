/*
 * Handles a pick from the "when to send" list: turns the list index into a delay in minutes on the
 * activity, stores the index, and shows a toast saying the message goes out now or after that
 * delay.
 */
package pl.elroza.free;

import android.content.DialogInterface;
import android.text.Html;
import android.widget.Toast;

final class DelayChoiceListener implements DialogInterface.OnClickListener {
	final DelayClickListener parent;
	
	DelayChoiceListener(DelayClickListener d) {
		parent = d;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// Indexes 0 to 6 give 0, 6, 10, 15, 20, 30 and 60 minutes. Any other index leaves
		// delayMinutes as it was, but selectedDateIndex still takes the index.
		switch (which) {
        case 0: parent.activity.delayMinutes = 0; break;
        case 1: parent.activity.delayMinutes = 6; break;
        case 2: parent.activity.delayMinutes = 10; break;
        case 3: parent.activity.delayMinutes = 15; break;
        case 4: parent.activity.delayMinutes = 20; break;
        case 5: parent.activity.delayMinutes = 30; break;
        case 6: parent.activity.delayMinutes = 60; break;          
        }
        parent.activity.selectedDateIndex = which;
        String info;
        if (parent.activity.delayMinutes == 0) {
            info = "<br><b>natychmiast</b>";
        }
        else {
            info = "<br><b>"+parent.activity.delayMinutes+" minut później</b>";
        }
        // The string resource comes first. The timing text is wrapped in a font tag using the ok
        // colour, and Html.fromHtml turns the whole string into styled text for the toast.
        info = parent.activity.getString(R.string.kom_zostanie_wyslany) +
                        "<font color="+parent.activity.getResources().getColor(R.color.kolor_ok)+">"+info+"</font>";
        // The toast uses the static application context rather than the activity.
        Toast.makeText(ElroZa.appContext, Html.fromHtml(info), Toast.LENGTH_LONG).show();
	}
}
