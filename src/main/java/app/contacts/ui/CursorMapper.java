package app.contacts.ui;

import android.database.Cursor;

/**
 * Turns the current row of a cursor into an item (used by searches over local tables).
 */
public interface CursorMapper {

    Object mapRow(Cursor cursor);
}
