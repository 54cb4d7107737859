/*
 * Lists phone contacts that have numbers, sorted by display name, through a cursor adapter that
 * maps the name and number columns to the row views. Tapping a row returns the number through
 * Kontakty.pickNumber.
 */
package pl.elroza.free;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Zakladka kontaktow telefonu, ktore maja numery.
 */
public class ListaKontakty extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        Cursor phones = getContentResolver().query(Kontakty.phonesUri, null, null, null, Kontakty.displayNameColumn);
        this.setListAdapter(new SimpleCursorAdapter(this, R.layout.wiersz_kontakt, phones,
                new String[]{Kontakty.displayNameColumn, Kontakty.numberColumn}, new int[]{R.id.kontakt_imie, R.id.kontakt_nr}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // For a cursor adapter, getItem returns the cursor moved to that row, so the number is
        // read from the current position.
        Cursor phone = (Cursor) this.getListAdapter().getItem(position);
        Kontakty.pickNumber(this, phone.getString(phone.getColumnIndex(Kontakty.numberColumn)));
    }
}
