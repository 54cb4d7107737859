package pl.elroza.free;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import pl.elroza.stubs.ContactsProvider;

/**
 * Starts the app as the host does, with the stand-ins of stubs/: the gateway server (its own
 * process, accounts from stubs/konta.txt) and the contacts provider.
 */
final class TestApp {
    /**
     * One server process is shared by every test in this JVM.
     */
    private static Process server;
    /** Captcha codes the server drew: by token or session, and the latest one by gateway. */
    private static final ConcurrentHashMap<String, String> codes = new ConcurrentHashMap<>();
    static ContactsProvider contacts;

    private TestApp() {
    }

    static synchronized void startServer() throws Exception {
        // A second start while the server runs would clash with the one already running.
        if (server != null) {
            return;
        }
        String stubs = System.getProperty("stub.dir");
        File outbox = new File(stubs, "test-outbox.txt");
        // The outbox is emptied only when a server starts, so rows from earlier tests in the same
        // run remain.
        outbox.delete();
        server = new ProcessBuilder("java", "stubs/GatewayServer.java", "--keystore", stubs + "/server.jks",
                "--storepass", "changeit", "--accounts", "stubs/konta.txt", "--outbox", outbox.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // The server's first line must be READY; anything else fails the test.
        String line = out.readLine();
        assertTrue("gateway stand-in did not start", "READY".equals(line));
        // Reads the server's remaining output. A CAPTCHA line stores its code (field 3) under both
        // fields 1 and 2.
        Thread reader = new Thread(() -> {
            try {
                for (String l = out.readLine(); l != null; l = out.readLine()) {
                    String[] f = l.split(" ");
                    if (f[0].equals("CAPTCHA")) {
                        codes.put(f[2], f[3]);
                        codes.put(f[1], f[3]);
                    }
                }
            } catch (Exception e) {
            }
        });
        // As a daemon, the reader never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Stops the server even when the tests end without stopServer.
        Runtime.getRuntime().addShutdownHook(new Thread(TestApp::stopServer));
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                // Waiting for the process to end lets the next start find the old server gone.
                server.waitFor();
            } catch (InterruptedException e) {
            }
            server = null;
        }
    }

    /** Holds (SIGSTOP) or lets go the server, so that a send waits for its answer. */
    static void pauseServer(boolean pause) throws Exception {
        // Uses the system kill command. The server must be running, or server is null here.
        new ProcessBuilder("kill", pause ? "-STOP" : "-CONT", String.valueOf(server.pid())).start().waitFor();
    }

    /** The code the server drew for a captcha token, or the latest one of a gateway. */
    static String code(String key) {
        // Waits up to 30 seconds for the server to draw the code.
        await(() -> codes.containsKey(key));
        // Removing the code means each one is used once, and a later call waits for a fresh one.
        return codes.remove(key);
    }

    /** The SMS the server accepted: gateway, login, number, text, signature, date. */
    static List<String[]> outbox() throws Exception {
        List<String[]> rows = new ArrayList<>();
        File file = new File(System.getProperty("stub.dir"), "test-outbox.txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // The -1 limit keeps trailing empty fields, so an empty signature or date still
                // has its column.
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static boolean sent(String text) throws Exception {
        for (String[] row : outbox()) {
            // Matches by substring, so part of a text is enough.
            if (row[3].contains(text)) return true;
        }
        return false;
    }

    /** Grants the permissions a user grants, registers the contacts stand-in and starts ElroZa. */
    static ElroZa launch() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each launch registers a fresh contacts provider.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        ElroZa activity = Robolectric.buildActivity(ElroZa.class).setup().get();
        // Runs messages posted during setup before the test touches the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String addContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The contact's id is the last segment of the returned URI; the phone row refers to it.
        String id = contacts.insert(Uri.parse("content://com.android.contacts/contacts"), contact).getLastPathSegment();
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("data1", number);
        phone.put("data2", 2);
        contacts.insert(Uri.parse("content://com.android.contacts/data/phones"), phone);
        return id;
    }

    /** Runs the UI thread's messages until the condition holds (workers post there). */
    static void await(BooleanSupplier condition) {
        // A condition that never holds fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Workers post their results to the UI thread, so those messages must run before the
            // condition can change.
            ShadowLooper.idleMainLooper();
            try {
                // Gives worker threads time between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Presses a dialog's button; its listener runs from the UI looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the listener the click posted.
        ShadowLooper.idleMainLooper();
    }

    /** Sets the send date dialog's pickers and presses its set button. */
    static void setDate(DateTimeDialog dialog, Calendar date) {
        ((DatePicker) dialog.findViewById(R.id.wybor_daty)).updateDate(date.get(Calendar.YEAR),
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) dialog.findViewById(R.id.wybor_godziny);
        time.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(date.get(Calendar.MINUTE));
        // The date takes effect only when the set button is pressed.
        dialog.findViewById(R.id.przycisk_ustaw).performClick();
    }

    static Gateway select(ElroZa activity, String name) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.wyborBramki);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Gateway) spinner.getItemAtPosition(i)).getName().equals(name)) {
                spinner.setSelection(i);
                // Layout passes run on frames: the selection's events are all handled after them.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return (Gateway) spinner.getSelectedItem();
            }
        }
        // A gateway missing from the spinner fails the test.
        throw new AssertionError(name);
    }
}
