package app.adapters;

/**
 * One entry of a user's reminder and flag history: type 0 reminder, other flag; the shown date and
 * text; attOn the flag colour (-1 none); cancelled when the reminder or flag was taken off.
 */
public class ReminderHistoryItem {
    public final int type;
    public final String date;
    public final String text;
    public final int attOn;
    public final boolean cancelled;

    public ReminderHistoryItem(int type, String date, String text, int attOn, boolean cancelled) {
        this.type = type;
        this.date = date;
        this.text = text;
        this.attOn = attOn;
        this.cancelled = cancelled;
    }
}
