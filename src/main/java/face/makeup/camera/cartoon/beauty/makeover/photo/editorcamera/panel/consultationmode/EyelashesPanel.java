/*
 * Drives the eyelashes panel, whose only list is a palette list placed in the main menu recycler.
 * Color taps select and apply a palette, and a tap on the none item resets the SKU panel.
 * hideCloseButton builds a one-color effect job from the SKU controller's pattern and blocks until
 * it completes. Each setSkuApplied call reruns init, which creates a fresh adapter through
 * loadSkuFromIntent, binds it, fills it and reattaches the listeners and the recycler. The pattern
 * hooks return null and setPatternIndex does nothing, so pattern data comes only from the SKU
 * controller.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraPatternPalettePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class EyelashesPanel extends OneBrandBasePanel {

    /**
     * Main menu recycler, captured by loadSkuFromIntent.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced by a new adapter each time loadSkuFromIntent runs, so only init leaves it bound,
     * filled and attached.
     */
    private OneBrandLiveEyelashesPaletteAdapter adapter;

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.EYELASHES;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Flings are ignored when there is no adapter or no data, or while live makeup is busy.
        ColorItemAdapter<?, ?> menuAdapter = getPrimaryController();
        if (menuAdapter == null || menuAdapter.getDataCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }
        // The target index comes from the fling direction, the data count and the current selected
        // positions; the menu scrolls there and then applies that index.
        int destPosition = CameraPatternPalettePanel.getNextFlingIndex(direction, 1, menuAdapter.getDataCount(), menuAdapter.getSelectedPositions());
        RecyclerViewUtils.scrollToItem(getMainMenuRecycler(), destPosition);
        setMenuIndex(destPosition);
    }

    @Override
    protected void setPatternIndex(final int index) {
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {

        final CLMakeupLiveFilter filter = applyEffectCtrl.getLiveCtrl().getFilter();

        // If effect filter is available and sku is applied
        if (filter != null && hasValidSelection()) {

            // The palette id is read from the adapter's current item.
            ColorItem colorItem = adapter.getCurrentItem();

            String paletteId = colorItem.getPaletteGuid();
            // The pattern comes from the SKU controller, because this panel keeps no pattern
            // adapter.
            SkuUnit2.Pattern2 pattern = skuController.getPattern();

            // resolveFirstItem supplies the single color to apply; when it is null, a
            // not-available message is shown and no job is submitted.
            YMKPrimitiveData.ColorEntry colorEntry = resolveFirstItem(skuController, getBeautyMode(), adapter);
            if(colorEntry==null){
                CameraBasePanel.showNotAvailable(cameraCtrl, getBeautyMode());
                return null;
            }
            List<YMKPrimitiveData.ColorEntry> intensities = Collections.singletonList(colorEntry);

            ApplyEffectCtrl.EffectJobBuilder builder = applyEffectCtrl.newJobBuilder()
                    .setMode(getBeautyMode())
                    .setPatternId(pattern.getId())
                    .setPaletteId(paletteId)
                    .setColors(intensities);
            PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.effectAt(0));
            ApplyEffectCtrl.EffectJob job = builder.build();

            try {
                // Blocks until the job completes; on interruption or failure the error is logged
                // and null is returned.
                applyEffectCtrl.submit(job).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandEyelashesPanel", "", e);
                return null;
            }

            return filter;
        }

        return null;
    }

    @Override
    protected void setupMenuButtons() {
        // Base setup runs first, then the recycler and a fresh adapter are fetched; items and
        // listeners are attached later, in init.
        super.setupMenuButtons();

        loadSkuFromIntent();
    }

    /**
     * Order matters: a new adapter is created, bound to the SKU unit, filled with the controller's
     * palettes and given its listeners before the recycler receives it.
     */
    private void init() {

        loadSkuFromIntent();
        new SkuUnit(skuController.getSkuPanel()).bindItem(adapter);
        adapter.setItems(skuController.getPalettes());

        adapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorTriggerListener);
        adapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneTriggerListener);
        recyclerView.setAdapter(adapter);
    }


    private void loadSkuFromIntent() {
        recyclerView = getMainMenuRecycler();
        adapter = (OneBrandLiveEyelashesPaletteAdapter) getSecondaryController();

    }

    /**
     * A color tap logs a try-out start and routes the position through setMenuIndex.
     */
    private final RecyclerAdapter.TriggerListener colorTriggerListener = new RecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
            LiveBaseFragment.logTryoutStart();
            setMenuIndex(event.getPosition());
            return true;
        }
    };

    /**
     * A tap on the none item clears the SKU panel, then marks the tapped position as selected
     * without applying any palette.
     */
    private final RecyclerAdapter.TriggerListener noneTriggerListener = new RecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
            LiveBaseFragment.logTryoutStart();
            resetSkuPanel();
            adapter.setSelectedPosition(event.getPosition());
            return true;
        }
    };

    @Override
    public BeautyMode getBeautyMode(){
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected void setMenuIndex(int index) {
        // The row is selected and scrolled to, and its palette is stored in the SKU controller and
        // marked applied before the selection and palette-change callbacks run, so those callbacks
        // see the new palette. The filter task runs last.
        adapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItemWithRetry(recyclerView, index);
        SkuUnit2.Palette palette = adapter.getCurrentItem().getPalette();

        skuController.setPalette(palette);
        skuController.markApplied();

        onSkuItemSelected(palette);
        onPaletteChanged(palette.getPaletteGuid());

        runFilterTask();
    }

    @Override
    protected ColorItemAdapter<?, ?> getPrimaryController() {
        return adapter;
    }


    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView patternRecycler) {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected ColorItemAdapter<?, ?> getSecondaryController() {
        return new OneBrandLiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getEyeLashes();
    }

    @Override
    protected boolean isBrandHidden() {
        return false;
    }

    @Override
    protected void setSkuApplied(boolean isApplied) {
        // Each call rebuilds the adapter through init, so updateMenuSelection restores the
        // selection on the new adapter before the current palette is reported.
        init();
        updateMenuSelection();

        if (adapter != null) {
            onSkuItemSelected(adapter.getCurrentItem().getPalette());
        }

        // The filter task runs only when the SKU is applied; otherwise only the selection is
        // restored.
        if (isApplied) {
            runFilterTask();
        }
    }

    @Override
    protected RecyclerView getMenuRecycler() {
        // Returns null because this panel has no separate menu recycler; its list lives in the
        // main menu recycler.
        return null;
    }

    /**
     * Logs a feature page view for fake eyelashes when the SKU panel opens.
     */
    SkuPanel.SkuEventListener listener = new TryoutListener() {
        @Override
        public void onPanelOpen() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes).log();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }
}
