package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.slot;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * The colour slot of the edit model under the name the camera panels use; it is
 * {@link DataEditCenter.ColorSlotBase} with the same constructors.
 */
public class ColorSlotBase extends DataEditCenter.ColorSlotBase {
    public ColorSlotBase() {
    }

    public ColorSlotBase(DataEditCenter.ColorSlotBase other) {
        super(other);
    }
}
