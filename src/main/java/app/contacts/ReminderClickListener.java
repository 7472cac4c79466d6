/*
 * Edits the reminder of one favourite message's mark. The click resolves the mark id from
 * markInfo.key and gives up unless the id is positive and the activity is alive. The dialog starts
 * from the mark's current time and alarm code. Its callback stores either a repeat spec as the
 * alarm code or a one-time time on the mark, then reschedules.
 */
package app.contacts;

import android.view.View;

import app.contacts.ui.ReminderDialog;
import app.contacts.ui.ReminderScheduler;
import app.marks.MarksHelper;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import ru.talvovan.app_288000025707.BaseActivity;

/**
 * "Установить напоминание" entry of a favourite message's menu: the reminder dialog for the
 * message's mark; a set reminder (one time or periodic) or its removal is stored on the mark and
 * the system alarms are set again.
 */
class ReminderClickListener implements View.OnClickListener {

    final ItemMenuClickListener itemMenu;
    final MarksHelper.MarkInfo markInfo;

    ReminderClickListener(ItemMenuClickListener itemMenu, MarksHelper.MarkInfo markInfo) {
        this.itemMenu = itemMenu;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View view) {
        // A null markInfo gives -1, and any id of 0 or below is treated as no mark.
        final int markId = markInfo == null ? -1 : MarksHelper.findMarkId(markInfo.key);
        final BaseActivity activity = itemMenu.fragment.getMainActivity();
        if (markId <= 0 || !BaseActivity.isAlive(activity)) {
            return;
        }
        // The two key parts are copied to final locals so the callback can pass them to
        // setAlarmCode.
        final int serId = markInfo.key.first;
        final int numId = markInfo.key.second;
        ReminderDialog.showReminderDialog(activity, MarksHelper.getMarkTime(markInfo.key), MarksHelper.getAlarmCode(serId, numId), true,
                new ReminderDialog.ReminderCallback() {
                    @Override
                    public void onResult(int reminderAbsentFlag, int timeSeconds, String repeatSpec) {
                        // Result 2 leaves the mark untouched and schedules nothing.
                        if (reminderAbsentFlag == 2) {
                            return;
                        }
                        AttachmentBase owner = ContactRepository.findElement(itemMenu.fragment.elementId, 2);
                        // With flag 0 and repeatSpec "x", the code is set to "x" and the mark time
                        // is left alone. With flag 0 and a null spec, the code is cleared and the
                        // time becomes timeSeconds. With flag 1, the code is cleared and the time
                        // becomes 0.
                        boolean periodic = reminderAbsentFlag == 0 && repeatSpec != null;
                        MarksHelper.setAlarmCode(owner, serId, numId, periodic ? repeatSpec : null);
                        if (!periodic) {
                            MarksHelper.updateMark(owner, markId, null, null, reminderAbsentFlag == 0 ? timeSeconds : 0);
                        }
                        // Alarms are rescheduled after every stored change, so removed or changed
                        // reminders no longer fire at their old times.
                        ReminderScheduler.schedule(activity);
                    }
                });
    }
}
