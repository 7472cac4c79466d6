/*
 * Drives the messages tab of OtherUserActivity under Robolectric against the test server. Each
 * test logs in, syncs, and waits until the local messages table holds the expected chat. It then
 * opens the activity on element "2:2" with the messages caption and inspects rows of its list. Row
 * helpers build either a detached row through the adapter at 480 px, or the row the list itself
 * attached after laying out the whole 480×800 window. Popup helpers walk the latest PopupWindow's
 * view tree to read or press entries. Tests that rewrite message text with SQL must do so before
 * openChatWithMaria builds the adapter.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapters.MessageItem;
import app.adapters.MessageListAdapter;
import database.CommandQueue;
import ru.talvovan.app_288000025707.AppTestBase;
import ru.talvovan.app_288000025707.OtherUserActivity;
import ru.talvovan.app_288000025707.R;
import storage.DataSync;

/** The chat with a user on the user's page (messages tab): rows, files, links, expand, forwarded author, row menu, favourite star. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest extends AppTestBase {

    /**
     * Set by openChatWithMaria; row, shownRow and the popup clicks all rely on it, so every test
     * opens the chat before touching rows.
     */
    private OtherUserActivity activity;
    private ListView list;

    /**
     * Waiting for exactly four rows of chat_id 2 shows the sync has finished and fixes the
     * positions 0 to 3 that the tests index by. Tests that edit messages first run logIn and
     * requestSync themselves, then reach this method, which runs those steps again before opening.
     */
    private void openChatWithMaria() {
        logIn();
        DataSync.requestSync();
        waitFor("chat from the server", () -> {
            Cursor c = CommandQueue.query("SELECT COUNT(*) FROM messages WHERE chat_id = 2");
            // The cursor is closed in finally because waitFor polls this lambda repeatedly and
            // each poll opens a new cursor.
            try { return c.moveToFirst() && c.getInt(0) == 4; } finally { c.close(); }
        });
        // "2:2" is the element of the chat partner; the user_activity extra carries the localized
        // caption of the messages action, the same string the contacts menu sends to pick this
        // tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUserActivity.class)
                .putExtra("bundle_param_element", "2:2")
                .putExtra("user_activity", RuntimeEnvironment.getApplication().getString(R.string.action_messages_with_user));
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // posted main-thread work so the list has its adapter before it is looked up.
        activity = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(R.id.messagesFragmentListView);
    }

    /** Row view of a position, laid out at 480 px. */
    private View row(int position) {
        // With a null convertView the adapter builds a fresh row that is not attached to the list.
        // The width is forced to exactly 480 px and the height left unspecified, so wrapped text
        // decides the height. layout then gives the children real positions and sizes, which the
        // width and overlap checks need.
        View view = list.getAdapter().getView(position, null, list);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        return view;
    }

    /** The row as the list shows it on the 480×800 screen. */
    private View shownRow(int position) {
        // Laying out the whole window makes the ListView create and attach its own children. The
        // index is relative to the first visible position, so with first visible 1, position 2 is
        // child 1, and a position scrolled out of view gives null.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the latest popup Robolectric recorded and returns every TextView caption in
     * depth-first order, each followed by '|', so contains checks can match entry captions.
     */
    private static String popupTexts() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        StringBuilder out = new StringBuilder();
        collect(popup.getContentView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Matches only a TextView whose whole text equals the caption, then climbs to the nearest
     * ancestor with a click listener, because menu entries may carry the listener on their
     * container. Returning true on the first click stops the recursion, so only one entry is
     * pressed.
     */
    private static boolean clickPopupEntry(View view, String caption) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(caption)) {
            View clickable = view;
            while (!clickable.hasOnClickListeners())
                clickable = (View) clickable.getParent();
            return clickable.performClick();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickPopupEntry(((ViewGroup) view).getChildAt(i), caption))
                    return true;
        return false;
    }

    /** Touches the text view at the first character of the word, for the given time. */
    private static void touch(TextView view, String word, long millis) {
        // The offset is one past the word's start, so x lies at the right edge of its first
        // character, inside the word's span. A word that is absent gives indexOf -1 and offset 0,
        // the text's start.
        Layout layout = view.getLayout();
        int offset = view.getText().toString().indexOf(word) + 1;
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        // Layout coordinates are relative to the text area, so the total left and top padding are
        // added to get view coordinates; y is the middle of the line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long down = SystemClock.uptimeMillis();
        Spannable text = (Spannable) view.getText();
        // Both events go straight to the movement method, bypassing the view's touch handling.
        // They share one down time and the up is stamped millis later, so the duration alone
        // decides tap or long press: 10 ms opens the link, 1000 ms shows its popup.
        view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void chatRowsComeFromTheDatabase() {
        openChatWithMaria();
        // Four rows is the count openChatWithMaria waited for.
        assertEquals(4, list.getAdapter().getCount());
        View first = row(0);
        assertTrue(text(first, R.id.msgText).startsWith("Доброе утро! Отчёт готов?"));
        // A width over 100 px shows the text got room in the 480 px row rather than shrinking to
        // nothing.
        assertTrue(first.findViewById(R.id.msgText).getWidth() > 100);
        // Position 2 is the forwarded message: its own body, the quoted text and the original
        // author's name all appear in the one row.
        View forwarded = row(2);
        assertTrue(text(forwarded, R.id.msgText).startsWith("План забега"));
        assertEquals("Доброе утро! Отчёт готов?", text(forwarded, R.id.messageContentQuoteTextValue));
        assertEquals("Олег Кузнецов", text(forwarded, R.id.messageOriginalAuthorName));
        // the user's own message carries its delivery status icon, a received one none
        assertTrue(MessageListAdapter.needsStatusIcon((MessageItem) list.getAdapter().getItem(1)));
        assertFalse(MessageListAdapter.needsStatusIcon((MessageItem) list.getAdapter().getItem(0)));
    }

    @Test
    public void fileAndLinksOpen() {
        openChatWithMaria();
        View fileRow = row(3);
        TextView fileName = fileRow.findViewById(R.id.fileAttachmentInListFileNameText);
        assertEquals("Отчёт.pdf", fileName.getText().toString());
        // The click starts an ACTION_VIEW intent; the file's path is resolved against the test
        // server's address.
        fileName.performClick();
        Intent file = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("http://127.0.0.1:18765/files/report.pdf", file.getDataString());

        TextView text = row(2).findViewById(R.id.msgText);
        touch(text, "example.org", 10);
        assertEquals("https://example.org/run", shadowOf(activity).getNextStartedActivity().getDataString());
        touch(text, "example.org", 1000);
        assertTrue(popupTexts().contains("Копировать ссылку"));
    }

    @Test
    public void forwardedAuthorOpensTheirPage() {
        openChatWithMaria();
        // The avatar opens the original author's page, element "2:3", not the chat partner "2:2".
        row(2).findViewById(R.id.messageOriginalAuthorImg).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("2:3", page.getStringExtra("bundle_param_element"));
    }

    /** A text of twenty lines, longer than a row shows folded. */
    private static String twentyLines() {
        // The first line plus nineteen appended ones gives twenty lines joined by '\n', twice the
        // ten lines a folded row shows.
        StringBuilder lines = new StringBuilder("Строка 1");
        for (int i = 2; i <= 20; i++)
            lines.append("\nСтрока ").append(i);
        return lines.toString();
    }

    @Test
    public void longMessageExpandsAndCollapses() {
        String lines = twentyLines();
        logIn();
        DataSync.requestSync();
        // Retried until the synced row for ser 1, num 2 exists and exactly one row changes. It has
        // to land before openChatWithMaria builds the adapter.
        waitFor("chat", () -> CommandQueue.update("UPDATE messages SET text = ? WHERE ser = 1 AND num = 2", lines) == 1);
        openChatWithMaria();
        View longRow = row(1);
        TextView text = longRow.findViewById(R.id.msgText);
        // A folded long row shows the more button and at most 10 lines; each click toggles between
        // Integer.MAX_VALUE and 10.
        assertEquals(View.VISIBLE, longRow.findViewById(R.id.messageMoreImgLayout).getVisibility());
        assertEquals(10, text.getMaxLines());
        longRow.findViewById(R.id.messageMoreImgLayout).performClick();
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        longRow.findViewById(R.id.messageMoreImgLayout).performClick();
        assertEquals(10, text.getMaxLines());
    }

    @Test
    public void rowMenuOffersMarkAndMoves() {
        openChatWithMaria();
        // Row 0 is first, so its menu has the mark entry and move down but no move up; row 3 is
        // last and offers move up but no mark entry.
        row(0).findViewById(R.id.msgContextMenuImg).performClick();
        String first = popupTexts();
        assertTrue(first, first.contains("К пометке") && first.contains("Подвинуть ниже"));
        assertFalse(first.contains("Подвинуть выше"));
        row(3).findViewById(R.id.msgContextMenuImg).performClick();
        String last = popupTexts();
        assertTrue(last, last.contains("Подвинуть выше") && !last.contains("К пометке"));
        // Moving the last row up swaps it with the one above, so position 2 then shows the text
        // that was at position 3.
        clickPopupEntry(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Подвинуть выше");
        assertTrue(text(row(2), R.id.msgText).startsWith("Отчёт во вложении"));
    }

    @Test
    public void forwardedAndQuoteHeadersAreReadable() {
        openChatWithMaria();
        View forwarded = row(2);
        View avatar = forwarded.findViewById(R.id.messageOriginalAuthorImg);
        View name = forwarded.findViewById(R.id.messageOriginalAuthorName);
        // The avatar must stay under twice the name's height, and each name must end left of its
        // date, so the header does not overlap at 480 px.
        assertTrue(avatar.getHeight() + " px avatar", avatar.getHeight() < 2 * name.getHeight());
        assertTrue(name.getRight() < forwarded.findViewById(R.id.messageOriginalSendDate).getLeft());
        assertTrue(forwarded.findViewById(R.id.messageContentQuoteSenderName).getRight()
                < forwarded.findViewById(R.id.messageContentQuoteTimeValue).getLeft());
    }

    @Test
    public void longPressOnMessageOpensRowMenu() {
        openChatWithMaria();
        // performLongClick returns true only if a listener consumed it. Position 1 is neither
        // first nor last, so the menu offers both moves.
        assertTrue(row(1).findViewById(R.id.messageTextLayout).performLongClick());
        String menu = popupTexts();
        assertTrue(menu, menu.contains("Подвинуть выше") && menu.contains("Подвинуть ниже"));
    }

    @Test
    public void favouriteStarFollowsTheOtherDeviceAndTheRowMenu() {
        openChatWithMaria();
        // isShown needs the view and every ancestor visible and attached, so the attached row from
        // shownRow is used here, not a detached one.
        assertFalse(shownRow(1).findViewById(R.id.msgFavoriteImgLeft).isShown());
        // the user pins the message on their other device; the sync brings it into the open chat
        server.getData().sync(Map.of("login", "ivan@example.org", "password", "secret1", "commands", List.of(Map.of("id", 1,
                "name", "pinned_set", "payload", Map.of("chat_id", 1, "msg_id", 2, "pinned", 1)))));
        // The pinned_set command reaches the server from the same login as another client would
        // send it. requestSync pulls it down while the chat is open, and the check polls shownRow
        // until the refreshed list shows the star.
        DataSync.requestSync();
        waitFor("the star on the open chat's row", () -> shownRow(1).findViewById(R.id.msgFavoriteImgLeft).isShown());
        shownRow(1).findViewById(R.id.msgContextMenuImg).performClick();
        // Removing from favourites asks for confirmation; the dialog's view with id 2 is pressed,
        // the same result id confirm(2) uses in the contacts tests.
        clickPopupEntry(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Удалить из избранного");
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        idle();
        assertFalse(shownRow(1).findViewById(R.id.msgFavoriteImgLeft).isShown());
    }

    @Test
    public void quoteOverAShortAnswerAndLongFileNameStayReadable() {
        logIn();
        DataSync.requestSync();
        // Message num 2 becomes a short answer with a [quote] tag carrying msgid, sender and a
        // Unix time, and num 5 a [files_json] block with a long name and 2048000 bytes. Num 4 gets
        // a quote without msgid. Only the first update is retried; the other two run once after it
        // succeeded.
        waitFor("chat", () -> CommandQueue.update("UPDATE messages SET text = ? WHERE ser = 1 AND num = 2",
                "Да[quote msgid=1:1;sender=2:2;date=1715679000]Доброе утро! Отчёт готов?[/quote]") == 1);
        CommandQueue.update("UPDATE messages SET text = ? WHERE ser = 1 AND num = 5", "[files_json]{\"files\":[{\"file_name\":"
                + "\"Очень длинное имя файла с отчётом за второй квартал.pdf\",\"file_url\":\"/files/report.pdf\",\"file_size\":2048000}]}[/files_json]");
        CommandQueue.update("UPDATE messages SET text = ? WHERE ser = 1 AND num = 4", "Ок[quote sender=2:2;date=1715679000]Доброе утро![/quote]");
        openChatWithMaria();
        View answer = row(1);
        assertEquals(1, ((TextView) answer.findViewById(R.id.messageContentQuoteSenderName)).getLineCount());
        assertEquals(1, ((TextView) answer.findViewById(R.id.messageContentQuoteTextValue)).getLineCount());
        TextView size = row(3).findViewById(R.id.fileAttachmentInListFileSizeText);
        // 2048000 bytes must show as "(2,0 МБ)", one decimal with a comma, and must not wrap
        // beside the long file name.
        assertEquals("(2,0 МБ)", size.getText().toString());
        assertEquals(1, size.getLineCount());
        assertEquals("Доброе утро!", text(row(2), R.id.messageContentQuoteTextValue)); // a quote without its message's id
    }

    /** Window rectangle of a view. */
    private static Rect onScreen(View view) {
        // getLocationInWindow gives the top-left in window coordinates; adding width and height
        // makes rectangles of different rows comparable.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void ownMessageSitsRightAndMenuLeavesTheMarksFree() {
        logIn();
        DataSync.requestSync();
        // Polled until the insert adds a new row: INSERT OR IGNORE returns 1 only then. Message 1
        // of chat 1 pinned gives the incoming row at position 0 its right-hand star.
        waitFor("chat", () -> CommandQueue.update("INSERT OR IGNORE INTO pinned (chat_id, msg_id) VALUES (1, 1)") == 1);
        openChatWithMaria();
        Rect own = onScreen(shownRow(1).findViewById(R.id.messageTextLayout));
        // A left margin wider than the right one puts the own message on the right: with right at
        // 470, left must exceed 10.
        assertTrue(own.toShortString(), own.left > 480 - own.right);
        View incoming = shownRow(0);
        Rect menu = onScreen(incoming.findViewById(R.id.msgContextMenuImg));
        Rect star = onScreen(incoming.findViewById(R.id.msgFavoriteImgRight));
        // A positive star width shows it was laid out; the menu button's rectangle must not
        // intersect it.
        assertTrue(menu.toShortString() + " over " + star.toShortString(), star.width() > 0 && !Rect.intersects(menu, star));
    }

    @Test
    public void quoteHeaderShowsTheQuotedMessage() {
        String lines = twentyLines();
        logIn();
        DataSync.requestSync();
        // Three twenty-line messages make the list taller than 800 px. The assertion checks the
        // precondition that the quoted message at position 0 is cut off, before the quote header
        // is clicked to scroll it fully back to the top.
        waitFor("chat", () -> CommandQueue.update("UPDATE messages SET text = ? WHERE ser = 1 AND num IN (1, 2, 5)", lines) == 3);
        openChatWithMaria();
        View quoting = shownRow(2);
        assertTrue("the quoted message is cut off", list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0);
        quoting.findViewById(R.id.messageContentQuoteContentTopLine).performClick();
        assertEquals(0, shownRow(0).getTop());
    }
}
