/*
 * Receives status messages sent to this Handler and updates the activity: finishing it, reporting
 * a send result, showing the operator logo, a captcha or status dialogs, and closing the progress
 * dialog. Results (1000) and stops (1002) lower the pendingSends count that SendConfirmListener
 * raises.
 */
package pl.elroza.free;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
	final ElroZa activity;
	
	MessageHandler(ElroZa a) {
		activity = a;
	}
	
	public final void handleMessage(Message msg) {
		 switch (msg.what) {		
		 case 4:
			 activity.finish();
			 break;
		 // Reads the send details from the message bundle. It then lowers pendingSends and puts
		 // the remaining count in the title; at zero or below, the count is clamped to 0 and the
		 // title becomes "ElroZa". For example, 2 pending become 1, and the title is formatted
		 // with 1.
		 case 1000:
			 String number = msg.getData().getString("nr_tel");
             String gateway = msg.getData().getString("bramka");
             String text = msg.getData().getString("tresc");
             String podpis = msg.getData().getString("podpis");
             String date = msg.getData().getString("data_wyslania");
             String konto = msg.getData().getString("konto");
             String result = msg.getData().getString("rezultat");
             boolean mode = msg.getData().getBoolean("tryb");
             String tytul = "ElroZa";
             if (--activity.pendingSends > 0)
                     tytul = String.format(activity.getString(R.string.tytul_wysylanie), activity.pendingSends);
             else
                     activity.pendingSends = 0;
             activity.setTitle(tytul);
             // The operator state is cleared only after sends through these two gateways.
             if (gateway.equals("Orange Multi Box") || gateway.equals("Play"))
            	 ElroZa.clearOperatorState(activity);
             ElroZa.showSendResult(activity, number, gateway, text, podpis, date, konto, result, mode);
                 break;
         case 1001:
        	 ElroZa.showOperatorLogo(activity, msg.getData().getString("numer"));
        	 break;
         case 1002:
        	 // A stopped send is no longer under way.
        	 if (activity.pendingSends > 0) activity.pendingSends--;
        	 ElroZa.finishSending(activity);
        	 break;
         case 1003:
        	 ElroZa.showCaptcha(activity, msg.getData().getString("bramka"));
        	 break;
         case 1006:
        	 // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        	 // attached; it is ignored.
        	 try {     				
 				activity.progressDialog.dismiss();
 			} 
 			catch (IllegalArgumentException e) { } 
                break;
         // Handled the same way as 1006.
         case 1007:
        	 try {     				
      			activity.progressDialog.dismiss();
      		} 
      		catch (IllegalArgumentException e) { } 
                 break; 
         // Each status code is passed on as is, so showStatusDialog tells 1010 and 1011 apart.
         case 1010:
        	 ElroZa.showStatusDialog(activity, 1010);
        	 break;
         case 1011:
        	 ElroZa.showStatusDialog(activity, 1011);
        	 break;
		}
	}
}
