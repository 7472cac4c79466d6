package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        waitFor("feed from the server", () -> {
            Cursor c = CommandQueue.query("SELECT COUNT(*) FROM forum_messages WHERE forum_id = 100");
            try { return c.moveToFirst() && c.getInt(0) == 3; } finally { c.close(); }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneElementActivity.class)
                .putExtra("bundle_param_element", "4:100")
                .putExtra("one_element_start_fragment", RuntimeEnvironment.getApplication().getString(R.string.action_element_forums));
        OneElementActivity activity = Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.chatBaseFragmentListView);
        assertEquals(3, list.getAdapter().getCount());

        View important = list.getAdapter().getView(0, null, list);
        important.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        important.layout(0, 0, 480, important.getMeasuredHeight());
        assertTrue(important.findViewById(R.id.oneForumMsgStandardContentTextView).getWidth() > 100);
        String text = ((TextView) important.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString();
        assertTrue(text, text.startsWith("Итоги квартала") && text.contains("Выручка выросла на 12%."));
        assertEquals(R.drawable.search_incoming_forum_important,
                shadowOf(important.findViewById(R.id.oneForumMsgActualLayout).getBackground()).getCreatedFromResId());
        View plain = list.getAdapter().getView(1, null, list);
        assertEquals(R.mipmap.incoming, shadowOf(plain.findViewById(R.id.oneForumMsgActualLayout).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, plain.findViewById(R.id.oneForumMsgReposterLayout).getVisibility());

        View repost = list.getAdapter().getView(2, null, list);
        assertEquals("Иван Петров", ((TextView) repost.findViewById(R.id.oneForumMsgContentSenderName)).getText().toString());
        assertEquals(View.VISIBLE, repost.findViewById(R.id.oneForumMsgReposterLayout).getVisibility());
        repost.findViewById(R.id.oneForumMsgReposterImage).performClick();
        Intent author = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("2:3", author.getStringExtra("bundle_param_element"));
    }
}
