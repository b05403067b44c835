/*
 * Drives the eye-shadow panel in consultation mode. Tapping a sub-palette color moves the menu
 * selection. hideCloseButton turns the current color and pattern items into an effect job and
 * waits for the live filter to apply it. The adapter field is assigned only inside
 * getSecondaryController, so registerPaletteListeners, updateSelection, canFling and
 * hideCloseButton expect that call to have run first. updateSelection runs again after each menu
 * index change and each applied-state change, and is also posted to the UI thread during an apply,
 * so the highlighted pair of rows keeps following the current selection.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.text.TextUtils;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.helper.ViewHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter.PatternItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

final public class EyeShadowPanel2 extends ConsultationPanelBase {
    /**
     * Palette adapter created by getSecondaryController and kept here so the trigger listeners,
     * the selection highlighting and the apply path can reach its items.
     */
    private LiveEyeShadowPaletteAdapter adapter;
    /**
     * Shared handler for all five sub-palette color view types: it logs a try-out start, routes
     * the tapped position through setMenuIndex and returns true.
     */
    private boolean onPaletteTrigger(RecyclerAdapter.TriggerEvent event) {
        logTryoutStart();
        setMenuIndex(event.getPosition());
        return true;
    }

    @Override
    public BeautyMode getBeautyMode(){
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected void setMenuIndex(final int index) {
        // The base class handles the index first, and updateSelection then reads the selected
        // position the base left in the adapter.
        super.setMenuIndex(index);
        updateSelection();
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {

        // The method returns null when there is no live filter or no valid selection, and also
        // when the job fails, so a non-null result means the job finished.
        final CLMakeupLiveFilter filter = applyEffectCtrl.getLiveCtrl().getFilter();
        // If effect filter is available and sku is applied
        if (filter != null && hasValidSelection()) {
            ColorItem colorItem = (ColorItem) adapter.getCurrentItem();
            PatternItem patternItem = patternAdapter.getCurrentItem();

            ViewHelper.checkNotNull(colorItem);
            ViewHelper.checkNotNull(patternItem);

            String paletteId = colorItem.getPaletteGuid();
            String patternId = patternItem.getGuid();
            List<YMKPrimitiveData.ColorEntry> colors = colorItem.getColors();
            List<YMKPrimitiveData.ColorEntry> resolvedColors;

            // get intensities
            if (!TextUtils.isEmpty(colorItem.getPalette().getSubGuid())) {
                // getUnchecked blocks this thread until the intensity lookup finishes.
                List<Integer> intensities = PanelDataCenter.getPatternPaletteIntensitiesAsync(patternId, paletteId, colorItem.getPalette().getSubGuid()).getUnchecked();
                for (int i = 0; i < colorItem.getPalette().getColorIndexes().size(); ++i) {
                    if (i < intensities.size() && colorItem.getPalette().getColorIndexes().get(i) < colors.size()) {
                        colors.get(colorItem.getPalette().getColorIndexes().get(i)).setIntensity(intensities.get(i));
                    }
                }

                // Only the colors named by colorIndexes are sent, in index-list order, and
                // out-of-range indexes are dropped. With 5 colors and indexes [2,0,7] the list is
                // [colors[2], colors[0]].
                resolvedColors = new ArrayList<>();
                for (int i = 0; i < colorItem.getPalette().getColorIndexes().size(); ++i) {
                    if (colorItem.getPalette().getColorIndexes().get(i) < colors.size()) {
                        resolvedColors.add(colors.get(colorItem.getPalette().getColorIndexes().get(i)));
                    }
                }
            } else {
                // Without a sub-guid, the pattern/palette intensities are applied to the whole
                // color list, and every color is sent.
                TemplateConsts.IntensityHelper.applyColors(colors, PanelDataCenter.getPatternPaletteIntensities(patternId, paletteId), 0);
                resolvedColors = colors;
            }

            // Highlighting touches views, so it is posted to the UI thread instead of running on
            // this thread.
            AppContext.runOnUiThread(this::updateSelection);

            ApplyEffectCtrl.EffectJobBuilder builder = applyEffectCtrl.newJobBuilder()
                    .setMode(getBeautyMode())
                    .setPatternId(patternId)
                    .setPaletteId(paletteId)
                    .setColors(resolvedColors);
            // Effect pattern data is registered from the builder's first effect before the job is
            // built.
            PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.effectAt(0));
            // The makeup color request takes the full colors list, with intensities already
            // written in place, plus the palette's color index list, not resolvedColors.
            ApplyEffectCtrl.EffectJob job = builder
                    .setMakeupColor(CameraEyeShadowPanel.buildApplyRequest(patternId, paletteId, (List) colors, colorItem.getPalette().getColorIndexList())).build();
            try {
                // get() blocks until the job completes; on interruption or failure the error is
                // logged and null is returned, just as when nothing is selected.
                applyEffectCtrl.submit(job).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandEyeShadowPanel", "", e);
                return null;
            }

            return filter;
        }

        return null;
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        // The assignment is a side effect that the rest of the class depends on, and each call
        // replaces the adapter with a new one.
        return adapter = new LiveEyeShadowPaletteAdapter(getActivity());
    }

    @Override
    void registerPaletteListeners() {
        super.registerPaletteListeners();
        // One method reference serves all five sub-palette view types, so a tap on any of them
        // takes the same path.
        RecyclerAdapter.TriggerListener palette_Trigger =  this::onPaletteTrigger;
        adapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), palette_Trigger);
        adapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), palette_Trigger);
        adapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), palette_Trigger);
        adapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), palette_Trigger);
        adapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), palette_Trigger);
    }

    @Override
    void initColorAdapter() {
        super.initColorAdapter();
        // Item animations are turned off on the category flipper, so selection changes redraw
        // without animation.
        categoryFlipper.setItemAnimator(null);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getEyeShadowItem();
    }

    /**
     * Logs a feature page view for eye shadow when the SKU panel opens; the other try-out
     * callbacks come from TryoutListener.
     */
    SkuPanel.SkuEventListener listener = new TryoutListener() {
        @Override
        public void onPanelOpen() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).log();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }

    @Override
    protected boolean isBrandHidden() {
        return false;
    }

    @Override
    protected boolean canFling() {
        // A fling is allowed only when the adapter exists and describeItem returns false for the
        // selected position.
        return adapter!=null && !adapter.describeItem(adapter.getSelectedPosition());
    }

    @Override
    protected void setSkuApplied(boolean applied) {
        super.setSkuApplied(applied);
        updateSelection();
    }

    /**
     * Highlights two rows: the selected one and the row indexOfPalette returns for its palette
     * guid, or the row after the selection when that lookup returns the selection itself. Selected
     * 4 with palette row 2 gives [4,2] and a scroll to 4; a lookup of 4 gives [4,5] and a scroll
     * to 5.
     */
    private void updateSelection(){
        int sp = adapter.getSelectedPosition();
        // Position 0 and negative positions such as an empty selection are skipped, so nothing is
        // highlighted or scrolled.
        if(sp>0) {
            List<Integer> indexes = new ArrayList<>();
            indexes.add(sp);
            ColorItem item = (ColorItem) adapter.getItem(sp);
            int paletteIndex = adapter.indexOfPalette(item.getPaletteGuid());
            if(paletteIndex==sp){
                paletteIndex = sp+1;
            }
            indexes.add(paletteIndex);
            adapter.setSelectedIndexes(indexes);

            // The scroll goes to the larger of the two indexes.
            int primary = Math.max( indexes.get(0), indexes.get(1));
            RecyclerViewUtils.scrollToItem(getMainMenuRecycler(),  primary);
        }
    }
}
