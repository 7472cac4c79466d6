/*
 * Tests for a channel's feed screen, run under Robolectric against the test server that
 * AppTestBase provides. Each test logs in, requests a sync and waits until the expected forum rows
 * are stored locally. Only then does it open OneElementActivity (or OtherUserActivity) on the feed
 * fragment and inspect the ListView adapter's rows, backgrounds and click targets. The
 * read-tracking test also follows a local change through the command queue to the server and back.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import app.adapters.ForumMessage;
import contacts.ContactRepository;
import database.CommandQueue;
import ru.talvovan.app_288000025707.AppTestBase;
import ru.talvovan.app_288000025707.OneElementActivity;
import ru.talvovan.app_288000025707.OtherUserActivity;
import ru.talvovan.app_288000025707.R;
import storage.DataSync;

/** The feed of a channel on its page: rows from the database, reposts, unread and important marks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumJobsTest extends AppTestBase {

    @Test
    public void channelFeedShowsRepostsAndMarks() {
        logIn();
        DataSync.requestSync();
        // Three rows with forum_id 100 means the whole feed has arrived; the cursor is closed in
        // finally even when moveToFirst fails.
        waitFor("feed from the server", () -> {
            Cursor c = CommandQueue.query("SELECT COUNT(*) FROM forum_messages WHERE forum_id = 100");
            try { return c.moveToFirst() && c.getInt(0) == 3; } finally { c.close(); }
        });
        OneElementActivity activity = channelFeed();
        ListView list = feedList(activity);
        assertEquals(3, list.getAdapter().getCount());

        View important = list.getAdapter().getView(0, null, list);
        // Measure at an exact 480 px width with unbounded height, then lay out; a view from
        // getView that is never laid out reports a width of 0, so the width check below would
        // fail.
        important.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        important.layout(0, 0, 480, important.getMeasuredHeight());
        // More than 100 of the 480 px shows the text view is not squeezed by its neighbours in the
        // row.
        assertTrue(important.findViewById(R.id.oneForumMsgStandardContentTextView).getWidth() > 100);
        String text = ((TextView) important.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString();
        // The message text is passed as the assertion message, so a failure shows what the row
        // actually displayed.
        assertTrue(text, text.startsWith("Итоги квартала") && text.contains("Выручка выросла на 12%."));
        // The first row is drawn with the important background; the plain row below it uses the
        // ordinary incoming one.
        assertEquals(R.drawable.search_incoming_forum_important,
                shadowOf(important.findViewById(R.id.oneForumMsgActualLayout).getBackground()).getCreatedFromResId());
        View plain = list.getAdapter().getView(1, null, list);
        assertEquals(R.mipmap.incoming, shadowOf(plain.findViewById(R.id.oneForumMsgActualLayout).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, plain.findViewById(R.id.oneForumMsgReposterLayout).getVisibility());

        // The third row is a repost: it shows the original author's name, shows the reposter
        // strip, and a tap on the reposter image opens that user's page.
        View repost = list.getAdapter().getView(2, null, list);
        assertEquals("Иван Петров", ((TextView) repost.findViewById(R.id.oneForumMsgContentSenderName)).getText().toString());
        assertEquals(View.VISIBLE, repost.findViewById(R.id.oneForumMsgReposterLayout).getVisibility());
        repost.findViewById(R.id.oneForumMsgReposterImage).performClick();
        Intent author = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("2:3", author.getStringExtra("bundle_param_element"));
    }

    @Test
    public void feedRowShowsOneMenuButton() {
        ListView list = syncedFeed();
        View row = list.getAdapter().getView(1, null, list);
        int shown = 0;
        // Counting covers both layouts of the menu, image or button; either may be the one shown,
        // but never both or neither.
        for (int id : new int[] {R.id.oneForumMsgContentMenuImg, R.id.oneForumMsgContentMenuBtn})
            shown += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        assertEquals(1, shown);
    }

    /** With read tracking on, looking at the feed marks the messages on the screen read, each on its own. */
    @Test
    public void readTrackingMarksTheShownMessagesRead() {
        logIn();
        DataSync.requestSync();
        // The stored post starts unread, so the later zero can only come from the screen marking
        // it.
        waitFor("the unread post", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM forum_messages WHERE ser = 10 AND num = 1 AND unread = 1") == 1);
        // Waiting until the setting reads back as enabled keeps the feed from opening before read
        // tracking applies.
        app.counters.ComplexSchemeSettings.setEnabled(ContactRepository.findElement(100, 4), true);
        waitFor("read tracking on", () -> app.counters.ComplexSchemeSettings.isEnabledFor(4, 100));
        OneElementActivity activity = channelFeed();
        feedList(activity);
        // The rows must be drawn before the user interaction, because only messages actually on
        // the screen are marked.
        draw(activity);
        activity.onUserInteraction();
        assertEquals(0, ContactRepository.queryInt("SELECT unread FROM forum_messages WHERE ser = 10 AND num = 1"));
        // The first sync sends the queued read command; an empty commands table means the server
        // has accepted it.
        DataSync.requestSync();
        waitFor("the read sent", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM commands") == 0);
        // A second sync fetches the post from the server again, so unread still being 0 proves the
        // server kept the read mark.
        DataSync.requestSync();
        idle();
        assertEquals(0, ContactRepository.queryInt("SELECT unread FROM forum_messages WHERE ser = 10 AND num = 1"));
    }

    /** The channel's feed once the sync brought its three posts. */
    private static ListView syncedFeed() {
        logIn();
        DataSync.requestSync();
        // Counts every forum row, not just forum 100, which is enough while the server holds only
        // the channel's three posts.
        waitFor("feed from the server", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM forum_messages") == 3);
        return feedList(channelFeed());
    }

    private static ListView feedList(Activity page) {
        // idle() runs pending work first so the fragment's list exists and is filled when it is
        // looked up.
        idle();
        return page.findViewById(R.id.chatBaseFragmentListView);
    }

    private static OneElementActivity channelFeed() {
        // The element string chooses the channel, and the start-fragment extra makes the screen
        // open on its forums tab instead of its default one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneElementActivity.class)
                .putExtra("bundle_param_element", "4:100")
                .putExtra("one_element_start_fragment", RuntimeEnvironment.getApplication().getString(R.string.action_element_forums));
        return Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
    }

    @Test
    public void userAndChannelWithTheSameNumberListTheirOwnPosts() throws Exception {
        // The server data gains a user with id 100 and one post whose forum_id is also 100 but
        // whose forum_type is 2, so the same number names two different feeds.
        serve("\"users\": [", "\"users\": [{\"id\": 100, \"name\": \"Пётр Орлов\", \"has_forum\": true},",
                "\"forum_messages\": [", "\"forum_messages\": [{\"ser\": 11, \"num\": 1, \"forum_type\": 2, \"forum_id\": 100,"
                        + " \"sender_type\": 2, \"sender_id\": 100, \"time\": \"2024-05-11 09:00\", \"text\": \"Запись Петра\"},");
        logIn();
        DataSync.requestSync();
        waitFor("both feeds", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM forum_messages") == 4);
        // The channel still lists only its own three posts, not the user's one.
        assertEquals(3, feedList(channelFeed()).getAdapter().getCount());

        Intent user = new Intent(RuntimeEnvironment.getApplication(), OtherUserActivity.class).putExtra("bundle_param_element", "2:100")
                .putExtra("user_activity", RuntimeEnvironment.getApplication().getString(R.string.action_forum_with_user));
        // The user's screen is opened on its forum tab through the user_activity extra.
        ListView list = feedList(Robolectric.buildActivity(OtherUserActivity.class, user).setup().get());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Запись Петра", ((ForumMessage) list.getAdapter().getItem(0)).text);
    }

    @Test
    public void postArrivingBySyncAppearsInTheOpenFeed() {
        ListView list = syncedFeed();
        assertEquals(3, list.getAdapter().getCount());
        // Мария posts to the channel from her own device
        server.getData().sync(Map.of("login", "maria@example.org", "password", "secret2", "commands", List.of(Map.of("id", 1,
                "name", "forum_post", "payload", Map.of("type", 4, "id", 100, "text", "Забег переносится")))));
        DataSync.requestSync();
        // The list is the same adapter that was obtained before the sync, so its count reaching 4
        // shows the open feed refreshes itself.
        waitFor("the new post in the feed", () -> list.getAdapter().getCount() == 4);
        // The new post is appended last, after the three older ones.
        assertEquals("Забег переносится", ((ForumMessage) list.getAdapter().getItem(3)).text);
    }
}
