package app.adapters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import text.StringUtils;

/**
 * One saved version of a note: when it was saved (seconds since 2010-01-01, the database time), its
 * title and text (stored escaped, kept here as plain text).
 */
public class NoteArchiveItem {
    private static final long DB_EPOCH = 1262304000L;

    public final int time;
    public final String caption;
    public final String text;

    public NoteArchiveItem(int time, String caption, String text) {
        this.time = time;
        this.caption = caption;
        this.text = StringUtils.unescape(text);
    }

    public String getDateText() {
        if (time <= 0) {
            return "";
        }
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date((time + DB_EPOCH) * 1000L));
    }
}
