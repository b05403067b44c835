package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuInfo;

/**
 * The palette items of the live makeup palette lists.
 */
public final class PaletteData {
    private PaletteData() {
    }

    /**
     * A palette entry: its GUID, the SKU palette it shows, and the colour state the colour picker
     * left on it.
     */
    public interface PaletteItem {
        String getGuid();

        SkuInfo.PaletteInfo getPaletteInfo();

        void setColorState(Object colorState);
    }
}
