package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

/**
 * A multi-brand consultation panel as its SKU unit sees it: the makeup mode it edits, and the
 * listener of colour selection changes.
 */
public interface ConsultationCameraPanel extends SkuUnit2.OnColorIndexListener {
    BeautyMode getBeautyMode();
}
