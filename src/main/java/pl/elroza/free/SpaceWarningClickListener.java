/*
 * On click, if the tresc field is not empty, asks a yes/no question with the dialog_spacje
 * message; yes goes to SpaceWarningYesListener, and no only closes the dialog. An empty field
 * shows nothing.
 */
package pl.elroza.free;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

final class SpaceWarningClickListener implements View.OnClickListener {

	final ElroZa activity;

	SpaceWarningClickListener(ElroZa activity)
	{
	this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		final EditText tresc=(EditText)activity.findViewById(R.id.tresc);
		if(tresc.getText().toString().length()>0)
		{
			
		AlertDialog.Builder ab = new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_menu_help)
		.setMessage(R.string.dialog_spacje)
		.setPositiveButton(
				ElroZa.appContext.getString(R.string.label_tak), new SpaceWarningYesListener(this));
		 ab.setNegativeButton(
    			ElroZa.appContext.getString(R.string.label_nie), null);
		
		if(ab!=null)
		{
			try{
			// A BadTokenException from showing over a window that is gone is ignored.
			ab.show();}
			catch(WindowManager.BadTokenException e) {}
		}
		}	
	}

}
