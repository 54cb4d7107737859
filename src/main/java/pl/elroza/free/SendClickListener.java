/*
 * Validates the send form and, when it passes, starts sending the message. A chargeable gateway
 * shows its info instead. Otherwise the checks run in order: number length, text, password for
 * active gateways, signature for enabled gateways, and blocked words for the Plus gateway; the
 * first failure shows a toast. On success it may copy the text to the clipboard, builds a progress
 * dialog whose buttons lead to background send or stop, and then either asks to become the default
 * SMS app or shows the dialog and starts the worker thread named "1000".
 */
package pl.elroza.free;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Locale;

final class SendClickListener implements View.OnClickListener {

	SendClickListener(ElroZa activity) {
		this.activity = activity;
	}

	final ElroZa activity;
	
	@Override
	public final void onClick(View v) {
		final AutoCompleteTextView nrTel=((AutoCompleteTextView) activity.findViewById(R.id.nr_tel));
		final EditText tresc=((EditText) activity.findViewById(R.id.tresc));
		final EditText haslo=((EditText)activity.findViewById(R.id.haslo));
		final Spinner wyborBramki=((Spinner)activity.findViewById(R.id.wyborBramki));
		final EditText podpis=((EditText)activity.findViewById(R.id.podpis));		
		final Gateway bramka = (Gateway) wyborBramki.getSelectedItem();
		// error starts as isChargeable(), so a chargeable gateway skips every check and the send.
		boolean error=bramka.isChargeable();
		if(error) {
			activity.showGatewayInfo(bramka);
		} else {
			// The checks are chained with else-if, so only the first failing one shows a toast.
			if (nrTel.getText().length() < 9) 
			{
				error=true;
				try{
				Toast.makeText(ElroZa.appContext,R.string.kom_nieprawidlowy_nr,Toast.LENGTH_LONG).show();}
				catch(WindowManager.BadTokenException e){}
		    }
			else if(tresc.getText().length()==0) {
				error=true;
				try{
				Toast.makeText(ElroZa.appContext,R.string.kom_brak_tresci,Toast.LENGTH_LONG).show();}
				catch(WindowManager.BadTokenException e){}
			}
			else if(bramka.isActive()&&haslo.getText().length()==0) {
				error=true;
				try{
				Toast.makeText(ElroZa.appContext,R.string.kom_haslo,Toast.LENGTH_LONG).show();}
				catch(WindowManager.BadTokenException e){}
			}
			else if(bramka.isEnabled()&&podpis.getText().length()==0) {
				error=true;
				try{
				Toast.makeText(ElroZa.appContext,R.string.kom_podpis,Toast.LENGTH_LONG).show();}
				catch(WindowManager.BadTokenException e){}
			}
			
			else if(bramka.getName().equals("Plus")) {
				
				// For Plus, the text is simplified and lowercased after HTML stripping when
				// htmlFormatting is on. Each word from plus_slowa found in it is collected:
				// matches "a" and "b" give "a, b", shown in kolor_blad in the toast, and the send
				// is blocked.
				final String[] plusSlowa = activity.getResources().getStringArray(R.array.plus_slowa);
				String textPlus = tresc.getText().toString();
				if (ElroZa.htmlFormatting) {
					textPlus = ElroZa.strip(Html.toHtml(tresc.getText()));}
				String output = "";
				textPlus=TextHelper.simplify(textPlus);
				textPlus=textPlus.toLowerCase(Locale.getDefault());
				
				for (String element : plusSlowa) {
					if (textPlus.contains(element))
					{
						if(output.length()>0) output+=", ";
						output+=element;
					}
				}
				if (output.length() > 0) {
					Toast.makeText(
							ElroZa.appContext,
							Html.fromHtml(activity.getString(R.string.kom_plus_slowa)
									+ "<font color=" + activity.getResources().getColor(R.color.kolor_blad) + ">"
									+ output + "</font>"),
							Toast.LENGTH_LONG).show();
					error=true;
				}
			}
			if(!error) {
				// With htmlFormatting on, the clipboard gets the same HTML-stripped text that the
				// word check used.
				if(activity.copyToClipboard) {
					final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					String text=tresc.getText().toString();
					 if (ElroZa.htmlFormatting)
					{
						text = ElroZa.strip(Html.toHtml(tresc.getText()));
					}
					 clipboard.setText(text);
				}
				activity.progressDialog = activity.createProgressDialog(activity.getResources().getString(R.string.dialog_wysylanie));
				
				// This also runs when the background-send button cancels the dialog; it resets the
				// form, and nothing here stops the worker.
				activity.progressDialog.setOnCancelListener(new SendCancelListener(this, bramka));
				
				activity.progressDialog.setButton(activity.getString(R.string.wyslij_w_tle), new DialogCancelListener(this));
				// Stop reaches smsClient only when the worker is this send's "1000" thread.
				activity.progressDialog.setButton2(activity.getString(R.string.anuluj), new StopSendListener(this));
				// From KitKat on, with requestDefaultSmsApp set, the app asks to become the
				// default SMS app under request code 5, and the worker is not started in this
				// branch.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT&&activity.requestDefaultSmsApp) {
	          	try {
	          		final Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
	          	    intent.putExtra("package", ElroZa.appContext.getPackageName());
	          	activity.startActivityForResult(intent, 5);}
	          	// With nothing to ask, the send goes on at once.
	          	catch(Exception e) { activity.startSend(); }
				} else {
				try {
					activity.progressDialog.show();} 
				catch (WindowManager.BadTokenException e) {}  
			    // The counter goes up before the thread starts; SendCancelListener puts this count
			    // in the title, and MessageHandler lowers it when the result comes.
			    activity.pendingSends++; 
			    activity.worker = new Thread(activity, String.valueOf(1000));
			    activity.worker.start(); 
			    // sending is set right after the thread starts, and SendCancelListener sets it
			    // back to false.
			    activity.sending=true;} 
				
			}	 
		}
	}
}
