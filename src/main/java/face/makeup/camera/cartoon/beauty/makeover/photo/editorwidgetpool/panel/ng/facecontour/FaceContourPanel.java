/*
 * Runs the face contour and highlight editing panel: the user picks a palette and a mask pattern,
 * either through the built-in perfect-style unit or through palette and pattern lists, and the
 * choice is written into the session's highlight and contour color slots and rendered through the
 * stylist. Setup runs as a chain: setupForMode, a background palette fetch, prepareImageBuffer,
 * selectPalettesForMode, setupForBuild, then a background pattern fetch whose callback selects a
 * pattern and applies or labels the selection. The slots live in the session data and are shared
 * by the save methods, seek bars, color picker callbacks and preview calls; saveMakeupState can
 * swap slot objects, so callers fetch them again afterwards. InitMode flag sets decide which steps
 * run, and PanelFlowState flags sequence the detect and recommendation overlays after the first
 * preview.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.utility.guard.Guard;
import com.pf.common.view.ViewHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

public class FaceContourPanel extends EditingSessionPanel {
    private static final String TAG = "FaceContourPanel";
    /**
     * Checked by setupForBuild and by the pattern fetch callback; when it does not pass, both
     * return without touching adapters or views.
     */
    private final Guard lifecycleGuard = ActivityGuard.ofFragment(this);
    private FaceContourPanelViews panelViews;
    protected SkuUnit2 skuUnit;
    private PerfectStyleUnit perfectStyleUnit;
    private SeekBarUnit primarySeekBar;
    private SeekBarUnit secondarySeekBar;
    private ColorPickerUnit colorPickerUnit;
    /**
     * SKU the palette adapter was last built for. setupForMode skips the palette refetch when the
     * current SKU matches it and the mode has no FETCH_PALETTE flag.
     */
    private SkuMetadata lastSku;
    private RecyclerView paletteRecycler;
    private FaceContourPaletteAdapter paletteAdapter;
    private RecyclerView patternRecycler;
    private FaceContourPatternAdapter patternAdapter;
    private ViewFlipper categoryFlipper;
    /**
     * Replaced in loadFlowState by the instance that onApplyComplete stored on the session panel,
     * so the one-shot and toggle flags carry over to the next panel for this beauty mode.
     */
    private PanelFlowState flowState = new PanelFlowState();
    private View tabContainer;
    private FeatureTabUnit featureTabs;
    /**
     * Set at the end of each setupForMode call and cleared once palette or pattern loading
     * finishes or finds nothing to load.
     */
    private boolean initializing;
    /**
     * Decided in applyTemplate. When it is false, the next series change selects no items and sets
     * it back to true, so only one series change skips restoring.
     */
    private boolean restoreEnabled = true;
    /**
     * True when the template source is a DownloadUseUtils.UseTemplate. applyPaletteAndPattern then
     * loads and selects the SKU unit's own pattern and palette instead of relying on contour
     * state.
     */
    private boolean fromUseTemplate;
    /**
     * Held by the current image state (see loadContourState), so the intensity map and its
     * initialized mark belong to the image and not to this panel instance.
     */
    private ContourState contourState;
    /**
     * Both tabs only forward to selectCategory; byUser decides whether the built-in style unit
     * animates or updates in place.
     */
    private final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab() {
        @Override
        public void onTabSelected(View view, int position, boolean byUser) {
            selectCategory(Category.PATTERN, byUser);
        }
    };
    private final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
        @Override
        public void onTabSelected(View view, int position, boolean byUser) {
            selectCategory(Category.COLOR, byUser);
        }
    };
    /**
     * The order must match the Category ordinals, because restoreFromHistory and onPaletteClicked
     * turn the selected tab index into Category.values()[index].
     */
    private final List<FeatureTabUnit.Tab> tabs = Arrays.asList(patternTab, colorTab);
    private final SkuPanel.SkuEventListener skuPanelListener = new FaceContourSkuPanelHandler(this);

    /**
     * Static entry point for handlers in and around this panel that need to flag the current edit
     * for the apply event.
     */
    static void markEditEvent() {
        sendApplyEvent();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected io.reactivex.Completable applyTemplate(final MakeupSetting templateSettings) {
        // The SKU unit is applied first. The boolean it emits marks a reload, which selects
        // BUILD_IMAGE instead of the restore modes further down.
        return applySkuUnit(this.skuUnit).flatMapCompletable((isReload) -> {
            fromUseTemplate = templateSettings.getSource() instanceof DownloadUseUtils.UseTemplate;

            colorPickerUnit.setSkuId(skuUnit.getSku().getGuid());
            Object cameraFrom = templateSettings.getSource();

            // if there is a color picker, update the colors.
            if (cameraFrom instanceof ColorPickerUnit.PickerParams) {
                final YMKPrimitiveData.PaletteData palette =
                    (YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData();
                addDisposable(PanelDataCenter.getPaletteColors(palette).subscribe(colors -> updatePaletteColors(palette, colors)));
            }

            // When the stored slots cannot be restored against this SKU, the SKU is clicked again
            // without selection callbacks and its items are reset, so nothing is preselected.
            // Otherwise the slots are re-stamped with the SKU and restored, using
            // RESTORE_SKU_EXPIRED when the active slot's palette is no longer among the SKU's
            // palettes.
            restoreEnabled = hasRestorableSelection();
            if (!restoreEnabled) {
                skuUnit.getSkuPanel().clickSku(skuUnit.getSku(), false, false, SkuUnit2.SelectionCallback.NONE);

                applyInitialSelection();
                setupForMode(InitMode.DONT_SELECT_ITEMS);
                skuUnit.resetItems();
            } else {
                saveMakeupState(skuUnit.getSku());

                applyInitialSelection();

                // check for palette expiration
                setupForMode(isReload ? InitMode.BUILD_IMAGE :
                    isPaletteOrPatternExpired() ? InitMode.RESTORE_SKU_EXPIRED : InitMode.RESTORE);
            }

            showSecondaryPanel(skuUnit);
            findView(R.id.seekBarContainer).setVisibility(View.VISIBLE);

            return io.reactivex.Completable.complete();
        });
    }

    /**
     * Pushes the resolved colors into the palette adapter's sub-palette row for this palette guid.
     */
    private void updatePaletteColors(YMKPrimitiveData.PaletteData palette, List colors) throws Exception {
        paletteAdapter.updateSubPalette(colors, palette.getGuid());
    }

    /**
     * Returns true in four cases, checked in order: neither slot has a palette; both slots share
     * palette and pattern and the SKU palette is not NONE; the SKU palette has exactly one color;
     * or the palette uses a single color index and the first pattern guid found for that
     * sub-palette at the contour (or highlight) position equals that slot's pattern guid. Every
     * other case returns false, including an empty pattern lookup.
     */
    private boolean hasRestorableSelection() {
        if (TextUtils.isEmpty(getContourSlot().getPaletteGuid()) && TextUtils.isEmpty(getHighlightSlot().getPaletteGuid())) {
            return true;
        }

        // check contour slots have same ids
        if (isSameContourSlots() && skuUnit.getPalette() != SkuUnit2.Palette.NONE) {
            return true;
        }

        // single item
        if (((YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData()).getColorCount() == 1) {
            return true;
        }

        if (skuUnit.getPalette().getColorIndexList().size() == 1) {
            // Which slot and mask position are compared follows getItemSubType, so a HIGHLIGHT
            // subtype compares the highlight slot and a CONTOUR subtype the contour slot.
            int position = (getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT
                : TemplateConsts.PatternPosition.CONTOUR).getValue();

            final List<String> patternGuids = PanelDataCenter.getPatternGuids(skuUnit.getPalette().getId(),
                    skuUnit.getPalette().getColorIndices(),
                    Collections.singletonList(position),
                    null);

            DataEditCenter.ColorItem slotBase = getItemSubType() == ItemSubType.HIGHLIGHT ? getHighlightSlot() : getContourSlot();

            return CollectionUtils.isEmpty(patternGuids) || !patternGuids.get(0).equals(slotBase.getPatternGuid()) ?
                false : true;
        }

        return false;
    }

    /**
     * Only the active slot's palette guid is checked. It returns false when there is no slot or
     * guid, false when any SKU palette carries that id, and true otherwise, which callers treat as
     * an expired selection.
     */
    private boolean isPaletteOrPatternExpired() {
        DataEditCenter.ColorSlotBase activeSlot = getActiveSlot();
        if (activeSlot == null || TextUtils.isEmpty(activeSlot.getPaletteGuid())) return false;
        final String paletteGuid = activeSlot.getPaletteGuid();
        for (SkuUnit2.Palette palette : skuUnit.getAllPalettes()) {
            if (paletteGuid.equals(palette.getId())) return false;
        }
        return true;
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent e) {
        super.onImageStateChanged(e);
        SessionState sessionState = e.getSessionState();
        // Only history events that carry a session state re-sync the panel. The SKU unit is
        // rebuilt from that state for this subtype first, then restoreFromHistory runs; errors
        // from the apply reach the empty consumer and are dropped.
        if (e.isFromHistory() && sessionState != null) {
            FaceContourPanel panel = this;
            addDisposable(skuUnit.applySessionWithSubType(sessionState, getItemSubType())
                .subscribe(() -> panel.restoreFromHistory(), io.reactivex.internal.functions.Functions.emptyConsumer()));
        }
    }

    private void restoreFromHistory() throws Exception {
        // HISTORY_CHANGE fetches patterns and sets up from the restored slots, but it neither
        // applies a style nor queries recommendations.
        InitMode initMode = InitMode.HISTORY_CHANGE;
        // restore selected items from history
        setupForMode(initMode);

        // category tabs
        Category category = Category.values()[featureTabs.getSelectedTabIndex()];
        selectCategory(category, false);

        // reconfigure image buffer
        showSecondaryPanel(skuUnit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_contour, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here. Seek bars must exist before initSkuUnit hands them to the builder,
        // and both adapters must exist before setupColorPicker, whose showPaletteColors reads
        // their selected positions.
        super.onActivityCreated(savedInstanceState);

        patternRecycler = (RecyclerView) findView(R.id.patternRecyclerView);

        loadContourState();
        loadFlowState();

        setupCategoryFlipper();

        setupSeekBars();

        initSkuUnit();

        createAdapters();
        attachPaletteAdapter();

        setupPatternAdapter();
        attachPatternAdapter();

        setupPerfectStyleUnit();

        setupEditViewListener();
        // The contour slot is created here if missing; the highlight slot is created lazily on
        // first access.
        ensureColorSlots();

        setupColorPicker();
    }

    @Override
    protected void onApplyComplete() {
        // Stores the flow flags so that the next loadFlowState for this beauty mode resumes from
        // them instead of a fresh PanelFlowState.
        getSessionPanel().putPanelState(getBeautyMode(), flowState);

        super.onApplyComplete();
    }

    public void initRecommendation() {
        // Reloads contour and flow state, then builds the image buffer with beautify forced; the
        // callback only logs the result.
        Log.logDebug(TAG, "initRecommendationAndFlags");

        loadContourState();

        loadFlowState();

        final boolean beautifyIfExits = true;
        initImageBuffer(beautifyIfExits, new FileDownloadCallback() {
            void onResult(BeautifierTaskInfo beautifierTaskInfo) {
                Log.logDebug(TAG, "initImageBuffer succeed");
            }

            @Override
            public void onSuccess(Object result) {
                onResult((BeautifierTaskInfo) result);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "initImageBuffer error", t);
            }

            @Override
            public void onFinish() {
                Log.logDebug(TAG, "initImageBuffer finish");
            }
        });
    }

    private void loadContourState() {
        // The image state is asked to initialise its contour state before the reference is taken,
        // so getContourState never returns an uninitialised holder here.
        StatusManager.getInstance().getCurrentImageState().initContourState();
        contourState = StatusManager.getInstance().getCurrentImageState().getContourState();
    }

    private void loadFlowState() {
        // Falls back to a new PanelFlowState when the session panel has none stored for
        // FACE_CONTOUR.
        flowState = (getSessionPanel().getPanelState(getBeautyMode()) != null) ?
            (PanelFlowState) getSessionPanel().getPanelState(getBeautyMode()) :
            new PanelFlowState();
    }

    /**
     * Builds the color picker callbacks around the SKU unit's current palette, attaches the picker
     * to both seek bars and seeds it with the colors of the current selection. It must run after
     * both adapters and both seek bars exist.
     */
    private void setupColorPicker() {
        // editing options
        final ColorPickerUnit.EditCompareHandler editCompareHandler = new ColorPickerUnit.EditCompareHandler(this);

        ColorPickerContract.ColorPickerCallback listener = new ColorPickerContract.ColorPickerCallback() {

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> entries) {
                // The slots are rewritten only when the palette has color indexes and the picker
                // reports one entry per index. In every other case only the sliders, the palette
                // row and the preview are refreshed.
                final SkuUnit2.Palette palette = skuUnit.getPalette();
                List<YMKPrimitiveData.ColorEntry> colorEntries = null;

                if (!CollectionUtils.isEmpty(palette.getColorIndexList()) &&
                    palette.getColorIndexList().size() == entries.size()) {
                    colorEntries = ((YMKPrimitiveData.PaletteData) palette.getData()).getColors();
                    // A palette without stored colors falls back to its default colors, fetched by
                    // blocking on the calling thread.
                    if (CollectionUtils.isEmpty(colorEntries)) {
                        colorEntries = new ArrayList<>((Collection<YMKPrimitiveData.ColorEntry>)
                            PanelDataCenter.getDefaultColors((YMKPrimitiveData.PaletteData) palette.getData()).blockingGet());
                    }

                    // mixed item
                    if (palette.getColorIndexList().size() == 2 &&
                        palette.getColorIndexList().get(0).equals(palette.getColorIndexList().get(1))) {

                        // Both indexes point at the same palette color here. The picker's selected
                        // entry replaces that color, then one full copy of the colors is built per
                        // palette intensity, with copy i carrying intensity i at that shared
                        // position. For example, indexes [1,1] and intensities [80,40] give two
                        // lists whose color 1 has intensity 80 and 40.
                        final int index = colorPickerUnit.getSelectedIndex();
                        final List<List<YMKPrimitiveData.ColorEntry>> mixedEntries = new ArrayList<>();
                        colorEntries.set(palette.getColorIndexList().get(index), entries.get(index));
                        for (int i = 0; i < ((YMKPrimitiveData.PaletteData) palette.getData()).getIntensities().size(); ++i) {

                            // 复制颜色list
                            final List<YMKPrimitiveData.ColorEntry> mixedEntry = new ArrayList<>();
                            for (YMKPrimitiveData.ColorEntry entry : colorEntries) {
                                mixedEntry.add(new YMKPrimitiveData.ColorEntry(entry));
                            }

                            mixedEntry.get(palette.getColorIndexList().get(i))
                                .setIntensity(((YMKPrimitiveData.PaletteData) palette.getData()).getIntensities().get(i));
                            mixedEntries.add(mixedEntry);
                        }

                        applyColorLists(mixedEntries);
                    }

                    // single item
                    else {
                        // Each picker entry lands at the palette position named by the index list.
                        // With indexes [0,2], entry 0 replaces color 0 and entry 1 replaces color
                        // 2, and the whole list goes to the slots.
                        for (int i = 0; i < entries.size(); ++i) {
                            colorEntries.set(palette.getColorIndexList().get(i), entries.get(i));
                        }
                        applyColorSlots(colorEntries);
                    }
                }

                // update seekbar values
                refreshSeekBarValues();

                // 重选调色盘
                if (paletteAdapter.hasSelection()) {
                    // Refreshes the selected palette row's sub-palette with the palette's colors
                    // as they are now.
                    paletteAdapter.updateSubPalette(((YMKPrimitiveData.PaletteData) palette.getData()).getColors(),
                        ((YMKPrimitiveData.PaletteData) palette.getData()).getGuid());
                }

                // A forced final update, so the picked colors reach the source image and the
                // history.
                updatePreview(true, true);
            }

            @Override
            public io.reactivex.Completable onApply() {
                // 保存调色
                final SkuUnit2.Palette palette = skuUnit.getPalette();
                // Caches the picked color under the palette's real color index. With index list
                // [3,5] and picker index 1, the key index is 5; with no list, the picker index is
                // used as is.
                final int selected = colorPickerUnit.getSelectedIndex();
                final List<Integer> indexes = palette.getColorIndexList();
                final int i = CollectionUtils.isEmpty(indexes) ? selected : indexes.get(selected);
                ColorPickerCache.getInstance().addColor(palette.getSkuId(), palette.getId(), i, getCurrentContourColors().get(selected));

                // Persisting happens after caching, and its completable is what the picker waits
                // on.
                return saveColors();
            }

            @Override
            public void onCancel() {
                // 取消调色
                saveDefaultRecord();
            }

            @Override
            public void onRevert() {
                // 撤销调色
                paletteAdapter.revertColors();
            }

            // The cache reset runs per entry. Entries past the palette's color indexes are skipped,
            // and without indexes picker order is used. The reset colors, stored records and record removal then
            // run as one chain, which closes the busy indicator.
            @Override
            public void onReset() {
                // 重置为默认
                final SkuUnit2.Palette palette = skuUnit.getPalette();
                final SkuUnit2.Pattern2 pattern = skuUnit.getPattern();
                // The reset colors come from buildStoredColorCenter, which is the session slots
                // overlaid with any colors saved in the picker store.
                final List<YMKPrimitiveData.ColorEntry> defaultColors =
                    colorsFor(buildStoredColorCenter().getHighlight(), buildStoredColorCenter().getContour());

                // 更新调色板
                final BusySession busySession = showBusy();
                final List<Integer> indexes = palette.getColorIndexList();
                for (int i = 0; i < defaultColors.size(); ++i) {
                    if (!CollectionUtils.isEmpty(indexes) && i >= indexes.size()) break;
                    final int index = CollectionUtils.isEmpty(indexes) ? i : indexes.get(i);
                    ColorPickerCache.getInstance().removeColor(palette.getSkuId(), palette.getId(), index, defaultColors.get(i));
                }

                // defer builds each step only when it is subscribed, so the stored records are
                // read after the reset colors have been saved. They are removed only when the
                // whole chain completes.
                addDisposable(io.reactivex.Completable.defer(() -> applyResetColors(defaultColors, palette, pattern))
                    .andThen(io.reactivex.Completable.defer(() -> restoreStoredRecords(palette)))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(busySession::close)
                    .subscribe(() -> clearStoredRecords(palette), RxSchedulers.ERROR_HANDLER));
            }

            // With no colors, nothing is shown or saved and the step completes at once. Otherwise
            // the colors are shown, saved, and finishReset runs on the main thread.
            private CompletableSource applyResetColors(List<YMKPrimitiveData.ColorEntry> colorEntries,
                                         SkuUnit2.Palette palette,
                                         SkuUnit2.Pattern2 pattern) throws Exception {
                if (!CollectionUtils.isEmpty(colorEntries)) {
                    showPaletteColors(colorEntries);
                    return saveColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(io.reactivex.Completable.fromRunnable(() -> finishReset(colorEntries, palette, pattern)));
                }
                return io.reactivex.Completable.complete();
            }

            private void finishReset(List<YMKPrimitiveData.ColorEntry> colorEntries,
                                     SkuUnit2.Palette palette,
                                     SkuUnit2.Pattern2 pattern) {
                // Shows the colors again after saving, then clears the picker store's colors for
                // this palette, pattern and sub-palette.
                showPaletteColors(colorEntries);
                ColorPickerStore.getInstance().clearColors(palette.getId(), pattern.getId(), palette.getColorIndices());
            }

            private CompletableSource restoreStoredRecords(SkuUnit2.Palette palette) throws Exception {
                // Reapplies each stored record for this palette and sub-palette through
                // PanelDataCenter.updateColors. With no records, the flatMapCompletable completes
                // immediately.
                return Observable.fromIterable(ColorPickerStore.getInstance().getRecords(palette.getId(), palette.getColorIndices()))
                    .flatMapCompletable(record -> applyRecord(record));
            }

            private CompletableSource applyRecord(ColorPickerStore.ColorPickerRecord record) throws Exception {
                return PanelDataCenter.updateColors(record.getPaletteGuid(),
                    record.getPatternGuid(),
                    PanelDataCenter.toColorList((Iterable) record.getColors()));
            }

            private void clearStoredRecords(SkuUnit2.Palette palette) throws Exception {
                ColorPickerStore.getInstance().removeRecords(palette.getId(), palette.getColorIndices());
            }

            @Override
            public void onCompareStart() {
                // Shows the stored, unedited colors while the compare button is held; onCompareEnd
                // hides them again.
                editCompareHandler.showWithColors(colorPickerUnit, buildStoredColorCenter(),
                    colorsFor(buildStoredColorCenter().getHighlight(), buildStoredColorCenter().getContour()));
            }

            @Override
            public void onCompareEnd() {
                editCompareHandler.hide(colorPickerUnit);
            }

            @Override
            public void onOpenCamera() {
                // Requires a selected item in both adapters. The palette guid is passed as both
                // SkuItemGuid and PaletteGuid, and the camera is told not to clear the session and
                // buffer.
                final YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData)
                    paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData)
                    ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                    .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                    .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                    .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                    .putExtra("SkuItemGuid", palette.getGuid())
                    .putExtra("PatternGuid", pattern.getGuid())
                    .putExtra("PaletteGuid", palette.getGuid())
                    .putExtra("subPalette", skuUnit.getPalette().getColorIndices())
                    .putExtra("subType", getItemSubType().getValue())
                    .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            io.reactivex.Completable saveColors() {
                // The perfect-style unit mirrors the picker's colors and selected index before
                // anything is persisted.
                if (perfectStyleUnit.hasSelection()) {
                    final List<YMKPrimitiveData.ColorEntry> colorEntries = colorPickerUnit.getColors();
                    perfectStyleUnit.setSelectedIndex(colorPickerUnit.getSelectedIndex());
                    perfectStyleUnit.setColorEntriesAndRefresh(colorEntries);
                }

                // save color setting for current Palette
                if (paletteAdapter.isModified(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                final List<YMKPrimitiveData.ColorEntry> colorEntries = colorPickerUnit.getColors();
                final List<Integer> selectedIndex = skuUnit.getPalette().getColorIndexList();
                final YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(getActiveSlot()
                    .getPatternGuid());

                // single item
                if (CollectionUtils.isEmpty(selectedIndex)) {
                    // With no index list, the picker colors become the palette's colors exactly as
                    // given.
                    palette.setColors(colorEntries);
                }

                // mixed item
                else {
                    // Starts from the default colors and writes each picker color at its index.
                    // For example, defaults [D0,D1,D2], indexes [2,0] and picker [P0,P1] give
                    // [P1,D1,P0]; the loop stops at the shorter of the two lists.
                    List<YMKPrimitiveData.ColorEntry> mixedEntries = new ArrayList<>(
                        (Collection<YMKPrimitiveData.ColorEntry>) PanelDataCenter.getDefaultColors(palette).blockingGet());
                    for (int i = 0; i < colorEntries.size() && i < selectedIndex.size(); ++i) {
                        mixedEntries.set(selectedIndex.get(i), colorEntries.get(i));
                    }

                    // The selected entry is written again, but only when the picker index is
                    // within the index list.
                    int index = colorPickerUnit.getSelectedIndex();
                    if (index < selectedIndex.size()) {
                        mixedEntries.set(selectedIndex.get(index), colorEntries.get(index));
                    }

                    palette.setColors(mixedEntries);
                    palette.setColorIndexes(selectedIndex);

                    // Intensities are stored in picker order, not palette order, alongside the
                    // index list that maps them.
                    final List<Integer> sort = new ArrayList<>();
                    for (YMKPrimitiveData.ColorEntry entry : colorEntries) {
                        sort.add(entry.getIntensity());
                    }
                    palette.setIntensities(sort);
                }

                // Persisted together with the pattern of the active slot, the session state and
                // the beauty mode.
                return PanelDataCenter.saveColors((YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData(),
                    pattern,
                    getSessionData().getState(),
                    getBeautyMode());
            }

            // Replaces the entry at the item's color index with the given entry in a copy of its
            // colors, then sets that copy. An item with no colors is left with an empty list.
            private void applyColorToItem(DataEditCenter.ColorItem item, YMKPrimitiveData.ColorEntry entry) {
                final List<YMKPrimitiveData.ColorEntry> mixedEntries = new ArrayList<>(item.getColors());
                for (int i = 0; i < mixedEntries.size(); ++i) {
                    mixedEntries.set(item.getColorIndex(), entry);
                }
                item.setColors(mixedEntries);
            }

            DataEditCenter buildStoredColorCenter() {
                final YMKPrimitiveData.PaletteData palette = (YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData) skuUnit.getPattern()
                    .getData();

                // The slots are created in the session first, so the copy edited below has both.
                getHighlightSlot();
                getContourSlot();
                DataEditCenter dataEditCenter = new DataEditCenter(getSessionData());
                // Looks up colors saved in the picker store for this palette, pattern and
                // sub-palette; if none are found, the returned center keeps the session colors.
                List<YMKPrimitiveData.ColorEntry> colorEntries = ColorPickerStore.getInstance().getColors(palette.getGuid(),
                    pattern.getGuid(),
                    skuUnit.getPalette().getColorIndices());
                if (!CollectionUtils.isEmpty(colorEntries)) {
                    // single item
                    if (colorEntries.size() < 2) {
                        DataEditCenter.ColorItem mixStyle = getItemSubType() == ItemSubType.CONTOUR ?
                            dataEditCenter.getContour() : dataEditCenter.getHighlight();
                        applyColorToItem(mixStyle, colorEntries.get(0));

                        if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                            dataEditCenter.setHighlight(mixStyle);
                        } else {
                            dataEditCenter.setContour(mixStyle);
                        }
                    }

                    // mixed item
                    else {
                        DataEditCenter.ColorItem mixStyleHigh = dataEditCenter.getHighlight();
                        DataEditCenter.ColorItem mixStyleCont = dataEditCenter.getContour();
                        applyColorToItem(mixStyleHigh, colorEntries.get(0));
                        applyColorToItem(mixStyleCont, colorEntries.get(1));

                        dataEditCenter.setHighlight(mixStyleHigh);
                        dataEditCenter.setContour(mixStyleCont);
                    }
                }

                return dataEditCenter;
            }

            void saveDefaultRecord() {
                // save ColorEntries to ColorStore
                final DataEditCenter.ColorItem colorSlot = FaceContourPanel.this.getActiveSlot();
                // Nothing is saved without an active slot, or when the store already holds a
                // record for this palette, pattern and sub-palette, so an earlier default is never
                // overwritten.
                if (colorSlot == null) return;
                if (ColorPickerStore.getInstance()
                    .contains(colorSlot.getPaletteGuid(),
                        colorSlot.getPatternGuid(),
                        skuUnit.getPalette().getColorIndices())) {
                    return;
                }

                final ColorPickerStore.ColorPickerRecord defaultColorEntries =
                    ColorPickerStore.getInstance()
                        .getRecord(colorSlot.getPaletteGuid(),
                            skuUnit.getPalette().getColorIndices());

                ImmutableList.Builder builder = ImmutableList.builder();
                // When a palette-level record exists with as many colors as the current selection,
                // its colors are kept with the current intensities. For example, stored [A,B] with
                // current intensities [70,30] saves A at 70 and B at 30. Otherwise the current
                // colors are saved as they are.
                if (defaultColorEntries != null && defaultColorEntries.getColors().size() == getCurrentContourColors().size()) {
                    for (int i = 0; i < defaultColorEntries.getColors().size(); ++i) {
                        final YMKPrimitiveData.ColorEntry entry = new YMKPrimitiveData.ColorEntry(
                            defaultColorEntries.getColors().get(i));
                        entry.setIntensity(getCurrentContourColors().get(i).getIntensity());
                        builder.add(entry);
                    }
                } else {
                    builder.addAll(getCurrentContourColors());
                }

                ColorPickerStore.ColorPickerRecord record = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                    .beautyMode(getBeautyMode()).palette(colorSlot.getPaletteGuid())
                    .pattern(colorSlot.getPatternGuid())
                    .subPalette(skuUnit.getPalette().getColorIndices())
                    .colors(builder.build())
                    .build();

                ColorPickerStore.getInstance().save(record);
            }
        };

        // The picker is created only after the listener, and both seek bars are handed to it so
        // picker edits and slider values stay together.
        colorPickerUnit = ColorPickerUnit.create(this, listener);
        colorPickerUnit.setSeekBars(primarySeekBar, secondarySeekBar);
        colorPickerUnit.setButtonsEnabled(true);

        showPaletteColors(getCurrentContourColors());
    }

    private List<YMKPrimitiveData.ColorEntry> getCurrentContourColors() {
        // Current colors of the selection, read from the live highlight and contour slots.
        return colorsFor(getHighlightSlot(), getContourSlot());
    }

    private List<YMKPrimitiveData.ColorEntry> colorsFor(DataEditCenter.ColorItem highlight, DataEditCenter.ColorItem contour) {
        List<YMKPrimitiveData.ColorEntry> list = new ArrayList<>();
        // Position 0 is the None row and a negative position means no selection. In either case
        // the active slot's whole color list is returned instead of per-slot picks.
        if (paletteAdapter.getSelectedPosition() <= 0 || patternAdapter.getSelectedPosition() <= 0) {
            list = getActiveSlot().getColors();
        } else {
            // 编辑当前调色盘下的掩模调色板
            final SkuUnit2.Palette palette = paletteAdapter.getSelectedItem()
                .getPalette();
            final SkuUnit2.Pattern2 pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                .getPattern();
            // The highlight's chosen color is added only when that slot's palette and pattern
            // guids both match the selected palette and pattern; the contour is then checked the
            // same way. The result holds zero to two entries, highlight first.
            if (!TextUtils.isEmpty(highlight.getPaletteGuid()) && !TextUtils.isEmpty(highlight.getPatternGuid()) &&
                highlight.getPaletteGuid().equals(palette.getId()) && highlight.getPatternGuid().equals(pattern.getId())) {
                list.add(highlight.getColors().get(highlight.getColorIndex()));
            }
            if (TextUtils.isEmpty(contour.getPaletteGuid()) || TextUtils.isEmpty(contour.getPatternGuid()) ||
                !contour.getPaletteGuid().equals(palette.getId()) || !contour.getPatternGuid().equals(pattern.getId())) {
                return list;
            }
            list.add(contour.getColors().get(contour.getColorIndex()));
        }
        return list;
    }

    private void showPaletteColors(List<YMKPrimitiveData.ColorEntry> entries) {
        // Buttons are disabled when there are no colors or when the active slot carries the no-SKU
        // metadata, and the picker's colors are left unchanged.
        if (CollectionUtils.isEmpty(entries) ||
            getActiveSlot().getSkuMetadata() == SkuManager3.noSkuMetadata) {
            colorPickerUnit.setButtonsEnabled(false);
        } else {
            colorPickerUnit.setColors(entries);
            colorPickerUnit.setButtonsEnabled(true);
            // Keeps the picker index in range. With index 1 and a single entry, the selection
            // falls back to 0.
            if (colorPickerUnit.getSelectedIndex() >= entries.size()) {
                colorPickerUnit.setSelectedIndex(0);
            }
        }
    }

    /**
     * Reads the slot's chosen color intensity, using 50 when the list is empty, the index is -1 or
     * the index is past the end. For example, index 1 over intensities [30,70] gives 70, and index
     * 2 over the same list gives 50.
     */
    public static int sliderValue(DataEditCenter.ColorItem slot, List<YMKPrimitiveData.ColorEntry> entries) {
        if (CollectionUtils.isEmpty(entries)) {
            return 50;
        }

        int index = slot.getColorIndex();
        return0:
        do {
            switch (index) {
                case -1:
                    return 50;
                default:
                    if (index >= entries.size()) break return0;
            }
            return entries.get(index).getIntensity();

        } while (true);
        return 50;
    }

    /**
     * The primary bar edits the highlight slot and the secondary bar edits the contour slot; both
     * write into the chosen color's intensity and redraw the preview.
     */
    private void setupSeekBars() {
        primarySeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int value, boolean byUser, boolean tracked) {
                Log.d(TAG, "[onProgressChanged] progress:" + value + " fromUser:" + byUser + " isTracking:" + tracked);
                // Programmatic changes are ignored, so setProgress calls from refreshSeekBarValues
                // never write back into the slots.
                if (!byUser) return;

                markEditEvent();

                DataEditCenter.ColorItem mixStyle = getHighlightSlot();
                // The ArrayList copy shares its entries, so setIntensity changes the entry the
                // slot already holds before setColors stores the list.
                List<YMKPrimitiveData.ColorEntry> itemColorList = new ArrayList<>(mixStyle.getColors());

                // set the slider value
                if (!CollectionUtils.isEmpty(itemColorList)) {
                    if (mixStyle.getColorIndex() > -1) {
                        itemColorList.get(mixStyle.getColorIndex()).setIntensity(value);
                    }
                    mixStyle.setColors(itemColorList);
                }

                // The built-in style unit gets the updated selection colors so its swatches follow
                // the slider.
                if (skuUnit.isBuiltin()) {
                    perfectStyleUnit.setColorEntries(getCurrentSelectionColors());
                }

                // reduced update
                updatePreview(false, !tracked);
            }
        };

        primarySeekBar.setTitleText(R.string.beautifier_face_highlight);
        // Busy indicator shown with the processing message while the bar's work runs.
        primarySeekBar.setBusyUnit(WorkUnits.forActivity(this).withMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());

        secondarySeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int value, boolean byUser, boolean tracked) {
                Log.d(TAG, "[onProgressChanged] progress:" + value + " fromUser:" + byUser + " isTracking:" + tracked);
                if (!byUser) return;

                markEditEvent();

                DataEditCenter.ColorItem mixStyle = getContourSlot();
                // Same flow as the primary bar, but on the contour slot's chosen color.
                List<YMKPrimitiveData.ColorEntry> itemColorList = new ArrayList<>(mixStyle.getColors());

                // set the slider value
                if (!CollectionUtils.isEmpty(itemColorList)) {
                    if (mixStyle.getColorIndex() > -1) {
                        itemColorList.get(mixStyle.getColorIndex()).setIntensity(value);
                    }
                    mixStyle.setColors(itemColorList);
                }

                if (skuUnit.isBuiltin()) {
                    perfectStyleUnit.setColorEntries(getCurrentSelectionColors());
                }

                // reduced update
                updatePreview(false, !tracked);
            }
        };

        secondarySeekBar.setTitleText(R.string.beautifier_contour_face);
        secondarySeekBar.setBusyUnit(WorkUnits.forActivity(this).withMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
    }

    /**
     * The built-in unit counts as having colors only when its second row is selected; otherwise a
     * real palette row past None must be selected.
     */
    private boolean hasColorSource() {
        if (skuUnit.isBuiltin()) {
            return perfectStyleUnit.isSecondRowSelected();
        }
        return paletteAdapter != null && paletteAdapter.getSelectedPosition() > 0;
    }

    /**
     * Sets only the bars whose slot has a palette. HIGHLIGHT_CONTOUR needs both slots set and
     * fills both bars, HIGHLIGHT fills only the primary bar and CONTOUR only the secondary bar;
     * with no color source nothing changes.
     */
    private void refreshSeekBarValues() {
        // check for color slots availability
        if (hasColorSource()) {
            DataEditCenter.ColorItem highlightSlot = getHighlightSlot();
            DataEditCenter.ColorItem contourSlot = getContourSlot();

            ItemSubType subType = FaceContourPanel.currentSubType(skuUnit);
            // The built-in unit's own active subtype overrides the one derived from the palette
            // and pattern.
            if (skuUnit.isBuiltin() && perfectStyleUnit.getActiveSubType() != null) {
                subType = perfectStyleUnit.getActiveSubType();
            }

            if (subType == ItemSubType.HIGHLIGHT_CONTOUR &&
                !TextUtils.isEmpty(highlightSlot.getPaletteGuid()) && !TextUtils.isEmpty(contourSlot.getPaletteGuid())) {
                primarySeekBar.setProgress(FaceContourPanel.sliderValue(highlightSlot, highlightSlot.getColors()));
                secondarySeekBar.setProgress(FaceContourPanel.sliderValue(contourSlot, contourSlot.getColors()));
            }

            else if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightSlot.getPaletteGuid())) {
                primarySeekBar.setProgress(FaceContourPanel.sliderValue(highlightSlot, highlightSlot.getColors()));
            }

            else if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(contourSlot.getPaletteGuid())) {
                secondarySeekBar.setProgress(FaceContourPanel.sliderValue(contourSlot, contourSlot.getColors()));
            }
        }
    }

    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 skuUnit, int visibility) {
        super.onButtonAreaVisibilityChanged(skuUnit, visibility);

        // The manual editing button is shown exactly when the SKU button area is hidden, and
        // hidden when that area is visible.
        int v = (visibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
        // update editing option visibility
        ViewGroupHelper.of(getView(), R.id.editingManualButton)
            .setVisibility(v);
        panelViews.updateBrandIndicator(skuUnit);
    }

    private void setupCategoryFlipper() {
        // Flipper child order follows Category, so PATTERN is child 0 and COLOR is child 1.
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.slideAnimation(ViewAnimationUtils.SlideDirection.UP_IN));
        categoryFlipper.setOutAnimation(ViewAnimationUtils.slideAnimation(ViewAnimationUtils.SlideDirection.UP_OUT));

        // tab container
        tabContainer = findView(R.id.tabContainerView);
        // category tabs
        featureTabs = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return FaceContourPanel.this.tabs;
            }
        };
        // init tabs
        featureTabs.bindTabClicks();
    }

    private void setTabContainerVisibility(int visibility) {
        tabContainer.setVisibility(visibility);
    }

    /**
     * Reads pattern guids for the palette from the database and wraps each as a pattern of the
     * current SKU. When none are found, the SKU unit's own patterns are returned instead.
     */
    private List<SkuUnit2.Pattern2> loadPatternsForPalette(YMKPrimitiveData.PaletteData palette) {
        final List<SkuUnit2.Pattern2> patterns = new ArrayList<>();
        final List<String> patternGuids = LipstickDao.queryPatternGuids(DatabaseAccessor.getReadableDatabase3(),
            palette.getGuid(),
            (YMKPrimitiveData.SourceType) null);

        if (!CollectionUtils.isEmpty(patternGuids)) {
            for (String patternGuid : patternGuids) {
                SkuUnit2.Pattern2 pattern = new SkuUnit2.Pattern2(skuUnit.getSku(), patternGuid);
                patterns.add(pattern);
            }
        }
        return patterns.isEmpty() ? skuUnit.getPatterns() : patterns;
    }

    /**
     * Picks the palette and pattern used only to label the color tab when nothing is selected.
     * Adapter item 1 is used because item 0 is the None row; otherwise it falls back to the first
     * SKU entry or EMPTY.
     */
    private void applyDefaultSelection() {
        YMKPrimitiveData.PaletteData palette = paletteAdapter.getItemCount() > 1 ?
            (YMKPrimitiveData.PaletteData) paletteAdapter.getItem(1).getPalette().getData() :
            firstOrDefault(skuUnit.getAllPalettes(), YMKPrimitiveData.PaletteData.EMPTY);

        YMKPrimitiveData.PatternData pattern = null;

        if (patternAdapter.getItemCount() > 1) {
            // reject None
            pattern = (YMKPrimitiveData.PatternData) ((FaceContourPatternAdapter.PatternItem) patternAdapter.getItem(1)).getPattern().getData();
        }

        else if (skuUnit.isBuiltin()) {
            pattern = firstOrDefault(skuUnit.getPatterns(), YMKPrimitiveData.PatternData.EMPTY);
        }

        else {
            // Non-built-in SKUs with no pattern rows look up patterns stored for that palette.
            final List<SkuUnit2.Pattern2> patterns = loadPatternsForPalette(palette);
            pattern = firstOrDefault(patterns, YMKPrimitiveData.PatternData.EMPTY);
        }

        applyCategoryLabel(pattern, palette);
    }

    /**
     * Returns the data of the first item, or defaultValue for an empty list.
     */
    private static <V, IH extends SkuUnit2.SkuItem<? extends V>> V firstOrDefault(List<IH> items, V defaultValue) {
        return items.isEmpty() ? defaultValue : items.get(0).getData();
    }

    /**
     * A palette with exactly one color is labelled contour when its pattern's first mask sits at
     * CONTOUR, and highlight for any other position, including no masks. Palettes with any other
     * color count keep the generic color label.
     */
    private void applyCategoryLabel(YMKPrimitiveData.PatternData pattern, YMKPrimitiveData.PaletteData palette) {
        boolean singleColor = palette.getColorCount() == 1;

        int textId = R.string.face_contour_category_color;
        if (singleColor) {
            // contour or highlight only, find out which one
            List<YMKPrimitiveData.Mask> availableMasks = PanelDataCenter.getMasks(pattern.getGuid());
            YMKPrimitiveData.Mask.Position pos = availableMasks.isEmpty() ?
                YMKPrimitiveData.Mask.Position.NONE :
                availableMasks.get(0).getPosition();
            textId = pos == YMKPrimitiveData.Mask.Position.CONTOUR ? R.string.face_contour_category_contour :
                                                                     R.string.face_contour_category_highlight;
        }

        // set item name for color tab
        View v = featureTabs.findTabView(colorTab);
        // The label is set on every TextView child of the color tab's view.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setText(textId);
                }
            }
        }
    }

    /**
     * Built-in SKUs hide the style unit, then either animate it (user clicks) or update it in
     * place, and enter recommend mode when a recommendation exists; otherwise only the SKU panel
     * tab changes. Non-built-in SKUs switch the SKU panel tab and show the SKU for the pattern
     * category.
     */
    private void selectCategory(Category category, boolean byUser) {
        // category for sku unit 2
        if (skuUnit.isBuiltin()) {
            perfectStyleUnit.hideAll();
        }

        if (skuUnit.isBuiltin()) {
            if (byUser) {
                perfectStyleUnit.animateCategory(category);
            } else {
                perfectStyleUnit.updateForCategory(category);
            }

            if (category == Category.PATTERN) {
                if (skuUnit.hasRecommendation()) {
                    skuUnit.enterRecommendMode();
                } else {
                    skuUnit.getSkuPanel().setCurrentTab(Category.PATTERN.ordinal());
                }
            } else {
                if (skuUnit.hasRecommendation()) {
                    skuUnit.enterRecommendMode();
                } else {
                    skuUnit.getSkuPanel().setCurrentTab(Category.COLOR.ordinal());
                }
            }
        } else {
            if (category == Category.PATTERN) {
                skuUnit.getSkuPanel().setCurrentTab(Category.PATTERN.ordinal());
                panelViews.showSku(skuUnit);
            } else {
                skuUnit.getSkuPanel().setCurrentTab(Category.COLOR.ordinal());
            }
        }

        // Built-in SKUs always keep the flipper on the PATTERN page, because their colors are
        // shown by the style unit.
        final int current = skuUnit.isBuiltin() ? Category.PATTERN.ordinal() : category.ordinal();
        if (categoryFlipper.getDisplayedChild() != current) {
            categoryFlipper.setDisplayedChild(current);
        }

        scrollToCategoryItem(category);
    }

    /**
     * Scrolls the matching list to its selected row. For built-in SKUs outside the pattern
     * category, the style unit refreshes its active item instead; nothing happens before the
     * recycler exists.
     */
    private void scrollToCategoryItem(Category category) {
        RecyclerView recycler = (category != Category.PATTERN) ? paletteRecycler : patternRecycler;
        if (recycler != null) {
            if (skuUnit.isBuiltin() && category != Category.PATTERN) {
                perfectStyleUnit.refreshActive();
            } else {
                RecyclerViewUtils.scrollToItem(recycler, ((RecyclerAdapter) recycler.getAdapter()).getSelectedPosition());
            }
        }
    }

    private void setupPerfectStyleUnit() {
        // Wires the built-in style unit's callbacks into the palette and pattern flow; the
        // selection starts cleared.
        perfectStyleUnit = new PerfectStyleUnit(this, ViewHelper.of(getView()), getItemSubType());
        perfectStyleUnit.clearSelection();
        perfectStyleUnit.setPanelListener(new PerfectStyleUnit.PanelListener() {
        });

        perfectStyleUnit.setSelectionListener(new PerfectStyleUnit.SelectionListener() {
            @Override
            public void onSelectionChanged(PerfectStyleUnit.PaletteState paletteState, boolean optimized) {
                Log.logDebug(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:"
                    + paletteState.getPalette().getId());
                markEditEvent();

                // Both branches set the palette and rebuild with BUILD_IMAGE; only a non-expired
                // palette also syncs the shown look.
                if (isPaletteOrPatternExpired()) {
                    setPalette(paletteState.getPalette());
                    setupForBuild(InitMode.BUILD_IMAGE, optimized);
                } else {
                    setPalette(paletteState.getPalette());
                    setupForBuild(InitMode.BUILD_IMAGE, optimized);
                    syncPerfectLook();
                }
            }
        });

        perfectStyleUnit.setColorIndexListener(new PerfectStyleUnit.ColorIndexListener() {
            @Override
            public void onColorIndexChanged(int position) {
                // refresh the seek bar values
                refreshSeekBarValues();

                // The picker is updated only when its index differs, so a callback echoing the
                // same position stops here.
                if (colorPickerUnit.getSelectedIndex() == position) return;
                colorPickerUnit.setSelectedIndex(position);
            }
        });

        perfectStyleUnit.setVisibilityListener(new PerfectStyleUnit.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {

                // UI updates
                refreshSeekBarValues();

                // The category tabs are hidden while the style unit is visible and shown again
                // when it hides.
                setTabContainerVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
            }
        });

        perfectStyleUnit.setSelectionCallback(new PerfectStyleUnit.SelectionCallback() {
            @Override
            public boolean isSelected() {
                // Counts as selected only when a pattern row past None is selected.
                return patternAdapter.hasSelection() &&
                    !isNoPatternSelected();
            }

            @Override
            public void onSelect() {
                setPalette(perfectStyleUnit.getPaletteState().getPalette());
                // Position 1 is the first real pattern after the None row; it is stored in the
                // slots before the style unit syncs from it.
                patternAdapter.setSelectedPosition(1);
                final SkuUnit2.Pattern2 pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
                skuUnit.setPattern(pattern);

                // check pattern status
                SavingResult noPatternSavingResult = savePatternState(pattern);
                Log.logDebug(TAG,
                    "onNoPattern patternSavingResult: " + noPatternSavingResult.name());
                syncPerfectPattern(skuUnit.getPattern());
            }

            @Override
            public void onEmptySelect() {
                syncPerfectPattern(skuUnit.getPattern());
            }
        });

        perfectStyleUnit.setResetListener(new PerfectStyleUnit.ResetListener() {
            @Override
            public void onReset() {
                // Resetting the style unit selects the None pattern and writes it into the slots.
                patternAdapter.setSelectedPosition(0);
                SkuUnit2.Pattern2 pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
                skuUnit.setPattern(pattern);

                SavingResult noPatternSavingResult = savePatternState(pattern);
                Log.logDebug(TAG,
                    "on Perfect palette none selected patternSavingResult: " + noPatternSavingResult.name());

                refreshSeekBarValues();
            }
        });
    }

    protected SkuUnit2.Builder createSkuUnitBuilder() {
        // The series listener reapplies the panel for a new SKU. The seek bars are registered as
        // units 0 and 1, and CONTOUR and HIGHLIGHT_CONTOUR are the subtypes handed to the builder.
        return new SkuUnit2.Builder(this).setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata selectedItem, boolean force) {
                showSecondaryPanel(skuUnit);

                panelViews.setPerfectBrandVisible(skuUnit.isBuiltin());

                // A changed palette or pattern makes the rebuild apply the style; an unchanged one
                // only rebuilds the lists.
                boolean working = isSelectionChanged(skuUnit);

                // When restoreEnabled is false (set by applyTemplate), this one series change
                // selects no items and turns restoring back on.
                if (FaceContourPanel.this.restoreEnabled) {
                    saveMakeupState(selectedItem);

                    setupForMode((working ? InitMode.BUILD_IMAGE : InitMode
                        .BUILD_IMAGE_NO_APPLY));

                } else {
                    restoreEnabled = true;

                    setupForMode(InitMode.DONT_SELECT_ITEMS);
                }
                colorPickerUnit.setSkuId(selectedItem.getGuid());
            }
        }).setSkuChangeListener(new SkuUnit2.OnSkuChangeListener() {
            @Override
            public void onSkuChanged(SkuUnit2 skuUnit, SkuMetadata selectedItem) {
            }
        }).setSeekBarUnit(0, primarySeekBar)
          .setSeekBarUnit(1, secondarySeekBar)
          .setFromPalette(true)
          .setSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    private void initSkuUnit() {
        // Built after setupSeekBars because the builder stores both seek bars.
        skuUnit = createSkuUnitBuilder().build();
    }

    private boolean shouldBuildImage(InitMode mode) {
        // True only for a built-in SKU with some selection, a mode that both applies and queries
        // recommendations, and a first run (initFlag not yet set). BUILD_IMAGE passes;
        // BUILD_IMAGE_NO_APPLY and RESTORE fail because they lack DO_APPLY.
        return mode.queryRecommendPalettes() && !flowState.initFlag.isSet() && mode.doApply() &&
            // if there is no pattern or palette, don't build
            skuUnit.isBuiltin() && !isNoSelection();
    }

    private boolean isSelectionChanged(SkuUnit2 skuUnit) {
        // Compares the active slot's guids (empty when unset) with the SKU unit's palette and
        // pattern ids. For example, slot palette "" against SKU palette id "x" counts as changed.
        final DataEditCenter.ColorItem currentSlot = getActiveSlot();

        final String paletteGuid = TextUtils.isEmpty(currentSlot.getPaletteGuid()) ? "" : currentSlot.getPaletteGuid();
        final String patternGuid = TextUtils.isEmpty(currentSlot.getPatternGuid()) ? "" : currentSlot.getPatternGuid();

        final String targetPaletteGuid = skuUnit.getPalette().getId();
        final String targetPatternGuid = skuUnit.getPattern().getId();

        return !paletteGuid.equals(targetPaletteGuid) ||
            !patternGuid.equals(targetPatternGuid);
    }

    /**
     * True only when both the palette id and the pattern id are empty.
     */
    private boolean isNoSelection() {
        return TextUtils.isEmpty(skuUnit.getPalette().getId()) &&
            TextUtils.isEmpty(skuUnit.getPattern().getId());
    }

    private void updateFlowFlags() {
        // Marks a pending first preview, then consumes it straight away, so the detect overlay
        // shows at most once per flow state.
        markPreviewPending();
        consumeFlowFlags();
    }

    private void markPreviewPending() {
        // Skipped after the first run, for non-built-in SKUs and when nothing is selected.
        if (flowState.initFlag.isSet() ||
            !skuUnit.isBuiltin() ||
            isNoSelection()) return;
        flowState.updateFlag.set();
    }

    private void consumeFlowFlags() {
        // Turns a pending update into the one-shot init mark, shows the detect view and arms
        // detectFlag for afterPreviewUpdate; recommendFlag is armed only when the SKU has a
        // recommendation.
        if (flowState.updateFlag.isSet()) {
            flowState.updateFlag.clear();
            // show detect view
            flowState.initFlag.set();
            showDetectView();
            flowState.detectFlag.set();
            if (skuUnit.hasRecommendation()) {
                flowState.recommendFlag.set();
            }
        }
    }

    /**
     * Each mode is a fixed flag set read by the setup chain: FETCH_PATTERN leads to a pattern
     * fetch, DO_APPLY applies the selection, SETUP_BY_SETTING restores from the slots, SKU_EXPIRED
     * clears the style selection and DONT_SELECT_PATTERN_PALETTE leaves both lists unselected.
     */
    private enum InitMode {
        BUILD_IMAGE(Flag.FETCH_PATTERN,
            Flag.DO_APPLY,
            Flag.QUERY_RECOMMEND_PALETTES,
            Flag.RESET_CATEGORY),
        BUILD_IMAGE_NO_APPLY(Flag.FETCH_PATTERN,
            Flag.QUERY_RECOMMEND_PALETTES,
            Flag.RESET_CATEGORY),
        /**
         * The only mode with FETCH_PALETTE, so setupForMode refetches palettes even for the same
         * SKU.
         */
        SAVE_CUSTOM_PALETTE(Flag.FETCH_PALETTE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN,
            Flag.SETUP_BY_SETTING),
        RESTORE(Flag.FETCH_PATTERN,
            Flag.SETUP_BY_SETTING,
            Flag.QUERY_RECOMMEND_PALETTES,
            Flag.RESET_CATEGORY),
        RESTORE_SKU_EXPIRED(Flag.FETCH_PATTERN,
            Flag.SETUP_BY_SETTING,
            Flag.RESET_CATEGORY,
            Flag.SKU_EXPIRED),
        DONT_SELECT_ITEMS(Flag.FETCH_PATTERN,
            Flag.QUERY_RECOMMEND_PALETTES,
            Flag.RESET_CATEGORY,
            Flag.DONT_SELECT_PATTERN_PALETTE),
        /**
         * No flags: used from resetToNone, where the pattern fetch neither applies nor selects by
         * setting.
         */
        UPDATE_ITEMS;

        private final Set<Flag> flags;

        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_BY_SETTING,
            QUERY_RECOMMEND_PALETTES,
            RESET_CATEGORY,
            SKU_EXPIRED,
            DONT_SELECT_PATTERN_PALETTE
        }

        InitMode() {
            // Flagless modes get an empty EnumSet, so each query below returns false for them.
            flags = EnumSet.noneOf(Flag.class);
        }

        InitMode(Flag flag, Flag... otherFlags) {
            flags = EnumSet.of(flag, otherFlags);
        }

        public final boolean fetchPalette() {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean fetchPattern() {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean doApply() {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean setupBySetting() {
            return flags.contains(Flag.SETUP_BY_SETTING);
        }

        public final boolean queryRecommendPalettes() {
            return flags.contains(Flag.QUERY_RECOMMEND_PALETTES);
        }

        public final boolean resetCategory() {
            return flags.contains(Flag.RESET_CATEGORY);
        }

        public final boolean skuExpired() {
            return flags.contains(Flag.SKU_EXPIRED);
        }

        public final boolean dontSelectPatternPalette() {
            return flags.contains(Flag.DONT_SELECT_PATTERN_PALETTE);
        }
    }

    /**
     * Feeds the built-in style unit the fetched palettes, then loads its state from the template
     * pattern, from the pattern on first use, or from the stored contour intensities. It applies
     * the style's colors when the mode applies, and it clears or restores the selection from the
     * slots.
     */
    private void applyPaletteAndPattern(List<SkuUnit2.Palette> palettes, InitMode mode) {

        // update palette list
        perfectStyleUnit.setPalettes(palettes);

        // An expired SKU loads the first SKU pattern instead of the stored one.
        if (mode.skuExpired() && !CollectionUtils.isEmpty(skuUnit.getPatterns())) {
            perfectStyleUnit.loadFromPattern(skuUnit.getPatterns().get(0));
        }

        if (mode.queryRecommendPalettes()) {
            // if back from useTemplate, use pattern from preview
            if (fromUseTemplate) {
                // show current active
                perfectStyleUnit.loadFromPattern(skuUnit.getPattern());
            }

            else if (!contourState.isInitialized()) {
                // show current active
                if (!TextUtils.isEmpty(skuUnit.getPattern().getId())) {
                    // The first pattern load marks the contour state initialized; later runs reuse
                    // the stored intensity map instead.
                    perfectStyleUnit.loadFromPattern(skuUnit.getPattern());

                    contourState.markInitialized();
                }

                // Shows the detect overlay when a first preview is pending.
                consumeFlowFlags();
            } else {
                perfectStyleUnit.setIntensityMap(contourState.getValues());
            }

            if (mode.doApply()) {
                // from useTemplate
                if (fromUseTemplate) {
                    // paletteIndexOf returns 0 when the id is not found, so only a found palette
                    // whose pattern is supported is selected.
                    final int index = paletteIndexOf(skuUnit.getPalette().getId());
                    if (index > 0 && PanelDataCenter.isPatternSupported(skuUnit.getPattern().getId())) {
                        // move to position
                        perfectStyleUnit.selectAndRefresh(index);
                    }
                } else if (!TextUtils.isEmpty(skuUnit.getPattern().getId())) {
                    perfectStyleUnit.selectSecondRow();
                }

                // The style unit's palette and colors become the SKU selection and are written
                // into the slots.
                setPalette(perfectStyleUnit.getPaletteState().getPalette());
                savePaletteState(perfectStyleUnit.getPaletteState().getPalette());
                applyColorSlots(perfectStyleUnit.getPaletteState().getEntries());

                // update view
                syncPerfectLook();
            }
        }

        // Both branches clear the style selection when it is missing or the SKU palette id is
        // empty.
        if (!perfectStyleUnit.hasSelection() || TextUtils.isEmpty(skuUnit.getPalette().getId())) {
            // palette not selected
            if (TextUtils.isEmpty(getHighlightSlot()
                .getPaletteGuid()) && TextUtils.isEmpty(getContourSlot()
                .getPaletteGuid())) {
                perfectStyleUnit.clearSelection();
            }

            // palette is reset to be None
            else {
                perfectStyleUnit.clearSelection();
            }

            // update view
            syncPerfectLook();
        }

        // palette available
        if (mode.setupBySetting() && !TextUtils.isEmpty(skuUnit.getPalette()
            .getId())) {
            // An expired SKU clears the selection; otherwise the stored palette, its colors and
            // the pattern intensities are restored into the style unit.
            if (mode.skuExpired()) {
                perfectStyleUnit.clearSelection();
            } else {
                perfectStyleUnit.selectPalette(skuUnit.getPalette(), false);
                perfectStyleUnit.setColorEntries(getCurrentSelectionColors());

                perfectStyleUnit.setIntensitiesFromPattern(skuUnit.getPattern(), perfectStyleUnit.getPaletteState()
                    .getIntensities());

                // update view
                syncPerfectLook();
            }
        }
    }

    private List<YMKPrimitiveData.ColorEntry> getCurrentSelectionColors() {
        // Slots holding different palettes (or an empty one) give only the active slot's chosen
        // color; slots sharing a palette give highlight then contour. Entries whose color index is
        // out of range are left out, so the list holds zero to two colors.
        List<YMKPrimitiveData.ColorEntry> list = new ArrayList<>();
        if (TextUtils.isEmpty(getHighlightSlot().getPaletteGuid()) ||
            TextUtils.isEmpty(getContourSlot().getPaletteGuid()) ||
            !getHighlightSlot().getPaletteGuid().equals(getContourSlot().getPaletteGuid())) {
            // single selection
            if (CollectionUtils.isEmpty(getActiveSlot().getColors()) || getActiveSlot().getColorIndex() < 0 ||
                getActiveSlot().getColorIndex() >= getActiveSlot().getColors().size()) {
                return list;
            }

            list.add(getActiveSlot().getColors().get(getActiveSlot().getColorIndex()));
        } else {
            if (CollectionUtils.isEmpty(getHighlightSlot().getColors()) || getHighlightSlot().getColorIndex() < 0 ||
                getHighlightSlot().getColorIndex() >= getHighlightSlot().getColors().size()) {
            } else {
                list.add(getHighlightSlot().getColors().get(getHighlightSlot().getColorIndex()));
            }
            if (CollectionUtils.isEmpty(getContourSlot().getColors()) || getContourSlot().getColorIndex() < 0 ||
                getContourSlot().getColorIndex() >= getContourSlot().getColors().size()) {
                return list;
            }
            list.add(getContourSlot().getColors().get(getContourSlot().getColorIndex()));
        }
        return list;
    }

    /**
     * Positions are counted from 1 because adapter row 0 is None. For example, the third SKU
     * palette gives 3, and an id that is not found gives 0.
     */
    private int paletteIndexOf(String paletteId) {
        // skip None
        int index = 1;
        for (SkuUnit2.Palette palette : skuUnit.getAllPalettes()) {
            if (paletteId.equals(palette.getId())) {
                return index;
            }
            ++index;
        }
        return 0;
    }

    private void createAdapters() {
        // A new palette adapter is built on each call and bound through a SkuUnit over the SKU
        // panel; None, palette and sub-palette rows each get their own trigger handler.
        paletteAdapter = new FaceContourPaletteAdapter(getActivity());
        SkuUnit sku = new SkuUnit(skuUnit.getSkuPanel());
        sku.bindItemOfType(paletteAdapter, (getItemSubType()));
        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.NONE.ordinal(), event -> onNoneTrigger(event));

        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), event -> onPaletteTrigger(event));

        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(),
            event -> onSubPaletteTrigger(event));
    }

    private boolean onNoneTrigger(final RecyclerAdapter.TriggerEvent event) {
        // Tapping None when it is already selected only consumes the event.
        if (paletteAdapter.getSelectedPosition() == event.getPosition()) {
            return true;
        }

        markEditEvent();

        resetToNone(true);

        return true;
    }

    private boolean onPaletteTrigger(final RecyclerAdapter.TriggerEvent event) {
        // Selecting is skipped for the current row, but the scroll adjustment runs either way;
        // sub-palette rows are handled the same way.
        if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
            markEditEvent();

            selectPalette(event.getPosition());
        }

        adjustPaletteScroll();

        return true;
    }

    private boolean onSubPaletteTrigger(final RecyclerAdapter.TriggerEvent event) {
        if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
            markEditEvent();

            selectPalette(event.getPosition());
        }

        adjustPaletteScroll();

        return true;
    }

    /**
     * Redraws the selected row and its partner row for the same palette id, or the next row when
     * the partner is itself, then scrolls to the later of the two. For example, selected 3 whose
     * palette maps back to 3 redraws 3 and 4 and scrolls to 4.
     */
    private void adjustPaletteScroll() {
        final int position = paletteAdapter.getSelectedPosition();
        // Nothing is done for None, no selection, or a position past the end.
        if (position <= 0 || paletteAdapter.getItemCount() <= position) return;

        final List<Integer> indexes = new ArrayList<>();
        indexes.add(position);

        // smart scroll
        ColorItemAdapter.ColorItem item = paletteAdapter.getItem(position);
        int other = paletteAdapter.indexOfPalette(item.getPalette().getId());
        indexes.add((other == position) ? position + 1 : other);

        indexes.forEach(paletteAdapter::notifyItemChanged);

        int index = Math.max(indexes.get(0), indexes.get(1));

        RecyclerViewUtils.scrollToItem(paletteRecycler, index);
    }

    private boolean isNoPaletteSelected() {
        // Only non-built-in SKUs read the palette list; None (0) and no selection (-1) both count
        // as no palette.
        return !skuUnit.isBuiltin() && paletteAdapter.getSelectedPosition() <= 0;
    }

    private boolean isPerfectPatternMode() {
        return skuUnit.isBuiltin() && perfectStyleUnit.isFirstRowSelected();
    }

    private boolean isPerfectColorMode() {
        return skuUnit.isBuiltin() && perfectStyleUnit.isSecondRowSelected();
    }

    private boolean isPerfectNoColorMode() {
        // True for a built-in SKU whenever the second row is not selected, which includes the
        // first row and no selection.
        return skuUnit.isBuiltin() && !perfectStyleUnit.isSecondRowSelected();
    }

    private boolean isNoPatternSelected() {
        return patternAdapter.getSelectedPosition() <= 0;
    }

    /**
     * Clears everything to None: SKU items, both slots' palette and pattern, the style unit
     * (built-in) and both lists. Hides both seek bars and redraws the preview; the single-mode
     * variant also rebuilds the pattern list with UPDATE_ITEMS.
     */
    private void resetToNone(boolean isForSingleMode) {
        final SkuUnit2.Palette palette = SkuUnit2.Palette.NONE;
        final SkuUnit2.Pattern2 pattern = SkuUnit2.Pattern2.NONE;

        // 清除所有选中的子项
        skuUnit.resetItems();

        savePaletteForType(palette, ItemSubType.HIGHLIGHT_CONTOUR);
        savePatternForType(pattern, ItemSubType.HIGHLIGHT_CONTOUR);

        if (skuUnit.isBuiltin()) {
            perfectStyleUnit.clearSelection();
        }
        patternAdapter.setSelectedPosition(0);
        paletteAdapter.setSelectedPosition(0);

        if (isForSingleMode) {
            setupForBuild(InitMode.UPDATE_ITEMS, true);
        }

        primarySeekBar.setVisibility(View.GONE);
        secondarySeekBar.setVisibility(View.GONE);

        updatePreview(true, true);
    }

    private boolean isSameContourSlots() {
        final DataEditCenter.ColorItem contourSlot = getContourSlot();
        final DataEditCenter.ColorItem highlightSlot = getHighlightSlot();
        // Both palette guids must be non-empty and equal, and the pattern guids must be equal too.
        return !TextUtils.isEmpty(contourSlot.getPaletteGuid()) &&
            !TextUtils.isEmpty(highlightSlot.getPaletteGuid()) &&
            contourSlot.getPaletteGuid().equals(highlightSlot.getPaletteGuid()) &&
            contourSlot.getPatternGuid().equals(highlightSlot.getPatternGuid());
    }

    private void selectPalette(int paletteIndex) {
        // The adapter row is selected before its palette is read, then the patterns are rebuilt
        // and the style applied.
        paletteAdapter.setSelectedPosition(paletteIndex);
        setPalette(paletteAdapter.getSelectedItem().getPalette());

        setupForBuild(InitMode.BUILD_IMAGE, true);
    }

    private void setPalette(SkuUnit2.Palette palette) {
        // The SKU unit's selection is refreshed right after the palette changes.
        skuUnit.setPalette(palette);
        skuUnit.refreshSelection();
    }

    private void attachPatternAdapter() {
        patternRecycler.setAdapter(patternAdapter);
    }

    private void attachPaletteAdapter() {
        paletteRecycler = (RecyclerView) findView(R.id.paletteRecyclerView);
        paletteRecycler.setAdapter(paletteAdapter);
    }

    private void setupPatternAdapter() {
        // A new pattern adapter is built each time patterns are fetched, so every trigger listener
        // is bound again here.
        patternAdapter = new FaceContourPatternAdapter(this, patternRecycler);
        patternAdapter.setOnTriggerListener(FaceContourPatternAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                if (event.getPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }

                markEditEvent();

                resetToNone(false);

                return true;
            }
        });
        patternAdapter.setOnTriggerListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                // Ignored for the current row and while the palette list is empty.
                if (event.getPosition() == patternAdapter.getSelectedPosition() || paletteAdapter.getItemCount() <= 0) {
                    return true;
                }

                markEditEvent();

                selectPattern(event.getPosition());

                return true;
            }
        });
        // These listeners return false for every event.
        patternAdapter.setTriggerListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                return false;
            }
        });
        patternAdapter.setTriggerListener(new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                return false;
            }
        });
    }

    /**
     * Selects the pattern row and stores its pattern in the SKU unit, then fills in a palette when
     * none is chosen: the style unit's second row for built-in SKUs, or the first real palette row
     * for list SKUs. It finally applies the whole selection to the slots and the preview.
     */
    private void selectPattern(int patternIndex) {
        patternAdapter.setSelectedPosition(patternIndex);
        FaceContourPatternAdapter.PatternItem patternItem = (FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem();
        skuUnit.setPattern(patternItem.getPattern());

        if (skuUnit.isBuiltin() && !TextUtils.isEmpty(skuUnit.getPattern().getId())) {
            syncPerfectPattern(skuUnit.getPattern());
        }

        // no palette selected yet
        if (skuUnit.isBuiltin() && TextUtils.isEmpty(skuUnit.getPalette().getId())) {
            perfectStyleUnit.selectSecondRow();
            setPalette(perfectStyleUnit.getPaletteState().getPalette());

            updateFlowFlags();
        }

        if (isNoPaletteSelected()) {
            // skip None
            paletteAdapter.setSelectedPosition(1);
            adjustPaletteScroll();
            setPalette(paletteAdapter.getSelectedItem().getPalette());
        }

        // reset perfect pattern
        else if (isPerfectNoColorMode()) {
            // A built-in SKU without a color row falls back to the first row for this pattern.
            perfectStyleUnit.selectFirstRow();
        }

        // must run after the checks above: update strength/color for pattern
        if (skuUnit.isBuiltin() && !TextUtils.isEmpty(skuUnit.getPattern().getId())) {
            setPalette(perfectStyleUnit.getPaletteState().getPalette());
            perfectStyleUnit.refreshSelection();
            savePaletteState(perfectStyleUnit.getPaletteState().getPalette());
            applyColorSlots(perfectStyleUnit.getPaletteState().getEntries());
        }

        applyCurrentSelection();
    }

    private void syncPerfectPattern(SkuUnit2.Pattern2 pattern) {
        // The first sync loads intensities from the pattern and marks the contour state; later
        // syncs reuse its stored map, so user changes survive a pattern reselection.
        if (!contourState.isInitialized()) {
            perfectStyleUnit.loadFromPattern(pattern);
            contourState.markInitialized();
        } else {
            perfectStyleUnit.setIntensityMap(contourState.getValues());
        }
    }

    private void applyInitialSelection() {
        // With nothing selected, default picks label the color tab; otherwise the SKU unit's
        // pattern and palette do.
        if (isNoSelection()) {
            applyDefaultSelection();
        } else {
            applyCategoryLabel((YMKPrimitiveData.PatternData) skuUnit.getPattern().getData(),
                (YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData());
        }
    }

    /**
     * Sets the brand view and tab for the mode, then continues the setup chain either directly
     * (same SKU, no palette fetch) or through a background palette fetch whose callback continues
     * it.
     */
    private void setupForMode(InitMode mode) {
        if (mode.fetchPattern()) {

            panelViews.setPerfectBrandVisible(skuUnit.isBuiltin());
            if (!skuUnit.isBuiltin()) {
                perfectStyleUnit.clearSelection();
            }

            // reset tab
            if (mode.resetCategory()) {
                // The pattern tab is reselected only for modes with RESET_CATEGORY.
                featureTabs.selectTab(patternTab);
            }
        }

        final SkuMetadata sku = skuUnit.getSku();
        // When the SKU has not changed and the mode does not ask for palettes, the existing
        // palette rows are reused.
        if (SkuMetadata.isSame(lastSku, sku) && !mode.fetchPalette()) {
            prepareImageBuffer(mode);
        }

        else {
            lastSku = sku;

            // update palette recycler
            createAdapters();
            attachPaletteAdapter();

            // A first built-in build marks a pending preview so consumeFlowFlags can show the
            // detect overlay.
            final boolean recommended = shouldBuildImage(mode);
            if (recommended) {
                flowState.updateFlag.set();
            }

            // The busy indicator appears at once for a recommended build and after 1500 ms
            // otherwise, so quick loads skip it.
            final long delay = recommended ? 0 : 1500;
            final PaletteFetchCallback callback = new PaletteFetchCallback(mode, showDelayedBusyIndicator(delay, 0));

            new BackgroundTask<Void, Void, List<SkuUnit2.Palette>>() {
                @Override
                protected List<SkuUnit2.Palette> doInBackground(Void... params) throws Throwable {
                    List<SkuUnit2.Palette> palettes = new ArrayList<>();
                    palettes.addAll(skuUnit.getPalettes(2));
                    return palettes;
                }
            }.execute(callback, new Void[0]);

        }

        markInitializing();
    }

    private void markInitializing() {
        initializing = true;
    }

    private void clearInitializing() {
        initializing = false;
    }

    /**
     * When the current image has no buffer yet, one is built first and palette selection waits for
     * onFinish; otherwise it runs immediately.
     */
    private void prepareImageBuffer(final InitMode mode) {
        long imageId = StatusManager.getInstance().getCurrentImageId();
        if (!StatusManager.getInstance().getImageState(imageId).hasImageBuffer()) {
            Log.logDebug(TAG, "postFetchPalettes initImageBuffer");
            initImageBuffer(false, new FileDownloadCallback() {
                void onResult(BeautifierTaskInfo beautifierTaskInfo) {
                    Log.logDebug(TAG, "initImageBuffer succeed");
                }

                @Override
                public void onSuccess(Object result) {
                    onResult((BeautifierTaskInfo) result);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "initImageBuffer error", t);
                }

                @Override
                public void onFinish() {
                    Log.logDebug(TAG, "initImageBuffer finish");
                    selectPalettesForMode(mode);
                }
            });
        } else {
            selectPalettesForMode(mode);
        }
    }

    private ListenableFuture<BeautifierTaskInfo> initImageBuffer(boolean beautifyIfExists,
                                                                 FutureCallback<BeautifierTaskInfo> callback) {
        // Builds a preview-only request from an empty DataEditCenter; beautifyIfExists is passed
        // as forceUpdate.
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.newBuilder().preview().build();
        return FutureHelper.addCallback(applyStyle(new Stylist.StylistRequest
            .Builder(new DataEditCenter(), taskInfo)
            .forceUpdate(beautifyIfExists)
            .build()), callback);
    }

    /**
     * Selects the SKU palette's row and scrolls to it; with no row found, it selects None when
     * both slots are empty and leaves no selection otherwise, unless the mode forbids selecting.
     * It then updates the built-in unit and sliders and continues to the pattern fetch, or ends
     * initialization.
     */
    private void selectPalettesForMode(InitMode mode) {
        List<SkuUnit2.Palette> palettes = skuUnit.getAllPalettes();
        SkuUnit2.Palette selectedPalette = skuUnit.getPalette();
        int index = paletteAdapter.positionOf(selectedPalette);
        if (!mode.dontSelectPatternPalette()) {
            if (index >= 0) {
                paletteAdapter.setSelectedPosition(index);
                RecyclerViewUtils.scrollToItem(paletteRecycler, index);
                adjustPaletteScroll();
                setPalette(paletteAdapter.getSelectedItem().getPalette());
            } else if (TextUtils.isEmpty(getHighlightSlot().getPaletteGuid()) && TextUtils.isEmpty(getContourSlot().getPaletteGuid())) {
                paletteAdapter.setSelectedPosition(0);
                skuUnit.setPalette(SkuUnit2.Palette.NONE);
            } else {
                paletteAdapter.setSelectedPosition(RecyclerAdapter.NO_POSITION);
            }
        }
        if (skuUnit.isBuiltin()) {
            applyPaletteAndPattern(palettes, mode);
        }
        if (mode.setupBySetting()) {
            refreshSeekBarValues();
        }
        if (mode.fetchPattern()) {
            setupForBuild(mode, true);
        } else {
            clearInitializing();
        }
    }

    private class PaletteFetchCallback extends BaseFetchCallback<List<SkuUnit2.Palette>> {
        PaletteFetchCallback(InitMode mode, BusySession busySession) {
            super(mode, busySession);
        }

        @Override
        public void onDone(final BackgroundTask<?, ?, List<SkuUnit2.Palette>> task,
                           List<SkuUnit2.Palette> palettes) {
            // No palettes ends initialization without touching the adapter or the image buffer.
            if (palettes == null || palettes.isEmpty()) {
                clearInitializing();
                return;
            }

            // Rows are filled before prepareImageBuffer, because selectPalettesForMode looks up
            // positions in them.
            paletteAdapter.setItems(palettes);

            prepareImageBuffer(mode);
        }

        @Override
        public void onError(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, Throwable error) throws
                                                                                      Throwable {
            // Errors are only logged; the busy session is closed by the base class.
            Log.e(TAG, "PaletteFetchCallback", error);
        }
    }

    private class PatternFetchCallback extends BaseFetchCallback<List<SkuUnit2.Pattern2>> {
        /**
         * When true and the SKU is built in, pattern selection also loads the pattern's
         * intensities into the style unit.
         */
        private final boolean applyStyle;

        public PatternFetchCallback(InitMode mode, boolean applyStyle, BusySession busySession) {
            super(mode, busySession);
            this.applyStyle = applyStyle;
        }

        @Override
        public void onDone(final BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task,
                           final List<SkuUnit2.Pattern2> patterns) {
            // A detached fragment stops here, before the pattern adapter is rebuilt.
            if (!lifecycleGuard.pass()) return;

            resetPatternAdapter();

            // not available
            if (patterns == null || patterns.isEmpty()) {
                clearInitializing();
                return;
            }

            // Pattern rows load asynchronously and their handling runs on the main thread.
            patternAdapter.loadPatterns(patterns)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(RxObservers.fromConsumer(this::onPatternsLoaded));
        }

        private void onPatternsLoaded(List<FaceContourPatternAdapter.PatternItem> pattern2s) throws Exception {
            // Applying modes look up the SKU unit's pattern id; other modes look up the active
            // slot's pattern guid.
            final String groupGuid = mode.doApply() ? (fromUseTemplate ?
                skuUnit.getPattern().getId() : skuUnit.getPattern()
                .getId())
                : getActiveSlot().getPatternGuid();

            int index = patternAdapter.indexOfId(groupGuid);

            // Selection is skipped when the mode forbids it, or when no palette row is selected
            // and the built-in color row is not active.
            if (!mode.dontSelectPatternPalette() && (paletteAdapter.getSelectedPosition() >= 0 || isPerfectColorMode())) {
                final SkuUnit2.Pattern2 pattern;
                // if no palette selected, pattern selection makes no sense
                if (!isNoPaletteSelected() && !isPerfectPatternMode() && index >= 0) {
                    // The matching pattern row is selected only with a real palette, outside
                    // perfect pattern mode and when the id was found; anything else selects None
                    // and stores it in the SKU unit.
                    patternAdapter.setSelectedPosition(index);

                    pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
                    RecyclerViewUtils.scrollToItem(patternRecycler, index);
                }
                // otherwise, select None
                else {
                    patternAdapter.setSelectedPosition(0);

                    skuUnit.setPattern(((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern());
                    pattern = skuUnit.getPattern();
                }

                if (skuUnit.isBuiltin() && applyStyle) {
                    final List<Integer> colors =
                        mode.setupBySetting() ? perfectStyleUnit.getPaletteState().getIntensities() : null;
                    perfectStyleUnit.setIntensitiesFromPattern(pattern, colors);
                    perfectStyleUnit.loadFromPattern(skuUnit.getPattern());
                    perfectStyleUnit.refreshSelection();
                }
            }

            if (mode.doApply()) {
                // Applying modes write the selection into the slots and redraw; otherwise only the
                // color tab label and, with no palette, the preview and sliders are refreshed.
                applyCurrentSelection();
            } else {
                if (isNoPaletteSelected() || isPerfectPatternMode()) {
                    applyDefaultSelection();

                    refreshPreviewAndColors();
                } else {
                    applyCategoryLabel((YMKPrimitiveData.PatternData)
                        skuUnit.getPattern().getData(),
                        (YMKPrimitiveData.PaletteData)
                            skuUnit.getPalette().getData());
                }
            }

            // mark initialization completion
            clearInitializing();
        }

        private void resetPatternAdapter() {
            // update pattern recycler
            setupPatternAdapter();
            attachPatternAdapter();
        }

        @Override
        public void onError(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task,
                            Throwable error) throws Throwable {
            Log.e(TAG, "PatternFetchCallback", error);
        }
    }

    /**
     * Holds the mode shared by the palette and pattern callbacks and closes their busy session in
     * onComplete, which subclasses cannot override.
     */
    private abstract static class BaseFetchCallback<Result>
            extends BackgroundTask.TaskCallback<Result> {
        final InitMode mode;
        private final BusySession busySession;

        BaseFetchCallback(InitMode mode, BusySession busySession) {
            this.mode = mode;
            this.busySession = busySession;
        }

        @Override
        public final void onComplete(final BackgroundTask<?, ?, Result> task, Result result) {
            busySession.close();
        }
    }

    /**
     * Fetches the pattern list in the background and hands it to PatternFetchCallback, with a busy
     * indicator delayed by 1500 ms.
     */
    private void setupForBuild(final InitMode mode, boolean applyStyle) {
        if (!lifecycleGuard.pass()) return;

        final PatternFetchCallback patternTask = new PatternFetchCallback(mode, applyStyle, showDelayedBusyIndicator(1500, 0));

        new BackgroundTask<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(Void... params) throws Throwable {
                // With no palette, or a built-in SKU outside color mode, the palette adapter lists
                // its selected files as patterns; otherwise the SKU patterns are used.
                if (isNoPaletteSelected() || isPerfectNoColorMode()) {
                    return paletteAdapter.listSelectedFiles(skuUnit);
                }

                return skuUnit.getPatterns();
            }
        }.execute(patternTask, new Void[0]);
    }

    /**
     * The ordinals double as tab indexes, flipper child indexes and SKU panel tab indexes.
     */
    enum Category {PATTERN, COLOR}

    private void setupEditViewListener() {
        panelViews = new FaceContourPanelViews(this) {
            @Override
            void onPaletteClicked() {
                // -1 means no tab is selected; in that case a palette click does nothing.
                final int index = FaceContourPanel.this.featureTabs.getSelectedTabIndex();
                if (index == -1) return;

                final Category category = Category.values()[index];
                if (category != Category.COLOR) {
                    FaceContourPanel.this.featureTabs.selectTab(FaceContourPanel.this.colorTab);
                }
            }
        };
    }

    private void ensureColorSlots() {
        final DataEditCenter dataEditCenter = getSessionData();
        // Only the contour slot is ensured here; the highlight slot is created on first access.
        if (dataEditCenter.getContour() == null) {
            dataEditCenter.setContour(new DataEditCenter.ColorItem());
        }
    }

    private void syncPerfectLook() {
        // With a style selection, its colors are shown; when they are empty, the first SKU
        // palette's colors are shown instead, or an empty list.
        if (perfectStyleUnit.hasSelection()) {
            if (perfectStyleUnit.getPaletteState().getEntries()
                .isEmpty()) {
                panelViews.showColors(!skuUnit.getAllPalettes()
                    .isEmpty() ? skuUnit.getAllPalettes()
                    .get(0)
                    .getColorEntries() : Collections.emptyList());
            } else {
                panelViews.showColors(perfectStyleUnit.getPaletteState()
                    .getEntries());
            }
        }
    }

    /**
     * Writes the chosen palette and pattern into the slots and, when both are real, fills the slot
     * colors, syncs the style view, labels the color tab, redraws and updates the sliders. With no
     * palette, or in perfect pattern mode, it falls back to the default label and a refresh.
     */
    private void applyCurrentSelection() {
        SkuUnit2.Palette palette = SkuUnit2.Palette.NONE;

        if (skuUnit.isBuiltin()) {
            palette = skuUnit.getPalette();
            // check palette status
            SavingResult paletteSavingResult = savePaletteState(palette);
            applyColorSlots(perfectStyleUnit.getPaletteState()
                .getEntries());

            Log.logDebug(TAG,
                "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + paletteSavingResult.name());
        } else if (paletteAdapter.hasSelection()) {
            palette = paletteAdapter.getSelectedItem().getPalette();

            // check palette status
            SavingResult paletteSavingResult = savePaletteState(palette);
            Log.logDebug(TAG,
                "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + paletteSavingResult.name());
        }

        SkuUnit2.Pattern2 pattern = SkuUnit2.Pattern2.NONE;
        if (patternAdapter.hasSelection()) {
            pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();

            // check pattern status
            SavingResult patternSavingResult = savePatternState(pattern);
            Log.logDebug(TAG,
                "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + patternSavingResult.name());
        }

        if (palette != SkuUnit2.Palette.NONE && pattern != SkuUnit2.Pattern2.NONE) {
            String patternGuid = pattern.getId();
            String paletteGuid = palette.getId();
            // 设置当前调色盘对应的颜色设置
            if (!palette.isCustom()) {
                List<YMKPrimitiveData.ColorEntry> colorEntries = new ArrayList<>(palette.getColors());

                if (!CollectionUtils.isEmpty(palette.getColorIndexList())) {
                    // Indexed palettes get one list per stored sub-palette intensity. For example,
                    // colors [A,B,C], intensities [70,30] and indexes [0,2] produce [A70,B50,C50]
                    // and [A50,B50,C30].
                    final List<Integer> intensities = PanelDataCenter.getSubPaletteIntensities(patternGuid,
                            paletteGuid,
                            palette.getColorIndices()).blockingGet();
                    final List<Integer> indexes = palette.getColorIndexList();

                    final List<List<YMKPrimitiveData.ColorEntry>> colorLists = buildColorListsWithIndex(colorEntries,
                        intensities,
                        indexes);

                    applyColorLists(colorLists);
                } else {
                    // Its returned lists are not used; the call matters because it writes the
                    // pattern's intensities into colorEntries in place before they reach the
                    // slots.
                    buildColorListsByValues(colorEntries,
                        PanelDataCenter.getIntensities(patternGuid, paletteGuid));
                    applyColorSlots(colorEntries);
                }
            }

            if (perfectStyleUnit.hasSelection()) {
                syncPerfectLook();
            }

            applyCategoryLabel((YMKPrimitiveData.PatternData) pattern.getData(),
                (YMKPrimitiveData.PaletteData) palette.getData());

            updatePreview(true, true);

            // also update seek bar values
            refreshSeekBarValues();
        }

        // NO palette or pattern selected
        else if (isNoPaletteSelected() || isPerfectPatternMode()) {
            applyDefaultSelection();

            updatePreview(true, true);

            refreshPreviewAndColors();
        }
    }

    private void refreshPreviewAndColors() {
        // Redraws the preview image from the edit activity, then updates the sliders.
        getEditViewActivity().refreshPreview();
        // also update seek bar values
        refreshSeekBarValues();
    }

    /**
     * Refreshes the secondary panel and picker colors, then renders through the stylist. A final
     * update applies to the source with history, and an intermediate one (while dragging) only
     * previews; afterPreviewUpdate follows a successful render.
     */
    private void updatePreview(final boolean forceUpdate, boolean finalUpdate) {
        showSecondaryPanel(skuUnit);
        showPaletteColors(getCurrentContourColors());
        BeautifierTaskInfo memoryTaskInfo =
                finalUpdate ? BeautifierTaskInfo.newBuilder().applyToSource().preview()
                        .withHistory().build()
                        : BeautifierTaskInfo.newBuilder()
                        .preview().build();
        final FileDownloadCallback callback = new FileDownloadCallback() {
            void onResult(BeautifierTaskInfo beautifierTaskInfo) {
                afterPreviewUpdate();
            }

            @Override
            public void onSuccess(Object result) {
                onResult((BeautifierTaskInfo) result);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "updatePreview", t);
            }
        };

        FutureHelper.addCallback(applyStyle(new Stylist.StylistRequest
                        .Builder(new DataEditCenter(getSessionData()), memoryTaskInfo)
                        .feature(getItemSubType() == ItemSubType.CONTOUR ?
                                Stylist.getInstance().contourFeature : Stylist.getInstance().highlightFeature)
                        .forceUpdate(forceUpdate)
                        .build()),
                callback);
    }

    private void afterPreviewUpdate() {
        // detectFlag is consumed once. The check reruns every 100 ms while the detect view is
        // visible and shows the recommendation once it hides, stopping if the fragment is gone.
        if (flowState.detectFlag.isSet()) {
            flowState.detectFlag.clear();
            new Runnable() {
                final View detectView = findView(R.id.faceContourDetectView);

                @Override
                public void run() {
                    if (!ActivityGuard.ofFragment(FaceContourPanel.this).pass()) return;

                    if (detectView.getVisibility() == View.VISIBLE) {
                        // wait until the detect view is hidden
                        Globals.postDelayed(this, 100);
                    } else {
                        showRecommendation();
                    }
                }
            }.run();
        }
    }

    private void showRecommendation() {
        // Fades the recommendation view in and, 3000 ms later, fades it out and moves on to the
        // shimmer step.
        final View recommendView = findView(R.id.faceContourRecommendView);

        recommendView.setVisibility(View.VISIBLE);
        final int duration = 150;
        recommendView.startAnimation(ViewAnimationUtils.fadeIn(duration));

        Globals.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          recommendView.startAnimation(ViewAnimationUtils.fadeOut(duration));
                          recommendView.setVisibility(View.INVISIBLE);

                          dismissRecommendation();
                      }
                  }, 3000);
    }

    private void dismissRecommendation() {
        // The shimmer appears only when a recommendation was pending, and that flag is consumed.
        if (flowState.recommendFlag.isSet()) {
            flowState.recommendFlag.clear();
            panelViews.showShimmer();
        }
    }

    /**
     * Sets each color's intensity in place from the value at the same position, or 50 past the end
     * of the values. For example, 3 colors with values [80,20] get 80, 20 and 50.
     */
    public static List<List<YMKPrimitiveData.ColorEntry>> buildColorListsByValues(List<YMKPrimitiveData.ColorEntry> colors, List<Integer> colorsPositions) {

        List<List<YMKPrimitiveData.ColorEntry>> lists = new ArrayList<>();

        for (int i = 0; i < colors.size(); ++i) {
            int value = i < colorsPositions.size() ?
                colorsPositions.get(i) :
                50;
            colors.get(i).setIntensity(value);
            lists.add(colors);
        }

        return lists;
    }

    /**
     * Gives each color the intensity of the loaded color at the same position, in place, so
     * holders of the list see them. Colors past the end of the loaded list keep their intensity.
     */
    public static void updateColors(List<YMKPrimitiveData.ColorEntry> colors, List<YMKPrimitiveData.ColorEntry> loaded) {
        for (int i = 0; i < colors.size() && i < loaded.size(); ++i) {
            colors.get(i).setIntensity(loaded.get(i).getIntensity());
        }
    }

    /**
     * Builds one list per entry of colorsPositions, each a fresh copy of every color. Only
     * position indexes[i] takes intensity colorsPositions[i] and the rest get 50, so indexes needs
     * at least as many entries as colorsPositions.
     */
    public static List<List<YMKPrimitiveData.ColorEntry>> buildColorListsWithIndex(List<YMKPrimitiveData.ColorEntry> colors, List<Integer> colorsPositions, List<Integer> indexes) {

        List<List<YMKPrimitiveData.ColorEntry>> lists = new ArrayList<>();

        for (int i = 0; i < colorsPositions.size(); ++i) {
            final int index = indexes.get(i);
            final List<YMKPrimitiveData.ColorEntry> newColors = new ArrayList<>();
            for (int j = 0; j < colors.size(); ++j) {
                final YMKPrimitiveData.ColorEntry entry = new YMKPrimitiveData.ColorEntry(colors.get(j));
                entry.setIntensity((index == j) ? colorsPositions.get(i) : 50);
                newColors.add(entry);
            }
            lists.add(newColors);

        }

        return lists;
    }

    private SavingResult savePaletteState(final SkuUnit2.Palette palette) {
        // Uses the subtype derived from the SKU palette and pattern.
        return savePaletteForType(palette, currentSubType(skuUnit));
    }

    /**
     * Returns UNCHANGED when both slots already hold this palette id. Otherwise the slots are
     * re-stamped with the SKU and the id is written to the contour slot, the highlight slot or,
     * for any other subtype, both, returning MODIFIED.
     */
    private SavingResult savePaletteForType(SkuUnit2.Palette palette, ItemSubType subType) {
        DataEditCenter.ColorSlotBase contourSlot = getContourSlot();
        DataEditCenter.ColorSlotBase highlightSlot = getHighlightSlot();

        if (palette.getId().equals(contourSlot.getPaletteGuid()) &&
            palette.getId().equals(highlightSlot.getPaletteGuid())) {
            return SavingResult.UNCHANGED;
        }

        // saving the makeup state replaces the slots
        final SkuMetadata sku = skuUnit.getSku();
        // saveMakeupState may replace the slot objects in the session, so the local references are
        // fetched again before writing.
        if (saveMakeupState(sku).isSuccess()) {
            contourSlot = getContourSlot();
            highlightSlot = getHighlightSlot();
        }

        switch (subType) {
            case CONTOUR:
                contourSlot.setPaletteGuid(palette.getId());
                break;
            case HIGHLIGHT:
                highlightSlot.setPaletteGuid(palette.getId());
                break;
            // HIGHLIGHT_CONTOUR reaches this branch and sets both slots.
            default:
                highlightSlot.setPaletteGuid(palette.getId());
                contourSlot.setPaletteGuid(palette.getId());
                break;
        }

        return SavingResult.MODIFIED;
    }

    private SavingResult savePatternState(final SkuUnit2.Pattern2 pattern2) {
        return savePatternForType(pattern2, currentSubType(skuUnit));
    }

    /**
     * Same rules as savePaletteForType, applied to the pattern guid.
     */
    private SavingResult savePatternForType(SkuUnit2.Pattern2 pattern2, ItemSubType subType) {
        DataEditCenter.ColorSlotBase contourSlot = getContourSlot();
        DataEditCenter.ColorSlotBase highlightSlot = getHighlightSlot();

        if (pattern2.getId().equals(contourSlot.getPatternGuid()) &&
            pattern2.getId().equals(highlightSlot.getPatternGuid())) {
            return SavingResult.UNCHANGED;
        }

        // saving the makeup state replaces the slots
        final SkuMetadata sku = skuUnit.getSku();
        if (saveMakeupState(sku).isSuccess()) {
            contourSlot = getContourSlot();
            highlightSlot = getHighlightSlot();
        }

        switch (subType) {
            case CONTOUR:
                contourSlot.setPatternGuid(pattern2.getId());
                break;
            case HIGHLIGHT:
                highlightSlot.setPatternGuid(pattern2.getId());
                break;
            default:
                highlightSlot.setPatternGuid(pattern2.getId());
                contourSlot.setPatternGuid(pattern2.getId());
                break;
        }

        return SavingResult.MODIFIED;
    }

    /**
     * CONTOUR and HIGHLIGHT take the first list. HIGHLIGHT_CONTOUR needs exactly two lists,
     * highlight first then contour, and leaves the slots unchanged otherwise.
     */
    private void applyColorLists(List<List<YMKPrimitiveData.ColorEntry>> colors) {
        final SkuMetadata sku = skuUnit.getSku();
        // Slots are re-stamped with the SKU first, so the colors land on the replaced slot
        // objects.
        saveMakeupState(sku);

        final ItemSubType subType = currentSubType(skuUnit);

        switch (subType) {
            case CONTOUR:
                getContourSlot().setColors(
                    colors.get(0));
                break;
            case HIGHLIGHT:
                getHighlightSlot().setColors(
                    colors.get(0));
                break;
            case HIGHLIGHT_CONTOUR:
                // high-light, contour
                if (colors.size() == 2) {
                    getHighlightSlot().setColors(
                        colors.get(0));
                    getContourSlot().setColors(
                        colors.get(1));
                }
                break;
            default:
                break;
        }
    }

    private void applyColorSlots(List<YMKPrimitiveData.ColorEntry> colorEntries) {
        // One copy of the entries is made. For HIGHLIGHT_CONTOUR both slots receive that same list
        // object.
        List<YMKPrimitiveData.ColorEntry> itemColorList = new ArrayList<>(colorEntries);

        final SkuMetadata sku = skuUnit.getSku();
        saveMakeupState(sku);

        DataEditCenter.ColorItem contourSlot = getContourSlot();
        DataEditCenter.ColorItem highlightSlot = getHighlightSlot();

        final ItemSubType subType = currentSubType(skuUnit);

        switch (subType) {
            case CONTOUR:
                contourSlot.setColors(itemColorList);
                break;
            case HIGHLIGHT:
                highlightSlot.setColors(itemColorList);
                break;
            default:
                highlightSlot.setColors(itemColorList);
                contourSlot.setColors(itemColorList);
                break;
        }
    }

    /**
     * Rebuilds the slots for the SKU, keeping pattern, palette, colors, texture and finish, and
     * writes them back into the session. The two trailing ints are the slot's position and its
     * palette color index, so indexes [3,5] give highlight (0,3) and contour (1,5).
     */
    private SavingResult saveMakeupState(final SkuMetadata sku) {
        DataEditCenter.ColorItem contourSlot = getContourSlot();
        DataEditCenter.ColorItem colorSlot = getHighlightSlot();

        // With the NONE palette, getItemSubType picks the subtype; otherwise it is derived from
        // the palette and pattern.
        ItemSubType subType = (skuUnit.getPalette() == SkuUnit2.Palette.NONE) ?
            getItemSubType() :
            FaceContourPanel.currentSubType(skuUnit);
        List<Integer> paletteColorIndexes = skuUnit.getPalette().getColorIndexList();

        switch (subType) {
            default:
                break;

            case HIGHLIGHT:
                colorSlot = new DataEditCenter.ColorItem(sku,
                    colorSlot.getPatternGuid(),
                    colorSlot.getPaletteGuid(),
                    colorSlot.getColors(),
                    colorSlot.getTexture(),
                    colorSlot.getFinish(),
                    0,
                    CollectionUtils.isEmpty(paletteColorIndexes) ? 0 : paletteColorIndexes.get(0));
                getSessionData().setHighlight(colorSlot);
                break;

            case CONTOUR:
                contourSlot = new DataEditCenter.ColorItem(sku,
                    contourSlot.getPatternGuid(),
                    contourSlot.getPaletteGuid(),
                    contourSlot.getColors(),
                    contourSlot.getTexture(),
                    contourSlot.getFinish(),
                    0,
                    CollectionUtils.isEmpty(paletteColorIndexes) ? 0 : paletteColorIndexes.get(0));
                getSessionData().setContour(contourSlot);
                break;

            case HIGHLIGHT_CONTOUR:

                // A single color index cannot fill both slots, so nothing is replaced and
                // UNCHANGED is returned; an empty list falls back to positions 0 and 1.
                if (!CollectionUtils.isEmpty(paletteColorIndexes) ? paletteColorIndexes.size() < 2 : false) {
                    Log.e(TAG, "saveMakeupState paletteColorIndexes size is wrong");
                    return SavingResult.UNCHANGED;
                }

                // primary
                colorSlot = new DataEditCenter.ColorItem(sku,
                    colorSlot.getPatternGuid(),
                    colorSlot.getPaletteGuid(),
                    colorSlot.getColors(),
                    colorSlot.getTexture(),
                    colorSlot.getFinish(),
                    0,
                    CollectionUtils.isEmpty(paletteColorIndexes) ? 0 : paletteColorIndexes.get(0));
                // secondary
                contourSlot = new DataEditCenter.ColorItem(sku,
                    contourSlot.getPatternGuid(),
                    contourSlot.getPaletteGuid(),
                    contourSlot.getColors(),
                    contourSlot.getTexture(),
                    contourSlot.getFinish(),
                    1,
                    CollectionUtils.isEmpty(paletteColorIndexes) ? 1 : paletteColorIndexes.get(1));

                getSessionData().setContour(contourSlot);
                getSessionData().setHighlight(colorSlot);
                break;
        }
        return SavingResult.MODIFIED;
    }

    /**
     * Decided by the first mask of the pattern, fetched by blocking on the calling thread:
     * HIGHLIGHT and CONTOUR map to themselves, and no mask or any other position gives
     * HIGHLIGHT_CONTOUR.
     */
    public static ItemSubType contourTypeOf(String patternGuid) {
        ItemSubType subType = ItemSubType.HIGHLIGHT_CONTOUR;
        List<YMKPrimitiveData.Mask> maskList = PanelDataCenter.queryMasks(patternGuid).blockingGet();
        YMKPrimitiveData.Mask.Position maskPos = maskList.isEmpty() ? YMKPrimitiveData.Mask.Position.NONE :
            maskList.get(0).getPosition();
        switch (maskPos) {
            case HIGHLIGHT:
                subType = ItemSubType.HIGHLIGHT;
                break;
            case CONTOUR:
                subType = ItemSubType.CONTOUR;
                break;
            default:
                break;
        }

        return subType;
    }

    /**
     * HIGHLIGHT_CONTOUR is kept for palettes with two or more colors and no single-entry index
     * list. One index entry or fewer than two colors defer to the pattern's mask; for example,
     * indexes [4] on a contour-mask pattern give CONTOUR.
     */
    public static ItemSubType currentSubType(final SkuUnit2 skuUnit) {
        ItemSubType subType = ItemSubType.HIGHLIGHT_CONTOUR;

        List<Integer> paletteColorIndexes = skuUnit.getPalette().getColorIndexList();
        int count = ((YMKPrimitiveData.PaletteData) skuUnit.getPalette().getData()).getColorCount();

        if ((!CollectionUtils.isEmpty(paletteColorIndexes) && paletteColorIndexes.size() < 2) ||
            count < 2) {
            subType = contourTypeOf(skuUnit.getPattern().getId());
        }
        return subType;
    }

    private DataEditCenter.ColorItem getActiveSlot() {
        // The contour slot is active for the CONTOUR subtype, the highlight slot for any other.
        return getItemSubType() == ItemSubType.CONTOUR ? getContourSlot() : getHighlightSlot();
    }

    /**
     * Creates the slot and stores it in the session on first access, so callers never get null.
     */
    private DataEditCenter.ColorItem getContourSlot() {
        final DataEditCenter dataEditCenter = getSessionData();
        DataEditCenter.ColorItem slot = dataEditCenter.getContour();
        if (slot == null) {
            slot = new DataEditCenter.ColorItem();
            dataEditCenter.setContour(slot);
        }
        return slot;
    }

    private DataEditCenter.ColorItem getHighlightSlot() {
        final DataEditCenter dataEditCenter = getSessionData();
        DataEditCenter.ColorItem slot = dataEditCenter.getHighlight();
        if (slot == null) {
            slot = new DataEditCenter.ColorItem();
            dataEditCenter.setHighlight(slot);
        }
        return slot;
    }

    /**
     * Result of writing a palette or pattern into the slots: UNCHANGED when nothing was written,
     * MODIFIED when the slots were updated; isSuccess is true only for MODIFIED.
     */
    private enum SavingResult {
        UNCHANGED(false),
        MODIFIED(true);

        private final boolean isSuccess;

        SavingResult(boolean success) {
            isSuccess = success;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

    }

    private void showDetectView() {
        // Needs both the fragment and its activity to pass; the view fades in and hides again
        // after 1500 ms.
        if (!ActivityGuard.all(ActivityGuard.ofFragment(this),
            ActivityGuard.ofActivity(getActivity())).pass()) return;

        final View detectView = findView(R.id.faceContourDetectView);

        detectView.setVisibility(View.VISIBLE);
        final int duration = 150;
        detectView.startAnimation(ViewAnimationUtils.fadeIn(duration));

        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                detectView.startAnimation(ViewAnimationUtils.fadeOut(duration));
                detectView.setVisibility(View.INVISIBLE);
            }
        }, 1500);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        // Returns the single handler created at construction, bound to this panel.
        return skuPanelListener;
    }

    private static void sendApplyEvent() {
        YMKApplyBaseEvent.markEdited();
    }

    /**
     * Flags for the first-preview flow, kept across panel instances via the session panel.
     * initFlag can only be set, so once the first preview runs no later build is marked as
     * recommended.
     */
    private static final class PanelFlowState implements EditViewActivity.EditViewActivityListener {

        final OneShotFlag initFlag = new OneShotFlag();
        final ToggleFlag updateFlag = new ToggleFlag();
        final ToggleFlag detectFlag = new ToggleFlag();
        final ToggleFlag recommendFlag = new ToggleFlag();

        /**
         * Has no clear method, so a set flag stays set for the life of the PanelFlowState.
         */
        static final class OneShotFlag {
            private boolean value;

            boolean isSet() {
                return value;
            }

            void set() {
                value = true;
            }
        }

        static final class ToggleFlag {
            private boolean value;

            void set() {
                value = true;
            }

            boolean isSet() {
                return value;
            }

            void clear() {
                value = false;
            }
        }
    }

    /**
     * Holds per-type intensity lists for the highlight and contour colors and whether they were
     * first loaded from a pattern. Both keys are always present, with empty lists as defaults.
     */
    public static final class ContourState {
        private final Map<PerfectStyleUnit.ContourColorType, List<Integer>> values;
        private boolean initialized;

        public ContourState() {
            values = new EnumMap<PerfectStyleUnit.ContourColorType, List<Integer>>
                (PerfectStyleUnit.ContourColorType.class);
            values.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, Collections.<Integer>emptyList());
            values.put(PerfectStyleUnit.ContourColorType.CONTOUR, Collections.<Integer>emptyList());
        }

        void setValues(Map<PerfectStyleUnit.ContourColorType, List<Integer>> newValues) {
            values.clear();
            // Stores a copy, so later changes to the caller's lists do not reach this state.
            values.putAll(copyOf(newValues));
        }

        /**
         * Copies only the HIGHLIGHT and CONTOUR entries, turning a missing or null list into an
         * empty one; other keys are dropped.
         */
        static Map<PerfectStyleUnit.ContourColorType, List<Integer>> copyOf(
            Map<PerfectStyleUnit.ContourColorType, List<Integer>> source) {
            final Map<PerfectStyleUnit.ContourColorType, List<Integer>> copy =
                new EnumMap<PerfectStyleUnit.ContourColorType, List<Integer>>
                    (PerfectStyleUnit.ContourColorType.class);
            final List<Integer> highlightValues = source.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT);
            final List<Integer> contourValues = source.get(PerfectStyleUnit.ContourColorType.CONTOUR);
            copy.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, highlightValues == null ?
                Collections.<Integer>emptyList() : new ArrayList<>(highlightValues));
            copy.put(PerfectStyleUnit.ContourColorType.CONTOUR, contourValues == null ?
                Collections.<Integer>emptyList() : new ArrayList<>(contourValues));
            return copy;
        }

        Map<PerfectStyleUnit.ContourColorType, List<Integer>> getValues() {
            // Hands out a copy so callers cannot change the stored lists.
            return copyOf(values);
        }

        private boolean isInitialized() {
            return initialized;
        }

        private void markInitialized() {
            initialized = true;
        }
    }
}
