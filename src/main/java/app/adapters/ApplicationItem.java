package app.adapters;

import contacts.AttachmentBase;

/**
 * One row of a services (applications) catalog: the service element when it is stored locally
 * (owner), else its public id, revision, name, avatar key and the name of who provides it; or the
 * "Ещё" row.
 */
public class ApplicationItem {
    public boolean isMoreButton;
    private final AttachmentBase owner;
    private final String avatarKey;
    private final int publicId;
    private final int revision;
    private final String name;
    private final String parentName;

    public ApplicationItem(AttachmentBase owner, String avatarKey, int publicId, int revision, String name, String parentName) {
        this.owner = owner;
        this.avatarKey = avatarKey;
        this.publicId = publicId;
        this.revision = revision;
        this.name = name;
        this.parentName = parentName;
    }


    public AttachmentBase getOwner() {
        return owner;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    public int getPublicId() {
        return publicId;
    }

    public int getRevision() {
        return revision;
    }

    /** The service's name: the stored element's when there is one. */
    public String getName() {
        return owner != null ? owner.getDisplayName() : name;
    }

    public String getParentName() {
        return parentName;
    }
}
