/*
 * Runnable that swaps the owning listener's send-logs link for its progress image.
 */
package ru.talvovan.app_288000025707;

class ShowProgressRunnable implements Runnable {
    final SendLogsClickListener owner;

    ShowProgressRunnable(SendLogsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DialogActivity.setSendLogsProgressVisible(true, owner.sendLogsView, owner.sendLogsLayout);
    }
}
