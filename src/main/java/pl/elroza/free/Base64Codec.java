package pl.elroza.free;

import android.util.Base64;

/**
 * Base64 of the licence protocol.
 */
final class Base64Codec {
	private Base64Codec() {
	}

	static byte[] decode(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
