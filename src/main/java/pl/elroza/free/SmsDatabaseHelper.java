package pl.elroza.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Klasa przechowująca zapytania tworzące strukturę bazy danych wykorzystywanej
 * przez program
 * 
 */
final class SmsDatabaseHelper extends SQLiteOpenHelper {

	SmsDatabaseHelper(Context context) {
		// Version 1. Raising it runs onUpgrade, which discards all stored data.
		super(context, "SMS.db", null, 1);
	}

	/**
	 * Funkcja wykonuje zapytania tworzące bazę danych
	 */

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets SmsDatabase call this again on every open without an error.
		db.execSQL("CREATE TABLE IF NOT EXISTS konta(id INTEGER PRIMARY KEY AUTOINCREMENT, bramka TEXT NOT NULL, login TEXT NOT NULL, haslo TEXT NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS historia(id INTEGER PRIMARY KEY AUTOINCREMENT, telefon TEXT NOT NULL, bramka TEXT NOT NULL, data DATE NOT NULL, tresc TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS numery(telefon TEXT PRIMARY KEY, operator TEXT NOT NULL, data DATE NOT NULL)");
	}

	/**
	 * Funkcja wykonuje zapytanie usuwające wszystkie tabele, po czym wykonuje
	 * onCreate() aby stowrzyć całość na nowo
	 */

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: accounts, history and cached numbers are all dropped before the tables are
		// recreated.
		db.execSQL("DROP TABLE IF EXISTS konta");
		db.execSQL("DROP TABLE IF EXISTS historia");
		db.execSQL("DROP TABLE IF EXISTS numery");
		this.onCreate(db);
	}
}
