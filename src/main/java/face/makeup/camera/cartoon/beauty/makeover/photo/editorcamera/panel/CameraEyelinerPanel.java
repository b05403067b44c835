/*
 * Eyeliner camera panel that turns the selected pattern and palette into a live effect job and
 * keeps a color-picker unit in step with the colors applied. applyEffectAsync and applySlot both
 * resolve colors, register the pattern with PanelDataCenter, submit a job to the camera's effect
 * controller and push colors into the picker through applyColorList, which also enables or
 * disables the picker buttons. The callback built in initColorPicker2 links picker actions back to
 * the panel. Saving writes look colors through PanelDataCenter and ColorPickerStore, and onStart
 * applies an edit slot while onStop restores the slot captured in pendingSlot. colorPickerUnit is
 * assigned only in initColorPicker2, called from onActivityCreated, so the members that use it
 * depend on that call having run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveMakeupItemAdapter2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.callback.ColorPickerCallback;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Eyeliner variant of the pattern-palette panel whose mode is always BeautyMode.EYE_LINES; it adds
 * the picker unit and a SKU event listener to the base panel.
 */
public final class CameraEyelinerPanel extends CameraPatternPalettePanel{
    /**
     * Assigned once in initColorPicker2 and null before onActivityCreated, so applyColorList,
     * onSkuApplied and the panel show and hide hooks expect that call to have happened.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is built after the base class has set itself up; every later use of
        // colorPickerUnit depends on this call.
        initColorPicker2();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffectAsync() {
        ColorItemAdapter.ColorItem paletteItem = paletteAdapter.getSelectedItem();

        String paletteId = paletteItem.getId();
        String patternId = patternAdapter.getSelectedItem().getId();

        // Resolves the color from the forced-refresh SKU and current palette selection; a null
        // result means no usable color.
        YMKPrimitiveData.ColorEntry makeupColor = resolveColorEntry(forceRefresh, getBeautyMode(), paletteAdapter);

        // With no color, the current effect is re-applied and the caller gets an already-failed
        // future instead of a submitted job.
        if(makeupColor == null){
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // Single-color job: the chosen entry is wrapped as a singleton list, and the pattern and
        // palette ids come from the adapters' selections.
        ApplyEffectCtrl.EffectJobBuilder builder = makeupCamera.getEffectController().builder()
                .setMode(getBeautyMode())
                .setPatternId(patternId)
                .setPaletteId(paletteId)
                .setColors(Collections.singletonList(makeupColor))
                .setSettings(effectSettings.getSettings());

        // The builder's first effect is registered with PanelDataCenter before build, so the
        // stored pattern matches the job submitted below.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffect(0));

        ApplyEffectCtrl.EffectJob job = builder.build();

        ListenableFuture<ApplyEffectCtrl.EffectJob> future = makeupCamera.getEffectController().submit(job);
        // On completion, on the main thread, the picker shows the applied color unless takeChanged
        // reports a picker change. The intensity passed is the entry's own, so the single entry
        // keeps its value.
        FutureHelper.addCallback(future, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onComplete() {
                if(!colorPickerUnit.takeChanged()){
                    applyColorList(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        // The future returned is the one the callback watches, so callers see the job result
        // directly.
        return future;
    }

    @Override
    protected List<SkuUnit2.Pattern2> createLocalSkuCompletable() {
        // For built-in SKUs, the patterns are the default eyeliner names, each paired with the
        // current SKU; three default names give three Pattern2 objects sharing one SKU.
        if(forceRefresh.isBuiltin()){
            List<SkuUnit2.Pattern2> result = new ArrayList<>();
            for(String patternName :  LiveMakeupItemAdapter2.getDefaultNames(getBeautyMode())){
                result.add(new SkuUnit2.Pattern2(  forceRefresh.getSku(), patternName));
            }
            return result;
        }
        return super.createLocalSkuCompletable();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean blurOnly) {
        // Live palette adapter, with blurOnly passed through unchanged.
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), blurOnly);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getColorSlot() {
        return DataEditCenterProvider.getEyeLines();
    }

    /**
     * Only onRetry is overridden; it logs a feature-room page view for the eyeliner feature.
     */
    SkuPanel.SkuEventListener skuEventListener = new SkuPanelListener(){
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).log();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

