/*
 * Runs the lipstick panel of the live camera. It turns the selected pattern and palette into an
 * effect job for the camera's effect controller, and keeps a color picker unit in step with that
 * selection. A category button cycles through one-color, ombre and two-color palettes, and
 * enterPanel reloads the palette list for the current category. The color picker callbacks read
 * and write the shared lipstick slot from DataEditCenterProvider, ColorPickerStore records and
 * ColorPickerCache entries, then either resubmit effect jobs or update stored patterns through
 * PanelDataCenter Completables. setupColorPicker, called from onActivityCreated, must run before
 * any method that touches colorPickerUnit.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.future.FileDownloadCallback;
import com.pf.common.future.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerAdjuster;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.colorpicker.callback.ColorPickerCallback;

import io.reactivex.CompletableSource;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraLipstickPanel extends CameraPatternPalettePanel {

    /**
     * Lipstick type used whenever no pattern is selected; resetPanel also restores it.
     */
    private final YMKPrimitiveData.LipstickType defaultLipstickType = YMKPrimitiveData.LipstickType.GLOSS;

    /**
     * Typed handle to the same adapter that createPaletteAdapter hands to the base class, so
     * lipstick-specific calls need no cast.
     */
    CameraPaletteAdapter.LiveLipstickPaletteAdapter paletteAdapter;

    /**
     * Created in setupColorPicker; every later use assumes it is non-null.
     */
    ColorPickerUnit colorPickerUnit;

    /**
     * Built lazily on the first intro and reused afterwards, bound to the circle views found at
     * that time.
     */
    private Animator circleAnimator;
    private View topCircle;
    private View bottomCircle;

    /**
     * Derived from the selected pattern by updateLipstickSelection. notifyPreviewChanged looks up
     * a pattern by its name when it falls back.
     */
    YMKPrimitiveData.LipstickType lipstickType = defaultLipstickType;

    /**
     * Endless iterator over the three categories. Each next() moves one step and wraps from
     * TWO_COLORS back to ONE_COLOR. Button clicks and advanceCategory share it, so a click always
     * yields the category after the current one.
     */
    final Iterator<Category> categoryIterator = Iterables.cycle(Category.ONE_COLOR, Category.OMBRE, Category.TWO_COLORS).iterator();

    /**
     * Starts at ONE_COLOR, the first value taken from the iterator, so an unsynced first click
     * gives OMBRE.
     */
    Category category = categoryIterator.next();

    /**
     * On retry it only sends a feature-room page-view event for the lip color feature.
     */
    SkuPanel.SkuEventListener skuListener = new SkuPanelListener() {
        @Override
        public void onRetry() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected int getLayoutId() {
        // Picks the video layout when the camera is ready or video consultation is enabled, and
        // the camera layout otherwise.
        return camera.isCameraReady() || VideoConsultationUtility.isEnabled() ? R.layout.panel_unit_live_2gridview_video_lipstick : R.layout.panel_unit_live_2gridview_camera_lipstick;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyCurrentEffect() {
        // Both adapters must have a selected item here, because getSelectedItem is dereferenced
        // without a check.
        String colorId = paletteAdapter.getSelectedItem().getGuid();
        String patternId = patternAdapter.getSelectedItem().getGuid();
        final List<YMKPrimitiveData.ColorEntry> colorList;

        // The downloader's ignore status decides whether colors come from the SKU or from the
        // palette adapter's selection.
        if(SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            colorList = colorsForSku(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colorList = colorsForPalette(skuUnit, getBeautyMode(), paletteAdapter);
        }

        // An empty or null color list submits nothing. It resets the category if needed and
        // returns an already failed future.
        if (CollectionUtils.isEmpty(colorList)) {
            resetCategoryIfNeeded();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        // The same guids go into the effect params, which PanelDataCenter converts, and into the
        // job builder itself.
        ApplyEffectCtrl.EffectParams effectParams = new ApplyEffectCtrl.EffectParams.EffectParamsBuilder()
                .beautyMode(getBeautyMode())
                .paletteGuid(colorId)
                .patternGuid(patternId)
                .build();

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = camera.getApplyEffectCtrl().newJobBuilder()
                .beautyMode(getBeautyMode())
                .patternGuid(patternId)
                .paletteGuid(colorId)
                .colors(colorList)
                .faceInfo(cameraCtrl.getFaceData())
                .effectParams(PanelDataCenter.createEffectParams(effectParams));

        // The pattern is applied to the builder's first effect params before build, so the
        // submitted job carries it.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.effectParamsAt(0));

        ApplyEffectCtrl.EffectJob effectJob = jobBuilder.build();

        ListenableFuture<ApplyEffectCtrl.EffectJob> future = camera.getApplyEffectCtrl().submit(effectJob);

        // Runs on the main thread once the job completes. It refreshes the picker's colors,
        // lipstick types and edit values from this selection unless colorPickerUnit.takeChanged()
        // returns true. The first color's texture index is stamped onto every entry.
        FutureHelper.addCallback(future, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onComplete() {
                if (!colorPickerUnit.takeChanged()) {
                    applyPaletteSelection(patternId, colorId, colorList, colorList.get(0).getTextureIndex());
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);

        // setupColorPicker creates colorPickerUnit, which later panel callbacks dereference.
        bindCategoryClick();
        setupColorPicker();
    }

    private void bindCategoryClick() {
        // The click sets the preference that stops the intro hint, advances to the next category
        // (ONE_COLOR to OMBRE to TWO_COLORS, then back to ONE_COLOR), relabels the button and
        // re-enters the panel so palettes are reloaded for the new category.
        findChildView(R.id.makeupCamLipstickCategory).setOnClickListener(ActivityGuard.guard(ActivityGuard.forActivity(getActivity()), gson.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                PreferenceHelper.setLipstickCategoryClicked(true);
                setCategory(categoryIterator.next());
                setCategoryText(category.stringId);

                enterPanel();
            }
        })));
    }

    private void setupColorPicker() {
        // Bridges picker actions to the shared lipstick edit data: changes are either resubmitted
        // as effect jobs or written through PanelDataCenter.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallback() {
            // Holds the lipstick slot captured by onEditStart until onEditEnd restores it.
            // getAndSet(null) makes each capture restore at most once.
            private AtomicReference<DataEditCenter.LipstickSlot> pendingState = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
                // Any picker color change re-applies the panel's effect settings.
                applyEffectSettings();
            }

            @Override
            public io.reactivex.Completable onApply() {
                // Records the selected palette in the cache by SKU id and palette id, then writes
                // the picker colors into the palette.
                SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                ColorPickerCache.getInstance().addEntry(palette.getSkuId(), palette.getId());

                return applyCurrentPalette();
            }

            @Override
            public void onDiscard() {
                // Discarding keeps the current slot as a store record, unless one already exists
                // for the same palette and pattern.
                persistEditState();
            }

            @Override
            public void onClose() {
                // Redraws the palette items so they show the colors left after the picker closes.
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // Reset goes back to the record stored for the selected palette. It returns early
                // when no record gives a slot with colors.
                SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                SkuUnit2.Pattern2 pattern = getPatternAdapter().getSelectedItem().getPattern();
                DataEditCenter.LipstickSlot user = buildDataEditCenter().getLipstick();

                if (user == null || CollectionUtils.isEmpty(user.getColors())) {
                    return;
                }

                final List<YMKPrimitiveData.ColorEntry> colors = user.getColors();
                final MakeupPattern.MakeupEffects params = user.getEffects();

                // Shows the stored colors at once, with the first color's texture index spread to
                // all entries, before the asynchronous chain runs.
                CameraLipstickPanel.this.applyColors(colors, colors.get(0).getTextureIndex());

                final BusySession dialog = beginBusySession();

                // Removing the cache entry undoes what onApply recorded for this SKU and palette.
                ColorPickerCache.getInstance().removeEntry(palette.getSkuId(), palette.getId());

                // Order matters: write the palette colors, restore the stored effects on the
                // pattern, reload colors for the stored pattern guid, then switch to the main
                // thread. The busy dialog closes on success or error; success re-applies the
                // colors and failure is only logged.
                addDisposable(
                        applyCurrentPalette()
                                .andThen(PanelDataCenter.updatePatternAsync(pattern.getId(), palette.getId(), params))
                                .andThen(loadColors(user.getPatternGuid()))
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(dialog::close)
                                .subscribe(() -> reapplyColors(colors), throwable -> logResetError(throwable))
                );
            }

            private void logResetError(Throwable throwable) throws Exception {
                Log.e("CameraLipstickPanel", "[onReset] failed.", throwable);
            }

            private void reapplyColors(List<YMKPrimitiveData.ColorEntry> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override
            public void onEditStart() {
                // Edit start previews the stored record's state. The provider's current slot is
                // saved first so onEditEnd can submit it again.
                DataEditCenter.LipstickSlot user = buildDataEditCenter().getLipstick();
                if (user == null) {
                    return;
                }

                pendingState.set(DataEditCenterProvider.getLipstick());
                addApplyFuture(buildApplyJob(user));
            }

            @Override
            public void onEditEnd() {
                // Without a matching onEditStart this is null and nothing is submitted.
                final DataEditCenter.LipstickSlot state = pendingState.getAndSet(null);
                if (state == null) {
                    return;
                }

                addApplyFuture(buildApplyJob(state));
            }

            @Override
            public io.reactivex.Completable onPatternChanged(ColorPickerAdjuster.Pattern2 pattern) {
                return loadColors(pattern.id);
            }

            // Completes at once when the provider's slot lacks a pattern or palette guid.
            // Otherwise it changes the pattern to shapeId, loads the returned list into the
            // pattern adapter, and on the main thread selects the pattern matching shapeId.
            private io.reactivex.Completable loadColors(String shapeId) {
                final DataEditCenter.LipstickSlot style = DataEditCenterProvider.getLipstick();
                if (TextUtils.isEmpty(style.getPatternGuid()) || TextUtils.isEmpty(style.getPaletteGuid())) {
                    return io.reactivex.Completable.complete();
                }

                // The raw casts let the untyped list pass between the callable and the adapter's
                // SingleSource.
                return PanelDataCenter.changePatternAsync(style.getPatternGuid(), style.getPaletteGuid(), shapeId)
                        .andThen(io.reactivex.Single.fromCallable(() -> fetchColors())
                                .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<List, io.reactivex.SingleSource>) list -> setPaletteColors(list)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMapCompletable(list -> saveColors(shapeId, (List) list));
            }

            private io.reactivex.SingleSource setPaletteColors(List list) throws Exception {
                return patternAdapter.loadPatterns(list);
            }

            private List fetchColors() throws Exception {
                return createLocalSkuCompletable();
            }

            private CompletableSource saveColors(String patternId, List colors) throws Exception {
                // An id not found in the adapter leaves the SKU's pattern unchanged. The result is
                // an empty completion either way.
                final int position = patternAdapter.indexOf(patternId);
                if (patternAdapter.isValidPosition(position)) {
                    SkuUnit2.Pattern2 pattern = patternAdapter.getItem(position).getPattern();
                    skuUnit.setPattern(pattern);
                }

                return io.reactivex.Completable.complete();
            }

            @Override
            public io.reactivex.Completable onValuesChanged(int highlighting, int foundation, int gloss, int pearl, int brightnessIncrease, int smoothness, int brightness) {
                // Packs the seven slider values into makeup effects and stores them for the
                // provider's pattern and palette. It skips everything when either guid is empty.
                final DataEditCenter.LipstickSlot editState = DataEditCenterProvider.getLipstick();
                if (TextUtils.isEmpty(editState.getPatternGuid()) || TextUtils.isEmpty(editState.getPaletteGuid())) {
                    return io.reactivex.Completable.complete();
                }

                return PanelDataCenter.updatePatternAsync(editState.getPatternGuid(), editState.getPaletteGuid(), createMakeupEffects(highlighting, foundation, gloss, pearl, brightnessIncrease, smoothness, brightness))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(io.reactivex.Completable.fromRunnable(new Runnable() {
                            public void run() {
                                notifyHolographic(editState);
                            }
                        }));
            }

            private void notifyHolographic(DataEditCenter.LipstickSlot user) {
                // Only a holographic pattern makes the palette item refresh its color after the
                // values change.
                if (YMKPrimitiveData.LipstickType.fromGuid(user.getPatternGuid()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    paletteAdapter.refreshColor(user.getPaletteGuid());
                }
            }

            @Override
            public void onColorReset() {
                // Resetting colors only refreshes the picker.
                refreshColorPicker();
            }

            private MakeupPattern.MakeupEffects createMakeupEffects(int highlighting, int foundation, int gloss, int pearl, int brightnessIncrease, int smoothness, int brightness) {
                return DataEditCenter.LipstickSlot.createEffects(highlighting, foundation, gloss, pearl, brightnessIncrease, smoothness, brightness);
            }

            // Copies the picker's colors into the selected palette item and redraws it, then
            // returns the update that stores palette and pattern data under the current look guid.
            io.reactivex.Completable applyCurrentPalette() {
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.updateColor(
                        (YMKPrimitiveData.PaletteData) getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        (YMKPrimitiveData.PatternData) getPatternAdapter().getSelectedItem().getPattern().getData(),
                        MakeupSpecManager.getInstance().getLookGuid(), getBeautyMode());
            }

            // With no store record for the selected palette guid it returns a fresh
            // DataEditCenter. Otherwise it starts from the provider's edit data and fills a
            // missing lipstick slot from the provider. When the record has colors, they overwrite
            // the slot with texture index from the first color, intensity from the gloss value and
            // shimmer from its four shimmer values.
            DataEditCenter buildDataEditCenter() {
                YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData) getPaletteAdapter().getSelectedItem().getPalette().getData();
                ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(palette.getGuid());
                if(record == null) {
                    return new DataEditCenter();
                } else {
                    DataEditCenter dataCenter = DataEditCenterProvider.buildEditData();

                    dataCenter.setLipstick(dataCenter.getLipstick() != null ? dataCenter.getLipstick() : DataEditCenterProvider.getLipstick());

                    List<YMKPrimitiveData.ColorEntry> colors = record.getColors();

                    if (!CollectionUtils.isEmpty(colors)) {
                        MakeupPattern.MakeupEffects params = record.getMakeupEffects();
                        DataEditCenter.LipstickSlot state = dataCenter.getLipstick();

                        state.setColors(colors);
                        state.setTextureIndex(colors.get(0).getTextureIndex());
                        state.setIntensity(params.getGlossValue());
                        state.setShimmer(new DataEditCenter.ShimmerSettings(
                                params.getShimmerColorValue(),
                                params.getShimmerIntensityValue(),
                                params.getShimmerDensityValue(),
                                params.getShimmerGranularityValue()));
                        dataCenter.setLipstick(state);
                    }

                    return dataCenter;
                }
            }

            // The first record kept for a palette and pattern pair stays; later calls return
            // early.
            void persistEditState() {
                DataEditCenter.LipstickSlot user = DataEditCenterProvider.getLipstick();
                if (ColorPickerStore.getInstance().contains(user.getPaletteGuid(), user.getPatternGuid())) {
                    return;
                }

                final List<YMKPrimitiveData.ColorEntry> colors = user.getColors();
                // Stamps the slot's texture index onto each of its own color entries, changing the
                // slot's list in place.
                for (final YMKPrimitiveData.ColorEntry colorEntry: colors) {
                    colorEntry.setTextureIndex(user.getTextureIndex());
                }

                // Effects are read from the database for the SKU's current pattern and palette,
                // not from the slot.
                final ColorPickerStore.ColorPickerRecord record = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                        .beautyMode(getBeautyMode())
                        .paletteGuid(user.getPaletteGuid())
                        .patternGuid(user.getPatternGuid())
                        .colors(colors)
                        .makeupEffects(currentLipstickParams())
                        .build();
                ColorPickerStore.getInstance().put(user.getPaletteGuid(), user.getPatternGuid(), record);
            }

            // Mirrors applyCurrentEffect but takes guids and colors from the given slot. It also
            // refreshes the picker before submitting, not after completion.
            private ListenableFuture<ApplyEffectCtrl.EffectJob> buildApplyJob(DataEditCenter.ColorSlotBase editCenter) {
                final List<YMKPrimitiveData.ColorEntry> colorList = editCenter.getColors();

                // A null or empty list is rejected here. It resets the category if needed and returns
                // a failed future.
                if (CollectionUtils.isEmpty(colorList)) {
                    resetCategoryIfNeeded();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                applyPaletteSelection(editCenter.getPatternGuid(), editCenter.getPaletteGuid(), colorList, colorList.get(0).getTextureIndex());

                ApplyEffectCtrl.EffectParams effectParams = new ApplyEffectCtrl.EffectParams.EffectParamsBuilder()
                        .beautyMode(getBeautyMode())
                        .paletteGuid(editCenter.getPaletteGuid())
                        .patternGuid(editCenter.getPatternGuid())
                        .build();

                ApplyEffectCtrl.EffectJobBuilder jobBuilder = camera.getApplyEffectCtrl().newJobBuilder()
                        .beautyMode(getBeautyMode())
                        .patternGuid(editCenter.getPatternGuid())
                        .paletteGuid(editCenter.getPaletteGuid())
                        .colors(colorList)
                        .faceInfo(cameraCtrl.getFaceData())
                        .effectParams(PanelDataCenter.createEffectParams(effectParams));

                PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.effectParamsAt(0));

                ApplyEffectCtrl.EffectJob effectJob = jobBuilder.build();

                return camera.getApplyEffectCtrl().submit(effectJob);
            }
        });

        // The photo button is shown as soon as the picker exists.
        colorPickerUnit.showPhotoButton();
    }

    /**
     * Looks up effects for the SKU unit's current pattern and palette ids.
     */
    private MakeupPattern.MakeupEffects currentLipstickParams() {
        return getLipstickParams(skuUnit.getPattern().getId(), skuUnit.getPalette().getId());
    }

    private static MakeupPattern.MakeupEffects getLipstickParams(String patternId, String colorId) {
        return LipstickDao.getMakeupEffects(DatabaseAccessor.getReadableDatabase3(), patternId, colorId);
    }

    /**
     * Pushes a selection into the picker in this order: colors, then the list of lipstick types,
     * then the effect values for the pair.
     */
    private void applyPaletteSelection(String patternId, String colorId, List<YMKPrimitiveData.ColorEntry> colorList, int textureIndex) {
        applyColors(colorList, textureIndex);
        applyLipstickTypes(patternId);
        applyLipstickParams(patternId, colorId);
    }

    /**
     * A non-empty list gets the texture index written into every entry, changing the caller's
     * list, and enables the buttons. An empty or null list only disables the buttons and leaves
     * the picker's colors as they were.
     */
    private void applyColors(List<YMKPrimitiveData.ColorEntry> colorList, int textureIndex) {
        if (!CollectionUtils.isEmpty(colorList)) {
            for (final YMKPrimitiveData.ColorEntry colorEntry: colorList) {
                colorEntry.setTextureIndex(textureIndex);
            }

            colorPickerUnit.setColors(colorList);
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    /**
     * Lists every lipstick type except NONE in enum order and selects the one whose name equals
     * patternId.
     */
    private void applyLipstickTypes(String patternId) {
        List<ColorPickerAdjuster.Pattern2> lipstickTypes = new LinkedList<>();
        int selectedIndex = -1;
        for (YMKPrimitiveData.LipstickType type: YMKPrimitiveData.LipstickType.values()) {
            if (YMKPrimitiveData.LipstickType.NONE != type) {
                if (type.getName().equals(patternId)) {
                    selectedIndex = lipstickTypes.size();
                }
                lipstickTypes.add(new ColorPickerAdjuster.Pattern2(type.getName(), type.getDisplayName(), type.hasGloss(), type.hasShimmer(), type.hasReflection()));
            }
        }

        // With no match, an "undefined" entry with no gloss, shimmer or reflection is appended and
        // selected. For example, five listed types give index 5.
        if (selectedIndex == -1) {
            selectedIndex = lipstickTypes.size();
            lipstickTypes.add(new ColorPickerAdjuster.Pattern2("undefined", "undefined", false, false, false));
        }

        colorPickerUnit.setAdjusterColors(lipstickTypes, selectedIndex);
    }

    /**
     * Database effects for the pattern and palette pair become the picker's edit state.
     */
    private void applyLipstickParams(String patternId, String colorId) {
        MakeupPattern.MakeupEffects params = getLipstickParams(patternId, colorId);

        colorPickerUnit.setEditState(params);
    }

    @Override
    void onSkuApplied(SkuMetadata sku) {
        // Passes the applied SKU's guid to the picker.
        colorPickerUnit.setSkuId(sku.getGuid());
    }

    @Override
    void updatePatternVisibility() {
        // Both the local SKU setup and the category button depend on whether the SKU is exclusive.
        initLocalSku2(skuUnit.isExclusive());
        updateCategoryVisibility(skuUnit.isExclusive());
    }
    /*
    Category Visibility
     */
    private void updateCategoryVisibility(boolean visible) {
        // The category button shows only for an exclusive SKU. The circle views are looked up on
        // each call, and the intro plays only while the button is visible.
        findChildView(R.id.makeupCamLipstickCategory).setVisibility(visible ? View.VISIBLE : View.GONE);
        topCircle = findChildView(R.id.topCircle);
        bottomCircle = findChildView(R.id.bottomCircle);
        if (visible && shouldShowIntro()) {
            playIntroAnimation();
        }
    }

    private static boolean shouldShowIntro() {
        // The hint shows until the button is clicked or it has played three times, so counts 0, 1
        // and 2 show it.
        return !PreferenceHelper.isLipstickCategoryClicked() && PreferenceHelper.getLipstickCategoryHintCount() < 3;
    }

    /**
     * The label text is resolved through the application context.
     */
    private void setCategoryText(int stringId) {
        ((TextView) findChildView(R.id.makeupCamLipstickCategoryText)).setText(Globals.getAppContext().getString(stringId));
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isLive) {
        // Lipstick patterns get their own adapter subtype.
        return new CameraPatternAdapter.LipstickPatternAdapter(this, recyclerView, isLive);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isLive) {
        // Kept in the typed field as well as returned to the base class.
        paletteAdapter = new CameraPaletteAdapter.LiveLipstickPaletteAdapter(getActivity(), isLive);
        return paletteAdapter;
    }

    @Override
    protected void onViewsInitialized() {
        super.onViewsInitialized();
        // Once the views exist, the category label and iterator are matched to the current
        // palette.
        syncCategoryFromPalette();
    }

    @Override
    void enterPanel() {
        // Rebuilds the palette list for the current category. Each trace section must be closed,
        // and section0 spans the whole rebuild.
        DebugTrace.TraceSection section0 = DebugTrace.begin("CameraLipstickPanel", "initPaletteRecyclerView");

        setupPaletteSkuItems();
        paletteAdapter.clearSelection();

        DebugTrace.TraceSection section1 = DebugTrace.begin("CameraLipstickPanel", "getPalettes");
        // Filters palettes by the category's color count (1 or 2) and its style.
        List<SkuUnit2.Palette> color = skuUnit.getPalettesWithStyle(currentColorCount(), category.style);
        section1.close();

        DebugTrace.TraceSection section2 = DebugTrace.begin("CameraLipstickPanel", "setPalettes");
        paletteAdapter.setItems(color);
        section2.close();
        getPaletteRecyclerView().setAdapter(paletteAdapter);
        recyclePalette();
        initPalettePosition();

        section0.close();
    }

    @Override
    protected int indexOfPalette() {
        final CameraPaletteAdapter adapter = getPaletteAdapter();

        int paletteIndex;

        // In teaching mode the makeup spec's default item wins. Otherwise a palette with fewer
        // than two colors is found by object and others by id.
        if (cameraSettings.isTeachingMode()) {
            // default item of the makeup spec
            DebugTrace.TraceSection section = DebugTrace.begin("CameraLipstickPanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            paletteIndex = adapter.indexOf(MakeupSpecManager.getInstance().getDefaultItem(getBeautyMode()));
            section.close();
        } else if (((YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData()).getColorCount() < 2) {
            // single-color palette
            DebugTrace.TraceSection section = DebugTrace.begin("CameraLipstickPanel", "indexOf::ColorCount() < 2");
            paletteIndex = adapter.positionOf(skuUnit.getPalette());
            section.close();
        } else {
            // multi-color palette
            DebugTrace.TraceSection section = DebugTrace.begin("CameraLipstickPanel", "indexOf");
            paletteIndex = adapter.indexOf(skuUnit.getPalette().getId());
            section.close();
        }

        return paletteIndex;
    }

    private void syncCategoryFromPalette() {
        // Sets the category from the palette, then moves the shared iterator past it so the next
        // click gives the following category. For a TWO_COLORS palette the next click yields
        // ONE_COLOR.
        setCategory(categoryFor(skuUnit.getPalette()));
        advanceCategory();
        setCategoryText(category.stringId);
    }

    private Category categoryFor(SkuUnit2.Palette palette) {
        // One color or fewer means ONE_COLOR. With more colors, an upper-lower style means
        // TWO_COLORS, and any other style, including none stored, means OMBRE.
        if (((YMKPrimitiveData.PaletteData) palette.getData()).getColorCount() <= 1) {
            return Category.ONE_COLOR;
        } else {
            final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getId());

            return (style == null || style.getStyle() != YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER) ? Category.OMBRE : Category.TWO_COLORS;
        }
    }

    private void setCategory(Category category) {
        this.category = category;
    }

    // Moves the cycling iterator just past the current category.
    private void advanceCategory() {
        while(this.category != categoryIterator.next());
    }

    /**
     * 1 for ONE_COLOR, 2 for the other two categories.
     */
    private int currentColorCount() {
        return category.colorCount;
    }

    private void playIntroAnimation() {
        // Built once, so later intros replay the same animator on the circles found the first
        // time.
        if (circleAnimator == null) {
            circleAnimator = LipstickAnimations.createEntrance(topCircle, bottomCircle);
        }

        // Circles are made visible and fully transparent before the animation's delayed start
        // fades them in.
        showCircles();
        setCircleAlpha(0);
        circleAnimator.start();

        // Each play counts toward the three-play limit in shouldShowIntro.
        PreferenceHelper.increaseLipstickCategoryHintCount();
    }

    private void setCircleAlpha(float alpha) {
        topCircle.setAlpha(alpha);
        bottomCircle.setAlpha(alpha);
    }

    private void showCircles() {
        topCircle.setVisibility(View.VISIBLE);
        bottomCircle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setExclusiveState(boolean visible) {
        // For an exclusive SKU the category is re-synced before the base class updates its state.
        if (skuUnit.isExclusive()) {
            DebugTrace.TraceSection section = DebugTrace.begin("CameraLipstickPanel", "setCategoryByPalette");
            syncCategoryFromPalette();
            section.close();
        }

        super.setExclusiveState(visible);
    }

    @Override
    protected void initPicked(boolean isDefault) {
        // After the base picks the initial items, the lipstick type and palette texture follow the
        // chosen pattern.
        super.initPicked(isDefault);

        DebugTrace.TraceSection traceSection = DebugTrace.begin("CameraLipstickPanel", "updatePaletteTexture");
        updateLipstickSelection();
        traceSection.close();
    }

    @Override
    public void selectPattern(int position) {
        // Logs the click, lets the base select, then updates the lipstick type and palette
        // texture.
        logPanelEvent("onPatternClick position: " + position);

        super.selectPattern(position);

        updateLipstickSelection();
    }

    @Override
    public void selectPalette(int position) {
        // Same order as selectPattern, for palette clicks.
        logPanelEvent("onPaletteClick position: " + position);

        super.selectPalette(position);

        updateLipstickSelection();
    }

    @Override
    void notifyPreviewChanged() {
        // For a non-exclusive SKU whose palette has patterns in the database, the base behaviour
        // applies.
        final SkuUnit2.Palette palette = skuUnit.getPalette();

        if (!skuUnit.isExclusive() && !CollectionUtils.isEmpty(LipstickDao.getPatternsOfPalette(DatabaseAccessor.getReadableDatabase3(), ((YMKPrimitiveData.PaletteData) palette.getData()).getGuid(), (YMKPrimitiveData.SourceType) null))) {
                super.notifyPreviewChanged();
        } else {
            // Otherwise it selects the pattern named after the current lipstickType, or
            // Pattern2.NONE when the adapter lacks it.
            final int index = patternAdapter.indexOf(lipstickType.getName());
            final SkuUnit2.Pattern2 pattern = index != -1 ? patternAdapter.getItem(index).getPattern() : SkuUnit2.Pattern2.NONE;

            skuUnit.setPattern(pattern);
        }
    }

    void updateLipstickSelection() {
        // With no pattern selected it falls back to the default type and passes an empty guid,
        // along with that type's mask path.
        lipstickType = patternAdapter.hasSelection() ? YMKPrimitiveData.LipstickType.fromGuid(patternAdapter.getSelectedItem().getGuid()) : defaultLipstickType;
        paletteAdapter.setColor(lipstickType.getMaskPath(), patternAdapter.hasSelection() ? patternAdapter.getSelectedItem().getGuid() : "");
    }

    @Override
    DataEditCenter.ColorSlotBase getSkuDataEditor() {
        // The SKU editor is the provider's shared lipstick slot.
        return DataEditCenterProvider.getLipstick();
    }

    @Override
    public void resetPanel() {
        super.resetPanel();
        // After the base reset, the type returns to its default so the palette texture follows it.
        lipstickType = defaultLipstickType;
        updateLipstickSelection();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    protected void onPanelShown3() {
        // Buttons stay disabled when shown, until applyColors gets a non-empty list.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPanelHidden() {
        final List<YMKPrimitiveData.ColorEntry> colorList;
        // On hide the downloader's active flag picks the color source. An empty list uses texture
        // index 0 and disables the picker buttons.
        if(SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colorList = colorsForSku(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colorList = colorsForPalette(skuUnit, getBeautyMode(), paletteAdapter);
        }
        applyColors(colorList, CollectionUtils.isEmpty(colorList) ? 0 : colorList.get(0).getTextureIndex());
    }

    /**
     * Builds the two-circle intro animation from alpha and scale steps.
     */
    private static class LipstickAnimations {
        static Animator createEntrance(View top, View bottom) {
            final AnimatorSet animator = new AnimatorSet();

            // After a 500 ms delay both circles animate at the same time, so the intro takes 500
            // plus the longer 1670 ms track, 2170 ms.
            animator.setStartDelay(500);
            animator.playTogether(
                    createPulse(top),
                    createFade(bottom)
            );

            return animator;
        }

        /**
         * The top circle runs 167 + 167 + 668 + 668 = 1670 ms. It shrinks to 0.65, settles at 0.75
         * while alpha rises to 0.8, holds, then fades to 0.
         */
        private static Animator createPulse(View topCircle) {
            AnimatorSet set = new AnimatorSet();

            set.playSequentially(
                    sequence(167,
                            alpha(topCircle, 0.05f, 0.6f),
                            scaleX(topCircle, 1f, 0.65f),
                            scaleY(topCircle, 1f, 0.65f)),
                    sequence(167,
                            alpha(topCircle, 0.6f, 0.8f),
                            scaleX(topCircle, 0.65f, 0.75f),
                            scaleY(topCircle, 0.65f, 0.75f)),
                    sequence(668,
                            alpha(topCircle, 0.8f, 0.8f),
                            scaleX(topCircle, 0.75f, 0.75f),
                            scaleY(topCircle, 0.75f, 0.75f)),
                    sequence(668,
                            alpha(topCircle, 0.8f, 0.0f))
            );

            return set;
        }

        /**
         * The bottom circle runs 334 + 4 × 167 = 1002 ms. It grows from 0 through 0.4 and 0.95 to
         * 1.25 while alpha rises to 0.6 and then falls to 0.
         */
        private static Animator createFade(View bottomCircle) {
            AnimatorSet set = new AnimatorSet();

            set.playSequentially(
                    sequence(334,
                            alpha(bottomCircle, 0.0f, 0.3f),
                            scaleX(bottomCircle, 0.0f, 0.4f),
                            scaleY(bottomCircle, 0.0f, 0.4f)),
                    sequence(167,
                            alpha(bottomCircle, 0.3f, 0.6f),
                            scaleX(bottomCircle, 0.4f, 0.95f),
                            scaleY(bottomCircle, 0.4f, 0.95f)),
                    sequence(167,
                            alpha(bottomCircle, 0.6f, 0.4f)),
                    sequence(167,
                            alpha(bottomCircle, 0.4f, 0.2f),
                            scaleX(bottomCircle, 0.95f, 1.25f),
                            scaleY(bottomCircle, 0.95f, 1.25f)),
                    sequence(167,
                            alpha(bottomCircle, 0.2f, 0.0f))
            );

            return set;
        }

        /**
         * setDuration on the set applies one duration to every child animator, and the children
         * play together as one step.
         */
        private static Animator sequence(long duration, Animator... animators) {
            AnimatorSet animator = new AnimatorSet();
            animator.setDuration(duration);
            animator.playTogether(animators);
            return animator;
        }

        /**
         * Property animators on the view's alpha, x scale and y scale.
         */
        private static Animator alpha(View target, float from, float to) {
            return ObjectAnimator.ofFloat(target, View.ALPHA, from, to);
        }

        private static Animator scaleX(View target, float from, float to) {
            return ObjectAnimator.ofFloat(target, View.SCALE_X, from, to);
        }

        private static Animator scaleY(View target, float from, float to) {
            return ObjectAnimator.ofFloat(target, View.SCALE_Y, from, to);
        }
    }

    /**
     * Each category holds its label, the palette color count used as a filter and the lipstick
     * style it matches. The cycle order comes from categoryIterator, not from this declaration.
     */
    private enum Category {
        ONE_COLOR(R.string.lipstick_makeupcam_category_one_tone, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_makeupcam_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_makeupcam_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int stringId;
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        Category(int stringId, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }
}
