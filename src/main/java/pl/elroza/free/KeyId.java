package pl.elroza.free;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A mobile operator: its key (the name the operator lookup gives) and its logo.
 */
public final class KeyId {
	private final String key;
	private final int logo;

	public KeyId(String key, int logo) {
		this.key = key;
		this.logo = logo;
	}

	/**
	 * Returns the operator with this key, or null.
	 */
	public static KeyId findByKey(ArrayList operators, String key) {
		for (Iterator iterator = operators.iterator(); iterator.hasNext();) {
			KeyId k = (KeyId) iterator.next();
			if (k.key.equals(key)) {
				return k;
			}
		}
		return null;
	}

	public final String getKey() {
		return key;
	}

	public final int getLogo() {
		return logo;
	}
}
