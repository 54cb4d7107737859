package pl.elroza.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter listy kontaktow oznaczonych jako czesto uzywane.
 */
final class FrequentContactAdapter extends ArrayAdapter {
	// okno czesto uzywanych
	final ListaCzeste owner;
	private ArrayList contacts;

	/**
     * Konstruktor obiektu
     * @param frequents Aktywnosc nadrzedna
     * @param context Context aplikacji
     * @param contacts Lista kontaktow
     */
	public FrequentContactAdapter(ListaCzeste frequents, Context context, ArrayList contacts) {
		super(context, R.layout.wiersz_kontakt, contacts);
		this.owner = frequents;
		this.contacts = contacts;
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
			LayoutInflater inflater = (LayoutInflater) this.owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows use wiersz_czeste though the adapter was built with wiersz_kontakt; getView
			// alone decides the layout.
			view = inflater.inflate(R.layout.wiersz_czeste, null);
		}

		FrequentContact contactInfo = (FrequentContact) this.contacts.get(position);

		if (contactInfo != null) {
			ImageView contactPhoto = (ImageView) view.findViewById(R.id.kontakt_czeste_zdjecie);
			TextView contactName   = (TextView)  view.findViewById(R.id.kontakt_czeste_imie);
			TextView contactNumber = (TextView)  view.findViewById(R.id.kontakt_czeste_nr);

			Bitmap contactBmp = contactInfo.loadPhoto(this.owner.getApplication().getContentResolver());
			String name = contactInfo.getName();
			String number = contactInfo.getPhoneNumber();
			String label = contactInfo.getLabel();

			// A label is appended in parentheses, e.g. "601234567 (Home)".
			if (label != null) {
				number = number + " (" + label + ")";
			}

			if (contactBmp != null) {
				contactPhoto.setImageBitmap(contactBmp);
			}
			else {
				contactPhoto.setImageResource(R.drawable.kontakt);
			}

			// A nameless contact shows a placeholder instead of empty text.
			if (name == null) {
				contactName.setText(this.owner.getString(R.string.label_brak_nazwy));
			}
			else {
				contactName.setText(name);
			}

			contactNumber.setText(number);
			
		}
		
		return view;
	}

}
