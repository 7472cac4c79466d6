/*
 * Tests the font adjustment screens and the developer font test screen under Robolectric, using
 * settings in IniPreferences and sizes read back through ScreenMetrics. Each test opens
 * FontAdjustmentActivity for one panel through adjust, presses its buttons or types values, and
 * checks the preview text size in sp and what a save stores. Other tests cover how
 * FontTestActivity saves its settings, the viewers it opens, and the wipe prompt that can be
 * refused. The @Before hook runs first, so the tests compare against sizes from a common starting
 * point.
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
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.contacts.ui.IniPreferences;
import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import database.CommandQueue;

/** The font adjustment screens and the developer font test screen. */
@RunWith(RobolectricTestRunner.class)
public class FontJobsTest extends AppTestBase {

    /**
     * Runs before each test so that saved settings and dialog state from an earlier test don't
     * carry over into the baseline sizes the tests read.
     */
    @Before
    public void freshSettings() {
        IniPreferences.clear(true);
        DialogActivity.resetDialog();
    }

    /**
     * Opens the adjustment screen on one panel chosen by the extra: as the tests use it, 0 shows
     * the contact views, 1 the messages views and 2 the marks views. The activity is fully set up
     * before it is returned.
     */
    private static FontAdjustmentActivity adjust(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontAdjustmentActivity.class)
                .putExtra("font_adjustment_type", type);
        return Robolectric.buildActivity(FontAdjustmentActivity.class, intent).setup().get();
    }

    @Test
    public void messagesFontAdjustedOnPreviewAndSaved() {
        // The starting base size is read before the screen opens, so the checks below measure
        // change relative to it.
        float before = ScreenMetrics.getBaseTextSize();
        FontAdjustmentActivity screen = adjust(1);
        TextView sample = screen.findViewById(R.id.fontAdjustMessagesText);
        assertEquals(before, ViewUtils.toSp(sample.getTextSize(), screen), 0.05f);

        screen.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        screen.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn).performClick();
        // One click on the size button raises the preview by 1 sp, and the result is compared at
        // one decimal. For example, a base of 14.25 gives 15.25 × 10 = 152.5, which rounds to 153,
        // giving 15.3.
        float bigger = Math.round((before + 1) * 10f) / 10f;
        assertEquals(bigger, ViewUtils.toSp(sample.getTextSize(), screen), 0.05f);
        // A single click on the line-spacing button shows 0.5 in its field.
        assertEquals("0.5", ((EditText) screen.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue)).getText().toString());

        // Saving writes both values into ScreenMetrics, shows the confirmation toast and closes
        // the screen.
        screen.findViewById(R.id.fontAdjustMessagesSave).performClick();
        assertEquals(bigger, ScreenMetrics.getBaseTextSize(), 0.001f);
        assertEquals(0.5f, ScreenMetrics.getLineSpacing(), 0.001f);
        assertEquals("Размер шрифта сохранен", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void groupSizeSizesTheContactGroups() {
        logIn();
        FontAdjustmentActivity screen = adjust(0);
        // The group size is saved from the contacts panel and then read back, so the check below
        // doesn't depend on the starting value.
        screen.findViewById(R.id.fontAdjustContactGroupSizeIncBtn).performClick();
        screen.findViewById(R.id.fontAdjustContactSave).performClick();
        float size = ScreenMetrics.getGroupTextSize();
        ContactsMainMenuActivity menu = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ExpandableListView list = menu.findViewById(R.id.contactsListView);
        // The contact list fills after login and sync, so the test waits until at least the two
        // groups that the loop checks are present.
        waitFor("groups", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() >= 2);
        for (int i = 0; i < 2; i++) {
            // Each group view is built straight from the adapter, and its name text must use the
            // saved group size.
            TextView name = list.getExpandableListAdapter().getGroupView(i, false, null, list).findViewById(R.id.contactListGroupLayoutName);
            assertEquals(size, ViewUtils.toSp(name.getTextSize(), menu), 0.05f);
        }
    }

    /** The contacts preview's group row shows the group arrow the contact list draws beside a group name. */
    @Test
    public void contactsPreviewGroupHasItsArrow() {
        FontAdjustmentActivity screen = adjust(0);
        assertNotNull(((ImageView) screen.findViewById(R.id.fontAdjustContactGroupImg)).getDrawable());
    }

    @Test
    public void typedSizeOutOfRangeIgnoredAndUnsavedChangeAskedOnBack() {
        float before = ScreenMetrics.getBaseTextSize();
        FontAdjustmentActivity screen = adjust(2);
        EditText value = screen.findViewById(R.id.fontAdjustMarksTextSizeValue);
        TextView sample = screen.findViewById(R.id.fontAdjustMarksText);
        // A value of 99 lies outside the accepted range and leaves the preview at the old size,
        // while 22 is applied at once.
        value.setText("99");
        assertEquals(before, ViewUtils.toSp(sample.getTextSize(), screen), 0.05f);
        value.setText("22");
        assertEquals(22f, ViewUtils.toSp(sample.getTextSize(), screen), 0.05f);

        // With an unsaved change, back raises a question dialog instead of finishing. Its negative
        // button then closes the screen without saving, so the base size stays as before.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(before, ScreenMetrics.getBaseTextSize(), 0.001f);
    }

    @Test
    public void fontTestKeepsSizeAndSpacingAndOpensViewers() {
        ActivityController<FontTestActivity> controller = Robolectric.buildActivity(FontTestActivity.class).setup();
        FontTestActivity test = controller.get();
        // The label shows density, scale and screen size in pixels. Only its format is checked,
        // because the numbers depend on the emulated device.
        String dpi = ((TextView) test.findViewById(R.id.activityFontTestsDPIWidthTextView)).getText().toString();
        assertTrue(dpi, dpi.matches("DPI=\\d+, SD=[\\d.]+, w=\\d+ px, h=\\d+ px"));
        ((EditText) test.findViewById(R.id.activityFontTestFontSizeValue)).setText("20");
        // One line-spacing click is stored as 0.1 when the activity pauses.
        test.findViewById(R.id.activityFontTestIncLineSpacingBtn).performClick();
        assertEquals(20f, ViewUtils.toSp(((TextView) test.findViewById(R.id.activityFontTestText)).getTextSize(), test), 0.05f);
        // Pausing is the step that writes the size and spacing to the "fonttests" section. The
        // size is stored as the float text "20.0".
        controller.pause();
        assertEquals("20.0", IniPreferences.getString("fonttests", "fonttests_spsize", "", true));
        assertEquals(0.1f, Float.parseFloat(IniPreferences.getString("fonttests", "fonttests_linespacingsize", "", true)), 0.001f);

        // A second instance reads the stored size back into its field.
        FontTestActivity again = Robolectric.buildActivity(FontTestActivity.class).setup().get();
        assertEquals("20.0", ((EditText) again.findViewById(R.id.activityFontTestFontSizeValue)).getText().toString());

        // Each button starts one viewer. Building that viewer from the started intent checks that
        // it sets up without error.
        again.findViewById(R.id.activityFontTestVMG).performClick();
        Intent vmg = shadowOf(again).getNextStartedActivity();
        assertEquals(VMGDemoActivity.class.getName(), vmg.getComponent().getClassName());
        Robolectric.buildActivity(VMGDemoActivity.class, vmg).setup();
        again.findViewById(R.id.activityFontTestShowDB).performClick();
        Intent db = shadowOf(again).getNextStartedActivity();
        assertEquals(AndroidDatabaseManager.class.getName(), db.getComponent().getClassName());
        Robolectric.buildActivity(AndroidDatabaseManager.class, db).setup();
        again.findViewById(R.id.activityFontTestINI).performClick();
        Intent ini = shadowOf(again).getNextStartedActivity();
        assertEquals(IniContentsActivity.class.getName(), ini.getComponent().getClassName());
        IniContentsActivity viewer = Robolectric.buildActivity(IniContentsActivity.class, ini).setup().get();
        String text = ((TextView) viewer.findViewById(R.id.iniContentsText)).getText().toString();
        // The INI viewer lists the stored sections, and includes the values this test just wrote.
        assertTrue(text, text.contains("[fonttests]\nfonttests_name="));
        assertTrue(text, text.contains("fonttests_spsize=20.0"));
    }

    /** "Да" wipes the database and ends the process (System.exit), so only the refusal is run here. */
    @Test
    public void wipeDatabaseAsksFirstAndRefusalKeepsData() {
        logIn();
        // Synced rows must exist first, so the final check can show that the refusal left them in
        // place.
        waitFor("synced contacts", () -> count() > 0);
        FontTestActivity test = Robolectric.buildActivity(FontTestActivity.class).setup().get();
        test.findViewById(R.id.activityFontTestClearDB).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Удалить все данные из базы данных?",
                ((TextView) ask.findViewById(R.id.globalDialogMsgText)).getText().toString());
        LinearLayout buttons = ask.findViewById(R.id.globalDialogButtonsLayout);
        // The prompt carries two buttons. The refusal is found by its id and checked by its
        // caption before it is clicked.
        assertEquals(2, buttons.getChildCount());
        TextView no = (TextView) ask.findViewById(-3);
        assertEquals("Нет", no.getText().toString());
        no.performClick();
        assertFalse(ask.isShowing());
        assertTrue(count() > 0);
    }

    /**
     * Counts the rows in the elements table, or returns 0 if the cursor has no row. The cursor is
     * closed in finally, even when reading fails.
     */
    private static int count() {
        Cursor c = CommandQueue.query("SELECT COUNT(*) FROM elements");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
