package app.adapters;

import android.database.Cursor;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;

/**
 * A note as the notes list shows it: its id, kind (0 text, 1 link, 2 file, 3 image), value (the
 * link or file address) and title, with the note element itself.
 */
public class NoteRecord {
    public static final int KIND_TEXT = 0;
    public static final int KIND_LINK = 1;
    public static final int KIND_FILE = 2;
    public static final int KIND_IMAGE = 3;

    public final int noteId;
    public final int kind;
    public final String value;
    public final String title;
    public final AttachmentBase note;

    public NoteRecord(int noteId, int kind, String value, String title) {
        this.noteId = noteId;
        this.kind = kind;
        this.value = value;
        this.title = title;
        this.note = noteId > 0 ? ContactRepository.findElement(noteId, -10) : null;
    }

    /** Kinds the app can show; files and links need an address. */
    public static boolean isSupported(int kind, String value) {
        switch (kind) {
            case KIND_TEXT:
                return true;
            case KIND_LINK:
            case KIND_FILE:
            case KIND_IMAGE:
                return value != null && value.trim().length() > 0;
            default:
                return false;
        }
    }

    /** Notes opened outside the app (by their address) rather than in the note screen. */
    public static boolean isOpenable(int kind, String value) {
        return (kind == KIND_LINK || kind == KIND_FILE) && value != null && value.trim().length() > 0;
    }

    public static String formatName(int kind) {
        switch (kind) {
            case KIND_TEXT:
                return "\"текст\"";
            case KIND_LINK:
                return "\"ссылка\"";
            case KIND_FILE:
                return "\"файл\"";
            case KIND_IMAGE:
                return "\"изображение\"";
            default:
                return "\"" + kind + "\"";
        }
    }

    /** The address a link or file note points to, "" when none. */
    public static String urlFor(int noteId) {
        return column(noteId, "value");
    }

    /** The stored text of the note, "" when none. */
    public static String getNoteText(int noteId) {
        return column(noteId, "content");
    }

    private static String column(int noteId, String column) {
        Cursor c = CommandQueue.query("SELECT " + column + " FROM notes WHERE note_id = ?", noteId);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    public String describe() {
        return String.format("note %d kind=%d \"%s\"", noteId, kind, title);
    }
}
