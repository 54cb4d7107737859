package pl.elroza.free;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter bramek wykorzystywany do wyswietlania listy.
 */
final class GatewayListAdapter extends ArrayAdapter {
	// aktywnosc bramek
	final ListaBramek owner;
	private ArrayList gateways;
	
	/**
     * Konstruktor obiektu
     * @param owner Aktywnosc nadrzedna
     * @param context Context aplikacji
     * @param gateways Lista bramek
     */
	public GatewayListAdapter(ListaBramek owner, Context context, ArrayList gateways) {
		super(context, R.layout.wiersz_bramka, gateways);
		this.owner = owner;
		this.gateways = gateways;
	}
	
	/**
     * Tworczy widok wiersza listy
     * @param position Indeks wiersza
     * @param convertView Widok do zwrocenia
     * @param parent Widok nadrzedny
     * @return Utworzony i zasilony danymi widok
     */
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			// Rows are inflated only when no recycled view is supplied.
			LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.wiersz_bramka, null);
		}
		
		Gateway info = (Gateway) this.gateways.get(position);
		
		if (info != null) {
			ImageView gateIcon = (ImageView) view.findViewById(R.id.ikona);
			TextView gateName = (TextView) view.findViewById(R.id.nazwa_bramki);
			TextView gateLogins = (TextView) view.findViewById(R.id.ilosc_kont);
			
			if (gateName != null) {
				gateName.setText(info.getName());
			}
			
			if (gateLogins != null) {
				// Label text followed by the account count of the gateway.
				gateLogins.setText(owner.getString(R.string.label_ilosc_kont) + info.countLogins());
			}
			
			if (gateIcon != null) {
				gateIcon.setImageResource(info.getLogo());
			}
		}
		
		return view;
	}
	
}
