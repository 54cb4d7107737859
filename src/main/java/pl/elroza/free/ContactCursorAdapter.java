/*
 * Supplies rows for a contact picker from a cursor over phone entries. newView builds each row as
 * a horizontal layout with a photo icon and a vertical pair of name and number texts, and bindView
 * refills that same structure by child position when a row is reused. convertToString turns the
 * chosen row into a normalized number, and runQueryOnBackgroundThread filters phones by the digits
 * typed.
 */
package pl.elroza.free;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter kursora rozszerzajacy standardowy, dostarczajacy widoki.
 */
public final class ContactCursorAdapter extends CursorAdapter implements Filterable {
	// resolver aKontentu
	private ContentResolver contentResolver;

	/**
     * Konstruktor adaptera
     * @param context Aktywnosc nadrzedna
     * @param c Kursor
     */
	public ContactCursorAdapter(Context context, Cursor c) {
		super(context, c);
		this.contentResolver = context.getContentResolver();
	}
	
	/**
     * Widok tworzony wczesniej zasileny jest danymi.
     * @param view Widok ze strukturami
     * @param context Aktywnosc nadrzedna
     * @param cursor Kursor
     */
	public final void bindView(View view, Context context, Cursor cursor) {
		// Column positions are looked up by name on every bind; if any is -1 the row view is left
		// unchanged.
		int nameIndex = cursor.getColumnIndex(Kontakty.displayNameColumn);
		int numberIndex = cursor.getColumnIndex(Kontakty.numberColumn);
		int idIndex = cursor.getColumnIndex(Kontakty.contactIdColumn);

		if (nameIndex != -1 && numberIndex != -1 && idIndex != -1) {
			String name = cursor.getString(nameIndex);
			String number = cursor.getString(numberIndex);
			String id = cursor.getString(idIndex);
			Drawable drawable = null;
			Bitmap contactBmp = Kontakty.getContactPhoto(this.contentResolver, id);
			
			// Without a stored photo the default contact drawable is set, which also replaces a
			// photo left over from a recycled row.
			if (contactBmp == null) {
				// The casts rely on the layout built in newView: child 0 of the row is the
				// ImageView and child 1 the vertical layout with the name at 0 and the number at
				// 1; any other row layout throws ClassCastException here.
				ImageView icon = (ImageView) ((LinearLayout) view).getChildAt(0);
				icon.setImageResource(R.drawable.kontakt);
			}
			else {
				drawable = new BitmapDrawable(contactBmp);
				ImageView icon = (ImageView) ((LinearLayout) view).getChildAt(0);
				icon.setImageDrawable(drawable.getCurrent());
			}
			
			LinearLayout subLayout = (LinearLayout) ((LinearLayout) view).getChildAt(1);
			TextView nameView = (TextView) subLayout.getChildAt(0);
			nameView.setText(name);
			TextView numberView = (TextView) subLayout.getChildAt(1);
			numberView.setText(number);
		}
	}

	/**
     * Zwraca przetworzony numer telefonu z biezacego wiersza kursora.
     * @param c Kursor
     * @return Tekst do formatowania
     */
	public final CharSequence convertToString(Cursor c) {
		// Starts as an empty string so a cursor with neither number column still passes a non-null
		// value to normalizeNumber.
		String number = "";
		int numberIndex = c.getColumnIndex(Kontakty.numberColumn);
		
		// Falls back to a column literally named number when the Kontakty column is absent, so a
		// cursor using that name still yields its number.
		if (numberIndex == -1) {
			numberIndex = c.getColumnIndex("number");
		}
		
		if (numberIndex != -1) {
			number = c.getString(numberIndex);
		}
			
		return ElroZa.phoneHelper.normalizeNumber(number);
	}

	/**
     * Tworzy widok wiersza.
     * @param context Aktywnosc nadrzedna
     * @param cursor Kursor
     * @param parent Widok nadrzedny
     * @return Tworzony widok
     */
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout finalView = new LinearLayout(context);
		finalView.setPadding(5, 5, 5, 5);
		LayoutInflater li = LayoutInflater.from(context);
		TextView nameView = (TextView) li.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		TextView numberView = (TextView) li.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		finalView.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout subLayout = new LinearLayout(context);
		subLayout.setOrientation(LinearLayout.VERTICAL);
		subLayout.setPadding(0, 0, 0, 5);
		ImageView icon = new ImageView(context);
		
		// Converts 40 dp to pixels: at density 1.5 the icon is capped at 60 by 60 px, at density
		// 1.0 at 40 by 40.
		float scale = context.getResources().getDisplayMetrics().density;
	    int dpheight = (int) (40.0F * scale);
	    int dpwidth = (int) (40.0F * scale);
	    
		icon.setMaxHeight(dpheight);
		icon.setMaxWidth(dpwidth);
		
		int nameIndex = cursor.getColumnIndex(Kontakty.displayNameColumn);
		int numberIndex = cursor.getColumnIndex(Kontakty.numberColumn);
		int idIndex = cursor.getColumnIndex(Kontakty.contactIdColumn);
		
		// With any column missing, the outer layout is returned without children; bindView skips
		// the same cursor because its own column check fails the same way.
		if (nameIndex != -1 && numberIndex != -1 && idIndex != -1) {
			String name = cursor.getString(nameIndex);
			String number = cursor.getString(numberIndex);
			String id = cursor.getString(idIndex);
			
			nameView.setText(name);
			numberView.setText(number);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
			numberView.setTextSize(14.0F);
			numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
			numberView.setTextColor(Color.GRAY);
			
			Drawable drawable = null;
			Bitmap contactBmp = Kontakty.getContactPhoto(this.contentResolver, id);
			
			if (contactBmp == null) {
				icon.setImageResource(R.drawable.kontakt);
			}
			else {
				drawable = new BitmapDrawable(contactBmp);
				icon.setImageDrawable(drawable.getCurrent());
			}
			
			// Adjusting view bounds lets the max width and height above take effect while keeping
			// the photo's aspect ratio.
			icon.setAdjustViewBounds(true);
			// The order of these adds fixes the child indices that bindView reads back.
			subLayout.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			subLayout.addView(numberView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			finalView.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			finalView.addView(subLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		return finalView;
	}

	/**
     * Implementuje zapytanie na podstawie wzorca.
     * @param constraint Wzorzec
     * @return Kursor
     */
	public final Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A provider set through setFilterQueryProvider replaces the whole query below.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		
		StringBuilder buffer = null;
		String[] args = null;
		
		if (constraint != null) {
			buffer = new StringBuilder();
			// Strips dashes, spaces and parentheses from the stored number before matching:
			// constraint 123 becomes the GLOB argument *123* and matches a stored (12) 345-678,
			// which compares as 12345678.
			buffer.append("REPLACE(REPLACE(REPLACE(REPLACE(" + Kontakty.numberColumn + ",'-',''),' ',''),'(',''),')','')");
			buffer.append(" GLOB ?");
			args = new String[] { "*" + constraint.toString() + "*" };
		}

		// A null constraint leaves selection and arguments null, so every row of
		// Kontakty.phonesUri is returned; otherwise the pattern travels as a bound argument, not
		// inside the SQL text.
		return this.contentResolver.query(Kontakty.phonesUri, null, buffer == null ? null : buffer.toString(), args, null);
	}

} // koniec klasy ContactCursorAdapter
