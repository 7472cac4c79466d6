/*
 * Runnable that hides the owning listener's progress image and shows its send-logs link again.
 */
package ru.talvovan.app_288000025707;

class HideProgressRunnable implements Runnable {
    final SendLogsClickListener owner;

    HideProgressRunnable(SendLogsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DialogActivity.setSendLogsProgressVisible(false, owner.sendLogsView, owner.sendLogsLayout);
    }
}
