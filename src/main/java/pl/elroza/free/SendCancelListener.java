/*
 * Runs when the send progress dialog is cancelled, including through the background-send button.
 * It clears the activity's sending flag, refreshes the captcha image for active gateways, and
 * updates the title with the pending send count. It then clears the message text, the number when
 * configured to, and the chosen date.
 */
package pl.elroza.free;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

final class SendCancelListener implements DialogInterface.OnCancelListener {
	SendCancelListener(SendClickListener sendClickListener,
			Gateway bramka) {
		this.sendClickListener = sendClickListener;
		this.bramka = bramka;
	}

	final SendClickListener sendClickListener;
	private final Gateway bramka;

	@Override
	public final void onCancel(DialogInterface dialog) {
		sendClickListener.activity.sending=false;
		dialog.dismiss();
		if(bramka.isActive())
		{
			sendClickListener.activity.refreshGatewayImage(bramka);
			
		}
		// A send that has already ended leaves the title as MessageHandler set it.
		if(sendClickListener.activity.pendingSends>0) {
		// tytul_wysylanie is a format string; with pendingSends at 2, its placeholder becomes 2.
		String title=String.format(sendClickListener.activity.getResources().getString(R.string.tytul_wysylanie),sendClickListener.activity.pendingSends);
		sendClickListener.activity.setTitle(title);}
		  
    	// clearingText is true only while the field is emptied, so code that reads it during the
    	// setText can tell this clear apart from user edits.
    	sendClickListener.activity.clearingText=true; 
    	((EditText)sendClickListener.activity.findViewById(R.id.tresc)).setText("");
    	sendClickListener.activity.clearingText=false;
    	if(sendClickListener.activity.clearNumberAfterSend)
    	{((AutoCompleteTextView) sendClickListener.activity.findViewById(R.id.nr_tel)).setText("");}
    	sendClickListener.activity.selectedDate=null;
    	
    	sendClickListener.activity.selectedDateIndex=-1;	
	}

}
