package pl.elroza.free;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Kreuje nowe gniazda SSL (protokol TLS) weryfikowane przez ValidityTrustManager;
 * nazwa hosta musi zgadzac sie z certyfikatem serwera.
 */
public class TlsSocketFactory implements LayeredSocketFactory {
	/**
	 * Strumień SSL.
	 */
	private SSLContext sslContext = null;

	/**
	 * Funkcja prywaatna do kreowania kontekstu SSL.
	 */
	private static SSLContext createSslContext() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Trust decisions go to ValidityTrustManager. The null key managers mean no client
			// certificate is offered, and the null random source selects the default.
			context.init(null, new TrustManager[] { new ValidityTrustManager() },
					null);
			return context;
		} catch (Exception ex) {
			// Wrapped because the socket factory methods declare only IOException. Only the
			// message is carried over.
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Funkcja prywatna do pobierania faktucznego kontekstu SSL.
	 */
	private SSLContext getSslContext() throws IOException {
		// Created on first use and then reused by every socket.
		if (sslContext == null) {
			sslContext = createSslContext();
		}
		return sslContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket,
	 * java.lang.String, int, java.net.InetAddress, int,
	 * org.apache.http.params.HttpParams)
	 */
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);		
		// A socket passed in must already be an SSLSocket, otherwise the cast throws
		// ClassCastException.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

		if ((localAddress != null) || (localPort > 0)) {			
			// A negative port given with a local address is turned into 0, which lets the system
			// pick a port.
			if (localPort < 0)
				localPort = 0; // indicates "any"
				
			sslsock.bind(new InetSocketAddress(localAddress,
					localPort));
		}

		sslsock.connect(remoteAddress, connTimeout);
		// connTimeout limits only the connect. The read timeout is applied afterwards.
		sslsock.setSoTimeout(soTimeout);
		// Checked after connecting, against the peer certificate. verify throws on a name
		// mismatch, so the socket is returned only when the name matches.
		SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(host, sslsock);
		return sslsock;
	}

	/**
	 * Kreuje socket.
	 * 
	 * @return obiekt socket.
	 */
	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	/**
	 * Kreuje socket z gniazda.
	 * 
	 * @return Obiekt socket.
	 */
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		return getSslContext().getSocketFactory().createSocket(socket, host,
				port, autoClose);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// All instances are equal, and hashCode matches this, so the connection scheme treats any
		// two factories as the same.
		return ((obj != null) && obj.getClass().equals(
				TlsSocketFactory.class));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return TlsSocketFactory.class.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.conn.scheme.LayeredSocketFactory#isSecure(java.net.Socket)
	 */
	public boolean isSecure(Socket socket) {
		return true; // This factory creates SSL sockets
	}
}
