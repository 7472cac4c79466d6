/*
 * Drives GlobalSearchActivity under Robolectric against synced local data and checks each search
 * page's caption, its result rows and what back does. openSearch logs in, syncs, then opens the
 * activity at a chosen page with a prefilled query. page finds a page's view by the searchType of
 * its fragment, and caption and waitForResults read that page's caption. The tests share the
 * activity field, so openSearch must run before any page lookup.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.SearchResultFragment;
import database.CommandQueue;
import storage.DataSync;

/** Global search: its pages search the local data from the stand-in, back goes through the pages seen. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchJobsTest extends AppTestBase {

    /**
     * Set by openSearch; every helper below reads from it, so calling one earlier fails with a
     * NullPointerException.
     */
    private GlobalSearchActivity activity;

    /**
     * type picks the page the pager opens on and text fills its query; the sync is awaited so the
     * first search runs on synced rows, not on an empty table.
     */
    private void openSearch(int type, String text) {
        logIn();
        DataSync.requestSync();
        waitFor("data from the server", () -> {
            Cursor c = CommandQueue.query("SELECT COUNT(*) FROM forum_messages");
            // An empty cursor makes moveToFirst false, which counts as not ready yet; the finally
            // closes the cursor on every poll.
            try { return c.moveToFirst() && c.getInt(0) > 0; } finally { c.close(); }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class)
                .putExtra("global_search_type", type).putExtra("global_search_string", text);
        // setup() runs create, start and resume, and idle then lets the pages attach their
        // fragments before any lookup.
        activity = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        idle();
    }

    /**
     * Finds a page by search type rather than by pager position; tests idle after switching pages
     * before calling this, and it throws AssertionError when no fragment matches.
     */
    private View page(int type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchResultFragment && ((SearchResultFragment) f).searchType == type)
                return f.getView();
        }
        throw new AssertionError("no page " + type);
    }

    private String caption(int type) {
        return ((TextView) page(type).findViewById(R.id.searchResultCaption)).getText().toString();
    }

    private void waitForResults(int type) {
        // The caption reads "Поиск…" while a search is still running; a page that never leaves
        // that text makes waitFor give up.
        waitFor("results of page " + type, () -> !caption(type).equals("Поиск…"));
    }

    @Test
    public void searchesInTabsAndGoesBackThroughPages() {
        openSearch(1, "отчёт");
        ViewPager2 pager = activity.findViewById(R.id.globalSearchViewPager);
        // The pager opens on the page given by the global_search_type extra.
        assertEquals(1, pager.getCurrentItem());
        waitForResults(1);
        assertEquals("Найдено: 2", caption(1));
        ListView messages = page(1).findViewById(R.id.searchResultList);
        assertEquals("Мария Смирнова", ((TextView) messages.getAdapter().getView(0, null, messages)
                .findViewById(R.id.searchResultItemTitle)).getText().toString());

        // false switches without smooth scrolling, and idle lets page 2 build its view before
        // page(2) looks for it.
        pager.setCurrentItem(2, false);
        idle();
        EditText forumQuery = page(2).findViewById(R.id.searchResultQuery);
        forumQuery.setText("квартал");
        // onEditorAction with IME_ACTION_SEARCH fires the field's action listener, as the
        // keyboard's search key would.
        forumQuery.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults(2);
        ListView forums = page(2).findViewById(R.id.searchResultList);
        assertEquals("Новости компании", ((TextView) forums.getAdapter().getView(0, null, forums)
                .findViewById(R.id.searchResultItemTitle)).getText().toString());

        // Back returns to the previously shown page instead of closing the activity.
        activity.onBackPressed();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(activity.isFinishing());

        // The list captured before switching pages still responds; a null view is enough for
        // performItemClick to reach the item listener at position 0.
        messages.performItemClick(null, 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens with the element key of the clicked message.
        assertEquals("2:2", chat.getStringExtra("bundle_param_element"));
    }

    /** Back on the page the search opened at closes it at once, also after visiting another page. */
    @Test
    public void backFromTheStartPageClosesTheSearch() {
        openSearch(1, "отчёт");
        ViewPager2 pager = activity.findViewById(R.id.globalSearchViewPager);
        // A detour to page 3 before going back; the start page, not page 3, must stay the one
        // whose back closes the search.
        pager.setCurrentItem(3, false);
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        // finish() sets isFinishing at once, so no idle is needed before this check.
        assertTrue(activity.isFinishing());
    }

    /** A quoted message and a files block are neither shown nor matched, as in the chat. */
    @Test
    public void messageResultsShowTheTextTheChatShows() {
        openSearch(1, "забег");
        waitForResults(1);
        ListView list = page(1).findViewById(R.id.searchResultList);
        // The row shows only the message text the chat would show.
        assertEquals("План забега: https://example.org/run", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.searchResultItemText)).getText().toString());
        EditText query = page(1).findViewById(R.id.searchResultQuery);
        query.setText("вложении");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The same ListView is refilled by each new search, so the reference taken before still
        // reads the new rows.
        waitForResults(1);
        assertEquals("Отчёт во вложении", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.searchResultItemText)).getText().toString());
        query.setText("file_url");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults(1);
        // A term the test expects only in the hidden files part finds nothing.
        assertEquals("Ничего не найдено", caption(1));
    }

    @Test
    public void emptyQueryAsksForTextAndNoMatchSaysSo() {
        openSearch(0, "");
        // With an empty query the caption asks for text and the list stays empty, so there is
        // nothing to wait for.
        assertEquals("Введите текст для поиска", caption(0));
        assertEquals(0, ((ListView) page(0).findViewById(R.id.searchResultList)).getAdapter().getCount());

        EditText query = page(0).findViewById(R.id.searchResultQuery);
        query.setText("Несуществующий");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults(0);
        assertEquals("Ничего не найдено", caption(0));
        query.setText("мария");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults(0);
        // A lower-case query finds at least one match; the caption is passed as the assertion
        // message so a failure shows what was read.
        assertTrue(caption(0), caption(0).startsWith("Найдено"));
    }
}
