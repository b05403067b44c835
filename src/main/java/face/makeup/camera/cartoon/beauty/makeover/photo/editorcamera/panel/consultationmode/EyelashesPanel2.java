/*
 * Runs the live-camera eyelash panel on a single palette list with no pattern list. The pattern
 * always comes from the SKU unit, and the selected palette color is applied as a one-color eyelash
 * effect. Each refresh builds a fresh adapter, fills it from the SKU unit's palettes, wires a
 * color listener and a none listener, and attaches it to the main recycler. Selecting a color by
 * tap or fling updates the adapter, the SKU unit, the palette selection and the accessibility
 * order, then reapplies the effect. Choosing none clears the eyelash effect instead.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.FlingIndexHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class EyelashesPanel2 extends CameraPatternPalettePanel {
    /**
     * Set by initViews from the main recycler, and null until initViews has run.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced with a new instance on every initViews call, so any held reference to an older
     * adapter no longer matches the panel after a reset or refresh.
     */
    private LiveEyelashesPaletteAdapter paletteAdapter;
    /**
     * Color items go through onItemSelected, which also updates the SKU unit and reapplies the
     * effect.
     */
    private final RecyclerAdapter.TriggerListener colorListener = new RecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
            LiveBaseFragment.logTryoutStart();
            EyelashesPanel2.this.onItemSelected(event.getPosition());
            return true;
        }
    };
    /**
     * The none item only moves the highlighted selection and clears the eyelash effect; the SKU
     * unit's palette is left as it was.
     */
    private final RecyclerAdapter.TriggerListener noneListener = new RecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
            LiveBaseFragment.logTryoutStart();
            EyelashesPanel2.this.paletteAdapter.setSelectedPosition(event.getPosition());
            EyelashesPanel2.this.paletteAdapter.notifyItemChanged(EyelashesPanel2.this.paletteAdapter.getSelectedPosition());
            CameraBasePanel.clearEffect(camera, getBeautyMode());
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return rootView = inflater.inflate(R.layout.panel_live_cam_base_eyelashes, container, false);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        // The filter in place before this apply is returned on success; null means no apply
        // happened.
        CLMakeupLiveFilter backup = applyEffectCtrl.getLiveCtrl().getLiveFilter();
        if (backup == null || !isPatternSelectable()) {
            return null;
        }

        String colorId = this.paletteAdapter.getSelectedItem().getId();
        // The pattern comes from the SKU unit, because this panel has no pattern adapter.
        SkuUnit2.Pattern2 patternItem = this.skuUnit.getPattern();
        YMKPrimitiveData.ColorEntry colorEntry = getSelectedColor(skuUnit, getBeautyMode(), this.paletteAdapter);
        // When no color entry resolves for the current selection, the effect is cleared and null
        // is returned without building a job.
        if (colorEntry == null) {
            CameraBasePanel.clearEffect(camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectJobBuilder builder = camera
                .getApplyEffectCtrl()
                .newJob(getBeautyMode())
                .setPattern(patternItem.getId())
                .setPalette(colorId)
                .setColors(Collections.singletonList(colorEntry));

        // Pattern data is filled into the first effect parameter before the job is built.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffectParam(0));

        ApplyEffectCtrl.EffectJob effectJob = builder.build();
        try {
            // Waits for the apply to finish. An interrupt or a job failure is logged and reported
            // as null.
            applyEffectCtrl.applyEffect(effectJob).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelashesPanel", "", e);
            return null;
        }

        return backup;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Only the recycler and adapter references are recreated here. The new adapter is not
        // filled or attached until initAdapter runs.
        this.initViews();
    }

    @Override
    protected void refreshPanel() {
        // A new adapter is built, filled and attached on every refresh, before the views, palette
        // selection and effect are updated.
        this.initAdapter();
        updateViews();
        if (this.paletteAdapter != null) {
            this.applyPaletteSelection(this.paletteAdapter.getSelectedItem().getSkuItem());
        }

        // The effect is reapplied last, after the palette selection has been pushed.
        this.applyCurrentEffect();
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.EYELASHES;
    }

    private void initAdapter() {
        this.initViews();
        (new SkuUnit(this.skuUnit.getSkuPanel())).bindItem(this.paletteAdapter);
        this.paletteAdapter.setItems(this.skuUnit.getPalettes());
        // Only the COLOR and NONE view types get listeners; other view types trigger nothing here.
        this.paletteAdapter.setTriggerListener(LiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), this.colorListener);
        this.paletteAdapter.setTriggerListener(LiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), this.noneListener);
        this.recyclerView.setAdapter(this.paletteAdapter);
    }

    private void initViews() {
        this.recyclerView = this.findMainRecycler();
        this.paletteAdapter = (LiveEyelashesPaletteAdapter) this.createAdapter();
    }

    @Override
    protected void onItemSelected(int index) {
        this.paletteAdapter.setSelectedPosition(index);
        this.paletteAdapter.notifyItemChanged(index);
        // The retrying scroll covers the case where the recycler is not ready to scroll yet.
        RecyclerViewUtils.scrollToItemWithRetry(this.recyclerView, index);
        // The SKU unit and the adapter selection are both updated before applyCurrentEffect;
        // hideCloseButton reads the pattern and color from them.
        this.skuUnit.setPalette(this.paletteAdapter.getSelectedItem().getSkuItem());
        this.skuUnit.markApplied();
        this.applyPaletteSelection(this.paletteAdapter.getSelectedItem().getSkuItem());
        // Rebuilds the accessibility traversal order for the new selection, since hasBrandName
        // depends on it.
        this.hideNonEssentialViews(this.getActivity());
        this.applyCurrentEffect();
    }

    @Override
    protected void onIndexChanged(int index) {
    }

    @Override
    protected RecyclerView getSubMenuRecycler() {
        // This panel has no sub menu or pattern list, so the pattern hooks here and below return
        // null.
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected ColorItemAdapter<?, ?> getAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView patternList) {
        return null;
    }

    @Override
    protected ColorItemAdapter<?, ?> createAdapter() {
        return new LiveEyelashesPaletteAdapter(this.getActivity());
    }

    @Override
    protected boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        ColorItemAdapter<?, ?> adapter = this.getAdapter();
        // Flings are ignored when there is no adapter, when the adapter has no data, or while the
        // live makeup control is busy.
        if (adapter != null && adapter.getDataCount() != 0 && !LiveMakeupCtrl.isBusy()) {
            // FlingIndexHelper picks the next index from the direction, the data count and the
            // current selection. The result is scrolled to and then selected as if tapped.
            int nextPosition = FlingIndexHelper.getNextFlingIndex(direction, 1, adapter.getDataCount(), adapter.getSelectedPosition());
            RecyclerViewUtils.scrollToItem(this.recyclerView, nextPosition);
            this.onItemSelected(nextPosition);
        }
    }

    @Override
    protected DataEditCenter.ColorSlotBase createEditCenter() {
        return DataEditCenterProvider.getEyeLashes();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Retry sends a feature room page view for fake eyelashes.
     */
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes).send();
        }
    };

    @Override
    public void hideNonEssentialViews(Activity activity) {
        // Runs only when the activity passes ActivityGuard. The views are only looked up, not
        // hidden; each call sets which view accessibility services visit before another.
        if (ActivityGuard.of(activity).pass()) {
            View topBarContainerView = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWatermarkPanelView = activity.findViewById(R.id.brand_watermark_container);
            View previewTextView = activity.findViewById(R.id.consultation_mode_preview_text);
            View mainMenuView = activity.findViewById(R.id.live_makeup_main_menu);
            View cameraCategoryContainerView = activity.findViewById(R.id.liveCameraCategoryContainer);
            View mediaButtonContainerView = activity.findViewById(R.id.cameraMediaButtonContainer);
            View showPatternButtonView = activity.findViewById(R.id.liveCamShowPatternButton);

            // First chain: top bar, then preview text, then watermark, then the brand name when
            // hasBrandName is true or the back button otherwise. The main menu, category, media
            // button and mode containers form a second chain.
            AccessibilityUtils.setTraversalBefore(topBarContainerView, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewTextView, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWatermarkPanelView, hasBrandName()
                    ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(mainMenuView, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(cameraCategoryContainerView, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(mediaButtonContainerView, R.id.cameraModeContainer);
            // The show-pattern button is visited before the sub menu recycler.
            AccessibilityUtils.setTraversalBefore(showPatternButtonView, R.id.livePanelSubMenuRecyclerView);
        }
    }

    boolean hasBrandName() {
        // No adapter or no selection means there is no brand name.
        int selectedPosition = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : RecyclerAdapter.NO_POSITION;
        if (selectedPosition == RecyclerAdapter.NO_POSITION) {
            return false;
        }
        String currentBrand = skuUnit.getSku().getVendor();
        String sku = paletteAdapter.getSelectedItem().getSkuItem().getSku().getVendor();
        // True only when the current SKU's vendor is non-empty and not "Perfect", and the selected
        // item's SKU also has a vendor. A vendor of "Perfect" yields false, so the watermark leads
        // to the back button.
        return !"Perfect".equals(currentBrand) && !TextUtils.isEmpty(currentBrand) && !TextUtils.isEmpty(sku);
    }
}
