/*
 * Tests the forum message form for new messages, replies and edits, plus a message's change
 * history. All of it runs against the feed of element "4:100" after login and a sync with the test
 * server. Helpers log in and sync the feed, open the form with an action code and a message
 * number, or reach a screen through a row's popup menu on the feed page. Results are checked in
 * the local tables forum_messages, forum_message_history and commands, in the requests the server
 * received, and in toasts. Each test calls syncFeed first, because the messages it works on arrive
 * only through that sync.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import database.CommandQueue;
import storage.DataSync;

/** The forum message form (new, edit) sent through the stand-in, and a message's edit history. */
@RunWith(RobolectricTestRunner.class)
public class ForumMessageJobsTest extends AppTestBase {

    /**
     * Returns the first column of the first row as text, or null when the query yields no row. The
     * cursor is always closed.
     */
    private static String queryText(String sql, Object... args) {
        Cursor c = CommandQueue.query(sql, args);
        try { return c.moveToFirst() ? c.getString(0) : null; } finally { c.close(); }
    }

    /**
     * Waits until message ser 10, num 3 arrives. The tests below read that message, and it sits at
     * row 2 of the feed.
     */
    private static void syncFeed() {
        logIn();
        DataSync.requestSync();
        waitFor("the feed", () -> queryText("SELECT text FROM forum_messages WHERE ser = 10 AND num = 3") != null);
    }

