package features;

import contacts.AttachmentBase;
import contacts.ContactRepository;

/**
 * Which channels and services the signed-in user subscribed to or added, as the last sync stored it.
 */
public final class CommunityCache {

    public static boolean isSubscribed(AttachmentBase element) {
        if (element == null) {
            return false;
        }
        return ContactRepository.queryInt("SELECT COUNT(*) FROM elements WHERE type = ? AND id = ? AND (flags & ?) != 0",
                element.getElementType(), element.getElementId(), AttachmentBase.FLAG_SUBSCRIBED) > 0;
    }
}
