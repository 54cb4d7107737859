/*
 * Reconfigures the send form whenever a gateway is chosen in the wyborBramki spinner. It first
 * hides the date button, the account spinner and the SMS/MMS toggle and clears the chosen date. It
 * then shows parts again according to the Gateway's properties: the limit toggle, the signature
 * field, the account list, the date button, and the password with its captcha image. It also
 * updates the character counter and hints, and records the gateway name in lastGateway, which the
 * next selection compares against to decide whether to reload the image.
 */
package pl.elroza.free;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

final class GatewaySelectedListener implements AdapterView.OnItemSelectedListener {

	GatewaySelectedListener(ElroZa activity) {
		this.activity = activity;
	}

	final ElroZa activity;
	
	@Override
	public final void onItemSelected(AdapterView parent, android.view.View view,
			int pos,long id) {
				final Spinner wyborBramki= ((Spinner) activity.findViewById(R.id.wyborBramki));
				
				final int liczba=wyborBramki.getCount();
				// A position past the end is clamped to the last item; the code below reads
				// getSelectedItem, not pos.
				if(pos>=liczba)
				{
					wyborBramki.setSelection(liczba-1);
					
				} 
				
				final TextView label_konto =((TextView) activity.findViewById(R.id.label_konto));
				final TextView labelPodpis=((TextView) activity.findViewById(R.id.labelPodpis));
				final Spinner wyborKonto = (Spinner) activity.findViewById(R.id.wyborKonto);
				final Gateway bramka=(Gateway)(wyborBramki).getSelectedItem();	
				final ImageView obrazek=(ImageView) activity.findViewById(R.id.obrazek);
				final ImageButton przycisk_sync=(ImageButton) activity.findViewById(R.id.przycisk_sync);
				final ImageButton przycisk_sms=(ImageButton) activity.findViewById(R.id.przycisk_sms);
				final TextView label_haslo=((TextView) activity.findViewById(R.id.label_haslo));
				final EditText haslo=((EditText) activity.findViewById(R.id.haslo));
				final EditText tresc=((EditText) activity.findViewById(R.id.tresc));
				final EditText podpis=((EditText) activity.findViewById(R.id.podpis));
				final ImageButton przyciskDate=((ImageButton) activity.findViewById(R.id.przycisk_wybierz_date));
				// The optional controls are hidden first, so each branch below only has to turn
				// items on; without this, controls left by the previous gateway would stay
				// visible.
				przyciskDate.setVisibility(View.GONE);
				label_konto.setVisibility(View.GONE);
				wyborKonto.setVisibility(View.GONE);
				przycisk_sms.setVisibility(View.GONE);
				
				// A date picked for the previous gateway is cleared, and its index is reset to -1.
				activity.selectedDate=null;
				activity.selectedDateIndex=-1;
				// A max limit other than -1 shows the toggle in SMS mode with the sms icon and
				// restores the gateway's limit, so an earlier MMS switch does not carry over.
				if(bramka.getMaxLimit()!=-1)
				{
					przycisk_sms.setVisibility(View.VISIBLE);
					
					activity.smsMode=true;
					przycisk_sms.setImageResource(R.drawable.sms);
					bramka.restoreLimit();
				}
				// For an enabled gateway the signature is hidden only when alwaysShowSignature is
				// off and a signature is already typed. For other gateways it shows only when
				// alwaysShowSignature is on. The label also needs showLabels.
				if(bramka.isEnabled())
				{
				if(!activity.alwaysShowSignature&&podpis.getText().toString().length()>0)
				{
					podpis.setVisibility(View.GONE);
					labelPodpis.setVisibility(View.GONE);
				}
				else
				{ 
					podpis.setVisibility(View.VISIBLE);
					if(activity.showLabels)labelPodpis.setVisibility(View.VISIBLE);
				}
				} else if (!activity.alwaysShowSignature){
					podpis.setVisibility(View.GONE);
					labelPodpis.setVisibility(View.GONE);
				}
				else
				{
					podpis.setVisibility(View.VISIBLE);
					if(activity.showLabels)labelPodpis.setVisibility(View.VISIBLE);
				}
				// The counter is refreshed after the limit may have changed. The hint appends the
				// limit: a getLimit() of 640 adds "640" after hint_lacznie_znakow.
				activity.updateCharCounter();
				tresc.setHint(activity.getResources().getString(R.string.hint_lacznie_znakow)+String.valueOf(bramka.getLimit()));
				if(!bramka.isEnabled()){
				podpis.setHint(R.string.hint_podpis);
				}
				else
				{
					podpis.setHint("");
				}
				// Only ready gateways get the info dialog (when there are no logins and an info
				// resource is set), the account spinner (when logins exist and selection is not
				// globally disabled), and the date button (when the period is not -1).
				if(bramka.isReady())
				{
					if(bramka.countLogins()==0&&bramka.getInfoResId()!=-1)
					{
						activity.showGatewayInfo(bramka);
					}

					if(!ElroZa.accountSelectionDisabled&&bramka.countLogins()>0)
					{
						activity.updateAccounts(bramka.getName());
						if(activity.showLabels)label_konto.setVisibility(View.VISIBLE);
						wyborKonto.setVisibility(View.VISIBLE);}
					if(bramka.getPeriod()!=-1)
					{
						przyciskDate.setVisibility(View.VISIBLE);
					}
				}
			
				// For "aFreeSMS" with freeSmsEnabled set, the free accounts are updated, the flag
				// is saved under pref_freesms and an info dialog is shown; a BadTokenException
				// skips the rest of the block.
				if(bramka.getName().equals("aFreeSMS"))
				{
					if(activity.freeSmsEnabled)
					{
						try{
						activity.updateKontaGratisowe();
						activity.savePreference("pref_freesms", activity.freeSmsEnabled);
						AlertDialog.Builder builder=activity.createMessageDialog(activity.getString(R.string.FreeSMSInformacja));
						final AlertDialog alertDialog = builder.create();
					
						alertDialog.show();}
						catch(WindowManager.BadTokenException e){}
					
					}
				}
				// Active gateways get a password field prepared for their password type; inactive
				// ones hide the image, the password field and its label, and the sync button.
				if(bramka.isActive())
				{
				  activity.preparePassword(bramka.getPasswordType());
			      haslo.setVisibility(View.VISIBLE);
			      if(activity.showLabels)label_haslo.setVisibility(View.VISIBLE);
			      // The gateway image is fetched again only when the gateway changed or no captcha is
			      // loaded yet.
			      if (!bramka.getName().equals(activity.lastGateway)||activity.captchaImage==null){
			      	activity.refreshGatewayImage(bramka);
			      }
				} 
					else
				{
					obrazek.setVisibility(View.GONE);
					label_haslo.setVisibility(View.GONE);
				    haslo.setVisibility(View.GONE);
				    przycisk_sync.setVisibility(View.GONE);
				
				}	
				// This is stored after the image check above, so that check compares against the
				// previously selected gateway.
				activity.lastGateway = bramka.getName();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

}
