package app.marks;

import contacts.ContactRepository;

/**
 * Whether a feed message of an element is in the favourites: a live favourite mark of scope
 * "feed_msgs" on the element links to it.
 */
public final class FavoriteActions {

    public static boolean isFavorite(int elementType, int elementId, int msgSerId, int msgNumId) {
        return ContactRepository.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_ATT_TYPE = ? AND MRK_ATT_ID = ? AND MRK_LINK_SER_ID = ?"
                + " AND MRK_LINK_NUM_ID = ? AND MRK_SCOPE = 'feed_msgs' AND MRK_FAVORITE = 1 AND MRK_STATUS >= 0",
                elementType, elementId, msgSerId, msgNumId) > 0;
    }
}
