package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import com.pf.ymk.model.BeautyMode;

/** The item that was edited last: its feature and the edit model with its setting. */
public class DataEditItem {
    private final BeautyMode beautyMode;
    private final DataEditCenter dataEditCenter;

    public DataEditItem(BeautyMode beautyMode, DataEditCenter dataEditCenter) {
        this.beautyMode = beautyMode;
        this.dataEditCenter = dataEditCenter;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }
}
