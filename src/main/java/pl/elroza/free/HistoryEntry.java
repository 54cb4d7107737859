package pl.elroza.free;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Representacja pojedynczego wpisu historii wiadomosci.
 */
public final class HistoryEntry {
	// atrybuty wpisu
	private String recordId = null;
	private String phoneNumber = null;
	private String contactName = null;
	private String gateway = null;
	private String date = null;
	private String text = null;
	
	/**
     * Pobiera ID wpisu
     * @return ID wpisu
     */
	public final String getRecordId() {
		return this.recordId;
	}
	
	/**
     * Ustawia ID wpisu
     * @param recordId ID wpisu
     */
	public final void setRecordId(String recordId) {
		this.recordId = recordId;
	}
	
	/**
     * Pobiera numer telefonu wpisu
     * @return Numer telefonu
     */
	public final String getPhoneNumber() {
		return this.phoneNumber;
	}
	
	/**
     * Ustawia numer telefonu wpisu
     * @param phoneNumber Numer telefonu
     */
	public final void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	/**
     * Pobiera nazwe kontaktu wpisu
     * @return Nazwa kontaktu
     */
	public final String getContactName() {
		return this.contactName;
	}
	
	/**
     * Ustawia nazwe kontaktu wpisu
     * @param contactName Nazwa kontaktu
     */
	public final void setContactName(String contactName) {
		this.contactName = contactName;
	}
	
	/**
     * Pobiera nazwe bramki wpisu
     * @return Nazwa bramki
     */
	public final String getGateway() {
		return this.gateway;
	}
	
	/**
     * Ustawia nazwe bramki wpisu
     * @param gateway Nazwa bramki
     */
	public final void setGateway(String gateway) {
		this.gateway = gateway;
	}
	
	/**
     * Pobiera przyjazny format daty wpisu
     * @return Data
     */
	public final String getDisplayDate() {
    	// The stored date is parsed as "yyyy-MM-dd HH:mm:ss"; the label depends on how far it lies
    	// from now: same day gives the time, one day back gives "yesterday", same week gives the
    	// weekday name, anything else gives "dd-MM-yyyy".
    	Calendar curCal = Calendar.getInstance();
    	Calendar dateCal = Calendar.getInstance();
    	String tempDate = null;
    	SimpleDateFormat timeFormat = null;
    	Date entryDate = new Date();
		SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// A date that fails to parse is swallowed and entryDate stays at the current moment, so a
		// malformed entry is shown as if sent just now.
		try {
			entryDate = parseFormat.parse(this.date);
		} 
		catch (ParseException pe) {}
		
		dateCal.setTime(entryDate);
		
		// Day-of-year differences are only meaningful within one year; an entry from 31 December
		// viewed on 1 January falls to the full date, not "yesterday".
		if (dateCal.get(Calendar.YEAR) == curCal.get(Calendar.YEAR)) {
			int yearDay = dateCal.get(Calendar.DAY_OF_YEAR);
			int curYearDay = curCal.get(Calendar.DAY_OF_YEAR);
			int week = dateCal.get(Calendar.WEEK_OF_YEAR);
			int curWeek = curCal.get(Calendar.WEEK_OF_YEAR);
			
			// A future date gives a negative difference and lands in the default branch.
			switch (curYearDay - yearDay) {
				case (0):
					timeFormat = new SimpleDateFormat("HH:mm:ss");
					tempDate = timeFormat.format(entryDate);						
					break;
				case (1):
					tempDate = ElroZa.appContext.getString(R.string.historia_wczoraj);
					break;
				default:
					// Week numbers follow the default locale's first day of week, so whether an
					// older day shows a weekday name depends on the locale.
					if (week == curWeek) {
						int dayIndex = dateCal.get(Calendar.DAY_OF_WEEK);
						
						// The default branch is never reached.
						switch (dayIndex) {
							case Calendar.SUNDAY:
								tempDate = ElroZa.appContext.getString(R.string.historia_niedziela);
								break;
							case Calendar.MONDAY:
								tempDate = ElroZa.appContext.getString(R.string.historia_poniedzialek);
								break;
							case Calendar.TUESDAY:
								tempDate = ElroZa.appContext.getString(R.string.historia_wtorek);
								break;
							case Calendar.WEDNESDAY:
								tempDate = ElroZa.appContext.getString(R.string.historia_sroda);
								break;
							case Calendar.THURSDAY:
								tempDate = ElroZa.appContext.getString(R.string.historia_czwartek);
								break;
							case Calendar.FRIDAY:
								tempDate = ElroZa.appContext.getString(R.string.historia_piatek);
								break;
							case Calendar.SATURDAY:
								tempDate = ElroZa.appContext.getString(R.string.historia_sobota);
								break;
							default:
								tempDate = parseFormat.format(entryDate);
								break;
						}
					}
					else {
						timeFormat = new SimpleDateFormat("dd-MM-yyyy");
						tempDate = timeFormat.format(entryDate);
					}
			}
		}
		else {
			timeFormat = new SimpleDateFormat("dd-MM-yyyy");
			tempDate = timeFormat.format(entryDate);
		}
		
		return tempDate;
	}
	
	/**
     * Ustawia date wpisu
     * @param date Data wpisu
     */
	public final void setDate(String date) {
		this.date = date;
	}
	
	/**
     * Pobiera pelna acz przyjazna date, wraz z godzina
     * @return Data i czas wiadomosci
     */
	public final String getFullDate() {
		// As in getDisplayDate, a parse failure falls back to the current time instead of failing.
		Date entryDate = new Date();
		SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			entryDate = parseFormat.parse(this.date);
		} 
		catch (ParseException pe) {}
		
		SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		return displayFormat.format(entryDate);
	}
	
	/**
     * Ustawia tresc wpisu
     * @param text Tresc wiadomosci
     */
	public final void setText(String text) {
		this.text = text;
	}
	
	/**
     * Pobiera tresc wpisu
     * @return Tresc wiadomosci
     */
	public final String getText() {
		return this.text;
	}
}
