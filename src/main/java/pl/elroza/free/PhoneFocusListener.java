/*
 * When the nr_tel field loses focus, it checks and formats the typed number, then looks up the
 * contact's photo and name and starts a worker thread named "1001" with a visible progress bar.
 * Numbers shorter than 9 characters only get a toast. The lookup runs only while logo_operatora is
 * gone, and the formatted text is written back only when it differs.
 */
package pl.elroza.free;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

final class PhoneFocusListener implements View.OnFocusChangeListener {

	
	PhoneFocusListener(ElroZa activity) {
		this.activity = activity;
	}
	
	final ElroZa activity;
	
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus)
		{
			final AutoCompleteTextView nrTel=((AutoCompleteTextView) activity.findViewById(R.id.nr_tel));
			// Length is counted on the raw text, so "12345678" (8 characters) is rejected before
			// any formatting.
			if (nrTel.getText().toString().length() < 9) {
				try{
				Toast.makeText(ElroZa.appContext, activity.getString(R.string.kom_nr_zbyt_krotki),
						Toast.LENGTH_LONG).show();}
				catch(WindowManager.BadTokenException e){}
			}
			else
			{final String formated=ElroZa.textHelper.formatNumber(nrTel.getText().toString());
			final ImageView logoOperatora=(ImageView) activity.findViewById(R.id.logo_operatora);
			final ImageView zdjecie=(ImageView) activity.findViewById(R.id.zdjecie);
			final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress_identyfikacja);
			final TextView label_nr=((TextView) activity.findViewById(R.id.label_nr));
			// Writing back only on a change avoids setting the same text again when the number is
			// already formatted.
			if(!nrTel.getText().toString().equals(formated)) nrTel.setText(formated);
			// The 9-character check is applied again to the formatted value, which formatNumber
			// may have made a different length.
			if(formated.length()>=9&&logoOperatora.getVisibility()==View.GONE)
			{
				Bitmap photo=Kontakty.findPhotoByNumber(activity.getContentResolver(), formated);
				// With no photo found, zdjecie is left as it was.
				if(photo!=null){zdjecie.setImageBitmap(photo);zdjecie.setVisibility(View.VISIBLE);}
			String name=Kontakty.findNameByNumber(activity.getContentResolver(), formated);
			if(name!=null) {label_nr.setText(name);label_nr.setGravity(Gravity.CENTER);}
			else {
				// With no contact name the label returns to label_NR with default gravity, undoing
				// a centred name shown for an earlier number.
				label_nr.setText(R.string.label_NR);
				label_nr.setGravity(Gravity.NO_GRAVITY);
			}
			 
				progress.setVisibility(View.VISIBLE);
				activity.worker=new Thread(activity, String.valueOf(1001)); 
				activity.worker.start(); 
				

			}}}
	}
}
