package app.adapters;

/**
 * One row of a users catalog list: a catalog user (public id and revision, name, avatar key, status,
 * company, whether in the contacts; external when not stored locally) or the "Ещё" row.
 */
public class ContactItem {
    public boolean isMoreButton;
    public boolean isExternal;
    public boolean inContacts;
    public int publicId;
    public int revision;
    public String name;
    public String avatarKey;
    public String status;
    public String company;

    public ContactItem(int publicId, int revision, String name, String avatarKey, String status, String company,
            boolean inContacts, boolean isExternal) {
        this.publicId = publicId;
        this.revision = revision;
        this.name = name;
        this.avatarKey = avatarKey;
        this.status = status;
        this.company = company;
        this.inContacts = inContacts;
        this.isExternal = isExternal;
    }

}
