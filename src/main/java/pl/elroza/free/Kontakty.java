/*
 * Builds a two-tab contact picker and offers static helpers that look up contacts by id or phone
 * number. A static block resolves the contacts and phones URIs and column names once. On Eclair
 * and later it reads them from ContactsContract by reflection; before that it uses the old
 * Contacts provider. Every helper queries through these shared fields. Number lookups pass the
 * result of findContactId to getContactPhoto or getDisplayName, and getLabelForNumber hands a
 * phone type to getPhoneLabel. Tabs return a chosen number through pickNumber. The tab tag stored
 * by saveActiveTab picks the starting tab in onCreate.
 */
package pl.elroza.free;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.Window;
import android.widget.TabHost;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Lista kontaktów i kontaktów często używanych.
 */
public class Kontakty extends TabActivity {

    /**
     * Provider URI and column names shared by every helper here, assigned once by the static block
     * below; on Eclair and later a reflection failure leaves every field not yet assigned null.
     */
    public static Uri contactsUri = null;
    public static Uri phonesUri = null;
    public static String contactIdColumn = null;
    public static String idColumn = null;
    public static String numberColumn = null;
    public static String typeColumn = null;
    public static String displayNameColumn = null;
    public static String labelColumn = null;
    public static String hasPhoneColumn = null;
    public static String phoneIdColumn = null;

