package app.models;

import contacts.AttachmentBase;

/**
 * Descriptions of element pages; an ElementDescriptor names the element ("type:id") and, for a
 * public-files page, the WebDAV start, current and top URLs and the folder's element.
 */
public class ElementList {

    public static class ElementDescriptor {
        public String element;
        public String startUrl;
        public String currentUrl;
        public String topParentUrl;
        public AttachmentBase elementInfo;
    }
}
