/*
 * Lists the logins stored for one gateway, which is named by the "bramka" extra. Tapping a row
 * opens Konto to edit that account, the options menu opens it to add one, and a long press
 * deletes. logins and passwords are parallel lists from two queries, and a row's position indexes
 * both. After a delete or a save reported by Konto, this screen sets result 1 for its caller.
 */
package pl.elroza.free;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Aktywnosc wyswietlajaca konta jednej bramki: dodawanie, edycja i usuwanie.
 */
public class ListaKont extends ListActivity {
    private String gateName;
    private List logins;
    private List passwords;

    /**
     * Laduje konta bramki do listy.
     */
    private void loadAccounts() {
        SmsDatabase database = new SmsDatabase(this);
        // Two separate queries are made. openAccount relies on both returning accounts in the same
        // order, so that index i pairs a login with its password.
        this.logins = database.getAccountValues(this.gateName, "login");
        this.passwords = database.getAccountValues(this.gateName, "haslo");
        database.close();
        // Only logins are shown; passwords stay in memory for the edit form.
        this.setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, this.logins));
    }

    /**
     * Otwiera Konto: requestCode 2 dodaje konto, 0 edytuje wskazane.
     */
    private void openAccount(int requestCode, int position) {
        Intent intent = new Intent(this, Konto.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("bramka", this.gateName);
        // Only an edit passes the login and password, so an add opens an empty form; position is
        // ignored for code 2.
        if (requestCode == 0) {
            intent.putExtra("login", (String) this.logins.get(position));
            intent.putExtra("haslo", (String) this.passwords.get(position));
        }
        // The request code is sent both as an extra, so Konto knows its mode, and as the result
        // request code.
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.lista_kont);
        // The "bramka" extra is required; without extras this line throws.
        this.gateName = getIntent().getExtras().getString("bramka");
        this.setTitle(getString(R.string.label_konto_dla_bramki) + this.gateName);

        this.loadAccounts();
        this.registerForContextMenu(this.getListView());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        this.openAccount(0, position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 2, 0, R.string.label_dodaj_konto).setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu has a single item, so any selection means adding an account.
        this.openAccount(2, -1);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 1, 0, R.string.label_usun);
    }

    /**
     * Usuwa wskazane konto.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        SmsDatabase database = new SmsDatabase(this);
        // The row to delete is found again by gateway and login, so logins within a gateway are
        // expected to be unique.
        database.deleteAccount(database.findAccountId(this.gateName, (String) this.logins.get(position)));
        database.close();
        // The list is reloaded so that positions match the database again before the next click.
        this.loadAccounts();
        // Result code 1 makes the gateway list reload its account counts.
        this.setResult(1);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Konto returns 1 after a successful save. This screen reloads and passes 1 on when it
        // finishes.
        if (resultCode == 1) {
            this.loadAccounts();
            this.setResult(1);
        }
    }
}
