package app.contacts.ui;

/**
 * Position rules for moving an item within a list of size items.
 */
public final class ListPositions {

    /** True when an item at index has an item below it, so it can move down (or to the end). */
    public static boolean canMoveLower(int index, int size) {
        return index >= 0 && index < size - 1;
    }
}
