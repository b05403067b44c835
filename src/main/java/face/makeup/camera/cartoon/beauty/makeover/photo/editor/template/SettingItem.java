/*
 * Read-only view of one makeup choice: its pattern, palette, colour and SKU ids, mode, sub type,
 * selected colour and source.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

public interface SettingItem {
    String getPatternId();

    String getPaletteId();

    String getColorId();

    String getSkuId();

    BeautyMode getBeautyMode();

    boolean isFixed();

    String getSelectedColor();

    Object getSource();

    ItemSubType getSubType();
}
