/*
 * Robolectric tests drive the real screens: ElroZa's menu, the gateway list, the account list and
 * the Konto form. They check results both on screen and in SmsDatabase. Robolectric does not chain
 * activities, so each screen is built from the intent its parent started, and results are handed
 * back with receiveResult. The fields keep those start intents so that later steps can route
 * results to the right parent. Accounts are seeded and read directly through SmsDatabase.
 */
package pl.elroza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Gateway accounts (list of gateways, list of accounts, the account form) and the settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The gateway name exactly as the gateway list holds it.
     */
    private static final String GSM = "GSMService.pl";

    private ElroZa main;
    private IntentForResult gatewaysStart;
    private ListaBramek gatewayList;
    private IntentForResult accountsStart;
    private IntentForResult settingsStart;

    @Before
    public void start() {
        // Each test starts from a freshly launched main screen.
        main = TestApp.launch();
    }

    /** The screen the activity started last, with the request code the app gives it. */
    private static IntentForResult started(Activity activity, int requestCode) {
        // Takes the next queued start. Checking its request code confirms which screen the app
        // opened.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private void addAccounts(String gateway, String... loginsAndPasswords) {
        SmsDatabase database = new SmsDatabase(main);
        // Arguments come in login, password pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < loginsAndPasswords.length; i += 2) {
            database.addAccount(gateway, loginsAndPasswords[i], loginsAndPasswords[i + 1]);
        }
        database.close();
    }

    private List<String> stored(String gateway, String column) {
        SmsDatabase database = new SmsDatabase(main);
        // Copied into a typed list so it can be compared with Arrays.asList.
        List<String> values = new ArrayList<>(database.getAccountValues(gateway, column));
        database.close();
        return values;
    }

    /** ElroZa's menu item 4, then the gateway's row: the accounts of that gateway. */
    private ListaKont openAccounts(String gateway) {
        shadowOf(main).clickMenuItem(4);
        gatewaysStart = started(main, 4);
        // setup runs the activity through create, start and resume.
        gatewayList = Robolectric.buildActivity(ListaBramek.class, gatewaysStart.intent).setup().get();
        int position = gatewayPosition(gateway);
        // The click uses a null view; the position doubles as the row id.
        gatewayList.getListView().performItemClick(null, position, position);
        // The gateway list opens the account list with request code 0.
        accountsStart = started(gatewayList, 0);
        return Robolectric.buildActivity(ListaKont.class, accountsStart.intent).setup().get();
    }

    private int gatewayPosition(String gateway) {
        for (int i = 0; i < gatewayList.gates.size(); i++) {
            if (((Gateway) gatewayList.gates.get(i)).getName().equals(gateway)) return i;
        }
        throw new AssertionError(gateway);
    }

    /** The account count the gateway list shows in the gateway's row. */
    private String shownCount(String gateway) {
        // Running pending work lays out the rows. getChildAt counts only visible children, so the
        // position is offset by the first visible one.
        ShadowLooper.idleMainLooper();
        ListView list = gatewayList.getListView();
        View row = list.getChildAt(gatewayPosition(gateway) - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.ilosc_kont)).getText().toString();
    }

    private static List<String> rows(Adapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    private static Konto openForm(IntentForResult started) {
        return Robolectric.buildActivity(Konto.class, started.intent).setup().get();
    }

    private static void save(Konto form, String login, String password) {
        ((EditText) form.findViewById(R.id.pole_login)).setText(login);
        ((EditText) form.findViewById(R.id.pole_haslo)).setText(password);
        form.findViewById(R.id.zapiszButton).performClick();
    }

    /** Hands the form's result back to the account list, as its finish does. */
    private static void returnTo(ListaKont accounts, IntentForResult started, Konto form) {
        // The form must already have finished. receiveResult then feeds its code and intent into
        // the list's onActivityResult.
        assertTrue(form.isFinishing());
        shadowOf(accounts).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addAccountFromTheGatewayList() {
        TestApp.select(main, GSM);
        // With no accounts, the main screen hides the account spinner.
        assertEquals(View.GONE, main.findViewById(R.id.wyborKonto).getVisibility());
        ListaKont accounts = openAccounts(GSM);
        assertEquals(0, accounts.getListAdapter().getCount());

        // Menu item 2 is the list's add action, which opens the form with request code 2.
        shadowOf(accounts).clickMenuItem(2);
        IntentForResult started = started(accounts, 2);
        Konto form = openForm(started);
        assertEquals(GSM, text(form, R.id.pole_nazwa_bramki));
        save(form, "jan", "tajne");
        assertEquals(1, shadowOf(form).getResultCode());
        assertEquals(Arrays.asList("jan"), stored(GSM, "login"));
        assertEquals(Arrays.asList("tajne"), stored(GSM, "haslo"));

        returnTo(accounts, started, form);
        assertEquals(Arrays.asList("jan"), rows(accounts.getListAdapter()));
        assertEquals(1, shadowOf(accounts).getResultCode());
        // The gateway list still shows 0 until it receives code 1 from the account list, which is
        // delivered by hand on the next line.
        assertEquals("Liczba kont: 0", shownCount(GSM));
        shadowOf(gatewayList).receiveResult(accountsStart.intent, 1, null);
        assertEquals("Liczba kont: 1", shownCount(GSM));

        // Back on the main screen the form is laid out again: the account can be chosen.
        shadowOf(main).receiveResult(gatewaysStart.intent, Activity.RESULT_CANCELED, null);
        Spinner wyborKonto = (Spinner) main.findViewById(R.id.wyborKonto);
        assertEquals(View.VISIBLE, wyborKonto.getVisibility());
        assertEquals("jan", wyborKonto.getSelectedItem());
    }

    @Test
    public void editAccountFromItsRow() {
        addAccounts(GSM, "jan", "stare", "ola", "haslo");
        ListaKont accounts = openAccounts(GSM);
        assertEquals(Arrays.asList("jan", "ola"), rows(accounts.getListAdapter()));
        // Position 1 is "ola", the second seeded account.
        accounts.getListView().performItemClick(null, 1, 1);
        IntentForResult started = started(accounts, 0);
        assertEquals("ola", started.intent.getStringExtra("login"));
        assertEquals("haslo", started.intent.getStringExtra("haslo"));
        Konto form = openForm(started);
        assertEquals("ola", text(form, R.id.pole_login));
        assertEquals("haslo", text(form, R.id.pole_haslo));

        save(form, "ola2", "nowe");
        returnTo(accounts, started, form);
        assertEquals(Arrays.asList("jan", "ola2"), stored(GSM, "login"));
        // The edit replaces the password in place and keeps the order of the accounts.
        assertEquals(Arrays.asList("stare", "nowe"), stored(GSM, "haslo"));
        assertEquals(Arrays.asList("jan", "ola2"), rows(accounts.getListAdapter()));
    }

    @Test
    public void existingLoginIsRefused() {
        addAccounts(GSM, "jan", "stare", "ola", "haslo");
        ListaKont accounts = openAccounts(GSM);
        shadowOf(accounts).clickMenuItem(2);
        Konto form = openForm(started(accounts, 2));
        save(form, "jan", "inne");
        // A duplicate login shows a toast and leaves the form open.
        assertEquals("Takie konto już istnieje", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // Editing: another account's login is refused, the account's own login is kept.
        ShadowToast.reset();
        // This opens "ola" for editing. Reusing "jan" is refused, but keeping "ola" with a new
        // password is accepted.
        accounts.getListView().performItemClick(null, 1, 1);
        form = openForm(started(accounts, 0));
        save(form, "jan", "inne");
        assertEquals("Takie konto już istnieje", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        save(form, "ola", "inne");
        assertTrue(form.isFinishing());
        assertEquals(Arrays.asList("jan", "ola"), stored(GSM, "login"));
        assertEquals(Arrays.asList("stare", "inne"), stored(GSM, "haslo"));
    }

    @Test
    public void deleteAccountFromTheContextMenu() {
        addAccounts(GSM, "jan", "stare", "ola", "haslo");
        ListaKont accounts = openAccounts(GSM);
        // Rows must be laid out before a long click can open the context menu.
        ShadowLooper.idleMainLooper();
        assertTrue(accounts.getListView().getChildAt(0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(menu).getAdapter().getCount());
        assertEquals("Usuń", ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
        // The menu's only item deletes the first row, "jan".
        shadowOf(menu).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("ola"), stored(GSM, "login"));
        assertEquals(Arrays.asList("ola"), rows(accounts.getListAdapter()));
        // The list reports 1 so that its caller can refresh.
        assertEquals(1, shadowOf(accounts).getResultCode());
    }

    @Test
    public void formChecksLoginAndPassword() {
        ListaKont accounts = openAccounts("Play");
        shadowOf(accounts).clickMenuItem(2);
        Konto form = openForm(started(accounts, 2));

        save(form, "", "tajne");
        assertEquals("Wprowadź login", ShadowToast.getTextOfLatestToast());
        save(form, "48790100200", "");
        assertEquals("Wprowadź hasło", ShadowToast.getTextOfLatestToast());
        // Ten characters is one short of the 11 the form requires.
        save(form, "4879010020", "tajne");
        assertEquals("Login musi mieć co najmniej 11 znaków", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(stored("Play", "login").isEmpty());

        // The login is cut to 11 characters; 11 is enough.
        save(form, "487901002001", "tajne");
        assertTrue(form.isFinishing());
        assertEquals(Arrays.asList("48790100200"), stored("Play", "login"));
    }

    @Test
    public void accountSpinnerHoldsTheGatewaysAccounts() {
        // Two gateways are seeded so that the spinner can be checked to hold only the selected
        // gateway's accounts.
        addAccounts("Play", "48790100200", "a", "48790100201", "b");
        addAccounts("WapSter", "wap", "c");
        Spinner wyborKonto = (Spinner) main.findViewById(R.id.wyborKonto);
        TestApp.select(main, "Play");
        assertEquals(View.VISIBLE, wyborKonto.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.label_konto).getVisibility());
        assertEquals(Arrays.asList("48790100200", "48790100201"), rows(wyborKonto.getAdapter()));
        TestApp.select(main, "WapSter");
        assertEquals(Arrays.asList("wap"), rows(wyborKonto.getAdapter()));
        // A gateway with no seeded accounts hides the spinner.
        TestApp.select(main, "Omnix Sponsorowana");
        assertEquals(View.GONE, wyborKonto.getVisibility());
    }

    /** ElroZa's menu item 6: the settings screen. */
    private Ustawienia openSettings() {
        // Menu item 6 opens the settings with request code 6.
        shadowOf(main).clickMenuItem(6);
        settingsStart = started(main, 6);
        return Robolectric.buildActivity(Ustawienia.class, settingsStart.intent).setup().get();
    }

    /** Clicks the preference's row on the settings screen. */
    private static void clickPreference(Ustawienia settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicking a checkbox preference's row toggles its stored value.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Labels off hide the account label; no account choice hides the account spinner. */
    @Test
    public void changedSettingsTakeEffectOnReturn() {
        addAccounts("Play", "48790100200", "a");
        TestApp.select(main, "Play");
        clickPreference(openSettings(), "pref_etykiety");
        // A default of true means only the click could have turned the preference off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_etykiety", true));
        // On return, the main screen hides the account label but keeps the spinner.
        shadowOf(main).receiveResult(settingsStart.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, main.findViewById(R.id.label_konto).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.wyborKonto).getVisibility());

        // The second preference, turned on, hides the spinner as well.
        clickPreference(openSettings(), "pref_bez_wyboru_konta");
        shadowOf(main).receiveResult(settingsStart.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, main.findViewById(R.id.wyborKonto).getVisibility());
    }

    @Test
    public void clearingTheCacheForgetsNumbers() {
        SmsDatabase database = new SmsDatabase(main);
        // Two numbers are cached with an operator each, so the test can show that both are
        // forgotten after clearing.
        database.addPhoneNumber("600100200", "Plus", "2026-01-01 10:00:00");
        database.addPhoneNumber("790100200", "Play", "2026-01-01 10:00:00");
        assertEquals("Play", database.getOperator("790100200"));
        database.close();
        clickPreference(openSettings(), "pref_cache");
        assertEquals("Wyczyszczono pamięć numerów", ShadowToast.getTextOfLatestToast());
        database = new SmsDatabase(main);
        assertNull(database.getOperator("600100200"));
        assertNull(database.getOperator("790100200"));
        database.close();
    }
}
