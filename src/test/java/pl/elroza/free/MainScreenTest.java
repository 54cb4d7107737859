/*
 * Tests the main send screen. They cover the licence check and ad, how each gateway lays out its
 * fields and asks for an account, the character counter and MMS limit, emoticons shown as images,
 * and whitespace clean-up. They also cover the checks that refuse an incomplete form, the range of
 * send dates each gateway allows, and rebuilding a damaged database. Each test launches the
 * activity itself. Most drive it through its views and dialogs, then idle the main looper so
 * posted work is done before the screen is read.
 */
package pl.elroza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ElroZa activity;

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Idling runs whatever the text change posted, such as the counter update, before the test
        // reads the screen.
        ShadowLooper.idleMainLooper();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String toastAfterSend() {
        // The toast is reset so the latest one belongs to this click. sending staying false shows
        // the form was refused before any sending began.
        ShadowToast.reset();
        activity.findViewById(R.id.przycisk_wyslij).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.sending);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void licenceCheckEndsUnlicensedWithTheAdShown() {
        activity = TestApp.launch();
        // The licence check completes asynchronously, and status stays null until it does.
        TestApp.await(() -> ElroZa.license.status != null);
        // Status "0" with checkLicense() true goes with the ad frame shown and an AdView as its
        // first child.
        assertEquals("0", ElroZa.license.status);
        assertTrue(ElroZa.license.checkLicense());
        FrameLayout ad = (FrameLayout) activity.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getChildAt(0) instanceof AdView);
    }

    @Test
    public void gatewayChoiceLaysOutItsFieldsAccountsAndInfo() {
        activity = TestApp.launch();
        // Choosing Play opens its information dialog, whose positive button offers to add an
        // account. It also shows the date button while hiding the password field and the account
        // spinner.
        TestApp.select(activity, "Play");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.PlayInformacja), shadowOf(info).getMessage().toString());
        assertEquals("Dodaj konto", info.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.przycisk_wybierz_date));
        assertEquals(View.GONE, visibility(R.id.haslo));
        assertEquals(View.GONE, visibility(R.id.wyborKonto));
        TestApp.press(info, DialogInterface.BUTTON_POSITIVE);
        // Konto is started for a result, told the gateway and request code 2 through extras.
        Intent konto = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Konto.class.getName(), konto.getComponent().getClassName());
        assertEquals("Play", konto.getStringExtra("bramka"));
        assertEquals(2, konto.getIntExtra("requestCode", -1));

        SmsDatabase database = new SmsDatabase(activity);
        // The account is written straight to the database and the result for request 2 delivered
        // by hand, as if Konto had saved it and returned. The spinner then appears with the new
        // number selected.
        database.addAccount("Play", "48790100200", "tajne1");
        database.close();
        activity.onActivityResult(2, 1, null);
        ShadowLooper.idleMainLooper();
        Spinner konta = (Spinner) activity.findViewById(R.id.wyborKonto);
        assertEquals(View.VISIBLE, konta.getVisibility());
        assertEquals("48790100200", konta.getSelectedItem());

        // Orange takes no account but a captcha, and no date.
        TestApp.select(activity, "Orange");
        assertEquals(View.VISIBLE, visibility(R.id.haslo));
        assertEquals(View.VISIBLE, visibility(R.id.przycisk_sync));
        assertEquals(View.GONE, visibility(R.id.wyborKonto));
        assertEquals(View.GONE, visibility(R.id.przycisk_wybierz_date));
        // MyPolonia needs a signature: no "optional" hint.
        TestApp.select(activity, "MyPolonia");
        assertEquals(View.VISIBLE, visibility(R.id.podpis));
        // MyPolonia's signature field carries an empty hint.
        assertEquals("", ((EditText) activity.findViewById(R.id.podpis)).getHint().toString());
    }

    @Test
    public void counterShowsLengthWithSignatureAgainstLimitAndParts() {
        activity = TestApp.launch();
        type(R.id.tresc, "a".repeat(200));
        // 200 characters against the 640 limit count as 2 parts.
        assertEquals("200/640, SMS: 2", text(R.id.licznik));
        type(R.id.podpis, "Ala");
        // The 3-letter signature "Ala" raises the count by 4, to 204.
        assertEquals("204/640, SMS: 2", text(R.id.licznik));
        type(R.id.tresc, "a".repeat(700));
        // Past the limit, 704 characters count 5 parts and the counter turns to the error colour.
        assertEquals("704/640, SMS: 5", text(R.id.licznik));
        assertEquals(activity.getResources().getColor(R.color.kolor_blad),
                ((TextView) activity.findViewById(R.id.licznik)).getCurrentTextColor());
    }

    @Test
    public void mmsToggleSwitchesTheLimit() {
        activity = TestApp.launch();
        // The SMS/MMS toggle is hidden until a multimedia gateway such as "Omnix Multimedialna" is
        // chosen.
        assertEquals(View.GONE, visibility(R.id.przycisk_sms));
        TestApp.select(activity, "Omnix Multimedialna");
        assertEquals(View.VISIBLE, visibility(R.id.przycisk_sms));
        type(R.id.tresc, "abc");
        activity.findViewById(R.id.przycisk_sms).performClick();
        // Leaving SMS mode raises the limit to 800, shown in the hint and the counter. The text
        // "abc" still counts 3.
        assertFalse(activity.smsMode);
        assertTrue(((EditText) activity.findViewById(R.id.tresc)).getHint().toString().endsWith("800"));
        assertEquals("3/800, SMS: 1", text(R.id.licznik));
        activity.findViewById(R.id.przycisk_sms).performClick();
        assertTrue(activity.smsMode);
        assertEquals("3/640, SMS: 1", text(R.id.licznik));
    }

    @Test
    public void typedEmoticonsBecomeImagesAndStripGivesThemBack() {
        activity = TestApp.launch();
        // The preference is written and the result for request 6 delivered so the activity applies
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_emotikony", true).commit();
        activity.onActivityResult(6, 0, null);
        // ":)" becomes one ImageSpan shown as U+FFFC, while "<b>" stays literal text rather than
        // markup.
        type(R.id.tresc, "Hej :) <b>");
        Spanned text = ((EditText) activity.findViewById(R.id.tresc)).getText();
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertEquals("Hej \uFFFC <b>", text.toString());
        // strip on the HTML form gives back the typed text: the image returns to ":)" and the
        // escaped brackets are unescaped.
        assertEquals("Hej :) <b>", ElroZa.strip(Html.toHtml(text)));
        // The counter shows 10, the length of the typed "Hej :) <b>", not the 9 characters
        // displayed, so an emoticon counts as its two-character code.
        assertEquals("10/640, SMS: 1", text(R.id.licznik));
        // "<" is escaped, the newline becomes <br>, and ";)" becomes an img tag whose src is the
        // drawable's id.
        assertEquals("a&lt;b<br><img src=\"" + R.drawable.oczko + "\">", ElroZa.convertEmoticonsToImages("a<b\n;)"));
    }

    @Test
    public void spaceButtonRemovesSurplusWhitespace() {
        activity = TestApp.launch();
        type(R.id.tresc, "  Ala   ma\n\n kota  ");
        activity.findViewById(R.id.przycisk_spacje).performClick();
        TestApp.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // After confirmation, runs of spaces and newlines collapse to single spaces and both ends
        // are trimmed.
        assertEquals("Ala ma kota", text(R.id.tresc));
    }

    @Test
    public void sendClickRefusesAnIncompleteForm() {
        activity = TestApp.launch();
        TestApp.select(activity, "Orange");
        // Each click reports the first missing item. On Orange these come in order: a 5-digit
        // number, an empty text, then a missing image code. On MyPolonia the signature is asked
        // for next.
        type(R.id.nr_tel, "60010");
        assertEquals("Nieprawidłowy numer odbiorcy", toastAfterSend());
        type(R.id.nr_tel, "600100200");
        assertEquals("Wpisz treść wiadomości", toastAfterSend());
        type(R.id.tresc, "Hej");
        assertEquals("Przepisz kod z obrazka", toastAfterSend());
        TestApp.select(activity, "MyPolonia");
        type(R.id.haslo, "abcde");
        assertEquals("Wpisz podpis", toastAfterSend());
        TestApp.select(activity, "Plus");
        type(R.id.haslo, "abcde");
        // Plus lists its forbidden words found in the text, ignoring case and Polish letters:
        // "WYGRANĄ" is matched as "wygrana".
        type(R.id.tresc, "Wielka WYGRANĄ i kredyt");
        assertEquals("Bramka Plus odrzuci wyrazy: kredyt, wygrana", toastAfterSend());
        // An account gateway without accounts shows its information instead.
        TestApp.select(activity, "WapSter");
        // The dialogs are reset so the not-null check can only see a dialog opened by this click.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.przycisk_wyslij).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.sending);
    }

    @Test
    public void sendDateIsPickedWithinTheGatewaysRange() {
        activity = TestApp.launch();
        // Play offers a list of delays.
        TestApp.select(activity, "Play");
        activity.findViewById(R.id.przycisk_wybierz_date).performClick();
        // Item 3 of Play's list is a 15-minute delay, and its index is kept.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(15, activity.delayMinutes);
        assertEquals(3, activity.selectedDateIndex);
        // Plus takes a date up to 30 days ahead, not in the past.
        TestApp.select(activity, "Plus");
        // Switching gateway clears the chosen list index to -1.
        assertEquals(-1, activity.selectedDateIndex);
        activity.findViewById(R.id.przycisk_wybierz_date).performClick();
        DateTimeDialog dialog = activity.dateTimeDialog;
        Calendar date = Calendar.getInstance();
        // Dates are relative to now. Yesterday is refused with a toast. Adding 32 days gives 31
        // days ahead, over Plus's 30, and is also refused. Going back 29 leaves 2 days ahead,
        // which is accepted: the dialog closes and the activity holds the date.
        date.add(Calendar.DAY_OF_MONTH, -1);
        TestApp.setDate(dialog, date);
        assertNull(dialog.selectedDate);
        assertEquals("Nieprawidłowa data wysyłki", ShadowToast.getTextOfLatestToast().toString());
        date.add(Calendar.DAY_OF_MONTH, 32);
        TestApp.setDate(dialog, date);
        assertNull(dialog.selectedDate);
        date.add(Calendar.DAY_OF_MONTH, -29);
        TestApp.setDate(dialog, date);
        assertNotNull(activity.selectedDate);
        assertFalse(dialog.isShowing());
        // The same dialog, opened for GSMService.pl, takes its 7 days.
        TestApp.select(activity, "GSMService.pl");
        activity.findViewById(R.id.przycisk_wybierz_date).performClick();
        // From 2 days ahead, adding 7 gives 9 days, past GSMService.pl's 7, and is refused. Going
        // back 4 leaves 5 days, which is accepted.
        date.add(Calendar.DAY_OF_MONTH, 7);
        TestApp.setDate(activity.dateTimeDialog, date);
        assertNull(activity.dateTimeDialog.selectedDate);
        date.add(Calendar.DAY_OF_MONTH, -4);
        TestApp.setDate(activity.dateTimeDialog, date);
        assertNotNull(activity.selectedDate);
    }

    @Test
    public void damagedDatabaseIsRebuiltAfterConfirmation() throws Exception {
        // Opening and closing the helper once creates SMS.db with its tables.
        new SmsDatabase(RuntimeEnvironment.getApplication()).close();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("SMS.db");
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        // rootpage is the 1-based number of the konta table's first page. With 4096-byte pages it
        // starts at byte (page - 1) * 4096, so only that table is overwritten.
        long page = DatabaseUtils.longForQuery(sqlite, "SELECT rootpage FROM sqlite_master WHERE name = 'konta'", null);
        sqlite.close();
        try (RandomAccessFile db = new RandomAccessFile(file, "rw")) {
            byte[] garbage = new byte[4096];
            Arrays.fill(garbage, (byte) 0xff);
            db.seek((page - 1) * 4096);
            db.write(garbage);
        }
        // On launch the damage is detected and the dialog_baza question shown. Confirming ends
        // with the activity finishing, after which a fresh helper no longer reports corruption.
        activity = TestApp.launch();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_baza), shadowOf(question).getMessage().toString());
        TestApp.press(question, DialogInterface.BUTTON_POSITIVE);
        TestApp.await(activity::isFinishing);
        assertFalse(new SmsDatabase(activity).isCorrupt());
    }
}
