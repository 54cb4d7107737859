package pl.elroza.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Klasa zawiera funkcjonalnoœæ weryfikacji licencji.
 */
public final class LicenseManager {
	/**
	 * Identyfikator urz¹dzenia.
	 */
	private String deviceId;
	/**
	 * Numer telefonu podpiêty do sieci Orange.
	 */
	private String phoneNumber = null;
	/**
	 * Status aplikacji.
	 */
	public String status = null;
	/**
	 * Klucz licencji.
	 */
	public String licenseKey = null;
	/**
	 * Flaga zadania weryfikacji licencji.
	 */
	@SuppressWarnings("unused")
	private boolean pendingCheck = false;
	/**
	 * Wystêpuje klient nieaktualny.
	 */
	private boolean outdated = false;
	/**
	 * Regex do weryfikacji odpowiedzi serwera licencji.
	 */
	private Pattern responsePattern = Pattern.compile("^\\d\\.[0-9]{9}$");
	/**
	 * Kontekst.
	 */
	private Context context;
	
	/**
	 * Inicjalizuje obiekt.
	 * 
	 * @param appcontext
	 *            Kontekst aktywnoœci.
	 */
	public LicenseManager(Context appcontext) {
		context = appcontext;		
	}
	
	/**
	 * Deszyfruje licencjê.
	 * 
	 * @param msg
	 *            Zaszyfrowana treœæ.
	 * @param key
	 *            Klucz; gdy null, uzywany jest identyfikator urzadzenia.
	 * @return Odszyfrowana treœæ.
	 * @throws IOException
	 *             B³¹d wejœcia-wyjœcia.
	 * @throws InvalidAlgorithmParameterException
	 *             Niepoprawny algorytm.
	 * @throws InvalidKeyException
	 *             Niepoprawny klucz.
	 * @throws NoSuchAlgorithmException
	 *             Algorytm nie istnieje.
	 * @throws NoSuchPaddingException
	 *             B³êdny padding.
	 */
	public final String decrypt(String msg, String key) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		
		// A null key means the device id followed by one space. A 15-digit id gives 16 bytes, an
		// AES-128 key. The fallback id "null" gives only 5 bytes, which init rejects with
		// InvalidKeyException.
		if (key == null) {
			if (deviceId == null) {
				readDeviceInfo();
			}
			key = String.valueOf(deviceId) + " ";
		}
		
		// A fixed 16-character IV, matching the 16-byte AES block that CBC requires.
		String casca = new String("5rechefE4UmAGuce");
		
		final byte[] jakies = Base64Codec.decode(msg.getBytes());
		
		// With NoPadding the decoded input must be a whole number of 16-byte blocks. Filler in the
		// plain text is removed by the trim() at the end.
		final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");			
		final byte[] PIN = key.getBytes();
		final SecretKeySpec KEY = new SecretKeySpec(PIN, "AES");
		final byte[] IV = casca.getBytes();
		final AlgorithmParameterSpec IVPS = new IvParameterSpec(IV);
		cipher.init(Cipher.DECRYPT_MODE, KEY, IVPS);

		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(jakies);
		final CipherInputStream cipherInputStream = new CipherInputStream(byteArrayInputStream, cipher);
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		// The buffer size only sets the read chunk. It has no link to the block size.
		final byte[] buffer = new byte[8];

		int bytessRead;
		while ((bytessRead = cipherInputStream.read(buffer)) != -1) {
		    byteArrayOutputStream.write(buffer, 0, bytessRead);
		}
		byteArrayOutputStream.flush();
		byteArrayOutputStream.close();
		cipherInputStream.close();
		byteArrayInputStream.close();
		
