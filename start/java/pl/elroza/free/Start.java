/*
 * Runs the app once to be looked at. It launches the gateway server and echoes its output up to
 * READY, grants permissions and registers the contacts provider with two sample contacts. It then
 * builds ElroZa, pumps the UI looper for about five seconds, renders the window at 480 by 800 into
 * a PNG, and prints the visible view tree.
 */
package pl.elroza.free;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import pl.elroza.stubs.ContactsProvider;

/**
 * The start: does the host's part for ElroZa, the launcher activity. It starts the gateway
 * stand-in (stubs/GatewayServer.java) and the contacts stand-in, grants the permissions a user
 * grants, builds ElroZa as a device does, writes target/elroza.png and prints what the screen holds.
 * It asserts nothing. Run: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String stubs = System.getProperty("stub.dir");
        // Unlike TestApp, this run merges the server's error stream into its output and records
        // sends in outbox.txt. Merging means that the loop below prints any startup errors as
        // well.
        Process server = new ProcessBuilder("java", "stubs/GatewayServer.java", "--keystore", stubs + "/server.jks",
                "--storepass", "changeit", "--accounts", "stubs/konta.txt", "--outbox", stubs + "/outbox.txt")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // If the process ends before printing READY, the loop stops on null and the run goes on
        // without a server.
        for (String line = out.readLine(); line != null && !line.equals("READY"); line = out.readLine()) {
            System.out.println(line);
        }

        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        addContact(contacts, "Jan Kowalski", "600100200");
        // The second number is stored in its formatted form, with a plus sign and dashes.
        addContact(contacts, "Anna Nowak", "+48 501-200-300");

        ElroZa activity = Robolectric.buildActivity(ElroZa.class).setup().get();
        // The licence check and the first gateway's captcha run on workers.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 before drawing, so that it
        // fills the bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/elroza.png");
        try (FileOutputStream file = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen of " + activity.getTitle() + " (" + png.getAbsolutePath() + "):");
        print(screen, "");
        server.destroy();
    }

    private static void addContact(ContactsProvider contacts, String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The returned URI ends in the new contact's id, which the phone row below uses as
        // contact_id.
        Uri uri = contacts.insert(Uri.parse("content://com.android.contacts/contacts"), contact);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", uri.getLastPathSegment());
        phone.put("data1", number);
        phone.put("data2", 2);
        contacts.insert(Uri.parse("content://com.android.contacts/data/phones"), phone);
    }

    /**
     * Skips views that are not visible, together with everything under them.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An id is named only when its top byte is 0x7f, the package of the app's own resources,
        // so views with framework ids or no id get an empty name.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Text views print their text and, when set, their hint, whether or not they have a name.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \"" + text.getText()
                    + "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
        } else if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            // Gateway items print by name. Any other selected item is printed through its
            // toString.
            System.out.println(indent + "Spinner " + name + ": " + (item instanceof Gateway ? ((Gateway) item).getName() : item));
        } else if (!name.isEmpty()) {
            // Other views are printed only when they carry an app id, so unnamed layout containers
            // add no line.
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        // A spinner's own child views are not walked, since its selected item has already been
        // printed.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
