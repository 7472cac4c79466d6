package app.contacts;

import android.view.View;

import log.DebugLog;

/**
 * "Подвинуть ниже" entry of a favourite message's menu: the message changes places with the
 * one below it in the list.
 */
class MoveDownClickListener implements View.OnClickListener {

    final ItemMenuClickListener itemMenu;
    final DebugLog.MessageTag tag;

    MoveDownClickListener(ItemMenuClickListener itemMenu, DebugLog.MessageTag tag) {
        this.itemMenu = itemMenu;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        if (tag == null) {
            return;
        }
        int position = itemMenu.fragment.findMessagePosition(tag.type, tag.id);
        int target = position + (1);
        if (position < 0 || target < 0 || target >= itemMenu.fragment.messages.size()) {
            return;
        }
        itemMenu.fragment.moveMessage(position, target);
    }
}
