package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import com.pf.ymk.model.BeautyMode;

/**
 * The read side of an edit, as the result page sees it: the setting of each feature and the look
 * (group) it came from. {@link DataEditCenter} is the implementation.
 */
public abstract class EditData {
    /** A feature's setting: its SKU and pattern. */
    public interface Setting {
        String getSkuGuid();

        String getPatternGuid();
    }

    /** The setting of the mode, or null when the mode has none. */
    public abstract Setting getSetting(BeautyMode mode);

    /** The look (template group) the edit came from, or "". */
    public abstract String getGroupId();

    /** The edit seen as a state of feature settings (this object). */
    public EditData getEditState() {
        return this;
    }

    public Setting getLipstickSetting() {
        return getSetting(BeautyMode.LIP_STICK);
    }

    public Setting getEyelashSetting() {
        return getSetting(BeautyMode.EYE_LASHES);
    }

    /** Defect (skin) features: enabled when set. */
    public boolean isDefectEnabled(BeautyMode mode) {
        return getSetting(mode) != null;
    }

    /** Detail (shape) features: enabled when set. */
    public boolean isDetailEnabled(BeautyMode mode) {
        return getSetting(mode) != null;
    }

    /** Makeup features: enabled when set. */
    public boolean isMakeupEnabled(BeautyMode mode) {
        return getSetting(mode) != null;
    }
}
