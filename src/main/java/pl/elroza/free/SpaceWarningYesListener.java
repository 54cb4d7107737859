/*
 * Positive button of the SpaceWarningClickListener dialog: it reaches the activity through that
 * listener and calls usunBialeZnaki, and the AlertDialog closes itself after the button.
 */
package pl.elroza.free;

import android.content.DialogInterface;

final class SpaceWarningYesListener implements DialogInterface.OnClickListener {
	SpaceWarningYesListener(SpaceWarningClickListener spaceWarningClickListener) {
		this.spaceWarningClickListener = spaceWarningClickListener;
	}

	final SpaceWarningClickListener spaceWarningClickListener;

	@Override
	public final void onClick(DialogInterface dialog,
			int which) {
		spaceWarningClickListener.activity.usunBialeZnaki();
		

	}
}
