/*
 * On confirming a send, raises pendingSends and shows it in the title, copies the message details
 * onto the activity, and starts a worker thread that runs the activity.
 */
package pl.elroza.free;

import android.content.DialogInterface;

final class SendConfirmListener implements DialogInterface.OnClickListener {
	final ElroZa activity;
	private final String signature;
	private final String num;
	private final String message;
	private final String gate;
	private final String date;
	private final String account;
	private final boolean tryb;
	
	SendConfirmListener(ElroZa a, String nr_tel, String tresc, String bramka, String podpis, String data_wyslania, String konto, boolean tryb_zaawansowany) {
		activity = a;
		num = nr_tel;
		message = tresc;
		gate = bramka;
		signature = podpis;
		date = data_wyslania;
		account = konto;
		tryb = tryb_zaawansowany;		
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// MessageHandler lowers this count again when a result (1000) or a stop (1002) arrives.
		activity.pendingSends++;
		String tytul = String.format(activity.getResources().getString(R.string.tytul_wysylanie), activity.pendingSends);
		activity.setTitle(tytul);
		// The details are stored before the thread starts, so the worker sees them.
		activity.phoneNumber = num;
		activity.messageText = message;
		activity.gatewayName = gate;
		activity.signature = signature;
		activity.sendDate = date;
		activity.account = account;
		activity.sendMode = tryb;
		// The activity is the Runnable, and the thread name carries the code 1008.
		activity.worker = new Thread(activity, String.valueOf(1008));
		activity.worker.start();
	}
}
