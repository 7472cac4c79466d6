package app.panels;

import app.contacts.ui.ContactChangeNotifier;

/**
 * Events about notes. REFRESH (run later through DelayedRunner.schedule) tells every open note
 * screen and the notes list, by message NOTES_CHANGED, to show the stored notes again.
 */
public final class NoteEvents {

    /** Message sent when the stored notes, their flags or reminders have changed. */
    public static final int NOTES_CHANGED = 95;

    public static final Runnable REFRESH = new Runnable() {
        @Override
        public void run() {
            ContactChangeNotifier.notifyChange(NOTES_CHANGED, 0, 0, null);
        }
    };
}
