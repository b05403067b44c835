/*
 * Drives the blush editing panel. It has a palette grid and a pattern grid, switched by two tabs
 * in a ViewFlipper, plus an intensity seek bar and a color picker. Palettes, colors and patterns
 * load off the main thread through BackgroundTask wrapped in SettableFuture, and each result is
 * handled in a BaseFetchCallback that closes a busy session. Every selection is written into a
 * copy of the session's blush ColorSlotBase and stored back with setBlush; applyColorSelection
 * then sends the session data to the Stylist for rendering. onActivityCreated must build the views
 * before the color picker, and applyTemplate loads the grids once the SKU unit is applied.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

public final class BlushPanel extends EditingSessionPanel {
    /**
     * Written into the blush slot by updatePaletteSelection when the chosen palette yields no
     * colors.
     */
    private static final YMKPrimitiveData.ColorEntry DEFAULT_COLOR = new YMKPrimitiveData.ColorEntry(Color.parseColor("#fc288f"));
    /**
     * Built at field initialisation with this panel as its target and handed out by
     * getSkuPanelState.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new BlushPanelCallbacks(this);
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    /**
     * Wraps the editingManualButton view; onButtonAreaVisibilityChanged shows it only while the
     * SKU button area is not visible.
     */
    private ViewGroupHelper eyelashesMenu;
    private ViewFlipper categoryFlipper;
    private ColorPickerUnit colorPickerUnit;
    private SkuUnit skuUnit;
    /**
     * Package-private so BlushPanelCallbacks can return it as the primary SKU panel; created in
     * initFeatureTabs, which needs seekBarUnit to exist first.
     */
    SkuUnit2 skuUnit2;
    private SeekBarUnit seekBarUnit;
    /**
     * Replaced on every setPalettes call and null until the first palette fetch succeeds, which is
     * why fetchPatternsFuture checks it before use.
     */
    private BlushPaletteAdapter blushPaletteAdapter;
    /**
     * Replaced by each successful fetchPatternsFuture; initPatternAdapter then wraps it with edit
     * actions and puts it on the grid.
     */
    private BlushPatternAdapter blushPatternAdapter;

    /**
     * Called at the start of every user-driven change (seek bar, palette tap, pattern tap) to
     * reset YMKApplyBaseEvent's shared state before the new apply.
     */
    private static void resetApplyEvent() {
        YMKApplyBaseEvent.reset();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    /**
     * Completes as soon as loadPanel has started; the palette, color and pattern fetches it starts
     * finish asynchronously afterwards.
     */
    @Override
    protected Completable applyTemplate(final MakeupSetting setting) {

        // applySkuUnit emits whether this is the first load, and that flag decides in loadPalettes
        // whether colors and patterns are re-fetched for the selected palette.
        return applySkuUnit(this.skuUnit2).flatMapCompletable(firstLoad -> {
            this.colorPickerUnit.setSkuId(this.skuUnit2.getSku().getGuid());
            loadPanel(firstLoad);
            return Completable.complete();
        });

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_blush, container, false);
    }

    /**
     * initViews must run before setupColorPicker, because the picker binds seekBarUnit and reads
     * the session slot that the seek bar was initialised from.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupColorPicker();
    }

    /**
     * Position 0 of the palette adapter is the "none" item; the adapter must already exist when
     * this is called.
     */
    private boolean isNoneSelected() {
        return blushPaletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * The grid views are looked up before any fetch so that setPalettes and initPatternAdapter
     * have views to attach adapters to; refreshPatterns receives the flag reported when loading
     * ends.
     */
    private void loadPanel(final boolean firstLoad) {
        initColorGrid();
        initPatternGrid();
        loadPalettes(firstLoad, false, fetched -> refreshPatterns(fetched));
    }

    // Load palettes, then drill into colors/patterns for the selected one.
    private void loadPalettes(final boolean firstLoad,
                              final boolean fromApplyClick,
                              final FetchFinishedListener listener) {
        // The palette adapter is rebuilt from the fetched list, then skuUnit2's current palette is
        // selected, falling back to the first item when it is not in the list.
        FutureHelper.addCallback(fetchPalettesFuture(), new BaseFetchCallback<List<SkuUnit2.Palette>>(getBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit2.Palette> palettes) {
                setPalettes(palettes);

                final SkuUnit2.Palette selected = skuUnit2.getPalette();
                selectPaletteItem(selected);

                // On a reload, or when nothing could be selected because the list was empty, only
                // the session slot is refreshed and the listener gets the firstLoad flag; just a
                // first load with a selection goes on to fetch that palette's colors.
                if (!firstLoad || blushPaletteAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
                    updatePaletteSelection(skuUnit2.getPalette());
                    listener.onFetchFinished(firstLoad);
                    return;
                }

                loadPatternsFor(blushPaletteAdapter.getSelectedItem(), fromApplyClick, listener);
            }
        });
    }

    // Fetch the colors of the chosen palette, then apply them with its patterns.
    private void loadPatternsFor(final ColorItemAdapter.ColorItem item,
                                 final boolean fromApplyClick,
                                 final FetchFinishedListener listener) {
        // skuUnit2 is pointed at the palette before the fetch, so getPatternByCurrentPalette in
        // applyColors resolves against it.
        skuUnit2.setPalette(item.getPalette());
        final SkuUnit2.Palette palette = item.getPalette();

        FutureHelper.addCallback(fetchColorsFuture((YMKPrimitiveData.PaletteData) palette.getData()),
                new BaseFetchCallback<List<YMKPrimitiveData.ColorEntry>>(getBusySession()) {
                    @Override
                    public void onSuccess(final List<YMKPrimitiveData.ColorEntry> colors) {
                        applyColors(colors, palette, fromApplyClick, listener);
                    }
                });

    }

    /**
     * With no colors, the session keeps skuUnit2's palette and pattern and only the patterns are
     * refetched. With colors, the palette is switched unless the session already holds it. Every
     * path ends by calling the listener with true.
     */
    private void applyColors(final Collection<YMKPrimitiveData.ColorEntry> colors,
                             final SkuUnit2.Palette palette,
                             final boolean fromApplyClick,
                             final FetchFinishedListener listener) {

        if (CollectionUtils.isEmpty(colors)) {
            // A builtin SKU reached from an apply click starts at intensity 35; otherwise the
            // slot's intensity is kept. For example, fromApplyClick true on a builtin SKU gives
            // 35, while fromApplyClick false with a stored 60 gives 60. The seek bar receives the
            // intensity of the filter skuUnit2 derives, and saveSeekValue stores that back.
            applyFilterProgress(!fromApplyClick || !skuUnit2.isBuiltin() ? getCurrentProgress() : 35);
            saveSeekValue(seekBarUnit.getProgress());

            updatePaletteSelection(skuUnit2.getPalette());
            updatePatternSelection(skuUnit2.getPattern());

            // The pattern list is rebuilt and skuUnit2's pattern is selected in it; no re-render
            // is requested on this path.
            FutureHelper.addCallback(fetchPatternsFuture(), new BaseFetchCallback<List<SkuUnit2.Pattern2>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.Pattern2> patterns) {
                    initPatternAdapter();
                    selectPatternFromData((YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData());
                    listener.onFetchFinished(true);
                }
            });

        } else {
            final String currentPaletteId = getPaletteId();
            // getPaletteId returns an empty string instead of null, so the comparison cannot
            // throw; when the session already holds this palette, nothing is reapplied.
            if (((YMKPrimitiveData.PaletteData) palette.getData()).getGuid().equals(currentPaletteId)) {
                listener.onFetchFinished(true);
                return;
            }
            Log.debug("BlushPanel", new StringBuilder().append("MultiColorToolPanelMenu changePalette, BeautyMode = ")
                    .append((getBeautyMode() == null) ? "null" : getBeautyMode())
                    .append(" , palette = ")
                    .append((palette.getId() != null) ? palette.getId() : "null")
                    .toString());

            // The pattern and its data are resolved before the fetch and captured for the
            // callback, so the selection uses the palette as it was when the switch started.
            final SkuUnit2.Pattern2 pattern = skuUnit2.getPatternByCurrentPalette(true);
            final YMKPrimitiveData.PatternData data = (YMKPrimitiveData.PatternData) pattern.getData();
            // Same intensity choice as in the empty-colors branch: 35 only for an apply click on a
            // builtin SKU.
            applyFilterProgress(!fromApplyClick || !skuUnit2.isBuiltin() ? getCurrentProgress() : 35);

            saveSeekValue(seekBarUnit.getProgress());
            FutureHelper.addCallback(fetchPatternsFuture(), new BaseFetchCallback<List<SkuUnit2.Pattern2>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.Pattern2> patterns) {
                    // Pattern and palette are written to the session slot before
                    // applyColorSelection, so the render with history uses the new pair.
                    initPatternAdapter();
                    selectPatternFromData(data);

                    updatePatternSelection(pattern);
                    updatePaletteSelection(palette);
                    applyColorSelection(true, true);

                    listener.onFetchFinished(true);
                }
            });
        }

    }

    /**
     * With firstLoad false the pattern grid is rebuilt and the seek bar re-synced from the slot.
     * With firstLoad true, applyColors has already rebuilt the patterns, so only the control state
     * is refreshed.
     */
    private void refreshPatterns(final boolean firstLoad) {
        if (!firstLoad) {
            FutureHelper.addCallback(fetchPatternsFuture(), new BaseFetchCallback<List<SkuUnit2.Pattern2>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.Pattern2> patterns) {
                    initPatternAdapter();

                    final YMKPrimitiveData.PatternData data = (YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData();
                    updatePatternSelection(skuUnit2.getPattern());
                    selectPatternFromData(data);

                    syncSeekState();
                    refreshBlushState();

                }
            });
        } else {
            refreshBlushState();
        }
    }

    /**
     * When the "none" palette is selected, the panel is stopped and the seek bar hidden after the
     * secondary panel is shown.
     */
    private void refreshBlushState() {
        showSecondaryPanel(skuUnit2);
        if (isNoneSelected()) {
            hideBlushControls();
        }
    }

    /**
     * Runs PanelDataCenter.getColors on a background task and completes the returned future with
     * the list, or with the exception after logging it.
     */
    private static ListenableFuture<List<YMKPrimitiveData.ColorEntry>> fetchColorsFuture(final YMKPrimitiveData.PaletteData palette) {
        final SettableFuture<List<YMKPrimitiveData.ColorEntry>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<YMKPrimitiveData.ColorEntry>>() {
            @Override
            protected List<YMKPrimitiveData.ColorEntry> doInBackground(final Void... params) {
                return PanelDataCenter.getColors(palette);
            }
        }.execute(new BackgroundTask.Callback<List<YMKPrimitiveData.ColorEntry>>() {
            @Override
            public void onSuccess(
                    final BackgroundTask<?, ?, List<YMKPrimitiveData.ColorEntry>> sender, final List<YMKPrimitiveData.ColorEntry> result) {
                future.set(result);
            }

            @Override
            public void onFailure(
                    final BackgroundTask<?, ?, List<YMKPrimitiveData.ColorEntry>> sender, final Throwable e) {
                Log.e("BlushPanel", "getColors", e);
                future.setException(e);
            }
        });

        return future;
    }

    private ListenableFuture<List<SkuUnit2.Pattern2>> fetchPatternsFuture() {
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        // Read on the calling thread before the task starts; it is false while no palette adapter
        // exists yet.
        final boolean noneSelected = blushPaletteAdapter != null && isNoneSelected();

        new BackgroundTask<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(final Void... params) {
                List<SkuUnit2.Pattern2> patterns;

                // With "none" selected, the patterns come from the palette adapter's
                // listSelectedFiles for skuUnit2; otherwise they come from skuUnit2's own pattern
                // list.
                if (noneSelected) {
                    patterns = blushPaletteAdapter.listSelectedFiles(skuUnit2);
                } else {
                    patterns = skuUnit2.getPatterns();
                }

                return patterns;
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onSuccess(
                    final BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> sender, final List<SkuUnit2.Pattern2> result) {
                // The new adapter is assigned before the future completes, so each caller's
                // callback sees it when it calls initPatternAdapter to bind listeners and attach
                // it to the grid.
                blushPatternAdapter = new BlushPatternAdapter(BlushPanel.this, patternGridView, result);
                future.set(result);
            }

            @Override
            public void onFailure(
                    final BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> sender, final Throwable e) {
                Log.e("BlushPanel", "getPatterns", e);
                future.setException(e);
            }
        });

        return future;
    }

    /**
     * Same future wrapper as the colors fetch, reading skuUnit2's palettes on a background task.
     */
    private ListenableFuture<List<SkuUnit2.Palette>> fetchPalettesFuture() {
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(final Void... params) {
                return skuUnit2.getPalettes();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(
                    final BackgroundTask<?, ?, List<SkuUnit2.Palette>> sender, final List<SkuUnit2.Palette> result) {
                future.set(result);
            }

            @Override
            public void onFailure(
                    final BackgroundTask<?, ?, List<SkuUnit2.Palette>> sender, final Throwable e) {
                Log.e("BlushPanel", "getPalettes", e);
                future.setException(e);
            }
        });

        return future;
    }

    /**
     * The compare handler is shared by onCompareStart and onCompareEnd so the same instance shows
     * and hides the comparison.
     */
    private void setupColorPicker() {
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.ColorEntry> colors) {
                // Any picker color change re-renders with feedback and a history entry.
                applyColorSelection(true, true);
            }

            @Override
            public Completable onApply() {
                final SkuUnit2.Palette palette = blushPaletteAdapter.getSelectedItem().getPalette();
                ColorPickerCache.getInstance().addEntry(palette.getSkuId(), palette.getId());

                return savePaletteTask();
            }

            @Override
            public void onPickerOpened() {
                saveColorRecord();
            }

            @Override
            public void onPickerClosed() {
                // Redraws the palette items so the colors saved by the picker appear in the grid.
                blushPaletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                final SkuUnit2.Palette palette = blushPaletteAdapter.getSelectedItem().getPalette();
                final SkuUnit2.Pattern2 pattern = ((BasePatternAdapter.PatternItem) blushPatternAdapter.getSelectedItem()).getPattern();
                final DataEditCenter.ColorSlotBase slot = buildDataEdit().getBlush();
                final List<YMKPrimitiveData.ColorEntry> colors = slot.getColors();
                final BusySession busySession = getBusySession();

                ColorPickerCache.getInstance().removeEntry(palette.getSkuId(), palette.getId());

                addDisposable(Completable.defer(() -> prepareColors(colors, slot, palette, pattern))
                        .andThen(Completable.defer(() -> loadColorRecord(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> removeStoredRecord(palette), RxSchedulers.ERROR_HANDLER));
            }

            private CompletableSource prepareColors(final List<YMKPrimitiveData.ColorEntry> colors,
                                                   final DataEditCenter.ColorSlotBase slot,
                                                   final SkuUnit2.Palette palette,
                                                   final SkuUnit2.Pattern2 pattern) throws Exception {
                // Only a non-empty color list is pushed into the picker, saved and re-applied on
                // the main thread; an empty list completes at once.
                if (!CollectionUtils.isEmpty((Collection<?>) colors)) {
                    saveSlotColors(slot);

                    return savePaletteTask()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> {
                                applyPickedColors(colors, palette, pattern);
                            }));
                }
                return Completable.complete();
            }

            // The first color becomes the slot's color and intensity, the image re-renders, and
            // the store remembers which pattern this palette was used with.
            private void applyPickedColors(final List<YMKPrimitiveData.ColorEntry> colors,
                                           final SkuUnit2.Palette palette,
                                           final SkuUnit2.Pattern2 pattern) {
                updateColorSelection(colors.get(0));
                onColorsChanged(colors);
                ColorPickerStore.getInstance().updatePattern(palette.getId(), pattern.getId());
            }

            // Each saved record for the palette is restored through PanelDataCenter.restoreColors;
            // the result completes once every restore has completed.
            private CompletableSource loadColorRecord(final SkuUnit2.Palette palette) throws Exception {
                return Observable.fromIterable(ColorPickerStore.getInstance().getSavedRecord(palette.getId()))
                        .flatMapCompletable(record -> applyStoredRecord(record));
            }

            private CompletableSource applyStoredRecord(final ColorPickerStore.ColorPickerRecord record) throws Exception {
                return PanelDataCenter.restoreColors(record.getPaletteGuid(), record.getPatternGuid(),
                        PanelDataCenter.convertColors(record.getColors()));
            }

            // Reached only from the success path of the reset chain, after the restores have
            // finished.
            private void removeStoredRecord(final SkuUnit2.Palette palette) throws Exception {
                ColorPickerStore.getInstance().removeRecord(palette.getId());
            }

            @Override
            public void onOpenCamera() {
                // These casts assume both adapters have a selected item.
                final YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData) blushPaletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((BasePatternAdapter.PatternItem) blushPatternAdapter.getSelectedItem()).getPattern().getData();

                // The palette guid is sent as both SkuItemGuid and PaletteGuid, and the flag asks
                // the camera to keep the current session and buffer.
                final Intent iGoCam = new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit2.getSku().getGuid())
                        .putExtra("SkuItemGuid", palette.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true);
                startActivity(iGoCam);
            }

            @Override
            public void onCompareStart() {
                // The comparison is built from buildDataEdit, so it reflects any picker colors
                // stored for the current palette and pattern.
                compareHandler.show(colorPickerUnit, buildDataEdit());
            }

            @Override
            public void onCompareEnd() {
                compareHandler.hide(colorPickerUnit);
            }

            Completable savePaletteTask() {
                // The intensity of the picker's selected color is moved onto the seek bar first.
                final int intensity = colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity();
                setSeekProgress(intensity);

                // When a palette is selected, its grid item takes the picker's colors and is
                // redrawn before saveColors persists the session's blush slot for the palette and
                // pattern.
                if (blushPaletteAdapter.hasSelection()) {
                    blushPaletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    blushPaletteAdapter.notifyItemChanged(blushPaletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.saveColors((YMKPrimitiveData.PaletteData) blushPaletteAdapter.getSelectedItem().getPalette().getData(),
                        (YMKPrimitiveData.PatternData) ((BasePatternAdapter.PatternItem) blushPatternAdapter.getSelectedItem()).getPattern().getData(),
                        getSessionData().getBlush(),
                        getBeautyMode());
            }

            // Starts from a copy of the session data; when ColorPickerStore holds colors for the
            // selected palette and pattern, they replace the blush colors and the first one sets
            // the intensity. Otherwise the copy is returned unchanged.
            DataEditCenter buildDataEdit() {

                final YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData) blushPaletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) ((BasePatternAdapter.PatternItem) blushPatternAdapter.getSelectedItem()).getPattern().getData();

                final DataEditCenter dataEdit = new DataEditCenter(getSessionData());
                final List<YMKPrimitiveData.ColorEntry> colors = ColorPickerStore.getInstance().getColors(palette.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty((Collection<?>) colors)) {
                    final DataEditCenter.ColorSlotBase slot = dataEdit.getBlush();

                    slot.setColors(colors);
                    slot.setIntensity(colors.get(0).getIntensity());
                    dataEdit.setBlush(slot);
                }

                return dataEdit;
            }

            // Does nothing without a blush slot or when a record already exists for its palette
            // and pattern. It reuses the palette's stored colors only when their count matches the
            // slot's; for example, 3 stored and 3 in the slot reuses the stored colors, while 3
            // stored and 2 in the slot uses the slot's. Each color is copied with the slot's
            // intensity and saved as a new record for the beauty mode, palette and pattern.
            void saveColorRecord() {
                final DataEditCenter.ColorSlotBase slot = getSessionData().getBlush();
                if (slot == null) {
                    return;
                }

                if (ColorPickerStore.getInstance().hasRecord(slot.getPaletteGuid(), slot.getPatternGuid())) {
                    return;
                }

                final ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(slot.getPaletteGuid());

                final ImmutableList.Builder<YMKPrimitiveData.ColorEntry> builder = ImmutableList.builder();
                final List<YMKPrimitiveData.ColorEntry> colors = record != null && record.getColors().size() == slot.getColors().size()
                        ? record.getColors() : slot.getColors();

                for (int i = 0; i < colors.size(); i++) {
                    final YMKPrimitiveData.ColorEntry color = new YMKPrimitiveData.ColorEntry(colors.get(i));
                    color.setIntensity((int) slot.getIntensity());
                    builder.add(color);
                }

                final ColorPickerStore.ColorPickerRecord newRecord = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(slot.getPaletteGuid())
                        .setPatternGuid(slot.getPatternGuid())
                        .setColors(builder.build())
                        .build();

                ColorPickerStore.getInstance().save(newRecord);
            }
        });

        // The panel's single seek bar is bound to the picker, which is then seeded from the
        // session slot; currentSlot gives an empty slot when the session has none.
        colorPickerUnit.setSeekBars(new SeekBarUnit[] {seekBarUnit});
        saveSlotColors(currentSlot());
    }

    /**
     * Marks the picker as not applied when the slot has no colors or holds the NONE palette.
     * Otherwise it stamps the slot's intensity onto each color in place and hands the list to the
     * picker.
     */
    private void saveSlotColors(final DataEditCenter.ColorSlotBase slot) {
        final List<YMKPrimitiveData.ColorEntry> colors = slot.getColors();
        if (CollectionUtils.isEmpty((Collection<?>) colors) || SkuUnit2.Palette.NONE.getId().equals(slot.getPaletteGuid())) {
            colorPickerUnit.setColorsApplied(false);
        } else {
            for (final YMKPrimitiveData.ColorEntry color : colors) {
                color.setIntensity((int) slot.getIntensity());
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setColorsApplied(true);
        }
    }

    /**
     * Events that don't ask for a refresh are ignored. The SKU guid is captured before
     * applySession so handleStateChange can tell whether the session moved to another SKU; errors
     * from applySession are discarded.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getState();
        if (!event.shouldRefresh()) {
            return;
        }

        final String skuId = skuUnit2.getSku().getGuid();
        addDisposable(skuUnit2.applySession(state).subscribe(() -> handleStateChange(skuId, state), Functions.emptyConsumer()));
    }

    /**
     * With no blush in the new state, the panel resets to the first palette and refetches palettes
     * only if the SKU changed. With the same SKU, palette and pattern are reselected directly;
     * with another SKU, palettes and patterns are reloaded before the post-history refresh runs.
     */
    private void handleStateChange(final String skuId, final SessionState state) throws Exception {
        final boolean sameSku = skuUnit2.getSku().getGuid().equals(skuId);
        if (!hasSessionColor(state)) {
            resetToFirstPalette(!sameSku);
            return;
        }

        syncSeekState();

        final PostHistoryListener onPostApply = () -> {
            refreshAfterHistory();
        };

        if (sameSku) {
            selectPaletteItem(skuUnit2.getPalette());
            selectPatternFromData((YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData());
            onPostApply.onPostHistoryChanged();
        } else {
            applyWithHistory(false, false, onPostApply);
        }

    }

    /**
     * Writes skuUnit2's palette, pattern and the seek bar value into the session slot, then
     * refreshes the secondary panel.
     */
    private void refreshAfterHistory() {
        updatePaletteSelection(skuUnit2.getPalette());
        updatePatternSelection(skuUnit2.getPattern());
        saveSeekValue(seekBarUnit.getProgress());
        showSecondaryPanel(skuUnit2);
    }

    @Override
    public void onButtonAreaVisibilityChanged(final SkuUnit2 panel, final int visibility) {
        super.onButtonAreaVisibilityChanged(panel, visibility);

        // Any state other than VISIBLE, such as GONE or INVISIBLE, makes this view VISIBLE;
        // VISIBLE makes it INVISIBLE, so it keeps its layout space.
        eyelashesMenu.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * True only when the state has a data edit center whose blush slot is non-null.
     */
    private static boolean hasSessionColor(final SessionState state) {
        return state.getDataEditCenter() != null && state.getDataEditCenter().getBlush() != null;
    }

    /**
     * The firstLoad flag is not used; patterns are always refetched before the callback runs.
     */
    private void runHistoryCallback(final PostHistoryListener onPostApply, final boolean firstLoad) {
        fetchPatternsThen(onPostApply);
    }

    private void applyWithHistory(final boolean firstLoad, final boolean fromApplyClick,
                                  final PostHistoryListener onPostApply) {
        // Reloads palettes first and then hands the flag the load reports to runHistoryCallback,
        // which refetches patterns.
        loadPalettes(firstLoad, fromApplyClick, firstLoad2 -> runHistoryCallback(onPostApply, firstLoad2));
    }

    /**
     * After rebuilding the pattern grid, it stores and selects skuUnit2's pattern and then runs
     * the post-history callback.
     */
    private void fetchPatternsThen(final PostHistoryListener onPostApply) {
        FutureHelper.addCallback(fetchPatternsFuture(), new BaseFetchCallback<List<SkuUnit2.Pattern2>>(getBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit2.Pattern2> patterns) {
                initPatternAdapter();

                final YMKPrimitiveData.PatternData data = (YMKPrimitiveData.PatternData) skuUnit2.getPattern().getData();
                updatePatternSelection(skuUnit2.getPattern());
                selectPatternFromData(data);
                onPostApply.onPostHistoryChanged();
            }
        });
    }

    /**
     * shouldApply refetches and rebinds palettes before selecting index 0; otherwise the existing
     * adapter is reused.
     */
    private void resetToFirstPalette(final boolean shouldApply) {
        if (shouldApply) {
            FutureHelper.addCallback(fetchPalettesFuture(), new BaseFetchCallback<List<SkuUnit2.Palette>>(getBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit2.Palette> palettes) {
                    setPalettes(palettes);
                    selectPaletteIndex(0, false);
                }
            });
        } else {
            selectPaletteIndex(0, false);
        }
    }

    /**
     * Index 0 is the "none" item, so fetchPatternsFuture then takes patterns from
     * listSelectedFiles. The pattern selection is cleared and skuUnit2 is reset to its defaults;
     * applyColor is true only when the user tapped "none".
     */
    private void selectPaletteIndex(final int index, final boolean applyColor) {
        blushPaletteAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(colorGridView, index);

        FutureHelper.addCallback(fetchPatternsFuture(), new BaseFetchCallback<List<SkuUnit2.Pattern2>>(getBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit2.Pattern2> patterns) {
                initPatternAdapter();
                blushPatternAdapter.clearSelection();
                resetDefaultAndRefresh(applyColor);
            }
        });

    }

    /**
     * Only the seek bar is moved here, to the first intensity of the filter skuUnit2 derives from
     * the requested one; callers store it with saveSeekValue afterwards.
     */
    private void applyFilterProgress(final int progress) {
        final SkuUnit2.Filter filter = new SkuUnit2.Filter.Builder()
                .setIntensity(progress)
                .build();

        setSeekProgress(skuUnit2.getFilter(filter).getFirstIntensity());
    }

    private void syncSeekState() {
        // Moves the seek bar to the slot's intensity (35 if negative) and writes that value back
        // into the slot.
        final int progress = getCurrentProgress();
        setSeekProgress(progress);
        saveSeekValue(progress);
    }

    private void setSeekProgress(final int progress) {
        seekBarUnit.setProgress(progress);
    }

    /**
     * Order matters: SkuUnit2 is built with seekBarUnit, SkuUnit wraps skuUnit2's SkuPanel, and
     * the tab menu comes last.
     */
    private void initViews() {
        initSeekBar();
        initFeatureTabs();
        initSkuUnit();
        initSkuUnitMenu();
        eyelashesMenu = ViewGroupHelper.create(getView(), R.id.editingManualButton);
    }

    private void initSeekBar() {
        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(final int progress, final boolean fromUser, final boolean fromTouch) {
                Log.debug("BlushPanel", "fromUser: " + fromUser);
                // Programmatic setProgress calls end here, so only user changes are applied.
                if (!fromUser) {
                    return;
                }

                resetApplyEvent();
                saveSeekValue(progress);

                // A touch drag renders a preview only; other user changes render with a history
                // entry and the processed image.
                applyColorSelection(false, !fromTouch);
            }
        };
        // The work-unit flag carries the PROCESSING busy message.
        seekBarUnit.addFlag(WorkUnits.forActivity(this)
                .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        initSeekProgress();
    }

    /**
     * The seek bar starts at the session's blush intensity, or 35 when the session has no blush
     * slot.
     */
    private void initSeekProgress() {

        final DataEditCenter.ColorSlotBase slot = getSessionData().getBlush();
        final int progress;
        if (slot != null) {
            progress = (int) slot.getIntensity();
        } else {
            progress = 35;
        }

        setSeekProgress(progress);
    }

    /**
     * Stores the seek bar value and then syncs colors: the picker's first color goes into the slot
     * when picker colors are applied; otherwise the slot's colors are loaded into the picker.
     * showKernel selects history, preview and processed image with the Stylist result callback, or
     * a preview with no callback; the request carries a fresh DataEditCenter copy of the session.
     */
    private void applyColorSelection(final boolean feedback, final boolean showKernel) {
        showSecondaryPanel(skuUnit2);

        saveSeekValue(seekBarUnit.getProgress());
        if (colorPickerUnit.isColorsApplied()) {
            updateColorSelection(colorPickerUnit.getColors().get(0));
        } else {
            saveSlotColors(currentSlot());
        }

        final BeautifierTaskInfo taskInfo = showKernel
                ? BeautifierTaskInfo.newBuilder()
                .withHistory().withPreview().withProcessedImage().build()
                : BeautifierTaskInfo.newBuilder().withPreview().build();

        applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), taskInfo)
                .setCallback(showKernel ? Stylist.getInstance().resultCallback : null)
                .setFeedback(feedback)
                .setBusyMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());

    }

    /**
     * Each tab shows the flipper child at its tab index and scrolls its grid to the selected item;
     * the grids are null until loadPanel has run, hence the checks. The color tab is selected
     * first.
     */
    private void initSkuUnitMenu() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.slideAnimation(ViewAnimationUtils.SlideDirection.UP_IN));
        categoryFlipper.setOutAnimation(ViewAnimationUtils.slideAnimation(ViewAnimationUtils.SlideDirection.UP_OUT));

        final FeatureTabUnit.Tab tabColor = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(final View view, final int tabIndex, final boolean manual) {
                categoryFlipper.setDisplayedChild(tabIndex);
                if (colorGridView != null) {
                    RecyclerViewUtils.scrollToItem(colorGridView, ((RecyclerAdapter) colorGridView.getAdapter()).getSelectedPosition());
                }
            }
        };

        final FeatureTabUnit.Tab tabPattern = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(final View view, final int tabIndex, final boolean manual) {
                categoryFlipper.setDisplayedChild(tabIndex);
                if (patternGridView != null) {
                    RecyclerViewUtils.scrollToItem(patternGridView, ((RecyclerAdapter) patternGridView.getAdapter()).getSelectedPosition());
                }
            }
        };

        final FeatureTabUnit featureTab = new FeatureTabUnit(getView()) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(tabColor, tabPattern);
            }
        };

        featureTab.bindTabClicks();
        featureTab.selectTab(tabColor);
    }

    private void initFeatureTabs() {
        // The seek bar is registered at index 0, and series selections are routed to
        // onSkuSelected.
        skuUnit2 = new SkuUnit2.Builder(this).setSeriesListener((panel, select, manual) -> onSkuSelected(panel, select, manual)).setSeekBarUnit(0, seekBarUnit).applyDefaults().build();
    }

    /**
     * A new SKU reloads palettes as a first load from an apply click, so a builtin SKU may start
     * at intensity 35.
     */
    private void onSkuSelected(final SkuUnit2 panel, final SkuMetadata select, final boolean manual) {
        showSecondaryPanel(panel);
        reloadForSku();
        colorPickerUnit.setSkuId(select.getGuid());
    }

    private void initSkuUnit() {
        // When the selected pattern item is deleted, the pattern adapter's current selection is
        // reapplied through updatePatternItem.
        skuUnit = new SkuUnit(skuUnit2.getSkuPanel()) {

            @Override
            protected void onItemDeleted(final boolean selected, final String guid) {
                if (selected) {
                    updatePatternItem((BasePatternAdapter.PatternItem) blushPatternAdapter.getSelectedItem());
                }
            }

        };
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
    }

    /**
     * Trigger listeners are attached to the raw adapter before skuUnit.bindItem wraps it; the
     * wrapped adapter is the one the field keeps and the grid shows.
     */
    private void setPalettes(final List<SkuUnit2.Palette> palettes) {
        blushPaletteAdapter = new BlushPaletteAdapter(getActivity(), palettes);
        bindPaletteListeners();

        blushPaletteAdapter = skuUnit.bindItem(blushPaletteAdapter);
        colorGridView.setAdapter(blushPaletteAdapter);
    }

    private void bindPaletteListeners() {
        // "None" items and color items each route taps to their own handler.
        blushPaletteAdapter.setTriggerListener(BlushPaletteAdapter.ViewType.NONE.ordinal(), t -> onNoneTriggered(t));
        blushPaletteAdapter.setTriggerListener(BlushPaletteAdapter.ViewType.COLOR.ordinal(), t -> onColorTriggered(t));
    }

    /**
     * Tapping the already selected item does nothing; the event is always reported as handled.
     */
    private boolean onNoneTriggered(final RecyclerAdapter.TriggerEvent t) {
        if (blushPaletteAdapter.getSelectedPosition() != t.getItemPosition()) {
            resetApplyEvent();
            selectPaletteIndex(t.getItemPosition(), true);
        }
        return true;
    }

    /**
     * A new palette shows the seek bar again, selects it and loads its colors as a normal tap, not
     * an apply click, with no follow-up listener.
     */
    private boolean onColorTriggered(final RecyclerAdapter.TriggerEvent t) {
        if (blushPaletteAdapter.getSelectedPosition() != t.getItemPosition()) {
            resetApplyEvent();
            showBlushControls();

            blushPaletteAdapter.setSelectedPosition(t.getItemPosition());
            loadPatternsFor(blushPaletteAdapter.getSelectedItem(), false, FetchFinishedListener.NO_OP);
        }
        return true;
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    /**
     * The trigger listener goes on the raw adapter before bindEditActions wraps it. The touch
     * callback reports touches as handled while the activity shows its barrier, shows the barrier
     * over the pattern grid, and releases it when done.
     */
    private void initPatternAdapter() {
        blushPatternAdapter.setTriggerListener(t -> onPatternTriggered(t));

        blushPatternAdapter = skuUnit.bindEditActions(blushPatternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isHandled() {
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void setTouchListener(final BarrierView.OnBarrierTouchListener l) {
                BlushPanel.this.showBarrier(patternGridView, l);
            }

            @Override
            public void onRelease() {
                releaseBarrier();
            }
        });

        patternGridView.setAdapter(blushPatternAdapter);
    }

    /**
     * Only a change of pattern is applied; the seek bar is shown again in case "none" had hidden
     * it.
     */
    private boolean onPatternTriggered(final RecyclerAdapter.TriggerEvent t) {
        if (blushPatternAdapter.getSelectedPosition() != t.getItemPosition()) {
            resetApplyEvent();
            showBlushControls();

            blushPatternAdapter.setSelectedPosition(t.getItemPosition());
            updatePatternItem((BasePatternAdapter.PatternItem) blushPatternAdapter.getSelectedItem());
        }
        return true;
    }

    /**
     * Only the pattern guid changes; the rest of the slot is copied from the session.
     */
    private void updatePatternSelection(final SkuUnit2.Pattern2 pattern) {
        final DataEditCenter.ColorSlotBase slot = currentSlot();

        slot.setPatternGuid(pattern.getId());
        getSessionData().setBlush(slot);
    }

    /**
     * The new slot carries the palette's SKU, or noSkuMetadata when "none" is selected. Its color
     * is the palette's first color, or DEFAULT_COLOR for an empty list, and its intensity is the
     * seek bar value. The colors are read synchronously on the calling thread.
     */
    private void updatePaletteSelection(final SkuUnit2.Palette palette) {
        final DataEditCenter.ColorSlotBase slot = copySlotWithSku(currentSlot(),
                isNoneSelected() ? SkuManager3.noSkuMetadata : palette.getSku());

        slot.setPaletteGuid(palette.getId());

        final List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColors((YMKPrimitiveData.PaletteData) palette.getData());
        slot.setColor(!CollectionUtils.isEmpty((Collection<?>) colors) ? colors.get(0) : DEFAULT_COLOR);
        slot.setIntensity(seekBarUnit.getProgress());

        getSessionData().setBlush(slot);
    }

    /**
     * Sets both the color and the intensity from the given entry, overriding the seek bar value in
     * the slot.
     */
    @Deprecated
    private void updateColorSelection(final YMKPrimitiveData.ColorEntry color) {
        final DataEditCenter.ColorSlotBase slot = currentSlot();

        slot.setColor(color);
        slot.setIntensity(color.getIntensity());
        getSessionData().setBlush(slot);
    }

    private void saveSeekValue(final int progress) {
        final DataEditCenter.ColorSlotBase slot = currentSlot();

        slot.setIntensity(progress);
        getSessionData().setBlush(slot);
    }

    /**
     * Returns a copy, so changes reach the session only through setBlush; returns a new empty slot
     * when the session has no blush.
     */
    private DataEditCenter.ColorSlotBase currentSlot() {
        final DataEditCenter.ColorSlotBase slot = getSessionData().getBlush();

        return slot == null ? new DataEditCenter.ColorSlotBase(): new DataEditCenter.ColorSlotBase(slot);
    }

    /**
     * Copies palette, pattern, color and intensity from the base into a slot built for the given
     * SKU.
     */
    private static DataEditCenter.ColorSlotBase copySlotWithSku(
            final DataEditCenter.ColorSlotBase base, final SkuMetadata sku) {

        final DataEditCenter.ColorSlotBase newSlot = new DataEditCenter.ColorSlotBase(sku);
        newSlot.setPaletteGuid(base.getPaletteGuid());
        newSlot.setPatternGuid(base.getPatternGuid());
        newSlot.setColor(base.getColorEntry());
        newSlot.setIntensity(base.getIntensity());
        return newSlot;
    }

    private void reloadForSku() {
        loadPalettes(true, true, FetchFinishedListener.NO_OP);
    }

    /**
     * Returns early when the session already holds this pattern. When "none" is selected, position
     * 1, the first real palette, is selected so the pattern has a color. The pattern and palette
     * are then stored and rendered with history.
     */
    private void updatePatternItem(final BasePatternAdapter.PatternItem item) {
        final SkuUnit2.Pattern2 pattern = item.getPattern();
        final YMKPrimitiveData.PatternData data = (YMKPrimitiveData.PatternData) pattern.getData();
        if (data.getGuid().equals(getPatternId())) {
            return;
        }

        skuUnit2.setPattern(pattern);

        if (isNoneSelected()) {
            blushPaletteAdapter.setSelectedPosition(1);
            final SkuUnit2.Palette palette = blushPaletteAdapter.getSelectedItem().getPalette();
            skuUnit2.setPalette(palette);
        }

        final SkuUnit2.Palette palette = skuUnit2.getPalette();
        applyFilterProgress(seekBarUnit.getProgress());

        saveSeekValue(seekBarUnit.getProgress());
        updatePatternSelection(pattern);
        updatePaletteSelection(palette);

        applyColorSelection(true, true);
    }

    /**
     * skuUnit2 is reset to its default items before they are written into the slot, and the seek
     * bar is hidden on every call, even when nothing is rendered.
     */
    private void resetDefaultAndRefresh(final boolean applyColor) {
        skuUnit2.resetItems();

        updatePaletteSelection(skuUnit2.getPalette());
        updatePatternSelection(skuUnit2.getPattern());

        if (applyColor) {
            applyColorSelection(true, true);
        }
        hideBlushControls();
    }

    private void hideBlushControls() {
        stopPanel();
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    private void showBlushControls() {
        seekBarUnit.setVisibility(View.VISIBLE);
    }

    private void selectPatternFromData(final YMKPrimitiveData.PatternData pattern) {
        selectPatternById(pattern.getGuid());
    }

    /**
     * An id not in the pattern list clears the selection instead of keeping a stale one.
     */
    private void selectPatternById(final String id) {
        final int index = blushPatternAdapter.indexOf(id);

        if (index == -1) {
            blushPatternAdapter.clearSelection();
            return;
        }

        blushPatternAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(patternGridView, index);
    }

    /**
     * An unknown palette falls back to index 0; with an empty adapter the selection is left
     * untouched.
     */
    private void selectPaletteItem(final SkuUnit2.Palette palette) {

        int index = blushPaletteAdapter.positionOf(palette);
        if (index == -1) {
            if (blushPaletteAdapter.getDataCount() == 0) {
                return;
            }
            index = 0;
        }

        blushPaletteAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(colorGridView, index);
    }

    /**
     * Returns an empty string instead of null so callers can compare with equals.
     */
    private String getPaletteId() {
        final String paletteId = currentSlot().getPaletteGuid();
        return paletteId == null ? "" : paletteId;
    }

    private String getPatternId() {
        final String patternId = currentSlot().getPatternGuid();
        return patternId == null ? "" : patternId;
    }

    // Falls back to the default intensity when the stored one is negative.
    private int getCurrentProgress() {
        // For example, a stored -1 gives 35, while 50 stays 50.
        final int value = (int) currentSlot().getIntensity();
        return value >= 0 ? value : 35;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuEventListener;
    }

    /**
     * Holds the busy session obtained when the fetch was started and closes it in onFinish after
     * the result has been delivered.
     */
    private static abstract class BaseFetchCallback<Result> extends FileDownloadCallback<Result> {
        final BusySession busySession;

        BaseFetchCallback(final BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onFinish() {
            busySession.close();
        }
    }

    /**
     * Run once palette and pattern selections are back in step after a session change.
     */
    private interface PostHistoryListener {
        void onPostHistoryChanged();

    }

    /**
     * Callers pass either the firstLoad flag or true; NO_OP is used where nothing follows the
     * load.
     */
    private interface FetchFinishedListener {
        FetchFinishedListener NO_OP = (finished) -> {
        };

        void onFetchFinished(final boolean finished);
    }

}
