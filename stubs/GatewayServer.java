// GatewayServer: a stand-in for the web sites of the SMS gateways that SmsSender talks to (Plus, Orange,
// Orange Multi Box, Play, Omnix, GSMService.pl, WapSter, aFreeSMS, MyPolonia, ManiakSMS, reCAPTCHA, the
// operator lookup and the app's own host), for tests and for trying the app out. It is NOT any of the real
// services: it answers only the addresses the app calls, on 127.0.0.1, from the request and its own state.
//
// Start (JDK 17, nothing but the JDK):
//   java stubs/GatewayServer.java --keystore <server.jks> --storepass <pass> --accounts <accounts-file>
//        --outbox <outbox-file> [--http <port, default 80>] [--https <port, default 443>]
// The keystore holds one PrivateKeyEntry (key password = store password), e.g. made by
//   keytool -genkeypair -keystore x.jks -storepass changeit -keypass changeit -alias stub -keyalg RSA -dname CN=stub -validity 3650
// and the app's JVM gets -Djdk.net.hosts.file=stubs/hosts so that every gateway's name means 127.0.0.1.
// Accounts file: "<gateway>\t<login>\t<password>[\t<credits, default 10>]" per line; # comments, blank lines ok.
// Outbox file: one line per accepted SMS: gateway, login, number, text, signature, date (tab separated,
// with \\ \t \n \r escaped). Stdout: "READY" once listening, "CAPTCHA <gateway> <token> <code>" when a code
// is drawn, "SMS <the outbox line>" (plus "\tMMS" for an MMS) for each accepted message.

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Each request is parsed into an X, passed to route while holding the one global LOCK, and
 * answered with whatever status, type, cookies, Location and body the gateway handler left in X,
 * which is a 404 unless a handler sets otherwise. So unlike the real sites, requests to every
 * gateway are served one at a time. Accounts come only from the accounts file, and credits,
 * sessions, captchas and tickets live in the static maps, so they are lost when the process exits.
 */
public class GatewayServer {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final SecureRandom RND = new SecureRandom();
    static final Object LOCK = new Object();
    static PrintStream out;
    static Path outbox;

    static final class Account {
        final String password;
        int credits, used;
        Account(String password, int credits) { this.password = password; this.credits = credits; }
    }

    static final class Captcha {
        final String gateway;
        String code;
        boolean used;
        Captcha(String gateway) { this.gateway = gateway; }
    }

    /** gateway name -> login -> account */
    static final Map<String, Map<String, Account>> ACCOUNTS = new LinkedHashMap<>();
    /** captcha token (or session id) -> captcha */
    static final Map<String, Captcha> CAPTCHAS = new HashMap<>();
    /** host|session id -> session attributes */
    static final Map<String, Map<String, String>> SESSIONS = new HashMap<>();
    /** kind:id -> value, each taken once (SAML requests and assertions, Play login randoms, form ids) */
    static final Map<String, String> TICKETS = new HashMap<>();
    /** reCAPTCHA site key -> gateway that shows it */
    static final Map<String, String> SITE_KEYS = new HashMap<>();

