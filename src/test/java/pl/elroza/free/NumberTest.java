/*
 * Tests how a recipient number gets into the main screen and what the screen shows for it. Numbers
 * come in by typing, from the contacts and frequent-recipients picker, and through autocomplete.
 * Once entered, a number is formatted and shows its contact's name. Its operator is looked up
 * through a test server and kept in the database, so a later lookup works with the server stopped.
 * The remaining checks cover number formatting, text simplification, phone labels and
 * frequent-contact numbers directly.
 */
package pl.elroza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NumberTest {
    private ElroZa activity;

    private AutoCompleteTextView number() {
        return (AutoCompleteTextView) activity.findViewById(R.id.nr_tel);
    }

    /** Types the number and leaves the field, as the user does. */
    private void enter(String text) {
        // Leaving the field is what makes the screen format the number and look it up. Idling then
        // runs the work that focus change posted.
        number().requestFocus();
        number().setText(text);
        activity.findViewById(R.id.tresc).requestFocus();
        ShadowLooper.idleMainLooper();
    }

    private int logoColor() {
        ImageView logo = (ImageView) activity.findViewById(R.id.logo_operatora);
        // The logo appears only after the lookup. The pixel at 16, 16 of its bitmap tells which
        // logo is shown.
        TestApp.await(() -> logo.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_identyfikacja).getVisibility());
        return ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(16, 16);
    }

    @Test
    public void typedNumberShowsItsContactAndOperatorFromTheLookupThenFromTheCache() throws Exception {
        TestApp.startServer();
        activity = TestApp.launch();
        TestApp.addContact("Anna Nowak", "+48 501-200-300");
        enter("+48 501 200 300");
        assertEquals("501200300", number().getText().toString());
        assertEquals("Anna Nowak", ((TextView) activity.findViewById(R.id.label_nr)).getText().toString());
        // "+48 501 200 300" is reduced to 501200300 and still matches the contact stored as "+48
        // 501-200-300".
        assertEquals(0xffff7900, logoColor());
        SmsDatabase database = new SmsDatabase(activity);
        // The lookup result is kept per number in the database.
        assertEquals("Orange", database.getOperator("501200300"));
        database.close();

        // With the server stopped, the same number still gets its logo from the stored operator.
        // The finally block starts the server again whatever the outcome.
        TestApp.stopServer();
        try {
            enter("501200300");
            assertEquals(0xffff7900, logoColor());
            // A number the lookup does not know shows no logo.
            enter("221234567");
            // Waiting is on the progress spinner, since for an unknown number the logo never
            // becomes visible.
            TestApp.await(() -> activity.findViewById(R.id.progress_identyfikacja).getVisibility() == View.GONE);
            assertEquals(View.GONE, activity.findViewById(R.id.logo_operatora).getVisibility());
            assertEquals("Numer odbiorcy", ((TextView) activity.findViewById(R.id.label_nr)).getText().toString());
        } finally {
            TestApp.startServer();
        }
    }

    /**
     * Opens the picker from the contacts button and clicks a row of one of its tabs. The host runs no
     * tab content, so the tab's list runs on its own and hands its result back as the picker would.
     */
    private void pick(Class<? extends Activity> tab, int row) {
        activity.findViewById(R.id.przycisk_kontakty).performClick();
        ShadowActivity shadow = shadowOf(activity);
        TestApp.await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Kontakty.class.getName(), intent.getComponent().getClassName());
        // The picker host is built from the recorded intent, and the tab's list is built on its
        // own.
        Robolectric.buildActivity(Kontakty.class, intent).setup();
        Activity list = Robolectric.buildActivity(tab).setup().get();
        ListView view = list.findViewById(android.R.id.list);
        view.performItemClick(null, row, row);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The tab's result is delivered to the main screen under the picker's intent, as the
        // picker would return it.
        shadow.receiveResult(intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void contactPickedFromThePickerFillsTheNumber() {
        activity = TestApp.launch();
        TestApp.addContact("Jan Kowalski", "600 100 200");
        TestApp.addContact("Anna Nowak", "501-200-300");
        // Row 0 gives Anna Nowak although she was added second, and her "501-200-300" fills in as
        // 501200300.
        pick(ListaKontakty.class, 0);
        assertEquals("501200300", number().getText().toString());
        assertEquals("Anna Nowak", ((TextView) activity.findViewById(R.id.label_nr)).getText().toString());
    }

    @Test
    public void frequentNumberPickedFromThePickerFillsTheNumber() {
        activity = TestApp.launch();
        TestApp.addContact("Jan Kowalski", "600 100 200");
        SmsDatabase database = new SmsDatabase(activity);
        // Three messages to 48600100200 against one to 48501200300 put the former in row 0. It is
        // filled without its 48 and named from the contact.
        database.addHistory("48501200300", "Plus", "2026-12-01 10:00:00", "a");
        for (int i = 0; i < 3; i++) database.addHistory("48600100200", "Plus", "2026-12-01 10:00:00", "b");
        database.close();
        pick(ListaCzeste.class, 0);
        assertEquals("600100200", number().getText().toString());
        assertEquals("Jan Kowalski", ((TextView) activity.findViewById(R.id.label_nr)).getText().toString());
    }

    @Test
    public void autocompleteNarrowsContactsByTypedDigits() {
        activity = TestApp.launch();
        TestApp.addContact("Jan Kowalski", "600 100 200");
        TestApp.addContact("Anna Nowak", "(50) 120-0300");
        ContactCursorAdapter adapter = (ContactCursorAdapter) number().getAdapter();
        // Matching uses the number's digits only. "0120" occurs in 501200300, from "(50)
        // 120-0300", but not in 600100200, giving 1 match. "00" occurs in both, giving 2.
        // Filtering runs asynchronously, hence the waits.
        adapter.getFilter().filter("0120");
        TestApp.await(() -> adapter.getCount() == 1);
        adapter.getCursor().moveToFirst();
        assertEquals("501200300", adapter.convertToString(adapter.getCursor()).toString());
        adapter.getFilter().filter("00");
        TestApp.await(() -> adapter.getCount() == 2);
    }

    @Test
    public void numbersAndLabelsFollowTheirRules() {
        activity = TestApp.launch();
        // The +48 prefix is dropped, while a foreign number keeps its country code 44.
        assertEquals("600100200", ElroZa.textHelper.formatNumber("+48 600-100-200"));
        assertEquals("4420123456", ElroZa.textHelper.formatNumber("+44 20 123 456"));
        // simplify drops the Polish diacritics: ą becomes a, ż z, ó o, ł l and ć c.
        assertEquals("wygrana zolc", TextHelper.simplify("wygraną żółć"));

        String id = TestApp.addContact("Jan Kowalski", "600 100 200");
        ContentValues custom = new ContentValues();
        // A phone data row: data1 is the number, data2 the type (0 is the custom type of the
        // contacts Phone kind), and data3 the custom label.
        custom.put("contact_id", id);
        custom.put("data1", "+48 601 000 000");
        custom.put("data2", 0);
        custom.put("data3", "Działka");
        TestApp.contacts.insert(Uri.parse("content://com.android.contacts/data/phones"), custom);
        // The label is found from the contact id and the formatted number. The first number gives
        // "Komórka" and the custom one its own label.
        assertEquals("Komórka", Kontakty.getLabelForNumber(activity.getContentResolver(), id, "600100200"));
        assertEquals("Działka", Kontakty.getLabelForNumber(activity.getContentResolver(), id, "601000000"));
        // A null label with type 13 gives null.
        assertNull(Kontakty.getPhoneLabel(activity.getContentResolver(), null, 13));

        FrequentContact contact = new FrequentContact();
        contact.setNumber("48600100200");
        // An 11-digit number starting with 48 loses the prefix, while a 10-digit one is kept
        // whole.
        assertEquals("600100200", contact.getPhoneNumber());
        contact.setNumber("4860010020");
        assertEquals("4860010020", contact.getPhoneNumber());
    }
}
