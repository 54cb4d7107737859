package pl.elroza.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter wiersza na liscie historii.
 */
final class HistoryAdapter extends ArrayAdapter {
	// aktywnosc historii
	final ListaHistoria owner;
	private ArrayList entries;
	
	/**
     * Konstruktor obiektu.
     * @param history Aktywnosc nadrzedna
     * @param context Context aplikacji
     * @param entries Lista wpisow
     */
	public HistoryAdapter(ListaHistoria history, Context context, ArrayList entries) {
		super(context, R.layout.wiersz_historia, entries);
		this.owner = history;
		this.entries = entries;
	}

	/**
     * Tworzy wiersz listy wpisow.
     * @param position Indeks pozycji w liscie
     * @param convertView Widok wiersza listy
     * @param parent Widok nadrzedny
     * @return Utworzony widok wiersza
     */
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.wiersz_historia, null);
		}
		
		HistoryEntry entryInfo = (HistoryEntry) this.entries.get(position);
		
		if (entryInfo != null) {
			ImageView contactPhoto = (ImageView) view.findViewById(R.id.historia_zdjecie);
			
			TextView contactName = (TextView) view.findViewById(R.id.historia_imie);
			TextView entryDate   = (TextView) view.findViewById(R.id.historia_data);
			TextView entryText   = (TextView) view.findViewById(R.id.historia_tresc);
			
			// The history stores a number that contactIds maps to the phone contact id used for
			// the photo lookup.
			String number = entryInfo.getPhoneNumber();
			String contactId = owner.contactIds.getAsString(number);
			Bitmap contactBmp = Kontakty.getContactPhoto(owner.getApplication().getContentResolver(), contactId);
			
			if (contactBmp != null) {
				contactPhoto.setImageBitmap(contactBmp);
			}
			else {
				contactPhoto.setImageResource(R.drawable.kontakt);
			}
			
			// Without a stored name the raw contact id is shown instead.
			if (entryInfo.getContactName() != null) {
				contactName.setText(entryInfo.getContactName());
			}
			else {
				contactName.setText(entryInfo.getPhoneNumber());
			}
			
			entryDate.setText(entryInfo.getDisplayDate());

			// With emoticons on, the text is turned into HTML whose image sources are resource ids
			// resolved by the image getter.
			if (ElroZa.emoticonsEnabled) {
				entryText.setText(Html.fromHtml(ElroZa.convertEmoticonsToImages(entryInfo.getText()), new ActivityImageGetter(owner), null));
			}
			else {
				entryText.setText(entryInfo.getText());
			}
			
			
		}
		
		return view;
	}

}