    protected void initColorPicker2(){
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallback(){
            // Holds the eye-line slot to restore. onStart sets it and onStop takes and clears it,
            // so a second onStop without an onStart does nothing.
            private AtomicReference<DataEditCenter.ColorSlotBase> pendingSlot = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
                // Any picker color change re-applies the effect from the current SKU; the passed
                // list itself is not read here.
                applyEffectFromSku();
            }

            @Override
            public Completable buildSaveStream() {
                // Records the selected palette in the picker cache under its SKU id, then returns
                // the stream that writes the look's colors.
                ColorItemAdapter.ColorItem paletteItem = getPaletteAdapter().getSelectedItem();
                SkuUnit2.Palette palette = paletteItem.getPalette();
                ColorPickerCache.getInstance().addEntry(palette.getSkuId(), palette.getId());
                return saveColorRecordStream();
            }

            @Override
            public void saveCurrentColors() {
                persistColorRecord();
            }

            @Override
            public void onRecordCleared() {
                paletteAdapter.clearSelection();
            }

            @Override
            public void applyPicked() {

                ColorItemAdapter.ColorItem paletteItem = getPaletteAdapter().getSelectedItem();
                SkuUnit2.Palette palette = paletteItem.getPalette();

                BasePatternAdapter.PatternItem patternItem = getPatternAdapter().getSelectedItem();
                SkuUnit2.Pattern2 pattern = patternItem.getPattern();

                DataEditCenter.ColorSlotBase slot = getDataEditCenter().getEyeLines();
                List<YMKPrimitiveData.ColorEntry> colors = slot.getColors();

                // The busy session opens before the chain and closes in doFinally, whether the
                // chain completes or fails.
                final BusySession busySession = beginBusySession();

                // Drops the cache entry that buildSaveStream added for this palette.
                ColorPickerCache.getInstance().removeEntry(palette.getSkuId(), palette.getId());

                // Steps run in order: apply and save the slot colors, then update intensities for
                // every saved record of the palette; any error deletes that palette's records.
                // defer holds each step until subscription.
                addDisposable(
                        Completable.defer(() -> applyAndSaveColors(colors, slot, palette, pattern))
                                .andThen(Completable.defer(()-> prepareSaveColorPickerEffect(palette)))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(e -> deleteRecord(palette))
                                .doFinally(busySession::close)
                                .subscribe(() -> {}, RxSchedulers.ON_ERROR)
                );
            }

            private CompletableSource applyAndSaveColors(List<YMKPrimitiveData.ColorEntry> colors, DataEditCenter.ColorSlotBase slot, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) throws Exception {
                // Null or empty colors skip the save and complete at once.
                if (!CollectionUtils.isEmpty(colors)) {
                    // The slot intensity is cast to int and written onto every entry, so 60.0
                    // becomes 60 for each color.
                    applyColorList(colors, (int) slot.getIntensity());
                    return saveColorRecordStream()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(()-> onColorsSaved(colors, palette, pattern)));
                }else{
                    return Completable.complete();
                }
            }

            // Reports the colors as a picker change, which re-applies the effect, then links the
            // palette to this pattern in the store.
            private void onColorsSaved(List<YMKPrimitiveData.ColorEntry> colors, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) {
                onColorsChanged(colors);
                ColorPickerStore.getInstance().linkPattern(palette.getId(), pattern.getId());
            }

            // Each saved record of the palette becomes one intensity update; flatMapCompletable
            // completes when all have finished and fails on the first error.
            private static CompletableSource prepareSaveColorPickerEffect(SkuUnit2.Palette palette) throws Exception {
                return Observable.fromIterable(ColorPickerStore.getInstance().getSavedRecord(palette.getId()))
                        .flatMapCompletable(record -> updateStoreIndex(record));
            }