    /**
     * Opens the form for element 4:100, message series 10. As the tests use them, action 0 writes
     * a new message, 1 edits message num and 2 replies to message num.
     */
    private static OneForumMessageActivity openForm(int action, int num) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneForumMessageActivity.class)
                .putExtra("forum_action_type", action).putExtra("bundle_param_element", "4:100")
                .putExtra("forum_msg_ser_id", 10).putExtra("forum_msg_num_id", num);
        return Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
    }

    /**
     * Opens the element's page on its forums fragment, then idles so the feed list can load before
     * rows are read.
     */
    private static OneElementActivity openFeed() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), OneElementActivity.class).putExtra("bundle_param_element", "4:100")
                .putExtra("one_element_start_fragment", RuntimeEnvironment.getApplication().getString(R.string.action_element_forums));
        OneElementActivity feed = Robolectric.buildActivity(OneElementActivity.class, page).setup().get();
        idle();
        return feed;
    }

    /** The feed of 4:100 on its page: row `row`'s menu, entry `entry`; the screen it starts. */
    private static <T extends Activity> T fromRowMenu(Class<T> type, int row, String entry) {
        OneElementActivity feed = openFeed();
        ListView list = feed.findViewById(R.id.chatBaseFragmentListView);
        // Builds the row view straight from the adapter and clicks its menu icon, which shows a
        // popup window.
        list.getAdapter().getView(row, null, list).findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        assertTrue(entry, clickEntry(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry));
        // The menu entry starts an activity of the expected class, and that activity is then built
        // from the intent.
        Intent started = shadowOf(feed).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the caption. When it
     * finds one, it climbs to the nearest ancestor that has a click listener and clicks that. It
     * returns false only when no view in the tree matches.
     */
    private static boolean clickEntry(View view, String caption) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(caption)) {
            while (!view.hasOnClickListeners())
                view = (View) view.getParent();
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (clickEntry(((ViewGroup) view).getChildAt(i), caption))
                return true;
        return false;
    }

    /**
     * Fills subject and text, then presses save. Whether the form closes depends on the local
     * check and on the server's answer.
     */
    private static void type(OneForumMessageActivity form, String subject, String text) {
        ((EditText) form.findViewById(R.id.oneForumMessageSubjectValue)).setText(subject);
        ((EditText) form.findViewById(R.id.oneForumMessageText)).setText(text);
        form.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    }

    @Test
    public void newMessageIsPostedToTheFeed() {
        syncFeed();
        OneForumMessageActivity form = openForm(0, 0);
        assertEquals("Лента: Новости компании", ((TextView) form.findViewById(R.id.oneForumMessageCaption)).getText().toString());
        type(form, "Собрание", "Собрание в понедельник в 10:00");
        // The form finishes only after the send is done, so the database check below comes after
        // that wait.
        waitFor("the form to close", form::isFinishing);
        assertEquals("Собрание в понедельник в 10:00",
                queryText("SELECT text FROM forum_messages WHERE forum_id = 100 AND title = ? AND sender_id = 1", "Собрание"));
        // The post reaches the server through the sync endpoint.
        assertTrue(server.getRequests().toString().contains("POST /api/sync"));
    }

    @Test
    public void replyShowsTheQuotedPostsSenderApartFromTheDateAndOpensIt() {
        syncFeed();
        OneForumMessageActivity form = openForm(2, 1);
        type(form, "Re: Итоги квартала", "Отличные новости");
        waitFor("the form to close", form::isFinishing);
        OneElementActivity feed = openFeed();
        ListView list = feed.findViewById(R.id.chatBaseFragmentListView);
        View reply = null;
        // Takes the first feed row whose quote block is visible, which is the reply just posted.
        for (int i = 0; reply == null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.oneForumMsgContentQuoteView).getVisibility() == View.VISIBLE)
                reply = row;
        }
        // The row is measured at an exact width of 480 px and laid out, so child positions exist
        // for the left-right check below.
        reply.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        reply.layout(0, 0, 480, reply.getMeasuredHeight());
        assertEquals("Новости компании", ((TextView) reply.findViewById(R.id.oneForumMsgContentQuoteSenderName)).getText().toString());
        assertTrue(reply.findViewById(R.id.oneForumMsgContentQuoteSenderName).getRight()
                < reply.findViewById(R.id.oneForumMsgContentQuoteTimeValue).getLeft());
        // the quoted sender opens its page
        reply.findViewById(R.id.oneForumMsgContentQuoteSenderName).performClick();
        // Clicking the quoted sender starts a page for element 4:100.
        assertEquals("4:100", shadowOf(feed).getNextStartedActivity().getStringExtra("bundle_param_element"));
    }

    @Test
    public void editedOwnMessageIsSavedAndEarlierTextGoesToHistory() {
        syncFeed();
        String time = queryText("SELECT time FROM forum_messages WHERE ser = 10 AND num = 3");
        OneForumMessageActivity form = fromRowMenu(OneForumMessageActivity.class, 2, "Изменить");
        assertEquals("В субботу бежим 10 км, сбор в 9:00.", ((EditText) form.findViewById(R.id.oneForumMessageText)).getText().toString());
        type(form, "Пробежка", "В субботу бежим 12 км");
        waitFor("the form to close", form::isFinishing);
        // The previous text is stored as version 2 in forum_message_history.
        waitFor("the history", () -> "В субботу бежим 10 км, сбор в 9:00.".equals(
                queryText("SELECT text FROM forum_message_history WHERE ser = 10 AND num = 3 AND version = 2")));
        assertEquals("В субботу бежим 12 км", queryText("SELECT text FROM forum_messages WHERE ser = 10 AND num = 3"));
        // the edit keeps the message's time, so its place and date in the feed
        assertEquals(time, queryText("SELECT time FROM forum_messages WHERE ser = 10 AND num = 3"));
    }

    @Test
    public void emptyTextIsRefusedAndServerErrorIsShown() {
        syncFeed();
        OneForumMessageActivity form = openForm(0, 0);
        // Text made only of spaces is refused on the device: a toast appears and no command is
        // queued.
        type(form, "Тема", "   ");
        assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
        assertEquals("0", queryText("SELECT COUNT(*) FROM commands"));

        OneForumMessageActivity other = openForm(1, 2);
        type(other, "Корпоратив", "Собираемся в субботу");
        // Editing another user's message reaches the server, which refuses it. The reason appears
        // after "Не сохранено", the form stays open and the save button shows its normal caption
        // again.
        waitFor("the server's refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Не сохранено"));
        assertEquals("Не сохранено: Можно изменять только свои сообщения", ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
        assertEquals("Сохранить", ((TextView) other.findViewById(R.id.oneForumMessageSaveBtnTxt)).getText().toString());
    }

    @Test
    public void changesScreenListsCurrentAndEarlierVersions() {
        syncFeed();
        ForumOneMsgChangesActivity activity = fromRowMenu(ForumOneMsgChangesActivity.class, 2, "История изменений");
        idle();
        ListView list = activity.findViewById(R.id.forumMsgChangesListView);
        // The list holds the current version first, then the earlier one. The earlier entry's
        // caption starts with its version number and ends with the sender's name.
        assertEquals(2, list.getAdapter().getCount());
        TextView current = list.getAdapter().getView(0, null, list).findViewById(R.id.forumMsgChangeItemText);
        assertEquals("В субботу бежим 10 км, сбор в 9:00.", current.getText().toString());
        TextView earlier = list.getAdapter().getView(1, null, list).findViewById(R.id.forumMsgChangeItemCaption);
        assertTrue(earlier.getText().toString(), earlier.getText().toString().startsWith("Версия 1") && earlier.getText().toString().endsWith("Иван Петров"));
        assertEquals("История изменений: Новости компании", activity.getTitle().toString());
    }
}
