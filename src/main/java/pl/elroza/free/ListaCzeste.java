/*
 * Builds the list of most-used numbers from the database's top-phone rows, looking up a contact
 * id, name and label for each through Kontakty. The list is filled once in onCreate and shared by
 * the adapter and selectNumber, so a row's position indexes it directly. Tapping a row hands that
 * number back through Kontakty.pickNumber.
 */
package pl.elroza.free;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Zakladka numerow najczesciej uzywanych w historii.
 */
public class ListaCzeste extends ListActivity {
    /**
     * Holds FrequentContact objects in the same order as the getTopPhones rows.
     */
    private final ArrayList contacts = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views created afterwards use it.
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        SmsDatabase database = new SmsDatabase(this);
        ArrayList top = database.getTopPhones();
        // The database is closed before the contact lookups, which go through the content resolver
        // and not through it.
        database.close();

        ContentResolver resolver = getContentResolver();
        for (Object row : top) {
            // Rows are NUMBER;COUNT.
            FrequentContact contact = new FrequentContact();
            // Only the number part is kept: "600100200;7" gives "600100200", and the count is
            // dropped.
            contact.setNumber(((String) row).split(";")[0]);
            String id = Kontakty.findContactId(resolver, contact.getPhoneNumber());
            contact.setContactId(id);
            contact.setName(Kontakty.getDisplayName(resolver, id));
            contact.setLabel(Kontakty.getLabelForNumber(resolver, id, contact.getPhoneNumber()));
            this.contacts.add(contact);
        }

        this.setListAdapter(new FrequentContactAdapter(this, this, this.contacts));
        this.getListView().setOnItemClickListener(new FrequentClickListener(this));
    }

    /**
     * Zwraca numer wskazanego kontaktu do ekranu glownego.
     */
    final void selectNumber(int position) {
        // The position indexes the same list the adapter shows, so it picks the tapped row's
        // number.
        Kontakty.pickNumber(this, ((FrequentContact) this.contacts.get(position)).getPhoneNumber());
    }
}
