package app.elements;

import android.database.Cursor;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import database.CommandQueue;

/**
 * Element type codes and the organisation/community structure: 1 organisation, 2 user,
 * 3 community, 4 channel, 5 group, 6 service (application), 10 department, -1 contact group,
 * -10 note. The root (home) element is the organisation or community the user works in.
 */
public final class ElementTypes {

    public static final int ORGANIZATION = 1;
    public static final int COMMUNITY = 3;
    public static final int APPLICATION = 6;
    /** Access right (bit of an element's "rights" property) to browse its team files. */
    public static final int RIGHT_FILES = 4;

    /** The organisation or community at the top of the structure, null before the first sync. */
    public static AttachmentBase getRootElement() {
        Cursor c = CommandQueue.query("SELECT type, id FROM elements WHERE type IN (?, ?) AND (flags & ?) = 0"
                + " ORDER BY (parent_id = 0) DESC, sort_order, id LIMIT 1", ORGANIZATION, COMMUNITY, AttachmentBase.FLAG_DELETED);
        try {
            return c.moveToFirst() ? ContactRepository.findElement(c.getInt(1), c.getInt(0)) : null;
        } finally {
            c.close();
        }
    }

    public static boolean isOrganization(AttachmentBase element) {
        return element != null && (element.getElementType() == ORGANIZATION || element.getElementType() == COMMUNITY);
    }

    /** Whether (type, id) is the root element, whose files are the common home folder. */
    public static boolean isHomeElement(int type, int id) {
        AttachmentBase root = getRootElement();
        return root != null && root.getElementType() == type && root.getElementId() == id;
    }

    /** The right an element must grant for its team folder to be opened. */
    public static int getAccessRight() {
        return RIGHT_FILES;
    }
}
