package pl.elroza.free;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Klasa reprezentuje okno dialogowe, które umożliwia użytkownikowi wybór czasu
 * wysyłki.
 */

public final class DateTimeDialog extends Dialog {
	/**
	 * Wybrana przez użytkownika data.
	 */
	Calendar selectedDate;
	/**
	 * Kontekst okna dialogowego.
	 */
	Context context;
	/**
	 * Bramka SMS, dla której ma zostać zablokowana godzina.
	 */
	Gateway gateway;
	/**
	 * Kontrolka przechowująca godzinę.
	 */
	TimePicker timePicker;
	/**
	 * Kontrolka przechowująca datę.
	 */
	DatePicker datePicker;
	/**
	 * Potwierdz
	 */
	Button okButton;
	/**
	 * Anuluj
	 */
	Button cancelButton;

	/**
	 * Tworzy obiekt okna wyboru daty
	 * 
	 * @param context
	 *            Kontekst
	 * @param gateway
	 *            Bramka, dla której go tworzymy (potrzebne ograniczenia)
	 */

	public DateTimeDialog(Context context, Gateway gateway) {
		super(context);

		this.context = context;
		// Android requires window features to be requested before setContentView. Called later, it
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.wybor_daty);
		
		this.gateway = gateway;
		
		// The views are looked up only after setContentView. Before it, findViewById returns null.
		timePicker = (TimePicker) findViewById(R.id.wybor_godziny);
		datePicker = (DatePicker) findViewById(R.id.wybor_daty);
		okButton = (Button)findViewById(R.id.przycisk_ustaw);
        cancelButton = (Button)findViewById(R.id.przycisk_anuluj);
        timePicker.setIs24HourView(true);
        
        okButton.setOnClickListener(new ConfirmClickListener(this, context));
        cancelButton.setOnClickListener(new CancelClickListener(this));
	}

	/**
	 * Zwraca wybrana przez użytkownika druge wysyłki
	 * 
	 * @return Wybrana przezużytkownika data
	 */

	public final String getTimeMillis() {
		// Epoch milliseconds as text. Null when nothing was confirmed or the dialog was cancelled.
		return selectedDate == null ? null : String.valueOf(selectedDate.getTimeInMillis());
	}

	/**
	 * Zwraca minuty od "teraz" do momentu wysyłki
	 * 
	 * @return Liczba minut
	 */
	public final String getMinutesUntil() {
		if (selectedDate != null) {
			Calendar now = Calendar.getInstance();
			now.set(Calendar.SECOND, 0);

			// Integer division truncates: a selection 90 s ahead gives 1. Zero and negative
			// results are reported as null.
			int minutes = (int) ((selectedDate.getTime().getTime() - now
					.getTime().getTime()) / 1000 / 60);
			return minutes > 0 ? String.valueOf(minutes) : null;
		}

		return null;
	}

	/**
	 * Zwraca sformatowaną do postaci DD.MM.YYYY HH:MM datę wysyłki
	 * 
	 * @return Sformatowana data
	 */

	public final String getFormattedDateTime() {
		if (selectedDate == null)
			return null;

		// Each field except the year is zero-padded to two digits, so hour 9 and minute 7 give
		// "09:07".
		String day = String.valueOf(selectedDate.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = "0" + day;
		}

		// Calendar.MONTH counts from 0, hence the +1: index 0 becomes "01".
		String month = String.valueOf(selectedDate.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}

		String year = String.valueOf(selectedDate.get(Calendar.YEAR));

		String hour = String.valueOf(selectedDate.get(Calendar.HOUR_OF_DAY));
		if (hour.length() == 1) {
			hour = "0" + hour;
		}

		String minute = String.valueOf(selectedDate.get(Calendar.MINUTE));
		if (minute.length() == 1) {
			minute = "0" + minute;
		}

		return day + "." + month + "." + year + " " + hour + ":" + minute;
	}
}
