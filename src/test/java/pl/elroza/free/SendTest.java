/*
 * Drives the ElroZa main screen under Robolectric against the gateway server that TestApp runs as
 * a separate process, then checks the result dialog, the app's history database and the server's
 * outbox file. Each test adds any accounts first, launches the activity, fills the form through
 * fill and sends through send. fill answers a captcha first when the chosen gateway shows one.
 * send clicks the send button and pumps the UI looper until the worker is done and a dialog is up.
 * Outbox rows are string arrays whose fields, in order, are gateway, login, number, text,
 * signature and date.
 */
package pl.elroza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sends from the main screen through the gateway stand-in (stubs/GatewayServer.java, accounts from
 * stubs/konta.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Set by each test through TestApp.launch, so the helpers below that read it can only run
     * after launch.
     */
    private ElroZa activity;

    @Before
    public void setUp() throws Exception {
        // The server process is started once and shared: startServer returns at once when it
        // already runs. Resetting the dialog shadow keeps a dialog left from an earlier test from
        // being read as this test's result.
        TestApp.startServer();
        ShadowAlertDialog.reset();
    }

    private static void addAccount(String gateway, String login, String password) {
        // Opens and closes its own database on the application context, so an account added before
        // launch is already stored when the activity reads its gateways.
        SmsDatabase database = new SmsDatabase(RuntimeEnvironment.getApplication());
        database.addAccount(gateway, login, password);
        database.close();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Selects the gateway (waiting for its captcha, answered with the code drawn) and fills the form. */
    private void fill(String gateway, String number, String text) {
        // Whether the selected gateway is active decides if a captcha is expected. The code is
        // fetched from the server's output by the activity's captchaToken and typed into the
        // R.id.haslo field before the number and text.
        if (TestApp.select(activity, gateway).isActive()) {
            TestApp.await(() -> activity.captchaImage != null);
            type(R.id.haslo, TestApp.code(activity.captchaToken));
        }
        type(R.id.nr_tel, number);
        type(R.id.tresc, text);
    }

    /** Sends the form and returns the text of the result dialog. */
    private String send() {
        // Clearing the latest dialog before the click keeps the await from matching the dialog of
        // the previous send.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.przycisk_wyslij).performClick();
        // Both conditions are needed: sending alone can be false before the worker has started,
        // and only the dialog shows that the send has ended.
        TestApp.await(() -> !activity.sending && ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private ArrayList history() {
        SmsDatabase database = new SmsDatabase(activity);
        ArrayList entries = database.getHistory("-1", false, "100");
        database.close();
        return entries;
    }

    /** The accepted SMS whose text is exactly this one. */
    private static String[] sms(String text) throws Exception {
        // Matches field 3, the text, exactly. It gives null when the server accepted no such text,
        // so a caller that indexes the result fails with a NullPointerException rather than an
        // assertion message.
        return TestApp.outbox().stream().filter(r -> r[3].equals(text)).findFirst().orElse(null);
    }

    @Test
    public void accountGatewaySendsAtTheChosenDateIntoHistoryAndOutbox() throws Exception {
        // The account must exist before launch for this gateway to send with it.
        addAccount("GSMService.pl", "gsmuser", "tajne1");
        activity = TestApp.launch();
        fill("GSMService.pl", "+48 600-100-200", "Konto i data");
        activity.findViewById(R.id.przycisk_wybierz_date).performClick();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 2);
        // Two days ahead of now. The date dialog is opened by the click above and confirmed by
        // setDate.
        TestApp.setDate(activity.dateTimeDialog, date);

        assertTrue(send().startsWith("gsmuser: Wiadomość wysłana"));
        HistoryEntry entry = (HistoryEntry) history().get(0);
        assertEquals("48600100200", entry.getPhoneNumber());
        assertEquals("GSMService.pl", entry.getGateway());
        assertEquals("Konto i data", entry.getText());
        String[] sms = sms("Konto i data");
        assertEquals("gsmuser", sms[1]);
        // This gateway receives the date in the dialog's formatted form, while the account send in
        // the Plus test receives it as milliseconds.
        assertEquals(activity.dateTimeDialog.getFormattedDateTime(), sms[5]);
        // A success clears the form and the date.
        assertEquals("", ((EditText) activity.findViewById(R.id.tresc)).getText().toString());
        // Besides clearing the text, a successful send drops the chosen date, so the next send
        // goes out at once.
        assertNull(activity.selectedDate);
    }

    @Test
    public void captchaGatewaySendsWithTheAnswer() throws Exception {
        activity = TestApp.launch();
        // No account is added, so this gateway goes through its captcha form, which fill answers.
        fill("Orange", "501200300", "Z kodem z obrazka");
        type(R.id.podpis, "Ola");
        assertEquals("Wiadomość wysłana", send());
        assertEquals(1, history().size());
        String[] sms = sms("Z kodem z obrazka");
        assertEquals("Orange", sms[0]);
        // The signature typed into R.id.podpis reaches the server as field 4.
        assertEquals("Ola", sms[4]);
    }

    @Test
    public void everyOtherGatewaySendsFromTheMainScreen() throws Exception {
        addAccount("Plus", "plus@example.pl", "tajne1");
        addAccount("Orange Multi Box", "orange@example.pl", "tajne1");
        addAccount("Omnix Sponsorowana", "600100200", "tajne1");
        addAccount("Omnix Multimedialna", "600100201", "tajne1");
        addAccount("WapSter", "wapuser", "tajne1");
        activity = TestApp.launch();
        String[] gateways = { "Plus", "Orange Multi Box", "Omnix Sponsorowana", "Omnix Multimedialna", "WapSter",
                "MyPolonia", "ManiakSMS" };
        // One activity serves every gateway in turn. The later history count of exactly
        // gateways.length shows that each send writes one entry.
        for (String gateway : gateways) {
            fill(gateway, "600100200", "Przez " + gateway);
            type(R.id.podpis, "Ola");
            String result = send();
            // Either success phrase is accepted because the gateways word their replies
            // differently. The gateway name in the message tells which one failed.
            assertTrue(gateway + ": " + result, result.contains("Wiadomość wysłana") || result.contains("SMS został"));
            assertTrue(gateway, TestApp.sent("Przez " + gateway));
        }
        assertEquals(gateways.length, history().size());
    }

    @Test
    public void plusCarriesPolishLettersWithoutAndWithAnAccount() throws Exception {
        activity = TestApp.launch();
        // Without an account: Plus's captcha form.
        fill("Plus", "600100200", "Obiad o 14, nie spóźnij się");
        send();
        // Without an account the login field is empty. TestApp.outbox splits with a limit of -1 so
        // that empty fields are kept.
        assertEquals("", sms("Obiad o 14, nie spóźnij się")[1]);
        // With an account, at a date 20 days ahead, in MMS mode left on from Omnix Multimedialna:
        // the request whose fields are parted by U+FFFF.
        addAccount("Plus", "plus@example.pl", "tajne1");
        // Selecting this gateway and clicking R.id.przycisk_sms switches the mode that stays on
        // when Plus is selected next.
        TestApp.select(activity, "Omnix Multimedialna");
        activity.findViewById(R.id.przycisk_sms).performClick();
        fill("Plus", "600100200", "Zażółć gęślą jaźń");
        activity.findViewById(R.id.przycisk_wybierz_date).performClick();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 20);
        TestApp.setDate(activity.dateTimeDialog, date);
        send();
        String[] sms = sms("Zażółć gęślą jaźń");
        assertEquals("plus@example.pl", sms[1]);
        // This request carries the date as the dialog's time in milliseconds, unlike the formatted
        // date of the account gateway in the first test.
        assertEquals(activity.dateTimeDialog.getTimeMillis(), sms[5]);
    }

    @Test
    public void emoticonsBecomeImagesOnlyWhereTypedAndTheTextGoesOutAsTyped() throws Exception {
        addAccount("Omnix Sponsorowana", "600100200", "tajne1");
        // The preference is committed before launch so that the activity sees it when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_emotikony", true).commit();
        activity = TestApp.launch();
        // Three emoticons sit among a bracket, quotes and a closing parenthesis that must stay
        // text, so exactly three images are expected.
        String typed = "Film (\"Miś\") i 'on') :) ;) :D";
        fill("Omnix Sponsorowana", "600100200", typed);
        // The text sent to the server must still match this string exactly, so the images affect
        // only what is shown.
        assertEquals(3, images(((EditText) activity.findViewById(R.id.tresc)).getText()));
        send();
        assertNotNull(sms(typed));
        // The history's list and details show the same three images.
        shadowOf(activity).clickMenuItem(3);
        IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        ListaHistoria list = Robolectric.buildActivity(ListaHistoria.class, start.intent).setup().get();
        // getView renders the first row directly, without a layout pass over the list.
        View row = list.adapter.getView(0, null, list.getListView());
        assertEquals(3, images(((TextView) row.findViewById(R.id.historia_tresc)).getText()));
        list.getListView().performItemClick(null, 0, 0);
        HistoriaOkno details = Robolectric.buildActivity(HistoriaOkno.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        CharSequence text = ((TextView) details.findViewById(R.id.historia_pole_tresc)).getText();
        assertEquals(3, images(text));
        // Turning the shown text back into HTML and stripping it gives the typed string, so the
        // images round-trip to their characters.
        assertEquals(typed, ElroZa.strip(Html.toHtml((Spanned) text)));
    }

    private static int images(CharSequence text) {
        // Counts ImageSpan objects over the whole text. The cast assumes that the view holds a
        // Spanned, which holds both for the edit field and for the history views.
        return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length;
    }

    @Test
    public void gatewayCaptchaInTheMiddleOfASendIsAnswered() throws Exception {
        // With this account the gateway asks for a captcha in the middle of the send, in a dialog
        // that holds R.id.token_haslo.
        addAccount("Play", "48790100200", "tajne1");
        activity = TestApp.launch();
        fill("Play", "600100200", "Play z opoznieniem");
        activity.findViewById(R.id.przycisk_wybierz_date).performClick();
        // Item 3 of the date chooser's list leads to the date field "15" that the server records
        // for this send.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The first pass sends the form filled above. The second pass fills and sends through
        // another gateway, which also asks for a captcha mid-send.
        for (String gateway : new String[] { "Play", "aFreeSMS" }) {
            if (gateway.equals("aFreeSMS")) fill(gateway, "600100200", "Darmowy SMS za granice");
            ShadowAlertDialog.reset();
            activity.findViewById(R.id.przycisk_wyslij).performClick();
            // The wait is for a dialog that has the token field, since only that dialog can be
            // answered below.
            TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.token_haslo) != null);
            AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) captcha.findViewById(R.id.token_haslo)).setText(TestApp.code(gateway));
            // Reset before pressing OK, so that the next await sees only the result dialog.
            ShadowAlertDialog.reset();
            captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(result, result.contains("Wiadomość wysłana"));
        }
        // Matched by containment rather than by sms, which needs the whole text to be equal.
        String[] play = TestApp.outbox().stream().filter(r -> r[3].contains("Play z opoznieniem")).findFirst().get();
        assertEquals("48790100200", play[1]);
        assertEquals("15", play[5]);
        assertTrue(TestApp.sent("Darmowy SMS za granice"));
        assertEquals(2, history().size());
    }

    @Test
    public void refusalsAreShownAndTheTextCanBeTakenBack() throws Exception {
        // The password differs from the one in the accounts file, so the gateway refuses the
        // login.
        addAccount("GSMService.pl", "gsmuser", "zle-haslo");
        activity = TestApp.launch();
        fill("GSMService.pl", "600100200", "Zly login");
        String result = send();
        assertTrue(result, result.contains("Nieprawidłowy login lub hasło"));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The text field is cleared first, so the check below shows that the neutral button puts
        // back the refused text.
        type(R.id.tresc, "");
        TestApp.press(refusal, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Zly login", ((EditText) activity.findViewById(R.id.tresc)).getText().toString());

        fill("Orange", "501200300", "Zly kod");
        // Typed over the answer that fill entered, so the captcha check fails.
        type(R.id.haslo, "00000");
        assertFalse(send().contains("Wiadomość wysłana"));

        // With the server stopped no request gets an answer. The finally block restarts it so that
        // later steps and tests have a server.
        TestApp.stopServer();
        try {
            fill("GSMService.pl", "600100200", "Bez bramki");
            assertTrue(send().contains("Przekroczono czas oczekiwania na bramkę"));
        } finally {
            TestApp.startServer();
        }
        // Neither the refusals nor the failed send wrote history, and the server recorded no text
        // containing "Zly".
        assertEquals(0, history().size());
        assertFalse(TestApp.sent("Zly"));
    }

    /** Exit from the menu, answered "Tak". */
    private void exit() {
        // Menu item 7 asks for confirmation. The message is checked before OK is pressed, and the
        // reset keeps this dialog out of later awaits.
        shadowOf(activity).clickMenuItem(7);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zakończyć program?", shadowOf(exit).getMessage().toString());
        TestApp.press(exit, DialogInterface.BUTTON_POSITIVE);
        ShadowAlertDialog.reset();
    }

    @Test
    public void progressButtonsStopOrBackgroundTheSendAndTheTitleCountsSendsUnderWay() throws Exception {
        addAccount("Omnix Sponsorowana", "600100200", "tajne1");
        activity = TestApp.launch();
        fill("Omnix Sponsorowana", "600100200", "Od razu");
        send();
        // After a finished send the title shows only the app name.
        assertEquals("ElroZa", activity.getTitle().toString());
        type(R.id.tresc, "W tle");
        // SIGSTOP holds the server, so the request that follows waits for an answer until it is
        // let go.
        TestApp.pauseServer(true);
        try {
            activity.findViewById(R.id.przycisk_wyslij).performClick();
            // In the background: the form clears at once, the result comes later.
            TestApp.press(activity.progressDialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals("", ((TextView) activity.findViewById(R.id.tresc)).getText().toString());
            // The title counts the sends under way; here there is one.
            assertEquals("ElroZa – wysyłanie (1)", activity.getTitle().toString());
            // Exit while it waits moves the app to the back.
            exit();
            // With a send under way, Exit moves the app to the back instead of finishing the
            // activity.
            assertFalse(activity.isFinishing());
        } finally {
            TestApp.pauseServer(false);
        }
        // Two entries: the first send and the one that ran in the background once the server was
        // let go.
        TestApp.await(() -> history().size() == 2 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("wysłan"));
        assertEquals("ElroZa", activity.getTitle().toString());

        type(R.id.tresc, "Anulowany");
        // Cleared so that the await below sees when this send has created its own client.
        activity.smsClient = null;
        TestApp.pauseServer(true);
        try {
            activity.findViewById(R.id.przycisk_wyslij).performClick();
            TestApp.await(() -> activity.smsClient != null);
            // A 300 ms pause so that the cancel lands while the request is under way.
            Thread.sleep(300);
            ShadowAlertDialog.reset();
            // The negative button cancels. Joining the worker makes sure it has ended before the
            // server is let go, so the held request cannot complete afterwards.
            TestApp.press(activity.progressDialog, DialogInterface.BUTTON_NEGATIVE);
            activity.worker.join();
        } finally {
            TestApp.pauseServer(false);
        }
        TestApp.await(() -> !activity.sending);
        ShadowLooper.idleMainLooper();
        // A cancelled send shows no result dialog and adds no history entry.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, history().size());
        assertFalse(TestApp.sent("Anulowany"));
        // Nothing is under way any more: Exit ends the app.
        exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textGoesToTheClipboardAndTheSendWaitsForTheDefaultSmsRequest() throws Exception {
        addAccount("Omnix Sponsorowana", "600100200", "tajne1");
        // pref_schowek copies the text to the clipboard, and pref_domyslna makes the send first
        // ask to change the default SMS app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_schowek", true).putBoolean("pref_domyslna", true).commit();
        activity = TestApp.launch();
        fill("Omnix Sponsorowana", "600100200", "Do schowka");
        activity.findViewById(R.id.przycisk_wyslij).performClick();
        assertEquals("Do schowka", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // The send waits for the answer to that request, so nothing is under way yet.
        assertFalse(activity.sending);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", request.intent.getAction());
        // The answer comes back through request code 5.
        assertEquals(5, request.requestCode);
        // Even a cancelled answer lets the waiting send go ahead.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.sending);
        TestApp.await(() -> history().size() == 1);
        assertTrue(TestApp.sent("Do schowka"));
    }
}
