/*
 * Menu action that removes a message from favourites. A click opens a confirmation dialog on the
 * fragment's main activity. RemoveFavoriteCallback receives this object and uses the mark info,
 * message tag and menu listener stored here. Nothing changes until the dialog returns its result.
 */
package app.contacts;

import android.view.View;

import app.marks.MarksHelper;

import log.DebugLog;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;

class RemoveFavoriteClickListener implements View.OnClickListener {
                    final ItemMenuClickListener itemMenu;
                    final MarksHelper.MarkInfo markInfo;
                    final DebugLog.MessageTag tag;

                    RemoveFavoriteClickListener(ItemMenuClickListener itemMenu, MarksHelper.MarkInfo markInfo, DebugLog.MessageTag tag) {
                        this.itemMenu = itemMenu;
                        this.markInfo = markInfo;
                        this.tag = tag;
                    }

                    public void onClick(View view) {
                        // The dialog is built with the values 2 and -1; the callback acts only on
                        // 2.
                        ConfirmDialog dialog = new ConfirmDialog("Переписка", "Убрать из избранного?", 2, -1);
                        DialogActivity.showDialog(itemMenu.fragment.getMainActivity(), dialog, new RemoveFavoriteCallback(this), false);
                    }
                }