            // The record's color entries are turned into an index list before the palette's
            // intensities are written for the record's pattern.
            private static CompletableSource updateStoreIndex(ColorPickerStore.ColorPickerRecord record) throws Exception {
                //update color intensity in store
                return PanelDataCenter.updatePaletteIntensitiesAsync(
                        record.getPaletteId(),
                        record.getPatternId(),
                        PanelDataCenter.getColorIndexList((Iterable) record.getColors()));
            }


            private static void deleteRecord(SkuUnit2.Palette palette) throws Exception {
                ColorPickerStore.getInstance().removeRecords(palette.getId());
            }

            @Override
            public void onStart() {
                // When a slot exists, the provider's current eye-line slot is kept for onStop to
                // restore, then the edit slot is applied.
                DataEditCenter.ColorSlotBase defaultSlot = getDataEditCenter().getEyeLines();
                if(defaultSlot != null){
                    pendingSlot.set(DataEditCenterProvider.getEyeLines());
                    runApplyAsync(applySlot(defaultSlot));
                }
            }

            @Override
            public void onStop() {
                // getAndSet clears the reference, so the saved slot is applied at most once.
                DataEditCenter.ColorSlotBase slot = pendingSlot.getAndSet(null);
                if(slot != null){
                    runApplyAsync(applySlot(slot));
                }
            }

            @Override
            public void onEditRequested() {
                openEditView();
            }

            // When the adapter's trigger is set, the picker's colors are first copied onto the
            // selected item and the selection moves to the default position. The look update
            // therefore reads the default item, written with the current makeup specs.
            Completable saveColorRecordStream() {
                //save default look if it is not selected
                if(paletteAdapter.getTrigger()){
                    ColorItemAdapter.ColorItem selectedItem = paletteAdapter.getSelectedItem();
                    selectedItem.setColors(colorPickerUnit.getColors());
                    paletteAdapter.setSelectedPosition(paletteAdapter.getDefaultPosition());
                }

                return PanelDataCenter.updateColorForLookAsync(
                        (YMKPrimitiveData.PaletteData) getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        (YMKPrimitiveData.PatternData) getPatternAdapter().getSelectedItem().getPattern().getData(),
                        MakeupSpecManager.getInstance().getSpecs(),
                        getBeautyMode()
                );

            }

