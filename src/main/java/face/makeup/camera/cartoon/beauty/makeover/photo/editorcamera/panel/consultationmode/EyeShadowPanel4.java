/*
 * Drives the live-camera eye shadow panel, whose palette list mixes sub palette headers with their
 * color items. A selected color plus the selected pattern become an eye shadow effect job, which
 * is applied to the camera and waited on. Selection arrives through the sub palette trigger
 * listeners, onItemSelected and refreshPanel. Each of these ends by recomputing the focus pair,
 * the color and its header, so both are highlighted and scrolled into view. hideCloseButton does
 * the effect work and also posts the same focus update to the UI thread.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.check.ViewHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class EyeShadowPanel4 extends BaseLivePanel {

    @Override
    protected DataEditCenter.ColorSlotBase createEditCenter() {
        return DataEditCenterProvider.getEyeShadowItem();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Retry on the SKU panel only sends a feature room page view for eye shadow; the other events
     * are handled by the base listener.
     */
    SkuPanel.SkuEventListener skuListener = new CameraPatternPalettePanel.BaseSkuEventListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_eyeshadow, container, false);
    }

    @Override
    protected boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        // The filter in use before this apply is returned on success. A null return means nothing
        // was applied: there is no live filter, patterns can't be selected, or the apply failed.
        CLMakeupLiveFilter backup = applyEffectCtrl.getLiveCtrl().getLiveFilter();
        if (backup == null || !isPatternSelectable()) {
            return null;
        }

        ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) this.paletteAdapter.getSelectedItem();
        BasePatternAdapter.PatternItem patternItem = this.patternAdapter.getSelectedItem();
        ViewHelper.checkNotNull(colorItem);
        ViewHelper.checkNotNull(patternItem);

        String colorId = colorItem.getId();
        String patternId = patternItem.getId();

        List colors = colorItem.getColors();
        List colorList;
        // sub palette items carry their own intensity per listed color index
        if (!TextUtils.isEmpty(colorItem.getSkuItem().getSubGuid())) {
            // Each entry of the SKU's color index list picks one color, and the intensity at the
            // same position is written into that color entry. Example: indexes [2,0,5], 4 colors
            // and intensities [60,40,80] set colors[2] to 60 and colors[0] to 40, and skip index 5
            // as out of range.
            List<Integer> allColorIntensities = (List) PanelDataCenter.getColorIntensities(patternId, colorId,
                    colorItem.getSkuItem().getSubGuid()).getValues();
            for (int i = 0; i < colorItem.getSkuItem().getColorIndexList().size(); i++) {
                if (i < allColorIntensities.size()
                        && colorItem.getSkuItem().getColorIndexList().get(i).intValue() < colors.size()) {
                    ((YMKPrimitiveData.ColorEntry) colors.get(colorItem.getSkuItem().getColorIndexList().get(i)))
                            .setIntensity(allColorIntensities.get(i).intValue());
                }
            }

            // The sent list follows the index list order and drops out-of-range indexes, so it can
            // be shorter than the index list; in the example above it is [colors[2], colors[0]].
            colorList = new ArrayList<>();
            for (int i = 0; i < colorItem.getSkuItem().getColorIndexList().size(); i++) {
                if (colorItem.getSkuItem().getColorIndexList().get(i).intValue() < colors.size()) {
                    colorList.add(colors.get(colorItem.getSkuItem().getColorIndexList().get(i).intValue()));
                }
            }
        } else {
            // Without a sub guid, the one intensity stored for this pattern and palette is applied
            // to every color, and the full list is sent.
            TemplateConsts.ColorIntensity.apply(colors, PanelDataCenter.getIntensity(patternId, colorId), 0);
            colorList = colors;
        }

        // Focus highlighting touches the adapter and recycler view, so it is posted to the UI
        // thread.
        AppContext.runOnUiThread(() -> EyeShadowPanel4.this.updateFocusPaths());

        ApplyEffectCtrl.EffectJobBuilder builder = camera
                .getApplyEffectCtrl()
                .newJob(getBeautyMode())
                .setPattern(patternId)
                .setPalette(colorId)
                .setColors(colorList);

        // Pattern data is filled into the first effect parameter before the job is built.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffectParam(0));

        // The apply request gets the full color list plus the index list, while setColors above
        // got only the selected subset.
        ApplyEffectCtrl.EffectJob effectJob = builder.setApplyRequest(CameraEyeShadowPanel.buildApplyRequest(patternId,
                colorId, colors, colorItem.getSkuItem().getColorIndexList())).build();
        try {
            // get() blocks until the effect is applied, so the backup is returned only after the
            // new effect is live. An interrupt or a failed job is logged and reported as null.
            applyEffectCtrl.applyEffect(effectJob).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyeShadowPanel", "", e);
            return null;
        }

        return backup;
    }

    @Override
    protected boolean hasInvalidSelection() {
        // True only when an adapter exists and rejects its own selected position; a missing
        // adapter counts as no invalid selection.
        return this.paletteAdapter != null && !((LiveEyeShadowPaletteAdapter) this.paletteAdapter).isValidPosition(this.paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorItemAdapter<?, ?> createAdapter() {
        // Subclasses the eye shadow palette adapter only to override name visibility after the
        // parent binding.
        return new LiveEyeShadowPaletteAdapter(this.getActivity()) {
            @Override
            public void onBindViewHolder(EyeShadowPaletteAdapter.ItemViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Item names are always shown.
                holder.setNameVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    protected void refreshPanel() {
        // Focus is redone after the base refresh, so the highlight follows whatever selection the
        // refresh leaves.
        super.refreshPanel();
        this.updateFocusPaths();
    }

    @Override
    void setupPaletteListeners() {
        super.setupPaletteListeners();
        // One listener serves all five sub palette color view types. A tap on any of them logs the
        // tryout start and goes through onItemSelected, so the focus paths are updated too.
        RecyclerAdapter.TriggerListener triggerListener = (event) -> EyeShadowPanel4.this.onSkuTriggered(event);
        this.paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), triggerListener);
        this.paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), triggerListener);
        this.paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), triggerListener);
        this.paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), triggerListener);
        this.paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), triggerListener);
    }

    private boolean onSkuTriggered(RecyclerAdapter.TriggerEvent event) {
        logTryoutStart();
        this.onItemSelected(event.getPosition());
        // Returning true reports the trigger as handled.
        return true;
    }

    @Override
    void setupPaletteAdapter() {
        super.setupPaletteAdapter();
        // With no item animator, selection changes redraw without change animations.
        this.mainRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void onItemSelected(int position) {
        super.onItemSelected(position);
        // Runs after the base selection, so it reads the newly selected position.
        this.updateFocusPaths();
    }

    // focuses the selected color together with its sub palette header
    private void updateFocusPaths() {
        int position = this.paletteAdapter.getSelectedPosition();
        // Only positions above 0 are handled; 0 and any negative position leave the current focus
        // unchanged.
        if (position > 0) {
            List<Integer> focusPaths = new ArrayList();
            ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) this.paletteAdapter.getItem(position);
            int subPaletteIndex = ((LiveEyeShadowPaletteAdapter) this.paletteAdapter).indexOfPalette(colorItem.getId());
            // When the selected item is the sub palette header itself, focus moves to the item
            // right after it. Example: selecting header 4 gives [5,4]; selecting color 6 under
            // header 4 gives [6,4].
            int subPaletteFocusPath = subPaletteIndex == position ? position + 1 : position;
            focusPaths.add(subPaletteFocusPath);
            focusPaths.add(subPaletteIndex);
            ((LiveEyeShadowPaletteAdapter) this.paletteAdapter).setSelectedIndexes(focusPaths);
            // Scrolling to the larger index brings the lower of the two entries into view; [6,4]
            // scrolls to 6.
            int maxForPaletteSelector = Math.max(focusPaths.get(0), focusPaths.get(1));
            RecyclerViewUtils.scrollToItem(this.mainRecyclerView, maxForPaletteSelector);
        }
    }
}
