package app.contacts.ui;

import android.widget.EditText;

import java.util.ArrayList;

/**
 * Fills the search field of a search panel: the query text and the matches that pass the filter.
 */
public class SearchHelper {

    /** A match of the query: the text it was found in and where. */
    public static class SearchItem {
    }

    /** Chooses the matches a panel shows. */
    public interface SearchFilter {
        boolean accept(SearchItem item);
    }

    /**
     * Puts the query in the field with the cursor at its end; the matches the filter accepts (all
     * of them without a filter) become the field's tag, an ArrayList of SearchItem.
     */
    public static void setSearchFields(EditText field, String query, ArrayList<SearchItem> items, SearchFilter filter) {
        if (field == null)
            return;
        String text = query != null ? query : "";
        field.setText(text);
        field.setSelection(text.length());
        ArrayList<SearchItem> shown = new ArrayList<>();
        if (items != null) {
            for (SearchItem item : items) {
                if (item != null && (filter == null || filter.accept(item)))
                    shown.add(item);
            }
        }
        field.setTag(shown);
    }
}