            // Builds fresh edit data, falling back to the provider's eye-line slot when it has
            // none, then overrides the colors with any stored picker colors for the selected
            // palette and pattern. Intensity comes from the first stored color: entries at 40 and
            // 70 give a slot intensity of 40.
            DataEditCenter getDataEditCenter() {
                YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData) paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) patternAdapter.getSelectedItem().getPattern().getData();
                DataEditCenter dataEditCenter = DataEditCenterProvider.buildEditData();
                DataEditCenter.ColorSlotBase slot = dataEditCenter.getEyeLines();
                dataEditCenter.setEyeLines(slot != null ? slot : DataEditCenterProvider.getEyeLines());
                List<YMKPrimitiveData.ColorEntry> colors = ColorPickerStore.getInstance().getColors(paletteData.getId(), patternData.getId());
                if(!CollectionUtils.isEmpty(colors)){
                    slot = dataEditCenter.getEyeLines();
                    slot.setColors(colors);
                    slot.setIntensity(colors.get(0).getIntensity());
                    dataEditCenter.setEyeLines(slot);
                }
                return dataEditCenter;
            }

            // Saves only when no record exists for the slot's palette and pattern. Colors come
            // from the palette's existing record if it has as many entries as the slot, and
            // otherwise from the slot. Each is rebuilt with the slot's intensity: a two-color slot
            // at 55 with a two-color record saves the record's colors at 55.
            void persistColorRecord(){
                DataEditCenter.ColorSlotBase slot = DataEditCenterProvider.getEyeLines();
                if(!ColorPickerStore.getInstance().hasRecord(slot.getPaletteId(), slot.getPatternId())){
                    //store the slot's colors as a custom record
                    ColorPickerStore.ColorPickerRecord colorRecord = ColorPickerStore.getInstance().getRecord(slot.getPaletteId());
                    ImmutableList.Builder<YMKPrimitiveData.ColorEntry> builder = ImmutableList.builder();
                    List<YMKPrimitiveData.ColorEntry> colors;
                    if(colorRecord != null && colorRecord.getColors().size() == slot.getColors().size()){
                        colors = colorRecord.getColors();
                    }else {
                        colors = slot.getColors();
                    }
                    for(int i = 0; i < colors.size(); i++){
                        YMKPrimitiveData.ColorEntry color = new YMKPrimitiveData.ColorEntry(colors.get(i));
                        color.setIntensity((int) slot.getIntensity());
                        builder.add(color);
                    }
                    colorRecord = new ColorPickerStore.ColorPickerRecord.Builder()
                            .setMode(getBeautyMode())
                            .setPaletteId(slot.getPaletteId())
                            .setPatternId(slot.getPatternId())
                            .setColors(builder.build())
                            .build();
                    ColorPickerStore.getInstance().save(colorRecord);
                }
            }

            // Mirrors the slot colors into the picker, then submits an effect job built from the
            // slot's own pattern and palette ids. Null or empty colors take the same failure path as
            // applyEffectAsync.
            private ListenableFuture<ApplyEffectCtrl.EffectJob> applySlot(DataEditCenter.ColorSlotBase slot) {
                List<YMKPrimitiveData.ColorEntry> colors = slot.getColors();

                if(CollectionUtils.isEmpty(colors)){
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }


                // The first entry's intensity is applied to every color, so intensities 30 and 80
                // both become 30.
                applyColorList(colors, colors.get(0).getIntensity());

                ApplyEffectCtrl.EffectJobBuilder builder = makeupCamera.getEffectController().builder()
                        .setMode(getBeautyMode())
                        .setPatternId(slot.getPatternId())
                        .setPaletteId(slot.getPaletteId())
                        .setColors(colors)
                        .setSettings(effectSettings.getSettings());

                PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffect(0));

                ApplyEffectCtrl.EffectJob job = builder.build();

                return makeupCamera.getEffectController().submit(job);
            }

        });
        // Shows the photo button once the unit and its callback exist.
        colorPickerUnit.showPhotoButton();
    }
    
    @Override
    void onSkuApplied(SkuMetadata metadata) {
        // Passes the GUID of each applied SKU to the picker.
        colorPickerUnit.setSkuId(metadata.getSkuGuid());
    }
    
    @Override
    protected void onPanelShown3() {
        // Disables the picker buttons when the panel is shown; applyColorList turns them back on
        // once a non-empty color list is applied.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPanelHidden() {
        List<YMKPrimitiveData.ColorEntry> colors;
        // Resolves the colors by the picker-aware path when that downloader is active and by the
        // legacy path otherwise; the first color's intensity is then applied to all.
        if(SkuDownloader.ColorPickerSkuDownloader.isActive()){
            colors = resolveColors(forceRefresh, getBeautyMode(), paletteAdapter);
        }else {
            colors = resolveColorsLegacy(forceRefresh, getBeautyMode(), paletteAdapter);
        }
        applyColorList(colors, colors.get(0).getIntensity());
    }

    /**
     * Null or empty input disables the picker buttons and leaves the picker's colors as they were.
     * Otherwise every entry's intensity is overwritten in place before the list goes to the picker
     * and the buttons are enabled.
     */
    private void applyColorList(List<YMKPrimitiveData.ColorEntry> colors, int intensity) {
        if(CollectionUtils.isEmpty(colors)){
            colorPickerUnit.setButtonsEnabled(false);
        }else {
            for(YMKPrimitiveData.ColorEntry color: colors){
                color.setIntensity(intensity);
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setButtonsEnabled(true);
        }
    }

}
