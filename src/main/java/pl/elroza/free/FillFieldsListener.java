/*
 * When a dialog button is pressed, fills the activity's signature, message and recipient fields
 * with the values given to the constructor.
 */
package pl.elroza.free;

import android.content.DialogInterface;
import android.text.Html;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

final class FillFieldsListener implements DialogInterface.OnClickListener {
	final ElroZa activity;
	private final String signature;
	private final String text;
	private final String number;
	
	FillFieldsListener(ElroZa a, String poz, String tre, String odb) {
		activity = a;
		signature = poz;
		text = tre;
		number = odb;		
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		AutoCompleteTextView dest_f = (AutoCompleteTextView)activity.findViewById(R.id.nr_tel);
	    ((EditText)activity.findViewById(R.id.podpis)).setText(signature);
	    EditText msg_f = (EditText)activity.findViewById(R.id.tresc);
	    // With emoticons on, the text is turned into HTML with images before being set.
	    // suppressWatcher is raised around setText so MessageTextWatcher does not replace
	    // emoticons again for this change.
	    if (ElroZa.emoticonsEnabled) {
	    	String toParse = ElroZa.convertEmoticonsToImages(text);
	    	activity.suppressWatcher = true;
            msg_f.setText(Html.fromHtml(toParse, new ResourceImageGetter(activity), null));
            activity.suppressWatcher = false;
	    }
	    else {
	    	msg_f.setText(text);
	    }
	    // The recipient is rewritten only when it differs, so an equal number leaves that field
	    // and the focus untouched. Otherwise focus passes through the number field and ends in the
	    // message field.
	    if (!dest_f.getText().toString().equals(number)) {
	    	dest_f.setText(number);
	    	dest_f.requestFocus();
	    	msg_f.requestFocus();
	    }    
	}
}
