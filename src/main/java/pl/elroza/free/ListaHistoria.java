/*
 * Shows the sent-SMS history in pages of ten, newest first, with menu actions for statistics,
 * export to a text file and clearing. Slow work runs in run() on a thread whose name is the action
 * code. When it ends, run() sends that code to HistoryHandler as an empty message. The thread and
 * the handler share state through fields: loadedPage, currentPage, statsDialogBuilder,
 * exportResult and exportPath are written in run() and read once the message arrives. Next and
 * previous pages are fetched relative to the record ids of the entries on screen, not by offset,
 * so entries must hold the current page when a paging action starts.
 */
package pl.elroza.free;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Historia wyslanych SMS, stronami od najnowszych; statystyki, eksport i czyszczenie z menu. Prace
 * na bazie wykonuja watki nazwane kodem akcji (0 statystyki, 1 eksport, 3 do 6 strony), a ich koniec
 * obsluguje HistoryHandler.
 */
public class ListaHistoria extends ListActivity implements Runnable {
    /** Wpisow na stronie. */
    private static final int PAGE_SIZE = 10;

    /**
     * This is the list the adapter shows. It is cleared and refilled in place, so the adapter
     * stays bound to it.
     */
    final ArrayList entries = new ArrayList();
    HistoryAdapter adapter;
    /**
     * Counted once in onCreate. pageCount and the size of the last page are derived from it.
     */
    int totalCount;
    int currentPage;
    int pageCount;
    /** Numer z historii na identyfikator kontaktu telefonu. */
    final ContentValues contactIds = new ContentValues();
    ProgressDialog progressDialog;
    Thread worker;
    AlertDialog.Builder statsDialogBuilder;
    /**
     * Outcome of export: -1 means the history is empty, 1 means storage is read-only, 2 means a
     * write error, and 0 means success with exportPath set.
     */
    int exportResult;
    String exportPath;

