package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import contacts.ContactRepository;
import stub.StandInServer;

/** Starts the server stand-in with the sample data around each test, and waits for background work. */
public abstract class AppTestBase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT, Paths.get("stubs/data/sample.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the stand-in on a copy of the sample data with the given text replacements. */
    protected void serve(String... replacements) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/sample.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(replacements[i], json.contains(replacements[i]));
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Path file = Files.createTempFile("sample", ".json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StandInServer.start(StandInServer.DEFAULT_PORT, file);
    }

    /** Logs in as the sample user Иван (id 1), as a previous start of the app would have. */
    protected static void logIn() {
        BaseActivity.storeCredentials(true, "ivan@example.org", "secret1", 0, "", "");
    }

    /** The launcher screen of the signed-in user after the first sync brought the contacts. */
    protected static ContactsMainMenuActivity mainMenu() {
        logIn();
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor("contacts from the server", () -> ContactRepository.findElement(2, 2) != null);
        return menu;
    }

    /** Lays the screen out at 480×800, as the start command draws it, and draws it into a bitmap. */
    protected static Bitmap draw(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts of the shown text views under root, each followed by '|'. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView && root.isShown())
            sb.append(((TextView) root).getText()).append('|');
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }

    /** The shown text view under root whose text is text, or null. */
    protected static View findIn(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findIn(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The tag of the main menu's tab shown now. */
    protected static String shownTab(ContactsMainMenuActivity menu) {
        String shown = null;
        for (androidx.fragment.app.Fragment f : menu.getSupportFragmentManager().getFragments())
            if (!f.isDetached() && f.isResumed()) {
                assertNull(shown);
                shown = f.getTag();
            }
        return shown;
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static void idle() {
        ShadowLooper.shadowMainLooper().idle();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
