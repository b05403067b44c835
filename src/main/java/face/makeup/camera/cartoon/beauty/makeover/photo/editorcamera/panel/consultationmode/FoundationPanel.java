/*
 * Foundation panel, working in skin-toner mode, with a single palette list in the main menu
 * recycler and no pattern list. Each setSkuApplied call rebuilds the list in findMainMenuRecycler:
 * it creates a fresh adapter, binds it to the SKU unit, loads all palettes, attaches it to the
 * recycler and registers the color and none tap listeners. A color tap selects a palette and runs
 * the filter task. hideCloseButton submits a job with an empty pattern id and the single resolved
 * color, then blocks until it completes. The fields and helpers are protected and the class is not
 * final, so subclasses can change this wiring.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class FoundationPanel extends OneBrandBasePanel {

    /**
     * Main menu recycler, set by loadSkuFromIntent.
     */
    protected RecyclerView recyclerView;
    /**
     * Replaced by a new adapter each time loadSkuFromIntent runs.
     */
    protected ColorItemAdapter<?, ?> adapter;

    @Override
    public BeautyMode getBeautyMode(){
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        // Runs after the base setup, so the recycler lookup happens once the base menu is set up.
        init();
    }

    protected void init() {
        loadSkuFromIntent();
    }

    @Override
    protected CLMakeupLiveFilter hideCloseButton() {

        final CLMakeupLiveFilter filter = applyEffectCtrl.getLiveCtrl().getFilter();

        // If effect filter is available and sku is applied
        if (filter != null && hasValidSelection()) {
            // The palette id comes from the selected item, not the current item.
            String paletteId = ((ColorItem) adapter.getSelectedItem()).getPaletteGuid();

            // When no color entry resolves, a not-available message is shown and no job is
            // submitted.
            YMKPrimitiveData.ColorEntry colorEntry = resolveFirstItem(skuController, getBeautyMode(), adapter);
            if(colorEntry==null){
                CameraBasePanel.showNotAvailable(camera, getBeautyMode());
                return null;
            }

            // The pattern id is set to an empty string because this panel has no pattern list.
            ApplyEffectCtrl.EffectJobBuilder builder = applyEffectCtrl.newJobBuilder()
                    .setMode(getBeautyMode())
                    .setPatternId("")
                    .setPaletteId(paletteId)
                    .setColors(Collections.singletonList(colorEntry));
            PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.effectAt(0));

            ApplyEffectCtrl.EffectJob job = builder.build();

            try {
                // Blocks until the job completes; on interruption or failure the error is logged
                // and null is returned.
                applyEffectCtrl.submit(job).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandFoundationPanel", "", e);
                return null;
            }

            return filter;
        }

        return null;
    }


    @Override
    protected void setSkuApplied(boolean isApplied) {
        findMainMenuRecycler();
        updateMenuSelection();

        // With no selected row, nothing is reported or applied, even when isApplied is true.
        if (adapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION) {
            onSkuItemSelected(((ColorItem) adapter.getSelectedItem()).getPalette());

            if (isApplied) {
                runFilterTask();
            }
        }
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
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    /**
     * getSecondaryController returns a new adapter on each call, so both fields are replaced
     * together.
     */
    protected void loadSkuFromIntent() {
        recyclerView = getMainMenuRecycler();
        adapter = getSecondaryController();
    }

    /**
     * Items are set before the adapter goes to the recycler, and the trigger listeners are
     * attached afterwards through createFilterFuture.
     */
    protected void findMainMenuRecycler() {
        loadSkuFromIntent();
        new SkuUnit(skuController.getSkuPanel()).bindItem(adapter);
        adapter.setItems(skuController.getAllPalettes());

        recyclerView.setAdapter(adapter);
        createFilterFuture();
    }

    /**
     * Only registers the two tap listeners, one for color rows and one for the none row.
     */
    protected void createFilterFuture() {

        // view setup
        adapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveBaseFragment.logTryoutStart();
                setMenuIndex(event.getPosition());
                return true;
            }
        });

        // A tap on the none item selects that position first, then clears the SKU panel without
        // running the filter task.
        adapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveBaseFragment.logTryoutStart();
                adapter.selectPosition(event.getPosition());
                resetSkuPanel();
                return true;
            }
        });
    }

    @Override
    protected void setMenuIndex(int index) {
        // The selection and palette-change callbacks run before the palette reaches the SKU
        // controller, and onPaletteChanged gets the palette id rather than its guid. The filter
        // task runs last.
        adapter.selectPosition(index);
        RecyclerViewUtils.scrollToItemWithRetry(recyclerView, index);
        SkuUnit2.Palette palette = ((ColorItem) adapter.getSelectedItem()).getPalette();

        onSkuItemSelected(palette);
        onPaletteChanged(palette.getId());
        skuController.setPalette(palette);
        runFilterTask();
    }

    @Override
    protected void setPatternIndex(int index) { }

    @Override
    protected RecyclerView getMenuRecycler() {
        // Returns null because this panel has no separate menu recycler.
        return null;
    }

    @Override
    protected DataEditCenter.ColorSlotBase getEditCenter() {
        return DataEditCenterProvider.getSkinToner();
    }

    /**
     * Logs a feature page view for foundation when the SKU panel opens.
     */
    SkuPanel.SkuEventListener listener = new TryoutListener() {
        @Override
        public void onPanelOpen() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).log();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }

    @Override
    protected boolean isBrandHidden() {
        return true;
    }

}
