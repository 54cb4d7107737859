/*
 * Switches the selected gateway between SMS and MMS modes on each tap. It swaps the button icon,
 * flips the activity's smsMode, resets or restores the gateway's limit, refreshes the character
 * counter and rewrites the tresc hint with the new limit.
 */
package pl.elroza.free;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

final class ToggleModeClickListener implements View.OnClickListener {
	ToggleModeClickListener(ElroZa activity, ImageButton przyciskSms) {
		this.activity = activity;
		this.przyciskSms = przyciskSms;
	}

	final ElroZa activity;
	private final ImageButton przyciskSms;

	@Override
	public final void onClick(View v) {
		final Spinner wyborBramki= (Spinner) activity.findViewById(R.id.wyborBramki);
		final Gateway bramka=(Gateway) wyborBramki.getSelectedItem();	
		if(activity.smsMode)
		{
			przyciskSms.setImageResource(R.drawable.mms);
			activity.smsMode=false;
			
			// Leaving SMS mode resets the limit, and going back restores it, the same restore
			// GatewaySelectedListener does when a gateway with a max limit is chosen.
			bramka.resetLimit();
			activity.updateCharCounter();
		}
		else
		{
			przyciskSms.setImageResource(R.drawable.sms);
			activity.smsMode=true;
			
			bramka.restoreLimit();
			activity.updateCharCounter();
		}
		EditText tresc=((EditText) activity.findViewById(R.id.tresc));
		
		// The hint is set after the limit change, so it shows the new value.
		tresc.setHint(activity.getResources().getString(R.string.hint_lacznie_znakow)+String.valueOf(bramka.getLimit()));
	}
}
