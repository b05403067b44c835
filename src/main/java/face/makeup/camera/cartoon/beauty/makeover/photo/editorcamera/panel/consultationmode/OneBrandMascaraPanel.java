/*
 * Drives the mascara consultation panel, which offers a row of palettes and no pattern row.
 * setupPalette loads skuController's palettes into a fresh palette adapter and wires its taps. A
 * color tap goes through setMenuIndex, which records the palette in skuController, marks it
 * applied and reruns the filter, while the none item resets the SKU panel. hideCloseButton builds
 * a single-color job from the selected palette and the pattern held by skuController, then waits
 * for the job to finish. recyclerView and paletteAdapter are shared fields set by initViews, so
 * initViews must run before the other methods use them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * *1 brand, with individual colors *
 */

public final class OneBrandMascaraPanel extends OneBrandBasePanel {

    private RecyclerView recyclerView;
    private OneBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;

    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        initViews();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {
        final CLMakeupLiveFilter filter = cameraCtrl.getApplyEffectCtrl().liveMakeupCtrl().getMakeupFilter();
        if (filter == null || !hasValidSelection()) {
            return null;
        }

        // The pattern comes from skuController, because this panel has no pattern adapter.
        final String colorId = paletteAdapter.getSelectedItem().getId();
        final SkuUnit2.Pattern2 pattern = skuController.getPattern();
        final YMKPrimitiveData.ColorEntry colorEntry = resolveFirstItem(skuController, getBeautyMode(), paletteAdapter);

        // Only the first resolved color entry is used, wrapped below as a one-element list; null
        // means the effect is missing, so handleMissingEffect runs and no job is submitted.
        if (colorEntry == null) {
            CameraBasePanel.handleMissingEffect(cameraCtrl, getBeautyMode());
            return null;
        }

        final ApplyEffectCtrl.ColorJobBuilder effectJobBuilder = cameraCtrl.getApplyEffectCtrl().newColorJobBuilder().withBeautyMode(getBeautyMode())
                .withPatternId(pattern.getId())
                .withColorPatternId(colorId)
                .withColors(Collections.singletonList(colorEntry));
        // Unlike the lipstick panel, no effect setting is added; updateApplySetting receives the
        // index-0 builder before buildJob.
        PanelDataCenter.updateApplySetting(getBeautyMode(), effectJobBuilder.withIndex(0));
        final ApplyEffectCtrl.ColorJob effectJob = effectJobBuilder.buildJob();

        try {
            // Blocks until the job completes; an interrupt or a job failure is logged and returns
            // null.
            cameraCtrl.getApplyEffectCtrl().submitJob(effectJob).get();
        } catch (InterruptedException | ExecutionException e1) {
            Log.e("OneBrandMascaraPanel", "", e1);
            return null;
        }

        return filter;
    }

    @Override
    protected void setSkuApplied(final boolean highlight) {
        // The palette row is rebuilt first, so the selected item read below belongs to the new
        // adapter; the filter reruns only when highlight is true.
        setupPalette();
        updateMenuSelection();
        onSkuItemSelected(paletteAdapter.getSelectedItem().getPalette());
        if (highlight) {
            runFilterTask();
        }
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    private void setupPalette() {
        // initViews replaces paletteAdapter with a new instance, so the items and listeners set
        // below go onto that fresh adapter and any earlier selection is dropped.
        initViews();
        new SkuUnit(skuController.getSkuPanel()).bindItem(paletteAdapter);
        paletteAdapter.setItems(skuController.getPalettes());
        // Listeners are keyed by view-type ordinal: COLOR items route through setMenuIndex, while
        // NONE items only select the position and reset the SKU panel, without running the filter
        // here.
        paletteAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                OneBrandMascaraPanel.this.setMenuIndex(triggerEvent.getPosition());
                return true;
            }
        });

        paletteAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                paletteAdapter.select(triggerEvent.getPosition());
                resetSkuPanel();
                return true;
            }
        });
        recyclerView.setAdapter(paletteAdapter);
    }

    @Override
    protected void setMenuIndex(int position) {
        paletteAdapter.select(position);
        RecyclerViewUtils.scrollToItem(recyclerView, position);
        final SkuUnit2.Palette palt = paletteAdapter.getSelectedItem().getPalette();
        skuController.setPalette(palt);
        // The chosen palette is stored and marked applied in skuController before listeners are
        // notified and the filter reruns, so those later steps see the new palette.
        skuController.markApplied();
        onSkuItemSelected(palt);
        // setPatternIndex is empty in this class, so this call does nothing here.
        setPatternIndex(getPatternIndex());
        runFilterTask();
    }

    private void initViews() {
        recyclerView = getMainMenuRecycler();
        // The cast holds because getSecondaryController below always returns a LivePaletteAdapter.
        paletteAdapter = (OneBrandPaletteAdapter.LivePaletteAdapter) getSecondaryController();
    }

    @Override
    protected void setPatternIndex(int position) {
    }

    @Override
    protected ColorItemAdapter<?, ?> getPrimaryController() {
        return paletteAdapter;
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        // Each call builds a new adapter in MASCARA feature mode.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    /** As on the eyelashes panel: false, so setupMenuButtons keeps the brand row. */
    @Override
    protected boolean isBrandHidden() {
        return false;
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getEyeLashes();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Reports an eyelashes page view on try-out, and getSkuPanelMode returns this same instance on
     * every call.
     */
    SkuPanel.SkuEventListener skuListener = new TryoutListener() {
        @Override
        public void onTryout() {
            LiveCamFeatureRoomPageView liveCamFeatureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes);
            liveCamFeatureRoomPageView.send();
        }
    };

    protected boolean isPaletteOnly() {
        return true;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView) {
        // This panel has no pattern row or separate menu recycler, so these methods return null;
        // hideCloseButton takes the pattern only from skuController.
        return null;
    }

    @Override
    protected RecyclerView getMenuRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }
}
