/*
 * Robolectric tests for the two community screens: one renames a community's unique name, the
 * other builds and sends an invitation list. Each test signs in through the shared helpers and
 * starts an activity with the intent extras it reads. It then drives the screen by setting text
 * and clicking views, and checks toasts, button captions, list rows and the test server's stored
 * data. The helpers wait on visible changes, such as a new toast, a changed caption or a shown
 * status, rather than on fixed delays.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.contacts.ui.ViewUtils;
import log.Session;
import storage.DataSync;

/**
 * Community screens (nothing in the app starts them yet): renaming a community's unique name and
 * inviting users, started with the extras they read.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends AppTestBase {

    /** Иван signed in and known to the server (the sync reports his id, which the URLs carry). */
    private static void signedIn() {
        // Logging in is not enough on its own: the wait ends only once the sync has set the
        // current user id to 1, so any screen opened afterwards has that id to work with.
        logIn();
        DataSync.requestSync();
        waitFor("the first sync", () -> Session.getCurrentUserId() == 1);
    }

    private static ChangeTalvovanCommunityNameActivity openRename(Intent intent) {
        // setup() runs the screen through create, start and resume, so it has read its extras, and
        // may already have finished itself, before the test gets it.
        return Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, intent).setup().get();
    }

    private static Intent renameIntent() {
        // Community 101 starts as run_club; later checks compare the server's record for 101
        // against this name.
        return new Intent(ApplicationCustom.getAppContext(), ChangeTalvovanCommunityNameActivity.class)
                .putExtra("community_id", 101).putExtra("community_initial_name", "run_club");
    }

    private static String submitName(ChangeTalvovanCommunityNameActivity a, String name) {
        ((EditText) a.findViewById(R.id.talvovanChangeCommunityNameEditText)).setText(name);
        Button button = a.findViewById(R.id.talvovanChangeCommunityNameBtnChange);
        // Counting toasts before the click lets the wait tell a new toast from one left over by an
        // earlier submit.
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        // A success shows a toast, while a rejected name replaces the button caption with the
        // reason; either change ends the wait, and the caption is returned so callers can compare
        // it with the expected error.
        waitFor("the rename answer", () -> ShadowToast.shownToastCount() > toasts
                || !button.getText().toString().equals("Изменить уникальное имя"));
        return button.getText().toString();
    }

    @Test
    public void renameReturnsNewName() {
        signedIn();
        ChangeTalvovanCommunityNameActivity a = openRename(renameIntent());
        assertEquals("run_club", ((EditText) a.findViewById(R.id.talvovanChangeCommunityNameEditText)).getText().toString());
        submitName(a, "running-club-42");
        assertEquals("Имя сообщества успешно изменено!", ShadowToast.getTextOfLatestToast());
        // The rename is checked on the server record as well, not only in the toast.
        assertEquals("running-club-42", server.getData().findCommunity(101).get("unique_name"));

        // Leaving after a rename returns RESULT_OK with the new name under new_community_name.
        a.onBackIconClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("running-club-42", shadowOf(a).getResultIntent().getStringExtra("new_community_name"));
    }

    @Test
    public void renameErrorsAndMissingExtras() {
        signedIn();
        ChangeTalvovanCommunityNameActivity a = openRename(renameIntent());
        // Each bad name is refused with its reason on the button: "club" has 4 characters, the
        // Cyrillic name is refused for its characters, and the last name has 37 characters.
        assertEquals("Уникальное имя слишком короткое", submitName(a, "club"));
        assertEquals("Недопустимые символы в уникальном имени", submitName(a, "клуб-бегунов"));
        assertEquals("Уникальное имя слишком длинное", submitName(a, "the-running-club-of-the-whole-company"));

        ((EditText) a.findViewById(R.id.talvovanChangeCommunityNameEditText)).setText("   ");
        a.findViewById(R.id.talvovanChangeCommunityNameBtnChange).performClick();
        // A whitespace-only name is refused with a toast, and the server still holds run_club
        // afterwards.
        assertEquals("Введите корректное имя", ShadowToast.getTextOfLatestToast());
        assertEquals("run_club", server.getData().findCommunity(101).get("unique_name"));

        // back without a rename: RESULT_OK without the name
        a.onBackPressed();
        // getResultIntent() is read without a null check, so a result intent is expected here;
        // only the name extra is missing.
        assertNull(shadowOf(a).getResultIntent().getStringExtra("new_community_name"));

        // Without community_id and the initial name, the screen finishes during setup.
        assertTrue(openRename(new Intent(ApplicationCustom.getAppContext(), ChangeTalvovanCommunityNameActivity.class)).isFinishing());
    }

    private static void add(Activity a, String entry) {
        ((EditText) a.findViewById(R.id.talvovanInviteUsersUserInfo)).setText(entry);
        // The Add click takes whatever the field holds, so the helper sets the text first.
        a.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        idle();
    }

    /** The row the list shows for entry i: its name and status. */
    private static View row(Activity a, int i) {
        ListView list = a.findViewById(R.id.talvovanInviteUsersListView);
        // A fresh row view is built from the adapter on each call, so it shows the current data
        // even if the ListView has not laid out that row.
        return list.getAdapter().getView(i, null, list);
    }

    private static String status(Activity a, int i) {
        TextView status = row(a, i).findViewById(R.id.inviteUsersItemStatus);
        // A hidden status reads as "", which is what the wait after sending checks for.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** The invite screen's two coloured buttons keep a gap between them. */
    @Test
    public void inviteButtonsStandApart() {
        // No sign-in is needed here, because only the layout is checked.
        InviteUsersToTalvovanCommunityActivity a = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class,
                new Intent(ApplicationCustom.getAppContext(), InviteUsersToTalvovanCommunityActivity.class).putExtra("community_id_param", 101)).setup().get();
        draw(a);
        View send = a.findViewById(R.id.talvovanInviteUsersBtnSend);
        View close = a.findViewById(R.id.talvovanInviteUsersBtnClose);
        // After draw lays the screen out, Close's left edge must be at least 5 dp past Send's
        // right edge; on failure the message shows both edges.
        assertTrue(send.getRight() + " vs " + close.getLeft(), close.getLeft() - send.getRight() >= ViewUtils.dpToPx(5, a));
    }

    @Test
    public void inviteSendsListAndShowsEachResult() {
        signedIn();
        Intent intent = new Intent(ApplicationCustom.getAppContext(), InviteUsersToTalvovanCommunityActivity.class)
                .putExtra("community_id_param", 101);
        InviteUsersToTalvovanCommunityActivity a =
                Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.talvovanInviteUsersListView);

        a.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // With an empty list, Send is refused with a toast.
        assertEquals("Не хватает параметров", ShadowToast.getTextOfLatestToast());

        // The spaces around the first entry are trimmed, so the next, identical entry counts as a
        // duplicate: five adds leave four rows, and the field is empty after the last one.
        add(a, " maria@example.org ");
        add(a, "maria@example.org"); // the same entry again is not added
        add(a, "oleg@example.org");
        add(a, "nobody@example.org");
        add(a, "4");
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("", ((EditText) a.findViewById(R.id.talvovanInviteUsersUserInfo)).getText().toString());

        // Row 1 holds the second distinct entry; removing it leaves three rows and moves the later
        // entries up one place.
        row(a, 1).findViewById(R.id.inviteUsersItemRemove).performClick(); // oleg
        idle();
        assertEquals(3, list.getAdapter().getCount());

        a.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // The wait ends when the first row shows a status; the rows then show invited, not invited
        // and invited, and user 2 on the server has gained a notification.
        waitFor("the invitation results", () -> status(a, 0).length() > 0);
        assertEquals("maria@example.org", ((TextView) row(a, 0).findViewById(R.id.inviteUsersItemName)).getText().toString());
        assertEquals("приглашён", status(a, 0));
        assertEquals("не приглашён", status(a, 1)); // nobody@example.org
        assertEquals("приглашён", status(a, 2)); // user 4
        assertFalse(server.getData().notificationsOf(2).isEmpty());
    }
}
