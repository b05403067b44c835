/*
 * Runs a live-camera eyebrow makeup panel: the user picks an eyebrow pattern and a color palette,
 * tunes color intensity and shape with two seek bars, and can edit colors and 3D brow geometry in
 * a color picker. Each change becomes an effect job that is applied to the camera feed. Shared
 * state is eyebrowParams (raw brow geometry), patternParams (intensity and shape, kept under the
 * THREE_D key), the two seek bars and colorPicker. onActivityCreated must build the seek bars
 * before the picker, and setupSkuUnit must seed patternParams before any seek bar change is
 * recorded. Picker callbacks save custom colors and effects through PanelDataCenter and
 * ColorPickerStore, and use those saved records to compare against and restore the stored state.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxErrors;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowEffectParams;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProgressMapper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PatternListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

import io.reactivex.CompletableSource;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CameraEyebrowPanel extends CameraPatternPalettePanel {
    /**
     * Controls the color intensity of the applied color. Both seek bars are created in
     * afterSelectionUpdate, so they are null until onActivityCreated has run.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Supplies the brow shape value. hideCloseButton reads the shape from this seek bar, not from
     * eyebrowParams.shape.
     */
    private SeekBarUnit shapeSeekBar;
    /**
     * Created in isHangUpPassing. Every method that calls into it needs onActivityCreated to have
     * finished first.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Raw brow geometry values, not seek bar progress. They start at the ORIGINAL eyebrow mode
     * defaults. Most code replaces the whole instance, but restorePatternState changes the fields
     * of the passed object in place.
     */
    private EyebrowParams eyebrowParams = new EyebrowParams(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getStrength(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDx(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDy()
    );

    /**
     * Holds a color intensity and shape pair for each pattern mode. Only the THREE_D key is
     * written in this class. putPatternParams updates an entry only when the key already exists.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternParams = new EnumMap<>(EyebrowsPanel.PatternMode.class);

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> hideCloseButton() {
        // A position of -1 means no pattern is selected, and the palette and pattern lookups below
        // would have nothing to read.
        int pos = patternAdapter.getSelectedPosition();
        if (pos == -1) {
            clearEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("can't find valid pattern in the pattern list"));
        }

        String skuId = paletteAdapter.getSelectedItem().getId();
        String lookId = ((PatternListAdapter.PatternEntry) patternAdapter.getSelectedItem()).getId();
        // Resolves the color entry for the selected palette. When none is found, the effect is
        // cleared and a failed future is returned instead of applying an effect without a color.
        final YMKPrimitiveData.ColorEntry makeupColor = findMakeupColor(skuUnit, getBeautyMode(), this.paletteAdapter);
        if (makeupColor == null) {
            clearEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // Sets the intensity on the color entry itself from the color seek bar, so the saved and
        // applied color carries the current slider value.
        makeupColor.setIntensity(colorSeekBar.getProgress());
        // Geometry comes from eyebrowParams, except the shape, which comes from the shape seek
        // bar. For example, a seek bar at 40 gives a shape of 40 whatever eyebrowParams.shape
        // holds.
        final EyebrowEffectParams effectParams = new EyebrowEffectParams.Builder()
                .setX(eyebrowParams.x).setY(eyebrowParams.y).setThickness(eyebrowParams.thickness).setStrength(eyebrowParams.strength).setShape(shapeSeekBar.getProgress()).setDx(eyebrowParams.dx)
                .setDy(eyebrowParams.dy).build();

        final ApplyEffectCtrl.EffectJobBuilder jobBuilder = cameraCtrl.getApplyEffectCtrl().newJobBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternId(lookId)
                .setPaletteId(skuId)
                .setColors(Collections.singletonList(makeupColor))
                .setFaceData(liveCtrl.getFaceData())
                .setEyebrowParams(effectParams);
        // The effect entry is recorded as the last effect for this beauty mode before the job is
        // built and applied.
        PanelDataCenter.saveLastEffect(getBeautyMode(), jobBuilder.createEffectEntry(0));
        ApplyEffectCtrl.EffectJob effectJob = jobBuilder.build();
        ListenableFuture<ApplyEffectCtrl.EffectJob> future = cameraCtrl.getApplyEffectCtrl().applyEffect(effectJob);
        // While the picker is editing, the success callback is skipped, so the picker's colors are
        // not overwritten by the palette color.
        if (!colorPicker.isEditing()) {
            FutureHelper.addCallback(future, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
                @Override
                public void onSuccess(ApplyEffectCtrl.EffectJob result) {
                    // Runs on the main thread after the effect applies. It pushes the applied
                    // color into the picker and enables its buttons.
                    logSkuSetIds(Collections.singletonList(makeupColor));
                }
            }, CallingThread.MAIN);
        }
        return future;
    }

    @Override
    protected int getLayoutId() {
        // Picks a video-style layout when the camera page reports ready and the camera layout
        // otherwise. Both layouts have two grids and a seek bar.
        return cameraPageView.isCameraReady() ? R.layout.panel_unit_live_2gridview_video_seekbar : R.layout.panel_unit_live_2gridview_camera_seekbar;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean R) {
        return new CameraPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView, R);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean enableInteval) {
        return new CameraPaletteAdapter.LiveColorPaletteAdapter(getActivity(), enableInteval);
    }

    @Override
    protected void initColorPicker() {
        // Registers one listener for each pattern view type. Each listener returns true and does
        // nothing when the tapped item is already selected or the live controller is busy.
        patternAdapter.setViewTypeTriggerListener(
                CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                        if (triggerEvent.getPosition() == patternAdapter.getSelectedPosition()) {
                            return true;
                        } else if (liveCtrl.isBusy()) {
                            return true;
                        } else {
                            // For the NONE item, the position is selected without going through
                            // selectPattern. The effect is then cleared and the SKU info is
                            // blanked with empty strings.
                            LiveBaseFragment.logTryoutStart();
                            CameraEyebrowPanel.this.onPatternSelected(triggerEvent.getPosition());
                            clearEffect();
                            updateSkuInfo("", "", "");
                        }
                        return true;
                    }
                }
        );
        patternAdapter.setViewTypeTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                if (triggerEvent.getPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                } else if (liveCtrl.isBusy()) {
                    return true;
                } else {
                    LiveBaseFragment.logTryoutStart();
                    // ORIGINAL items go through the full selectPattern path, the same as PATTERN
                    // items.
                    selectPattern(triggerEvent.getPosition());
                }
                return true;
            }
        });
        patternAdapter.setViewTypeTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                if (triggerEvent.getPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                } else if (liveCtrl.isBusy()) {
                    return true;
                } else {
                    LiveBaseFragment.logTryoutStart();
                    selectPattern(triggerEvent.getPosition());
                }
                return true;
            }
        });
    }

    /**
     * The order matters. Setting the selection and clearing the palette first lets the seek bar,
     * palette and SKU refreshes work from the new empty palette state. resetPanelState runs last
     * and disables the picker buttons.
     */
    private void onPatternSelected(final int position) {
        patternAdapter.setSelectedPosition(position);
        paletteAdapter.clearSelection();
        refreshSeekBars();
        refreshPaletteState();
        skuUnit.resetItems();
        if (skuEnabled) {
            loadLocalSkuAsync(true);
        }
        resetPanelState();

        if (VideoConsultationUtility.isEnabled()) {
            // Under video consultation, the pattern colors are loaded on the database query
            // scheduler and then passed to the pattern adapter to reload its patterns. The outcome
            // is ignored.
            io.reactivex.Single.fromCallable((Callable<List>) this::loadPatternColors)
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .flatMap(this::applyColors)
                    .subscribe(RxSchedulers.ignoreResult());
        }
    }

    /**
     * Passes the loaded colors to the pattern adapter. The returned Single is subscribed as part
     * of the chain in onPatternSelected.
     */
    private io.reactivex.SingleSource applyColors(List updatedColors) throws Exception {
        return patternAdapter.loadPatterns(updatedColors);
    }

    @Override
    void initPaletteRecyclerCallbacks() {
        // Tapping a palette follows the same rules as tapping a pattern: a tap on the current item
        // or while busy is consumed and does nothing, and any other tap logs a tryout start and
        // calls selectPalette.
        paletteAdapter.setTriggerListener(new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
                if (triggerEvent.getPosition() == paletteAdapter.getSelectedPosition()) {
                    return true;
                } else if (liveCtrl.isBusy()) {
                    return true;
                } else {
                    LiveBaseFragment.logTryoutStart();
                    CameraEyebrowPanel.this.selectPalette(triggerEvent.getPosition());
                    return true;
                }
            }
        });
    }

    @Override
    DataEditCenter.ColorSlotBase getSkuDataEditor() {
        return DataEditCenterProvider.getEyeBrow();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // afterSelectionUpdate must run before isHangUpPassing, because the picker setup ends by
        // handing both seek bars to the picker.
        super.onActivityCreated(savedInstanceState);
        afterSelectionUpdate();
        isHangUpPassing();
    }

    private void isHangUpPassing() {
        // The anonymous callback keeps its own state in cachedEditInfo. Its helper methods share
        // the panel's adapters, seek bars and eyebrowParams.
        this.colorPicker = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            // Holds the live edit info captured when a compare starts, so onCompareEnd can apply
            // it again. It is not cleared afterwards.
            private DataEditCenter.EditPatternInfo cachedEditInfo;

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> updatedColors) {
                updateSkuInfo();
            }

            @Override
            public io.reactivex.Completable onShapeChanged(int red, int green, int blue, int dx, int dy) {
                DataEditCenter.EditPatternInfo editInfo = DataEditCenterProvider.getEyeBrow();
                if (!TextUtils.isEmpty(editInfo.getPatternId()) && !TextUtils.isEmpty(editInfo.getPaletteId())) {
                    shapeSeekBar.setProgress(blue);
                    eyebrowParams = new EyebrowParams(blue, ProgressMapper.fromProgress(red), ProgressMapper.fromProgress(green),
                            eyebrowParams.thickness, eyebrowParams.strength, ProgressMapper.fromProgress(dx), ProgressMapper.fromProgress(dy));

                    // The new geometry is written into the shared eyebrow edit info before it is
                    // turned into effects, so the saved custom effects match what the panel now
                    // holds.
                    editInfo.setShape(eyebrowParams.shape);
                    editInfo.setX(eyebrowParams.x);
                    editInfo.setY(eyebrowParams.y);
                    editInfo.setDx(eyebrowParams.dx);
                    editInfo.setDy(eyebrowParams.dy);

                    final MakeupPattern.MakeupEffects overriddenEffects = toEffects(editInfo);
                    return PanelDataCenter.saveCustomEffects(editInfo.getPatternId(), editInfo.getPaletteId(), overriddenEffects);
                }
                return io.reactivex.Completable.complete();
            }

            // Reads the edit info getters in a fixed order and passes them to createEffects by
            // position. That order decides which stored slot each value ends up in.
            private MakeupPattern.MakeupEffects toEffects(DataEditCenter.EditPatternInfo editInfo) {
                return createEffects(
                        editInfo.getX(),
                        editInfo.getY(),
                        editInfo.getThreeDShape(),
                        editInfo.getThickness(),
                        editInfo.getStrength(),
                        editInfo.getAngle(),
                        editInfo.getDx(),
                        editInfo.getDy()
                );
            }

            // Converts each number to a string to build the string-based effects record. The
            // leading five text fields and the last field are left empty.
            private MakeupPattern.MakeupEffects createEffects(int x, int y, int color, int thickness, int makeupStrength, int dx, int dy, int dz) {
                return new MakeupPattern.MakeupEffects(
                        "", "", "", "", "",
                        String.valueOf(x), String.valueOf(y), String.valueOf(thickness), String.valueOf(makeupStrength), String.valueOf(color),
                        String.valueOf(dx), String.valueOf(dy), String.valueOf(dz), ""
                );
            }

            @Override
            public io.reactivex.Completable onColorSaved() {
                // Registers the selected palette's SKU and palette ids in the picker cache. It
                // then updates the UI from the picked colors and saves them.
                face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem item = paletteAdapter.getSelectedItem();
                SkuUnit2.Palette palette = item.getPalette();
                ColorPickerCache.getInstance().addEntry(palette.getSkuId(), palette.getId());
                return applyPickedColors();
            }

            @Override
            public void onEditStart() {
                // Takes a snapshot of the unedited state when editing begins, so onRestoreDefault
                // and compare have a record to go back to.
                saveOriginalRecord();
            }

            @Override
            public void onPaletteRefresh() {
                paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRestoreDefault() {
                // Returns early when there is no stored edit info or it has no colors. In that
                // case no busy session starts and nothing is removed from the cache.
                DataEditCenter.EditPatternInfo editInfo = loadStoredEditCenter().getEditPatternInfo();
                if (editInfo == null) {
                    return;
                }
                List<YMKPrimitiveData.ColorEntry> colors = editInfo.getColors();
                if (CollectionUtils.isEmpty((Collection<?>) colors)) {
                    return;
                }

                final SkuUnit2.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                final SkuUnit2.Pattern2 pattern = ((PatternListAdapter.PatternEntry) patternAdapter.getSelectedItem()).getPattern();

                // The busy session is closed in doFinally, so it ends whether the restore chain
                // completes or fails.
                final BusySession busySession = beginBusySession();

                ColorPickerCache.getInstance().removeEntry(palette.getSkuId(), palette.getId());
                // Apply the stored colors first, then restore the remaining saved records of this palette.
                final io.reactivex.Completable importProcess = io.reactivex.Completable.defer((Callable<CompletableSource>) () -> importColors(colors, editInfo, palette, pattern))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () ->
                                restoreRecords(palette)));

                // The palette's saved record is removed only after both steps complete. An error
                // skips the removal and is only logged.
                CameraEyebrowPanel.this.addDisposable(importProcess.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> clearRecords(palette), RxErrors.LOG_ERROR));
            }

            private CompletableSource importColors(List<YMKPrimitiveData.ColorEntry> updatedColors, DataEditCenter.EditPatternInfo editInfo, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) throws Exception {
                // With no colors this completes at once. Otherwise the shape seek bar, shape, x
                // and y are restored from the stored info, the other geometry fields are kept, and
                // the colors are saved before finishImport runs on the main thread.
                if (!CollectionUtils.isEmpty((Collection<?>) updatedColors)) {
                    shapeSeekBar.setProgress(editInfo.getThreeDShape());
                    eyebrowParams = new EyebrowParams(editInfo.getThreeDShape(), editInfo.getX(), editInfo.getY(),
                            eyebrowParams.thickness, eyebrowParams.strength, eyebrowParams.dx, eyebrowParams.dy);
                    logSkuSetIds(editInfo.getColors());
                    return applyPickedColors()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> {
                                finishImport(updatedColors, palette, pattern);
                            }));
                }
                return io.reactivex.Completable.complete();
            }

            private void finishImport(List<YMKPrimitiveData.ColorEntry> updatedColors, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) {
                // Refreshes the SKU info through the callback's own handler. It then links the
                // palette to the pattern in the picker store.
                onColorsChanged(updatedColors);

                final ColorPickerStore store = ColorPickerStore.getInstance();
                store.linkPattern(palette.getId(), pattern.getId());
            }

            private CompletableSource restoreRecords(SkuUnit2.Palette palette) throws Exception {
                final ColorPickerStore store = ColorPickerStore.getInstance();
                // Writes each saved record for the palette back as custom colors.
                // flatMapCompletable subscribes to every save and completes when all have
                // completed, or at once when there are no records.
                return io.reactivex.Observable.fromIterable(store.getSavedRecord(palette.getId()))
                        .flatMapCompletable(record -> applyRecord(record));
            }

            private CompletableSource applyRecord(ColorPickerStore.ColorPickerRecord record) throws Exception {
                return PanelDataCenter.saveCustomColors(record.getPaletteId(), record.getPatternId(), PanelDataCenter.toCustomColors(record.getColors()));
            }

            private void clearRecords(SkuUnit2.Palette palette) throws Exception {
                final ColorPickerStore store = ColorPickerStore.getInstance();
                store.removeRecord(palette.getId());
            }

            @Override
            public void onCompareStart() {
                // Compare only starts when a stored record produced edit info. The current live
                // info is captured first and the stored version is applied in its place.
                DataEditCenter.EditPatternInfo editInfo = loadStoredEditCenter().getEditPatternInfo();
                if (editInfo != null) {
                    cachedEditInfo = DataEditCenterProvider.getEyeBrow();
                    CameraEyebrowPanel.this.runApplyAsync(applyEditInfo(editInfo));
                }
            }

            @Override
            public void onCompareEnd() {
                // Applies the info captured at compare start again. If no compare ever started,
                // the field is still null and nothing happens.
                final DataEditCenter.EditPatternInfo editInfo = cachedEditInfo;
                if (editInfo != null) {
                    CameraEyebrowPanel.this.runApplyAsync(applyEditInfo(editInfo));
                }
            }

            @Override
            public void onClose() {
                disableColorPicker();
            }

            io.reactivex.Completable applyPickedColors() {
                // Sets the color seek bar to the intensity of the color selected in the picker.
                // For example, if the selected color has intensity 70, the seek bar shows 70.
                colorSeekBar.setProgress(colorPicker.getColors().get(colorPicker.getSelectedIndex()).getIntensity());
                if (paletteAdapter.hasSelection()) {
                    // Copies the picker's colors into the selected palette item and redraws only
                    // that row, so the palette shows the edited colors.
                    paletteAdapter.getSelectedItem().setColors(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                // Saves the palette under the current pattern, the look GUID and this beauty mode.
                // This reads the selected palette and pattern items directly.
                return PanelDataCenter.saveCustomPalette(
                        (YMKPrimitiveData.PaletteData) paletteAdapter.getSelectedItem().getPalette().getData(),
                        (YMKPrimitiveData.PatternData) ((PatternListAdapter.PatternEntry) patternAdapter.getSelectedItem()).getPattern().getData(),
                        MakeupSpecManager.getInstance().getLookGuid(),
                        getBeautyMode());
            }

            // Returns an empty DataEditCenter when no record exists for the selected palette and
            // pattern. When the store has no colors, the provider's edit data is returned
            // unchanged.
            DataEditCenter loadStoredEditCenter() {
                final YMKPrimitiveData.PaletteData makeupColor = (YMKPrimitiveData.PaletteData) paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((PatternListAdapter.PatternEntry) patternAdapter.getSelectedItem()).getPattern().getData();

                final ColorPickerStore store = ColorPickerStore.getInstance();
                final ColorPickerStore.ColorPickerRecord record = store.getRecord(makeupColor.getPaletteId(), pattern.getPatternId());
                if (record == null) {
                    return new DataEditCenter();
                }
                final DataEditCenter editCenter = DataEditCenterProvider.buildEditData();
                final MakeupPattern.MakeupEffects effects = record.getEffects();
                final List<YMKPrimitiveData.ColorEntry> entryList = store.getColors(makeupColor.getPaletteId(), pattern.getPatternId());
                if (!CollectionUtils.isEmpty((Collection<?>) entryList)) {
                    final DataEditCenter.EditPatternInfo editable = editCenter.getEditPatternInfo();
                    editable.setColors(entryList);
                    // The color intensity comes from the first color only. The geometry is read
                    // from the stored effects: curvature gives x, thickness gives y, definition
                    // gives the 3D shape, and head and tail positions give dx and dy.
                    editable.setColorIntensity((float) entryList.get(0).getIntensity());

                    editable.setX(effects.getEyebrowCurvatureValue());
                    editable.setY(effects.getEyebrowThicknessValue());
                    editable.setThreeDShape(effects.getEyebrowDefinitionValue());

                    editable.setDx(effects.getEyebrowHeadPositionValue());
                    editable.setDy(effects.getEyebrowTailPositionValue());

                    editCenter.setEditPatternInfo(editable);
                }
                return editCenter;
            }

            void saveOriginalRecord() {
                DataEditCenter.EditPatternInfo editInfo = DataEditCenterProvider.getEyeBrow();
                final ColorPickerStore store = ColorPickerStore.getInstance();
                // Saves a record only once for each palette and pattern pair, so later edits do
                // not overwrite the original snapshot.
                if (!store.hasRecord(editInfo.getPaletteId(), editInfo.getPatternId())) {
                    final ColorPickerStore.ColorPickerRecord record = store.getRecord(editInfo.getPaletteId());
                    final ImmutableList.Builder<YMKPrimitiveData.ColorEntry> builder = ImmutableList.builder();
                    final List<YMKPrimitiveData.ColorEntry> colorList;
                    // Uses the palette-level record's colors only when its color count matches the
                    // edit info's. For example, 2 and 2 uses the record's colors, while 3 against
                    // 2 falls back to the edit info colors.
                    if (record != null && record.getColors().size() == editInfo.getColors().size()) {
                        colorList = record.getColors();
                    } else {
                        colorList = editInfo.getColors();
                    }
                    for (int i = 0; i < colorList.size(); ++i) {
                        // Each color is copied and given the edit info's color intensity cut down
                        // to an int. For example, 55.8 becomes 55.
                        final YMKPrimitiveData.ColorEntry entry = new YMKPrimitiveData.ColorEntry(colorList.get(i));
                        entry.setIntensity((int) editInfo.getColorIntensity());
                        builder.add(entry);
                    }

                    final ColorPickerStore.ColorPickerRecord newRecord = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteId(editInfo.getPaletteId())
                            .setPatternId(editInfo.getPatternId())
                            .setColors(builder.build())
                            .setEffects(toEffects(editInfo))
                            .build();
                    store.save(newRecord);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectJob> applyEditInfo(DataEditCenter.EditPatternInfo editInfo) {
                List<YMKPrimitiveData.ColorEntry> makeupColor = editInfo.getColors();
                // Null colors clear the effect and fail the future. An empty list is not treated
                // as missing here.
                if (makeupColor == null) {
                    clearEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // Updates the picker to show this info before the effect is built, so the UI
                // matches what is applied.
                showEditInfo(editInfo);

                ApplyEffectCtrl.EffectParams effectParams = new ApplyEffectCtrl.EffectParams.EffectParamsBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteId(editInfo.getPaletteId())
                        .setPatternId(editInfo.getPatternId())
                        .setX(editInfo.getX())
                        .setShape(editInfo.getThreeDShape())
                        .setY(editInfo.getY())
                        .setThickness(editInfo.getThickness())
                        .setStrength(editInfo.getStrength())
                        .setDx(editInfo.getDx())
                        .setDy(editInfo.getDy())
                        .build();

                final ApplyEffectCtrl.EffectJobBuilder jobBuilder = cameraCtrl.getApplyEffectCtrl().newJobBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternId(editInfo.getPatternId())
                        .setPaletteId(editInfo.getPaletteId())
                        .setColors(makeupColor)
                        .setFaceData(liveCtrl.getFaceData())
                        .setEyebrowParams(PanelDataCenter.createEffectParams(effectParams));
                // Like hideCloseButton, this saves the last effect before applying the job. Here
                // the geometry comes entirely from the edit info rather than from the seek bars.
                PanelDataCenter.saveLastEffect(getBeautyMode(), jobBuilder.createEffectEntry(0));
                ApplyEffectCtrl.EffectJob effectJob = jobBuilder.build();
                return cameraCtrl.getApplyEffectCtrl().applyEffect(effectJob);
            }
        });
        // Hands both seek bars to the picker. They must already exist, which the call order in
        // onActivityCreated ensures.
        colorPicker.setSeekBars(shapeSeekBar, colorSeekBar);
    }

    @Override
    protected void resetPanelState() {
        super.resetPanelState();
        // Disables the picker buttons after the base reset. They are enabled again only when
        // logSkuSetIds receives colors.
        colorPicker.setButtonsEnabled(false);
    }

    @Override
    protected void restoreEditState() {
        // While the color-picker SKU downloader is active, the downloaded edit info is shown.
        // Otherwise the locally loaded edit info is shown.
        showEditInfo(SkuDownloader.ColorPickerSkuDownloader.isActive() ? loadDownloadedEditInfo(skuUnit, getBeautyMode(), paletteAdapter) : loadEditInfo(skuUnit, getBeautyMode(), paletteAdapter));
    }

    private void showEditInfo(DataEditCenter.EditPatternInfo editInfo) {
        // Pushes the colors into the picker first, then sets its 3D values. x, y, dx and dy are
        // converted to progress, while the 3D shape is passed unchanged.
        logSkuSetIds(editInfo.getColors());
        colorPicker.set3dValues(
                ProgressMapper.toProgress(editInfo.getX()),
                ProgressMapper.toProgress(editInfo.getY()),
                editInfo.getThreeDShape(),
                ProgressMapper.toProgress(editInfo.getDx()),
                ProgressMapper.toProgress(editInfo.getDy())
        );
    }

    private void logSkuSetIds(List<YMKPrimitiveData.ColorEntry> colorEntries) {
        // A null or empty list disables the picker buttons. Otherwise the colors are set, the
        // buttons are enabled and the 3D controls are synced.
        if (!CollectionUtils.isEmpty((Collection<?>) colorEntries)) {
            colorPicker.setColors(colorEntries);
            colorPicker.setButtonsEnabled(true);
            selectPatternIfNeeded();
        } else {
            colorPicker.setButtonsEnabled(false);
        }
    }

    private void selectPatternIfNeeded() {
        // The picker's 3D controls are enabled only for patterns whose brow style is 3D. The
        // values are then filled from eyebrowParams, with the shape taken from the shape seek bar.
        final YMKPrimitiveData.PatternData lookRx = (YMKPrimitiveData.PatternData) skuUnit.getPattern().getData();
        boolean needUv = lookRx.getBrowStyle().is3d();
        colorPicker.setThreeDEnabled(needUv);
        if (needUv) {
            int x = ProgressMapper.toProgress(eyebrowParams.x);
            int y = ProgressMapper.toProgress(eyebrowParams.y);
            int thickness = shapeSeekBar.getProgress();
            int dx = ProgressMapper.toProgress(eyebrowParams.dx);
            int dy = ProgressMapper.toProgress(eyebrowParams.dy);
            colorPicker.set3dValues(x, y, thickness, dx, dy);
        }
    }

    @Override
    void applySkuMetadata(SkuMetadata info) {
        // Only the SKU GUID is passed on to the picker.
        colorPicker.setSkuId(info.getSkuGuid());
    }

    @Override
    protected void setupSkuUnit() {
        super.setupSkuUnit();
        // Binds the seek bars to the SKU unit. restorePatternState then seeds the THREE_D entry,
        // which putPatternParams needs before it will record any seek bar change.
        skuUnit.setSeekBarUnits(colorSeekBar, shapeSeekBar);
        restorePatternState(patternParams, eyebrowParams);
    }

    @Override
    protected void setExclusiveState(final boolean isExclusive) {
        // Reloads the SKU data, then resolves the 3D settings. A non-exclusive state only resets
        // the seek bars from the stored intensities. The base class's exclusive handling runs only
        // after both steps complete.
        addDisposable(reloadSkuRx().andThen(buildPatternRx(true, !isExclusive))
                .subscribe(() -> refreshPanelInternal(isExclusive), io.reactivex.internal.functions.Functions.ON_ERROR_MISSING));
    }

    private void refreshPanelInternal(final boolean isExclusive) throws Exception {
        super.setExclusiveState(isExclusive);
    }

    @Override
    public void selectPattern(int position) {
        // The selection, scroll position, SKU pattern and palette list are updated before
        // buildPatternRx, which reads the pattern from the SKU unit.
        patternAdapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToItemWithRetry(getPatternRecyclerView(), position);
        skuUnit.setPattern(((PatternListAdapter.PatternEntry) patternAdapter.getSelectedItem()).getPattern());
        updatePaletteList();

        if (paletteAdapter.hasSelection()) {
            final SkuUnit2.Palette palette = paletteAdapter.getSelectedItem().getPalette();
            logSkuSetIds(palette.getColorEntries());
            skuUnit.setPalette(palette);
        }

        // Passing true and false makes buildPatternRx reset the intensities to the ORIGINAL
        // defaults for the new pattern before the makeup state is reloaded.
        addDisposable(buildPatternRx(true, false)
                .subscribe(() -> reloadMakeupState(), io.reactivex.internal.functions.Functions.ON_ERROR_MISSING));
    }

    private void reloadMakeupState() throws Exception {
        refreshSeekBars();
        updateSkuInfo();
        updatePanelState();
        // The effect is applied only when SKU or look mode is enabled. Otherwise only the seek
        // bars and panel state are refreshed.
        if (skuEnabled || lookEnabled) {
            applyCurrentEffect();
        }
    }

    @Override
    public void selectPalette(int position) {
        selectPaletteItem(position);
        updatePaletteSelection();

        // needUpdateFilter is true only when the selected pattern differs from the pattern GUID
        // that MakeupSpecManager holds for eyebrows. When they match, the stored intensities are
        // kept.
        final String colorId = skuUnit.getPattern().getId();
        final String colorTypeId = MakeupSpecManager.getInstance().getPatternGuid(getBeautyMode());
        final boolean needUpdateFilter = !colorId.equals(colorTypeId);

        addDisposable(buildPatternRx(needUpdateFilter, false)
                .subscribe(() -> loadPatternsList(), io.reactivex.internal.functions.Functions.ON_ERROR_MISSING));
    }

    private void loadPatternsList() throws Exception {
        refreshSeekBars();
        // Reloads the pattern selection and runs afterPatternLoad only once that completes.
        initPatternSelectionRx()
                .subscribe(RxObservers.onComplete(() -> afterPatternLoad()));
    }

    private void afterPatternLoad() throws Exception {
        updateSkuInfo();
        updatePanelState();
        // Same condition as reloadMakeupState: the effect is applied only in SKU or look mode.
        if (skuEnabled || lookEnabled) {
            applyCurrentEffect();
        }
    }

    public static void restorePatternState(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternParams, EyebrowParams eyebrowParams) {
        DataEditCenter.EditPatternInfo editInfo = DataEditCenterProvider.getEyeBrow();
        // For a valid 3D edit with intensity 60.0 and 3D shape 40, the THREE_D entry becomes (60,
        // 40) and all geometry fields are copied. A valid 2D edit stores the ORIGINAL intensity
        // and shape and leaves eyebrowParams unchanged.
        if (editInfo.isValid() && editInfo.getPattern() != null) {
            boolean needUv = editInfo.is3d();
            int targetColor = (int) editInfo.getColorIntensity();
            int thickness = needUv ? editInfo.getThreeDShape() : editInfo.getShapeIntensity();
            EyebrowsPanel.PatternSize patternSize = new EyebrowsPanel.PatternSize(
                    needUv ? targetColor : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(),
                    needUv ? thickness : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape()
            );
            patternParams.put(EyebrowsPanel.PatternMode.THREE_D, patternSize);

            if (needUv) {
                eyebrowParams.shape = editInfo.getThreeDShape();
                eyebrowParams.x = editInfo.getX();
                eyebrowParams.y = editInfo.getY();
                eyebrowParams.thickness = editInfo.getThickness();
                eyebrowParams.strength = editInfo.getStrength();
                eyebrowParams.dx = editInfo.getDx();
                eyebrowParams.dy = editInfo.getDy();
            }
        } else {
            // With no valid eyebrow edit or no pattern, the THREE_D entry still gets the ORIGINAL
            // defaults, so later calls to putPatternParams can update it.
            EyebrowsPanel.PatternSize patternSize = new EyebrowsPanel.PatternSize(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape());
            patternParams.put(EyebrowsPanel.PatternMode.THREE_D, patternSize);
        }
    }

    private boolean isBuiltinSkuSelected() {
        return skuUnit.isBuiltin();
    }

    public static void initPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternParams, EyebrowParams eyebrowParams) {
        restorePatternState(patternParams, eyebrowParams);
    }

    public static void putPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternParams, EyebrowsPanel.PatternMode mode, int targetColor, int thickness) {
        // Only existing keys are replaced. A mode that was never seeded is ignored without any
        // notice.
        if (patternParams.containsKey(mode)) {
            patternParams.put(mode, new EyebrowsPanel.PatternSize(targetColor, thickness));
        }
    }

    public static EyebrowsPanel.PatternSize getPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternParams, EyebrowsPanel.PatternMode mode) {
        // Missing modes fall back to the THREE_D entry. The result is null only when THREE_D was
        // never seeded either.
        if (patternParams.containsKey(mode)) {
            return patternParams.get(mode);
        }
        return patternParams.get(EyebrowsPanel.PatternMode.THREE_D);
    }

    // Updates the 3D eyebrow sliders and parameters for the current pattern; does nothing for 2D patterns.
    private io.reactivex.Completable buildPatternRx(boolean needUpdateFilter, boolean onlyResetSetting) {
        final YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) skuUnit.getPattern().getData();
        if (!patternData.getBrowStyle().is3d()) {
            return io.reactivex.Completable.complete();
        }

        // The defaults are chosen when a full update is asked for without a reset-only request, or
        // when nothing is stored. For example, selectPattern's true and false gives the defaults,
        // while setExclusiveState with isExclusive false gives true and true, which keeps the
        // stored pair.
        final EyebrowsPanel.PatternSize ps = getPatternParams(patternParams, EyebrowsPanel.PatternMode.THREE_D);
        final SkuUnit2.Filter filter = new SkuUnit2.Filter.Builder()
                .setColorIntensity(needUpdateFilter && !onlyResetSetting || ps == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : ps.first)
                .setShapeIntensity(needUpdateFilter && !onlyResetSetting || ps == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : ps.second)
                .build();
        putPatternParams(patternParams, EyebrowsPanel.PatternMode.THREE_D, filter.getColorIntensity(), filter.getShapeIntensity());
        // A reset-only request just writes the chosen intensities to both seek bars and skips all
        // mask and effects loading.
        if (onlyResetSetting) {
            colorSeekBar.setProgress(filter.getColorIntensity());
            shapeSeekBar.setProgress(filter.getShapeIntensity());
            return io.reactivex.Completable.complete();
        }

        final String paletteId = skuUnit.getPattern().getId();
        final String patternId = skuUnit.getPalette().getId();
        final List<YMKPrimitiveData.Mask> maskList = PanelDataCenter.getMasks(paletteId);
        // Without masks, nothing further is changed. Otherwise only the first mask is used as the
        // geometry fallback.
        if (!CollectionUtils.isEmpty((Collection<?>) maskList)) {
            final YMKPrimitiveData.Mask mask = maskList.get(0);
            // Built-in SKUs take their geometry straight from the mask, and only when an update is
            // asked for. Other SKUs load saved intensities and effects asynchronously.
            if (isBuiltinSkuSelected()) {
                if (needUpdateFilter) {
                    colorSeekBar.setProgress(filter.getColorIntensity());
                    updateEyebrowParams(filter.getShapeIntensity(),
                            mask.getX(),
                            mask.getY(),
                            mask.getThickness(),
                            mask.getStrength(),
                            mask.getDx(),
                            mask.getDy());
                }

                return io.reactivex.Completable.complete();
            } else {
                // Thread handoffs: the color seek bar is set on the main thread, the pattern and
                // palette data are read on the query scheduler, and the parameters are updated
                // back on the main thread.
                return PanelDataCenter.getPatternIntensitiesAsync(paletteId, patternId)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMap(this::applyColorIntensity)
                        .observeOn(DatabaseAccessor.queryScheduler)
                        .flatMap((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) r -> fetchPatternEntries(paletteId, patternId, r))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMapCompletable((io.reactivex.functions.Function<MakeupPattern.MakeupEffects, CompletableSource>) r -> applyMaskEffects(mask, r));
            }
        }

        return io.reactivex.Completable.complete();
    }

    private io.reactivex.SingleSource applyColorIntensity(List patternList) throws Exception {
        // The first element is cast to Integer and becomes the color seek bar value. The emitted
        // true only moves the chain on.
        colorSeekBar.setProgress((Integer) patternList.get(0));
        return io.reactivex.Single.just(true);
    }

    /**
     * The boolean is ignored. The lookup runs when this function is called, which is on the query
     * scheduler thread in the chain above.
     */
    private static io.reactivex.SingleSource fetchPatternEntries(String paletteId, String patternId, Boolean result) throws Exception {
        return io.reactivex.Single.just(PanelDataCenter.getPatternPaletteData(paletteId, patternId));
    }

    // Values of -1 / -1000 in the stored effects mean "not set" and fall back to the mask defaults.
    private CompletableSource applyMaskEffects(YMKPrimitiveData.Mask mask, MakeupPattern.MakeupEffects effects) throws Exception {
        // Maps each stored effect onto a parameter: definition gives shape, curvature gives x,
        // thickness value gives y, position X gives thickness, position Y gives strength, and head
        // and tail positions give dx and dy.
        final int length = effects.getEyebrowDefinitionValue() != -1 ? effects.getEyebrowDefinitionValue() : mask.getShape();
        final int curData = effects.getEyebrowCurvatureValue() != -1000 ? effects.getEyebrowCurvatureValue() : mask.getX();
        final int demandData = effects.getEyebrowThicknessValue() != -1000 ? effects.getEyebrowThicknessValue() : mask.getY();
        final int adjustData = effects.getEyebrowPositionXValue() != -1000 ? effects.getEyebrowPositionXValue() : mask.getThickness();
        final int blendData = effects.getEyebrowPositionYValue() != -1000 ? effects.getEyebrowPositionYValue() : mask.getStrength();
        final int offset = effects.getEyebrowHeadPositionValue() != -1000 ? effects.getEyebrowHeadPositionValue() : mask.getDx();
        final int deltaData = effects.getEyebrowTailPositionValue() != -1000 ? effects.getEyebrowTailPositionValue() : mask.getDy();
        updateEyebrowParams(length, curData, demandData, adjustData, blendData, offset, deltaData);
        return io.reactivex.Completable.complete();
    }

    private void updateEyebrowParams(int targetColor, int level, int opacity, int tilt, int curvature, int port, int amount) {
        // A second fallback applies after the mask fallback. For example, if both the stored
        // definition and the mask shape are -1, the ORIGINAL shape is used. The other values use
        // -1000 as the unset marker.
        int finalColor = targetColor != -1 ? targetColor : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape();
        int finalLevel = level == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getX() : level;
        int finalOpacity = opacity == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getY() : opacity;
        int finalTilt = tilt == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : tilt;
        int finalCurvature = curvature == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getStrength() : curvature;
        int finalPort = port == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDx() : port;
        int finalAmount = amount == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDy() : amount;

        eyebrowParams = new EyebrowParams(finalColor, finalLevel, finalOpacity, finalTilt, finalCurvature, finalPort, finalAmount);
        // The shape seek bar gets the same resolved shape as eyebrowParams.shape, so
        // hideCloseButton applies that value.
        shapeSeekBar.setProgress(targetColor == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : targetColor);
    }

    private void afterSelectionUpdate() {
        colorSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int v, boolean fromUser, boolean fromTouching) {
                // Only user drags record the pair and apply the effect again. Calls to setProgress
                // from code change the bar without applying anything.
                if (fromUser) {
                    // The pair is stored as the new color value with the current shape, and only
                    // after restorePatternState has seeded the THREE_D key.
                    putPatternParams(patternParams, EyebrowsPanel.PatternMode.THREE_D, v, shapeSeekBar.getProgress());
                    hideCloseButton();
                }
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);
        shapeSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int v, boolean fromUser, boolean fromTouching) {
                if (fromUser) {
                    putPatternParams(patternParams, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), v);
                    hideCloseButton();
                }
            }
        };
        shapeSeekBar.setTitleText(R.string.beautifier_shape);

        // Under video consultation, both seek bars are hidden. Their values are still read when
        // effects are built.
        if (VideoConsultationUtility.isEnabled()) {
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            shapeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    @Override
    SkuUnit2.Builder createSkuBuilder(MakeupSetting makeupSetting) {
        // Limits the SKU unit to 3D mode, sets a default pattern id and turns on 3D support.
        return super.createSkuBuilder(makeupSetting)
                .setSupportedMode(SupportedMode.THREE_D)
                .setDefaultPatternId("3D_Eyebrow_12")
                .enableThreeD();
    }

    @Override
    protected void onPanelClosed() {
        super.onPanelClosed();
        // Clears the eyebrow effect from the camera after the base close handling has run.
        clearEffect();
    }

    /**
     * Mutable holder for raw brow geometry. The values are not seek bar progress, and
     * ProgressMapper converts between the two.
     */
    public static class EyebrowParams {
        public int shape, x, y, thickness, strength, dx, dy;

        public EyebrowParams(int shape, int x, int y, int thickness, int strength, int dx, int dy) {
            this.shape = shape;
            this.x = x;
            this.y = y;
            this.thickness = thickness;
            this.strength = strength;
            this.dx = dx;
            this.dy = dy;
        }
    }
}
