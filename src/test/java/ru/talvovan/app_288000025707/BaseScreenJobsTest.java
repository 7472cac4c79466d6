/*
 * Checks behaviour and layout shared by screens. Two layout tests draw a screen at 480×800 through
 * AppTestBase.draw and compare view edges in pixels against a dp margin. One test takes a mark
 * edit through the Up icon and the confirm dialog and checks both answers. Cancelling leaves the
 * screen open with the local mark and the commands table unchanged. Confirming finishes the screen
 * and waits until the queued change is gone, with the new text both on the server and in the local
 * row.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.contacts.ui.ViewUtils;
import contacts.ContactRepository;
import database.CommandQueue;
import ru.talvovan.app_288000025707.utils.ActionUtils;

/** What every screen gets from BaseActivity and DialogActivity: the Up icon and the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenJobsTest extends AppTestBase {

    /**
     * Returns the first column of the first row, or null when there are no rows. The cursor is
     * closed even if reading throws.
     */
    private static String text(String sql, Object... args) {
        Cursor c = CommandQueue.query(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Presses the confirm dialog's button with this caption. */
    private static void press(String caption) {
        // Searches the button row of the last shown dialog for the caption, assuming every child
        // is a TextView. After the click it runs the posted work; when no caption matches, the
        // test fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout row = dialog.findViewById(R.id.globalDialogButtonsLayout);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(caption)) {
                row.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + caption);
    }

    /** A black list row's name stands clear of the avatar, where the row divider starts. */
    @Test
    public void blacklistNameStandsClearOfTheAvatar() {
        logIn();
        // Waits until the sync has filled the black list with exactly one entry and element (5, 2)
        // exists.
        waitFor("the black list from the sync", () -> ActionUtils.blacklist.size() == 1 && ContactRepository.findElement(5, 2) != null);
        BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        // Lays the screen out at 480×800, so the positions compared below are those for that size.
        draw(screen);
        View row = ((ListView) screen.findViewById(R.id.activityBlacklistUsersListView)).getChildAt(0);
        View avatar = row.findViewById(R.id.blacklistUserAvatar);
        View name = row.findViewById(R.id.blacklistUserNameText);
        // getLeft is relative to the direct parent, so the name's parent offset is added to get
        // its left edge in the row. That edge must sit at least 10 dp right of the avatar's right
        // edge.
        int nameLeft = ((View) name.getParent()).getLeft() + name.getLeft();
        assertTrue(nameLeft + " vs " + avatar.getRight(), nameLeft >= avatar.getRight() + ViewUtils.dpToPx(10, screen));
    }

    /** The About screen's store row: its caption stands clear of the icon's coloured square. */
    @Test
    public void aboutRowCaptionStandsClearOfItsIcon() {
        AboutApplicationActivity screen = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        draw(screen);
        View icon = screen.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView text = screen.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        // getTotalPaddingLeft includes any compound drawable and its padding, so textLeft is where
        // the caption's letters begin. The gap from the icon must be at least 5 dp.
        int textLeft = text.getLeft() + text.getTotalPaddingLeft();
        assertTrue(textLeft + " vs " + icon.getRight(), textLeft - icon.getRight() >= ViewUtils.dpToPx(5, screen));
    }

    @Test
    public void upIconOnEditedMarkAsksAndSavesTheAnswer() {
        logIn();
        // The mark's local increment id is read from the synced row and passed as
        // mark_increment_id, along with the element as "2:2", the flag and the current text.
        String incSql = "SELECT MRK_INC_ID FROM marks WHERE MRK_ID = 1";
        waitFor("marks from the server", () -> text(incSql) != null && ContactRepository.findElement(2, 2) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkEditActivity.class)
                .putExtra("mark_increment_id", Integer.parseInt(text(incSql))).putExtra("bundle_param_element", "2:2")
                .putExtra("mark_flag", 1).putExtra("mark_text", "Проверить отчёт Марии");
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        EditText content = editor.findViewById(R.id.activityMarkEditMarkText);
        assertEquals("Проверить отчёт Марии", content.getText().toString());

        // Up goes through BaseActivity's dispatch to the screen's back icon handler, which asks first.
        content.setText("Проверить отчёт Олега");
        // Home returns true and shows the confirm dialog instead of finishing the screen.
        assertTrue(editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling only closes the dialog: the screen stays, the stored text is unchanged and no
        // command is queued.
        press("Отмена");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
        assertEquals("Проверить отчёт Марии", text("SELECT MRK_TEXT FROM marks WHERE MRK_ID = 1"));
        assertEquals("0", text("SELECT COUNT(*) FROM commands"));

        // On the second try "Да" saves: the screen finishes, and the wait ends once the commands
        // table is empty again.
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        press("Да");
        assertTrue(editor.isFinishing());
        waitFor("the change on the server", () -> "0".equals(text("SELECT COUNT(*) FROM commands")));
        String onServer = null;
        // Keeps the text of the last mark with id 1 among the server's marks for user 1. It stays
        // null if none matches.
        for (Map<String, Object> mark : server.getData().marksOf(1)) {
            if (((Number) mark.get("MRK_ID")).intValue() == 1) {
                onServer = (String) mark.get("MRK_TEXT");
            }
        }
        assertEquals("Проверить отчёт Олега", onServer);
        assertEquals("Проверить отчёт Олега", text("SELECT MRK_TEXT FROM marks WHERE MRK_ID = 1"));
    }
}