    static final String MYPOLONIA_URL = "http://mypolonia.pl/bramkasms/bramkaaoo1.php";
    static final String OLF = "/amg/ptk/map/core/formhandlers/ProfileLoginFormHandler";
    static final String MFH = "/amg/ptk/map/messagebox/formhandlers/MessageFormHandler";
    static final List<String> PLUS_FORBIDDEN = List.of("konkurs", "kredyt", "loteria", "nagroda", "wygrana");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF8);
        Map<String, String> opt = new HashMap<>(Map.of("--http", "80", "--https", "443"));
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].matches("--(keystore|storepass|accounts|outbox|http|https)") || i + 1 >= args.length) usage();
            opt.put(args[i], args[i + 1]);
        }
        for (String k : List.of("--keystore", "--storepass", "--accounts", "--outbox")) if (!opt.containsKey(k)) usage();
        loadAccounts(Path.of(opt.get("--accounts")));
        outbox = Path.of(opt.get("--outbox"));
        // A new site key is drawn on every start, and challengeScript embeds it in the MyPolonia
        // and ManiakSMS pages, so that script tag is the only place a client can learn it. A real
        // reCAPTCHA site key is issued once for a registered site and does not change between
        // visits.
        SITE_KEYS.put("6L" + randomId(38), "MyPolonia");
        SITE_KEYS.put("6L" + randomId(38), "ManiakSMS");

        char[] pass = opt.get("--storepass").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of(opt.get("--keystore")))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.get("--http"))), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.get("--https"))), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", GatewayServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        out.println("READY");
        out.flush();
    }

    static void usage() { // exits
        System.err.println("usage: java stubs/GatewayServer.java --keystore <server.jks> --storepass <pass> "
                + "--accounts <accounts-file> --outbox <outbox-file> [--http <port>] [--https <port>]");
        System.exit(2);
    }

    static void loadAccounts(Path file) throws IOException {
        List<String> names = List.of("Plus", "Orange Multi Box", "Play", "Omnix Sponsorowana", "Omnix Multimedialna",
                "GSMService.pl", "WapSter");
        for (String line : Files.readAllLines(file, UTF8)) {
            line = line.replaceAll("\r$", "");
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length < 3 || f.length > 4 || !names.contains(f[0])) { System.err.println("accounts: bad line skipped: " + line); continue; }
            int credits = f.length == 4 && !f[3].isBlank() ? Integer.parseInt(f[3].trim()) : 10;
            ACCOUNTS.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).put(f[1], new Account(f[2], credits));
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One exchange: the parsed request and the answer being built. */
    static final class X {
        final String method, host, path, ctype, body;
        final Map<String, String> q, f, cookies = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();
        int code = 404;
        String type = "text/plain; charset=utf-8", location;
        byte[] out = "404 Not Found".getBytes(UTF8);

        X(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.trim().replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            q = parseForm(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            ctype = ct == null ? "" : ct.trim().toLowerCase();
            body = decode(ex.getRequestBody().readAllBytes(), ctype);
            f = ctype.startsWith("multipart/") || ctype.startsWith("text/x-gwt") ? Map.of() : parseForm(body);
            for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String[] kv : Arrays.stream(c.split(";")).map(part -> part.split("=", 2)).toList()) {
                    if (kv.length == 2) cookies.putIfAbsent(kv[0].trim(), kv[1].trim());
                }
            }
        }

        boolean is(String m, String p) { return method.equals(m) && path.equals(p); }
        String p(String k) { return f.getOrDefault(k, ""); }
        String qp(String k) { return q.getOrDefault(k, ""); }
        void html(String s) { code = 200; type = "text/html; charset=utf-8"; out = s.getBytes(UTF8); }
        void text(String s) { code = 200; type = "text/plain; charset=utf-8"; out = s.getBytes(UTF8); }
        void png(byte[] b) { code = 200; type = "image/png"; out = b; }
        void xml(String s) { code = 200; type = "text/xml; charset=utf-8"; out = s.getBytes(UTF8); }
        void js(String s) { code = 200; type = "text/javascript; charset=utf-8"; out = s.getBytes(UTF8); }
        void redirect(String loc) { code = 303; location = loc; out = new byte[0]; }
    }

    static void handle(HttpExchange ex) {
        try {
            X x = new X(ex);
            try {
                synchronized (LOCK) { route(x); }
            } catch (RuntimeException e) {
                e.printStackTrace();
                x.text("500 " + e);
                x.code = 500;
            }
            Headers rh = ex.getResponseHeaders();
            rh.set("Content-Type", x.type);
            for (String c : x.setCookies) rh.add("Set-Cookie", c);
            if (x.location != null) rh.set("Location", x.location);
            ex.sendResponseHeaders(x.code, x.out.length == 0 ? -1 : x.out.length);
            if (x.out.length > 0) ex.getResponseBody().write(x.out);
        } catch (IOException e) {
            System.err.println("connection: " + e);
        } finally { ex.close(); }
    }

    static void route(X x) {
        switch (x.host) {
            case "www1.plus.pl" -> plus(x);
            case "sms.orange.pl" -> orange(x);
            case "www.orange.pl" -> orangeMultiBox(x);
            case "bramka.play.pl", "logowanie.play.pl", "24.play.pl" -> play(x);
            case "www.t-mobile.pl" -> omnix(x);
            case "api.gsmservice.pl" -> gsmService(x);
            case "www.wapster.pl" -> wapster(x);
            case "www.afreesms.com" -> afreeSms(x);
            case "mypolonia.pl" -> myPolonia(x);
            case "www.maniaksms.pl" -> maniakSms(x);
            case "www.google.com" -> recaptcha(x);
            case "download.t-mobile.pl" -> operatorLookup(x);
            case "www.app-host.example" -> appHost(x);
            default -> { }
        }
    }

    /** The body in the charset its Content-Type declares, UTF-8 when it declares none. */
    static String decode(byte[] b, String ctype) {
        Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(ctype);
        try { return new String(b, m.find() ? Charset.forName(m.group(1)) : UTF8); }
        catch (IllegalArgumentException e) { return new String(b, UTF8); }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.putIfAbsent(urlDecode(k), urlDecode(v));
        }
        return m;
    }

    static String urlDecode(String s) {
        try { return URLDecoder.decode(s, UTF8); } catch (IllegalArgumentException e) { return s; }
    }

    static String h(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + h(title) + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    static String random(String abc, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
        return sb.toString();
    }
    static String randomId(int len) { return random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", len); }
    static String digits(int len) { return (1 + RND.nextInt(9)) + random("0123456789", len - 1); }

    /** The session named by cookie {@code name} on this host; a new one (with Set-Cookie) when asked to. */
    static Map<String, String> session(X x, String name, boolean create) {
        String id = x.cookies.get(name);
        // A session stays in SESSIONS until the process exits, and its cookie carries no expiry.
        // The servlet and ASP.NET sessions that these cookie names imitate time out after a spell
        // of inactivity. Here the "session expired" answers appear only when the cookie is missing
        // or unknown, for example after a restart.
        Map<String, String> s = id == null ? null : SESSIONS.get(x.host + "|" + id);
        if (s == null && create) {
            id = randomId(26);
            s = new HashMap<>();
            s.put("id", id);
            SESSIONS.put(x.host + "|" + id, s);
            x.setCookies.add(name + "=" + id + "; Path=/");
        }
        return s;
    }

    static String issue(String kind, String id, String value) { TICKETS.put(kind + ":" + id, value); return id; }
    static String take(String kind, String id) { return TICKETS.remove(kind + ":" + id); }
    static void spend(Account a) { a.credits--; a.used++; }

    static Account auth(String gateway, String login, String password) {
        Account a = ACCOUNTS.getOrDefault(gateway, Map.of()).get(login);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** 9 digits after dropping a leading "+" or the "48" of an 11-digit number, or a foreign number with its code. */
    static boolean goodNumber(String n) {
        String d = n.startsWith("+") ? n.substring(1) : n;
        if (!d.matches("\\d+")) return false;
        if (d.length() == 11 && d.startsWith("48")) d = d.substring(2);
        return d.length() == 9 || (d.length() >= 10 && d.length() <= 15 && !d.startsWith("48"));
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Appends an accepted message to the outbox and prints it. */
    static void record(String gateway, String login, String number, String text, String signature, String date, boolean mms) {
        String line = String.join("\t", esc(gateway), esc(login), esc(number), esc(text), esc(signature), esc(date));
        try { Files.writeString(outbox, line + "\n", UTF8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        out.println("SMS " + line + (mms ? "\tMMS" : ""));
        out.flush();
    }

    // ---------------------------------------------------------------- captcha

    /** Serves the image for a token, drawing its code on first request (again once used, if renew). */
    static void captchaImage(X x, String gateway, String token, boolean createUnknown, boolean renew) {
        Captcha c = CAPTCHAS.get(token);
        if (token.isEmpty() || (c == null && !createUnknown) || (c != null && !c.gateway.equals(gateway))) return;
        if (c == null) CAPTCHAS.put(token, c = new Captcha(gateway));
        if (c.code == null || (renew && c.used)) {
            c.code = random("abcdefghijkmnpqrstuvwxyz23456789", 5);
            c.used = false;
            out.println("CAPTCHA " + gateway + " " + token + " " + c.code);
            out.flush();
        }
        x.png(drawCode(c.code));
    }

    /** True when the answer fits the token's code; the code is used up either way. */
    static boolean checkCaptcha(String gateway, String token, String answer) {
        Captcha c = token == null ? null : CAPTCHAS.get(token);
        if (c == null || !c.gateway.equals(gateway)) return false;
        boolean ok = c.code != null && !c.used && answer != null && answer.trim().equalsIgnoreCase(c.code);
        c.used = true;
        return ok;
    }

    static byte[] drawCode(String code) {
        BufferedImage img = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(245, 245, 235));
        g.fillRect(0, 0, 150, 50);
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + RND.nextInt(80), 150 + RND.nextInt(80), 150 + RND.nextInt(80)));
            g.drawLine(RND.nextInt(150), RND.nextInt(50), RND.nextInt(150), RND.nextInt(50));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(RND.nextInt(90), RND.nextInt(90), 60 + RND.nextInt(90)));
            g.drawString(String.valueOf(code.charAt(i)), 12 + i * 26, 34 + RND.nextInt(8) - 4);
        }
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", bos); } catch (IOException e) { throw new UncheckedIOException(e); }
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- Plus (www1.plus.pl)

    static void plus(X x) {
        if (x.is("POST", "/sso/logowanie/auth")) {
            Account a = auth("Plus", x.p("login"), x.p("password"));
            if (a == null) {
                x.html(page("Plus - logowanie", "<form method=\"post\" action=\"/sso/logowanie/auth\">\n"
                        + "<div class=\"error\">Nieprawidłowy login lub hasło.</div>\n</form>"));
                return;
            }
            session(x, "PLUSSSO", true).put("login", x.p("login"));
            x.html(page("Bramka SMS Plus", "<script type=\"text/javascript\" language=\"javascript\" "
                    + "src=\"/bsm/pl.plus.map.bsm.gwt.Bsm/pl.plus.map.bsm.gwt.Bsm.nocache.js\"></script>\n"
                    + "<p>Zalogowano jako " + h(x.p("login")) + ". Pozostało wiadomości: " + a.credits + "</p>"));
        } else if (x.is("GET", "/bsm/captcha")) {
            if (x.qp("token").length() <= 100) captchaImage(x, "Plus", x.qp("token"), true, false);
        } else if (x.is("POST", "/bsm/service/SendSmsService")) {
            plusSend(x);
        }
    }

    static String gwtException(String name, String message) {
        // The number after the slash is the String hash of the short name. A real GWT server sends
        // type signatures that the GWT compiler derives from the class itself, so these numbers
        // need not match what the real service would send.
        String cls = "pl.plus.map.bsm.core.gwt.exception." + name + "/" + Integer.toUnsignedString(name.hashCode());
        return "//EX[2,1,[\"" + cls + "\",\"" + message.replace("\"", "\\\"") + "\"],0,7]";
    }

    /** GWT-RPC "send" call: string table order as SmsSender.sendPlusBsmMessage builds it. */
    static void plusSend(X x) {
        String b = x.body;
        boolean v3 = b.indexOf('\uFFFF') >= 0;
        String sep = v3 ? "\uFFFF" : "|";
        String[] t = b.split(Pattern.quote(sep), -1);
        int n = t.length > 3 && t[2].matches("\\d+") ? Integer.parseInt(t[2]) : -1;
        int p = -1; // payload start: the "1|2|3|4" that refers to module, permutation, service and method
        for (int i = t.length - 4; i >= 3 + n && n > 0; i--) {
            if (t[i].equals("1") && t[i + 1].equals("2") && t[i + 2].equals("3") && t[i + 3].equals("4")) { p = i; break; }
        }
        boolean shapeOk = p > 0 && t[0].equals(v3 ? "3" : "7") && (v3 ? n == 11 : n >= 10 && n <= 12)
                && t[5].equals("pl.plus.map.bsm.gwt.client.service.SendSmsService") && t[6].equals("send");
        if (!shapeOk) {
            x.text("//EX[2,1,[\"com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException/3936916533\",\"Bad RPC request\"],0,7]");
            return;
        }
        List<String> s = new ArrayList<>(Arrays.asList(t).subList(3, p));
        int msg = v3 ? 7 : n == 12 ? 8 : 6; // 0-based index of the message in the string table
        while (s.size() > n) s.set(msg, s.get(msg) + sep + s.remove(msg + 1)); // the text held separators
        String text = s.get(msg), number = s.get(msg + 2), sender = v3 ? "" : s.get(n - 1), date = "";
        int dateRef = s.indexOf("java.util.Date/1659716317") + 1;
        List<String> payload = Arrays.asList(t).subList(p, t.length);
        int di = dateRef > 0 ? payload.indexOf(String.valueOf(dateRef)) : -1;
        if (di >= 0 && di + 1 < payload.size()) date = payload.get(di + 1);

        String login = "";
        Account a = null;
        if (n == 12) {
            if (!checkCaptcha("Plus", s.get(6), s.get(5))) {
                x.text(gwtException("IncorrectCaptchaTextException", "Nieprawidłowo przepisany kod z obrazka."));
                return;
            }
        } else {
            Map<String, String> ses = session(x, "PLUSSSO", false);
            login = ses == null ? null : ses.get("login");
            a = login == null ? null : ACCOUNTS.getOrDefault("Plus", Map.of()).get(login);
            if (a == null) { x.text(gwtException("NotLoggedInException", "Zaloguj się ponownie.")); return; }
        }
        String lower = text.toLowerCase();
        String err = !goodNumber(number) ? gwtException("InvalidReceiverException", "Nieprawidłowy numer odbiorcy.")
                : PLUS_FORBIDDEN.stream().anyMatch(lower::contains) ? gwtException("ForbiddenSmsContentException", "Niedozwolona treść wiadomości.")
                : a != null && a.credits <= 0 ? gwtException("MaxSmsFromOneSenderException", "Wykorzystano limit wiadomości.")
                : null;
        if (err != null) { x.text(err); return; }
        if (a != null) spend(a);
        record("Plus", login, number, text, sender, date, false);
        x.text("//OK[" + (a == null ? 0 : a.credits) + ",1,[\"pl.plus.map.bsm.core.gwt.dto.SendResultTO/"
                + Integer.toUnsignedString(number.hashCode()) + "\"],0,7]");
    }

    // ---------------------------------------------------------------- Orange (sms.orange.pl, captcha)

    static void orange(X x) {
        if (x.is("GET", "/minisms.aspx")) {
            String token = randomId(32);
            CAPTCHAS.put(token, new Captcha("Orange"));
            x.html(page("Orange - SMS z Internetu", "<form id=\"frmSMS\" method=\"post\" action=\"sendsms.aspx\">\n"
                    + "<img id=\"captcha\" src=\"captcha.aspx?token=" + token + "\" alt=\"kod\" />\n"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\" />\n"
                    + "Odbiorca: <input name=\"RECIPIENT\" /> Podpis: <input name=\"SENDER\" />\n"
                    + "<textarea name=\"SHORT_MESSAGE\"></textarea> Kod: <input name=\"pass\" />\n</form>"));
        } else if (x.is("GET", "/captcha.aspx")) {
            captchaImage(x, "Orange", x.qp("token"), false, false);
        } else if (x.is("POST", "/sendsms.aspx")) {
            String cc = x.p("CCMSISDN"), to = x.p("RECIPIENT"), text = x.p("SHORT_MESSAGE");
            String err = !cc.isEmpty() && !"Orange".equals(operatorOf(cc))
                    ? "Numer " + cc + " do kopii nie ma włączonej usługi SMS z Internetu lub jest spoza sieci Orange."
                    : !checkCaptcha("Orange", x.p("token"), x.p("pass")) ? "Nieprawidłowo przepisany kod z obrazka."
                    : !goodNumber(to) ? "Nieprawidłowy numer odbiorcy: " + to
                    : text.isBlank() ? "Wiadomość nie może być pusta."
                    : null;
            if (err != null) {
                x.html(page("Orange - błąd", "<div class=\"box\"><img src=\"/img/icoError.gif\" alt=\"\" width=\"16\" /> <b>Błąd</b></div>\n"
                        + "<div class=\"\">" + h(err) + "</div>"));
                return;
            }
            record("Orange", "", to, text, x.p("SENDER"), "", false);
            x.html(page("Orange - wysłano", "<div class=\"txtGreen bold alignCenter\">Wiadomość do " + h(to)
                    + " została wysłana.</div>"));
        }
    }

    // ---------------------------------------------------------------- Orange Multi Box (www.orange.pl)

    static void orangeMultiBox(X x) {
        Map<String, String> s = session(x, "JSESSIONID", true);
        s.putIfAbsent("conf", digits(12));
        boolean loggedIn = s.containsKey("login");
        if (x.is("GET", "/zaloguj.phtml") || (x.path.equals("/portal/map/map/message_box") && !loggedIn)) {
            x.html(orangeLoginPage(s, ""));
        } else if (x.is("POST", "/zaloguj.phtml")) {
            if (!x.p("_dynSessConf").equals(s.get("conf"))) { x.html(orangeLoginPage(s, "Twoja sesja wygasła. Zaloguj się ponownie.")); return; }
            String login = x.p(OLF + ".value.login");
            if (auth("Orange Multi Box", login, x.p(OLF + ".value.password")) == null) {
                String errUrl = x.p(OLF + ".loginErrorURL");
                if (errUrl.startsWith("http")) x.redirect(errUrl);
                else x.html(orangeLoginPage(s, "Nieprawidłowy login lub hasło."));
                return;
            }
            s.put("login", login);
            s.put("token", randomId(20));
            // No branch of orangeMultiBox handles /wyloguj.phtml, so following this link gets the
            // default 404 and the session stays logged in. On the real site the logout link ends
            // the session.
            x.html(page("Orange - Mój Orange", "<a id=\"logout-button\" href=\"/wyloguj.phtml\">Wyloguj</a>\n"
                    + "<p>Witaj, " + h(login) + ". <a href=\"/portal/map/map/message_box\">Multi Box</a></p>"));
        } else if (x.is("GET", "/portal/map/map/message_box")) {
            x.html(orangeMessageBox(s, ""));
        } else if (x.is("POST", "/portal/map/map/message_box")) {
            Account a = ACCOUNTS.getOrDefault("Orange Multi Box", Map.of()).get(s.get("login"));
            String to = x.p(MFH + ".to"), text = x.p(MFH + ".body");
            String err = a == null || !x.p(MFH + ".token").equals(s.get("token")) || !x.p("_dynSessConf").equals(s.get("conf"))
                    ? "Formularz wygasł. Odśwież stronę i spróbuj ponownie."
                    : !goodNumber(to) ? "Nieprawidłowy numer odbiorcy: " + to
                    : text.isBlank() ? "Wpisz treść wiadomości."
                    : a.credits <= 0 ? "Wykorzystałeś limit darmowych wiadomości w tym miesiącu."
                    : null;
            if (err != null) { x.html(orangeMessageBox(s, "<p class=\"icon_error\">" + h(err) + "</p>")); return; }
            spend(a);
            record("Orange Multi Box", s.get("login"), to, text, "", "", false);
            x.html(orangeMessageBox(s, "<p class=\"icon_ok\">Wiadomość do " + h(to) + " została wysłana.</p>"));
        }
    }

    static String input(String type, String name, String value) {
        return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + value + "\">\n";
    }

    /** An ATG form field: the input and the "_D:" marker that goes with it. */
    static String atg(String type, String name, String value) {
        return input(type, name, value) + input("hidden", "_D:" + name, " ");
    }

    static String orangeLoginPage(Map<String, String> s, String error) {
        return page("Orange - zaloguj", (error.isEmpty() ? "" : "<p class=\"icon_error\">" + h(error) + "</p>\n")
                + "<form name=\"loginForm\" action=\"/zaloguj.phtml\" method=\"post\">\n" + input("hidden", "_dyncharset", "UTF-8")
                + input("hidden", "_dynSessConf", s.get("conf")) + atg("hidden", OLF + ".loginErrorURL", "https://www.orange.pl/zaloguj.phtml")
                + atg("text", OLF + ".value.login", "") + atg("password", OLF + ".value.password", "")
                + input("checkbox", OLF + ".rememberMe", "true") + input("hidden", "_D:" + OLF + ".login", " ")
                + "<input type=\"image\" name=\"" + OLF + ".login\" src=\"/i/zaloguj.gif\" alt=\"Zaloguj\">\n</form>");
    }

    static String orangeMessageBox(Map<String, String> s, String notice) {
        Account a = ACCOUNTS.get("Orange Multi Box").get(s.get("login"));
        return page("Orange - Multi Box", "<a id=\"logout-button\" href=\"/wyloguj.phtml\">Wyloguj</a>\n" + notice + "\n"
                + "<div class=\"counter\">Darmowe SMS-y do wykorzystania: <span class=\"value\">" + a.credits + "</span></div>\n"
                + "<form name=\"sendSMS\" action=\"/portal/map/map/message_box\" method=\"post\">\n" + input("hidden", "_dyncharset", "UTF-8")
                + input("hidden", "_dynSessConf", s.get("conf")) + atg("hidden", MFH + ".token", s.get("token")) + atg("text", MFH + ".to", "")
                + input("hidden", "_D:" + MFH + ".body", " ") + "<textarea name=\"" + MFH + ".body\" rows=\"5\" cols=\"40\"></textarea>\n"
                + input("hidden", "_D:" + MFH + ".create", " ")
                + "<input type=\"image\" name=\"" + MFH + ".create\" src=\"/i/wyslij.gif\" alt=\"Wyślij\">\n</form>");
    }

    // ---------------------------------------------------------------- Play (bramka, logowanie, 24)

    /** A SAML-looking base64 blob (over 4000 chars, no '/': ASCII text without '?') carrying one id. */
    static String samlBlob(String element, String id) {
        // Unlike a real SAML message, the blob has no issuer, assertion, subject or signature.
        // Random hex only pads it to size, and samlId reads back just the ID attribute. That ID,
        // looked up in TICKETS, is all the Play handlers check, and no signature or certificate is
        // checked at any step.
        StringBuilder sb = new StringBuilder("<samlp:" + element + " xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\""
                + id + "\" IssueInstant=\"" + Instant.now() + "\" Version=\"2.0\"><samlp:Extensions>");
        while (sb.length() < 3300) sb.append(Long.toHexString(RND.nextLong()));
        sb.append("</samlp:Extensions></samlp:").append(element).append(">");
        return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static String samlId(String blob) {
        try {
            Matcher m = Pattern.compile(" ID=\"([^\"]+)\"").matcher(new String(Base64.getMimeDecoder().decode(blob), UTF8));
            return m.find() ? m.group(1) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static String autoPost(String action, String field, String blob, String target) {
        return page("Przekierowanie", "<form method=\"post\" action=\"" + action + "\">\n<input type=\"hidden\" name=\"" + field
                + "\" value=\"" + blob + "\"/>\n<input type=\"hidden\" name=\"target\" value=\"" + target + "\"/>\n"
                + "<noscript><input type=\"submit\" value=\"Dalej\"/></noscript>\n</form>\n<script>document.forms[0].submit();</script>");
    }

    static String playError(String strong, String detail) {
        return page("Play - błąd", "<h1><img src=\"/errors/_img/blad.gif\" alt=\"Błąd\"></h1>\n<div id=\"text\">\n"
                + "<p class=\"strong\">" + h(strong) + " </p>\n<p>" + h(detail) + "</p>\n</div>");
    }

    static String playLoginPage(String target, String error) {
        String random = issue("random", Long.toString(RND.nextLong() % 100000000000L), target);
        return page("Play - logowanie", (error.isEmpty() ? "" : "<span class=\"err\">" + h(error) + "</span>\n")
                + "<form method=\"post\" action=\"/p4-idp2/Login.do\">\n<input type=\"hidden\" name=\"step\" value=\"1\">\n"
                + "<input type=\"hidden\" name=\"random\" value=\"" + random + "\">\n"
                + "Login: <input type=\"text\" name=\"login\"> Hasło: <input type=\"password\" name=\"password\">\n"
                + "<input type=\"image\" name=\"next\" src=\"/p4-idp2/img/dalej.gif\">\n</form>");
    }

    static String playAssertion(String login, String target) {
        String id = issue("assert", "_" + randomId(32), login + "\t" + target);
        String acs = target.equals("play24") ? "https://24.play.pl/Play24/login?action=sso" : "https://bramka.play.pl/composer/samlLog?action=sso";
        return autoPost(acs, "SAMLResponse", samlBlob("Response", id), target);
    }

    static String playCompose(Map<String, String> s) {
        s.put("randForm", digits(9));
        s.put("captcha", randomId(24));
        CAPTCHAS.put(s.get("captcha"), new Captcha("Play"));
        return page("Play - bramka SMS", "<form name=\"editableSmsComposeForm\" method=\"post\" "
                + "action=\"/composer/public/editableSmsCompose.do\">\n"
                + "<input type=\"hidden\" name=\"randForm\" id=\"randForm\" value=\"" + s.get("randForm") + "\">\n"
                + "Do: <input type=\"text\" name=\"recipients\"> <textarea name=\"content_in\"></textarea>\n"
                + "<img id=\"imgCaptcha\" alt=\"kod\" src=/composer/captcha?id=" + s.get("captcha") + ">\n"
                + "Przepisz kod: <input type=\"text\" name=\"inputCaptcha\">\n</form>");
    }

    static String playWarning(String msg) {
        return page("Play - bramka SMS", "<p class=\"warning\"><span>" + h(msg) + "</span></p>");
    }

    static void play(X x) {
        if (x.host.equals("bramka.play.pl")) {
            Map<String, String> s = session(x, "JSESSIONID", false);
            Account a = s == null ? null : ACCOUNTS.getOrDefault("Play", Map.of()).get(s.get("login"));
            if (x.path.equals("/composer/public/editableSmsCompose.do") && a == null) {
                if (x.method.equals("GET")) {
                    String id = issue("authn", "_" + randomId(32), "bramka");
                    x.html(autoPost("https://logowanie.play.pl/p4-idp2/SSOrequest.do", "SAMLRequest", samlBlob("AuthnRequest", id), "https://bramka.play.pl"));
                } else {
                    x.html(playWarning("Sesja wygasła. Zaloguj się ponownie."));
                }
            } else if (x.is("GET", "/composer/public/editableSmsCompose.do")) {
                x.html(playCompose(s));
            } else if (x.is("POST", "/composer/public/editableSmsCompose.do")) {
                playSend(x, s, a);
            } else if (x.is("POST", "/composer/samlLog")) {
                String[] v = String.valueOf(take("assert", samlId(x.p("SAMLResponse")))).split("\t");
                String ticket = v.length == 2 && v[1].equals("bramka") ? issue("ticket", "_" + randomId(32), v[0]) : null;
                if (ticket == null) x.html(playError("Błąd logowania:", "Nieprawidłowa odpowiedź serwera logowania."));
                else x.html(autoPost("https://bramka.play.pl/composer/j_security_check", "SAMLResponse", samlBlob("Response", ticket), "https://bramka.play.pl"));
            } else if (x.is("POST", "/composer/j_security_check")) {
                String login = take("ticket", samlId(x.p("SAMLResponse")));
                if (login == null) { x.html(playError("Błąd logowania:", "Sesja logowania wygasła.")); return; }
                x.cookies.remove("JSESSIONID");
                s = session(x, "JSESSIONID", true);
                s.put("login", login);
                x.html(playCompose(s));
            } else if (x.is("GET", "/composer/captcha")) {
                captchaImage(x, "Play", x.qp("id"), false, false);
            }
        } else if (x.host.equals("logowanie.play.pl")) {
            Map<String, String> idp = session(x, "IDPSESSION", false);
            if (x.is("POST", "/p4-idp2/SSOrequest.do")) {
                String target = take("authn", samlId(x.p("SAMLRequest")));
                if (target == null) x.html(playError("Błąd logowania:", "Nieprawidłowe żądanie logowania."));
                else if (idp != null && idp.containsKey("login")) x.html(playAssertion(idp.get("login"), target));
                else x.html(playLoginPage(target, ""));
            } else if (x.is("POST", "/p4-idp2/Login.do")) {
                String target = take("random", x.p("random"));
                if (target == null) {
                    x.html(playError("Błąd logowania:", "Sesja logowania wygasła."));
                } else if (auth("Play", x.p("login"), x.p("password")) == null) {
                    x.html(playLoginPage(target, "Nieprawidłowy login lub hasło."));
                } else {
                    session(x, "IDPSESSION", true).put("login", x.p("login"));
                    x.html(playAssertion(x.p("login"), target));
                }
            }
        } else if (x.method.equals("GET") && (x.path.equals("/") || x.path.isEmpty())) {
            String id = issue("authn", "_" + randomId(32), "play24");
            x.html(autoPost("https://logowanie.play.pl/p4-idp2/SSOrequest.do?action=sso", "SAMLRequest", samlBlob("AuthnRequest", id), "play24"));
        } else if (x.is("POST", "/Play24/login")) {
            String[] v = String.valueOf(take("assert", samlId(x.p("SAMLResponse")))).split("\t");
            if (v.length != 2 || !v[1].equals("play24")) { x.html(playError("Błąd logowania:", "Nieprawidłowa odpowiedź serwera logowania.")); return; }
            session(x, "P24SESSION", true).put("login", v[0]);
            x.html(page("Play24", "<p>Witaj w Play24, " + h(v[0]) + ".</p>"));
        } else if (x.is("POST", "/Play24/dwr/call/plaincall/balanceRemoteService.getBalances.dwr")) {
            Map<String, String> s = session(x, "P24SESSION", false);
            Account a = s == null ? null : ACCOUNTS.getOrDefault("Play", Map.of()).get(s.get("login"));
            String batch = x.p("batchId").matches("\\d+") ? x.p("batchId") : "0";
            x.text("//#DWR-INSERT\n//#DWR-REPLY\n" + (a == null
                    ? "dwr.engine._remoteHandleException('" + batch + "','0',{javaClassName:\"java.lang.SecurityException\",message:\"Nie zalogowano\"});\n"
                    : "dwr.engine._remoteHandleCallback('" + batch + "','0',[{name:\"SMS do wszystkich sieci\",unit:\"SMS\",value:\""
                    + a.credits + ",00\"}]);\n"));
        }
    }

    static void playSend(X x, Map<String, String> s, Account a) {
        if (x.ctype.startsWith("multipart/")) {
            String err = !x.body.contains("name=\"SMS_SEND_CONFIRMED\"") || !s.containsKey("to") ? "Brak wiadomości do wysłania."
                    : a.credits <= 0 ? "Wykorzystano dzienny limit bezpłatnych wiadomości." : null;
            if (err != null) { x.html(playWarning(err)); return; }
            String to = s.remove("to"), text = s.remove("text"), czas = s.remove("czas");
            spend(a);
            record("Play", s.get("login"), to, text, "", czas.equals("0") ? "" : czas, false);
            x.html(page("Play - bramka SMS", "<p class=\"info\"><span>Wiadomość do " + h(to) + " została wysłana. Pozostało: "
                    + a.credits + "</span></p>"));
            return;
        }
        String captcha = s.remove("captcha"), to = x.p("recipients"), text = x.p("content_in");
        String err = !x.p("randForm").equals(s.get("randForm")) ? "Formularz wygasł. Odśwież stronę."
                : !x.f.containsKey("inputCaptcha") || !checkCaptcha("Play", captcha, x.p("inputCaptcha")) ? "Nieprawidłowo przepisany kod z obrazka."
                : !goodNumber(to) ? "Nieprawidłowy numer odbiorcy: " + to
                : text.isBlank() ? "Wpisz treść wiadomości."
                : a.credits <= 0 ? "Wykorzystano dzienny limit bezpłatnych wiadomości."
                : null;
        if (err != null) { x.html(playWarning(err)); return; }
        s.put("to", to);
        s.put("text", text);
        s.put("czas", x.p("czas").isEmpty() ? "0" : x.p("czas"));
        x.html(page("Play - potwierdzenie", "<form method=\"post\" enctype=\"multipart/form-data\" action=\"/composer/public/editableSmsCompose.do\">\n"
                + "<p>Odbiorca: " + h(to) + "</p><p>Treść: " + h(text) + "</p>\n"
                + "<input type=\"image\" name=\"SMS_SEND_CONFIRMED\" src=\"/composer/img/wyslij.gif\" value=\"Wyślij\">\n</form>"));
    }

    // ---------------------------------------------------------------- Omnix (www.t-mobile.pl)

    static void omnix(X x) {
        boolean multi = x.is("POST", "/msg/api/do/tinker/omnix");
        if (!multi && !x.is("POST", "/msg/api/do/tinker/sponsored")) return;
        String gateway = multi ? "Omnix Multimedialna" : "Omnix Sponsorowana";
        Account a = auth(gateway, x.p("login"), x.p("password"));
        int code = a == null ? 2 : !goodNumber(x.p("number")) ? 8 : a.credits <= 0 ? 7 : 0;
        if (code == 0) {
            spend(a);
            record(gateway, x.p("login"), x.p("number"), x.p("message"), "", "", x.p("mms").equals("true"));
        }
        x.text(code + ";" + (a == null ? "n;n;n" : multi ? "n;" + a.credits + ";" + a.used : a.credits + ";n;n"));
    }

    // ---------------------------------------------------------------- GSMService.pl (api.gsmservice.pl)

    static void gsmService(X x) {
        Account a = auth("GSMService.pl", x.p("login"), x.p("pass"));
        if (x.is("POST", "/send.php")) {
            String to = x.p("recipient");
            String answer = a == null ? "4|Nieprawidłowy login lub hasło"
                    : !goodNumber(to) ? "5|Nieprawidłowy numer odbiorcy"
                    : a.credits <= 0 ? "11|Brak środków na koncie" : null;
            if (answer == null) {
                spend(a);
                // type 1 (pro) sends the sender field; type 3 (eco) has none and the app puts it into the text
                record("GSMService.pl", x.p("login"), to, x.p("text"), x.p("type").equals("1") ? x.p("sender") : "", x.p("deliv_time"), false);
                answer = "3|" + digits(10);
            }
            x.text(answer + "\n");
        } else if (x.is("POST", "/getbalance.php")) {
            x.text(a == null ? "4|Nieprawidłowy login lub hasło\n" : "0 OK|" + a.credits + "\n");
        }
    }

    // ---------------------------------------------------------------- WapSter (www.wapster.pl)

    static String wapsterCounters(Account a) {
        return "<table><tr><td><nobr>konto:&nbsp;</nobr></td><td class=\"r\"><nobr><a href=\"/konto.aspx\">0,00 zł</a></nobr></td>"
                + "<td><nobr><a href=\"/promo.aspx\">&nbsp;promo SMS:&nbsp;</a></nobr></td><td class=\"r\"><nobr><a href=\"/promo.aspx\">"
                + a.credits + "</a></nobr></td></tr></table>";
    }

    static void wapster(X x) {
        if (x.is("POST", "/login.aspx")) {
            Account a = auth("WapSter", x.p("usr_login"), x.p("usr_pass"));
            if (a == null) { x.html(page("WapSter", "<script>window.alert(\"Błąd logowania.\\nNieprawidłowy login lub hasło.\");</script>")); return; }
            session(x, "ASP.NET_SessionId", true).put("login", x.p("usr_login"));
            x.html(page("WapSter", "<a href=\"http://www.wapster.pl/index.aspx?logoff=1\">wyloguj</a>\n" + wapsterCounters(a) + "\n"
                    + "<form method=\"post\" action=\"sms.aspx\"><input type=\"checkbox\" name=\"promosms\" value=\"ok\""
                    + (a.credits > 0 ? " checked>" : " disabled>") + " wyślij jako promo SMS</form>"));
        } else if (x.is("POST", "/sms.aspx")) {
            Map<String, String> s = session(x, "ASP.NET_SessionId", false);
            Account a = s == null ? null : ACCOUNTS.getOrDefault("WapSter", Map.of()).get(s.get("login"));
            String to = x.p("to");
            boolean promo = x.p("promosms").equals("ok");
            String err = a == null ? "Niestety, sesja wygasła. Zaloguj się ponownie."
                    : !goodNumber(to) ? "Niestety, numer odbiorcy " + to + " jest nieprawidłowy."
                    : x.p("body").isBlank() ? "Niestety, wiadomość jest pusta."
                    : !promo ? "Niestety, nie masz wystarczających środków na koncie."
                    : a.credits <= 0 ? "Niestety, wykorzystałeś już wszystkie promocyjne SMS-y."
                    : null;
            if (err != null) { x.html(page("WapSter", "<span class=\"yellowbold\">>></span> <b>" + h(err) + "</b>")); return; }
            spend(a);
            record("WapSter", s.get("login"), to, x.p("body"), x.p("signature"), "", false);
            x.html(page("WapSter", "<span class=\"yellowbold\">>></span> <b>SMS został pomyślnie wysłany do " + h(to) + ".</b>\n"
                    + wapsterCounters(a)));
        }
    }

    // ---------------------------------------------------------------- aFreeSMS (www.afreesms.com)

    static String xjx(String cmds) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<xjx>\n" + cmds + "</xjx>\n";
    }

    static void afreeSms(X x) {
        Map<String, String> s = session(x, "PHPSESSID", true);
        if (x.is("GET", "/freesms/")) {
            String fid = issue("afree", randomId(16), s.get("id"));
            x.html(page("aFreeSMS - Free SMS", "<form method=\"post\" id=\"smsform\" name=\"smsform\" action=\"\" onsubmit=\"return false;\">\n"
                    + "<input type=\"hidden\" name=\"fid\" value=\"" + fid + "\">\n"
                    + "<select name=\"countrycode\" id=\"countrycode\" onchange=\"xajax_sel(this.value)\"><option value=\"PL\">Poland</option></select>\n"
                    + "<input type=\"text\" name=\"smsto\" id=\"smsto\" value=\"\">\n"
                    + "<input type=\"text\" name=\"smsfrom\" id=\"smsfrom\" value=\"\">\n"
                    + "<img src=\"/image.php?o=" + digits(19) + "\" alt=\"code\"> <input type=\"text\" name=\"imgcode\" id=\"imgcode\" value=\"\">\n"
                    + "<input type=\"text\" name=\"msgLen\" id=\"msgLen\" value=\"160\" readonly>\n"
                    + "<textarea name=\"message\" id=\"message\" rows=\"5\" cols=\"40\"></textarea>\n</form>"));
        } else if (x.is("GET", "/image.php")) {
            captchaImage(x, "aFreeSMS", s.get("id"), true, true);
        } else if (x.is("POST", "/freesms/") && x.p("xajax").equals("sel")) {
            x.xml(xjx("<cmd n=\"as\" t=\"countryname\" p=\"innerHTML\"><![CDATA[" + x.p("xajaxargs[]") + "]]></cmd>\n"));
        } else if (x.is("POST", "/freesms/") && x.p("xajax").equals("processMsg")) {
            // <xjxquery><q>k=v&k=v...</q></xjxquery>, unescaped; the message is the form's last field
            String qs = x.p("xajaxargs[]").replaceFirst("^<xjxquery><q>", "").replaceFirst("</q></xjxquery>$", "");
            int mi = qs.startsWith("message=") ? 0 : qs.indexOf("&message=") + 1;
            boolean hasText = mi > 0 || qs.startsWith("message=");
            String text = hasText ? qs.substring(mi + "message=".length()) : "";
            Map<String, String> q = new HashMap<>();
            for (String kv : (hasText ? qs.substring(0, Math.max(0, mi - 1)) : qs).split("&")) {
                int i = kv.indexOf('=');
                q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
            }
            String cc = q.getOrDefault("countrycode", ""), to = q.getOrDefault("smsto", "");
            boolean numberOk = cc.equals("PL") ? to.matches("\\d{9}") : cc.matches("[A-Z]{2}") && to.matches("\\d{4,14}");
            String err = take("afree", q.getOrDefault("fid", "")) == null ? "The form has expired, please reload the page."
                    : !checkCaptcha("aFreeSMS", s.get("id"), q.get("imgcode")) ? "Wrong image code, please try again."
                    : !numberOk ? "Invalid phone number: " + cc + " " + to
                    : text.isBlank() ? "Please enter your message." : null;
            if (err != null) { x.xml(xjx("<cmd n=\"as\" t=\"errormsg\" p=\"innerHTML\"><![CDATA[" + err + "]]></cmd>\n")); return; }
            record("aFreeSMS", "", cc.equals("PL") ? to : cc + ":" + to, text, "", "", false);
            x.xml(xjx("<cmd n=\"js\"><![CDATA[window.location = \"http://www.afreesms.com/sent.php?id=" + digits(8) + "\";]]></cmd>\n"));
        }
    }

    // ---------------------------------------------------------------- reCAPTCHA (www.google.com), MyPolonia, ManiakSMS

    static String newChallenge(String gateway) {
        String token = "03A" + randomId(60);
        CAPTCHAS.put(token, new Captcha(gateway));
        return token;
    }

    static void recaptcha(X x) {
        String gateway = SITE_KEYS.get(x.qp("k"));
        if (x.is("GET", "/recaptcha/api/challenge")) {
            // The script announces a timeout of 1800 seconds, but challenges stored by
            // newChallenge never expire here. A challenge stops working only once checkCaptcha has
            // used it or a reload has marked it used.
            x.js(gateway == null ? "document.write('Input error: k: Format of site key was invalid\\n');\n"
                    : "var RecaptchaState = {\n    site : '" + x.qp("k") + "',\n    challenge : '" + newChallenge(gateway)
                    + "',\n    is_incorrect : false,\n    programming_error : '',\n    error_message : '',\n"
                    + "    server : 'http://www.google.com/recaptcha/api/',\n    timeout : 1800\n};\n"
                    + "document.write('<scr'+'ipt type=\"text/javascript\" s'+'rc=\"' + RecaptchaState.server + 'js/recaptcha.js\"></scr'+'ipt>');\n");
        } else if (x.is("GET", "/recaptcha/api/reload") && gateway != null) {
            Captcha old = CAPTCHAS.get(x.qp("c"));
            if (old != null && old.gateway.equals(gateway)) old.used = true;
            x.js("Recaptcha.finish_reload('" + newChallenge(gateway) + "', 'image', null, null);\n");
        } else if (x.is("GET", "/recaptcha/api/image")) {
            Captcha c = CAPTCHAS.get(x.qp("c"));
            if (c != null && SITE_KEYS.containsValue(c.gateway)) captchaImage(x, c.gateway, x.qp("c"), false, false);
        }
    }

    static String challengeScript(String gateway) {
        String key = SITE_KEYS.entrySet().stream().filter(e -> e.getValue().equals(gateway)).findFirst().orElseThrow().getKey();
        return "<script type=\"text/javascript\" src=\"http://www.google.com/recaptcha/api/challenge?k=" + key + "\"></script>";
    }

    static void myPolonia(X x) {
        if (!x.path.equals(MYPOLONIA_URL.substring("http://mypolonia.pl".length()))) return;
        if (x.method.equals("GET")) {
            x.html(page("MyPolonia - bramka SMS", "<form method=\"post\" action=\"\">\nNumer: <input name=\"nr\"> Podpis: <input name=\"podpis\">\n"
                    + "<textarea name=\"wiadomosc\"></textarea>\n" + challengeScript("MyPolonia") + "\n"
                    + "<input type=\"submit\" name=\"wyslij\" value=\"Wyślij\">\n</form>"));
            return;
        }
        String to = x.p("nr"), text = x.p("wiadomosc");
        // The challenge is checked directly against the shared CAPTCHAS map. A real site that uses
        // reCAPTCHA does not see the code: it sends the challenge and the response, together with
        // its private key, to Google's verification service and reads back the verdict.
        String err = !checkCaptcha("MyPolonia", x.p("recaptcha_challenge_field"), x.p("recaptcha_response_field")) ? "Błędnie przepisany kod z obrazka."
                : !goodNumber(to) ? "Nieprawidłowy numer telefonu."
                : text.isBlank() ? "Wpisz treść wiadomości." : null;
        if (err != null) { x.html(page("MyPolonia - bramka SMS", "<p><font size=\"2\" color=\"red\">" + h(err) + "</font></p>")); return; }
        record("MyPolonia", "", to, text, x.p("podpis"), "", false);
        x.html(page("MyPolonia - bramka SMS", "<p><font color=\"green\">Wiadomość została wysłana do " + h(to) + ".</font></p>"));
    }

    static void maniakSms(X x) {
        if (!x.path.equals("/") && !x.path.isEmpty()) return;
        if (x.method.equals("GET")) {
            x.html(page("ManiakSMS", "<form method=\"post\" action=\"/\">\n<input name=\"sms[number]\"> <input name=\"sms[sendernumber]\">\n"
                    + "<textarea name=\"sms[message]\"></textarea>\n" + challengeScript("ManiakSMS") + "\n</form>"));
            return;
        }
        String to = x.p("sms[number]"), text = x.p("sms[message]");
        String msg = !checkCaptcha("ManiakSMS", x.p("recaptcha_challenge_field"), x.p("recaptcha_response_field")) ? "Niepoprawnie przepisany kod z obrazka."
                : !goodNumber(to) ? "Niepoprawny numer telefonu odbiorcy."
                : text.isBlank() ? "Wpisz treść wiadomości." : null;
        if (msg == null) {
            record("ManiakSMS", "", to, text, x.p("sms[sendernumber]"), "", false);
            msg = "SMS został wysłany prawidłowo";
        }
        x.html(page("ManiakSMS", "<script>alert('" + msg.replace("'", "") + "');</script>"));
    }

    // ---------------------------------------------------------------- operator lookup, app host

    static String operatorOf(String msisdn) {
        String d = msisdn.startsWith("+") ? msisdn.substring(1) : msisdn;
        if (d.length() == 11 && d.startsWith("48")) d = d.substring(2);
        if (!d.matches("\\d{9}")) return null;
        return switch (d.substring(0, 2)) {
            case "50", "51", "53", "57" -> "Orange";
            case "60", "66", "69", "72" -> "Plus";
            case "79", "73", "45" -> "P4";
            case "78", "88", "67" -> "PTC / T-Mobile";
            default -> null;
        };
    }

    static void operatorLookup(X x) {
        if (!x.is("POST", "/updir/updir.cgi")) return;
        String msisdn = x.p("msisdn");
        String op = msisdn.matches("\\d{9}") ? operatorOf(msisdn) : null;
        x.html(page("Wyszukiwarka operatora", op == null ? "<p>--- Brak danych ---</p>"
                : "<table><tr><td><b>Numer:</b></td><td>" + msisdn + "</td></tr><tr><td><b>Operator:</b></td><td>" + op + "</td></tr></table>"));
    }

    static void appHost(X x) {
        if (x.path.equals("/orange.php")) x.text("err");
        else if (x.path.equals("/mypolonia.txt")) x.text(MYPOLONIA_URL + "\n");
    }
}
