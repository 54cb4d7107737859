/*
 * Shows one SMS from the history. onCreate reads the id, contact id, name, date, gateway and text
 * from the launching intent's extras and fills the matching views, skipping any extra that is
 * null. The gateway name also picks a logo from the shared gateway list. The text is shown with
 * emoticon images when they are enabled. A stored contact photo replaces the generic picture when
 * one exists. The forward button gets a listener built with this activity.
 */
package pl.elroza.free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Aktywność wyświetlajaca szczegóły pojedynczego SMS-a z historii.
 */
public class HistoriaOkno extends Activity {

    /**
     * Set from the "id" extra in onCreate; Bundle.getInt gives 0 when that extra is absent.
     */
    int historyId;

    /**
     * Wyświetla formatkę ze szczegółami SMS-a z historii.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.historia);

        TextView doText = (TextView) findViewById(R.id.historia_do_dane);
        TextView dateText = (TextView) findViewById(R.id.historia_data_dane);
        TextView gateText = (TextView) findViewById(R.id.historia_bramka_dane);
        ImageView gateLogo = (ImageView) findViewById(R.id.historia_logo_bramka);
        ImageView contactPhoto = (ImageView) findViewById(R.id.historia_do_zdjecie);
        EditText smsText = (EditText) findViewById(R.id.historia_pole_tresc);

        Bundle extras = getIntent().getExtras();
        this.historyId = extras.getInt("id");
        String contactId = extras.getString("identyfikator_kontaktu");
        String name = extras.getString("imie");
        String date = extras.getString("data");
        String gateway = extras.getString("bramka");
        String text = extras.getString("tresc");

        if (gateway != null) {
            gateText.setText(gateway);

            // The logo is set only when a gateway with this name exists in the list; otherwise the
            // image keeps its layout default.
            Gateway gw = Gateway.findByName(ElroZa.gateways, gateway);
            if (gw != null) gateLogo.setImageResource(gw.getLogo());
        }

        if (name != null) {
            doText.setText(name);
        }

        if (date != null) {
            dateText.setText(date);
        }

        if (text != null) {
            if (ElroZa.emoticonsEnabled) {
                // The text goes through ElroZa.convertEmoticonsToImages and is parsed as HTML,
                // with ActivityImageGetter supplying the drawables for image tags; no tag handler
                // is given.
                smsText.setText(Html.fromHtml(ElroZa.convertEmoticonsToImages(text), new ActivityImageGetter(this), null));
            } else {
                smsText.setText(text);
            }
        }

        // contactId may be null or have no photo; in both cases no bitmap comes back and the
        // generic contact drawable is shown.
        Bitmap contactBitmap = Kontakty.getContactPhoto(getApplication().getContentResolver(), contactId);

        if (contactBitmap != null) {
            contactPhoto.setImageBitmap(contactBitmap);
        } else {
            contactPhoto.setImageResource(R.drawable.kontakt);
        }

        Button sendButton = (Button) findViewById(R.id.historia_przeslij_dalej);
        sendButton.setOnClickListener(new HistoryPickListener(this));
    }
}
