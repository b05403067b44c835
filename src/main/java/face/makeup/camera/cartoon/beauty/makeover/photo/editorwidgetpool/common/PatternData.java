package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuInfo;

/**
 * The pattern items of the live makeup pattern lists.
 */
public final class PatternData {
    private PatternData() {
    }

    /**
     * A pattern entry: its GUID and the SKU pattern it shows.
     */
    public interface PatternItem {
        String getGuid();

        SkuInfo.PatternInfo getPatternInfo();
    }
}
