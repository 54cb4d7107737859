/*
 * Shows a form that adds or edits the login and password for one gateway named in the launching
 * intent. The gateway found by that name sets the login hint, input type, maximum length and logo;
 * each one is skipped when it is null or -1. With requestCode 0 the passed login and password fill
 * the fields, and the account id is looked up in SmsDatabase. The save and cancel listeners get
 * this activity. A banner ad is created only when the license check passes, and the lifecycle
 * overrides pause, resume and destroy it.
 */
package pl.elroza.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Aktywność dodawania i edycji konta bramki.
 */
public class Konto extends Activity {

    /**
     * Stays null unless onCreate created a banner, so every lifecycle method checks it before use.
     */
    private AdView adView;

    EditText loginField;
    EditText passwordField;

    String gateName;
    String login;
    String password;

    SmsDatabase accountStore;

    /**
     * Found only in edit mode; when adding, it keeps its default of 0.
     */
    int accountId;
    /**
     * 0 means edit an existing account; any other value opens an empty form.
     */
    int requestCode;
    /**
     * Login length limit taken from getMaxAmount; -1 means no limit.
     */
    int maxLength;

    private TextView gateNameView;

    /**
     * Wyświetla formatkę dodawania lub edycji konta.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.konto);

        if (ElroZa.license.checkLicense()) {
            FrameLayout adWrapper = (FrameLayout) findViewById(R.id.ad);
            // The wrapper gets full width and wrap-content height before the ad is added, shown
            // and loaded.
            adWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.adView = new AdView(this);
            this.adView.setAdSize(AdSize.BANNER);
            this.adView.setAdUnitId(ElroZa.adUnitId);
            adWrapper.addView(this.adView);
            adWrapper.setVisibility(View.VISIBLE);
            this.adView.loadAd(new AdRequest.Builder().build());
        }

        gateNameView = (TextView) findViewById(R.id.pole_nazwa_bramki);
        loginField = (EditText) findViewById(R.id.pole_login);
        passwordField = (EditText) findViewById(R.id.pole_haslo);
        Button saveButton = (Button) findViewById(R.id.zapiszButton);
        Button cancelButton = (Button) findViewById(R.id.anulujButton);

        Bundle extras = getIntent().getExtras();
        this.requestCode = extras.getInt("requestCode");
        this.gateName = extras.getString("bramka");

        Gateway gateway = Gateway.findByName(ElroZa.gateways, this.gateName);
        // The result of findByName is used without a null check, so the name passed in must exist
        // in ElroZa.gateways.
        this.maxLength = gateway.getMaxAmount();

        gateNameView.setText(this.gateName);
        this.setTitle(getString(R.string.label_konto_dla_bramki) + this.gateName);

        if (gateway.getLabel() != null) loginField.setHint(gateway.getLabel());
        // The value of getMinAmount is passed as the login field's input type; -1 keeps the type
        // set in the layout.
        if (gateway.getMinAmount() != -1) loginField.setInputType(gateway.getMinAmount());

        if (this.maxLength != -1) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(this.maxLength);

            // For example, maxLength 9 stops the login at 9 characters.
            loginField.setFilters(filters);
        }

        if (gateway.getLogo() != -1) {
            ImageView logoImage = (ImageView) findViewById(R.id.pole_ikona);
            logoImage.setImageResource(gateway.getLogo());
        }

        // This title replaces the gateway-specific title set above.
        this.setTitle(getString(R.string.tytul_ustawienia_konta));

        if (this.requestCode == 0) {
            this.login = extras.getString("login");
            this.password = extras.getString("haslo");

            // Edycja istniejącego konta: szukamy jego id

            this.accountStore = new SmsDatabase(this);
            // The database is opened only for this lookup and closed right after it.
            this.accountId = this.accountStore.findAccountId(this.gateName, this.login);
            this.accountStore.close();

            loginField.setText(this.login);
            passwordField.setText(this.password);
        }

        saveButton.setOnClickListener(new SaveAccountListener(this));

        cancelButton.setOnClickListener(new CancelAccountListener(this));
    }

    /**
     * Zwalnia obiekt rekalmy.
     */
    @Override
    protected void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Pauzuje aktywność i obiekt reklamy.
     */
    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }

        super.onPause();
    }

    /**
     * Wznawia aktywność i obiekt reklamy.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The ad resumes after super.onResume, which mirrors onPause, where it is paused before
        // super.onPause.
        if (this.adView != null) this.adView.resume();
    }
}
