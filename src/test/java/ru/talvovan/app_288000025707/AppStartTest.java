/*
 * Starts the main menu from a launcher intent with stored credentials and waits until the first
 * sync over /api/sync has put contact (2, 2) into the elements table. It then renders the screen
 * at 480×800 through AppTestBase.draw and writes it to target/start-screen.png. Native graphics
 * mode makes that drawing produce real pixels, and the test checks that the file is not empty.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import database.CommandQueue;

/** The start: the launcher intent opens the main menu, which loads the account's data from the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsContactsFromServerAndWritesScreenshot() throws Exception {
        logIn();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("ru.talvovan.app_288000025707");
        ActivityController<ContactsMainMenuActivity> controller =
                Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup();
        ContactsMainMenuActivity activity = controller.get();
        // Polls the local elements table directly rather than the repository, closing the cursor
        // on each attempt.
        waitFor("contacts from the server", () -> {
            android.database.Cursor c = CommandQueue.query("SELECT name FROM elements WHERE type = 2 AND id = 2");
            try { return c.moveToFirst(); } finally { c.close(); }
        });
        assertTrue(server.getRequests().toString().contains("/api/sync"));

        Bitmap bitmap = draw(activity);
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // A positive file size shows that compress encoded and wrote the PNG.
        assertEquals(true, out.length() > 0);
    }
}
