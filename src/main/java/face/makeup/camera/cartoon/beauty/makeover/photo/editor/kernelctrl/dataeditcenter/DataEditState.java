package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;

/**
 * The makeup part of a saved image state: the edit model, the item that was last edited and the
 * face alignment the edit was made on.
 */
public class DataEditState {
    private final DataEditCenter dataEditCenter;
    private DataEditItem editItem;
    private FaceAlignment alignment;

    public DataEditState(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter != null ? dataEditCenter : new DataEditCenter();
    }

    /** An independent copy. */
    public DataEditState(DataEditState other) {
        this.dataEditCenter = new DataEditCenter(other.dataEditCenter);
        this.editItem = other.editItem;
        this.alignment = other.alignment;
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    public DataEditCenter getEditData() {
        return dataEditCenter;
    }

    public DataEditItem getEditItem() {
        return editItem;
    }

    public DataEditState setEditItem(DataEditItem editItem) {
        this.editItem = editItem;
        return this;
    }

    public FaceAlignment getAlignment() {
        return alignment;
    }

    public DataEditState setAlignment(FaceAlignment alignment) {
        this.alignment = alignment;
        return this;
    }
}
