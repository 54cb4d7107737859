package pl.elroza.free;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * Phone number and form text helpers for the gateways; dialing codes come from libphonenumber.
 */
public final class PhoneHelper {
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Keeps the digits only: "+48 600-100-200" gives "48600100200".
	 */
	public final String normalizeNumber(String number) {
		return number == null ? "" : number.replaceAll("\\D", "");
	}

	/**
	 * Returns the dialing code that opens a number given with one ("48600100200" gives "48"), or
	 * null for a national number of nine digits or fewer.
	 */
	public final String findCountryCode(String number) {
		String digits = normalizeNumber(number);
		// Nine digits or fewer count as national, so "600100200" gives null.
		if (digits.length() <= 9) {
			return null;
		}
		// Dialing codes are prefix-free, so the shortest known one is the right one.
		for (int i = 1; i <= 3; i++) {
			// Tries 1, 2, then 3 digits. A number whose first three digits match no code gives
			// null.
			if (lookupCountry(digits.substring(0, i)) != null) {
				return digits.substring(0, i);
			}
		}
		return null;
	}

	/**
	 * Maps a dialing code to its region: "48" gives "PL"; an unknown code gives null.
	 */
	public static String lookupCountry(String code) {
		String region;
		try {
			region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(code));
		} catch (NumberFormatException e) {
			// An empty or non-numeric code ends here as null.
			return null;
		}
		// "ZZ" is libphonenumber's region for an unknown code.
		return "ZZ".equals(region) ? null : region;
	}

	/**
	 * Random text of the given length: digits only, upper-case hex or lower-case hex.
	 */
	public static String randomString(int length, boolean upperHex, boolean digitsOnly) {
		// digitsOnly wins over upperHex. A length of 0 gives "".
		String chars = digitsOnly ? "0123456789" : upperHex ? "0123456789ABCDEF" : "0123456789abcdef";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * Null-safe clean text for a form: null gives "", other text is trimmed.
	 */
	public static String sanitize(String text) {
		return text == null ? "" : text.trim();
	}

	/**
	 * URL-encodes the message for the form field that carries it encoded.
	 */
	public static String encodeContent(String text) {
		try {
			// Spaces become "+": "a b" gives "a+b".
			return URLEncoder.encode(sanitize(text), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback is not taken.
			return sanitize(text);
		}
	}
}
