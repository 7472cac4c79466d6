/*
 * Opens OneAttOnActivity for object 3 with subtype 37 and checks both what it stores and what it
 * shows when reopened. The mark is kept in the ParamStore opened under ActionCodes.code(3, 37),
 * under key "3", as kind;text. On save the text is trimmed and HTML-escaped, and on reopening it
 * is shown unescaped. Each test saves through one screen and reopens a fresh one to see the stored
 * value read back.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import log.ActionCodes;
import params.ParamStore;

/** OneAttOnActivity: the attention mark of an object, as the user page's reminder tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class AttentionOnJobsTest extends AppTestBase {

    /**
     * The oosubtype and objectID extras select the entry the screen reads and writes. setup runs
     * it to resumed, so its fields already show any stored mark.
     */
    private OneAttOnActivity open() {
        // As OtherUserMessagesFragment.openAttentionOnActivity starts it for user 3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneAttOnActivity.class)
                .putExtra("oosubtype", 37).putExtra("objectID", 3);
        return Robolectric.buildActivity(OneAttOnActivity.class, intent).setup().get();
    }

    /**
     * Returns the stored string, or an empty string when nothing is stored under "3".
     */
    private static String stored() {
        return ParamStore.open(ActionCodes.code(3, 37)).getString("3", "");
    }

    @Test
    public void setsShowsAndCancelsAnAttentionMark() {
        logIn();
        OneAttOnActivity activity = open();
        EditText text = activity.findViewById(R.id.oneAttOnActText);
        assertEquals("", text.getText().toString());
        ((RadioButton) activity.findViewById(R.id.oneAttOnActRadioBtnImportant)).setChecked(true);
        text.setText("Перезвонить <завтра>");
        activity.findViewById(R.id.oneAttOnActBtnSet).performClick();
        assertTrue(activity.isFinishing());
        // The important button saves as kind 2, and the angle brackets are stored as entities.
        assertEquals("2;Перезвонить &lt;завтра&gt;", stored());

        activity = open();
        assertTrue(((RadioButton) activity.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.oneAttOnActRadioBtnSimple)).isChecked());
        assertEquals("Перезвонить <завтра>", ((EditText) activity.findViewById(R.id.oneAttOnActText)).getText().toString());
        activity.findViewById(R.id.oneAttOnActBtnCancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancel finishes the screen and leaves an empty string, the same as no mark.
        assertEquals("", stored());
    }

    @Test
    public void textAloneMakesASimpleMarkAndDoNotForgetKeepsItsKind() {
        logIn();
        OneAttOnActivity activity = open();
        ((EditText) activity.findViewById(R.id.oneAttOnActText)).setText("  Уточнить адрес ");
        activity.findViewById(R.id.oneAttOnActBtnSet).performClick();
        // With no kind chosen the mark is saved as kind 1, with the surrounding spaces removed.
        assertEquals("1;Уточнить адрес", stored());

        activity = open();
        // Tapping the image selects the do-not-forget button and clears the simple one. Saving
        // again keeps the text and stores kind 3.
        activity.findViewById(R.id.oneAttOnActDoNotForgetImg4).performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.oneAttOnActRadioBtnDoNotForget)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.oneAttOnActRadioBtnSimple)).isChecked());
        activity.findViewById(R.id.oneAttOnActBtnSet).performClick();
        assertEquals("3;Уточнить адрес", stored());
    }
}
