package app.contacts;

import android.view.View;

import log.DebugLog;

/**
 * "Подвинуть выше" entry of a favourite message's menu: the message changes places with the
 * one above it in the list.
 */
class MoveUpClickListener implements View.OnClickListener {

    final ItemMenuClickListener itemMenu;
    final DebugLog.MessageTag tag;

    MoveUpClickListener(ItemMenuClickListener itemMenu, DebugLog.MessageTag tag) {
        this.itemMenu = itemMenu;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        if (tag == null) {
            return;
        }
        int position = itemMenu.fragment.findMessagePosition(tag.type, tag.id);
        int target = position + (-1);
        if (position < 0 || target < 0 || target >= itemMenu.fragment.messages.size()) {
            return;
        }
        itemMenu.fragment.moveMessage(position, target);
    }
}
