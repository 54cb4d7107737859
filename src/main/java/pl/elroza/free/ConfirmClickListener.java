package pl.elroza.free;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Klasa implementuje obsługę naciśnięcia przycisku oraz walidację daty wysyłki.
 */
final class ConfirmClickListener implements View.OnClickListener {
	/**
	 * Walidowane okno dialogowe
	 */
	final DateTimeDialog dialog;
	/**
	 * Obiekt kontekstu.
	 */
	private final Context context;

	/**
	 * Tworzy obiekt obsługi przycisku zatwierdzania daty wysyłki
	 * 
	 * @param dialog
	 *            Walidowane okno dialogowe
	 * @param context
	 *            Kontekst
	 */
	ConfirmClickListener(DateTimeDialog dialog, Context context) {
		this.dialog = dialog;
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public final void onClick(View v) {
		// set() below replaces only the date, hour and minute, so the seconds and milliseconds of
		// this moment stay in the selected time.
		dialog.selectedDate = Calendar.getInstance();

		int day = dialog.datePicker.getDayOfMonth();
		int month = dialog.datePicker.getMonth();
		int year = dialog.datePicker.getYear();

		int hour = dialog.timePicker.getCurrentHour();
		int minute = dialog.timePicker.getCurrentMinute();

		dialog.selectedDate.set(year, month, day, hour, minute);

		// Czy data nie jest z przeszłości
		boolean correct = false;

		// Seconds are zeroed here but not in the selection, so the current minute still passes: at
		// 12:30:45, picking 12:30 gives 12:30:45 against 12:30:00.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);

		if (dialog.selectedDate.compareTo(now) != -1) {
			// Czy nie jest za bardzo w przyszłości
			now.add(dialog.gateway.getPeriod(), dialog.gateway.getFreeLimit());

			if (dialog.selectedDate.compareTo(now) <= 0)
				correct = true;
		}

		if (correct) {
			String msg = context.getResources().getString(
					R.string.kom_zostanie_wyslany)
					+ "<font color=" + context.getResources().getColor(R.color.kolor_ok) + "><b><br>"
					+ dialog.getFormattedDateTime()
					+ "</b></font>";

			Toast.makeText(context, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
			((ElroZa) context).selectedDate = dialog.selectedDate;
			dialog.dismiss();
		} else {
			String msg = "<b><font color=" + context.getResources().getColor(R.color.kolor_blad) + ">"
					+ context.getResources().getString(R.string.kom_data)
					+ "</font></b>";

			Toast.makeText(context, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
			// On rejection the dialog stays open and the getters return null until a valid time is
			// confirmed.
			dialog.selectedDate = null;
		}
	}
}
