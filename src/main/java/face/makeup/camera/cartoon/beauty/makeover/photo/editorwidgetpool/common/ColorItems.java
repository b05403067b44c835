package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.List;

/**
 * The colour items of the palette lists.
 */
public final class ColorItems {
    private ColorItems() {
    }

    /**
     * An item that shows one palette; its colours may be replaced after the user tuned them.
     * Every BaseItemAdapter.BaseItem is one.
     */
    public interface ColorItemAdapter {
        SkuUnit2.Palette getPalette();

        void setColors(List<YMKPrimitiveData.ColorEntry> colors);
    }
}
