/*
 * Drives the hair-dye panel of the live camera by linking a color picker unit to the palette
 * lists, the color and shine seek bars, and the camera's effect controller. Each step branches on
 * selectPatternIfNeeded. When the current SKU's GUID is "SKU_SET_SKU_ID", the panel edits a SKU
 * set and its supported pattern; otherwise it edits the single palette selected in paletteAdapter.
 * The callback created in hasRequiredViews receives picker events, builds DataEditCenter settings
 * and turns them into effect jobs through applyMakeupColors, while hideCloseButton builds the
 * effect job for the current selection. onActivityCreated must run first, because
 * fetchSkuMetadata, onSkuApplied and onPanelHidden dereference colorPickerUnit.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.view.ViewHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.HairDyeParam;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.HairDyeSkuSetAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.SupportedPatternCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.callback.ColorPickerCallback;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;

public final class CameraHairCategoryPanel extends CameraHairPanel {

    /**
     * Created in hasRequiredViews during onActivityCreated and null before that; every later use
     * of it relies on that call having run.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the parent's onActivityCreated, so the picker and its callback are created
        // only once the parent setup has finished and the seek bars are attached at that point.
        hasRequiredViews();
    }

    @Override
    public final View getPanelView() {
        // Returns null when the fragment has no view yet or it has been destroyed; otherwise it
        // returns the container with id liveColorContainerView.
        return (getView() != null) ? getView().findViewById(R.id.liveColorContainerView) : null;
    }

    @Override
    protected void fetchSkuMetadata(String skuId) {
        // Only hands the SKU id to the picker unit; nothing is loaded here.
        colorPickerUnit.setSkuId(skuId);
    }

    /**
     * True only when a SKU unit exists, it has a current SKU, and that SKU's GUID equals the
     * literal "SKU_SET_SKU_ID". A missing unit or SKU gives false, which selects the
     * single-palette branch. The check is read again on every call, so a SKU change between two
     * calls switches the branch.
     */
    private boolean selectPatternIfNeeded() {
        return skuUnit != null && skuUnit.getSku() != null &&
                "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid());
    }

    private void hasRequiredViews() {
        // The anonymous callback holds all picker behaviour; nearly every method in it splits into
        // a SKU-set branch and a single-palette branch.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallback() {
            // Holds the hair-dye setting captured by onRestoreSettings so that onClearSettings can
            // apply it again; getAndSet(null) there makes each captured value apply at most once.
            private AtomicReference<DataEditCenter.ColorListItem> pendingSettings = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
                // Colour changes trigger reapplyEffect only in single-palette mode; in SKU-set
                // mode nothing is applied here.
                if (!selectPatternIfNeeded())
                    reapplyEffect();
            }

            @Override
            public io.reactivex.Completable preparePreview() {
                // SKU-set previews complete at once, without touching the palette adapter.
                if (selectPatternIfNeeded())
                    return io.reactivex.Completable.complete();

                // Assumes the palette adapter has a selected item and that it is a ColorItem; the
                // cast fails otherwise.
                SkuUnit2.Palette selectedPalette = ((ColorItemAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getPalette();
                // Adds a ColorPickerCache entry keyed by the selected palette's SKU id and palette
                // id before the colors are applied; onStartEditing removes the same pair with
                // removeEntry.
                ColorPickerCache.getInstance().addEntry(selectedPalette.getSkuId(), selectedPalette.getId());
                return applyMakeupAndGetObservable();
            }

            @Override
            public void onConfirm() {
                if (selectPatternIfNeeded()) {
                    // Makes sure the set's GUID is a key in ColorPickerCache; onStartEditing and
                    // logUploadResult remove it with removeKey.
                    ColorPickerCache.getInstance().ensureKey(
                            skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid());

                    // Applies the edited dye setting to the camera right away when one exists;
                    // without edit data the apply is skipped, but the pattern steps below still
                    // run.
                    DataEditCenter.ColorListItem colorListItem = colorPickerUnit.getEditData().getHairDyeSetting();
                    if (colorListItem != null)
                        runApplyAsync(applyMakeupColors(colorListItem));

                    // Writes the edited colors into each palette of the set on the database query
                    // scheduler, then refreshes the SKU-set list on the main thread once all
                    // updates complete.
                    getPatternObservable()
                            .subscribeOn(DatabaseAccessor.queryScheduler)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(RxObservers.fromAction(this::onSaveDone));

                    // Rebuilds and stores the supported pattern from the same edit data; this
                    // starts at once and does not wait for the palette updates above.
                    updateSkuSetSupportedPattern();
                } else {
                    // Single-palette mode persists the current hair-dye colors as the
                    // default-pattern record in ColorPickerStore.
                    saveDefaultSettings();
                }
            }

            private void onSaveDone() throws Exception {
                // paletteAdapter2 can be null here; the refresh is then skipped.
                if (paletteAdapter2 != null) paletteAdapter2.refresh();
            }

            @Override
            public void onCancel() {
                // Cancel only redraws the visible list; no effect is applied again here.
                if (selectPatternIfNeeded()) {
                    if (paletteAdapter2 != null) {
                        paletteAdapter2.refresh();
                    }
                } else {
                    paletteAdapter.notifyItemsChanged();
                }
            }

            @Override
            public void onStartEditing() {
                if (selectPatternIfNeeded()) {
                    // Marks the set as changed before its edit data is rebuilt.
                    skuSetChanged = true;
                    // The busy session is closed by doFinally, whether the palette updates succeed
                    // or fail.
                    final BusySession busySession = beginBusySession();
                    // Builds edit data from the cached supported pattern and the current seek-bar
                    // positions, hands it to the picker, and then rewrites the stored pattern from
                    // it.
                    DataEditCenter tempData = buildSettingsFromPattern();
                    updateSettings(tempData);
                    updateSkuSetSupportedPattern();
                    // Drops the set's GUID key from ColorPickerCache; onConfirm adds it back with
                    // ensureKey.
                    ColorPickerCache.getInstance().removeKey(
                            skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid());
                    // Registered with addDisposable; once every palette update completes, the
                    // rebuilt settings are applied on the main thread.
                    addDisposable(getPatternObservable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(() -> applyDataEditorSettings(tempData),
                                    this::logRestoreFailure));
                } else {
                    // Single-palette mode starts from the saved record of the selected palette.
                    DataEditCenter.ColorListItem colorListItem = buildSettingsFromPattern().getHairDyeSetting();
                    List<YMKPrimitiveData.ColorEntry> colors = colorListItem != null ? colorListItem.getColors() : null;
                    // With no hair-dye setting or no saved colors there is nothing to edit, so
                    // editing does not start.
                    if (CollectionUtils.isEmpty(colors)) {
                        return;
                    }

                    // Loads the saved colors into the picker and enables its buttons before the
                    // effect is applied again.
                    logSkuSetIds(colors);

                    final BusySession busySession = beginBusySession();
                    // Removes the entry for this SKU and palette pair, the reverse of addEntry in
                    // preparePreview.
                    ColorPickerCache.getInstance().removeEntry(
                            colorListItem.getSkuMetadata().getGuid(), colorListItem.getPaletteGuid());
                    // Copies the picker colors into the selected palette and applies them;
                    // afterwards, on the main thread, onColorsChanged receives the saved list,
                    // which reapplies the effect in this mode.
                    addDisposable(applyMakeupAndGetObservable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(busySession::close)
                            .subscribe(() -> applyListColors(colors),
                                    this::logResetFailure));
                }
            }

            // Applies the dye setting asynchronously and refreshes the SKU-set list if that
            // adapter exists.
            private void applyDataEditorSettings(DataEditCenter setting) throws Exception {
                runApplyAsync(applyMakeupColors(setting.getHairDyeSetting()));
                if (paletteAdapter2 != null)
                    paletteAdapter2.refresh();
            }

            private void logRestoreFailure(Throwable throwable) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", throwable);
            }

            private void logResetFailure(Throwable throwable) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", throwable);
            }

            // Goes through onColorsChanged so that the same mode check applies to the reset
            // colors.
            private void applyListColors(List<YMKPrimitiveData.ColorEntry> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override
            public void onRestoreSettings() {
                // Applies the settings rebuilt from the pattern or saved record, after saving the
                // provider's current hair-dye setting so that onClearSettings can return to it.
                DataEditCenter.ColorListItem tempSetting = buildSettingsFromPattern().getHairDyeSetting();
                if (tempSetting != null) {
                    pendingSettings.set(DataEditCenterProvider.getHairDye());
                    runApplyAsync(applyMakeupColors(tempSetting));
                }
            }

            @Override
            public void onClearSettings() {
                // Takes and clears the saved setting, so a second call without a new
                // onRestoreSettings does nothing.
                DataEditCenter.ColorListItem prevSetting = pendingSettings.getAndSet(null);
                if (prevSetting != null) {
                    runApplyAsync(applyMakeupColors(prevSetting));
                }
            }

            @Override
            public void onReset() {
                // Reset reopens the edit view through the base panel.
                openEditView();
            }

            @Override
            public io.reactivex.Completable buildUploadObservable() {
                // Only SKU sets are uploaded; single-palette mode completes at once.
                if (selectPatternIfNeeded()) {
                    SkuSet skuSet = skuUnit.getItemAction().getCurrentVariant().getSkuSet();
                    SkuSet.Info skuSetInfo = skuSet.getInfo();
                    // Loads the set's items, builds and sends the JSON payload from the main
                    // thread, then logs the response status and drops the set's cache key.
                    return skuUnit.getItemAction().getCurrentVariant().getSkuItemsSingle().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .flatMap((io.reactivex.functions.Function<Collection<SkuSetItem>, io.reactivex.SingleSource<BaseResponse>>) skuRefs ->
                                    buildSkuSetUploadData(skuSet, skuSetInfo, skuRefs))
                            .flatMapCompletable(baseResponse -> logUploadResult(skuSet, baseResponse));
                } else
                    return io.reactivex.Completable.complete();
            }


            // Turns each set item into a SKU/palette GUID pair, and each supported pattern of the
            // current variant into a SupportedPattern with its thumbnail, ombre values and color
            // references. The ombre values are parsed from metadata strings, so a missing or
            // non-numeric value throws inside the flatMap and ends the upload with an error.
            private io.reactivex.SingleSource<BaseResponse> buildSkuSetUploadData(SkuSet skuSet, SkuSet.Info skuSetInfo, Collection<SkuSetItem> skuRefs) throws Exception {
                List<SkuSetsResponse.SkuItemRef> items = new ArrayList<>();
                for (SkuSetItem skuRef : skuRefs) {
                    items.add(new SkuSetsResponse.SkuItemRef(skuRef.getSkuGuid(), skuRef.getPaletteGuid()));
                }

                List<SkuSetsResponse.SupportedPattern> supportedPatterns = new ArrayList<>();
                for (SkuSetSupportedPattern pattern : skuUnit.getItemAction().getCurrentVariant().getPatterns()) {
                    SkuSetSupportedPattern.ParsedMetadata metadata = pattern.getParsedMetadata();
                    supportedPatterns.add(new SkuSetsResponse.SupportedPattern(
                            pattern.getGuid(), metadata.THUMBNAIL,
                            Float.valueOf(metadata.OMBRE_RANGE),
                            Float.valueOf(metadata.OMBRE_LINE_OFFSET),
                            pattern.getColorReferences()));
                }

                // Packs the set-level fields together with the item list and the pattern list into
                // one object for serialization.
                SkuSetsResponse.SkuSet2 skuSetData = new SkuSetsResponse.SkuSet2(skuSet.getGuid(), skuSet.getType(),
                        skuSetInfo.NAME, skuSetInfo.THUMBNAIL, skuSetInfo.SHOPPING_URL,
                        skuSet.getStartDate(), skuSet.getEndDate(), skuSet.getLastModified(),
                        skuSet.getExtraInfo(),
                        items, supportedPatterns);

                Log.d("CameraHairCategoryPanel", "Upload sku set: " + ApiResponse.GSON.toJson(skuSetData));
                // The same JSON string that was logged is sent as the payload, together with the
                // name of the color-picker downloader's environment.
                return new NetworkCache.PayloadResponseTask(ApiResponse.GSON.toJson(skuSetData),
                        SkuDownloader.ColorPickerSkuDownloader.getEnv().name()).toSingle();
            }

            // Runs whatever status the response carries: it logs the status, removes the set's
            // GUID key from ColorPickerCache and completes.
            private CompletableSource logUploadResult(SkuSet skuSet, BaseResponse response) throws Exception {
                Log.d("CameraHairCategoryPanel", "Upload sku set: " + response.getStatus());
                ColorPickerCache.getInstance().removeKey(skuSet.getGuid());
                return io.reactivex.Completable.complete();
            }

            // Copies the picker colors into the selected palette item and redraws that row. It
            // moves the color seek bar to the intensity of the picker's selected color, updates
            // VenusHelper's palette, and returns the async color update that uses
            // MakeupSpecManager's current settings. For example, picker colors at intensities 40
            // and 70 with selected index 1 set the seek bar to 70.
            io.reactivex.Completable applyMakeupAndGetObservable() {
                if (paletteAdapter.hasSelection()) {
                    ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).
                            setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                // Throws if the picker's selected index falls outside its color list.
                colorSeekBar.setProgress(((YMKPrimitiveData.ColorEntry) colorPickerUnit.getColors()
                        .get(colorPickerUnit.getSelectedIndex())).getIntensity());

                // The VenusHelper update and the returned Completable both take the palette data
                // of the same selected item.
                VenusHelper.getInstance().updatePalette((YMKPrimitiveData.Palette) ((ColorItemAdapter.ColorItem)
                        paletteAdapter.getSelectedItem()).getPalette().getData());

                return PanelDataCenter.updateColorAsync((YMKPrimitiveData.Palette)
                                ((ColorItemAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).
                                        getPalette().getData(),
                        MakeupSpecManager.getInstance().getMakeupSettings(),
                        getBeautyMode());
            }

            // Returns an empty Completable outside SKU-set mode, so callers can chain it without
            // checking the mode.
            io.reactivex.Completable getPatternObservable() {
                if (selectPatternIfNeeded()) {
                    return skuUnit.getItemAction().getCurrentVariant().getSkuItemsSingle()
                            .flatMapCompletable(skuRefs -> buildPanelDataObservable(skuRefs));
                } else
                    return io.reactivex.Completable.complete();
            }

            private CompletableSource buildPanelDataObservable(Collection<SkuSetItem> skuRefs) throws Exception {
                List<io.reactivex.Completable> earlyUpdates = new ArrayList<>();
                // Each SKU set item gets its own palette update. When the edit data has colors,
                // they replace the stored colors of every palette alike. The updates are combined
                // into one Completable.
                for (SkuSetItem skuRef : skuRefs) {
                    // Each palette is looked up by the item's palette GUID; the edit data is read
                    // again for every item.
                    YMKPrimitiveData.Palette paletteCosmetic = PanelDataCenter.getPaletteById(skuRef.getPaletteGuid());
                    DataEditCenter.ColorListItem colorListItem = colorPickerUnit.getEditData().getHairDyeSetting();
                    if (colorListItem != null && !CollectionUtils.isEmpty(colorListItem.getColors())) {
                        paletteCosmetic.setColors(colorListItem.getColors());
                    }

                    // Uses the makeup settings from the picker's edit data, not
                    // MakeupSpecManager's current ones as applyMakeupAndGetObservable does.
                    io.reactivex.Completable earlyPaletteUpdate = PanelDataCenter.updateColorAsync(paletteCosmetic,
                            colorPickerUnit.getEditData().getMakeupSettings(), getBeautyMode());
                    earlyUpdates.add(earlyPaletteUpdate);
                }

                // merge subscribes to all updates at once and completes when all have completed; a
                // set with no items completes at once.
                return io.reactivex.Completable.merge(earlyUpdates);
            }

            DataEditCenter buildSettingsFromPattern() {
                if (selectPatternIfNeeded()) {
                    DataEditCenter dataEditCenter = colorPickerUnit.getEditData();

                    // The seek-bar positions become the slot's dye intensity and the list item's
                    // shine intensity.
                    int dyeIntensity = colorSeekBar.getProgress();
                    int shineIntensity = shineSeekBar.getProgress();

                    SkuSelection.SkuVariant selectedVariant = skuUnit.getItemAction().getCurrentVariant();
                    SkuSetSupportedPattern pattern = SupportedPatternCache.getInstance()
                            .getPattern(selectedVariant.getSkuSet().getGuid());
                    // With no cached pattern for the set, the picker's edit data is returned
                    // unchanged.
                    if (pattern != null) {
                        List<YMKPrimitiveData.ColorEntry> colors = SkuSelection.getColorEntries(pattern);
                        SkuMetadata metadata = SkuSelection.metadataOf(selectedVariant);

                        List<String> supportedSkuSets = SkuSelection.SkuVariant.getPaletteIds(pattern);

                        String patternMetadataID = pattern.getGuid();

                        String ombreRangeText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        // A missing ombre value defaults to 0, and a non-numeric one throws; for
                        // example, "0.35" gives 0.35f and an absent key gives 0f.
                        float ombreRangeValue = Float.valueOf((ombreRangeText == null) ? "0" : ombreRangeText);
                        String ombreOffsetText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        float ombreLineOffset = Float.valueOf((ombreOffsetText == null) ? "0" : ombreOffsetText);

                        DataEditCenter.ColorSlotBase colorSlot = new DataEditCenter.ColorSlotBase(
                                metadata, patternMetadataID, "", null, colors, dyeIntensity);

                        colorSlot.setSkuSetGuid(selectedVariant.getSkuSet().getGuid());

                        DataEditCenter.ColorListItem dataItem = new DataEditCenter.ColorListItem(colorSlot, shineIntensity);
                        dataItem.setOmbreRange(ombreRangeValue);
                        dataItem.setOmbreLineOffset(ombreLineOffset);
                        dataItem.setPaletteGuids(supportedSkuSets);

                        // Both intensity lists are built by converting each color entry to a
                        // picker color, so they line up index by index with colors;
                        // updateSkuSetSupportedPattern reads them at the same positions as the
                        // palette GUIDs.
                        dataItem.setColorIntensities(FluentIterable.from(colors).transform(this::toColorIntensity).toList());
                        dataItem.setShineIntensities(FluentIterable.from(colors).transform(this::toShineIntensity).toList());

                        // Changes and returns the picker's own edit-data object rather than a new
                        // one.
                        dataEditCenter.setHairDyeSetting(dataItem);
                    }
                    return dataEditCenter;
                } else {
                    // Single-palette branch: the saved record is looked up by the selected
                    // palette's GUID.
                    YMKPrimitiveData.Palette paletteCosmetic = (YMKPrimitiveData.Palette)
                            ((ColorItemAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).
                                    getPalette().getData();
                    ColorPickerStore.ColorPickerRecord savedRecord =
                            ColorPickerStore.getInstance().getRecord(paletteCosmetic.getGuid());
                    if (savedRecord == null) {
                        // Without a saved record a fresh, empty DataEditCenter is returned.
                        return new DataEditCenter();
                    } else {
                        DataEditCenter dataEditCenter = DataEditCenterProvider.buildEditData();
                        // Falls back to the provider's hair-dye setting when the built edit data
                        // has none.
                        dataEditCenter.setHairDyeSetting(dataEditCenter.getHairDyeSetting() != null
                                ? dataEditCenter.getHairDyeSetting() : DataEditCenterProvider.getHairDye());
                        List<YMKPrimitiveData.ColorEntry> colors = savedRecord.getColors();
                        if (!CollectionUtils.isEmpty(colors)) {
                            DataEditCenter.ColorListItem settingItem = dataEditCenter.getHairDyeSetting();
                            settingItem.setColors(colors);
                            // The first saved color's intensity becomes the overall intensity; for
                            // example, saved intensities 55 and 80 give 55.
                            settingItem.setIntensity(colors.get(0).getIntensity());

                            dataEditCenter.setHairDyeSetting(settingItem);
                        }

                        return dataEditCenter;
                    }
                }
            }

            private Integer toColorIntensity(YMKPrimitiveData.ColorEntry colorEntry) {
                return ViewHelper.toPickerColor(colorEntry).getColorIntensity();
            }

            private Integer toShineIntensity(YMKPrimitiveData.ColorEntry colorEntry) {
                return ViewHelper.toPickerColor(colorEntry).getShineIntensity();
            }

            // Stores a default-pattern record for the current hair-dye palette unless one already
            // exists. Colors come from the palette's existing record when its color count matches
            // the setting's, and from the setting otherwise; each gets the setting's overall
            // intensity. Example: a setting with 2 colors at intensity 60 and a record with 2
            // colors stores the record's colors at 60, while a record with 3 colors is ignored and
            // the setting's 2 colors are used.
            void saveDefaultSettings() {
                DataEditCenter.ColorListItem makeupConfig = DataEditCenterProvider.getHairDye();
                if (makeupConfig == null) {
                    // Logs with a new Throwable so the stack is recorded; nothing is stored.
                    Log.w("CameraHairCategoryPanel", "hairDyeSetting is null.", new Throwable("hairDyeSetting is null"));
                    return;
                }

                // An existing record for this palette and the default pattern is never
                // overwritten.
                if (ColorPickerStore.getInstance().hasRecord(makeupConfig.getPaletteGuid(),
                        YMKPrimitiveData.PatternData.DEFAULT.getGuid()))
                    return;

                ColorPickerStore.ColorPickerRecord savedRecord =
                        ColorPickerStore.getInstance().getRecord(makeupConfig.getPaletteGuid());

                // generate a private list
                ImmutableList.Builder<YMKPrimitiveData.ColorEntry> colorListBuilder = ImmutableList.builder();
                List<YMKPrimitiveData.ColorEntry> newColors =
                        (savedRecord != null && savedRecord.getColors().size() == makeupConfig.getColors().size())
                        ? savedRecord.getColors() : makeupConfig.getColors();
                for (int i = 0; i < newColors.size(); i++) {
                    // A new ColorEntry is built from each source entry before its intensity is
                    // changed.
                    YMKPrimitiveData.ColorEntry entry = new YMKPrimitiveData.ColorEntry(newColors.get(i));
                    entry.setIntensity((int) makeupConfig.getIntensity());
                    colorListBuilder.add(entry);
                }

                // The record is keyed by beauty mode, palette GUID and the default pattern GUID,
                // and it holds the immutable color list.
                ColorPickerStore.ColorPickerRecord makeupRecord =
                        new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteGuid(makeupConfig.getPaletteGuid())
                                .setPatternGuid(YMKPrimitiveData.PatternData.DEFAULT.getGuid())
                                .setColors(colorListBuilder.build())
                                .build();

                ColorPickerStore.getInstance().save(makeupRecord);
            }

            // Rebuilds the variant's supported pattern from the picker's edit data, with one color
            // reference per palette GUID. Each reference takes the palette color index from the
            // original pattern's reference at the same position, and its color and shine
            // intensities from the edit data. Example: GUIDs p1 and p2, original indices 0 and 1,
            // and color intensities 50 and 70 give references (p1, 0, 50) and (p2, 1, 70), each
            // with its shine intensity.
            private void updateSkuSetSupportedPattern() {
                if (!selectPatternIfNeeded())
                    return;

                SkuSelection.SkuVariant selectedVariant = skuUnit.getItemAction().getCurrentVariant();
                DataEditCenter.ColorListItem data = colorPickerUnit.getEditData().getHairDyeSetting();
                // Returns when there is no hair dye edit data or when the variant is
                // SkuSelection.SkuVariant.EMPTY; there is nothing to rebuild.
                if (data == null || selectedVariant == SkuSelection.SkuVariant.EMPTY)
                    return;

                List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> newReferences = new ArrayList<>();

                SkuSetSupportedPattern original = selectedVariant.getFirstPattern();
                if (original != null) {
                    // The color references are stored as a JSON string in the pattern metadata; a
                    // parse that gives null or an empty list ends the method without changes.
                    String colorMetadata = original.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                    List<SkuSetSupportedPattern.ColorReference> references = ApiResponse.GSON.fromJson(colorMetadata,
                            new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                            }.getType());
                    if (CollectionUtils.isEmpty(references))
                        return;

                    // references, getColorIntensities() and getShineIntensities() are read at the
                    // same index i, so each must be at least as long as getPaletteGuids().
                    for (int i = 0; i < data.getPaletteGuids().size(); i++) {
                        String colorGuid = data.getPaletteGuids().get(i);

                        Map<SkuSetSupportedPattern.ColorReferenceKeys, String> newReference =
                                new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                        newReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, colorGuid);
                        newReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index,
                                String.valueOf(references.get(i).paletteColorIndex));
                        newReference.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity,
                                String.valueOf(data.getColorIntensities().get(i)));
                        newReference.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity,
                                String.valueOf(data.getShineIntensities().get(i)));
                        newReferences.add(newReference);
                    }

                    // The new pattern keeps the original pattern GUID and takes the edit data's
                    // ombre offset and range as strings, plus the serialized new references.
                    SkuSetSupportedPattern newMetadata = new SkuSetSupportedPattern.Builder(selectedVariant.getSkuSet().getGuid())
                            .setPatternGuid(original.getGuid())
                            .setMetadata(PanelDataCenter.SkuSetSync.buildPatternMetadataWith(original,
                                    String.valueOf(data.getOmbreLineOffset()), String.valueOf(data.getOmbreRange()),
                                    ApiResponse.GSON.toJson(newReferences, ArrayList.class)))
                            .build();

                    // The variant's in-memory patterns are replaced by this single rebuilt
                    // pattern.
                    selectedVariant.setPatterns(Collections.singletonList(newMetadata));

                    // The same pattern is written to storage asynchronously; only success is
                    // logged.
                    PanelDataCenter.SkuSetSync.updateSkuSetPatternAsync(newMetadata)
                            .subscribe(RxObservers.fromAction(this::logPatternUpdateSuccess));
                }
            }

            private void logPatternUpdateSuccess() throws Exception {
                Log.d("CameraHairCategoryPanel", "updateSkuSetSupportedPattern success.");
            }

            // Turns a ColorListItem into an effect job. It builds a HairDyeParam with one color
            // slot per palette GUID, the ombre values and the makeup spec, and adds job fields
            // from the item and the shine seek bar. The SKU-set GUID is filled only in SKU-set
            // mode and is "" otherwise. With null colors, the current effect is applied again and
            // a failed future is returned.
            private ListenableFuture<ApplyEffectCtrl.EffectJob> applyMakeupColors(
                    DataEditCenter.ColorListItem makeupConfig) {
                List<YMKPrimitiveData.ColorEntry> makeupColor = makeupConfig.getColors();

                if (makeupColor == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture
                            (new IllegalArgumentException("makeupColor == null"));
                }

                HairDyeParam.Builder builder = new HairDyeParam.Builder();
                builder.setColorSlots(HairDyeParam.createColorSlots(makeupConfig.getPaletteGuids(), makeupColor))
                        .setOmbreLineOffset(makeupConfig.getOmbreLineOffset()).setOmbreRange(makeupConfig.getOmbreRange())
                        .setMakeupSpec((String) makeupConfig.getMakeupSpec());
                // In single-palette mode this also loads the colors into the picker.
                logSkuSetIds(makeupColor);

                ApplyEffectCtrl.EffectJobBuilder jobBuilder = camera.getApplyEffectCtrl().newEffectJobBuilder().
                        setBeautyMode(getBeautyMode()).
                        setPaletteGuid(makeupConfig.getPaletteGuid()).
                        setPatternGuid(makeupConfig.getPatternGuid()).
                        setColors(makeupColor).
                        setSkuSetGuid(selectPatternIfNeeded() ?
                                skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid() : "").
                        setHairDyeParam(builder.build()).
                        setShineIntensity(shineSeekBar.getProgress()).
                        setSuspended(cameraSettings.isSuspended());
                // The pattern effect is applied to the first effect parameter before the job is
                // built from it.
                PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectParam(0));
                ApplyEffectCtrl.EffectJob effectJob = jobBuilder.build();
                return camera.getApplyEffectCtrl().applyEffect(effectJob);
            }
        });

        colorPickerUnit.showPhotoButton();

        colorPickerUnit.setSeekBars(shineSeekBar, colorSeekBar);

        // Only when ColorPickerSkuDownloader.isIgnoreStatus() is true; the other three margins are
        // kept.
        if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            // drop the bottom margin of the menu container
            View liveGroupOfMenuView = findChildView(R.id.liveCamMenuContainer);
            // The cast requires the container's layout params to be RelativeLayout params;
            // setLayoutParams is needed for the changed margin to take effect.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    liveGroupOfMenuView.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                    layoutParams.rightMargin, 0);
            liveGroupOfMenuView.setLayoutParams(layoutParams);
        }
    }

    @Override
    void onSkuApplied(final SkuMetadata sku) {
        // Hands the applied SKU's GUID to the picker, as fetchSkuMetadata does.
        colorPickerUnit.setSkuId(sku.getGuid());
    }

    @Override
    protected void onPanelHidden() {
        // Picker buttons stay disabled while the panel is hidden; logSkuSetIds and updateSettings
        // can enable them again.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPanelShown3() {
        // SKU-set mode loads the provider's hair-dye setting into the picker; otherwise the panel
        // clicks the active palette item when the downloader is active, and the default item when
        // it is not.
        if (selectPatternIfNeeded()) {
            DataEditCenter editCenter = DataEditCenterProvider.buildEditData();
            editCenter.setHairDyeSetting(DataEditCenterProvider.getHairDye());
            updateSettings(editCenter);
        } else
            onPaletteItemClick((SkuDownloader.ColorPickerSkuDownloader.isActive())
                    ? findActivePaletteItem(skuUnit, getBeautyMode(), paletteAdapter)
                    : findDefaultPaletteItem(skuUnit, getBeautyMode(), paletteAdapter));
    }

    /**
     * Builds and applies the effect job for the current selection in one of three cases: a SKU
     * set, a two-color gradient palette, or a single color. An invalid selection reapplies the
     * current effect and returns a failed future. The success callback keeps the picker in step
     * with what was applied.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> hideCloseButton() {
        final List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();

        // The ids stay empty in whichever branch does not set them; single-palette mode sends ""
        // as the SKU-set GUID.
        String paletteId = "", patternId = "", skuId = "";
        float ombreRangeValue = 0;
        float ombreOffset = 0;

        HairDyeParam.Builder builder = new HairDyeParam.Builder();
        SkuSelection.SkuVariant selectedVariant = null;
        if (selectPatternIfNeeded()) {
            selectedVariant = skuUnit.getItemAction().getCurrentVariant();
            skuId = selectedVariant.getSkuSet().getGuid();
            List<String> paletteGuids = new ArrayList<>();

            // For the EMPTY variant no colors or GUIDs are added, so the color slots are built
            // from empty lists and both ombre values stay 0.
            if (selectedVariant != SkuSelection.SkuVariant.EMPTY) {
                SkuSetSupportedPattern pattern = selectedVariant.getFirstPattern();
                colors.addAll(SkuSelection.getColorEntries(pattern));
                paletteGuids = SkuSelection.SkuVariant.getPaletteIds(pattern);

                if (pattern != null) {
                    patternId = pattern.getGuid();

                    String ombreRangeText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing ombre range defaults to 0, and a non-numeric value throws.
                    ombreRangeValue = Float.valueOf((ombreRangeText == null) ? "0" : ombreRangeText);
                    String ombreOffsetText = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreOffsetText = (ombreOffsetText == null) ? "0" : ombreOffsetText;
                    ombreOffset = Float.valueOf(ombreOffsetText);
                }
            }
            builder.setColorSlots(HairDyeParam.createColorSlots(paletteGuids, colors))
                    .setOmbreLineOffset(ombreOffset).setOmbreRange(ombreRangeValue);
        } else if (paletteAdapter != null && paletteAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION) {
            paletteId = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
            SkuUnit2.Palette selectedPalette = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();

            // Two-color palettes are handled as gradients: the pattern, its palette intensities
            // and its makeup effects are loaded on the calling thread through blockingGet and
            // get().
            if (((YMKPrimitiveData.Palette) selectedPalette.getData()).getColorCount() == 2) {
                colors.addAll(selectedPalette.getColors());

                YMKPrimitiveData.PatternData data = (YMKPrimitiveData.PatternData) PanelDataCenter.getPatternAsync(paletteId).blockingGet();
                List<Integer> intensities = (List<Integer>) PanelDataCenter.getPatternPaletteIntensitiesAsync(data.getGuid(),
                        selectedPalette.getId(), selectedPalette.getData().getColorCount()).get();
                MakeupPattern.MakeupEffects makeupEffects = PanelDataCenter.
                        getPatternPaletteData(data.getGuid(), selectedPalette.getId());
                List<Integer> finalIntensities = new ArrayList<>();
                // The intensities are a comma-separated string, and each piece is trimmed and
                // parsed; for example, "30, 70" gives 30 and 70, and a non-numeric piece throws
                // NumberFormatException.
                String[] intensityList = makeupEffects.getIntensities().split(",");
                for (String intensity : intensityList) {
                    finalIntensities.add(Integer.parseInt(intensity.trim()));
                }
                float ombreRange = data.getOmbreRange();
                ombreOffset = data.getOmbreLineOffset();
                // -1.0f marks an unset value, in which case the builder keeps its own default.
                if (-1.0f != ombreRange)
                    builder.setOmbreRange(ombreRange);
                if (-1.0f != ombreOffset)
                    builder.setOmbreLineOffset(ombreOffset);

                builder.setColorSlots(HairDyeParam.createGradientColorSlots(Collections.singletonList(paletteId),
                        intensities, finalIntensities));
                builder.setMakeupSpec(MakeupSpecManager.getInstance().getMakeupSpec(paletteId));
                patternId = data.getGuid();
            } else {
                // A single color takes its intensity and shine from the two seek bars; with no
                // selected color, the current effect is applied again and the call fails.
                YMKPrimitiveData.ColorEntry colorEntry = getSelectedColor(skuUnit,
                        getBeautyMode(), paletteAdapter);
                if (colorEntry == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture
                            (new IllegalArgumentException("makeupColor == null"));
                }
                colorEntry.setIntensity(colorSeekBar.getProgress());
                colorEntry.setShineIntensity(shineSeekBar.getProgress());
                colors.add(colorEntry);

                builder.setColorSlots(HairDyeParam.createColorSlots(Collections.singletonList(paletteId), colors));
            }
        } else {
            // Logs whether the adapter is missing or has no selection, applies the current effect
            // again, and returns a failed future.
            Log.e("CameraHairCategoryPanel", "[applyEffect] - " + ((paletteAdapter == null) ?
                    "palette adapter is null" : "palette adapter position is invalid (-1)"));
            applyCurrentEffect();
            return Futures.immediateFailedFuture
                    (new IllegalArgumentException("invalid activated position"));
        }

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = camera.getApplyEffectCtrl().newEffectJobBuilder().
                setBeautyMode(getBeautyMode()).
                setPaletteGuid(paletteId).
                setPatternGuid(patternId).
                setSkuSetGuid(skuId).
                setColors(colors).
                setHairDyeParam(builder.build()).
                setSuspended(cameraSettings.isSuspended());

        // SKU-set jobs apply the effect with the variant's SKU metadata, while palette jobs apply
        // the pattern effect.
        if (selectedVariant != null)
            PanelDataCenter.applyEffectWithSku(getBeautyMode(), jobBuilder.getEffectParam(0),
                    SkuSelection.metadataOf(selectedVariant));
        else
            PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectParam(0));
        ApplyEffectCtrl.EffectJob effectJob = jobBuilder.build();

        ListenableFuture<ApplyEffectCtrl.EffectJob> ourFuture = camera.getApplyEffectCtrl().applyEffect(effectJob);

        // Runs on the main thread. SKU-set mode reloads the provider's hair-dye setting into the
        // picker; otherwise the applied colors are loaded into the picker unless takeChanged()
        // returns true.
        FutureHelper.addCallback(ourFuture, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectJob job) {
                if (selectPatternIfNeeded()) {
                    DataEditCenter editCenter = DataEditCenterProvider.buildEditData();
                    editCenter.setHairDyeSetting(DataEditCenterProvider.getHairDye());
                    updateSettings(editCenter);
                } else if (!colorPickerUnit.takeChanged())
                    logSkuSetIds(colors);
            }
        }, CallingThread.MAIN);
        return ourFuture;
    }

    /**
     * Only in single-palette mode: non-empty colors are loaded into the picker and its buttons are
     * enabled, while null or empty colors disable them; SKU-set mode leaves the picker untouched.
     */
    private void logSkuSetIds(List<YMKPrimitiveData.ColorEntry> colors) {
        if (!selectPatternIfNeeded()) {
            if (!CollectionUtils.isEmpty(colors)) {
                colorPickerUnit.setColors(colors);
                colorPickerUnit.setButtonsEnabled(true);
            } else {
                colorPickerUnit.setButtonsEnabled(false);
            }
        }
    }

    /**
     * Only in SKU-set mode: sets the picker's edit data and enables its buttons only when the
     * hair-dye setting has palette GUIDs and the SKU-set list's selection is not
     * HairDyeItem.EMPTY2. It requires a non-null hair-dye setting and paletteAdapter2.
     */
    private void updateSettings(DataEditCenter editCenter) {
        if (selectPatternIfNeeded()) {
            colorPickerUnit.setEditData(editCenter);
            colorPickerUnit.setButtonsEnabled(!CollectionUtils.isEmpty(editCenter.getHairDyeSetting().getPaletteGuids()) &&
                    !HairDyeSkuSetAdapter.HairDyeItem.EMPTY2.equals(paletteAdapter2.getSelectedItem()));
        }
    }

    @Override
    protected int getLayoutId() {
        // The layout must contain the liveColorContainerView and liveCamMenuContainer ids looked
        // up above.
        return R.layout.panel_unit_live_2gridview_camera_hair_category;
    }
}
