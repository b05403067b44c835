package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.pf.makeupcam.camera.CameraFlags;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;

/**
 * Multi-brand consultation panel with a colour list only (hair dye, foundation): picking a colour
 * selects its SKU item and shows its product; a level slider tunes the effect. The panel is built
 * (initPanel) each time its SKU unit has loaded.
 */
public abstract class ConsultationBasePanel extends LivePanelBase {
    /** The camera's effect controller. */
    @Nullable protected CameraFlags cameraCtrl;
    @Nullable private SkuUnit2.Palette currentSkuItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        cameraCtrl = camera == null ? null : camera.getCamera();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void refreshPanel() {
        resetViews();
        initPanel();
    }

    /** Builds the colour list and the slider. */
    protected void initPanel() {
    }

    /** Clears what the previous SKU put on screen. */
    protected void resetViews() {
        currentSkuItem = null;
        if (productInfoUnit != null) {
            productInfoUnit.hideItemInfo();
        }
    }

    /** The colour list has no pattern sub menu. */
    protected boolean isPaletteOnly() {
        return getPatternAdapter() == null;
    }

    @Override
    protected boolean hasSubMenu() {
        return !isPaletteOnly() && super.hasSubMenu();
    }

    /** The "none" entry was picked: the effect and the product info go away. */
    protected void onNoneSelected() {
        setCurrentSkuItem(SkuUnit2.Palette.NONE);
        CameraBasePanel.clearEffect(camera, getBeautyMode());
        if (productInfoUnit != null) {
            productInfoUnit.hideItemInfo();
        }
    }

    /** The slider moved; level is 0..100. */
    protected void onLevelChanged(int level) {
    }

    protected boolean canApplyEffect() {
        return hasValidSelection();
    }

    protected RecyclerView getColorRecyclerView() {
        return getMainMenuRecycler();
    }

    /** Makes the product area ready for the selected item. */
    protected void initSkuViews() {
        if (productInfoUnit != null) {
            productInfoUnit.hideItemInfo();
        }
    }

    /** Shows the product of the current SKU item. */
    protected void refreshSkuViews() {
        if (currentSkuItem != null && currentSkuItem != SkuUnit2.Palette.NONE && skuUnit != null) {
            applyPaletteSelection(currentSkuItem);
        }
    }

    protected void setCurrentSkuItem(@Nullable SkuUnit2.Palette item) {
        currentSkuItem = item;
        if (skuUnit != null && item != null) {
            skuUnit.setPalette(item);
        }
    }

    @Nullable
    protected SkuUnit2.Palette getCurrentSkuItem() {
        return currentSkuItem;
    }

    /** Sets the reading order of the panel's views for accessibility mode. */
    public void updateAccessibilityOrder(Activity activity) {
        layoutViews(activity);
    }
}
