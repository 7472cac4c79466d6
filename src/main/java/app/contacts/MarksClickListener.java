/*
 * The mark's id is resolved from markInfo's key when the entry is tapped. Its row is read from the
 * marks table into a Mark, and that Mark is opened in ElementMarksController's editor with the
 * source "favorites:mark".
 */
package app.contacts;

import android.database.Cursor;
import android.view.View;

import app.adapters.Mark;
import app.marks.MarksHelper;
import app.panels.ElementMarksController;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;
import ru.talvovan.app_288000025707.BaseActivity;

/**
 * "К пометке" entry of a favourite message's menu: opens the message's mark in the mark editor.
 */
class MarksClickListener implements View.OnClickListener {

    final ItemMenuClickListener itemMenu;
    final MarksHelper.MarkInfo markInfo;

    MarksClickListener(ItemMenuClickListener itemMenu, MarksHelper.MarkInfo markInfo) {
        this.itemMenu = itemMenu;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View view) {
        // A null markInfo or a key with no stored mark stops here.
        int markId = markInfo == null ? -1 : MarksHelper.findMarkId(markInfo.key);
        BaseActivity activity = itemMenu.fragment.getMainActivity();
        if (markId <= 0 || !BaseActivity.isAlive(activity)) {
            return;
        }
        Mark mark = null;
        // The column order fixes the indexes read below. Type is 0 and id is 1, and the owner is
        // looked up as (id, type).
        Cursor c = CommandQueue.query("SELECT MRK_ATT_TYPE, MRK_ATT_ID, MRK_TEXT, MRK_TYPE, MRK_REMIND, MRK_STATUS, MRK_CATEGORY,"
                + " MRK_STAMP, MRK_FOLDER_ID, MRK_TYPE_VALUE FROM marks WHERE MRK_INC_ID = ?", markId);
        try {
            if (c.moveToFirst()) {
                AttachmentBase owner = ContactRepository.findElement(c.getInt(1), c.getInt(0));
                // A null MRK_TEXT becomes "".
                mark = new Mark(owner, markId, c.isNull(2) ? "" : c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5),
                        c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9), false, false, 0, 0);
            }
        } finally {
            // The cursor is closed even when reading the row or building the Mark throws.
            c.close();
        }
        // No row for this id means no editor opens.
        if (mark != null) {
            ElementMarksController.editMark(activity, mark, mark.attachment, "favorites:mark");
        }
    }
}
