/*
 * Handles a click on a settings preference by deleting the stored phone numbers through
 * SmsDatabase, closing it, and showing a long toast. Returning true marks the click as consumed.
 */
package pl.elroza.free;

import android.preference.Preference;
import android.widget.Toast;

final class ClearCachePreferenceListener implements Preference.OnPreferenceClickListener {

	ClearCachePreferenceListener(Ustawienia ustawienia) {
		settings = ustawienia;
	}

	final Ustawienia settings;

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		SmsDatabase smsDatabase = new SmsDatabase(settings.getBaseContext());
		smsDatabase.clearPhoneNumbers();
		// The database is closed right after its single call so it is not left open.
		smsDatabase.close();
		Toast.makeText(settings.getBaseContext(), settings.getString(R.string.kom_cache), Toast.LENGTH_LONG).show();
		return true;
	}
}
