/*
 * Holds what one beautifier render needs: a setting that is never null, and the data edit item
 * edited last. The copy constructor builds a new setting, but the copy shares the edit item object
 * with the source.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

/** The beautifier's state for one render: its setting and the item edited last. */
public class BeautifierEditState {
    private final BeautifierSetting setting;
    private DataEditItem editItem;

    public BeautifierEditState() {
        this(new BeautifierSetting());
    }

    public BeautifierEditState(BeautifierSetting setting) {
        // A null setting is replaced by a fresh empty one, so getSetting never gives null.
        this.setting = setting != null ? setting : new BeautifierSetting();
    }

    /** An independent copy. */
    public BeautifierEditState(BeautifierEditState other) {
        this.setting = new BeautifierSetting(other.setting);
        this.editItem = other.editItem;
    }

    public BeautifierSetting getSetting() {
        return setting;
    }

    public DataEditItem getEditItem() {
        return editItem;
    }

    public void setEditItem(DataEditItem editItem) {
        this.editItem = editItem;
    }
}
