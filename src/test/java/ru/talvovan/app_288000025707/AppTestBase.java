package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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