    static {
        // Adresy i kolumny kontaktów zależą od poziomu API, więc na nowszych
        // wersjach pobieramy je refleksją.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // Each getField(...).get(...) reads a public static constant; for a static field the
            // object passed to get is ignored.
            try {
                Class<?> ContactsContractContacts = Class.forName("android.provider.ContactsContract$Contacts");
                contactsUri = (Uri) ContactsContractContacts.getField("CONTENT_URI").get(ContactsContractContacts);
                idColumn = (String) ContactsContractContacts.getField("_ID").get(ContactsContractContacts);
                displayNameColumn = (String) ContactsContractContacts.getField("DISPLAY_NAME").get(ContactsContractContacts);
                hasPhoneColumn = (String) ContactsContractContacts.getField("HAS_PHONE_NUMBER").get(ContactsContractContacts);

                Class<?> ContactsContractCommonDataKindsPhone = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                phonesUri = (Uri) ContactsContractCommonDataKindsPhone.getField("CONTENT_URI").get(ContactsContractCommonDataKindsPhone);
                contactIdColumn = (String) ContactsContractCommonDataKindsPhone.getField("CONTACT_ID").get(ContactsContractCommonDataKindsPhone);
                numberColumn = (String) ContactsContractCommonDataKindsPhone.getField("NUMBER").get(ContactsContractCommonDataKindsPhone);
                typeColumn = (String) ContactsContractCommonDataKindsPhone.getField("TYPE").get(ContactsContractCommonDataKindsPhone);
                labelColumn = (String) ContactsContractCommonDataKindsPhone.getField("LABEL").get(ContactsContractCommonDataKindsPhone);
                phoneIdColumn = (String) ContactsContractCommonDataKindsPhone.getField("_ID").get(ContactsContractCommonDataKindsPhone);

            } catch (Throwable ex) {
            }
        } else {
            // On the old provider the id and phone id columns carry "people." and "phones." table
            // prefixes; getLabelForNumber strips the latter before looking the column up in a
            // cursor.
            contactsUri = Contacts.People.CONTENT_URI;
            idColumn = "people._id";
            displayNameColumn = "display_name";
            hasPhoneColumn = "primary_phone";

            phonesUri = Contacts.Phones.CONTENT_URI;
            contactIdColumn = "person";
            numberColumn = "number";
            typeColumn = "type";
            labelColumn = "label";
            phoneIdColumn = "phones._id";
        }
    }

    /**
     * Returns the decoded photo of the contact whose row id is the numeric string id, or null when
     * no stream was opened. The URI is contactsUri with the id appended, e.g. "42" gives
     * contactsUri/42. A non-numeric id makes Long.valueOf throw NumberFormatException, which is
     * not caught here.
     */
    public static Bitmap getContactPhoto(ContentResolver contentResolver, String id) {
        InputStream photoStream = null;
        Uri contactUri = null;

        int sdkVersion = Build.VERSION.SDK_INT;

        if (contentResolver != null && id != null) {
            contactUri = ContentUris.withAppendedId(contactsUri, Long.valueOf(id));

            // openContactPhotoInputStream is looked up by reflection so the class still loads on
            // older platforms; any failure leaves photoStream null.
            if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
                try {
                    Class<?>[] parameterTypes = new Class[2];
                    parameterTypes[0] = ContentResolver.class;
                    parameterTypes[1] = Uri.class;

                    Class<?> ContactsContractContacts = Class.forName("android.provider.ContactsContract$Contacts");
                    Method openContactPhotoInputStream = ContactsContractContacts.getMethod("openContactPhotoInputStream", parameterTypes);
                    photoStream = (InputStream) openContactPhotoInputStream.invoke(ContactsContractContacts, contentResolver, contactUri);
                } catch (Exception e) {
                }
            } else {
                photoStream = Contacts.People.openContactPhotoInputStream(contentResolver, contactUri);
            }
        }

        // This runs even when no stream was opened; decodeStream then returns null, so the caller
        // gets null.
        Bitmap photo = BitmapFactory.decodeStream(photoStream);
        // Errors on close are ignored because the bitmap has already been decoded.
        if (photoStream != null) try { photoStream.close(); } catch (IOException e) { }
        return photo;
    }

    /**
     * Maps a phone type code to a localized label; the codes follow the platform's phone TYPE
     * values. Type 0 is custom, and its label is read from the phone row whose id is id. A null
     * resolver or a code with no case, such as 13, gives null. For example, type 2 returns the
     * label_komorka string.
     */
    public static String getPhoneLabel(ContentResolver contentResolver, String id, int type) {
        String label = null;

        if (contentResolver != null) {
            switch (type) {
                case 1:
                    label = ElroZa.appContext.getString(R.string.label_dom);
                    break;
                case 2:
                    label = ElroZa.appContext.getString(R.string.label_komorka);
                    break;
                case 3:
                    label = ElroZa.appContext.getString(R.string.label_praca);
                    break;
                case 4:
                    label = ElroZa.appContext.getString(R.string.label_fax_praca);
                    break;
                case 5:
                    label = ElroZa.appContext.getString(R.string.label_fax_domowy);
                    break;
                case 6:
                    label = ElroZa.appContext.getString(R.string.label_pager);
                    break;
                case 7:
                    label = ElroZa.appContext.getString(R.string.label_inny);
                    break;
                case 8:
                    label = ElroZa.appContext.getString(R.string.label_polaczenie_zwrotne);
                    break;
                case 9:
                    label = ElroZa.appContext.getString(R.string.label_samochod);
                    break;
                case 10:
                    label = ElroZa.appContext.getString(R.string.label_firmowy_glowny);
                    break;
                case 11:
                    label = ElroZa.appContext.getString(R.string.label_isdn);
                    break;
                case 12:
                    label = ElroZa.appContext.getString(R.string.label_glowny);
                    break;
                case 14:
                    label = ElroZa.appContext.getString(R.string.label_radio);
                    break;
                case 15:
                    label = ElroZa.appContext.getString(R.string.label_teleks);
                    break;
                case 16:
                    // The TTY/TDD label is a fixed string, not a resource, so it is not
                    // translated.
                    label = "TTY TDD";
                    break;
                case 17:
                    label = ElroZa.appContext.getString(R.string.label_sluzbowa_komorka);
                    break;
                case 18:
                    label = ElroZa.appContext.getString(R.string.label_pager_sluzbowy);
                    break;
                case 19:
                    label = ElroZa.appContext.getString(R.string.label_asystent);
                    break;
                case 20:
                    label = ElroZa.appContext.getString(R.string.label_mms);
                    break;
                case 0:
                    if (contentResolver != null && id != null) {
                        // Only the first row with this phone id is read; if no row matches, label
                        // stays null.
                        Cursor phoneCursor = contentResolver.query(Kontakty.phonesUri, new String[]{Kontakty.labelColumn}, Kontakty.phoneIdColumn + " = ?", new String[]{id}, null);
                        if (phoneCursor.moveToNext()) {
                            label = phoneCursor.getString(phoneCursor.getColumnIndex(Kontakty.labelColumn));
                        }
                        phoneCursor.close();
                    }
                    break;
            }
        }

        return label;
    }

    /**
     * Returns the label of the first phone of contact contactId whose normalized number ends with
     * numberSpecs, or null if none matches.
     */
    public static String getLabelForNumber(ContentResolver contentResolver, String contactId, String numberSpecs) {
        String label = null;

        if (contentResolver != null && contactId != null && numberSpecs != null) {
            // All columns are requested because the number, type and phone id are all read from
            // this one cursor.
            Cursor phoneCursor = contentResolver.query(Kontakty.phonesUri, null, Kontakty.contactIdColumn + " = ?", new String[]{contactId}, null);
            while (phoneCursor.moveToNext()) {
                String number = phoneCursor.getString(phoneCursor.getColumnIndex(Kontakty.numberColumn));
                // The stored number is normalized before the suffix test, e.g. a normalized
                // "48600123456" ends with "600123456" and matches.
                number = ElroZa.phoneHelper.normalizeNumber(number);

                if (number.endsWith(numberSpecs)) {
                    // The cursor's column name has no table prefix, so an old-provider
                    // "phones._id" becomes "_id"; on newer platforms the value is already "_id"
                    // and replace changes nothing.
                    String kPhoneIdColumn = phoneIdColumn.replace("phones.", "");

                    int type = 0;

                    try {
                        // The type is read as a string and parsed; a missing or non-numeric value
                        // throws NumberFormatException and leaves type 0, so getPhoneLabel then
                        // looks up a custom label.
                        type = Integer.parseInt(phoneCursor.getString(phoneCursor.getColumnIndex(typeColumn)));
                    } catch (NumberFormatException ex) {
                    }

                    String pid = phoneCursor.getString(phoneCursor.getColumnIndex(kPhoneIdColumn));
                    // The cursor is closed here because the early return below skips the close
                    // after the loop.
                    phoneCursor.close();

                    // The first matching phone wins; later rows of the same contact are not
                    // checked.
                    return getPhoneLabel(contentResolver, pid, type);
                }
            }

            phoneCursor.close();
        }

        return label;
    }

    /**
     * With no match the id is null, and getContactPhoto then opens no stream and returns null.
     */
    public static Bitmap findPhotoByNumber(ContentResolver cr, String number) {
        return getContactPhoto(cr, findContactId(cr, number));
    }

    /**
     * With no match the id is null, and getDisplayName returns null without querying.
     */
    public static String findNameByNumber(ContentResolver cr, String number) {
        return getDisplayName(cr, findContactId(cr, number));
    }

    /**
     * Returns the contact id of the first phone row matching the number, or null.
     */
    public static String findContactId(ContentResolver cr, String number) {
        String id = null;
        // The first occurrence of the country code is removed, so the search also matches numbers
        // stored without it. For example, prefix "48" turns "48600123456" into "600123456".
        // replaceFirst treats the prefix as a regular expression.
        String prefix = ElroZa.phoneHelper.findCountryCode(number);

        if (prefix != null) number = number.replaceFirst(prefix, "");

        // The SQL strips dashes, spaces and parentheses from each stored number and GLOB-matches
        // it against *number*. So a stored "(600) 123-456" becomes "600123456" and contains the
        // search term. Only the first row returned is used.
        Cursor cu = cr.query(phonesUri, null, "REPLACE(REPLACE(REPLACE(REPLACE(" + numberColumn + ",'-',''),' ',''),'(',''),')','') GLOB ?", new String[]{"*" + number + "*"}, null);

        if (cu != null && cu.moveToNext()) {
            int contactIdColumnIndex = cu.getColumnIndex(contactIdColumn);

            // getColumnIndex returns -1 when the column is absent, and id then stays null.
            if (contactIdColumnIndex != -1) {
                id = cu.getString(contactIdColumnIndex);
            }
        }

        if (cu != null) cu.close();

        return id;
    }

    public static String getDisplayName(ContentResolver contentResolver, String id) {
        String name = null;

        if (contentResolver != null && id != null) {
            // If several rows match, the loop keeps the last name read; with no match the name
            // stays null.
            Cursor contactCursor = contentResolver.query(contactsUri, new String[]{displayNameColumn}, Kontakty.idColumn + " = ?", new String[]{id}, null);

            while (contactCursor.moveToNext()) {
                name = contactCursor.getString(contactCursor.getColumnIndex(displayNameColumn));
            }

            contactCursor.close();
        }

        return name;
    }

    /**
     * Returns the number picked on one of the tabs to the main screen and closes the picker.
     */
    static void pickNumber(Activity tab, String number) {
        // A tab's activity runs inside this TabActivity, so the result and finish go to the parent
        // when there is one; otherwise the tab activity itself is closed.
        Activity screen = tab.getParent() == null ? tab : tab.getParent();
        screen.setResult(RESULT_OK, new Intent().putExtra("numer", number));
        screen.finish();
    }

    /**
     * Zapisuje aktywną zakładkę.
     */
    public final void saveActiveTab(String tag) {
        // Akualna zakładka
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).edit();
        // This key is the one onCreate reads to choose the starting tab; commit writes to storage
        // before returning.
        editor.putString("akywne_tab", tag);
        editor.commit();
    }

    /**
     * Tworzy listę kontaktów i kontaktów często używanych.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; the platform throws if content was
        // already added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.kontakty);

        Resources res = getResources();
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        Intent intent;

        // Each tab hosts its own activity. The tags "kontakty" and "czeste" are what the saved-tab
        // preference is compared with.
        intent = new Intent().setClass(this, ListaKontakty.class);
        spec = tabHost.newTabSpec("kontakty").setIndicator(getString(R.string.label_kontakty), res.getDrawable(R.drawable.ic_tab_kontakty)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ListaCzeste.class);
        spec = tabHost.newTabSpec("czeste").setIndicator(getString(R.string.label_czeste_kontakty), res.getDrawable(R.drawable.ic_tab_czeste)).setContent(intent);
        tabHost.addTab(spec);

        // Restores the saved tab and falls back to the contacts tab when nothing is stored. The
        // listener is attached only after this, so restoring does not call it.
        tabHost.setCurrentTabByTag(PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString("akywne_tab", "kontakty"));
        tabHost.setOnTabChangedListener(new TabChangeListener(this));

        if (ElroZa.themeStyle == R.style.Light) {
            // Zakładki w jasnym motywie dostają białe tło
            tabHost.getTabWidget().getChildAt(0).setBackgroundResource(android.R.color.white);
            // Child indexes 0 and 1 are the two tabs added above, in that order.
            tabHost.getTabWidget().getChildAt(1).setBackgroundResource(android.R.color.white);
        }
    }
}
