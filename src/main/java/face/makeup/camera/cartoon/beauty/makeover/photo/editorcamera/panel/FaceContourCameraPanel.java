/*
 * Drives the live-camera face contour panel. It turns the selected palette and pattern into a
 * MakeupSpec with highlight and contour color targets, saves the spec, submits it as a camera
 * effect job, and keeps two seek bars and a color picker in step with it. Adapter clicks and init
 * feed applyCurrentEffect, which builds the spec through buildFaceContourSpec and, once the job
 * succeeds, refreshes the picker with colors read back through getMatchingColors. The seek bars
 * rewrite intensities in the spec stored in MakeupSpecManager and resubmit it. The picker callback
 * records original colors in ColorPickerStore, previews and applies picked colors, and restores
 * the record on reset; the seriesChanged and noMatchingSku flags steer the palette and pattern
 * index lookups until updateUiAfterSku clears them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.d.FileDownloadCallback;
import com.pf.common.d.FutureHelper;
import com.pf.common.f.ViewHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpec;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.EventHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMK1To1TryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuMetadataProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour.FaceContourPanel;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Face contour panel for the live camera; the MakeupSpec stored under FACE_CONTOUR in
 * MakeupSpecManager is the shared state that most methods here read and replace.
 */
public class FaceContourCameraPanel
        extends CameraPatternPalettePanel
{
    /**
     * Handed out by getSkuListener; it only adds feature-room logging on top of the base listener
     * it extends.
     */
    SkuPanel.SkuEventListener skuListener = new FaceContourSkuListener(this);

    /**
     * Created in onActivityCreated, after the seek bars, so it stays null until then.
     */
    private ColorPickerUnit colorPickerUnit;

    /**
     * Set by the series listener when a series change arrives with onCreate true. While set,
     * indexOfPalette and indexOfPattern ignore the stored spec; updateUiAfterSku clears it.
     */
    private boolean seriesChanged;
    /**
     * Set by indexOfPalette when the stored spec cannot be matched to the sku unit's palette. It
     * forces both index lookups to -1 and blocks exclusive state until updateUiAfterSku clears it.
     */
    private boolean noMatchingSku;

    /**
     * Both bars are created in onActivityCreated and shared with the color picker and the sku
     * unit.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    /**
     * Reads the two adapter selections, builds a spec from the selected palette's colors
     * partitioned by pattern intensities, saves it, and submits it as an effect job. The returned
     * future is the camera's job future, or a cancelled future, or whatever clearEffect returns
     * when the spec has no targets.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyCurrentEffect()
    {
        final int selectedPaletteIndex = this.paletteAdapter.getSelectedPosition();
        final int selectedPatternIndex = this.getPatternAdapter().getSelectedPosition();
        // With neither a palette nor a pattern selected there is nothing to apply, so no spec is
        // built or saved.
        if (selectedPaletteIndex == -1 && selectedPatternIndex == -1) {
            return Futures.immediateCancelledFuture();
        }
        // When only one of the two is selected, the ids stay empty and partitions stays empty.
        // buildFaceContourSpec then sets the target for the current subtype to null without
        // reading partitions.
        String paletteId = "", patternId = "";
        List<List<YMKPrimitiveData.ColorEntry>> partitions = new ArrayList<>();
        List<Integer> selectedIndexList = Collections.emptyList();
        if (selectedPaletteIndex != -1 && selectedPatternIndex != -1) {
            paletteId = this.paletteAdapter.getSelectedItem().getId();
            patternId = this.getPatternAdapter().getSelectedItem().getId();
            List<YMKPrimitiveData.ColorEntry> palette = this.paletteAdapter.getSelectedItem().getColors();
            SkuUnit2.Palette currentPalette = this.paletteAdapter.getSelectedItem().getPalette();
            selectedIndexList = currentPalette.getColorIndexList();
            // A palette without sub-palette indexes is split by the pattern's intensities for the
            // whole palette. Otherwise the intensities for the chosen sub-palette are fetched with
            // blockingGet, which holds this thread until they arrive.
            if (CollectionUtils.isEmpty(selectedIndexList)) {
                List patternPositions = PanelDataCenter.getIntensities(patternId, paletteId);
                partitions = FaceContourPanel.buildColorListsByValues(palette, patternPositions);
            } else {
                List patternPositions = (List) PanelDataCenter.getSubPaletteIntensities(patternId, paletteId, currentPalette.getColorIndices()).blockingGet();
                partitions = FaceContourPanel.buildColorListsWithIndex(palette, patternPositions, selectedIndexList);
            }
        }
        final MakeupSpec newSpec = buildFaceContourSpec(skuUnit, paletteId, patternId, partitions, selectedIndexList);

        final FaceContourCameraPanel self = this;
        // The seek bar update is posted to the UI thread because it sets progress on views.
        AppContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                self.updateSeekBarsFor(newSpec);
            }
        });
        // If both targets are null the effect is cleared instead, and the empty spec is neither
        // saved nor submitted.
        if (newSpec.getHighlight() == null && newSpec.getContour() == null) {
            return clearEffect();
        }
        ApplyEffectCtrl.EffectJobBuilder builder = this.camera.getCamera().newJobBuilder().setBeautyMode(getBeautyMode()).setSpec(newSpec);
        // The spec is saved before submitting so that getCurrentColors, run in the success
        // callback, reads the new spec.
        PanelDataCenter.saveMakeupSpec(getBeautyMode(), newSpec);
        ListenableFuture<ApplyEffectCtrl.EffectJob> result = this.camera.getCamera().submit(builder.build());

        // Once the job succeeds, the picker is refilled on the main thread with the colors that
        // match the current palette and pattern.
        FutureHelper.addCallback(result, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>()
        {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectJob job)
            {
                FaceContourCameraPanel.this.updateColorPicker(FaceContourCameraPanel.this.getCurrentColors());
            }
        }, CallingThread.MAIN);

        return result;
    }

    /**
     * Sets the seek bars from the given spec's targets using the sku unit's current subtype, then
     * re-marks the paired palette selection.
     */
    private void updateSeekBarsFor(MakeupSpec spec) {
        updateSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.currentSubType(skuUnit), spec.getHighlight(), spec.getContour());
        updateCountSelection();
    }

    /**
     * Rewrites one color intensity in each target of the stored FACE_CONTOUR spec and resubmits
     * it. A negative progress leaves that target's intensity alone; each seek bar passes -1 for
     * the other bar. The entry is changed in place inside the target's list before the list is set
     * back. With a contour color index of -1 and two colors, entry 1 is changed; with one color,
     * entry 0.
     */
    public static void applyFaceContourColors(int highlightProgress, int contourProgress, CameraPageView camera) {
        MakeupSpec srcSpec = (MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);
        MakeupSpec.ColorTarget highlightTarget = (srcSpec == null) ? null : srcSpec.getHighlight();
        MakeupSpec.ColorTarget contourTarget = (srcSpec == null) ? null : srcSpec.getContour();
        // A highlight target with no color index (-1) uses entry 0.
        if ((highlightTarget != null) && (highlightProgress >= 0)) {
            List<YMKPrimitiveData.ColorEntry> colors = highlightTarget.getColors();
            int index = 0;
            if (highlightTarget.getColorIndex() >= 0) {
                index = highlightTarget.getColorIndex();
            }
            YMKPrimitiveData.ColorEntry colorEntry = colors.get(index);
            colorEntry.setIntensity(highlightProgress);
            highlightTarget.setColors(colors);
        }
        if ((contourTarget != null) && (contourProgress >= 0)) {
            List<YMKPrimitiveData.ColorEntry> colors = contourTarget.getColors();
            int index = (contourTarget.getColorIndex() >= 0) ? contourTarget.getColorIndex() : ((colors.size() == 1) ? 0 : 1);
            YMKPrimitiveData.ColorEntry colorEntry = colors.get(index);
            colorEntry.setIntensity(contourProgress);
            contourTarget.setColors(colors);
        }
        // The spec intensity is carried over, or 50 when no spec is stored. Without a stored spec
        // both targets are null and an empty spec is still saved and submitted.
        MakeupSpec.MakeupSpecBuilder builder = new MakeupSpec.MakeupSpecBuilder().setHighlight(highlightTarget).setContour(contourTarget).setIntensity(srcSpec != null ? srcSpec.getIntensity() : 50);
        MakeupSpec newSpec = builder.build();
        ApplyEffectCtrl.EffectJobBuilder applyBuilder = camera.getCamera().newJobBuilder().setBeautyMode(BeautyMode.FACE_CONTOUR).setSpec(newSpec);
        PanelDataCenter.saveMakeupSpec(BeautyMode.FACE_CONTOUR, newSpec);
        camera.getCamera().submit(applyBuilder.build());
    }

    /**
     * Builds a FACE_CONTOUR spec that starts from the stored spec's targets and replaces only
     * those that the sku unit's subtype covers, so a CONTOUR change keeps the stored highlight.
     * For HIGHLIGHT_CONTOUR with selected indexes [2, 5], the highlight target gets primary 0 and
     * secondary 2 and the contour target gets primary 1 and secondary 5; without indexes they get
     * 0 and 1. A non-empty paletteId needs one partition, or two for HIGHLIGHT_CONTOUR.
     */
    public static MakeupSpec buildFaceContourSpec(SkuUnit2 skuUnit, String paletteId, String patternId, List<List<YMKPrimitiveData.ColorEntry>> partitions, List<Integer> selectedIndexList) {
        MakeupSpec srcSpec = (MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);
        MakeupSpec.ColorTarget highlightColorTarget = null;
        MakeupSpec.ColorTarget contouringColorTarget = null;
        if (srcSpec != null) {
            highlightColorTarget = srcSpec.getHighlight();
            contouringColorTarget = srcSpec.getContour();
        }
        ItemSubType itemSubType = FaceContourPanel.currentSubType(skuUnit);
        List<YMKPrimitiveData.ColorEntry> colors;
        // The alpha flag comes from the sku unit's current pattern attributes, so its data must be
        // PatternData.
        boolean enableAlpha = ((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData()).getAttributes().isAlphaEnabled();
        switch (itemSubType) {
            case HIGHLIGHT:
                // An empty palette id, as passed by applyCurrentEffect when only one adapter has a
                // selection, removes this target.
                if (TextUtils.isEmpty(paletteId)) {
                    highlightColorTarget = null;
                } else {
                    colors = partitions.get(0);
                    highlightColorTarget = new MakeupSpec.ColorTarget(patternId, paletteId, colors, itemSubType, 0, CollectionUtils.isEmpty(selectedIndexList) ? 0 : selectedIndexList.get(0), enableAlpha);
                }
                break;
            case CONTOUR:
                if (TextUtils.isEmpty(paletteId)) {
                    contouringColorTarget = null;
                } else {
                    colors = partitions.get(0);
                    contouringColorTarget = new MakeupSpec.ColorTarget(patternId, paletteId, colors, itemSubType, 0, CollectionUtils.isEmpty(selectedIndexList) ? 0 : selectedIndexList.get(0), enableAlpha);
                }
                break;
            case HIGHLIGHT_CONTOUR:
                if (TextUtils.isEmpty(paletteId)) {
                    highlightColorTarget = null;
                } else {
                    colors = partitions.get(0);
                    highlightColorTarget = new MakeupSpec.ColorTarget(patternId, paletteId, colors, itemSubType, 0, CollectionUtils.isEmpty(selectedIndexList) ? 0 : selectedIndexList.get(0), enableAlpha);
                }
                // Both targets test the same palette id, so they are either both rebuilt or both
                // removed.
                if (TextUtils.isEmpty(paletteId)) {
                    contouringColorTarget = null;
                } else {
                    colors = partitions.get(1);
                    contouringColorTarget = new MakeupSpec.ColorTarget(patternId, paletteId, colors, itemSubType, 1, CollectionUtils.isEmpty(selectedIndexList) ? 1 : selectedIndexList.get(1), enableAlpha);
                }
                break;
            // Any other subtype keeps both stored targets unchanged.
            default:
                break;
        }
        MakeupSpec.MakeupSpecBuilder builder = new MakeupSpec.MakeupSpecBuilder().setHighlight(highlightColorTarget).setContour(contouringColorTarget);
        // Intensity defaults to 50 when no spec is stored.
        builder.setIntensity(srcSpec != null ? srcSpec.getIntensity() : 50);
        return builder.build();
    }

    /**
     * Builds the highlight and contour seek bars. Only user drags resubmit the spec; progress set
     * through updateSeekBars reports fromUser false, so it does not trigger another apply.
     */
    private void createSeekBarUnits() {
        this.highlightSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    // -1 keeps the contour intensity as it is while the highlight intensity
                    // changes.
                    FaceContourCameraPanel.applyFaceContourColors(progress, -1, FaceContourCameraPanel.this.camera);
                }
            }
        };
        this.highlightSeekBar.setTitleText(R.string.beautifier_face_highlight);

        this.contourSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    // -1 keeps the highlight intensity as it is while the contour intensity
                    // changes.
                    FaceContourCameraPanel.applyFaceContourColors(-1, progress, FaceContourCameraPanel.this.camera);
                }
            }
        };
        this.contourSeekBar.setTitleText(R.string.beautifier_contour_face);
    }

    /**
     * The sku is compared by identity with perfectMetadata to choose the palette adapter variant.
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean universal) {
        if (this.skuUnit.getSku() == SkuManager3.perfectMetadata) {
            return new CameraPaletteAdapter.FaceContourPerfectPaletteAdapter(getActivity(), universal);
        }
        return new CameraPaletteAdapter.FaceContourSkuPaletteAdapter(getActivity(), universal);
    }

    /**
     * The data slot follows getItemSubType, which is CONTOUR in this class.
     */
    @Override
    DataEditCenter.ColorSlotBase getSkuDataEditor()
    {
        return DataEditCenterProvider.getFaceContour(getItemSubType());
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.FACE_CONTOUR;
    }

    /**
     * Fixed to CONTOUR here. The HIGHLIGHT checks in getMatchingColors, buildPickedSpec,
     * indexOfPalette and logTryoutEvent therefore take their contour path.
     */
    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean universal) {
        return new CameraPatternAdapter.LiveContourPatternAdapter(this, recyclerView, universal);
    }

    @Override
    boolean hasBackTarget() {
        return true;
    }

    /**
     * The video layout is used when the camera is ready, the camera layout otherwise.
     */
    @Override
    protected int getLayoutId() {
        return this.camera.isCameraReady() ? R.layout.panel_unit_live_2gridview_video_contour : R.layout.panel_unit_live_2gridview_camera_contour;
    }

    @Override
    protected float getPanelHeight() {
        // The height is the sum of three dimension resources plus 1.
        return ResourceUtils.sumDimensions(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t70dp}) + 1.0F;
    }

    boolean shouldSkipInit() {
        return true;
    }

    /**
     * Adds a series listener, the live-camera mode and the two subtypes to the base builder. In
     * the listener, seriesChanged must be set before updateUiAfterSku runs, because that call
     * clears it again.
     */
    @Override
    SkuUnit2.Builder createSkuUnitBuilder(SkuMetadataProvider skuMetadataProvider)
    {
        SkuUnit2.Builder builder = super.createSkuUnitBuilder(skuMetadataProvider);

        builder = builder.setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata selectedSeries, boolean onCreate) {
                if (onCreate) {
                    FaceContourCameraPanel.this.seriesChanged = true;
                }
                FaceContourCameraPanel.this.onSkuMetadataChanged(selectedSeries);
                FaceContourCameraPanel.this.setSkuUnit(skuUnit);
                // Exclusive state holds only when no look is applied and the stored spec matched
                // the sku.
                FaceContourCameraPanel.this.setExclusiveState((!MakeupSpecManager.getInstance().isLookApplied()) && (!FaceContourCameraPanel.this.noMatchingSku));
                FaceContourCameraPanel.this.updateUiAfterSku();
            }
        });
        builder = builder.setSupportedMode(SupportedMode.LIVE_CAMERA);
        // Only CONTOUR and HIGHLIGHT_CONTOUR items are offered, so FaceContourPanel.currentSubType
        // can yield HIGHLIGHT only if the sku unit reports it itself.
        builder = builder.setSubTypes(new ItemSubType[] { ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR });
        return builder;
    }

    /**
     * The seek bars are created before the color picker because setupColorPickerUnit hands both
     * bars to the picker.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createSeekBarUnits();
        setupColorPickerUnit();
    }

    /**
     * Creates the picker and its callback. The callback keeps the original colors in
     * ColorPickerStore while the picker is open, previews picked specs, applies picked colors into
     * the palette data, and resets by restoring the stored original.
     */
    private void setupColorPickerUnit() {
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            // The spec that was stored before the last preview, used by onRestorePreview. It stays
            // null until a preview has run.
            private MakeupSpec savedSpec;

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
                // Reapplies the current selection first, then updates the sku adapter's
                // sub-palette with the selected palette's colors and guid.
                FaceContourCameraPanel.this.applyEffectSettings();
                if (FaceContourCameraPanel.this.paletteAdapter.isSkuPalette()) {
                    YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData)FaceContourCameraPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData();
                    ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter)FaceContourCameraPanel.this.paletteAdapter).updateSubPalette(paletteData.getColors(), paletteData.getGuid());
                }
            }

            @Override
            public io.reactivex.Completable onApplyColor() {
                SkuUnit2.Palette currentPalette = FaceContourCameraPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                // The picker's selected slot is mapped to the palette's sub-palette index. With
                // selected indexes [2, 5] and picker slot 1, the index is 5; without indexes it is 1.
                List<Integer> indexes = currentPalette.getColorIndexList();
                int subPaletteIndex = CollectionUtils.isEmpty(indexes) ? FaceContourCameraPanel.this.colorPickerUnit.getSelectedIndex() : indexes.get(FaceContourCameraPanel.this.colorPickerUnit.getSelectedIndex()).intValue();
                // The cached color is the current color at the picker's slot, so getCurrentColors
                // must have at least that many entries.
                ColorPickerCache.getInstance().addColor(currentPalette.getSkuId(), currentPalette.getId(), subPaletteIndex, FaceContourCameraPanel.this.getCurrentColors().get(FaceContourCameraPanel.this.colorPickerUnit.getSelectedIndex()));
                return applyPickedColors();
            }

            @Override
            public void onPickerShown() {
                saveOriginalRecord();
            }

            @Override
            public void onRefreshPalette() {
                FaceContourCameraPanel.this.paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onResetColors() {
                // Reset order: compute the colors of the picked spec, drop them from the cache,
                // then, inside a deferred chain, apply them and clear the store, restore the
                // original record, and finally discard it. The session stays busy until the chain
                // ends.
                final SkuUnit2.Palette currentPalette = FaceContourCameraPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                final SkuUnit2.Pattern2 currentPattern = FaceContourCameraPanel.this.getPatternAdapter().getSelectedItem().getPattern();
                final List<YMKPrimitiveData.ColorEntry> newColorList = FaceContourCameraPanel.this.getMatchingColors(buildPickedSpec());
                final BusySession session = FaceContourCameraPanel.this.beginBusySession();
                // Entry i of newColorList belongs to selected index i (to position i without
                // indexes); entries past the selected indexes are skipped.
                List<Integer> indexes = currentPalette.getColorIndexList();
                for (int i = 0; i < newColorList.size() && (CollectionUtils.isEmpty(indexes) || i < indexes.size()); i++) {
                    int index = CollectionUtils.isEmpty(indexes) ? i : indexes.get(i).intValue();
                    ColorPickerCache.getInstance().removeColor(currentPalette.getSkuId(), currentPalette.getId(), index, newColorList.get(i));
                }
                // Both steps are deferred so that they run at subscription, in order. The first
                // step must finish applying before the restore step reads the record.
                FaceContourCameraPanel.this.addDisposable(
                        io.reactivex.Completable.defer(new Callable<CompletableSource>() {
                            @Override
                            public CompletableSource call() throws Exception {
                                // An empty list skips the apply step, but the original colors are
                                // still restored.
                                if (CollectionUtils.isEmpty(newColorList)) {
                                    return io.reactivex.Completable.complete();
                                }
                                FaceContourCameraPanel.this.updateColorPicker(newColorList);
                                return applyPickedColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        onResetApplied(newColorList, currentPalette, currentPattern);
                                    }
                                }));
                            }
                        }).andThen(io.reactivex.Completable.defer(new Callable<CompletableSource>() {
                            @Override
                            public CompletableSource call() throws Exception {
                                return restoreOriginalColors(currentPalette);
                            }
                        })).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close)
                                .subscribe(() -> discardOriginalRecord(currentPalette), RxSchedulers.ERROR_CONSUMER));
            }

            // Runs on the main thread after the picked colors were applied: it reapplies the
            // selection and clears the stored picked colors for this palette, pattern and
            // sub-palette.
            private void onResetApplied(List<YMKPrimitiveData.ColorEntry> newColorList, SkuUnit2.Palette currentPalette, SkuUnit2.Pattern2 currentPattern) {
                onColorsChanged(newColorList);
                ColorPickerStore.getInstance().clearColors(currentPalette.getId(), currentPattern.getId(), currentPalette.getColorIndices());
            }

            // Applies a copy of the recorded original colors under the record's own palette and
            // pattern ids.
            private CompletableSource restoreOriginalColors(SkuUnit2.Palette currentPalette) throws Exception {
                ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(currentPalette.getId(), currentPalette.getColorIndices());
                return io.reactivex.Observable.just(record).flatMapCompletable(storedRecord -> PanelDataCenter.applyColors(storedRecord.getPaletteId(), storedRecord.getPatternId(), PanelDataCenter.copyColors((Iterable) storedRecord.getColors())));
            }

            // Dropping the record after a successful reset lets the next opening of the picker
            // save a fresh original.
            private void discardOriginalRecord(SkuUnit2.Palette currentPalette) throws Exception {
                ColorPickerStore.getInstance().removeRecord(currentPalette.getId(), currentPalette.getColorIndices());
            }

            @Override
            public void onPreviewPickedColors() {
                // The spec stored before the preview is kept so that onRestorePreview can put it
                // back. A second preview overwrites it with the previewed spec.
                MakeupSpec newSpec = buildPickedSpec();
                if (newSpec != null) {
                    this.savedSpec = ((MakeupSpec) MakeupSpecManager.getInstance().getSpec(FaceContourCameraPanel.this.getBeautyMode()));
                    FaceContourCameraPanel.this.addApplyFuture(applySpec(newSpec));
                }
            }

            @Override
            public void onRestorePreview() {
                MakeupSpec spec = this.savedSpec;
                if (spec != null) {
                    FaceContourCameraPanel.this.addApplyFuture(applySpec(spec));
                }
            }

            @Override
            public void onOpenEditor()
            {
                FaceContourCameraPanel.this.openColorPickerEditor();
            }

            // Writes the entry at the target's color index into a copy of its color list, then
            // sets the copy on the target. A null target is left alone, and the index of a
            // target must lie within the list.
            private void replaceColor(MakeupSpec.ColorTarget target, YMKPrimitiveData.ColorEntry newColorEntry) {
                if (target == null) {
                    return;
                }
                List<YMKPrimitiveData.ColorEntry> newColors = new ArrayList<YMKPrimitiveData.ColorEntry>(target.getColors());

                for (int i = 0; i < newColors.size(); i++) {
                    newColors.set(target.getColorIndex(), newColorEntry);
                }

                target.setColors(newColors);
            }

            // Builds a preview spec from the stored FACE_CONTOUR spec plus the picked colors in
            // ColorPickerStore for the sku unit's palette, pattern and sub-palette. Each target is
            // rebuilt as a new ColorTarget, so setColors in replaceColor does not touch the stored
            // spec's targets. One picked color replaces the contour color, because the subtype is
            // CONTOUR here; two or more set highlight from entry 0 and contour from entry 1.
            MakeupSpec buildPickedSpec() {
                YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData)FaceContourCameraPanel.this.skuUnit.getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData)FaceContourCameraPanel.this.skuUnit.getPattern().getData();
                MakeupSpec srcSpec = (MakeupSpec) MakeupSpecManager.getInstance().getSpec(FaceContourCameraPanel.this.getBeautyMode());
                List<YMKPrimitiveData.ColorEntry> newColors = ColorPickerStore.getInstance().getColors(paletteData.getGuid(), patternData.getGuid(), FaceContourCameraPanel.this.skuUnit.getPalette().getColorIndices());

                MakeupSpec dstSpec;
                if (srcSpec != null) {
                    MakeupSpec.ColorTarget srcHighlightTarget = srcSpec.getHighlight();
                    MakeupSpec.ColorTarget dstHighlightTarget = srcHighlightTarget == null ? null : new MakeupSpec.ColorTarget(srcHighlightTarget.getPatternId(), srcHighlightTarget.getPaletteId(), srcHighlightTarget.getColors(), srcHighlightTarget.getSubType(), srcHighlightTarget.getPrimaryColorIndex(), srcHighlightTarget.getSecondaryColorIndex(), srcHighlightTarget.isAlphaEnabled());
                    MakeupSpec.ColorTarget srcContourTarget = srcSpec.getContour();
                    MakeupSpec.ColorTarget dstContourTarget = srcContourTarget == null ? null : new MakeupSpec.ColorTarget(srcContourTarget.getPatternId(), srcContourTarget.getPaletteId(), srcContourTarget.getColors(), srcContourTarget.getSubType(), srcContourTarget.getPrimaryColorIndex(), srcContourTarget.getSecondaryColorIndex(), srcContourTarget.isAlphaEnabled());
                    dstSpec = new MakeupSpec.MakeupSpecBuilder().setHighlight(dstHighlightTarget).setContour(dstContourTarget).setIntensity(srcSpec.getIntensity()).build();
                } else {
                    // Without a stored spec both targets are null, so replaceColor leaves them
                    // alone and an empty spec is returned.
                    dstSpec = new MakeupSpec.MakeupSpecBuilder().build();
                }
                if (!CollectionUtils.isEmpty(newColors)) {
                    if (newColors.size() < 2) {
                        replaceColor(FaceContourCameraPanel.this.getItemSubType() == ItemSubType.HIGHLIGHT ? dstSpec.getHighlight() : dstSpec.getContour(), newColors.get(0));
                    } else {
                        MakeupSpec.ColorTarget highlightTarget = dstSpec.getHighlight();
                        MakeupSpec.ColorTarget contourTarget = dstSpec.getContour();
                        replaceColor(highlightTarget, newColors.get(0));
                        replaceColor(contourTarget, newColors.get(1));
                    }
                }
                return dstSpec;
            }

            // Saves the colors to restore on reset, once per palette, pattern and sub-palette;
            // nothing is saved without a data slot or when a record already exists. A record found
            // by palette and sub-palette whose length matches the current colors keeps its colors
            // with the current intensities. For example, record [A, B] with current intensities 30
            // and 70 gives A at 30 and B at 70; otherwise the current colors are copied as they
            // are.
            void saveOriginalRecord() {
                DataEditCenter.ColorSlotBase currentSlot = DataEditCenterProvider.getFaceContour(FaceContourCameraPanel.this.getItemSubType());
                if (currentSlot == null) {
                    return;
                }
                if (ColorPickerStore.getInstance().contains(currentSlot.getPaletteId(), currentSlot.getPatternId(), FaceContourCameraPanel.this.skuUnit.getPalette().getColorIndices())) {
                    return;
                }

                ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(currentSlot.getPaletteId(), FaceContourCameraPanel.this.skuUnit.getPalette().getColorIndices());
                ImmutableList.Builder<YMKPrimitiveData.ColorEntry> builder = ImmutableList.builder();
                if ((record == null) || (record.getColors().size() != FaceContourCameraPanel.this.getCurrentColors().size())) {
                    builder.addAll(FaceContourCameraPanel.this.getCurrentColors());
                } else {
                    for (int i = 0; i < record.getColors().size(); i++) {
                        YMKPrimitiveData.ColorEntry entry = new YMKPrimitiveData.ColorEntry(record.getColors().get(i));
                        entry.setIntensity(FaceContourCameraPanel.this.getCurrentColors().get(i).getIntensity());
                        builder.add(entry);
                    }
                }
                ColorPickerStore.ColorPickerRecord newRecord = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder().setBeautyMode(FaceContourCameraPanel.this.getBeautyMode()).setPaletteId(currentSlot.getPaletteId()).setPatternId(currentSlot.getPatternId()).setColors(builder.build()).setSubPaletteId(FaceContourCameraPanel.this.skuUnit.getPalette().getColorIndices()).build();
                ColorPickerStore.getInstance().save(newRecord);
            }

            // Writes the picker colors into the selected palette data and applies it with the
            // current look state. Without sub-palette indexes, the picker colors replace the whole
            // palette. Otherwise a copy of the palette colors gets one slot replaced: with indexes
            // [2, 5] and picker slot 1, palette color 5 becomes picker color 1. The palette colors
            // are fetched with blockingGet.
            io.reactivex.Completable applyPickedColors() {
                // The selected palette item is redrawn first if the adapter reports it as changed.
                if (FaceContourCameraPanel.this.paletteAdapter.isItemChanged(FaceContourCameraPanel.this.paletteAdapter.getSelectedPosition())) {
                    FaceContourCameraPanel.this.paletteAdapter.notifyItemChanged(FaceContourCameraPanel.this.paletteAdapter.getSelectedPosition());
                }

                List<YMKPrimitiveData.ColorEntry> newColors = FaceContourCameraPanel.this.colorPickerUnit.getColors();
                List<Integer> selectedColors = FaceContourCameraPanel.this.skuUnit.getPalette().getColorIndexList();
                YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData)FaceContourCameraPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData)FaceContourCameraPanel.this.getPatternAdapter().getSelectedItem().getPattern().getData();
                if (CollectionUtils.isEmpty(selectedColors)) {
                    paletteData.setColors(newColors);
                } else {
                    List<YMKPrimitiveData.ColorEntry> colorList = new ArrayList<YMKPrimitiveData.ColorEntry>((Collection) PanelDataCenter.getPaletteColors(paletteData).blockingGet());
                    int index = FaceContourCameraPanel.this.colorPickerUnit.getSelectedIndex();
                    colorList.set(selectedColors.get(index).intValue(), newColors.get(index));
                    paletteData.setColors(colorList);
                    ((YMKPrimitiveData.Palette) paletteData).setColorIndexes(selectedColors);

                    // One intensity per picker color, in picker order, becomes the palette's
                    // intensity list.
                    List<Integer> newColorIds = new ArrayList<>();
                    for (YMKPrimitiveData.ColorEntry colorEntry : newColors) {
                        newColorIds.add(Integer.valueOf(colorEntry.getIntensity()));
                    }
                    paletteData.setIntensities(newColorIds);
                }
                return PanelDataCenter.applyPaletteData(paletteData, patternData, MakeupSpecManager.getInstance().getLookState(), FaceContourCameraPanel.this.getBeautyMode());
            }

            // Shows the spec's matching colors in the picker, saves the spec, and submits it with
            // the current look-applied flag. Null colors clear the effect and return a failed
            // future; an empty list disables the picker buttons but the spec is still applied.
            private ListenableFuture<ApplyEffectCtrl.EffectJob> applySpec(MakeupSpec spec) {
                List<YMKPrimitiveData.ColorEntry> colors = FaceContourCameraPanel.this.getMatchingColors(spec);
                if (colors == null) {
                    FaceContourCameraPanel.this.clearEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                FaceContourCameraPanel.this.updateColorPicker(colors);
                ApplyEffectCtrl.EffectJobBuilder builder = FaceContourCameraPanel.this.camera.getCamera().newJobBuilder().setBeautyMode(FaceContourCameraPanel.this.getBeautyMode()).setLookApplied(MakeupSpecManager.getInstance().isLookApplied()).setSpec(spec);
                PanelDataCenter.saveMakeupSpec(FaceContourCameraPanel.this.getBeautyMode(), spec);
                ApplyEffectCtrl.EffectJob job = builder.build();
                return FaceContourCameraPanel.this.camera.getCamera().submit(job);
            }
        });
        // The picker receives the same two seek bar units that the panel and the sku unit use.
        this.colorPickerUnit.setSeekBars(this.highlightSeekBar, this.contourSeekBar);
        this.colorPickerUnit.showPhotoButton();
    }

    /**
     * Opens the editor activity for the current data slot, passing the sku guid and type, the
     * palette, pattern and sub-palette ids; the slot must be non-null.
     */
    @Override
    protected void openColorPickerEditor() {
        DataEditCenter.ColorSlotBase slot = getSkuDataEditor();
        Intent intent = new Intent(getContext(), EditViewActivity.class)
                .putExtra("COLOR_PICKER_SKU_ID", slot.getSkuMetadata().getGuid())
                .putExtra("COLOR_PICKER_SKU_TYPE", slot.getSkuMetadata().getType())
                .putExtra("COLOR_PICKER_PALETTE_ID", slot.getPaletteId())
                .putExtra("COLOR_PICKER_PATTERN_ID", slot.getPatternId())
                .putExtra("COLOR_PICKER_SUB_PALETTE_INDEX", skuUnit.getPalette().getColorIndices());
        startActivity(intent);
    }

    @Override
    protected void onPanelShown3() {
        super.onPanelShown3();
        // The picker buttons stay disabled until updateColorPicker receives a non-empty color
        // list.
        this.colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPanelHidden() {
        // Only sku palettes are reapplied on hide: the picked colors while the color-picker
        // downloader is active, the sku's own colors otherwise.
        if (this.paletteAdapter.isSkuPalette()) {
            addApplyFuture(SkuDownloader.ColorPickerSkuDownloader.isActive()
                    ? buildPickedColorsEffect(this.skuUnit, getBeautyMode(), this.paletteAdapter)
                    : buildSkuColorsEffect(this.skuUnit, getBeautyMode(), this.paletteAdapter));
        }
    }

    /**
     * Loads the colors into the picker and enables its buttons, or disables them for null or empty
     * input. A selected slot beyond the new list falls back to 0: with 2 entries and slot 3
     * selected, slot 0 is selected.
     */
    private void updateColorPicker(List<YMKPrimitiveData.ColorEntry> entries) {
        if (!CollectionUtils.isEmpty(entries)) {
            this.colorPickerUnit.setColors(entries);

            if (this.colorPickerUnit.getSelectedIndex() >= entries.size()) {
                this.colorPickerUnit.setSelectedIndex(0);
            }
            this.colorPickerUnit.setButtonsEnabled(true);
        } else {
            this.colorPickerUnit.setButtonsEnabled(false);
        }
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skuMetadata) {
        this.colorPickerUnit.setSkuId(skuMetadata.getGuid());
    }

    /**
     * Matching colors of the stored FACE_CONTOUR spec, or an empty list when none is stored.
     */
    private List<YMKPrimitiveData.ColorEntry> getCurrentColors() {
        return getMatchingColors((MakeupSpec)MakeupSpecManager.getInstance().getSpec(getBeautyMode()));
    }

    /**
     * With a palette past position 0 and a pattern selected, collects at most two colors,
     * highlight then contour. Each is the color at the target's color index and is taken only when
     * the target's palette and pattern ids equal the current selection's ids. Otherwise returns
     * the contour target's whole color list, or an empty list.
     */
    private List<YMKPrimitiveData.ColorEntry> getMatchingColors(MakeupSpec spec) {
        List<YMKPrimitiveData.ColorEntry> currentColors = new ArrayList<>();
        if (spec == null) {
            return Collections.emptyList();
        }
        if ((this.paletteAdapter.getSelectedPosition() > 0) && (this.getPatternAdapter().getSelectedPosition() >= 0)) {
            SkuUnit2.Palette currentPalette = this.paletteAdapter.getSelectedItem().getPalette();
            SkuUnit2.Pattern2 currentPattern = this.getPatternAdapter().getSelectedItem().getPattern();
            MakeupSpec.ColorTarget highlight = spec.getHighlight();
            MakeupSpec.ColorTarget contour = spec.getContour();
            if ((highlight != null) && (!TextUtils.isEmpty(highlight.getPaletteId())) && (!TextUtils.isEmpty(highlight.getPatternId())) && (highlight.getPaletteId().equals(currentPalette.getId())) && (highlight.getPatternId().equals(currentPattern.getId()))) {
                currentColors.add(highlight.getColors().get(highlight.getColorIndex()));
            }

            if ((contour != null) && (!TextUtils.isEmpty(contour.getPaletteId())) && (!TextUtils.isEmpty(contour.getPatternId())) && (contour.getPaletteId().equals(currentPalette.getId())) && (contour.getPatternId().equals(currentPattern.getId()))) {
                currentColors.add(contour.getColors().get(contour.getColorIndex()));
            }
        } else {
            MakeupSpec.ColorTarget target = getItemSubType() == ItemSubType.HIGHLIGHT ? spec.getHighlight() : spec.getContour();
            currentColors = (target != null) ? target.getColors() : Collections.emptyList();
        }
        return currentColors;
    }

    /**
     * Sets progress only on the bars the subtype uses, and returns early without an adapter or a
     * selection. HIGHLIGHT_CONTOUR needs both targets to be non-empty and falls back to color 0
     * for highlight and color 1 for contour; CONTOUR falls back to color 0. When no case fits, the
     * bars are left as they are.
     */
    public static void updateSeekBars(ColorItemAdapter<?, ?> skuPanel, SeekBarUnit m_highlightSeekBar, SeekBarUnit m_contourUnit, ItemSubType itemSubType, MakeupSpec.ColorTarget m_highlightColorTarget, MakeupSpec.ColorTarget m_contouringColorTarget) {
        if ((skuPanel == null) || (skuPanel.getSelectedPosition() <= -1)) {
            return;
        }
        if ((itemSubType == ItemSubType.HIGHLIGHT_CONTOUR) && (!isEmptyTarget(m_highlightColorTarget)) && (!isEmptyTarget(m_contouringColorTarget))) {
            m_highlightSeekBar.setProgress(getProgressFor(m_highlightColorTarget, m_highlightColorTarget.getColors(), 0));

            m_contourUnit.setProgress(getProgressFor(m_contouringColorTarget, m_contouringColorTarget.getColors(), 1));
        } else if ((itemSubType == ItemSubType.HIGHLIGHT) && (!isEmptyTarget(m_highlightColorTarget))) {
            m_highlightSeekBar.setProgress(getProgressFor(m_highlightColorTarget, m_highlightColorTarget.getColors(), 0));
        } else if ((itemSubType == ItemSubType.CONTOUR) && (!isEmptyTarget(m_contouringColorTarget))) {
            m_contourUnit.setProgress(getProgressFor(m_contouringColorTarget, m_contouringColorTarget.getColors(), 0));
        }
    }

    /**
     * A target's own color index takes priority over the given fallback index. The result is 50
     * when the list is empty or the index is past its end: with two entries and index 2 the result
     * is 50, with index 1 it is entry 1's intensity. A non-empty list requires a non-null target.
     */
    public static int getProgressFor(MakeupSpec.ColorTarget target, List<YMKPrimitiveData.ColorEntry> colorEntries, int index) {
        int progress = 50;

        if (!CollectionUtils.isEmpty(colorEntries)) {
            if (target.getColorIndex() >= 0) {
                index = target.getColorIndex();
            }
            if (index < colorEntries.size()) {
                progress = colorEntries.get(index).getIntensity();
            }
        }
        return progress;
    }

    /**
     * True only when both targets have a palette id and their palette and pattern ids are equal.
     */
    public static boolean isSameTarget(MakeupSpec.ColorTarget colorTarget1, MakeupSpec.ColorTarget colorTarget2)
    {
        return (!isEmptyTarget(colorTarget2)) && (!isEmptyTarget(colorTarget1)) && (colorTarget2.getPaletteId().equals(colorTarget1.getPaletteId())) && (colorTarget2.getPatternId().equals(colorTarget1.getPatternId()));
    }

    /**
     * Only the palette id is checked; a target with a palette id but no pattern id counts as
     * non-empty.
     */
    private static boolean isEmptyTarget(MakeupSpec.ColorTarget target) {
        return (target == null) || (TextUtils.isEmpty(target.getPaletteId()));
    }

    /**
     * Seek bars and the paired selection are refreshed only when a spec is stored.
     */
    private void refreshContourSeekBars() {
        MakeupSpec spec = (MakeupSpec)MakeupSpecManager.getInstance().getSpec(getBeautyMode());
        if (spec != null) {
            updateSeekBars(this.paletteAdapter, this.highlightSeekBar, this.contourSeekBar, FaceContourPanel.currentSubType(this.skuUnit), spec.getHighlight(), spec.getContour());
            updateCountSelection();
        }
    }

    @Override
    protected void setExclusiveState(boolean exclusive) {
        super.setExclusiveState(exclusive);
    }

    /**
     * After the base update, the sku unit takes the two seek bars, and both flags are cleared so
     * that later index lookups go by the stored spec.
     */
    @Override
    protected void updateUiAfterSku() {
        super.updateUiAfterSku();

        this.skuUnit.setSeekBarUnits(this.highlightSeekBar, this.contourSeekBar);
        this.seriesChanged = false;
        this.noMatchingSku = false;
    }

    /**
     * initSkuUnit and initPanelAsync run at once when this is called. loadPatterns runs only when
     * the completable is subscribed, and applyInitialSku then follows on the main thread.
     */
    @Override
    io.reactivex.Completable createInitCompletable()
    {
        initSkuUnit();
        initPanelAsync();
        final FaceContourCameraPanel self = this;
        return io.reactivex.Completable.fromCallable(this::loadPatterns).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> self.applyInitialSku());
    }

    /**
     * Marks the paired palette selection, applies the sku unit's default selection only for
     * non-sku palettes, then syncs the seek bars with the stored spec.
     */
    private void applyInitialSku() throws Exception {
        updateCountSelection();
        if (!this.paletteAdapter.isSkuPalette()) {
            this.skuUnit.applyDefaultSelection();
        }
        refreshContourSeekBars();
    }

    @Override
    public void resetPanel() {
        super.resetPanel();
        // The stored spec is cleared after the base reset, and the bars are hidden.
        MakeupSpecManager.getInstance().setSpec(getBeautyMode(), (Object)null);
        hideSeekBars();
    }

    /**
     * For non-sku palettes, and for sku palettes whose selection differs from the sku unit,
     * patterns are listed from the adapter. A matching sku selection reuses the sku unit's own
     * patterns.
     */
    @Override
    protected List<SkuUnit2.Pattern2> loadPatterns()
    {
        if (this.paletteAdapter.isSkuPalette()) {
            // When the adapter has no selection, or its selection differs from the sku unit's
            // palette guid or sub-palette index, patterns are loaded from the adapter. With a
            // selection, the sku unit then takes the selected palette and the first loaded pattern
            // asynchronously, so the loaded list must not be empty.
            if ((this.paletteAdapter.getSelectedItem() == null) || (!ViewHelper.isEqual(this.skuUnit.getPalette().getId(), this.paletteAdapter.getSelectedItem().getPalette().getId())) || (!ViewHelper.isEqual(this.skuUnit.getPalette().getSubGuid(), this.paletteAdapter.getSelectedItem().getPalette().getSubGuid()))) {
                final List<SkuUnit2.Pattern2> loadedPatterns = this.paletteAdapter.listSelectedFiles(this.skuUnit);
                final FaceContourCameraPanel self = this;
                if (this.paletteAdapter.getSelectedItem() != null) {
                    // Scheduled on the main thread rather than run inline, so the sku unit is
                    // updated after this method has returned.
                    io.reactivex.Completable.fromRunnable(new Runnable() {
                        @Override
                        public void run() {
                            self.applyLoadedSku(loadedPatterns);
                        }
                    }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
                }
            } else {
                return this.skuUnit.getPatterns();
            }
        }
        return this.paletteAdapter.listSelectedFiles(this.skuUnit);
    }

    /**
     * Needs a selected palette item and at least one loaded pattern; the first pattern becomes the
     * sku unit's pattern.
     */
    private void applyLoadedSku(List<SkuUnit2.Pattern2> loadedPatterns) {
        this.skuUnit.setPalette(this.paletteAdapter.getSelectedItem().getPalette());
        this.skuUnit.setPattern(loadedPatterns.get(0));
    }

    /**
     * For the sku palette adapter with a selection past position 0, marks that position and the
     * position the adapter gives for the same palette id. If both are the same, the next position
     * is used: with index 3 and a lookup of 3, positions [3, 4] are marked and the list scrolls to
     * 4, the larger of the two.
     */
    private void updateCountSelection() {
        if (this.paletteAdapter == null) {
            return;
        }
        int index = this.paletteAdapter.getSelectedPosition();
        if ((index > 0) && ((this.paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter))) {
            List<Integer> selectedIndexes = new ArrayList<>();
            selectedIndexes.add(Integer.valueOf(index));
            ColorItemAdapter.ColorItem item = this.paletteAdapter.getItem(index);
            int next = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter)this.paletteAdapter).indexOfPalette(item.getId());
            if (next == index) {
                next++;
            }
            selectedIndexes.add(Integer.valueOf(next));
            this.paletteAdapter.setSelectedPositions(selectedIndexes);
            int first = Math.max(selectedIndexes.get(0).intValue(), selectedIndexes.get(1).intValue());
            RecyclerViewUtils.scrollToItem(getRecycler(), first);
        }
    }

    /**
     * Chooses the palette position to select, checked in this order. After a series change the
     * result is 1 if the sku palette is not at position 0, otherwise 0. A failed match gives -1.
     * With no stored targets, matching highlight and contour targets, or a single-color palette,
     * the sku unit's palette position is used. With one sub-palette index, the palette's first
     * pattern id at the contour position must equal the stored contour target's pattern id.
     * Anything else sets noMatchingSku, deselects the sku unit and returns -1.
     */
    @Override
    protected int indexOfPalette() {
        if (this.seriesChanged) {
            return this.paletteAdapter.getPosition(this.skuUnit.getPalette()) != 0 ? 1 : 0;
        }
        if (this.noMatchingSku) {
            return -1;
        }
        MakeupSpec srcMakeupSpec = (MakeupSpec)MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);
        if ((srcMakeupSpec == null) || ((srcMakeupSpec.getContour() == null) && (srcMakeupSpec.getHighlight() == null))) {
            return this.paletteAdapter.getPosition(this.skuUnit.getPalette());
        }
        if (isSameTarget(srcMakeupSpec.getHighlight(), srcMakeupSpec.getContour()) && (this.skuUnit.getPalette() != SkuUnit2.Palette.NONE)) {
            return this.paletteAdapter.getPosition(this.skuUnit.getPalette());
        }
        YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData)this.skuUnit.getPalette().getData();
        if (paletteData.getColorCount() == 1) {
            return this.paletteAdapter.getPosition(this.skuUnit.getPalette());
        }
        if (this.skuUnit.getPalette().getColorIndexList().size() == 1) {
            // Because the subtype is CONTOUR here, the contour position and the contour target are
            // used.
            TemplateConsts.PatternPosition contourPosition = getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;
            List<String> patternIds = (List)PanelDataCenter.getPatternIds(this.skuUnit.getPalette().getId(), this.skuUnit.getPalette().getSubGuid(), Collections.singletonList(Integer.valueOf(contourPosition.getValue())), null);
            MakeupSpec.ColorTarget target = getItemSubType() == ItemSubType.HIGHLIGHT ? srcMakeupSpec.getHighlight() : srcMakeupSpec.getContour();
            if ((!CollectionUtils.isEmpty(patternIds)) && (patternIds.get(0).equals(target.getPatternId()))) {
                return this.paletteAdapter.getPosition(this.skuUnit.getPalette());
            }
        }
        this.noMatchingSku = true;
        this.skuUnit.setSelected(false, SkuUnit2.SelectionCallback.NONE);
        return -1;
    }

    /**
     * After a series change, pattern 0 is selected when a palette past position 0 is selected.
     * Otherwise the sku unit's pattern position is used, or -1 when there is no such palette or no
     * match.
     */
    @Override
    protected int indexOfPattern() {
        if (this.seriesChanged) {
            return this.paletteAdapter.getSelectedPosition() > 0 ? 0 : -1;
        }
        if (this.noMatchingSku) {
            return -1;
        }
        if (this.paletteAdapter.getSelectedPosition() > 0) {
            return this.getPatternAdapter().getPosition((SkuUnit2.SkuItem)this.skuUnit.getPattern());
        }
        return -1;
    }

    /**
     * Palette and sub-palette items go to onPaletteClicked; the NONE item goes to
     * onPatternClicked, which clears the effect.
     */
    @Override
    protected void registerAdapterListeners() {
        final FaceContourCameraPanel self = this;

        RecyclerAdapter.TriggerListener skuTriggerListener = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                return self.onPaletteClicked(event);
            }
        };
        this.paletteAdapter.setTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.PALETTE.ordinal(), skuTriggerListener);
        this.paletteAdapter.setTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), skuTriggerListener);

        this.paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent clickedEvent) {
                return self.onPatternClicked(clickedEvent);
            }
        });
    }

    /**
     * Always consumes the event. A click on the selected position or while selection is locked
     * changes nothing; otherwise the pending effect is cancelled before selecting, so an earlier
     * job cannot finish after the new one.
     */
    private boolean onPaletteClicked(RecyclerAdapter.TriggerEvent clickedEvent) {
        if (clickedEvent.getPosition() == this.paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (this.buttonController.isSelectionLocked())
        {
            return true;
        }
        cancelPendingEffect();

        selectPalette(clickedEvent.getPosition());
        return true;
    }

    /**
     * Handles the NONE item and always consumes the event. It selects NONE, drops the stored spec,
     * clears the effect and empties the applied ids.
     */
    private boolean onPatternClicked(RecyclerAdapter.TriggerEvent clickedEvent) {
        if (clickedEvent.getPosition() == this.paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (this.buttonController.isSelectionLocked())
        {
            return true;
        }
        cancelPendingEffect();

        selectNoneItem(clickedEvent.getPosition());
        MakeupSpecManager.getInstance().setSpec(BeautyMode.FACE_CONTOUR, (Object)null);
        clearEffect();
        updateAppliedIds("", "", "");
        return true;
    }

    /**
     * Called from resetPanel, so the bars must already exist.
     */
    private void hideSeekBars() {
        this.highlightSeekBar.setVisibility(View.GONE);
        this.contourSeekBar.setVisibility(View.GONE);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuListener() {
        return this.skuListener;
    }

    @Override
    protected void logTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
        // Tryout logging is skipped while the panel is exclusive, either in looks mode without
        // customization or in other modes with customization.
        if ((this.exclusive) && (YMK1To1TryoutEvent.Operation.TRYOUT == operation) && (((MakeupSpecManager.getInstance().getMakeupMode() == YMKPrimitiveData.MakeupMode.LOOKS) && (!MakeupSpecManager.getInstance().isCustomized())) || ((MakeupSpecManager.getInstance().getMakeupMode() != YMKPrimitiveData.MakeupMode.LOOKS) && (MakeupSpecManager.getInstance().isCustomized())))) {

            return;
        }
        // Contour pattern is logged here because the subtype is fixed to CONTOUR; both the
        // highlight and contour slots are attached to the event.
        YMKFeatures.EventFeature feature = getItemSubType() == ItemSubType.CONTOUR
                ? YMKFeatures.EventFeature.FaceContourPattern
                : YMKFeatures.EventFeature.FaceHighlight;
        YMKTryoutEvent event = EventHelper.createTryoutEvent(feature, getTryoutPage(), this.buttonController, operation);
        YMKApplyBaseEvent.applyFeature(feature, Arrays.asList(new DataEditCenter.ColorSlotBase[] {DataEditCenterProvider.getFaceContour(ItemSubType.HIGHLIGHT), DataEditCenterProvider.getFaceContour(ItemSubType.CONTOUR)}), event);
        event.prepare().log();
    }
}
