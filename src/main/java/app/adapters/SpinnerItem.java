package app.adapters;

/**
 * One row of a SpinnerItemAdapter: a caption and a picture descriptor (a drawable spec such as
 * "@drawable;vmg_empty;…"), separately for the closed spinner and for its drop-down list. An
 * active row's picture swings (e.g. a reminder that is due).
 */
public class SpinnerItem {
    public String title;
    /** Picture in the closed spinner. */
    public String descriptor;
    /** The picture in the closed spinner swings. */
    public boolean active;
    /** Picture in the drop-down list. */
    public String dropDownDescriptor;
    /** The picture in the drop-down list swings. */
    public boolean dropDownActive;

    public SpinnerItem(String title, String descriptor, boolean active, String dropDownDescriptor, boolean dropDownActive) {
        this.title = title;
        this.descriptor = descriptor;
        this.active = active;
        this.dropDownDescriptor = dropDownDescriptor;
        this.dropDownActive = dropDownActive;
    }
}
