/*
 * Drives the foundation colour list of a live-camera consultation panel under
 * BeautyMode.SKIN_TONER. initPanel builds a palette adapter from the SKU unit's palettes, attaches
 * it and wires its trigger listeners, then syncs the current SKU item with any selected colour.
 * Tapping a colour updates the selection, the SKU views and the accessibility order, while tapping
 * the NONE row selects it and hands on to onNoneSelected. applyLiveEffect turns the selected
 * colour into one effect job, with the selected item's GUID as the palette, and blocks until the
 * camera has applied it. The panel has no pattern list, so its pattern hooks return null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class FoundationPanel2 extends ConsultationBasePanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected CLMakeupLiveFilter applyLiveEffect() {
        // Returns null, with nothing applied, when the live filter is absent or canApplyEffect
        // refuses.
        CLMakeupLiveFilter clMakeupLiveFilter = cameraCtrl.getLiveMakeupCtrl().getFilter();
        if (clMakeupLiveFilter == null || !canApplyEffect()) {
            return null;
        }

        // The selected item is read before the colour entry is resolved, so a selection must exist
        // by the time this runs.
        String styleName = ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getGuid();

        YMKPrimitiveData.ColorEntry colorEntry = getColorEntry(skuUnit, getBeautyMode(), colorAdapter);
        // Without a colour entry the camera control is told the colour data is missing, and no job
        // is built.
        if (colorEntry == null) {
            CameraBasePanel.onColorDataMissing(cameraCtrl, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = cameraCtrl.getApplyEffectCtrl().newEffectJobBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid("")
                .setPaletteGuid(styleName)
                .setColors(Collections.singletonList(colorEntry));
        // Called after the colours are set and before build(), so whatever it does to the first
        // effect becomes part of the built job.
        PanelDataCenter.applyEffectPattern(
                getBeautyMode(),
                jobBuilder.effectAt(0));
        ApplyEffectCtrl.EffectJob job = jobBuilder.build();
        try {
            // get() blocks the calling thread until the job finishes, so callers should run this
            // off the main thread. An interrupted or failed job is logged and yields null instead
            // of the filter.
            cameraCtrl.getApplyEffectCtrl().applyEffect(job).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandFoundationPanel", "", e);
            return null;
        }
        return clMakeupLiveFilter;
    }

    @Override
    protected void resetViews() {
        // After the base reset, initAdapter swaps in a fresh adapter that is neither filled nor
        // attached; that happens only when initPalette runs again.
        super.resetViews();
        initAdapter();
    }

    @Override
    protected void initPanel() {
        // The palette must exist before the SKU views are set up, because the check below reads
        // its selection.
        initPalette();

        initSkuViews();
        // The current SKU item is synced only when a colour is selected; with NO_POSITION the SKU
        // views keep whatever initSkuViews set.
        if (colorAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION) {
            setCurrentSkuItem(((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getSkuItem());
            refreshSkuViews();
        }
    }

    @Override
    protected ColorItemAdapter<?, ?> getPaletteAdapter() {
        return colorAdapter;
    }

    @Override
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getColorSlot() {
        return DataEditCenterProvider.getSkinToner();
    }

    private RecyclerView colorRecyclerView;
    protected ColorItemAdapter<?, ?> colorAdapter;

    @Override
    protected void onColorSelected(final int i) {
        colorAdapter.setSelectedPosition(i);
        colorAdapter.notifyItemChanged(i);
        // Only the newly selected row is redrawn here, and scrollToItemWithRetry brings it into
        // view.
        RecyclerViewUtils.scrollToItemWithRetry(colorRecyclerView, i);

        // The SKU item follows the colour. The accessibility order is redone last because
        // hasProductBrandName, which picks the watermark's next focus target, depends on the new
        // selection.
        setCurrentSkuItem(((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getSkuItem());
        refreshSkuViews();
        updateAccessibilityOrder(getActivity());
    }

    // Sets the accessibility traversal order of the camera controls.
    @Override
    public void updateAccessibilityOrder(Activity activity) {
        // Nothing changes when the activity fails ActivityGuard's check. The chains set below run:
        // top bar, preview text, watermark, then the product brand name if hasProductBrandName
        // holds or else the single-brand back button; menu, category list, media buttons, mode
        // container; and pattern button, then sub-menu list.
        if (ActivityGuard.of(activity).pass()) {
            View topBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View watermark = activity.findViewById(R.id.brand_watermark_container);
            View descriptionTextView = activity.findViewById(R.id.consultation_mode_preview_text);
            View menuContainer = activity.findViewById(R.id.live_makeup_main_menu);
            View itemListContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View modeAndCaptureContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View patternListContainer = activity.findViewById(R.id.liveCamShowPatternButton);

            AccessibilityUtils.setTraversalBefore(topBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(descriptionTextView, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(watermark, hasProductBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(menuContainer, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(itemListContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(modeAndCaptureContainer, R.id.cameraModeContainer);
            AccessibilityUtils.setTraversalBefore(patternListContainer, R.id.livePanelSubMenuRecyclerView);
        }
    }

    boolean hasProductBrandName() {
        // False when no adapter exists yet or nothing is selected. Otherwise it is true only when
        // the panel SKU's brand name is non-empty and not "Perfect" and the selected item's SKU
        // also has a non-empty brand name. For example, a panel brand of "Perfect" gives false
        // whatever is selected.
        int selectedItemId = colorAdapter != null ? colorAdapter.getSelectedPosition() : RecyclerAdapter.NO_POSITION;
        if (selectedItemId == RecyclerAdapter.NO_POSITION) {
            return false;
        }
        String currentBrandName = skuUnit.getSku().getBrandName();
        String currentProductBrandName = ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getSkuItem().getSku().getBrandName();
        return !"Perfect".equals(currentBrandName)
        && !TextUtils.isEmpty(currentBrandName)
        && !TextUtils.isEmpty(currentProductBrandName);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected boolean isPaletteOnly() {
        return true;
    }

    @Override
    protected void onLevelChanged(int level) {

    }

    private void initAdapter() {
        // Fetches the recycler and creates a new adapter through createPaletteAdapter, replacing
        // any earlier one without attaching or filling it.
        colorRecyclerView = getColorRecyclerView();
        colorAdapter = createPaletteAdapter();
    }

    private void initPalette() {
        initAdapter();
        // The adapter is bound to a new SkuUnit over the panel's SKU panel before its items are
        // set, and then attached. Listeners are registered last, one per view type.
        new SkuUnit(skuUnit.getSkuPanel()).bindItem(colorAdapter);
        colorAdapter.setItems(skuUnit.getPalettes());
        colorRecyclerView.setAdapter(colorAdapter);
        initPaletteListeners();
    }

    private void initPaletteListeners() {
        // COLOR rows go through onColorSelected. Both listeners log a tryout start first and
        // return true.
        colorAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new RecyclerAdapter.TriggerListener() {
                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                        LiveBaseFragment.logTryoutStart();
                        FoundationPanel2.this.onColorSelected(event.getPosition());
                        return true;
                    }
                });
        colorAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                new RecyclerAdapter.TriggerListener() {
                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                        LiveBaseFragment.logTryoutStart();
                        // The NONE row is selected and redrawn here directly, and onNoneSelected
                        // does the rest; this path does not touch the SKU views or the
                        // accessibility order.
                        FoundationPanel2.this.colorAdapter.setSelectedPosition(event.getPosition());
                        FoundationPanel2.this.colorAdapter.notifyItemChanged(FoundationPanel2.this.colorAdapter.getSelectedPosition());
                        FoundationPanel2.this.onNoneSelected();
                        return true;
                    }
                });
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * Created with the panel and returned by getSkuEventListener; its only override sends the
     * Foundation feature-room page view.
     */
    SkuPanel.SkuEventListener skuListener = new ConsultationBasePanel.BaseSkuEventListener() {
        @Override
        public void sendFeatureRoomPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
        }
    };
}
