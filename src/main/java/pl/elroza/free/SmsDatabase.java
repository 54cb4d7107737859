package pl.elroza.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasa implementuje komunikację z bazą danych SQLite dla programu
 */

public final class SmsDatabase {
	/**
	 * Baza danych
	 */
	private SQLiteDatabase database;
	/**
	 * Kontekst dla potrzeb dostępu do bazy danych
	 */
	private Context context;

	/**
	 * Nawiązuje połączenie z bazą danych ze schematem CREATE TABLE IF NOT
	 * EXISTS (...) do stworzenia tabel
	 * 
	 * @param context
	 *            Kontekst do nawiązania połączenia z bazą
	 */

	public SmsDatabase(Context context) {
		this.context = context;
		// onCreate runs on every open, not only on first creation. Its IF NOT EXISTS statements
		// make this repeatable and restore missing tables.
		SmsDatabaseHelper databaseWrapper = new SmsDatabaseHelper(this.context);
		database = databaseWrapper.getWritableDatabase();
		databaseWrapper.onCreate(database);
	}

	/**
	 * Usuwa najstarsze wpisy historii SMS
	 * 
	 * @param limit
	 *            Liczba usuwanych wpisow
	 */

	private void trimHistory(int limit) {
		try {
			// Deletes up to limit rows picked by the subquery. Errors are swallowed, so the insert
			// that follows still runs.
			database.execSQL("DELETE FROM historia WHERE id IN (SELECT id FROM historia LIMIT "
							+ String.valueOf(limit) + ")");
		} catch (SQLiteException e) {
			// Trudno
		}

	}

	/**
	 * Aktualizuje rekord o wskazanym {@code id}
	 * 
	 * @param id
	 *            ID rekordu
	 * @param gateway
	 *            Bramka
	 * @param login
	 *            Login
	 * @param password
	 *            Hasło
	 * @return ID zmieniones rekordu
	 */

