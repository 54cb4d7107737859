/*
 * Tests WebClient against a loopback HTTP server that echoes each request back as the page, so the
 * test can read the exact headers and form body that went out. The first test shows that each send
 * carries only the params added since the previous send, and that cookie values containing '='
 * survive. It also shows that a truncated page and a request on a client whose connection is still
 * held both give the result "timeout". The second test runs against the gateway server and checks
 * that an HTTPS request succeeds only for a host its certificate names.
 */
package pl.elroza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The requests under every send: what goes out, and what a failed one reads as. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    /**
     * Serves one connection at a time: "/cut" breaks off a page after its first bytes, any other
     * path answers with the request it got.
     */
    private static String serve() throws Exception {
        // Port 0 picks a free port. The socket listens on loopback only, with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder request = new StringBuilder();
                    int length = 0;
                    // Header lines are read up to the blank line that ends them, and the body is
                    // read after that.
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        request.append(line).append('\n');
                        // Takes the number after the 15-character "Content-Length:" prefix.
                        if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
                    }
                    char[] body = new char[length];
                    // A read can return fewer characters than asked for, so it loops until the
                    // whole body is in.
                    for (int read = 0; read < length; ) read += in.read(body, read, length - read);
                    request.append(body);
                    byte[] page = request.toString().getBytes(StandardCharsets.UTF_8);
                    boolean cut = request.toString().startsWith("GET /cut");
                    OutputStream out = socket.getOutputStream();
                    // For /cut the header announces 1000 bytes but only the echo follows before
                    // the socket closes, so the client sees a page broken off.
                    out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + (cut ? 1000 : page.length) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(page);
                    out.flush();
                } catch (Exception e) {
                    // Any failure, including accept on a closed socket, ends the serving thread.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://www.app-host.example:" + server.getLocalPort();
    }

    @Test
    public void eachRequestCarriesItsOwnFormAndCookiesAndAFailedOneReadsAsTimeout() throws Exception {
        String site = serve();
        // One client backs the WebClient, so the direct execute below can hold its connection.
        DefaultHttpClient client = WebClient.createClient();
        WebClient wc = new WebClient(client);
        wc.setUrl(site + "/form");
        wc.setMethod("POST");
        wc.addParam("login", "jan");
        wc.send();
        // Only the login param is in this body.
        assertTrue(wc.getResult().endsWith("login=jan\n"));
        wc.addParam("haslo", "tajne");
        wc.send();
        // The body holds only haslo, so the login param added before the first send was not
        // carried over.
        assertTrue(wc.getResult().endsWith("\nhaslo=tajne\n"));

        wc.setCookies("sid=a1=b2; lang=pl", "www.app-host.example");
        wc.setMethod("GET");
        wc.send();
        // The cookies go out in a different order from the one given, with the value containing
        // '=' kept whole.
        assertTrue(wc.getResult().contains("\nCookie: lang=pl; sid=a1=b2\n"));

        // A page broken off mid-way, and a request on a client whose connection is still held.
        wc.setUrl(site + "/cut");
        wc.send();
        assertEquals("timeout", wc.getResult());
        wc.setUrl(site + "/form");
        wc.send();
        // A good request after the broken one succeeds again, so a failure does not carry over.
        assertFalse(wc.getResult().equals("timeout"));
        // The response of this direct request is never read, so its connection stays held when
        // WebClient sends next.
        client.execute(new HttpGet(site + "/form"));
        wc.send();
        assertEquals("timeout", wc.getResult());
    }

    @Test
    public void httpsTakesOnlyACertificateForItsHost() throws Exception {
        // Starts the gateway server process, whose certificate the HTTPS requests meet.
        TestApp.startServer();
        WebClient wc = new WebClient(WebClient.createClient());
        wc.setMethod("GET");
        wc.setUrl("https://api.gsmservice.pl/");
        wc.send();
        // A gateway host named by the certificate gets a real answer.
        assertFalse(wc.getResult().equals("timeout"));
        // The stand-in's certificate, trusted as the gateways' is, does not name this host.
        wc.setUrl("https://www.app-host.example/mypolonia.txt");
        wc.send();
        assertEquals("timeout", wc.getResult());
    }
}
