/*
 * Wraps the platform's default X509 trust manager, which the constructor obtains from a
 * TrustManagerFactory using the default algorithm, and passes certificate checks and the
 * accepted-issuer list to it.
 */
package pl.elroza.free;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Obsługa walidacji ssl
 */
public final class ValidityTrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager = null;

	public ValidityTrustManager() throws KeyStoreException,
			NoSuchAlgorithmException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the system's default trusted certificates.
		tmf.init((KeyStore) null);
		TrustManager tms[] = tmf.getTrustManagers();
		// With no managers returned there is nothing to delegate to, so construction fails instead
		// of leaving the field null.
		if (tms.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager is used; the cast throws ClassCastException if it is not an
		// X509TrustManager.
		this.defaultTrustManager = (X509TrustManager) tms[0];
	}

	public final void checkClientTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	/**
	 * Weryfikuje lancuch certyfikatow serwera domyslnym menedzerem zaufania
	 */
	public final void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (chain != null && chain.length > 0) {
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
