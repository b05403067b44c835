/*
 * Runs the hair dye step of the consultation camera: it fills a palette from the SKU unit's
 * palettes, wires taps on colour and none rows, and creates two seek bars whose progress becomes
 * the colour entry's intensity and shine. initPanel creates the bars first, then the palette, then
 * the SKU views. A colour tap moves the selection, updates the SKU item and palette, syncs the
 * bars from the SKU and then refreshes the SKU views. applyLiveEffect reads the selected colour
 * and both bar values, hands the effect setting to PanelDataCenter, waits for the job to finish
 * and returns the live filter or null. Hair mode on the live makeup controller is turned on after
 * the activity is created and off on destroy, outside lite mode.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveEffectParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModeUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.HairDyePanel;

import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Hair dye consultation panel. It shows only a palette, plus color intensity and shine seek bars
 * that feed the effect.
 */
public final class ConsultationHairDyePanel extends ConsultationBasePanel {

    /**
     * Inflates the hair dye layout without attaching it to the container; the view is kept in
     * rootView and also returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_hair_dye, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hair dye mode on the filter holder is switched here only when ModeUtils is not enabled.
        // onDestroy switches it back under the same condition.
        if (!ModeUtils.isLiteMode()) {
            cameraCtrl.getLiveMakeupCtrl().setHairMode(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the switch made in onActivityCreated.
        if (!ModeUtils.isLiteMode()) {
            cameraCtrl.getLiveMakeupCtrl().setHairMode(false);
        }
    }

    /**
     * Fixed to HAIR_DYE. This value keys the colour lookup, the job, the PanelDataCenter call and
     * the missing-data handling in applyLiveEffect.
     */
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected CLMakeupLiveFilter applyLiveEffect() {
        // Callers get either the filter after the job has finished or null; with no live filter,
        // or when canApplyEffect refuses, nothing is applied.
        CLMakeupLiveFilter clMakeupLiveFilter = cameraCtrl.getLiveMakeupCtrl().getFilter();
        if (clMakeupLiveFilter == null || !canApplyEffect()) {
            return null;
        }

        // New lists are made on each call, so no colour from an earlier application is carried
        // over.
        List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<>();
        LiveEffectParams.Builder effectParams = new LiveEffectParams.Builder();

        // The cast assumes the selected item is a ColorItem. Its guid is both the style name in
        // the colour data and the palette guid of the job.
        String styleName = ((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getGuid();
        YMKPrimitiveData.ColorEntry colorEntry = getColorEntry(skuUnit, getBeautyMode(), colorAdapter);
        if (colorEntry == null) {
            CameraBasePanel.onColorDataMissing(cameraCtrl, getBeautyMode());
            return null;
        }
        // The progress values are used as they are. Both bars start at 50 in initSeekBars.
        colorEntry.setIntensity(seekBarUnit.getProgress());
        colorEntry.setShineIntensity(shineSeekBarUnit.getProgress());
        colorEntries.add(colorEntry);
        // The color data pairs the one style name with the one color entry.
        effectParams.setColorData(LiveEffectParams.createColorData(Collections.singletonList(styleName), colorEntries));
        // The pattern guid is empty because this panel has no patterns. Shine is set on the colour
        // entry and again on the job, both from the same bar.
        ApplyEffectCtrl.EffectJobBuilder jobBuilder = cameraCtrl.getApplyEffectCtrl().newEffectJobBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid("")
                .setPaletteGuid(styleName)
                .setColors(colorEntries)
                .setShineIntensity(shineSeekBarUnit.getProgress())
                .setEffectSetting(effectParams.build());
        // build(0) is passed to PanelDataCenter, and build() is the job that is applied. Both
        // share the same settings.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectSetting(0));
        ApplyEffectCtrl.EffectJob job = jobBuilder.build();
        try {
            // Blocks until the effect is applied. Failure or interruption is logged and returns
            // null.
            cameraCtrl.getApplyEffectCtrl().applyEffect(job).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandFoundationPanel", "", e);
            return null;
        }
        return clMakeupLiveFilter;
    }

    @Override
    protected void resetViews() {
        // After the base reset, a new recycler reference and a new adapter replace the old ones.
        // They get items, listeners and a recycler binding only when initPalette runs.
        super.resetViews();
        initAdapter();
    }

    @Override
    protected void initPanel() {
        // The seek bars must exist before initPalette syncs them and before applyLiveEffect reads
        // their progress.
        initSeekBars();

        // initPalette creates a new adapter, so anything set on the previous colorAdapter is
        // dropped here.
        initPalette();
        initSkuViews();
        // NO_POSITION means no colour is selected. The current SKU item is then left unchanged,
        // and the SKU views are not refreshed here.
        if (colorAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION) {
            setCurrentSkuItem(((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getSkuItem());
            refreshSkuViews();
        }
    }

    @Override
    protected ColorItemAdapter<?, ?> getPaletteAdapter() {
        // Returns the field as it is now. resetViews and initPalette replace it, so an earlier
        // result may no longer be the adapter on screen.
        return colorAdapter;
    }

    @Override
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        // Each call creates a new hair palette adapter. initAdapter stores it in colorAdapter.
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    SkuUnit2.Builder createSkuUnitBuilder() {
        // Restricts the SKU unit to the hair dye supported mode.
        return super.createSkuUnitBuilder().setSupportedMode(SupportedMode.HAIR_DYE);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getColorSlot() {
        // Supplies the hair dye colour slot to the base class through this override.
        return DataEditCenterProvider.getHairDye();
    }

    /**
     * Set by initAdapter, together with colorAdapter.
     */
    private RecyclerView colorRecyclerView;
    protected ColorItemAdapter<?, ?> colorAdapter;
    /**
     * Colour intensity bar. It is null until initSeekBars runs, which setSeekBarsVisibility checks
     * for.
     */
    private SeekBarUnit seekBarUnit;
    /**
     * Shine bar. Its progress feeds both the colour entry and the job in applyLiveEffect.
     */
    private SeekBarUnit shineSeekBarUnit;

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    protected void onColorSelected(final int i) {
        // The selection is moved first, because the SKU item and the palette below are read back
        // from the adapter's selected item.
        colorAdapter.setSelectedPosition(i);
        RecyclerViewUtils.scrollToItemWithRetry(colorRecyclerView, i);

        ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem();
        setCurrentSkuItem(colorItem.getSkuItem());
        // Set before updateSeekBars, which receives skuUnit together with both bars.
        skuUnit.setPalette(((ColorItemAdapter.ColorItem) colorAdapter.getSelectedItem()).getSkuItem());
        // refreshSkuViews runs only once the seek bar update completes. An error goes to the
        // shared error consumer, and the refresh is skipped.
        HairDyePanel.updateSeekBars(skuUnit, seekBarUnit, shineSeekBarUnit).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                ConsultationHairDyePanel.this.refreshSkuViews();
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }

    @Override
    protected void onNoneSelected() {
        super.onNoneSelected();
        // INVISIBLE hides the bars but keeps their layout space.
        setSeekBarsVisibility(View.INVISIBLE);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * No feature room page view is sent for this panel.
     */
    SkuPanel.SkuEventListener skuListener = new ConsultationBasePanel.BaseSkuEventListener() {
        @Override
        public void sendFeatureRoomPageView() {
        }
    };

    /**
     * This panel is palette only, so no pattern adapter or pattern list exists, and the three
     * pattern hooks return null.
     */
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

    /**
     * Level changes are ignored. Strength comes from the two seek bars instead.
     */
    @Override
    protected void onLevelChanged(int level) {
    }

    private void initAdapter() {
        // Each call reads the colour recycler view again and creates a new adapter that has no
        // items, listeners or binding yet.
        colorRecyclerView = getColorRecyclerView();
        colorAdapter = createPaletteAdapter();
    }

    private void initPalette() {
        initAdapter();
        // The adapter is bound through a new SkuUnit built on the same SKU panel. It is then
        // filled with skuUnit's palettes and attached to the recycler view.
        new SkuUnit(skuUnit.getSkuPanel()).bindItem(colorAdapter);
        colorAdapter.setItems(skuUnit.getPalettes());
        colorRecyclerView.setAdapter(colorAdapter);
        initPaletteListeners();
        // Syncs the seek bars with the SKU once at setup. Completion is ignored, and only errors
        // are reported.
        HairDyePanel.updateSeekBars(skuUnit, seekBarUnit, shineSeekBarUnit).subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
    }

    private void initPaletteListeners() {
        // Listeners are keyed by view type ordinal, so COLOR and NONE rows get separate handlers.
        // Both handlers log the tryout start and return true.
        colorAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new RecyclerAdapter.TriggerListener() {
                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                        LiveBaseFragment.logTryoutStart();
                        ConsultationHairDyePanel.this.onColorSelected(event.getPosition());
                        return true;
                    }
                });
        colorAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                new RecyclerAdapter.TriggerListener() {
                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                        LiveBaseFragment.logTryoutStart();
                        // Only the selection moves to the NONE row. The applied selection stays
                        // unchanged.
                        ConsultationHairDyePanel.this.colorAdapter.setSelectedPosition(event.getPosition());
                        ConsultationHairDyePanel.this.onNoneSelected();
                        return true;
                    }
                });
    }

    private void initSeekBars() {
        // Both bars reapply the effect only on user changes, so setProgress calls below do not
        // trigger it. An analytics event is sent for each change except the stop-tracking one.
        seekBarUnit = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean stopTracking) {
                if (fromUser) {
                    ConsultationHairDyePanel.this.applyLiveEffect();
                    if (!stopTracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };

        // Until the user moves a bar or updateSeekBars changes it, applyLiveEffect uses this
        // starting value of 50.
        seekBarUnit.setProgress(50);
        seekBarUnit.setTitleText(R.string.beautifier_color);

        shineSeekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean stopTracking) {
                if (fromUser) {
                    ConsultationHairDyePanel.this.applyLiveEffect();
                    if (!stopTracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };

        shineSeekBarUnit.setProgress(50);
        shineSeekBarUnit.setTitleText(R.string.beautifier_hair_dye_shine);
        // Must run after both bars are created, because skuUnit receives both of them.
        skuUnit.setSeekBarUnits(seekBarUnit, shineSeekBarUnit);
    }

    private void setSeekBarsVisibility(int visibility) {
        // Does nothing until initSeekBars has created both bars.
        if (seekBarUnit == null || shineSeekBarUnit == null) {
            return;
        }
        seekBarUnit.setVisibility(visibility);
        shineSeekBarUnit.setVisibility(visibility);
    }
}
