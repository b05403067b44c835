/*
 * Live panel for mascara that shows only a palette list and has no pattern sub menu. setupPanel
 * fills the list, wires its triggers, applies the selected palette and runs the filter task, and a
 * color tap stores the palette in skuUnit, applies it again and reruns the filter.
 * createLiveFilter then builds an effect job from the current pattern and the first resolved color
 * entry and blocks until the job finishes. The pattern hooks return null or do nothing, and
 * skuListener is handed out as the panel's SkuEventListener.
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
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Handle mascara panel on Live Makeup
 */
public final class MascaraPanel extends LivePanelBase {
    private MultiBrandPaletteAdapter.LivePaletteAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Returned by getSkuPanelMode and bound to this panel instance.
     */
    SkuPanel.SkuEventListener skuListener = new MascaraPanelListener(this);

    @Override
    protected void onPanelCreated() {
        super.onPanelCreated();

        initViews();
    }


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns the live filter only after the effect job has finished. It returns null when
        // there is no filter, no selectable pattern or no color entry, or when the job fails.
        CLMakeupLiveFilter filter = applyEffectCtrl.getLiveCtrl().getLiveFilter();
        if (filter != null && isPatternSelectable()) {
            final String categoryGuid = getItemSubType().getName();
            final SkuUnit2.Pattern2 pattern = skuUnit.getPattern();
            YMKPrimitiveData.ColorEntry colorEntry = resolveFirstItem(skuUnit, getBeautyMode(), adapter);
            // Without a color entry the effect for the beauty mode is applied through
            // CameraBasePanel and no filter is returned.
            if (colorEntry == null) {
                CameraBasePanel.applyEffect(camera, getBeautyMode());
                return null;
            }
            // One job is built with the pattern id, the item subtype name as category and the
            // single color entry, and its first effect setting goes to PanelDataCenter before the
            // build.
            ApplyEffectCtrl.EffectJobBuilder jobBuilder = applyEffectCtrl.createJobBuilder(getBeautyMode()).setPatternGuid(pattern.getId()).setCategoryGuid(categoryGuid).setColorEntries(Collections.singletonList(colorEntry));
            PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectSetting(0));
            final ApplyEffectCtrl.EffectJob job = jobBuilder.build();
            try {
                // Blocks the calling thread until the submitted job completes.
                applyEffectCtrl.submit(job).get();
            }  catch (InterruptedException | ExecutionException ex) {
                // An interruption or a failed job is logged and leads to a null filter.
                Log.e("MultiBrandMascaraPanel", "", ex);
                return null;
            }

            return filter;
        } else {
            return null;
        }
    }

    @Override
    protected void setupPanel() {
        // setupListeners creates and fills a new adapter before the selected palette is read, and
        // the next line expects that adapter to report a selected item.
        setupListeners();
        hideTopBarOverlays(getActivity());
        // In Mascara, user select a color, not a pattern.
        applyPaletteSelection(adapter.getSelectedItem().getPalette());
        runFilterTask();
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    @Override
    protected void onPaletteItemSelected(int position) {
        // Select color
        adapter.setSelectedPosition(position);
        adapter.notifyItemChanged(position);
        RecyclerViewUtils.scrollToItemWithRetry(recyclerView, position);

        // Unlike the base panel there is no pattern reload here: the palette is stored and marked
        // in skuUnit, applied, and the filter runs right away.
        skuUnit.setPalette(adapter.getSelectedItem().getPalette());
        skuUnit.markApplied();
        applyPaletteSelection(adapter.getSelectedItem().getPalette());
        layoutViews(getActivity());
        runFilterTask();
    }

    private void setupListeners() {
        // initViews runs again, so the adapter is a new instance; it is bound to a fresh SkuUnit
        // over the current SkuPanel and filled with skuUnit's palettes before it is attached.
        initViews();
        new SkuUnit(skuUnit.getSkuPanel()).bindItem(adapter);
        adapter.setItems(skuUnit.getPalettes());
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveBaseFragment.logTryoutStart();
                onPaletteItemSelected(event.getPosition());
                return true;
            }
        });

        // The NONE item selects itself and resets the panel; there is no pattern state to clear.
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveBaseFragment.logTryoutStart();
                adapter.setSelectedPosition(event.getPosition());
                adapter.notifyItemChanged(adapter.getSelectedPosition());
                resetPanel();
                return true;
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        recyclerView = findMainRecycler();
        // The cast holds because createAdapter returns a LivePaletteAdapter.
        adapter = (MultiBrandPaletteAdapter.LivePaletteAdapter) createAdapter();
    }

    @Override
    protected ColorItemAdapter<?, ?> getPaletteAdapter() {
        return adapter;
    }

    @Override
    protected ColorItemAdapter<?, ?> createAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getDataSource() {
        return DataEditCenterProvider.getEyeLashes();
    }

    /**
     * The panel has no pattern list: the pattern adapter, the sub menu recycler and any created
     * pattern adapter are null, and selecting a pattern does nothing.
     */
    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected void onPatternItemSelected(int index) {

    }

    @Override
    protected RecyclerView getSubMenuRecyclerView() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView view) {
        return null;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    public void layoutViews(Activity activity) {
        // Runs only when ActivityGuard passes. The order is top bar, preview text, watermark,
        // brand name or back button, and separately main menu, category container, media buttons,
        // mode container, with the pattern button placed before the sub menu recycler id.
        if (ActivityGuard.of(activity).pass()) {
            View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View consultationModePreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View liveMakeUpMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View liveCameraCategoryContainer = activity.findViewById((R.id.liveCameraCategoryContainer));
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View liveCamShowPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);

            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(consultationModePreviewText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWatermarkContainer, shouldShowBrand() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(liveMakeUpMainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
            AccessibilityUtils.setTraversalBefore(liveCamShowPatternButton, R.id.livePanelSubMenuRecyclerView);
        }

    }

    boolean shouldShowBrand() {
        // Same rule as the base panel: it needs a selection, a non-empty vendor other than "Noft"
        // and a non-empty color name, and a null adapter counts as no selection.
        int selectedPosition = adapter != null ? adapter.getSelectedPosition() : RecyclerAdapter.NO_POSITION;
        if(selectedPosition != RecyclerAdapter.NO_POSITION) {
            final String lookName = skuUnit.getSku().getVendor();
            final String colorName = adapter.getSelectedItem().getPalette().getName();
            return (!"Noft".equals(lookName) && !TextUtils.isEmpty(lookName) && !TextUtils.isEmpty(colorName));
        } else {
            return false;
        }
    }

    @Override
    protected boolean hasSubMenu() {
        return true;
    }
}
