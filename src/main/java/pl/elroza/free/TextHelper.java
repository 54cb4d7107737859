package pl.elroza.free;

import java.text.Normalizer;

/**
 * Text helpers of the compose form.
 */
public final class TextHelper {
	private final PhoneHelper phoneHelper;

	public TextHelper(PhoneHelper phoneHelper) {
		this.phoneHelper = phoneHelper;
	}

	/**
	 * Digits only, a Polish number without its 48: "+48 600-100-200" gives "600100200".
	 */
	public final String formatNumber(String number) {
		String digits = phoneHelper.normalizeNumber(number);
		// Only an 11-digit number loses its leading 48; "48600100" stays as it is.
		if (digits.length() == 11 && digits.startsWith("48")) {
			digits = digits.substring(2);
		}
		return digits;
	}

	/**
	 * Drops Polish diacritics, so "Wygraną" can be matched as "wygrana".
	 */
	public static String simplify(String text) {
		// NFD leaves ł whole, so it is replaced by hand. Other letters split into a base letter
		// and a mark.
		String s = text.replace('ł', 'l').replace('Ł', 'L');
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
