/*
 * Validates the login and password typed on the account screen and writes them to SmsDatabase,
 * either updating the edited account (request code 0) or adding a new one (request code 2). Each
 * rejection is reported as a toast and leaves the screen open; success finishes the activity with
 * result code 1.
 */
package pl.elroza.free;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

/**
 * Listener przycisku zapisu konta.
 */
final class SaveAccountListener implements View.OnClickListener {
	// aktywnosc obslugi konta
	final Konto owner;
	
	/**
     * Konstruktor obiektu
     * @param context Aktywnosc nadrzedna
     */
	SaveAccountListener(Konto context) {
		this.owner = context;
	}
	
	/**
     * Weryfikuje i zapisuje dane konta.
     * @param v Widok klikniety
     */
	public final void onClick(View v) {
		owner.login = owner.loginField.getText().toString();
		owner.password = owner.passwordField.getText().toString();
		
		if (owner.login.length() == 0) {
			Toast toast = Toast.makeText(owner.getApplicationContext(), owner.getString(R.string.label_wprowadz_login), Toast.LENGTH_LONG);

			// A BadTokenException from showing the toast is caught so the click handler returns
			// normally.
			try {
				toast.show();
			}
			catch (WindowManager.BadTokenException ex) {}
		}
		else if (owner.password.length() == 0) {
			Toast toast = Toast.makeText(owner.getApplicationContext(), owner.getString(R.string.label_wprowadz_haslo), Toast.LENGTH_LONG);

			try {
				toast.show();
			}
			catch (WindowManager.BadTokenException ex) {}
		}
		else {
			// A maxLength of -1 turns this check off; otherwise a login shorter than it is
			// rejected, so with maxLength 9 the login 12345678 fails.
			if (owner.maxLength != -1) {
				if (owner.login.length() < owner.maxLength) {
					Toast toast = Toast.makeText(owner.getApplicationContext(), String.format(owner.getString(R.string.label_login_dlugosc), owner.maxLength), Toast.LENGTH_LONG);

					try {
						toast.show();
					}
					catch (WindowManager.BadTokenException ex) {}
					
					return;
				}
			}

			Intent intent = new Intent();
			owner.accountStore = new SmsDatabase(owner.getApplicationContext());
			boolean accountExists = false;
			
			List<String> logins = owner.accountStore.getAccountValues(owner.gateName, "login");
			
			switch (owner.requestCode) {
				case 0:
					
					// edytujemy dane konta
					Iterator<String> iter = logins.iterator();
					int id = -1;
					
					// Each stored login is mapped to its id; a match with an id other than the
					// edited account is a duplicate, while a match with the same id is the account
					// keeping its own login.
					while (iter.hasNext()) {
						String acc = iter.next();
						id = owner.accountStore.findAccountId(owner.gateName, acc);
						if (acc.equals(owner.login)) {
							if (id != owner.accountId) {
								accountExists = true;
								owner.accountStore.close();
								Toast toast = Toast.makeText(owner.getApplicationContext(), owner.getResources().getString(R.string.kom_konto_istnieje), Toast.LENGTH_LONG);
								
								try {
									toast.show();
								}
								catch (WindowManager.BadTokenException ex) {}
								
								// This break leaves only the while loop; accountExists then skips
								// the update, and the store is already closed.
								break;
							}
						}
						
					}
					
					if (!accountExists) {
						owner.accountStore.updateAccount(owner.accountId, owner.gateName, owner.login, owner.password);
						owner.accountStore.close();
						owner.setResult(1, intent);
						owner.finish();
					}
					
					break;
					
				case 2:
					// A new account needs a login not yet stored for this gateway; contains
					// compares with equals, so the match is exact and case-sensitive.
					accountExists = logins.contains(owner.login);
					
					if (!accountExists) {
						owner.accountStore.addAccount(owner.gateName, owner.login, owner.password);
						owner.accountStore.close();
						owner.setResult(1, intent);
						owner.finish();
					}
					else {
						owner.accountStore.close();
						Toast toast = Toast.makeText(owner.getApplicationContext(), owner.getResources().getString(R.string.kom_konto_istnieje), Toast.LENGTH_LONG);

						try {
							toast.show();
						}
						catch (WindowManager.BadTokenException ex) {}
					}
			}
		}	
	}
	
}
