/*
 * Handles the answer to the remove-from-favourites confirmation that RemoveFavoriteClickListener
 * opens, acting only on result 2. When the mark has a key with a positive part, it calls
 * MarksHelper.updateFavorite for the chat user's element and logs any failure. Otherwise it falls
 * back to local state: it notifies the pinned-messages helper and removes the local mark for the
 * message tag.
 */
package app.contacts;

import app.contacts.ui.AppLog;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import app.marks.MarksHelper;
import app.marks.PinnedMessagesHelper;
import log.DebugLog;

import ru.talvovan.app_288000025707.utils.ConfirmDialog;

class RemoveFavoriteCallback implements ConfirmDialog.ConfirmDialogListener {
                        final RemoveFavoriteClickListener listener;

                        RemoveFavoriteCallback(RemoveFavoriteClickListener listener) {
                            this.listener = listener;
                        }

                        @Override
                        public void onResult(ConfirmDialog dialog, int result) {
                            // Result 2 is the value RemoveFavoriteClickListener passes to the
                            // dialog; any other result leaves everything unchanged.
                            if (result != 2) {
                                return;
                            }

                            if (listener.markInfo != null && listener.markInfo.key != null && (listener.markInfo.key.first > 0 || listener.markInfo.key.second > 0)) {
                                try {
                                    // The user element is the fragment's elementId looked up as
                                    // type 2; the message itself is passed separately as its type
                                    // and id pair.
                                    AttachmentBase att = ContactRepository.findElement(listener.itemMenu.fragment.elementId, 2);
                                    // Uses the same "msgs_with_user" context that
                                    // ItemMenuClickListener used to look up the mark.
                                    MarksHelper.updateFavorite(att, listener.markInfo.key.first, listener.markInfo.key.second, false, new DebugLog.IdPair(listener.tag.type, listener.tag.id), null, "msgs_with_user", null, null);
                                } catch (Exception ex) {
                                    AppLog.logException(ex);
                                    AppLog.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                                }

                                // Returns even after a failure, so a keyed mark never reaches the
                                // local removal below.
                                return;
                            }

                            // Without a mark key, the message tag is the only way to identify what
                            // to remove.
                            if (listener.tag == null) {
                                return;
                            }

                            PinnedMessagesHelper.notifyPinnedChanged(123, listener.tag.type, listener.tag.id, 0);
                            MarksHelper.removeMarkLocal(listener.tag.type, listener.tag.id, "msgs_with_user");
                        }
                    }
