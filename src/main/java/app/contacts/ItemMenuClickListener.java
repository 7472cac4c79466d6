/*
 * Builds and shows the context menu for a tapped message row. onClick reads the message tag from
 * the view, looks up the message's mark under "msgs_with_user", and finds the message's position
 * in the fragment's messages list. Those results decide which items appear. The mark, flag and
 * reminder items need a loaded, existing mark; the move items depend on position; the
 * remove-from-favourites item is always added. Every item listener gets this object, and through
 * it the fragment and activity.
 */
package app.contacts;

import android.graphics.Point;
import android.view.View;

import app.contacts.ui.ContextMenu;
import app.marks.MarksHelper;
import app.panels.ElementMarksController;

import java.util.ArrayList;

import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;

class ItemMenuClickListener implements View.OnClickListener {
    final MessagesFragment fragment;
    final BaseActivity activity;

    ItemMenuClickListener(MessagesFragment fragment, BaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Object tag = view.getTag();

        // Views without a message tag are not message rows, so the click is ignored.
        if (tag == null || !(tag instanceof DebugLog.MessageTag)) {
            return;
        }

        DebugLog.MessageTag messageTag = (DebugLog.MessageTag) tag;
        boolean canMarks = false;
        ArrayList<ContextMenu.MenuItem2> menu;
        boolean canMoveUp;
        boolean canMoveDown;
        MarksHelper.MarkInfo mark;
        DebugLog.IdPair messageKey;

        {
            mark = MarksHelper.getMarkInfo(new MarksHelper.MarkKey(new DebugLog.IdPair(messageTag.type, messageTag.id), "msgs_with_user"));

            // The mark items need a mark whose key has at least one positive part; messageKey is
            // assigned inside the condition only so that part can be tested.
            if (mark != null && mark.loaded && mark.exists && (messageKey = mark.key) != null && (messageKey.first > 0 || messageKey.second > 0)) {
                canMarks = true;
            }

            // Example with 5 messages: index 0 offers only "down", index 4 only "up", index 2
            // both; -1 (not found) offers neither.
            int selectedIndex = fragment.findMessagePosition(messageTag.type, messageTag.id);
            int size = fragment.messages.size();
            canMoveUp = selectedIndex > 0;
            canMoveDown = selectedIndex >= 0 && selectedIndex < size - 1;
        }

        menu = new ArrayList<>();

        if (canMarks) {
            menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "К пометке", new MarksClickListener(this, mark)));
            // The flag icon shows the mark's current flag type, so the item mirrors the present
            // state.
            menu.add(new ContextMenu.MenuItem2(String.format("@drawable;vmg_empty;%s", ElementMarksController.getFlagIcon(MarksHelper.getFlagType(mark.key), false)), "Установить флажок", new FlagClickListener(this, mark, view)));
            // The clock icon is coloured when a reminder is already set for the mark and empty
            // otherwise.
            menu.add(new ContextMenu.MenuItem2(String.format("@drawable;vmg_empty;%s", MarksHelper.isReminderSet(mark.key) ? "vmg_clock_color" : "vmg_clock_empty"), "Установить напоминание", new ReminderClickListener(this, mark)));
        }

        if (canMoveUp) {
            menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_more_btn_up", "Подвинуть выше", new MoveUpClickListener(this, messageTag)));
        }

        if (canMoveDown) {
            menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_more_btn_down", "Подвинуть ниже", new MoveDownClickListener(this, messageTag)));
        }

        // This item is added even when canMarks is false, so mark may be null here;
        // RemoveFavoriteCallback falls back to the message tag in that case.
        menu.add(new ContextMenu.MenuItem2("@drawable;vmg_empty;vmg_favorites_star_standard", "Удалить из избранного", new RemoveFavoriteClickListener(this, mark, messageTag)));

        // Screen size and insets come from the fragment's main activity, not from the activity
        // field.
        BaseActivity act = fragment.getMainActivity();
        Point size = act.getScreenSize();

        ContextMenu.show(menu, act, view,
                size.x, size.y,
                act.getTopInset(), act.getBottomInset(), false);
    }
}
