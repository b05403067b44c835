/*
 * Drives the lipstick editing panel: a horizontal palette strip filtered by PaletteCategory, a
 * finish pattern grid, an intensity seek bar and a color picker, which write into the Stylist
 * singleton and the edit center's lipstick slot before a preview render. A typical path goes from
 * changePalettes through loadColorsAndApply, selectPalette and selectColorItem to switchPalette,
 * which reloads patterns, rebuilds the slot in refreshPatternNow and calls updatePreview. Loads
 * run as background tasks whose callbacks hold a busy session. skuUnit's palette and pattern, both
 * adapters' selections and currentCategory, kept in step with categoryCycle, form the shared
 * state.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.view.ViewHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.WorkUnits;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerAdjuster;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

public class LipstickPanel extends EditingSessionPanel {

    /**
     * An endless iterator over the three categories in the order ONE_COLOR, OMBRE, TWO_COLORS. The
     * category button calls next() on each click and resetCategory advances it to currentCategory,
     * so its position must stay one step past currentCategory. It is declared before
     * currentCategory because that field's initializer already calls next().
     */
    private final Iterator<PaletteCategory> categoryCycle = Iterables.cycle(
            PaletteCategory.ONE_COLOR, PaletteCategory.OMBRE, PaletteCategory.TWO_COLORS).iterator();
    /**
     * Fallback finish used when the chosen pattern is NONE or does not map to a LipstickType. It
     * supplies the swatch mask in refreshPaletteType and replaces the NONE pattern id when
     * switchPalette looks up the pattern to select.
     */
    private static final YMKPrimitiveData.LipstickType DEFAULT_TYPE = YMKPrimitiveData.LipstickType.GLOSS;

    private ColorPickerUnit colorPickerUnit;
    /**
     * Created in initSkuPanel during onActivityCreated and read from main-thread callbacks as well
     * as from the background work in loadPatternList and loadPaletteListAsync.
     */
    SkuUnit2 skuUnit;
    /**
     * Replaced by a fresh adapter each time applyPalettes runs, so it is null until the first
     * palette list loads; loadPatternList checks for that, while the other readers expect a strip
     * to be on screen already.
     */
    LipstickPaletteAdapter paletteAdapter;
    /**
     * Rebuilt on every successful loadPatternList and placed on the grid only by initPatternList,
     * so a reference taken before a pattern reload still points at the old list.
     */
    private LipstickPatternAdapter patternAdapter;
    private SeekBarUnit seekBarUnit;

    private LinearLayoutManager paletteLayoutManager;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    private View paletteCategoryView;
    private TextView categoryText;
    private ViewFlipper categoryFlipper;
    private CategoryTabUnit categoryTabs;
    /**
     * Starts at ONE_COLOR, the first value pulled from categoryCycle; it decides which palettes
     * loadPaletteListAsync asks skuUnit for.
     */
    private PaletteCategory currentCategory = categoryCycle.next();

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    /**
     * Looks up both grids and builds categoryTabs before anything below touches them, and keeps
     * the category controls hidden until the sku is known. The returned Completable ends once the
     * pattern list has loaded and changePalettes has been started, not when the palette callbacks
     * have finished.
     */
    @Override
    protected io.reactivex.Completable applyTemplate(MakeupSetting makeupSetting) {
        initPatternGrid();
        initColorGrid();
        initPaletteCategoryButton();

        // initCategoryFlipper creates categoryTabs, which setCategoryVisible dereferences on the
        // next line, so these two calls cannot swap.
        initCategoryFlipper();
        setCategoryVisible(false);
        // After skuUnit applies the template, resetCategory picks the category from the active
        // palette, so the palette query started in loadPaletteList matches it.
        return applySkuUnit(skuUnit)
                .map(this::prepareRefresh)
                .flatMapCompletable(this::loadPaletteList);
    }

    /**
     * Passes the apply result through unchanged; it only places the category reset between
     * applySkuUnit and the palette load.
     */
    private Boolean prepareRefresh(Boolean success) throws Exception {
        resetCategory();
        return success;
    }

    /**
     * The pattern load runs on the io scheduler and its result handling on the main thread, where
     * the adapters and views are touched.
     */
    private CompletableSource loadPaletteList(Boolean success) throws Exception {
        return Single
                .fromFuture(loadPatternList())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess((io.reactivex.functions.Consumer<List>) list -> {
                    // Keys the color picker to the sku that applySkuUnit left in skuUnit.
                    colorPickerUnit.setSkuId(skuUnit.getSku().getGuid());
                    initPatternList();
                    // Selection of a color item is applied only when the template applied
                    // successfully; on failure the strip is still rebuilt and selectPalette still
                    // runs, but selectColorItem is not called.
                    changePalettes(success, false, false, new CompletionCallback() {
                        @Override
                        public void onFinished() {
                            // Called with an empty guid: it records that value, sets category
                            // visibility from the sku's builtin flag and selects the color tab.
                            onPaletteIdChanged("");
                            // On failure the panel waits until the edit view is ready, then takes
                            // the intensity from the edit center's lipstick slot, or 50 without
                            // one, before showing the secondary panel.
                            if (!success) {
                                getEditViewActivity().runWhenReady(
                                        () -> restoreAndFinish()
                                );
                            } else {
                                finishPaletteLoad();
                            }
                        }

                        private void restoreAndFinish() {
                            restoreIntensity();
                            finishPaletteLoad();
                        }
                    });
                })
                .ignoreElement();
    }

    /**
     * Shows the sku's secondary panel, and hides the seek bar when the strip's position 0 is
     * selected, matching the other paths that hide it for that position.
     */
    private void finishPaletteLoad() {
        showSecondaryPanel(skuUnit);
        if (isFirstColor()) {
            hideSeekBar();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_lipstick, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initControls();
        setupColorPicker();
    }

    /**
     * Position 0 of the palette strip is treated specially throughout: it hides the seek bar,
     * clears the pattern selection in selectPalette, uses noSkuMetadata in refreshPatternNow and
     * makes loadPatternList read the adapter's selected files.
     */
    private boolean isFirstColor() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Needs seekBarUnit from initControls, which onActivityCreated runs first; ends by loading the
     * saved lipstick slot into the picker.
     */
    private void setupColorPicker() {
        // One handler serves both onCompareStart and onCompareEnd, so show and hide act on the
        // same picker state.
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> list) {
                // The list argument is not read; updatePreview takes the colors straight from
                // colorPickerUnit.
                updatePreview(true, true);
            }

            @Override
            public io.reactivex.Completable onApply() {
                // Records the selected palette in ColorPickerCache under its sku id and palette id
                // before applying it; onReset removes the same pair.
                SkuUnit2.Palette currentPalette = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
                ColorPickerCache.getInstance()
                        .addEntry(currentPalette.getSkuId(), currentPalette.getId());
                return buildPaletteChange();
            }

            // Copies the picker's colors into the selected swatch so the strip shows the edited
            // colors; skipped when the adapter reports no valid selected position.
            private void syncPaletteSelection() {
                if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                    ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
            }

            @Override
            public void onStartEditing() {
                // Seeds ColorPickerStore with the current slot when no record exists yet for its
                // palette, giving onReset and compare a record to read.
                resetPaletteToDefault();
            }

            @Override
            public void onInvalidate() {
                // Redraws every swatch in the strip without rebuilding the adapter.
                paletteAdapter.notifyItemsChanged();
            }

            // Restores the colors, effects and pattern held in ColorPickerStore for the current
            // palette. It returns early when either the live slot or the stored one has no colors,
            // and otherwise keeps a busy session open until the whole chain ends.
            @Override
            public void onReset() {
                DataEditCenter.LipstickSlot currentItem = getEditCenter()
                        .getLipstick();
                DataEditCenter.LipstickSlot newItem = currentEditState().getLipstick();
                if (currentItem == null || CollectionUtils.isEmpty(currentItem.getColors()) || newItem == null || CollectionUtils.isEmpty(newItem.getColors())) {
                    return;
                }

                final List<YMKPrimitiveData.ColorEntry> newColors = newItem.getColors();
                MakeupPattern.MakeupEffects effects = newItem.getEffects();

                // Every stored color takes the first color's intensity, e.g. stored intensities 70
                // and 40 both become 70 before the picker gets them.
                LipstickPanel.this.applyColors(newColors, newColors.get(0).getIntensity());
                final BusySession busySession = createBusySession();
                // Drops the cache entry that onApply added, keyed by sku guid and palette guid.
                ColorPickerCache.getInstance().removeEntry(newItem.getSku().getGuid(), newItem.getPaletteGuid());
                // Order matters: buildPaletteChange pushes the restored colors, then the stored
                // effects are written against the current pattern and palette guids, and only then
                // is the stored pattern switched in. Any error, including the bad index from
                // applyPatternAt, ends in logResetError.
                addDisposable(
                        buildPaletteChange().andThen(
                                PanelDataCenter.applyEffects(
                                        currentItem.getPatternGuid(),
                                        currentItem.getPaletteGuid(),
                                        effects
                                )
                        )
                        .andThen(updatePatternColor(newItem.getPatternGuid()))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(
                                () -> applyResetList(newColors),
                                error -> logResetError(error)
                        )
                );
            }

            private void applyResetList(List<YMKPrimitiveData.ColorEntry> newColors) throws Exception {
                onColorsChanged(newColors);
            }

            private void logResetError(Throwable error) throws Exception {
                Log.e("LipstickPanel", "[onReset] failed.", error);
            }

            @Override
            public void onLaunchCamera() {
                // Both adapters must have a selection, since their selected items are cast and
                // dereferenced; the palette guid is sent both as the sku item guid and as the
                // palette guid.
                YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData) ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                startActivity(
                        new Intent(getContext(), CameraActivity.class)
                                .putExtra(getResources()
                                                .getString(R.string.BACK_TARGET_FINISH),
                                        true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                                .putExtra("SkuItemGuid", palette.getGuid())
                                .putExtra("PatternGuid", pattern.getGuid())
                                .putExtra("PaletteGuid", palette.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                );
            }

            @Override
            public void onCompareStart() {
                // While compare is held, the picker shows the state rebuilt from its stored
                // record; onCompareEnd switches back to the live edit center slot.
                DataEditCenter editCenter = currentEditState();
                DataEditCenter.LipstickSlot currentItem = editCenter.getLipstick();
                if (currentItem != null) {
                    colorPickerUnit.setEditState(currentItem.getEffects());
                    updateColorAdjusters(currentItem);
                }
                compareHandler.show(colorPickerUnit, editCenter);
            }

            @Override
            public void onCompareEnd() {
                DataEditCenter.LipstickSlot currentItem = getEditCenter()
                        .getLipstick();
                if (currentItem != null) {
                    colorPickerUnit.setEditState(currentItem.getEffects());
                    updateColorAdjusters(currentItem);
                }
                compareHandler.hide(colorPickerUnit);
            }

            // Sets the seek bar from the picker's first color, syncs the swatch and rebuilds the
            // lipstick slot before asking PanelDataCenter to apply the selected palette with the
            // selected pattern; both adapters must have a selection.
            io.reactivex.Completable buildPaletteChange() {
                seekBarUnit.setProgress(((YMKPrimitiveData.ColorEntry) colorPickerUnit.getColors().get(0)).getIntensity());
                syncPaletteSelection();
                refreshPatternNow();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                return PanelDataCenter.applyPalette(
                        (YMKPrimitiveData.PaletteData) ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData(),
                        patternData,
                        getEditCenter().getLipstick(),
                        getBeautyMode()
                );
            }

            // Three outcomes: an empty DataEditCenter when there is no lipstick slot or no stored
            // record for its palette, a copy of the edit center when the record holds no colors,
            // or a copy whose lipstick slot takes the record's pattern, colors and effects.
            DataEditCenter currentEditState() {
                DataEditCenter.LipstickSlot currentItem = getEditCenter()
                        .getLipstick();
                if (currentItem == null) {
                    return new DataEditCenter();
                }
                ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance()
                        .getRecord(currentItem.getPaletteGuid());
                if (record == null) {
                    return new DataEditCenter();
                }

                DataEditCenter input = new DataEditCenter(getEditCenter());
                List<YMKPrimitiveData.ColorEntry> colors = record.getColors();
                if (CollectionUtils.isEmpty(colors)) {
                    return input; //just return copy of original input
                }

                MakeupPattern.MakeupEffects effects = record.getEffects();
                DataEditCenter.LipstickSlot current = input.getLipstick();
                current.setPatternGuid(record.getPatternGuid());
                current.setColors(colors);
                // Slot intensity comes from the first stored color, e.g. colors at 70 and 40 give
                // 70.
                current.setIntensity(colors.get(0).getIntensity());
                // Effect strength reuses the gloss value, which also leads the EffectParams below.
                current.setEffectStrength(effects.getGlossValue());
                current.setEffectParams(new DataEditCenter.EffectParams(effects.getGlossValue(), effects.getShimmerIntensityValue(), effects.getShimmerDensityValue(), effects.getShimmerGranularityValue()));
                input.setLipstick(current);
                return input;
            }

            @Override
            public io.reactivex.Completable onEffectsChanged(int red, int splitRed, int green, int splitGreen, int blue, int splitBlue, int strength) {
                final DataEditCenter.LipstickSlot currentItem = getEditCenter()
                        .getLipstick();
                if (currentItem == null) {
                    return io.reactivex.Completable.complete();
                }

                return PanelDataCenter.applyEffects(
                        currentItem.getPatternGuid(),
                        currentItem.getPaletteGuid(),
                        toMakeupEffects(red, splitRed, green, splitGreen, blue, splitBlue, strength))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> refreshHolographic(currentItem)));
            }

            // Only a slot whose pattern guid names the HOLOGRAPHIC type redraws its swatch.
            private void refreshHolographic(DataEditCenter.LipstickSlot target) {
                if (YMKPrimitiveData.LipstickType.fromName(target.getPatternGuid()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    paletteAdapter.refreshColor(target.getPaletteGuid());
                }
            }

            @Override
            public io.reactivex.Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
                return updatePatternColor(pattern.id);
            }

            // Runs three stages: PanelDataCenter changes the pattern in storage, switchPalette
            // reloads the pattern list for the selected palette, and the target's index is then
            // looked up in that new list. The lookup must wait because switchPalette replaces
            // patternAdapter.
            private io.reactivex.Completable updatePatternColor(String target) {
                final DataEditCenter.LipstickSlot currentItem = getEditCenter()
                        .getLipstick();
                if (currentItem == null) {
                    return io.reactivex.Completable.complete();
                }

                return PanelDataCenter
                        .changePatternAsync(currentItem.getPatternGuid(), currentItem.getPaletteGuid(), target)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(Single.create((SingleOnSubscribe<Integer>) objectV -> {
                            onPatternIndexRequested(target, objectV);
                        }).flatMapCompletable(integer -> {
                            return applyPatternAt(target, integer);
                        }));
            }

            // The emitter succeeds only from switchPalette's completion callback, so the Single
            // stays pending until that palette switch finishes.
            private void onPatternIndexRequested(final String palette, final SingleEmitter futureIndex) throws Exception {
                final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem();
                switchPalette(colorItem.getPalette(), false,
                        () -> replyPatternIndex(futureIndex, palette)
                );
            }

            private void replyPatternIndex(SingleEmitter futureIndex, String palette) {
                futureIndex.onSuccess(Integer.valueOf(patternAdapter.indexOf(palette)));
            }

            // An index outside the pattern list, such as for a target missing from it, raises
            // IndexOutOfBoundsException, which fails the Completable chain rather than selecting
            // another pattern.
            private CompletableSource applyPatternAt(final String target, Integer targetIndex) throws Exception {
                if (!patternAdapter.isValidPosition(targetIndex.intValue())) {
                    throw new IndexOutOfBoundsException("updatePattern to a wrong position");
                }

                // The chosen pattern goes to skuUnit, the Stylist and StatusManager so later
                // rebuilds in refreshPatternNow use it.
                final SkuUnit2.Pattern2 newPattern = ((LipstickPatternAdapter.PatternItem) patternAdapter.getItem(targetIndex.intValue())).getPattern();
                skuUnit.setPattern(newPattern);

                pushPattern(newPattern);
                StatusManager.getInstance().setPatternGuid(target);

                return io.reactivex.Completable.complete();
            }

            private MakeupPattern.MakeupEffects toMakeupEffects(int red, int splitRed, int green, int splitGreen, int blue, int splitBlue, int strength) {
                return DataEditCenter.LipstickSlot.createEffects(red, splitRed, green, splitGreen, blue, splitBlue, strength);
            }

            // Does nothing when there is no slot or a record already exists, so an earlier record
            // is never overwritten here. Otherwise every slot color takes the slot intensity and
            // the record is stored under the NONE pattern id.
            void resetPaletteToDefault() {
                final DataEditCenter.LipstickSlot currentItem = getEditCenter()
                        .getLipstick();
                if (currentItem == null) {
                    return;
                }

                final ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance()
                        .getRecord(currentItem.getPaletteGuid());
                if (record != null) {
                    return;
                }
                final List<YMKPrimitiveData.ColorEntry> newColors = currentItem.getColors();
                for (final YMKPrimitiveData.ColorEntry entry : newColors) {
                    entry.setIntensity((int) currentItem.getIntensity());
                }
                final ColorPickerStore.ColorPickerRecord newRecord = new ColorPickerStore.ColorPickerRecord.Builder()
                        .setBeautyMode(getBeautyMode()).setPaletteGuid(currentItem.getPaletteGuid()).setPatternGuid(currentItem.getPatternGuid())
                        .setColors(newColors).setEffects(currentMakeupEffects()).build();
                ColorPickerStore.getInstance()
                        .put(currentItem.getPaletteGuid(), SkuUnit2.Pattern2.NONE.getId(), newRecord);
            }
        });

        // Hands the panel's only seek bar to the picker.
        colorPickerUnit.setSeekBars(
                new SeekBarUnit[]{seekBarUnit}
        );
        restoreSavedEdit();
    }

    /**
     * With a saved slot, the picker gets its colors at the slot intensity and its adjuster list at
     * once, while the stored effects are read on the database query scheduler and applied on the
     * main thread. Without a slot the picker is marked as having no applied colors.
     */
    private void restoreSavedEdit() {
        final DataEditCenter.LipstickSlot currentItem = getEditCenter()
                .getLipstick();
        if (currentItem != null) {
            applyColors(currentItem.getColors(), (int) currentItem.getIntensity());
            updateColorAdjusters(currentItem);

            Single
                    .fromCallable((Callable<MakeupPattern.MakeupEffects>) () -> loadEditData(currentItem))
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(RxObservers.singleObserver(result -> {
                        applyEditData(result);
                    }));
        } else {
            applyColors(Collections.emptyList(), -1);
        }
    }

    private static MakeupPattern.MakeupEffects loadEditData(DataEditCenter.LipstickSlot item) throws Exception {
        return PanelDataCenter.getMakeupEffects(item.getPatternGuid(), item.getPaletteGuid());
    }

    private void applyEditData(MakeupPattern.MakeupEffects effects) throws Exception {
        colorPickerUnit.setEditState(effects);
    }

    /**
     * Lists one adjuster per LipstickType except NONE, in enum order, selecting the one whose name
     * equals the slot's pattern guid. When none matches, an "undefined" entry is appended and
     * selected, so with n real types it sits at index n.
     */
    private void updateColorAdjusters(DataEditCenter.LipstickSlot currentItem) {
        List<ColorPickerAdjuster.Pattern2> adjusters = new LinkedList<>();
        int selectIndex = -1;
        for (YMKPrimitiveData.LipstickType type : YMKPrimitiveData.LipstickType.values()) {
            if (YMKPrimitiveData.LipstickType.NONE == type) {
                continue;
            }
            if (type.getName().equals(currentItem.getPatternGuid())) {
                selectIndex = adjusters.size();
            }
            adjusters.add(new ColorPickerAdjuster.Pattern2(type.getName(), type.getDisplayName(), type.hasShimmer(), type.hasGloss(), type.hasReflection()));
        }
        if (selectIndex == -1) {
            selectIndex = adjusters.size();
            adjusters.add(new ColorPickerAdjuster.Pattern2("undefined", "undefined", false, false, false));
        }
        colorPickerUnit.setAdjusterColors(adjusters, selectIndex);
    }

    private MakeupPattern.MakeupEffects currentMakeupEffects() {
        return PanelDataCenter.getMakeupEffects(
                skuUnit.getPattern().getId(),
                skuUnit.getPalette().getId()
        );
    }

    /**
     * Every entry is set to the given intensity before reaching the picker; an empty list only
     * clears the applied flag, which makes updatePreview fall back to restoreSavedEdit.
     */
    private void applyColors(List<YMKPrimitiveData.ColorEntry> colors, int intensity) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.ColorEntry colorEntry : colors) {
                colorEntry.setIntensity(intensity);
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setColorsApplied(true);
        } else {
            colorPickerUnit.setColorsApplied(false);
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState sessionState = event.getSessionState();

        if (!event.shouldRefresh()) {
            return;
        }

        final String paletteGuid = skuUnit.getSku().getGuid();
        addDisposable(
                skuUnit.applySession(sessionState)
                        .subscribe(
                                () -> onSessionChanged(paletteGuid, sessionState),
                                io.reactivex.internal.functions.Functions.emptyConsumer()
                        )
        );
    }

    /**
     * paletteGuid here holds the sku guid captured before the session was applied. Without a
     * lipstick slot in the session the palette set reloads only on an sku change; with one, the
     * seek bar takes the session intensity and the strip either selects the palette in place or
     * reloads for the new category or sku.
     */
    private void onSessionChanged(String paletteGuid, final SessionState sessionState) throws Exception {
        final boolean sameLip = skuUnit.getSku().getGuid().equals(paletteGuid);
        onPaletteIdChanged(paletteGuid);

        if (!hasIntensity(sessionState)) {
            loadPaletteSet(!sameLip);
        } else {
            final int intensity = intensityOf(sessionState);
            seekBarUnit.setProgress(intensity);

            final SkuUnit2.Palette activePalette = skuUnit.getPalette();
            final SkuUnit2.Pattern2 activePattern = skuUnit.getPattern();

            final YMKPrimitiveData.PaletteData palettePack = (YMKPrimitiveData.PaletteData) activePalette.getData();
            final YMKPrimitiveData.PatternData colorPack = (YMKPrimitiveData.PatternData) activePattern.getData();

            // Checked against the strip as currently loaded, before any reload below.
            final boolean isPaletteMissing = isPaletteMissing(palettePack);
            // Same sku: a builtin sku whose palette is not in the current strip needs a category
            // reset and reload, e.g. a two-color palette while the strip shows one-color palettes.
            if (sameLip) {
                if (skuUnit.isBuiltin()) {
                    selectPatternFor(colorPack);
                    if (isPaletteMissing) {
                        Log.d("LipstickPanel", "changed palette to one or two color");
                        resetCategory();
                        changePalettes(false, false, false, new CompletionCallback() {
                            @Override
                            public void onFinished() {
                                showSecondaryPanel(skuUnit);
                            }
                        });
                    } else {
                        Log.d("LipstickPanel", "go directly to palette");
                        selectPalette(activePalette, false);
                        showSecondaryPanel(skuUnit);
                    }
                } else {
                    Log.d("LipstickPanel", "not a built-in sku, directly go to palette");
                    selectPalette(activePalette, false);
                    showSecondaryPanel(skuUnit);
                }
            } else {
                // A different sku always reloads palettes; builtin skus also reload patterns so
                // the grid matches.
                Log.d("LipstickPanel", "different sku unit");
                resetCategory();
                changePalettes(false, false, false, new CompletionCallback() {
                    @Override
                    public void onFinished() {
                        if (skuUnit.isBuiltin()) {
                            Log.d("LipstickPanel", "different sku unit with built-in sku");
                            loadPatternsThen(new FinishAction() {
                                @Override
                                public void onFinished() {
                                    showSecondaryPanel(skuUnit);
                                }
                            });
                        } else {
                            showSecondaryPanel(skuUnit);
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 skuUnit, int visibility) {
        super.onButtonAreaVisibilityChanged(skuUnit, visibility);
        // The manual button takes the opposite state: hidden when the button area becomes visible,
        // shown otherwise.
        int newVisible = visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        ViewGroupHelper.find(getView(),
                Integer.valueOf(R.id.editingManualButton))
                .setVisibility(newVisible);
    }

    /**
     * Callers must check hasIntensity first, since this reads the lipstick slot without null
     * checks.
     */
    private static int intensityOf(SessionState sessionState) {
        return (int) sessionState.getEditCenter().getLipstick().getIntensity();
    }

    private static boolean hasIntensity(SessionState sessionState) {
        return sessionState.getEditCenter() != null && sessionState.getEditCenter().getLipstick() != null;
    }

    /**
     * True when the palette guid is not in the current strip, that is when indexOf gives -1.
     */
    private boolean isPaletteMissing(YMKPrimitiveData.PaletteData palettePack) {
        String palette = palettePack.getGuid();
        int paletteIndex = paletteAdapter.indexOf(palette);
        Log.d("LipstickPanel", "paletteIndex: " + paletteIndex);
        return paletteIndex == -1;
    }

    /**
     * Falls back to 50 when the edit center has no lipstick slot; setIntensity then writes
     * nothing.
     */
    private void restoreIntensity() {
        DataEditCenter.ColorSlotBase item = getEditCenter()
                .getLipstick();
        int intensity = 50;
        if (item != null) {
            intensity = (int) item.getIntensity();
        }
        seekBarUnit.setProgress(intensity);
        setIntensity(intensity);
    }

    private void initControls() {
        initSeekBar();
        initSkuPanel();
    }

    /**
     * Only touch-driven changes act, so setProgress calls elsewhere in this class do not trigger
     * renders. While dragging, noBacklog is true and the preview skips the backlog at high
     * priority; the release sends a normal preview task.
     */
    private void initSeekBar() {
        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean touched, boolean seekFinished) {
                if (!touched) {
                    return;
                }
                trackApply();
                onIntensityChanged(progress);
                updatePreview(false, !seekFinished);
            }
        };

        seekBarUnit.setBusyIndicator(
                WorkUnits.forEditView(this)
                        .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .build()
        );

        // The Stylist starts at the same 50 as the seek bar before any palette loads.
        seekBarUnit.setProgress(50);
        pushIntensity(50);
    }

    /**
     * Pushes the seek bar value first; when the picker holds applied colors, its colors and
     * first-color intensity override it, otherwise the saved slot is reloaded into the picker. The
     * render gets a DataEditCenter built from the edit center, and any failure is only logged.
     */
    private void updatePreview(final boolean continuousRendering, final boolean noBacklog) {
        pushIntensity(seekBarUnit.getProgress());
        if (colorPickerUnit.isColorsApplied()) {
            Stylist.getInstance().setColors(colorPickerUnit.getColors());
            pushIntensity(((YMKPrimitiveData.ColorEntry) colorPickerUnit.getColors().get(0)).getIntensity());
        } else {
            restoreSavedEdit();
        }

        try {
            Stylist.getInstance().prepareRendering();
            final BeautifierTaskInfo taskInfo = noBacklog
                    ? BeautifierTaskInfo.builder().skipBacklog().withPreview().withHighPriority().build()
                    : BeautifierTaskInfo.builder().withPreview().build();
            applyStyle(
                    new Stylist.StylistRequest.Builder(new DataEditCenter(getEditCenter()), taskInfo)
                            .setCallback(Stylist.getInstance().previewCallback)
                            .setContinuousRendering(continuousRendering)
                            .build()
            );
        } catch (final Throwable t) {
            Log.wtf("LipstickPanel", "updatePreview", t);
        }
    }

    /**
     * Both tabs flip to the tab's own position, so the flipper's children must follow the tab
     * order, color first and texture second.
     */
    private void initCategoryFlipper() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryTabs = new CategoryTabUnit(getView()) {
            @Override
            void onColorTab(View view, int position, boolean reselected) {
                categoryFlipper.setDisplayedChild(position);
            }

            @Override
            void onTextureTab(View view, int position, boolean reselected) {
                categoryFlipper.setDisplayedChild(position);
            }
        };
        categoryTabs.bindTabClicks();
        categoryTabs.selectTab(categoryTabs.colorTab);
    }

    /**
     * A series change shows the secondary panel, resets category and palettes through
     * onSeriesChanged, then keys the picker to the new sku.
     */
    private void initSkuPanel() {
        skuUnit = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata sku, boolean downloaded) {
                        showSecondaryPanel(skuUnit);
                        onSeriesChanged();
                        colorPickerUnit.setSkuId(sku.getGuid());
                    }
                })
                .setSeekBarUnit(0, seekBarUnit)
                .applyDefaults()
                .build();
    }

    /**
     * Category controls show only for builtin skus; the category is reset from the new palette,
     * then palettes reload with UI selection and default intensity, ending on the color tab.
     */
    private void onSeriesChanged() {
        setCategoryVisible(skuUnit.isBuiltin());

        final YMKPrimitiveData.PaletteData latestPalette = (YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData();
        resetCategory();

        changePalettes(true, true, false,
                new CompletionCallback() {
                    @Override
                    public void onFinished() {
                        categoryTabs.selectTab(categoryTabs.colorTab);
                    }
                });
    }

    /**
     * Records the guid, hides the category controls for non-builtin skus and shows them for
     * builtin ones, then always returns to the color tab.
     */
    private void onPaletteIdChanged(String paletteGuid) {
        ViewHelper.record(paletteGuid);
        if (!skuUnit.isBuiltin()) {
            setCategoryVisible(false);
        } else if (!paletteGuid.equalsIgnoreCase(skuUnit.getSku().getGuid()) || skuUnit.isBuiltin()) {
            setCategoryVisible(true);
        }
        categoryTabs.selectTab(categoryTabs.colorTab);
    }

    private void setCategoryVisible(boolean visible) {
        categoryTabs.setContainerVisibility(visible ? View.VISIBLE : View.GONE);
        setCategoryButtonVisible(visible);
    }

    /**
     * No item animator, so notifyItemChanged from the picker redraws a swatch without a change
     * animation.
     */
    private void initColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
    }

    /**
     * Each call builds a new adapter, attaches the trigger listeners and keeps the adapter that
     * SkuUnit.bindItem returns. refreshPaletteType at the end needs patternAdapter to exist
     * already.
     */
    private void applyPalettes(List<SkuUnit2.Palette> palettes) {
        paletteAdapter = new LipstickPaletteAdapter(
                getActivity(), palettes
        );
        initPaletteListeners();
        paletteAdapter = new SkuUnit(skuUnit.getSkuPanel()).bindItem(
                paletteAdapter
        );
        paletteLayoutManager = new LinearLayoutManager(getActivity());
        paletteLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        colorGridView.setLayoutManager(paletteLayoutManager);
        colorGridView.setAdapter(paletteAdapter);

        refreshPaletteType();
    }

    /**
     * Two view types are handled: tapping the NONE item goes through selectPaletteIndex with a
     * default reset, tapping a color item selects it and loads its colors without one. Tapping the
     * already selected position does nothing.
     */
    private void initPaletteListeners() {
        paletteAdapter.setOnTriggerListener(
                LipstickPaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() == event.getPosition()) {
                    // already chosen
                    return true;
                }
                trackApply();
                selectPaletteIndex(event.getPosition(), true);
                return true;
            }
        });
        paletteAdapter.setOnTriggerListener(
                LipstickPaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() == event.getPosition()) {
                    // already chosen
                    return true;
                }
                trackApply();
                paletteAdapter.setSelectedPosition(event.getPosition());
                final ColorItemAdapter.ColorItem colorItem = (ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem();
                selectColorItem(colorItem, false, CompletionCallback.NONE);
                return true;
            }
        });
    }

    /**
     * Reuses the loaded strip and selects position 0 unless the caller wants defaults or no strip
     * exists yet, in which case the palette list reloads first.
     */
    private void loadPaletteSet(final boolean changeToDefault) {
        restoreIntensity();
        if (!changeToDefault && paletteAdapter != null) {
            selectPaletteIndex(0, false);
        } else {
            FutureHelper.addCallback(
                    loadPaletteListAsync(),
                    new UnitCallback<List<SkuUnit2.Palette>>(createBusySession()) {
                        @Override
                        public void onSuccess(List<SkuUnit2.Palette> palettes) {
                            applyPalettes(palettes);
                            selectPaletteIndex(0, false);
                        }
                    }
            );
        }
    }

    /**
     * Clears skuUnit's palette to NONE before selecting, so the following refreshPalette loads and
     * records the empty palette; the pattern grid is reloaded and left without a selection.
     */
    private void selectPaletteIndex(final int index, final boolean changeToDefault) {
        skuUnit.setPalette(SkuUnit2.Palette.NONE);
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(colorGridView, index);
        FutureHelper.addCallback(
                loadPatternList(),
                new UnitCallback<List<SkuUnit2.Pattern2>>(createBusySession()) {
                    @Override
                    public void onSuccess(List<SkuUnit2.Pattern2> s) {
                        initPatternList();
                        patternAdapter.clearSelection();
                        refreshPalette(changeToDefault);
                    }
                }
        );
    }

    /**
     * After the palette's colors load, pushes the current pattern and rebuilds the slot; a preview
     * is rendered only for a default change, and the seek bar is hidden in both cases.
     */
    private void refreshPalette(final boolean changeToDefault) {
        loadColorsAndApply(skuUnit.getPalette(), new FinishCallback() {
            @Override
            public void onFinished() {
                pushPattern(skuUnit.getPattern());
                refreshPatternNow();
                if (changeToDefault) {
                    updatePreview(true, true);
                }
                hideSeekBar();
            }
        });
    }

    /**
     * Stops the panel before hiding the seek bar.
     */
    private void hideSeekBar() {
        stopPanel();
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    private void showSeekBar() {
        seekBarUnit.setVisibility(View.VISIBLE);
    }

    /**
     * The click is wrapped by ActivityGuard and the click throttle. Each click switches to the
     * perfectMetadata sku and moves to the next category, e.g. ONE_COLOR to OMBRE or TWO_COLORS
     * back to ONE_COLOR, then reloads palettes asking for position 1; the seek bar reappears only
     * if a palette other than NONE ends up set.
     */
    private void initPaletteCategoryButton() {
        paletteCategoryView = findView(R.id.paletteCategory);
        categoryText = (TextView) findView(R.id.paletteCategoryText);
        paletteCategoryView.setOnClickListener(ActivityGuard.wrap(ActivityGuard.of(getActivity()),
                getClickThrottle()
                        .wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                skuUnit.setSku(SkuManager3.perfectMetadata);
                                setCurrentCategory(categoryCycle.next());
                                setCategoryText(currentCategory.stringId);
                                changePalettes(true, false, true,
                                        new CompletionCallback() {
                                            @Override
                                            public void onFinished() {
                                                if (isDefaultPalette()) {
                                                    hideSeekBar();
                                                } else {
                                                    showSecondaryPanel(skuUnit);
                                                    showSeekBar();
                                                }
                                            }
                                        });
                            }
                        })));
    }

    /**
     * Compares by identity with the NONE palette constant.
     */
    private boolean isDefaultPalette() {
        return skuUnit.getPalette() == SkuUnit2.Palette.NONE;
    }

    /**
     * Sets the category from skuUnit's palette and moves categoryCycle to it, so the next button
     * click goes to the following category; e.g. after a TWO_COLORS palette the next click shows
     * ONE_COLOR.
     */
    private void resetCategory() {
        setCurrentCategory(categoryOf(skuUnit.getPalette()));
        advanceCategoryToCurrent();
        setCategoryText(
                currentCategory.stringId);
    }

    /**
     * Ends within three calls because the cycle holds every category; it leaves the iterator just
     * past currentCategory.
     */
    private void advanceCategoryToCurrent() {
        while (currentCategory != categoryCycle.next()) {
            // keep advancing.
        }
    }

    private void setCategoryButtonVisible(boolean visible) {
        paletteCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCurrentCategory(PaletteCategory category) {
        currentCategory = category;
    }

    private void setCategoryText(int stringId) {
        categoryText.setText(stringId);
    }

    /**
     * A palette with at most one color is ONE_COLOR; with more, an UPPER_LOWER style makes it
     * TWO_COLORS, and a missing or other style makes it OMBRE. E.g. two colors with no style found
     * gives OMBRE.
     */
    private static PaletteCategory categoryOf(SkuUnit2.Palette palette) {
        if (((YMKPrimitiveData.PaletteData) palette.getData()).getColorCount() <= 1) {
            return PaletteCategory.ONE_COLOR;
        } else {
            final YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(palette.getId());
            if (lipstickStyle != null && lipstickStyle.getStyle() == YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER) {
                return PaletteCategory.TWO_COLORS;
            } else {
                return PaletteCategory.OMBRE;
            }
        }
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    /**
     * Attaches the tap handler to the newly built patternAdapter and puts it on the grid, so it
     * must follow each loadPatternList. Tapping a pattern sets it on skuUnit, applies it and
     * redraws the swatch masks.
     */
    private void initPatternList() {
        patternAdapter.setOnTriggerListener(new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                if (patternAdapter.getSelectedPosition() == event.getPosition()) {
                    // already chosen
                    return true;
                }
                trackApply();
                patternAdapter.setSelectedPosition(event.getPosition());
                BasePatternAdapter.PatternItem patternItem = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();
                skuUnit.setPattern(patternItem.getPattern());
                selectPatternItem(patternItem);
                refreshPaletteType();
                return true;
            }
        });
        patternGridView.setAdapter(patternAdapter);
    }

    /**
     * Ignores the pattern already in the slot. With position 0 selected, the selection moves to
     * position 1 and that palette's colors load before the pattern colors apply.
     */
    private void selectPatternItem(final BasePatternAdapter.PatternItem patternItem) {
        final SkuUnit2.Pattern2 pattern = patternItem.getPattern();
        final String guid = ((YMKPrimitiveData.PatternData) pattern.getData()).getGuid();
        if (guid.equals(currentColorGuid())) {
            return;
        }
        StatusManager.getInstance().setPatternGuid(guid);
        skuUnit.setPattern(pattern);
        pushPattern(pattern);

        if (isFirstColor()) {
            paletteAdapter.setSelectedPosition(1);
            final ColorItemAdapter.ColorItem firstColor = (ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem();
            skuUnit.setPalette(firstColor.getPalette());
            loadColorsAndApply(skuUnit.getPalette(), new FinishCallback() {
                @Override
                public void onFinished() {
                    applyPatternColors(guid);
                }
            });
        } else {
            applyPatternColors(guid);
        }
    }

    /**
     * For a palette with an sku guid, the seek bar takes the first cached intensity for this
     * pattern and palette if there is one; otherwise resolveIntensity supplies it. The palette is
     * then reselected, the slot rebuilt and a preview rendered.
     */
    private void applyPatternColors(final String guid) {
        SkuUnit2.Palette currentPalette = skuUnit.getPalette();
        final YMKPrimitiveData.PaletteData currentPalettePack = (YMKPrimitiveData.PaletteData) currentPalette.getData();
        final String currentPaletteGuid = currentPalettePack.getGuid();
        if (currentPalettePack.getSkuGuid() != null) {
            final List<Integer> cachedIntensity = PanelDataCenter.getPatternIntensities(
                    guid,
                    currentPaletteGuid
            );
            if (cachedIntensity != null && !cachedIntensity.isEmpty()) {
                Log.d("LipstickPanel", "pattern seek bar progress: " + cachedIntensity.get(0));
                seekBarUnit.setProgress(cachedIntensity.get(0).intValue());
            }
        } else {
            seekBarUnit.setProgress(resolveIntensity(false, Stylist.getInstance()));
        }

        selectPalette(currentPalette, false);
        refreshPatternNow();
        updatePreview(true, true);
    }

    /**
     * Ignores changes until skuUnit exists and has both a pattern and a palette.
     */
    private void onIntensityChanged(int progress) {
        if (skuUnit == null) {
            return;
        }
        final SkuUnit2.Pattern2 secondaryPattern = skuUnit.getPattern();
        final SkuUnit2.Palette palette = skuUnit.getPalette();
        if (secondaryPattern == null || palette == null) {
            return;
        }
        setIntensity(progress);
    }

    /**
     * Writes the value into the existing lipstick slot; with no slot nothing changes.
     */
    private void setIntensity(int progress) {
        Log.d("LipstickPanel", "setMakeupStateIntensity: " + progress);
        DataEditCenter.LipstickSlot currentMakeupState = getEditCenter().getLipstick();
        if (currentMakeupState != null) {
            currentMakeupState.setIntensity(progress);
            getEditCenter().setLipstick(currentMakeupState);
        }
    }

    /**
     * Replaces the lipstick slot with one built from skuUnit's pattern and palette, the palette's
     * colors, the seek bar progress and the stored effects; position 0 uses noSkuMetadata instead
     * of the sku. Returns true only when both guids are non-empty.
     */
    private boolean refreshPatternNow() {
        final String patternGuid = skuUnit.getPattern().getId();
        final String paletteGuid = skuUnit.getPalette().getId();
        final MakeupPattern.MakeupEffects effects = PanelDataCenter.getMakeupEffects(patternGuid, paletteGuid);
        final DataEditCenter input = getEditCenter();
        final DataEditCenter.LipstickSlot currentMakeupState = new DataEditCenter.LipstickSlot(
                isFirstColor() ?
                        SkuManager3.noSkuMetadata : skuUnit.getSku(),
                patternGuid, paletteGuid,
                null,
                PanelDataCenter.getColors((YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData()),
                seekBarUnit.getProgress(),
                effects.getGlossValue(),
                new DataEditCenter.EffectParams(effects.getGlossValue(), effects.getShimmerIntensityValue(), effects.getShimmerDensityValue(), effects.getShimmerGranularityValue())
        );

        // The lipstick style is looked up for the palette on every rebuild, so the slot keeps a
        // multi-colour style when only the pattern changes.
        final YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(paletteGuid);
        currentMakeupState.setStyleGuid(lipstickStyle != null ? lipstickStyle.getName() : null);
        input.setLipstick(currentMakeupState);
        return !TextUtils.isEmpty(patternGuid) && !TextUtils.isEmpty(paletteGuid);
    }

    /**
     * After the pattern list reloads and is attached, pushes skuUnit's pattern, selects and
     * scrolls to it and redraws swatch masks before next runs.
     */
    private void loadPatternsThen(final FinishAction next) {
        FutureHelper.addCallback(
                loadPatternList(),
                new UnitCallback<List<SkuUnit2.Pattern2>>(createBusySession()) {
                    @Override
                    public void onSuccess(List<SkuUnit2.Pattern2> patterns) {
                        initPatternList();
                        final YMKPrimitiveData.PatternData selectedPattern = (YMKPrimitiveData.PatternData) skuUnit.getPattern().getData();
                        pushPattern(skuUnit.getPattern());
                        selectPatternFor(selectedPattern);
                        next.onFinished();
                    }
                }
        );
    }

    /**
     * Loads patterns on a background thread and builds a new pattern adapter when the load
     * succeeds. Every caller must run initPatternList
     * in its success callback to attach the listener and put the adapter on the grid.
     */
    private ListenableFuture<List<SkuUnit2.Pattern2>> loadPatternList() {
        // Source of the list: with the brand preference enabled, skuUnit's patterns; otherwise the
        // adapter's selected files when position 0 of a loaded strip is selected, else skuUnit's
        // patterns. This runs off the main thread and reads adapter state there.
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit2.Pattern2>>() {

            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(Void... args) throws Throwable {
                final List<SkuUnit2.Pattern2> colorPacks;
                if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
                    colorPacks = skuUnit.getPatterns();
                } else {
                    if (paletteAdapter != null && isFirstColor()) {
                        colorPacks = paletteAdapter.listSelectedFiles(skuUnit);
                    } else {
                        colorPacks = skuUnit.getPatterns();
                    }
                }

                return colorPacks;
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onSuccess(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> result) {
                patternAdapter = new LipstickPatternAdapter.Generic(
                        LipstickPanel.this, patternGridView, result);
            }

            @Override
            public void onComplete(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> result) {
                // The future is completed in onComplete, apart from onSuccess where the adapter is
                // built; callers read patternAdapter after the future resolves, so they rely on
                // onSuccess having run by then.
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task, Throwable e) throws Throwable {
                Log.e("LipstickPanel", "getPatterns", e);
                // The failure is logged and handed to the future.
                future.setException(e);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Reloads the strip for currentCategory, loads skuUnit's palette colors, then selects that
     * palette. With applyToUi and a selection, selectColorItem runs with rebindUi so the switch
     * happens even for the same guid; otherwise callback runs directly.
     */
    private void changePalettes(final boolean applyToUi, final boolean changeToDefault,
                                final boolean selectFirstColor, final CompletionCallback callback) {
        FutureHelper.addCallback(
                loadPaletteListAsync(),
                new UnitCallback<List<SkuUnit2.Palette>>(createBusySession()) {
                    @Override
                    public void onSuccess(final List<SkuUnit2.Palette> palettes) {
                        applyPalettes(palettes);
                        final SkuUnit2.Palette selected = skuUnit.getPalette();
                        loadColorsAndApply(selected, new FinishCallback() {
                            @Override
                            public void onFinished() {
                                selectPalette(selected, selectFirstColor);
                                if (applyToUi && paletteAdapter.hasSelection()) {
                                    selectColorItem((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem(), changeToDefault, callback, true);
                                } else {
                                    callback.onFinished();
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * currentCategory is read when the background work runs, so callers set the category before
     * calling.
     */
    private ListenableFuture<List<SkuUnit2.Palette>> loadPaletteListAsync() {
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... args) throws Throwable {
                return skuUnit.getPalettesWithStyle(currentCategory.colorCount, currentCategory.style);
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Palette>>() {
            @Override
            public void onComplete(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, Throwable e) throws Throwable {
                Log.e("LipstickPanel", "getPalettes", e);
                future.setException(e);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Default path with rebindUi false, letting changePaletteWithCheck skip an unchanged palette.
     */
    private void selectColorItem(ColorItemAdapter.ColorItem colorItem, boolean changeToDefault, CompletionCallback callback) {
        selectColorItem(colorItem, changeToDefault, callback, false);
    }

    /**
     * Sets the palette on skuUnit at once, then checks and switches it only after its colors load.
     */
    private void selectColorItem(final ColorItemAdapter.ColorItem colorItem,
                                 final boolean changeToDefault,
                                 final CompletionCallback callback,
                                 final boolean rebindUi) {
        skuUnit.setPalette(colorItem.getPalette());
        loadColorsAndApply(colorItem.getPalette(), new FinishCallback() {
            @Override
            public void onFinished() {
                changePaletteWithCheck(colorItem.getPalette(), changeToDefault, callback, rebindUi);
            }
        });
    }

    /**
     * Starts from position 1 when selectFirstColor is set, else 0. For builtin skus the palette's
     * own position is discarded when selectFirstColor is set or its category differs from
     * currentCategory, e.g. a palette found at 4 in the same category gives 4, in another category
     * 0. An empty strip leaves the selection alone; landing on position 0 clears the pattern and
     * hides the seek bar.
     */
    private void selectPalette(SkuUnit2.Palette palette, boolean selectFirstColor) {
        int index = selectFirstColor ? 1 : 0;
        int newIndex = paletteAdapter.positionOf(palette);
        if (skuUnit.isBuiltin()) {
            if (index != 0 || (
                    newIndex != -1
                            && currentCategory != categoryOf(palette))) {
                newIndex = -1;
            }
        }
        if (newIndex == -1) {
            if (paletteAdapter.getDataCount() == 0) {
                return;
            }
        } else {
            index = newIndex;
        }
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(colorGridView, index);
        if (isFirstColor()) {
            patternAdapter.clearSelection();
            hideSeekBar();
        }
    }

    private void selectPatternFor(YMKPrimitiveData.PatternData colorPack) {
        scrollPatternList(colorPack.getGuid());
        refreshPaletteType();
    }

    /**
     * The selection is set even for a guid not in the list; only the scroll is skipped then.
     */
    private void scrollPatternList(String guid) {
        if (patternGridView == null || patternAdapter == null) {
            return;
        }
        final int index = patternAdapter.indexOf(guid);
        patternAdapter.setSelectedPosition(index);
        if (index != -1) {
            RecyclerViewUtils.scrollToItem(patternGridView, index);
        }
    }

    /**
     * A palette with no colors skips the switch, reloading patterns first only for a builtin sku
     * at position 0. A palette equal to the slot's and not being rebound also ends at once; the
     * rest go through switchPalette.
     */
    private void changePaletteWithCheck(final SkuUnit2.Palette target, boolean changeToDefault,
                                        final CompletionCallback callback, boolean rebindUi) {
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors((YMKPrimitiveData.PaletteData) target.getData()))) {
            if (skuUnit.isBuiltin() && isFirstColor()) {
                FutureHelper.addCallback(
                        loadPatternList(),
                        new UnitCallback<List<SkuUnit2.Pattern2>>(createBusySession()) {
                            @Override
                            public void onSuccess(List<SkuUnit2.Pattern2> result) {
                                initPatternList();
                                callback.onFinished();
                            }
                        }
                );
            } else {
                callback.onFinished();
            }
            return;
        }
        String oldGuid = currentPaletteGuid();
        if (((YMKPrimitiveData.PaletteData) target.getData()).getGuid().equals(oldGuid) && !rebindUi) {
            callback.onFinished();
            return;
        }

        final BeautyMode currentBeautyMode = getBeautyMode();
        com.pf.common.utility.Log.d("LipstickPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = " +
                ((currentBeautyMode == null) ? "null" : currentBeautyMode) +
                " , palette = " +
                (target.getId() != null ? target.getId() : "null"));

        switchPalette(target, changeToDefault, callback);
    }

    /**
     * Records the palette guid in StatusManager, reloads patterns and ends early when the list is
     * empty. Builtin skus keep skuUnit's pattern, others take the one stored for the palette; NONE
     * maps to DEFAULT_TYPE and an unknown guid to index 0. After colors load, intensity is pushed,
     * the slot rebuilt and a preview rendered before callback.
     */
    private void switchPalette(final SkuUnit2.Palette palette, final boolean changeToDefault, final CompletionCallback callback) {
        showSecondaryPanel(skuUnit);
        final YMKPrimitiveData.PaletteData palettePack = (YMKPrimitiveData.PaletteData) palette.getData();
        final Stylist stylist = Stylist.getInstance();
        final String paletteGuid = palettePack.getGuid();
        StatusManager.getInstance().setPaletteGuid(paletteGuid);
        FutureHelper.addCallback(loadPatternList(), new UnitCallback<List<SkuUnit2.Pattern2>>(createBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit2.Pattern2> patterns) {
                initPatternList();
                if (patternAdapter.getDataCount() <= 0) {
                    callback.onFinished();
                    return;
                }
                final SkuUnit2.Pattern2 lastSelectedPattern = skuUnit.isBuiltin() ? skuUnit.getPattern() : skuUnit.getPatternByCurrentPalette(true);
                final String patternGuid = lastSelectedPattern.getId();
                String formattedGuid = SkuUnit2.Pattern2.NONE.getId().equals(patternGuid) ? DEFAULT_TYPE.getName() : patternGuid;
                int nextIndex = patternAdapter.indexOf(formattedGuid);
                if (nextIndex == -1) {
                    nextIndex = 0;
                }
                skuUnit.setPattern(patternAdapter.getDataCount() > 0 ?
                        ((LipstickPatternAdapter.PatternItem) patternAdapter.getItem(nextIndex)).getPattern() :
                        SkuUnit2.Pattern2.NONE);

                // Resolved before the colors load so the seek bar and the later pushIntensity use
                // the same value.
                final int intensity = resolveIntensity(changeToDefault, stylist);
                seekBarUnit.setProgress(intensity);

                patternAdapter.setSelectedPosition(nextIndex);
                SkuUnit2.Pattern2 colorPack = ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
                YMKPrimitiveData.PatternData colorPackData = (YMKPrimitiveData.PatternData) colorPack.getData();
                selectPatternFor(colorPackData);
                pushPattern(colorPack);

                loadColorsAndApply(palette, new FinishCallback() {
                    @Override
                    public void onFinished() {
                        pushIntensity(intensity);
                        refreshPatternNow();
                        updatePreview(true, true);
                        callback.onFinished();
                    }
                });
            }
        });
    }

    /**
     * The starting value is 50 for a builtin sku being reset to defaults, else the Stylist's
     * default; skuUnit's filter built from it then yields the first intensity returned.
     */
    private int resolveIntensity(boolean changeToDefault, Stylist stylist) {
        final int defaultIntensity = (skuUnit.isBuiltin() && changeToDefault) ? 50 : stylist.getDefaultIntensity();
        final int intensity = skuUnit
                .getFilter(
                        new SkuUnit2.Filter.Builder()
                                .setIntensity(defaultIntensity)
                                .build()
                )
                .getFirstIntensity();
        return intensity;
    }

    /**
     * Chooses the mask for every swatch: from the selected pattern item when there is one,
     * otherwise from skuUnit's pattern, with NONE or an unknown name falling back to DEFAULT_TYPE.
     * The guid passed along is empty when nothing is selected.
     */
    private void refreshPaletteType() {
        YMKPrimitiveData.LipstickType lippackType = DEFAULT_TYPE;
        if (skuUnit.getPattern() != SkuUnit2.Pattern2.NONE) {
            lippackType = YMKPrimitiveData.LipstickType.fromName(skuUnit.getPattern().getId());
        }
        if (lippackType == YMKPrimitiveData.LipstickType.NONE) {
            lippackType = DEFAULT_TYPE;
        }

        final YMKPrimitiveData.LipstickType paletteType;
        if (patternAdapter.hasSelection()) {
            paletteType = YMKPrimitiveData.LipstickType.fromName(((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid());
        } else {
            paletteType = lippackType;
        }

        final String guid = patternAdapter.hasSelection() ? ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid() : "";
        paletteAdapter.setColor(
                paletteType.getMaskPath(),
                guid
        );
    }

    /**
     * Returns an empty string when there is no lipstick slot; changePaletteWithCheck compares the
     * target guid against it.
     */
    private String currentPaletteGuid() {
        final DataEditCenter.ColorSlotBase p = getEditCenter()
                .getLipstick();
        return p != null ? p.getPaletteGuid() : "";
    }

    /**
     * Returns an empty string when there is no lipstick slot; selectPatternItem compares the
     * picked pattern guid against it.
     */
    private String currentColorGuid() {
        final DataEditCenter.ColorSlotBase p = getEditCenter()
                .getLipstick();
        return p != null ? p.getPatternGuid() : "";
    }

    /**
     * The Stylist gets the palette at once and its colors only after the background load; then the
     * seek bar intensity is pushed and callback runs.
     */
    private void loadColorsAndApply(final SkuUnit2.Palette palette, final FinishCallback callback) {
        final Stylist stylist = Stylist.getInstance();
        stylist.setPalette(palette);
        final YMKPrimitiveData.PaletteData palettePack = (YMKPrimitiveData.PaletteData) palette.getData();
        FutureHelper.addCallback(
                loadColors(palettePack),
                new UnitCallback<List<YMKPrimitiveData.ColorEntry>>(createBusySession()) {
                    @Override
                    public void onSuccess(List<YMKPrimitiveData.ColorEntry> makeupColors) {
                        stylist.setColors(makeupColors);
                        pushIntensity(seekBarUnit.getProgress());
                        callback.onFinished();
                    }
                }
        );
    }

    /**
     * Reads the palette's colors off the main thread and completes the future with them or with
     * the error.
     */
    private ListenableFuture<List<YMKPrimitiveData.ColorEntry>> loadColors(
            final YMKPrimitiveData.PaletteData palette) {
        final SettableFuture<List<YMKPrimitiveData.ColorEntry>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<YMKPrimitiveData.ColorEntry>>() {
            @Override
            protected List<YMKPrimitiveData.ColorEntry> doInBackground(Void... args) throws Throwable {
                return PanelDataCenter.getColors(palette);
            }
        }.execute(new BackgroundTask.Callback<List<YMKPrimitiveData.ColorEntry>>() {
            @Override
            public void onComplete(BackgroundTask<?, ?, List<YMKPrimitiveData.ColorEntry>> task, List<YMKPrimitiveData.ColorEntry> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<YMKPrimitiveData.ColorEntry>> task, Throwable e) throws Throwable {
                Log.e("LipstickPanel", "getMakeupColors", e);
                future.setException(e);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Sets the Stylist's intensity both as a single value and as a one-element list.
     */
    private void pushIntensity(int intensity) {
        Stylist stylist = Stylist.getInstance();
        Stylist.getInstance().setIntensity(intensity);
        List<Integer> seekbar = new ArrayList<>();
        seekbar.add(Integer.valueOf(intensity));
        stylist.setIntensities(seekbar);
    }

    private static void pushPattern(SkuUnit2.Pattern2 pattern) {
        Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuEventListener;
    }

    /**
     * Built at construction, but getPrimarySkuPanel reads skuUnit on each call, so it returns the
     * unit created later in initSkuPanel.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new DualSkuPanelHandler() {
        @Override
        public void onFeatureRoomShown() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }

        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuUnit;
        }
    };

    /**
     * Each category has a label, a color count and a style; the last two filter
     * getPalettesWithStyle. The cycle order comes from categoryCycle, not from declaration order.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.lipstick_category_one_color, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);
        private final int stringId;
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        PaletteCategory(int stringId, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }

    /**
     * Called only from user-triggered paths: palette and pattern taps and touched seek bar moves.
     */
    private static void trackApply() {
        YMKApplyBaseEvent.recordUserApply();
    }

    /*pkg*/
    interface FinishCallback {
        /**
         * Run after colors or patterns finish loading; NONE does nothing.
         */
        FinishCallback NONE = new FinishCallback() {
            @Override
            public void onFinished() {

            }
        };

        void onFinished();
    }

    /*pkg*/
    interface CompletionCallback {
        /**
         * Ends a palette change in changePalettes, selectColorItem and switchPalette; NONE is
         * passed by the color item tap, which needs no follow-up.
         */
        CompletionCallback NONE = new CompletionCallback() {
            @Override
            public void onFinished() {

            }
        };

        void onFinished();
    }

    /**
     * Owns the busy session created at each call site and closes it in onComplete; subclasses
     * supply onSuccess.
     */
    abstract static class UnitCallback<Result> extends FileDownloadCallback<Result> {

        final BusySession busySession;

        UnitCallback(final BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }

    /**
     * Holds a color tab and a texture tab in that order and forwards their selection to the two
     * abstract handlers, which the panel uses to flip the category views.
     */
    private abstract static class CategoryTabUnit extends FeatureTabUnit {
        private final View container;
        private final List<FeatureTabUnit.Tab> tabs;
        private final FeatureTabUnit.ColorTab colorTab;
        private final TextureTab textureTab;

        CategoryTabUnit(View view) {
            super(view);

            // The view shown or hidden by setContainerVisibility.
            this.container = view.findViewById(R.id.tabContainerView);

            /* ColorTab */
            this.colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View view, int position, boolean reselected) {
                    onColorTab(view, position, reselected);
                }
            };

            /* TextureTab */
            this.textureTab = new TextureTab() {
                @Override
                public void onTabSelected(View view, int position, boolean reselected) {
                    onTextureTab(view, position, reselected);
                }
            };

            // Position order is color first, texture second.
            this.tabs = Arrays.asList(new FeatureTabUnit.Tab[]{colorTab, textureTab});
        }

        @Override
        protected List<FeatureTabUnit.Tab> getTabs() {
            return tabs;
        }

        final void setContainerVisibility(int visibility) {
            container.setVisibility(visibility);
        }

        abstract void onColorTab(View view, int position, boolean reselected);

        abstract void onTextureTab(View view, int position, boolean reselected);

        /**
         * Tab bound to the texture view id and reported under the feature name "texture".
         */
        private abstract static class TextureTab extends FeatureTabUnit.Tab {
            protected TextureTab() {
                super(R.id.room_tab_texture);
            }

            @Override
            protected String getFeatureName() {
                return "texture";
            }
        }
    }

    /**
     * Lets loadPatternsThen continue once patterns are attached; NONE does nothing.
     */
    private interface FinishAction {
        FinishAction NONE = new FinishAction() {
            @Override
            public void onFinished() {

            }
        };

        void onFinished();
    }
}
