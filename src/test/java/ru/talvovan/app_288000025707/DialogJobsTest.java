/*
 * Robolectric tests for DialogActivity.showDialog, the app's own question dialog, shown over a
 * TechInfoActivity. Each test builds dialogs from ConfirmDialog data with a listener that appends
 * each reported result to a shared list. It then presses buttons, the close icon or back, or calls
 * resetDialog, and compares the whole list. Further tests cover the "don't show again" preference,
 * dialogs opened from inside a listener, the report link that a setting controls, and the report
 * send flow.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ui.IniPreferences;
import app.panels.SettingsPresenter;
import contacts.ContactRepository;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;

/** The in-window question dialog (DialogActivity.showDialog) and its "send report" link. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest extends AppTestBase {

    /**
     * Every result the listeners report, in order; each test compares the whole list, so a missing
     * report and an extra one both fail.
     */
    private final List<Integer> results = new ArrayList<>();
    private TechInfoActivity host;

    @Before
    public void openHost() {
        // resetDialog closes a dialog that is still open, as a later test shows, so a dialog left
        // by an earlier test cannot report into this test's list.
        DialogActivity.resetDialog();
        host = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
    }

    private Dialog show(ConfirmDialog data, boolean sendLogs) {
        DialogActivity.showDialog(host, data, (dialog, result) -> results.add(result), sendLogs);
        // The dialog just opened is the latest one Robolectric has seen shown, which is why it is
        // returned from there.
        return ShadowDialog.getLatestDialog();
    }

    private static TextView button(Dialog dialog, String caption) {
        // Finds a button by its caption among the children of the buttons row; each child is cast
        // to TextView, and a missing caption fails the test and names the caption.
        LinearLayout row = dialog.findViewById(R.id.globalDialogButtonsLayout);
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView b = (TextView) row.getChildAt(i);
            if (b.getText().toString().equals(caption)) {
                return b;
            }
        }
        throw new AssertionError("no button " + caption);
    }

    @Test
    public void choiceWithColouredButtonsAndDoNotShowAgain() {
        // Button ids 2 and -1 each get a button; id 2 is given the caption Включить here.
        ConfirmDialog data = new ConfirmDialog("Канал", "Включить отслеживание?", 2, -1);
        data.setButtonText(2, "Включить");
        data.setShowCheckbox(true);
        data.setPreferenceGroup("element_settings");
        data.setPreferenceKey("show_complex_scheme_dialog");
        Dialog dialog = show(data, false);

        assertEquals("Канал", ((TextView) dialog.findViewById(R.id.globalDialogCaptionText)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.globalDialogSendLogs).getVisibility());
        TextView yes = button(dialog, "Включить");
        // The background colour of each button comes from ConfirmDialog.getButtonColor for that
        // button's id.
        assertEquals(ConfirmDialog.getButtonColor(2),
                ((GradientDrawable) yes.getBackground()).getColor().getDefaultColor());
        assertEquals(ConfirmDialog.getButtonColor(-1),
                ((GradientDrawable) button(dialog, "Отмена").getBackground()).getColor().getDefaultColor());

        // Ticking "don't show again" stores false under the dialog's preference.
        ((CheckBox) dialog.findViewById(R.id.globalDialogDoNotShowAgainCheckbox)).performClick();
        // The checkbox stores its value at once, before any button is pressed; passing true as the
        // default means a false read proves that a value was stored.
        assertFalse(IniPreferences.getBoolean("element_settings", "show_complex_scheme_dialog", true, true));

        yes.performClick();
        idle();
        // Pressing the button reports its id, 2, and closes the dialog.
        assertEquals(List.of(2), results);
        assertFalse(dialog.isShowing());

        // Without a preference the checkbox row stays hidden; "Отмена" reports its id -1.
        Dialog plain = show(new ConfirmDialog("Пометка", "Удалить?", 2, -1), false);
        assertEquals(View.GONE, plain.findViewById(R.id.globalDialogDoNotShowAgainLayout).getVisibility());
        button(plain, "Отмена").performClick();
        assertEquals(List.of(2, -1), results);
    }

    @Test
    public void closeButtonBackKeyAndCodeReportMinusOneOnce() {
        // The second id is -3 here, yet the close icon reports -1, so that value does not come
        // from the buttons.
        Dialog first = show(new ConfirmDialog("A", "a", 2, -3), false);
        first.findViewById(R.id.globalDialogCaptionBtnClose).performClick();
        assertEquals(List.of(-1), results);

        Dialog second = show(new ConfirmDialog("B", "b", 2, -3), false);
        // cancel() acts like the back key; the -1 is checked only after idle().
        second.cancel();
        idle();
        assertEquals(List.of(-1, -1), results);

        // A new dialog replaces the open one, which gets -1; closing by code reports only once.
        show(new ConfirmDialog("C", "c", 0), false);
        Dialog fourth = show(new ConfirmDialog("D", "d", 0), false);
        // Showing D closes C with -1, so three results are in the list before any reset.
        assertEquals(List.of(-1, -1, -1), results);
        DialogActivity.resetDialog();
        // The second reset finds nothing open, so the list grows by one only.
        DialogActivity.resetDialog();
        assertEquals(List.of(-1, -1, -1, -1), results);
        assertFalse(fourth.isShowing());
    }

    /** A dialog shown from another's answer, or from its closing, reports its own answer. */
    @Test
    public void dialogShownFromAnAnswerReportsItsOwnAnswer() {
        // The listener opens a new dialog from inside its own callback; closing the old dialog
        // must neither close the new one nor answer it.
        ConfirmDialog.ConfirmDialogListener chain = (dialog, result) -> {
            results.add(result);
            show(new ConfirmDialog("B", "b", 2, -1), false);
        };
        DialogActivity.showDialog(host, new ConfirmDialog("A", "a", 2, -1), chain, false);
        // The first Отмена answers A, and its listener opens B; the second answers that B, which
        // opens another. Exactly two results show that no B was answered while the dialog before
        // it was closing.
        button(ShadowDialog.getLatestDialog(), "Отмена").performClick();
        button(ShadowDialog.getLatestDialog(), "Отмена").performClick();
        assertEquals(List.of(-1, -1), results);

        DialogActivity.showDialog(host, new ConfirmDialog("C", "c", 2, -1), chain, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogCaptionBtnClose).performClick();
        // After the close icon, the latest dialog is the one the listener opened, and it is still
        // showing.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(List.of(-1, -1, -1), results);
        assertTrue(shown.isShowing());
    }

    /** The mark editor's error message offers the report while the setting is on, and not when it is off. */
    @Test
    public void errorDialogOffersReportByTheSetting() throws Exception {
        serve("\"link_ser\": 1, \"link_num\": 1", "\"link_ser\": 0, \"link_num\": 0"); // Мария's mark was never linked
        logIn();
        // Both marks must reach the local marks table before the list screen opens, or it would
        // show fewer rows.
        waitFor("marks from the server", () -> ContactRepository.queryInt("SELECT COUNT(*) FROM marks") == 2);
        AttentionOnActivity list = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.otherUserMarksListView);
        waitFor("rows", () -> rows.getAdapter().getCount() == 2);
        // Tapping row 1 starts the mark editor; Robolectric only records that start, so the editor
        // is built from the recorded intent.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.oneMarkContentLayout).performClick();
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        for (boolean on : new boolean[] {true, false}) {
            // The setting changes while the editor stays open, and each tap on the favourite icon
            // opens a new dialog that reads it.
            IniPreferences.putBoolean(SettingsPresenter.SECTION, "show_report_dialog", on, true);
            editor.findViewById(R.id.activityMarkEditFavoriteImg).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Нельзя восстановить привязку к избранному, ранее привязки не было.",
                    ((TextView) dialog.findViewById(R.id.globalDialogMsgText)).getText().toString());
            // The report link follows the setting: visible when it is on, gone when it is off.
            assertEquals(on ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.globalDialogSendLogs).getVisibility());
        }
    }

    @Test
    public void sendReportAsksThenSendsWithSpinner() {
        // Passing true for sendLogs shows the link, and the spinner starts hidden.
        Dialog dialog = show(new ConfirmDialog("Ошибка", "Тайм-аут", 0), true);
        TextView link = dialog.findViewById(R.id.globalDialogSendLogs);
        View spinner = dialog.findViewById(R.id.globalDialogSendLogsImgLay);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());

        link.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Confirming in the AlertDialog starts the report.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is posted: run the main looper only until it has been handled.
        while (link.getVisibility() == View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Right after the confirmation the link has given way to the spinner, before the send has
        // finished.
        assertEquals(View.GONE, link.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        waitFor("send chooser", () -> shadowOf(host).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        // The started activity is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The report text records the dialog as error_dlg with its caption and message; a failure
        // prints the whole text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("error_dlg:\"Ошибка\" -> \"Тайм-аут\""));
        // Once the chooser has started, the link is back and the spinner is hidden again.
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
