/*
 * Stop button of the send progress dialog: when the activity's worker thread is named "1000", as
 * SendClickListener names it, it asks smsClient to cancel and dismisses the dialog.
 */
package pl.elroza.free;

import android.content.DialogInterface;

final class StopSendListener implements DialogInterface.OnClickListener {
	StopSendListener(SendClickListener sendClickListener) {
		this.sendClickListener = sendClickListener;
	}

	final SendClickListener sendClickListener;

	@Override
	public final void onClick(DialogInterface dialog,
			int which) {
		if(sendClickListener.activity.worker!=null&& sendClickListener.activity.worker.getName().equals(String.valueOf(1000)))
		{
			try{
			// If cancel throws SecurityException, the exception is caught and the dialog stays
			// open.
			sendClickListener.activity.smsClient.cancel();dialog.dismiss();}
			catch(SecurityException e){}
			}

		

	}

}
