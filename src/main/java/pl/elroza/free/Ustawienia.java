/*
 * Shows the preferences from R.xml.ustawienia and attaches a click listener to the "pref_cache"
 * entry.
 */
package pl.elroza.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Ustawienia programu; ElroZa odczytuje je po powrocie z tego ekranu.
 */
public class Ustawienia extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.ustawienia);
        // findPreference returns null if the key is missing from the XML, which would make this
        // call throw.
        this.findPreference("pref_cache").setOnPreferenceClickListener(new ClearCachePreferenceListener(this));
    }
}