		// Bytes are turned into text with the platform default charset. trim() drops trailing
		// characters up to and including space.
		return byteArrayOutputStream.toString().trim();
	}
	
	/**
	 * Sprawdza u¿ycie lokalnego klucza.
	 * 
	 * @return False, jesli lokalny klucz jest wazny, true - w przeciwnym przypadku.
	 */
	public final boolean checkLicense() {
		// The result is inverted: false means the stored key is valid, and true covers a missing,
		// undecryptable or non-matching key.
		if (licenseKey != null) {
			String decryptResult = null;
			try {
				decryptResult = decrypt(licenseKey, null);
			} catch (Exception e) {
				// Any decryption failure counts as unlicensed and resets the status to "0".
				status = "0";
				return true;
			}

			// The pattern needs exactly 11 characters: a digit, a dot and nine digits. In
			// "1.234567891", status is "1.234" and the flag at index 10 is "1". A non-matching
			// text leaves status and outdated as they were.
			Matcher m = responsePattern.matcher(decryptResult.trim());

			if (m.find()) {
				String fragment = decryptResult.substring(10, 11);
				status = decryptResult.substring(0, 5);

				// Any difference from the manifest versionName, including the "" fallback, marks
				// the client as outdated.
				if (getAppVersion().equals(status)) {
					outdated = false;
				} else {
					outdated = true;
				}

				if (fragment.equals("1")) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Ustawia flage zadania weryfikacji licencji.
	 */
	public final void requestCheck() {
		pendingCheck = true;
	}
	
	/**
	 * Sprawdza, czy rozpoznawanie mowy jest obs³ugiwane.
	 * 
	 * @return True, jeœli usulga jest obs³ywana, False w przeciwnym razie.
	 */
	public final boolean hasSpeechRecognition() {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
			new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);		
		// True when at least one installed activity handles the speech recognition intent.
		return activities.size() != 0;
	}	
	
	/**
	 * Czy wersja aplikacji jest nieaktualna.
	 * 
	 * @return True w przypadku nieaktualnoœci.
	 */
	public final boolean isOutdated() {
		return outdated;
	}

	/**
	 * Zwraca numer tel. powi¹zany z SIM-em.
	 * 
	 * @return Numer telefonu.
	 */
	public final String getPhoneNumber() {
		return phoneNumber;
	}
	
	/**
	 * Weryfikuje aktualn¹ wersjê programu.
	 * 
	 * @return Nazwa wersji przechowywana w manifeŸcie.
	 */
	public final String getAppVersion() {
		// Stays "" when the package lookup fails, so the comparison with the status never matches.
		String version = "";

		try {
			PackageInfo packageInfo = null;
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	/**
	 * Odkodowanie otrzymanej licencji serwera oraz zapisanie informacji o statusie w obiekcie "LicenseManager".
	 */
	public final void fetchLicense() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();

		// The stored key is loaded first. Early returns below leave it in place, so checkLicense
		// can still use it offline.
		licenseKey = prefs.getString("klucz", null);

		final String sysInfo = context.getString(R.string.sys_info);
		
		WebClient wc = new WebClient(new DefaultHttpClient());
		String response = "";
		String decryptResult = "";
		String decryptinfo = "";
		
		try {
			// The request address is itself kept encrypted. It is decrypted with the last 16
			// characters of the sys_info resource as the key.
			decryptinfo = decrypt("alZNAXBKPuq9tJ/jGRS+8auNG9CjJa6wMvsu0E4Q4S4=", sysInfo.substring(sysInfo.length() - 16));
			wc.setUrl(decryptinfo);
			wc.setMethod("POST");
			// Sends whatever readDeviceInfo last stored. Decrypting with an explicit key above
			// does not read it.
			wc.addParam("id", deviceId);		
			wc.send();
			response = wc.getResult();
			// The reply is decrypted with the device key, the same key checkLicense uses later on
			// the stored copy.
			decryptResult = decrypt(response, null);
			
		} catch(Exception e) {
			// Network and decryption errors leave both licenseKey and the preferences unchanged.
			status = "0";
			return;
		}
		
		Matcher m = responsePattern.matcher(decryptResult.trim());
		
		if (m.find()) {			
			String fragment = decryptResult.substring(10, 11);
			status = decryptResult.substring(0, 5);
			
			if (getAppVersion().equals(status)) {
				outdated = false;
			} else {
				outdated = true;
			}		
			
			if (fragment.equals("1")) {
				// The encrypted reply, not the plain text, is saved. This lets checkLicense verify
				// it again with the device key.
				edit.putString("klucz", response);
				edit.commit();				
				licenseKey = response;				
			} else {
				licenseKey = null;
				edit.remove("klucz");
				edit.commit();				
			}
		}
	}
	
	/**
	 * Odczytuje identyfikator urzadzenia oraz numer telefonu (sim).
	 */
	public final void readDeviceInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
			
		deviceId = telephonyManager.getDeviceId();
		
		// Only a 15-digit id is kept. Anything else becomes the text "null", the same string
		// String.valueOf gives for a null id in decrypt.
		if ((deviceId != null) && !deviceId.matches("[0-9]{15}")) {
			deviceId = "null";
		}

		String operatorName = telephonyManager.getNetworkOperatorName();

		// The number is read only when the operator name contains "orange" in any letter case.
		// Otherwise phoneNumber stays null.
		if (operatorName != null && operatorName.toLowerCase().contains("orange")) {					
			phoneNumber = telephonyManager.getLine1Number();
			if (phoneNumber != null) {
				phoneNumber = ElroZa.phoneHelper.normalizeNumber(phoneNumber);
			}
		}
	}
}
