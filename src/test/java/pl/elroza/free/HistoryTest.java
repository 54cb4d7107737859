/*
 * Tests the sent-SMS history screen against a database filled before each test with 23 known
 * entries. The list is opened the way the app opens it, from a menu of the main screen. Results
 * then pass along the same chain the app uses: details window, then history, then main screen.
 * Paging, row dates, statistics and export run behind a progress dialog or a toast, so the tests
 * wait for those before reading the screen. Expected values are not hard-coded where they depend
 * on the entries. They are rebuilt from the same id rules the setup uses, so a change to those
 * rules must be made in both places.
 */
package pl.elroza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The history of sent SMS: paging, details and forwarding, statistics, export and clearing. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * STORED is the form written to the database. FULL is the form the details window and the
     * export show. Both keep whole seconds only.
     */
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final String KOWALSKI = "600100200";
    private static final String OTHER = "700200300";

    private ElroZa main;
    /**
     * Kept by openHistory so the forwarding test can hand the history's result back to the main
     * screen under the intent it started.
     */
    private Intent historyStart;
    /** Stored dates by id - 1: 1..20 in a week of 2024, 21 two weeks ago, 22 yesterday, 23 now. */
    private final List<LocalDateTime> dates = new ArrayList<>();

    /**
     * Entry i goes to KOWALSKI when i is odd (12 entries) and to OTHER when even (11). It uses
     * "Orange" when i is a multiple of 3 (7 entries) and "Plus" otherwise (16). The tests address
     * the i-th added entry as id i.
     */
    @Before
    public void fillHistory() {
        main = TestApp.launch();
        TestApp.addContact("Jan Kowalski", KOWALSKI);
        // Nanoseconds are dropped because STORED keeps whole seconds, so a date read back from the
        // database equals the one kept in dates.
        LocalDateTime now = LocalDateTime.now().withNano(0);
        SmsDatabase database = new SmsDatabase(main);
        for (int i = 1; i <= 23; i++) {
            // Day 4 + i % 7 spreads the first 20 entries over 4 to 10 March 2024, and minute i
            // keeps them in id order. For example, i = 7 gives 4 March 10:07 and i = 8 gives 5
            // March 10:08.
            LocalDateTime date = i <= 20 ? LocalDateTime.of(2024, 3, 4 + i % 7, 10, i)
                    : i == 21 ? now.minusDays(14) : i == 22 ? now.minusDays(1) : now;
            dates.add(date);
            database.addHistory(i % 2 == 1 ? KOWALSKI : OTHER, i % 3 == 0 ? "Orange" : "Plus", date.format(STORED), "SMS nr " + i);
        }
        database.close();
    }

    /** Opens the history from ElroZa's menu (item 3), as the app starts it. */
    private ListaHistoria openHistory() {
        // Menu item 3 starts the history for a result with request code 3. Robolectric only
        // records that start, so the activity is built here from the recorded intent.
        shadowOf(main).clickMenuItem(3);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        historyStart = started.intent;
        return Robolectric.buildActivity(ListaHistoria.class, started.intent).setup().get();
    }

    private static String page(ListaHistoria history) {
        return ((TextView) history.findViewById(R.id.historia_strona)).getText().toString();
    }

    private static List<String> texts(ListaHistoria history) {
        List<String> texts = new ArrayList<>();
        for (Object entry : history.entries) {
            texts.add(((HistoryEntry) entry).getText());
        }
        return texts;
    }

    /**
     * Descending and inclusive: range(23, 14) gives the ten texts from "SMS nr 23" down to "SMS nr
     * 14", the order one page shows newest first.
     */
    private static List<String> range(int from, int to) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i >= to; i--) {
            texts.add("SMS nr " + i);
        }
        return texts;
    }

    private static void click(ListaHistoria history, int button, String expectedPage) {
        history.findViewById(button).performClick();
        // A page loads behind the progress dialog. Waiting for both the new page label and the
        // closed dialog keeps the check from reading the previous page's entries.
        TestApp.await(() -> page(history).equals(expectedPage) && !history.progressDialog.isShowing());
    }

    private static boolean enabled(ListaHistoria history, int button) {
        return history.findViewById(button).isEnabled();
    }

    @Test
    public void newestPageFirstThenLastPageAndBack() {
        ListaHistoria history = openHistory();
        // 23 entries at ten per page make three pages: 23 to 14, 13 to 4 and 3 to 1. On the first
        // page the first and previous buttons are disabled.
        assertEquals("1/3", page(history));
        assertEquals(range(23, 14), texts(history));
        assertFalse(enabled(history, R.id.historia_pierwsza) || enabled(history, R.id.historia_poprzednia));
        assertTrue(enabled(history, R.id.historia_nastepna) && enabled(history, R.id.historia_ostatnia));

        click(history, R.id.historia_ostatnia, "3/3");
        assertEquals(range(3, 1), texts(history));
        assertFalse(enabled(history, R.id.historia_nastepna) || enabled(history, R.id.historia_ostatnia));
        assertTrue(enabled(history, R.id.historia_pierwsza) && enabled(history, R.id.historia_poprzednia));

        click(history, R.id.historia_poprzednia, "2/3");
        assertEquals(range(13, 4), texts(history));
        click(history, R.id.historia_nastepna, "3/3");
        assertEquals(range(3, 1), texts(history));
        click(history, R.id.historia_pierwsza, "1/3");
        assertEquals(range(23, 14), texts(history));
    }

    @Test
    public void pageBoundaries() {
        SmsDatabase database = new SmsDatabase(main);
        for (int id = 21; id <= 23; id++) {
            database.deleteHistory(String.valueOf(id));
        }
        database.close();
        // 20 entries make two full pages: the last holds the 10 oldest.
        ListaHistoria history = openHistory();
        assertEquals("1/2", page(history));
        // The last page must be 2/2 with the ten oldest entries, not an empty third page.
        click(history, R.id.historia_ostatnia, "2/2");
        assertEquals(range(10, 1), texts(history));
        assertFalse(enabled(history, R.id.historia_nastepna) || enabled(history, R.id.historia_ostatnia));
    }

    @Test
    public void rowsShowNamesAndFriendlyDates() {
        ListaHistoria history = openHistory();
        // Row 0 is entry 23, stored as now, and shows its time only.
        assertEquals(dates.get(22).format(DateTimeFormatter.ofPattern("HH:mm:ss")), rowText(history, 0, R.id.historia_data));
        // Days are compared within a year: on 1 January yesterday shows as a full date.
        LocalDateTime yesterday = dates.get(21);
        assertEquals(yesterday.getYear() == dates.get(22).getYear() ? "Wczoraj"
                : yesterday.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), rowText(history, 1, R.id.historia_data));
        // Row 2 is entry 21, two weeks old, and shows its date without a time.
        assertEquals(dates.get(20).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), rowText(history, 2, R.id.historia_data));
        // A number of a contact shows the contact's name, another number itself.
        assertEquals("Jan Kowalski", rowText(history, 2, R.id.historia_imie));
        // Row 1 is entry 22; the even id sends it to OTHER, which has no contact.
        assertEquals(OTHER, rowText(history, 1, R.id.historia_imie));
    }

    /** A field of the row the history's adapter makes for the position. */
    private static String rowText(ListaHistoria history, int position, int field) {
        // A null convertView makes the adapter build a fresh row for that position.
        View row = history.adapter.getView(position, null, history.getListView());
        return ((TextView) row.findViewById(field)).getText().toString();
    }

    @Test
    public void detailsThenForwardFillsTheMainForm() {
        ListaHistoria history = openHistory();
        // Position 2 is entry 21: the odd id gives Kowalski, the multiple of 3 gives Orange, and
        // its date is two weeks back.
        history.getListView().performItemClick(null, 2, 2);
        IntentForResult details = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(0, details.requestCode);
        HistoriaOkno window = Robolectric.buildActivity(HistoriaOkno.class, details.intent).setup().get();
        assertEquals("Jan Kowalski", text(window, R.id.historia_do_dane));
        assertEquals("Orange", text(window, R.id.historia_bramka_dane));
        assertEquals(dates.get(20).format(FULL), text(window, R.id.historia_data_dane));
        assertEquals("SMS nr 21", text(window, R.id.historia_pole_tresc));

        // Forwarding closes the details window with result code 103 and the entry's id as the "id"
        // extra.
        window.findViewById(R.id.historia_przeslij_dalej).performClick();
        assertTrue(window.isFinishing());
        assertEquals(103, shadowOf(window).getResultCode());
        assertEquals(21, shadowOf(window).getResultIntent().getIntExtra("id", 0));

        // Results between these separately built activities are delivered by hand. The history
        // passes code 103 on and finishes itself.
        shadowOf(history).receiveResult(details.intent, 103, shadowOf(window).getResultIntent());
        assertTrue(history.isFinishing());
        assertEquals(103, shadowOf(history).getResultCode());

        // The main screen receives the result under the intent it used to open the history, and
        // fills its number and text fields from entry 21.
        shadowOf(main).receiveResult(historyStart, 103, shadowOf(history).getResultIntent());
        assertEquals(KOWALSKI, text(main, R.id.nr_tel));
        assertEquals("SMS nr 21", text(main, R.id.tresc));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statistics() {
        ListaHistoria history = openHistory();
        shadowOf(history).clickMenuItem(0);
        TestApp.await(() -> !history.progressDialog.isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Texts 1 to 9 are 8 characters and texts 10 to 23 are 9, so the total is 72 + 126 = 198.
        // The average is 198 / 23 = 8 by integer division.
        int length = 0;
        int[] days = new int[7];
        for (int i = 1; i <= 23; i++) {
            length += ("SMS nr " + i).length();
            // getValue() runs from 1 for Monday to 7 for Sunday. % 7 turns Sunday into 0, matching
            // the names array, which starts with Niedziela.
            days[dates.get(i - 1).getDayOfWeek().getValue() % 7]++;
        }
        String[] names = { "Niedziela", "Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota" };
        // Recipients with a contact show the name and number, others the number alone. The 16/7
        // and 12/11 splits follow from the id rules in fillHistory.
        StringBuilder expected = new StringBuilder("Wysłane wiadomości: 23\nZnaków łącznie: " + length
                + "\nŚrednio znaków: " + length / 23 + "\n\nBramki:\nPlus: 16\nOrange: 7\n\nOdbiorcy:\n"
                + "Jan Kowalski (600100200): 12\n700200300: 11\n\nDni tygodnia:\n");
        for (int i = 0; i < 7; i++) {
            // The last weekday line has no trailing newline.
            expected.append(names[i]).append(": ").append(days[i]).append(i < 6 ? "\n" : "");
        }
        assertEquals(expected.toString(), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void exportWritesEveryEntryNewestFirst() throws Exception {
        // Export writes to external storage, so it is mounted writable first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListaHistoria history = openHistory();
        shadowOf(history).clickMenuItem(1);
        // The toast comes only once the export has finished, so the file is read after it.
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        File file = new File(Environment.getExternalStorageDirectory(), "elroza_historia.txt");
        assertEquals("Zapisano: " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(file.getAbsolutePath(), history.exportPath);
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        StringBuilder expected = new StringBuilder();
        for (int i = 23; i >= 1; i--) {
            // Each entry is written as its full date, gateway and stored number separated by tabs,
            // then its text, then a blank line. The stored number appears even for a contact, and
            // entries run newest first from 23.
            expected.append(dates.get(i - 1).format(FULL)).append('\t')
                    .append(i % 3 == 0 ? "Orange" : "Plus").append('\t').append(i % 2 == 1 ? KOWALSKI : OTHER)
                    .append("\nSMS nr ").append(i).append("\n\n");
        }
        assertEquals(expected.toString(), content);
    }

    @Test
    public void exportRefusedOnReadOnlyStorageOrEmptyHistory() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        ListaHistoria history = openHistory();
        shadowOf(history).clickMenuItem(1);
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A read-only medium gives exportResult 1, a toast, and no file.
        assertEquals(1, history.exportResult);
        assertEquals("Pamięć zewnętrzna jest tylko do odczytu", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "elroza_historia.txt").exists());

        // The toast is reset so the next wait ends on a new toast rather than the old one.
        ShadowToast.reset();
        SmsDatabase database = new SmsDatabase(main);
        // The history is cleared in the database directly while storage stays read-only. The
        // expected message shows the empty history is reported ahead of the storage state.
        database.clearHistory();
        database.close();
        shadowOf(history).clickMenuItem(1);
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Historia jest pusta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingAfterConfirmation() {
        ListaHistoria history = openHistory();
        shadowOf(history).clickMenuItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usunąć całą historię?", shadowOf(confirm).getMessage().toString());
        // Cancelling the confirmation leaves the database and the first page untouched.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so work posted by the button click runs before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("1/3", page(history));
        assertEquals(range(23, 14), texts(history));

        shadowOf(history).clickMenuItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SmsDatabase database = new SmsDatabase(main);
        assertEquals(0, database.countHistory());
        database.close();
        assertTrue(history.entries.isEmpty());
        assertEquals(0, history.getListAdapter().getCount());
        // An empty history shows page 1/1, not 1/0, with next and last disabled.
        assertEquals("1/1", page(history));
        assertFalse(enabled(history, R.id.historia_nastepna) || enabled(history, R.id.historia_ostatnia));
    }
}