	public final long updateAccount(int id, String gateway, String login,
			String password) {
		ContentValues newEntry = new ContentValues();
		newEntry.put("bramka", gateway);
		newEntry.put("login", login);
		newEntry.put("haslo", password);

		long rowId = -1;
		try {
			// update() returns the number of affected rows: 0 when no row has this id, -1 only
			// after an exception.
			rowId = database.update("konta", newEntry, "id=?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			// something happened
		}
		return rowId;
	}

	/**
	 * Dodaje konto wpisaju-SMS
	 * 
	 * @param gateway
	 *            Bramka
	 * @param login
	 *            Login
	 * @param password
	 *            Hasło
	 * @return ID dodania rekordu
	 */

	public final long addAccount(String gateway, String login, String password) {
		ContentValues newEntry = new ContentValues();
		newEntry.put("bramka", gateway);
		newEntry.put("login", login);
		newEntry.put("haslo", password);

		long rowId = -1;
		try {
			// insertOrThrow throws on constraint failures such as a null in a NOT NULL column. The
			// exception is caught and -1 returned.
			rowId = database.insertOrThrow("konta", null, newEntry);
		} catch (Exception e) {
			// something happened
		}
		return rowId;
	}

	/**
	 * Dodaje rekord historii wysyłki
	 * 
	 * @param phone
	 *            Telefon odbiorcy
	 * @param gateway
	 *            Bramka
	 * @param date
	 *            Data
	 * @param text
	 *            Treść SMS
	 * @return ID dodania rekordu
	 */

	public final long addHistory(String phone, String gateway, String date,
			String text) {
		ContentValues newEntry = new ContentValues();
		newEntry.put("telefon", phone);
		newEntry.put("bramka", gateway);
		newEntry.put("data", date);
		newEntry.put("tresc", text);

		long rowId = -1;
		try {
			rowId = database.insertOrThrow("historia", null, newEntry);
		} catch (Exception e) {
			// something happened
		}
		return rowId;
	}

	/**
	 * Dodaje rekord historii wysylki, usuwajac najstarsze wpisy, gdy liczba
	 * wpisow osiagnela limit
	 * 
	 * @param phone
	 *            Telefon odbiorcy
	 * @param gateway
	 *            Bramka
	 * @param date
	 *            Data
	 * @param text
	 *            Tresc SMS
	 * @param limit
	 *            Maksymalna liczba wpisow historii
	 * @return ID dodania rekordu
	 */

	public final long addHistory(String phone, String gateway, String date,
			String text, int limit) {
		// After a successful trim the table ends at the limit. With limit 100, count 100 deletes 1
		// row and count 103 deletes 4, leaving 100 rows after the insert.
		int count = countHistory();
		long rowId;
		if (count < limit) {
			rowId = addHistory(phone, gateway, date, text);
		} else {
			int excess = count - limit;
			if (excess == 0) {
				trimHistory(1);
				rowId = addHistory(phone, gateway, date, text);
			} else {
				excess++;
				trimHistory(excess);
				rowId = addHistory(phone, gateway, date, text);
			}
		}
		return rowId;
	}

	/**
	 * Dodaje rekord ostatnio używanego numeru (wraz z bieżącą datą; funkcja
	 * autocomplete)
	 * 
	 * @param number
	 *            Numer
	 * @param operator
	 *            Operator
	 * @param date
	 *            Data użycia
	 * @return ID dodania rekordu
	 */

	public final long addPhoneNumber(String number, String operator, String date) {
		ContentValues newEntry = new ContentValues();
		newEntry.put("telefon", number);
		newEntry.put("operator", operator);
		newEntry.put("data", date);

		long rowId = -1;
		try {
			// insert() returns -1 instead of throwing. telefon is the primary key, so an already
			// stored number keeps its old row.
			rowId = database.insert("numery", null, newEntry);
		} catch (Exception e) {
			// something happened
		}
		return rowId;
	}

	/**
	 * Pobiera porcje rekordow historii wysylki wzgledem wskazanego ID.
	 * 
	 * @param recordId
	 *            ID rekordu
	 * @param desc
	 *            Porzumkować wyniki zapytania
	 * @param resultCount
	 *            Maksymalna ilość zwracanych wierszy
	 * @return Lista obiektow HistoryEntry
	 */

	public final ArrayList getHistory(String recordId, boolean desc,
			String resultCount) {
		ArrayList ret = new ArrayList();

		// A recordId of "-1" removes the filter and returns the newest rows.
		String selection = "id < ?";
		String[] selectionArgs = { recordId };

		if (recordId.equals("-1")) {
			selection = null;
			selectionArgs = null;
		}
		
		// The row limit travels inside the ORDER BY text because this query() overload has no
		// limit argument. resultCount must be numeric.
		String ordering = "id DESC LIMIT " + resultCount;

		// Both modes return rows with the highest id first. For ids 1 to 10, recordId "5" and
		// count "3", false gives 4,3,2. True queries 6,7,8 and reads it backwards as 8,7,6.
		if (desc) {
			selection = "id > ?";
			ordering = "id LIMIT " + resultCount;
		}

		Cursor cursor = database.query("historia", null, selection,
				selectionArgs, null, null, ordering);

		if (desc) {
			if (cursor.moveToLast()) {
				do {
					HistoryEntry newEntry = new HistoryEntry();
					// A null projection returns columns in table order: id, telefon, bramka, data,
					// tresc.
					newEntry.setRecordId(cursor.getString(0));
					newEntry.setPhoneNumber(cursor.getString(1));
					newEntry.setGateway(cursor.getString(2));
					newEntry.setDate(cursor.getString(3));
					newEntry.setText(cursor.getString(4));
					ret.add(newEntry);
				} while (cursor.moveToPrevious());
			}
		} else {
			if (cursor.moveToFirst()) {
				do {
					HistoryEntry newEntry = new HistoryEntry();
					newEntry.setRecordId(cursor.getString(0));
					newEntry.setPhoneNumber(cursor.getString(1));
					newEntry.setGateway(cursor.getString(2));
					newEntry.setDate(cursor.getString(3));
					newEntry.setText(cursor.getString(4));
					ret.add(newEntry);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return ret;
	}

	/**
	 * Pobiera warotści określnej kolumny dla danej bramki.
	 * 
	 * @param gateway
	 *            Nazwa bramki
	 * @param valueName
	 *            Kolumna
	 * @return Array wartości przypisanych do bramki i kolumny
	 */

	public final List getAccountValues(String gateway, String valueName) {
		// LIKE treats % and _ in the gateway as wildcards and matches ASCII letters regardless of
		// case.
		String selection = "bramka LIKE ?";
		String args[] = { gateway };

		List ret = new ArrayList();
		Cursor cursor = database.query("konta", new String[] { valueName },
				selection, args, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				ret.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return ret;
	}

	/**
	 * Zamyka połączenie z bazą danych, należy je wywołać po zakończeniu
	 * prowadzenia operacji w bazie danych.
	 */
	public final void close() {
		this.database.close();
	}

	/**
	 * Usuwa rekord wpisu SMS wskazanego przez parametr
	 * 
	 * @param id
	 *            ID rekordu
	 */

	public final void deleteAccount(int id) {
		try {
			database.delete("konta", "id=?", new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			// Trudno
		}

	}

	/**
	 * Usuwa rekord historii wysyłki o wskazanym ID.
	 * 
	 * @param recordId
	 *            ID rekordu
	 */

	public final void deleteHistory(String recordId) {
		try {
			database.delete("historia", "id = ?", new String[] { recordId });
		} catch (SQLiteException e) {
			// Trudno
		}

	}

	/**
	 * Zwraca ID rekordu z tabeli kont <b>konta</b> o podanej bramce i loginie
	 * 
	 * @param gate
	 *            Bramka
	 * @param login
	 *            Login
	 * @return ID rekordu
	 */

	public final int findAccountId(String gate, String login) {
		int id = -1;
		Cursor cursor = database.query("konta", new String[] { "id" },
				"bramka LIKE ? AND login LIKE ?", new String[] { gate, login },
				null, null, null);

		if (cursor.moveToFirst()) {
			// Only the first matching row is used when several accounts match.
			id = Integer.parseInt(cursor.getString(0));
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return id;
	}

	/**
	 * Zwraca operator telekomunikacyjny dla podanego numeru.
	 * 
	 * @param number
	 *            Numer telefonu
	 * @return Operator telekomunikacyjny, <code>null</code> jeżeli brak w bazie
	 *         informacji o operatorze dla zadanego numeru
	 */

	public final String getOperator(String number) {
		String selection = "telefon LIKE ?";
		String args[] = { number };

		String operator = null;
		Cursor cursor = database.query("numery", new String[] { "operator" },
				selection, args, null, null, null);

		if (cursor.moveToFirst()) {
			operator = cursor.getString(0);
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return operator;
	}

	/**
	 * Usuwa z pamięci podręcznej ostatnio używane numerów telefonów sprzed
	 * określonej liczby dni
	 * 
	 * @param maxAge
	 *            Maksymalny wiek w dniach
	 */
	public final void deleteOldNumbers(int maxAge) {
		try {
			// For maxAge 30 the bound is date('now', '-30 day'). A data value that date() cannot
			// parse gives NULL, so that row is kept.
			database.execSQL("DELETE FROM numery WHERE date(data) < date('now', '-" + maxAge + " day')");
		} catch (SQLiteException e) {
			// Trudno
		}
	}

	/**
	 * Sprawdza, czy baza danych nie występuje zauszkodzenie i czy nie
	 * zachodzi potrzeba lecznicza.
	 * 
	 * @return True, jeżeli bazie jest potrzebna kuracja, False, jeżeli jest OK
	 */

	public final boolean isCorrupt() {
		Cursor cursor = database.query("konta", new String[] { "id", "bramka",
				"login", "haslo" }, null, null, null, null, "bramka desc");

		try {
			// Rows are read to make damaged pages surface. Only SQLiteDatabaseCorruptException is
			// turned into true; other exceptions propagate.
			cursor.moveToFirst();
			cursor.moveToLast();

			if (cursor != null && !cursor.isClosed())
				cursor.close();

			return false;
		} catch (SQLiteDatabaseCorruptException e) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();

			return true;
		}
	}

	/**
	 * Usuwa dane przechowywane w tabeli <b>historia</b>
	 */

	public final void clearHistory() {
		try {
			database.delete("historia", null, null);
		} catch (SQLiteException e) {
			// Trudno
		}

	}

	/**
	 * Zwraca łączną liczbę wiadomości w historii przechowywanych w bazie danych
	 * 
	 * @return Liczbę wpisów historii przechowywanych w bazie
	 */

	public final int countHistory() {
		// count(*) always yields one row, even for an empty table.
		Cursor cursor = database.query("historia", new String[] { "count(*)" },
				null, null, null, null, null);

		if (cursor.moveToFirst()) {
			int ret = cursor.getInt(0);

			if (cursor != null && !cursor.isClosed())
				cursor.close();

			return ret;
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return 0;
	}

	/**
	 * Zwraca tablicę 10 częściej używanych numerów
	 * 
	 * @return Array zawierający jako <b>string</b>, wiersze w postaci
	 *         NUMER-TELEFONU;ILE-RAZY-U¯YTO-NUMER
	 */

	public final ArrayList getTopPhones() {
		ArrayList ret = new ArrayList();

		// Groups history by number, orders by use count and keeps 10 groups. Each entry has the
		// form "<number>;7".
		Cursor cursor = database.query(true, "historia", new String[] {
				"telefon", "count(telefon) as ilosc" }, null, null, "telefon",
				null, "ilosc desc", "10");

		if (cursor.moveToFirst()) {
			do {
				ret.add(cursor.getString(0) + ";" + cursor.getInt(1));
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return ret;
	}

	/**
	 * Zwraca tablicę częściej używanych bramek
	 * 
	 * @return Array zawierający jako <b>string</b>, wiersze w postaci
	 *         BRAMKA;ILOŚĆ-UŻYĆ
	 */

	public final ArrayList getTopGateways() {
		ArrayList ret = new ArrayList();

		Cursor cursor = database.query(true, "historia", new String[] {
				"bramka", "count(bramka) as ilosc" }, null, null, "bramka",
				null, "ilosc desc", null);

		if (cursor.moveToFirst()) {
			do {
				ret.add(cursor.getString(0) + ";" + cursor.getInt(1));
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return ret;
	}

	/**
	 * Zwraca łączną długość wszystkich wysyłanych wiadomości
	 * 
	 * @return Całkowita liczba znaków we wszystkich SMS-ach
	 */

	public final int getTotalContentLength() {
		// Rows with a null tresc add nothing to the sum.
		Cursor cursor = database.query("historia",
				new String[] { "sum(length(tresc))" }, null, null, null,
				null, null, null);

		if (cursor.moveToFirst()) {
			int ret = cursor.getInt(0);

			if (cursor != null && !cursor.isClosed())
				cursor.close();

			return ret;
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return 0;
	}

	/**
	 * Zwraca statystyki najpopularniejszych dni tygodnia
	 * 
	 * @return Ilość wysyłanych wiadomości w każdym z 7 dni tygodnia. Indeks 0
	 *         dla niedzieli
	 */

	public final int[] getWeekdayCounts() {
		int[] ret = new int[7];
		// beda numery 0-6
		Cursor cursor = database.query(true, "historia", new String[] {
				"strftime('%w',data) as dzien", "count(*)" }, null, null,
				"dzien", null, null, null);

		if (cursor.moveToFirst()) {
			do {
				ret[cursor.getInt(0)] = cursor.getInt(1);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return ret;
	}

	/**
	 * Usuwa z bazy danych informację o ostatnio używanych numerach telefonów
	 */

	public final void clearPhoneNumbers() {
		try {
			database.delete("numery", null, null);
		} catch (SQLiteException e) {
			// Trudno
		}

	}
}
