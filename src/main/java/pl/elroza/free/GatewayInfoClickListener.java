package pl.elroza.free;

import android.view.View;
import android.widget.Spinner;

/**
 * Reloads the gateway image when tapped, but only for password gateways.
 */
final class GatewayInfoClickListener implements View.OnClickListener {
	GatewayInfoClickListener(ElroZa activity) {
		this.activity = activity;
	}

	final ElroZa activity;

	@Override
	public final void onClick(View v) {
		final Spinner wyborBramki= (Spinner) activity.findViewById(R.id.wyborBramki);
		final Gateway bramka=(Gateway) wyborBramki.getSelectedItem();	
		// getSelectedItem may return null when the spinner is empty.
		if(bramka!=null&&bramka.isActive())
		{
			activity.refreshGatewayImage(bramka);
		}
	}

}
