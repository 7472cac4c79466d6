/*
 * The mark id is resolved from markInfo's key when the entry is tapped, not when the listener is
 * built. One menu item is built per flag type, with the mark's current flag ticked. Each item's
 * click writes its type to the mark through MarksHelper.updateMark.
 */
package app.contacts;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.contacts.ui.ContextMenu;
import app.marks.MarksHelper;
import app.panels.ElementMarksController;
import contacts.ContactRepository;
import ru.talvovan.app_288000025707.BaseActivity;

/**
 * "Установить флажок" entry of a favourite message's menu: a menu of the flag colours (the mark's
 * own ticked) anchored at the message's row; the chosen one becomes the mark's flag.
 */
class FlagClickListener implements View.OnClickListener {

    /**
     * Gives access to the owning fragment, its activity and its elementId.
     */
    final ItemMenuClickListener itemMenu;
    final MarksHelper.MarkInfo markInfo;
    final View anchor;

    FlagClickListener(ItemMenuClickListener itemMenu, MarksHelper.MarkInfo markInfo, View anchor) {
        this.itemMenu = itemMenu;
        this.markInfo = markInfo;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View view) {
        // A null markInfo or a key with no stored mark gives an id of 0 or less, and nothing
        // opens.
        final int markId = markInfo == null ? -1 : MarksHelper.findMarkId(markInfo.key);
        BaseActivity activity = itemMenu.fragment.getMainActivity();
        if (markId <= 0 || !BaseActivity.isAlive(activity)) {
            return;
        }
        int current = MarksHelper.getFlagType(markInfo.key);
        ArrayList<ContextMenu.MenuItem2> menu = new ArrayList<>();
        // Six fixed slots. getRemindTypeAt maps positions 0 to 5 to flag types.
        for (int i = 0; i < 6; i++) {
            final int type = MarksHelper.getRemindTypeAt(i);
            menu.add(new ContextMenu.MenuItem2(ElementMarksController.getFlagIcon(type, false), ElementMarksController.getFlagTitle(type),
                    false, true, false, type == current, false, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // markId is final and captured when the menu is built. The element is looked
                    // up as a user (type 2) at click time.
                    MarksHelper.updateMark(ContactRepository.findElement(itemMenu.fragment.elementId, 2), markId, null, type, null);
                }
            }));
        }
        Point size = activity.getScreenSize();
        // Without an anchor row, the menu opens at the tapped view.
        ContextMenu.show(menu, activity, anchor != null ? anchor : view, size.x, size.y,
                activity.getTopInset(), activity.getBottomInset(), false);
    }
}