    private HistoryHandler handler;
    /** Strona wczytana przez watek, pokazywana przez updatePager. */
    private ArrayList loadedPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.lista_historia);
        this.handler = new HistoryHandler(this);
        this.adapter = new HistoryAdapter(this, this, this.entries);
        this.setListAdapter(this.adapter);
        this.getListView().setOnItemClickListener(new HistoryClickListener(this));
        findViewById(R.id.historia_pierwsza).setOnClickListener(new FirstPageListener(this));
        findViewById(R.id.historia_poprzednia).setOnClickListener(new PreviousPageListener(this));
        findViewById(R.id.historia_nastepna).setOnClickListener(new NextPageListener(this));
        findViewById(R.id.historia_ostatnia).setOnClickListener(new LastPageListener(this));

        SmsDatabase database = new SmsDatabase(this);
        this.totalCount = database.countHistory();
        database.close();
        // The order matters: paging is set to page 1 first, then the first page is loaded
        // synchronously, and updatePager(false) then only refreshes the label and buttons because
        // entries is already filled.
        resetPaging(this);
        reloadPages(this);
        this.updatePager(false);
    }

    /**
     * Przelicza strony od pierwszej.
     */
    static void resetPaging(ListaHistoria history) {
        history.currentPage = 1;
        // Ceiling division: 25 entries give (25 + 9) / 10 = 3 pages. An empty history gives 0,
        // which max raises to 1, so the label reads "1/1".
        history.pageCount = Math.max(1, (history.totalCount + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * Wczytuje i pokazuje pierwsza strone.
     */
    static void reloadPages(ListaHistoria history) {
        SmsDatabase database = new SmsDatabase(history);
        // These are the same arguments as action 6, which sets page 1, so this fetches the newest
        // page.
        ArrayList page = database.getHistory("-1", false, String.valueOf(PAGE_SIZE));
        database.close();
        // Names are resolved before the entries are swapped in, so the redraw already shows them.
        history.findContacts(page);
        history.entries.clear();
        history.entries.addAll(page);
        history.adapter.notifyDataSetChanged();
    }

    /**
     * Laczy numery wpisow z kontaktami telefonu: nazwa do wpisu, identyfikator do contactIds.
     */
    private void findContacts(ArrayList page) {
        ContentResolver resolver = getContentResolver();
        for (Object o : page) {
            HistoryEntry entry = (HistoryEntry) o;
            String id = Kontakty.findContactId(resolver, entry.getPhoneNumber());
            // A number with no matching contact keeps no name. openDetails then falls back to
            // showing the number.
            if (id != null) {
                this.contactIds.put(entry.getPhoneNumber(), id);
                entry.setContactName(Kontakty.getDisplayName(resolver, id));
            }
        }
    }

    /**
     * Pokazuje strone wczytana przez watek (pageLoaded) i stan stronicowania.
     */
    final void updatePager(boolean pageLoaded) {
        // With false, loadedPage is ignored and only the label and buttons change.
        if (pageLoaded) {
            this.entries.clear();
            this.entries.addAll(this.loadedPage);
            this.adapter.notifyDataSetChanged();
            // Scrolls back to the top, so a new page is not shown at the old scroll offset.
            this.getListView().setSelection(0);
        }
        ((TextView) findViewById(R.id.historia_strona)).setText(this.currentPage + "/" + this.pageCount);
        // First and previous are disabled on page 1, and next and last on the final page. With a
        // single page, all four are disabled.
        findViewById(R.id.historia_pierwsza).setEnabled(this.currentPage > 1);
        findViewById(R.id.historia_poprzednia).setEnabled(this.currentPage > 1);
        findViewById(R.id.historia_nastepna).setEnabled(this.currentPage < this.pageCount);
        findViewById(R.id.historia_ostatnia).setEnabled(this.currentPage < this.pageCount);
    }

    /**
     * Only builds the dialog; the caller shows it. It is made non-cancelable so it stays up until
     * the worker's message arrives.
     */
    final void showProgress(int message) {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(message));
        this.progressDialog.setCancelable(false);
    }

    /**
     * Otwiera szczegoly wpisu.
     */
    final void openDetails(int position) {
        HistoryEntry entry = (HistoryEntry) this.entries.get(position);
        Intent intent = new Intent(this, HistoriaOkno.class);
        // The record id is kept as a string and parsed here, so a non-numeric id would throw
        // NumberFormatException.
        intent.putExtra("id", Integer.parseInt(entry.getRecordId()));
        // Null when the number matched no contact in findContacts.
        intent.putExtra("identyfikator_kontaktu", this.contactIds.getAsString(entry.getPhoneNumber()));
        intent.putExtra("imie", entry.getContactName() != null ? entry.getContactName() : entry.getPhoneNumber());
        intent.putExtra("data", entry.getFullDate());
        intent.putExtra("bramka", entry.getGateway());
        intent.putExtra("tresc", entry.getText());
        // Request code 0; the result comes back through onActivityResult.
        this.startActivityForResult(intent, 0);
    }

    /**
     * Wpis przeslany dalej (103) wraca do ekranu glownego.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only code 103 passes the intent on to this screen's caller and closes the list; any
        // other result leaves the list open.
        if (resultCode == 103) {
            this.setResult(103, intent);
            this.finish();
        }
    }

    public void run() {
        // The action code comes from the thread name: menu ids 0 and 1, or 3 to 6 for the paging
        // actions. A non-numeric name would throw here.
        int action = Integer.parseInt(Thread.currentThread().getName());
        SmsDatabase database = new SmsDatabase(this);
        // Stays null for actions 0 and 1, so loadedPage keeps its old value for those.
        ArrayList page = null;
        switch (action) {
            case 0:
                // Only the builder is stored here; the dialog itself is not shown on this thread.
                this.statsDialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.menu_statystyki)
                        .setMessage(this.statistics(database)).setPositiveButton(R.string.label_ok, null);
                break;
            case 1:
                this.export(database);
                break;
            case 3:
                // Starsze wpisy: przed ostatnim na stronie.
                page = database.getHistory(((HistoryEntry) this.entries.get(this.entries.size() - 1)).getRecordId(), false, String.valueOf(PAGE_SIZE));
                // The page counter changes here, before the new page is shown by updatePager.
                this.currentPage++;
                break;
            case 4:
                // Nowsze wpisy: po pierwszym na stronie.
                page = database.getHistory(((HistoryEntry) this.entries.get(0)).getRecordId(), true, String.valueOf(PAGE_SIZE));
                this.currentPage--;
                break;
            case 5:
                // Ostatnia strona to najstarsze wpisy, ktore zostaja po pelnych stronach.
                page = database.getHistory("0", true, String.valueOf(this.totalCount - (this.pageCount - 1) * PAGE_SIZE));
                this.currentPage = this.pageCount;
                break;
            case 6:
                page = database.getHistory("-1", false, String.valueOf(PAGE_SIZE));
                this.currentPage = 1;
                break;
        }
        // Closed before the contact lookups, which use the content resolver.
        database.close();
        if (page != null) {
            this.findContacts(page);
            // Assigned only once contact names are filled in, so the handler never sees a
            // half-prepared page.
            this.loadedPage = page;
        }
        // The action code travels as the message's what value.
        this.handler.sendEmptyMessage(action);
    }

    /**
     * Tekst statystyk: liczba i dlugosc wiadomosci, bramki, odbiorcy i dni tygodnia.
     */
    private String statistics(SmsDatabase database) {
        int count = database.countHistory();
        int length = database.getTotalContentLength();
        StringBuilder sb = new StringBuilder();
        // The average uses integer division and is guarded against zero: 3 messages with 500
        // characters give 166, and an empty history gives 0.
        sb.append(getString(R.string.stat_wiadomosci, count, length, count > 0 ? length / count : 0));
        sb.append(getString(R.string.stat_bramki));
        for (Object row : database.getTopGateways()) {
            // Each row's ';' is turned into ': ' for display.
            sb.append(((String) row).replace(";", ": ")).append('\n');
        }
        sb.append(getString(R.string.stat_odbiorcy));
        ContentResolver resolver = getContentResolver();
        for (Object row : database.getTopPhones()) {
            // Rows have the form NUMBER;COUNT, as in the frequent list. The number is shown with
            // its contact name when one is found.
            String[] parts = ((String) row).split(";");
            String name = Kontakty.findNameByNumber(resolver, parts[0]);
            sb.append(name != null ? name + " (" + parts[0] + ")" : parts[0]).append(": ").append(parts[1]).append('\n');
        }
        sb.append(getString(R.string.stat_dni));
        int[] days = database.getWeekdayCounts();
        // Index 0 is Sunday. days[i] is labelled names[i], so getWeekdayCounts must return
        // Sunday-first counts with at most seven entries.
        int[] names = { R.string.historia_niedziela, R.string.historia_poniedzialek, R.string.historia_wtorek,
                R.string.historia_sroda, R.string.historia_czwartek, R.string.historia_piatek, R.string.historia_sobota };
        for (int i = 0; i < days.length; i++) {
            sb.append(getString(names[i])).append(": ").append(days[i]).append('\n');
        }
        // trim drops the trailing newline left by the last row.
        return sb.toString().trim();
    }

    /**
     * Zapisuje cala historie do pliku tekstowego w pamieci zewnetrznej; wynik w exportResult.
     */
    private void export(SmsDatabase database) {
        int count = database.countHistory();
        // An empty history returns before any file is created.
        if (count == 0) {
            this.exportResult = -1;
            return;
        }
        String state = Environment.getExternalStorageState();
        // Only the read-only state is refused here. Other unavailable states reach the write and
        // end as an IOException, with result 2.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            this.exportResult = 1;
            return;
        }
        // The file name is fixed, so each export overwrites the previous file.
        File file = new File(Environment.getExternalStorageDirectory(), "elroza_historia.txt");
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // A limit equal to the count fetches the whole history in one query, in the same order
            // as the first page.
            for (Object o : database.getHistory("-1", false, String.valueOf(count))) {
                HistoryEntry entry = (HistoryEntry) o;
                // Each record is written as a line of date, gateway and number separated by tabs,
                // then the text, then a blank line.
                out.write(entry.getFullDate() + "\t" + entry.getGateway() + "\t" + entry.getPhoneNumber() + "\n" + entry.getText() + "\n\n");
            }
            out.close();
            // The path is set only after the writer has closed without error.
            this.exportPath = file.getAbsolutePath();
            this.exportResult = 0;
        } catch (IOException e) {
            this.exportResult = 2;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0, 1 and 2 are the codes that onOptionsItemSelected and run() switch on.
        menu.add(0, 0, 0, R.string.menu_statystyki).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 1, 0, R.string.menu_eksport).setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, 2, 0, R.string.menu_wyczysc).setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    /**
     * Statystyki (0) i eksport (1) ida do watku; czyszczenie (2) po potwierdzeniu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing runs on the UI thread after confirmation, in ClearHistoryListener; it starts no
        // worker.
        if (item.getItemId() == 2) {
            new AlertDialog.Builder(this).setMessage(R.string.dialog_wyczysc)
                    .setPositiveButton(R.string.label_tak, new ClearHistoryListener(this))
                    .setNegativeButton(R.string.label_nie, null).show();
        } else {
            this.showProgress(R.string.dialog_historia);
            this.progressDialog.show();
            // Only ids 0 and 1 reach this point, becoming thread names that run() parses as
            // statistics or export.
            this.worker = new Thread(this, String.valueOf(item.getItemId()));
            this.worker.start();
        }
        return true;
    }
}
