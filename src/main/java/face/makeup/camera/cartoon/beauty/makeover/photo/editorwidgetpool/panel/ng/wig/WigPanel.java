/*
 * Drives the wig editing panel: a pattern grid, a color grid, an intensity seek bar and a touch
 * preview, whose choices are pushed into the shared Stylist, StatusManager and session wig setting
 * and then rendered through applyStyle calls. Setup runs from onActivityCreated (Stylist reset,
 * then views); applyTemplate later loads patterns off the main thread, initializes the panel,
 * builds the palette list and re-renders through initWig. Most selection paths funnel into
 * switchPattern, which picks the pattern and rebuilds the palette grid, with a PatternMenuInitType
 * value deciding how much state is reset and whether a preview render follows. The busy flag
 * decides whether a task request commits the current wig afresh or reuses the view buffer, and
 * user edits clear it. Undo and redo arrive through onImageStateChanged, which re-reads the
 * session and reselects grid items.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.NativeFeatureData;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.ViewHelper;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairStoreEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.MoreButtonHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.BeautifierTaskProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.wigpreviewview.WigPreviewManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.wigpreviewview.WigView;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;

public class WigPanel extends EditingSessionPanel implements StatusManager.WarpListener, BasePatternAdapter.PatternPanel, BeautifierTaskProvider {
    private static final String TAG = "WigPanel";
    /**
     * Read once when the panel is constructed; it is the intensity restored by removeWig and by a
     * session with no active wig, and it seeds the seek bar in setupSeekBar after inversion.
     */
    private final int initialProgress = Stylist.getInstance().getDefaultIntensity();
    /**
     * Empty until a pattern is chosen; hasValidSelection, and with it touch-up history saves and
     * seek bar visibility, requires both this and selectedPaletteId to be non-empty and known to
     * PanelDataCenter.
     */
    private String selectedPatternId = "";
    private String selectedPaletteId = "";
    @Nullable
    private SeekBarUnit seekBarUnit;
    private ViewFlipper categoryFlipper;
    private WigPatternAdapter patternAdapter;
    private WigPaletteAdapter paletteAdapter;
    @Nullable
    SkuUnit2 skuUnit2;
    @Nullable
    private SkuUnit skuUnit;
    private RecyclerView patternGridView;
    private RecyclerView colorGridView;
    @Nullable
    private FeatureTabUnit featureTabUnit;
    private MoreButtonHolder moreButtonHolder;
    /**
     * Gates onPreviewReady so the wig preview is shown after the first completed render only, once
     * per panel instance.
     */
    private boolean firstPreview = true;
    private FeatureTabUnit.ColorTab colorTab;
    private FeatureTabUnit.PatternTab patternTab;
    /**
     * Result of applySkuUnit stored in onInitDone; when true, initPanel ignores any stored wig
     * setting and starts from the default pattern and palette.
     */
    private boolean skipMakeupSetting;
    /**
     * Cleared by user edits and set by task requests; while true, getTaskFuture restores the view
     * buffer instead of re-committing, and getSkuTaskFuture leaves out keepOriginal.
     */
    private boolean busy;
    /**
     * Set when the download page is opened from the more button, so the next onResume reloads the
     * pattern list.
     */
    private boolean pendingResume;
    @Nullable
    private ToolViewHolder toolViewHolder;

    /**
     * Handed out by getSkuPanelState; it reads skuUnit2 from this panel, which is null until
     * setupSkuUnit runs.
     */
    @NonNull
    private final SkuPanel.SkuEventListener skuListener = new WigSkuListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.WIG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_wig, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initStylist resets the shared Stylist, preview manager and Venus state and binds the
        // session and face before any view or SKU unit is created.
        initStylist();
        setupViews();
    }
    @Override
    public void onDestroyView() {
        releaseResources();
        super.onDestroyView();
        // The warp listener added in initStylist is removed last.
        StatusManager.getInstance().removeWarpListener(this);
    }
    private void setupViews() {
        // Order matters: setupSeekBar must run before setupSkuUnit, which hands seekBarUnit to the
        // SKU builder, and skuUnit2 must exist before the SkuUnit below reads its SKU panel.
        setupPreview();
        setupSeekBar();
        setupSkuUnit();
        setupTabs();
        // Only bulk deletes react here: busy is cleared and the pattern is re-switched as a SKU
        // change so the grid and palettes follow the remaining items; single-item deletions do
        // nothing in this override.
        skuUnit = new SkuUnit(skuUnit2.getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean bulkDeleted, final String sku) {
                if (bulkDeleted) {
                    setBusy(false);
                    switchPattern(PatternMenuInitType.CHANGE_SKU, false).subscribe(CompletableObservers.ignoreResult());
                }
            }
        };
    }
    private void setupPreview() {
        View toolBar = ViewHelper.requireNonNull(getActivity()).findViewById(R.id.topToolBar);
        ImageViewer imageViewer = (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);

        // Pads the preview so it sits below the top toolbar and above the combined bottom-bar and
        // minimum panel heights; getHeight returns 0 if the toolbar has not been laid out yet.
        findView(R.id.wigPreviewView).setPadding(0, toolBar.getHeight(), 0,
                (int)ResourceUtils.sumDimensions(new int[]{
                        R.dimen.edit_bottom_bar_height,
                        R.dimen.edit_panel_min_height}));

        WigView wigView = (WigView)findView(R.id.wigView);
        // The delete button on the wig overlay acts like picking the None item: it moves the grid
        // to the adapter's default position and removes the wig; it is enabled only while the
        // pattern adapter's getTrigger returns true.
        wigView.setOnDeleteClickListener(new WigView.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                WigPanel.onSkuAction();
                patternAdapter.setSelectedPosition(patternAdapter.getDefaultPosition());
                removeWig().subscribe(CompletableObservers.ignoreResult());
            }

            @Override
            public boolean isDeleteEnabled() {
                return patternAdapter.getTrigger();
            }
        });
        wigView.setImageViewer(imageViewer);
        // Registers this view with the preview manager singleton; releaseResources clears it again
        // with null.
        WigPreviewManager.getInstance().setWigView(wigView);
        wigView.setOnTouchListener((WigView.OnWigTouchListener) this::onPreviewTouch);
    }
    /**
     * Every touch is consumed by returning true; only ACTION_UP acts, clearing busy so the next
     * task request commits, then saving a history step when the selection is valid.
     */
    private boolean onPreviewTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                setBusy(false);
                onPreviewTouchUp();

                break;

            case MotionEvent.ACTION_DOWN:
            default:
                break;
        }

        return true;
    }
    private void onPreviewTouchUp() {
        // Skips the history save when the fragment or activity is gone or when either selected id
        // is empty or unknown to PanelDataCenter.
        if (!(isActivityReady() && hasValidSelection())) {
            return;
        }

        refreshTask();
    }
    private boolean isActivityReady() {
        // Passes only when both the hosting activity and this fragment are usable;
        // syncStatusManager, initColorPalette and the render callbacks bail out early when it
        // fails.
        return ActivityGuard.all(ActivityGuard.ofActivity(getActivity()), ActivityGuard.ofFragment(this))
                .pass();
    }
    private void refreshPanel(final boolean busyReset) {
        initWig(busyReset);
    }
    private void initStylist() {
        // Resets all shared wig state before the panel shows: clears pattern and palette, binds
        // the Stylist to this session's data and face index, drops warp data and cached wigs,
        // resets and disables the preview manager, and marks the wig changed but not yet
        // committed.
        Stylist stylist = Stylist.getInstance();
        stylist.clearPattern();
        stylist.clearPalette();
        stylist.initSession(getSessionData(), getFaceIndex());
        stylist.resetWarp();
        stylist.reset();
        stylist.clearWigCache();

        WigPreviewManager.getInstance().reset();
        WigPreviewManager.getInstance().setEnabled(false);

        VenusHelper.getInstance().resetWig();

        stylist.setWigChanged(true);
        stylist.setCommitted(false);

        // Pairs with removeWarpListener in onDestroyView; onWarp counts finished warps into the
        // Stylist.
        StatusManager.getInstance().addWarpListener(this);
        getImageViewer().setWigEditMode(true);
    }
    private io.reactivex.Completable initPanel() {
        DataEditCenter dataCenter = getSessionData();
        // skipDefault means the stored session wig is reused: applySkuUnit must not have asked to
        // skip, the setting needs pattern data and at least one color guid, and the stored pattern
        // must be in the grid. The checks short-circuit, so ensurePatternSelected runs, and may
        // replace a missing pattern with item 0, only when all earlier ones pass.
        boolean skipDefault = !skipMakeupSetting
                && dataCenter != null
                && dataCenter.getWigSetting() != null
                && dataCenter.getWigSetting().getPatternData() != null
                && !dataCenter.getWigSetting().getColorGuids().isEmpty()
                && ensurePatternSelected();

        // Whatever skuUnit2 holds now, possibly just replaced by ensurePatternSelected, becomes
        // the selected pattern in the grid and the Stylist before switchPattern builds the
        // palettes; restoreSession runs after the palette list is applied.
        final SkuUnit2.Pattern2 defaultPattern = skuUnit2.getPattern();
        selectedPatternId = defaultPattern.getId();
        selectPatternById(selectedPatternId);
        Stylist.getInstance().setPattern(defaultPattern);
        PatternMenuInitType type = skipDefault ? PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING : PatternMenuInitType.INIT;
        return switchPattern(type, false).doOnComplete(() -> restoreSession(skipDefault, dataCenter));

    }
    private void restoreSession(boolean skipDefault, @Nullable DataEditCenter dataCenter) throws Exception {
        // The palette grid's selection is trusted only in the skipDefault case; otherwise, or with
        // no selection (-1), the palette is derived from the current pattern.
        final int pickedColorIndex = paletteAdapter.getSelectedPosition();
        final SkuUnit2.Palette defaultColor = skipDefault && pickedColorIndex != -1
                ? ((ColorItemAdapter.ColorItem)paletteAdapter.getItem(pickedColorIndex)).getPalette()
                : skuUnit2.getPaletteByCurrentPattern(true);
        final int defaultIntensity;
        selectedPaletteId = defaultColor.getId();
        selectColorById(selectedPaletteId);

        StatusManager.getInstance().setSelectedName(selectedPaletteId);

        Stylist.getInstance().setPalette(defaultColor);

        // A stored custom wig restores its own intensity, show-hair flag and customized flag; a
        // preset takes intensity from the seek bar, inverted, so progress 30 gives intensity 70.
        if (skipDefault) {
        	// Case: Customized WIG
            defaultIntensity = (int)dataCenter.getWigSetting().getIntensity();
            boolean showHair = dataCenter.getWigSetting().isShowHair();

            Stylist.getInstance().setPatternPalette(selectedPatternId, selectedPaletteId);
            Stylist.getInstance().setShowHair(selectedPatternId, showHair);
            Stylist.getInstance().setCustomized(dataCenter.getWigSetting().isCustomized());
        }
        else {
        	// Case: Choose preset WIG
            Stylist.getInstance().setCustomized(false);
            defaultIntensity = 100 - seekBarUnit.getProgress();
        }

        // Colors follow the palette, then intensity is rewritten so the seek bar and Stylist
        // agree, and syncStatusManager copies the result into the session wig setting.
        final List<YMKPrimitiveData.ColorEntry> data = PanelDataCenter.getColorsOfPalette((YMKPrimitiveData.PaletteData)defaultColor.getData());
        Stylist.getInstance().setColors(data);
        setIntensity(defaultIntensity);

        syncStatusManager();
    }
    private void setupSeekBar() {
        // The bar shows the inverse of intensity. Only the end of a drag applies: busy is cleared,
        // the edit is marked, intensity becomes 100 minus progress (progress 25 gives 75), and the
        // overlay is refreshed, saving a history step only when the change is not undoable.
        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean end, boolean undoable) {
                super.onValueChanged(progress, end, undoable);
                if (end) {
                    setBusy(false);
                    WigPanel.onSkuAction();
                    setIntensity(100 - progress);

                    if (syncStatusManager()) {
                        refreshOverlay(!undoable);
                    }
                }
            }

            @Override
            protected boolean isBusy() {
                // The bar reports itself busy while the Venus engine is working.
                return VenusHelper.getInstance().isWorking();
            }
        };

        // Seeds the Stylist and the bar from the default intensity before any SKU is loaded.
        setIntensity(initialProgress);
    }
    private void setupTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        toolViewHolder = new ToolViewHolder();
        // Selecting a tab flips to the child at the same index, so the tab order in getTabs
        // (pattern first, color second) must match the flipper's children; it also scrolls the
        // grid to its selection and tells the SKU panel the tab index.
        colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int index, boolean byUser) {
                categoryFlipper.setDisplayedChild(index);

                // colorGridView is null until initColorPalette first runs, so an early color-tab
                // selection just skips the scroll.
                if (colorGridView != null) {
                    RecyclerViewUtils.scrollToItem(colorGridView, ((RecyclerAdapter)colorGridView.getAdapter()).getSelectedPosition());
                }

                skuUnit2.getSkuPanel().setCurrentTab(index);

	            // Only the color tab refreshes the tool view that shows the current pattern's icon
	            // and name.
	            toolViewHolder.updateView();
            }
        };
        patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int index, boolean byUser) {
                categoryFlipper.setDisplayedChild(index);

                if (patternGridView != null) {
                    RecyclerViewUtils.scrollToItem(patternGridView, ((RecyclerAdapter)patternGridView.getAdapter()).getSelectedPosition());
                }

                skuUnit2.getSkuPanel().setCurrentTab(index);
            }

            @Override
            protected String getFeatureName() {
                return FeatureTabUnit.FeatureTab.STYLE.getValue();
            }
        };

        findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(
                        patternTab,
                        colorTab);
            }
        };
        featureTabUnit.bindTabClicks();
    }
    private void setupSkuUnit() {
        // Every series change from the SKU panel lands in onSkuChanged; the seek bar passed here
        // is why setupSeekBar must run first.
        skuUnit2 = new SkuUnit2.Builder(this)
                .setSeriesListener(this::onSkuChanged)
                .setSeekBarUnit(0, seekBarUnit)
                .setFromPalette(true)
                .build();
    }
    private void onSkuChanged(final SkuUnit2 skuPanel, final SkuMetadata sku, final boolean syncSku) {
        // The same pattern id as already selected gives UPDATE_UI, which keeps busy and the
        // current ids; a different one gives CHANGE_SKU, which clears busy, resets warp and
        // preview state, and renders a preview once palettes load.
        showPrimaryPanel(skuPanel);
        // Update feature tabs
        featureTabUnit.selectTab(patternTab);
        updateTabVisibility();
        loadPatterns(
                isSameSelection(skuPanel) ? PatternMenuInitType.UPDATE_UI : PatternMenuInitType.CHANGE_SKU,
                !isSameSelection(skuPanel))
                .subscribe(CompletableObservers.ignoreResult());
    }
    private void updateTabVisibility() {
        // Patterns whose wig model mode is COLORED hide both tab headers, kept in the layout as
        // INVISIBLE, and force the pattern tab active.
        final YMKPrimitiveData.WigModelMode modelType = ((YMKPrimitiveData.PatternData)skuUnit2.getPattern().getData()).getWigModelMode();
        final boolean showPatternOnly = modelType == YMKPrimitiveData.WigModelMode.COLORED;
        featureTabUnit.findTabView(colorTab).setVisibility(showPatternOnly ? View.INVISIBLE : View.VISIBLE);
        featureTabUnit.findTabView(patternTab).setVisibility(showPatternOnly ? View.INVISIBLE : View.VISIBLE);
        if (showPatternOnly) {
            featureTabUnit.selectTab(patternTab);
        }
    }
    private boolean isSameSelection(SkuUnit2 skuPanel) {
        // Compares the panel's selected pattern id with the SKU panel's current pattern;
        // onSkuChanged uses the result to pick UPDATE_UI or CHANGE_SKU.
        return ViewHelper.isEqual(selectedPatternId, skuPanel.getPattern().getId());
    }
    private static void onSkuAction() {
        // Called by pattern, None, palette, intensity and delete-button actions to mark the apply
        // event as edited.
        YMKApplyBaseEvent.markEdited();
    }
    private void bindAdapterListeners() {
        // Listeners are keyed by view type: the None item removes the wig, a pattern item switches
        // to it; they are re-bound in applyPatternList whenever loadPatterns creates a new
        // adapter.
        patternAdapter.setOnItemTriggerListener(
                WigPatternAdapter.ViewType.NONE.ordinal(),
                this::onNoneItemClick);
        patternAdapter.setOnItemTriggerListener(
                WigPatternAdapter.ViewType.PATTERN.ordinal(),
                this::onPatternItemClick);
    }
    private boolean onNoneItemClick(RecyclerAdapter.TriggerEvent event) {
        // Unlike a pattern click, busy is not cleared here; removeWig does it.
        patternAdapter.setSelectedPosition(event.getPosition());
        onSkuAction();
        removeWig().subscribe(CompletableObservers.ignoreResult());
        return true;
    }
    private boolean onPatternItemClick(RecyclerAdapter.TriggerEvent event) {
        patternAdapter.setSelectedPosition(event.getPosition());
        setBusy(false);
        onSkuAction();
        switchPattern(PatternMenuInitType.CHANGE_SKU, false).subscribe(CompletableObservers.ignoreResult());
        return true;
    }
    private void setupMoreButton() {
        moreButtonHolder = new MoreButtonHolder(ViewHelper.requireNonNull(getView()), BeautyMode.WIG);
        moreButtonHolder.setClickListener(this::onMoreButtonClick);
    }
    private void onMoreButtonClick(final View view) {
        // Leaves delete mode and releases the barrier before opening the download page;
        // pendingResume makes onResume reload the pattern list when the user returns.
        patternAdapter.leaveDeleteMode();
        releaseBarrier();
        pendingResume = true;
        YMKHairStoreEvent.send(YMKHairStoreEvent.Source.FEATURE_ROOM);
        skuUnit.openDownloadPage(CategoryType.WIGS, getString(R.string.makeup_mode_hair));
    }
    private io.reactivex.Completable loadPatterns(final PatternMenuInitType type, final boolean busyReset) {
        // Called from init, SKU changes, resume, session restore and in-place download; the
        // pattern tab is activated first in every case.
        featureTabUnit.selectTab(patternTab);
        // Every type except APPLY_INPLACE_DOWNLOAD replaces the adapter, dropping any grid
        // selection; the in-place download path keeps it so the position set by onItemSelected
        // survives.
        if (type != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            patternGridView = (RecyclerView) findView(R.id.patternGridView);
            patternAdapter = new WigPatternAdapter(this, patternGridView);
        }
        // The list is built on the io scheduler and applied on the main thread; nothing runs until
        // the caller subscribes.
        return Single.fromCallable((Callable<List>) this::buildPatternList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable((list) -> applyPatternList(type, busyReset, list));
    }
    private List buildPatternList() throws Exception {
        // The SKU whose guid is "Perfect" gets the catalog's mode items merged into its patterns;
        // any other SKU uses a copy of its own list, and the adapter turns either into grid items.
        final List items = skuUnit2.getPatterns();

        final List list = "Perfect".equals(skuUnit2.getSku().getSkuGuid())
                ? ItemCatalog.mergeModeItems(getBeautyMode(), items)
                : new ArrayList(items);

        return patternAdapter.buildItems(list);
    }
    private io.reactivex.CompletableSource applyPatternList(PatternMenuInitType type, boolean busyReset, final List paths) throws Exception {
        // A fresh adapter needs the full binding: edit actions whose touch handling goes through
        // the activity's barrier view, the more button (shown only for built-in SKUs), item
        // listeners and SKU item binding; an in-place download keeps the existing binding.
        patternAdapter.setItems(paths);
        if (type != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            patternGridView.setAdapter(
                    skuUnit.bindEditActions(patternAdapter,
                            new SkuUnit.TouchCallback() {
                                @Override
                                public boolean isHandled() {
                                    return getEditViewActivity().isBarrierShown();
                                }

                                @Override
                                public void setTouchListener(BarrierView.OnBarrierTouchListener listener)
                                {
                                    showBarrier(patternGridView, listener);
                                }

                                @Override
                                public void onRelease() {
                                    releaseBarrier();
                                }
                            }));
            setupMoreButton();
            moreButtonHolder.setMoreVisibility(skuUnit2.isBuiltin() ? View.VISIBLE : View.GONE);
            bindAdapterListeners();
            skuUnit.bindItem(patternAdapter);
        }

        // Stopping here also protects initPanel, whose ensurePatternSelected reads item 0 of the
        // adapter.
        if (patternAdapter.getDataCount() == 0) {
            // Don't do remaining init work if no patterns available.
            return io.reactivex.Completable.complete();
        }

        // INIT types run the full initPanel and then re-render through initWig with busyReset; SKU
        // changes and in-place downloads clear busy before switching; UPDATE_UI and UNDO_REDO
        // switch without touching busy.
        switch (type) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                return initPanel()
                        .doOnComplete(() -> refreshAfterInit(busyReset));
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                setBusy(false);
                return switchPattern(type, false);
            default:
                return switchPattern(type, false);
        }
    }
    private void refreshAfterInit(boolean busyReset) throws Exception {
        refreshPanel(busyReset);
    }
    private io.reactivex.Completable switchPattern(PatternMenuInitType type, boolean deleted) {
        getImageViewer().setWigEditMode(true);

        // Pattern choice: NONE when deleting, else the grid's selected item, else whatever
        // skuUnit2 holds when nothing is selected (position -1).
        final SkuUnit2.Pattern2 pattern;
        if (deleted) {
            pattern = SkuUnit2.Pattern2.NONE;
            selectPatternById(pattern.getId());
        }
        else if (patternAdapter.getSelectedPosition() > -1) {
            pattern = ((WigPatternAdapter.PatternItem)patternAdapter.getSelectedItem()).getPattern();
        }
        else {
            pattern = skuUnit2.getPattern();
        }
        skuUnit2.setPattern(pattern);
        Stylist.getInstance().setPattern(pattern);
        updateTabVisibility();
        // UPDATE_UI and UNDO_REDO keep the current selection ids and warp state; every other type
        // resets them through setSelectedPattern.
        switch (type) {
            case UPDATE_UI:
            case UNDO_REDO:
                break;
            default:
                setSelectedPattern(type, pattern.getId());
                break;
        }
        StatusManager.getInstance().setSingleName(pattern.getId());
        // The palette grid is rebuilt on every switch; the returned Completable completes once the
        // palette list is applied, or at once if the activity is gone.
        return initColorPalette(type);
    }
    private void setSelectedPattern(PatternMenuInitType type, final String id) {
        // INIT types keep skuUnit2's palette and leave the preview alone; any other type,
        // including UPDATE_UI as passed by updatePatternSelection, marks the wig changed, saves
        // warp data (null when Venus has no warp result), resets preview and Venus wig, and takes
        // the current pattern's palette.
        selectedPatternId = id;
        Stylist.getInstance().clearWigCache();
        final SkuUnit2.Palette palette;
        switch (type) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                palette = skuUnit2.getPalette();
                break;
            default:
                Stylist.getInstance().setWigChanged(true);
                Stylist.getInstance().setWarpData(VenusHelper.getInstance().getWarpResult() == null ? null :
                        WigPreviewManager.getInstance().getWarpData());
                WigPreviewManager.getInstance().reset();
                VenusHelper.getInstance().resetWig();
                palette = skuUnit2.getPaletteByCurrentPattern(true);
                break;
        }

        // An empty id, as the None pattern may have, hides the preview.
        if (TextUtils.isEmpty(id)) {
            WigPreviewManager.getInstance().hidePreview();
        }

        selectedPaletteId = palette.getId();
        final List<YMKPrimitiveData.ColorEntry> data = PanelDataCenter.getColorsOfPalette((YMKPrimitiveData.PaletteData) palette.getData());
        Stylist.getInstance().setColors(data);
        // Intensity is re-read from the seek bar so the Stylist keeps the same value after its
        // colors change.
        setIntensity(100 - seekBarUnit.getProgress());
    }
    private boolean syncStatusManager() {
        // Returns false without touching anything when the activity or fragment is gone, and
        // callers then skip rendering; otherwise ids go to StatusManager and the Stylist, and the
        // session wig setting is rebuilt from the Stylist.
        if (!isActivityReady()) {
            return false;
        }

        StatusManager.getInstance().setSingleName(selectedPatternId);
        StatusManager.getInstance().setSelectedName(selectedPaletteId);
        Stylist.getInstance().setPatternPalette(selectedPatternId, selectedPaletteId);
        getSessionData().setWigSetting(Stylist.getInstance().buildWigSetting());

        return true;
    }
    private void updatePreview() {
        Log.debug(TAG, "updatePreview start");
        showPrimaryPanel(skuUnit2);
        // Renders from a new DataEditCenter built from the session with keepOriginal and sharpen,
        // showing the accessory busy text; the wig cache is cleared just before the request, and
        // any thrown error is only logged.
        try {
            final BeautifierTaskInfo info =
                    getTaskBuilder()
                    .withKeepOriginal()
                    .withSharpen()
                    .build();
            Stylist.getInstance().clearWigCache();

            FutureHelper.addCallback(
                    applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), info)
                    .setWigState(Stylist.getInstance().wigState)
                    .setShowBusy(true)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build()),
                    new FileDownloadCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            onApplied((BeautifierTaskInfo) result);
                        }

                        public void onApplied(BeautifierTaskInfo result) {
                            onPreviewReady();
                        }
                    });
        }
        catch (Throwable e) {
            Log.warn(TAG, "updatePreview", e);
        }
    }
    private void refreshOverlay(final boolean applyEditTask) {
        // Nothing happens when the Stylist reports the overlay was not applied; otherwise a
        // history step is saved only when applyEditTask is true.
        if (!Stylist.getInstance().applyOverlay(applyEditTask)) {
            return;
        }

        if (applyEditTask) {
            refreshTask();
        }
    }
    private void initWig(final boolean busyReset) {
        // Two-stage render: first with the palette guid blanked in a new DataEditCenter and face
        // detection skipped; after success, and only if the activity is still ready, buttons are
        // enabled, the busy indicator hidden, and reloadTask renders again from the session data.
        Stylist stylist = Stylist.getInstance();
        WigPreviewManager.getInstance().reset();
        stylist.setCommitted(false);

        final BeautifierTaskInfo info = getTaskBuilder().withSkipDetection().build();

        DataEditCenter dataEditCenter = new DataEditCenter(getSessionData());
        if (dataEditCenter.getWigSetting() != null) {
            dataEditCenter.getWigSetting().setPaletteGuid("");
        }

        this.applyStyleAsync(new Stylist.StylistRequest.Builder(dataEditCenter, info).setShowBusy(true).build(), new FileDownloadCallback() {
            @Override
            public void onSuccess(Object result) {
                onApplied((BeautifierTaskInfo) result);
            }

            public void onApplied(BeautifierTaskInfo result) {
                if (!WigPanel.this.isActivityReady()) {
                    return;
                }

                WigPanel.this.getEditViewActivity().setEditButtonsEnabled(true);
                WigPanel.this.getEditViewActivity().hideBusyIndicator();
                reloadTask(busyReset);
            }

            @Override
            public void onFailure(Throwable cause) {
                WigPanel.this.getEditViewActivity().hideBusyIndicator();
            }

            private void reloadTask(boolean keepOriginal) {
                // The second render is skipped when the selected palette id resolves to the NONE
                // palette.
                if (PanelDataCenter.getPalette(WigPanel.this.selectedPaletteId) == YMKPrimitiveData.PaletteData.NONE) {
                    return;
                }

                WigPanel.this.getImageViewer().setWigEditMode(true);
                BeautifierTaskInfo.Builder builder = WigPanel.this.getTaskBuilder();
                // keepOriginal carries busyReset from initWig: true only when applySkuUnit asked
                // to skip the makeup setting, false from getDefaultTaskFuture.
                if (keepOriginal) {
                    builder.withKeepOriginal().withSharpen();
                }

                BeautifierTaskInfo taskInfo = builder.build();
                Stylist.StylistRequest request = (new Stylist.StylistRequest.Builder(new DataEditCenter(WigPanel.this.getSessionData()), taskInfo)).setWigState(Stylist.getInstance().wigState).setShowBusy(true).build();
                Log.debug("WigPanel", "initWigButNoDisplay start");
                FutureHelper.addCallback(WigPanel.this.applyStyle(request), new FileDownloadCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        onApplied((BeautifierTaskInfo) result);
                    }

                    public void onApplied(BeautifierTaskInfo result) {
                        WigPanel.this.onPreviewReady();
                    }
                });
            }
        });
    }
    private void onPreviewReady() {
        // Only the first completed render shows the preview; later renders leave its visibility to
        // other code.
        if (firstPreview) {
            firstPreview = false;
            WigPreviewManager.getInstance().showPreview();
        }
    }
    private io.reactivex.Completable initColorPalette(PatternMenuInitType type) {
        if (!isActivityReady()) {
            return io.reactivex.Completable.complete();
        }

        // A new palette adapter replaces the old one on each call, so palette selection is re-set
        // by applyPaletteList or restoreSession; item animations are turned off for the grid.
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
        paletteAdapter = new WigPaletteAdapter(getActivity());
        paletteAdapter.setOnItemTriggerListener(WigPaletteAdapter.ViewType.COLOR.ordinal(), this::onPaletteClick);
        colorGridView.setAdapter(paletteAdapter);
        return loadPaletteList(type);
    }
    private boolean onPaletteClick(RecyclerAdapter.TriggerEvent event) {
        // Must run before the palette is read: unless the None item is selected, the adapter's
        // in-place download pattern is bound and selected, returning true so a preview render
        // follows; with None selected it returns false and only the overlay refresh in
        // onPaletteSelected runs.
        final boolean inplaceDownload = updatePatternSelection();

        paletteAdapter.setSelectedPosition(event.getPosition());
        final ColorItemAdapter.ColorItem item = (ColorItemAdapter.ColorItem)paletteAdapter.getSelectedItem();
        onSkuAction();
        onPaletteSelected();
        skuUnit2.setPalette(item.getPalette());
        Stylist.getInstance().setPalette(item.getPalette());

        if (inplaceDownload && syncStatusManager()) {
            updatePreview();
        }

        return true;
    }
    private boolean updatePatternSelection() {
        if (patternAdapter.hasSelection()
                && patternAdapter.getItemViewType(patternAdapter.getSelectedPosition()) == WigPatternAdapter.ViewType.NONE.ordinal()) {
            return false;
        }

        getImageViewer().setWigEditMode(true);
        SkuUnit2.Pattern2 pattern = patternAdapter.bindInplaceDownload();
        selectPatternById(pattern.getId());
        skuUnit2.setPattern(pattern);
        Stylist.getInstance().setPattern(pattern);
        // UPDATE_UI is not one of setSelectedPattern's INIT cases, so this resets warp and preview
        // state and picks the pattern's default palette; onPaletteClick then overrides it with the
        // clicked palette.
        setSelectedPattern(PatternMenuInitType.UPDATE_UI, pattern.getId());
        StatusManager.getInstance().setSingleName(pattern.getId());
        return true;
    }
    private List getColorList() throws Exception {
        return skuUnit2.getAllPalettes();
    }
    private io.reactivex.Completable loadPaletteList(PatternMenuInitType type) {
        // Palettes are fetched on the io scheduler and applied on the main thread.
        return Single.fromCallable((Callable<List>) this::getColorList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable((list) -> applyPaletteList(type, list));
    }
    private io.reactivex.CompletableSource applyPaletteList(PatternMenuInitType type, final List palettes) throws Exception {
        paletteAdapter.setItems((Iterable<SkuUnit2.Palette>) palettes);
        // INIT applies nothing here, since restoreSession picks the palette after the switch
        // completes; UPDATE_UI selects and syncs, restore-type calls only select, and SKU changes
        // or in-place downloads also render a preview when the sync succeeds.
        switch (type) {
            case UPDATE_UI:
                applyPaletteSelection(type);
                syncStatusManager();
                break;

            case INIT_AND_USE_MAKEUP_SETTING:
            case UNDO_REDO:
                applyPaletteSelection(type);
                break;

            case APPLY_INPLACE_DOWNLOAD:
            case CHANGE_SKU:

                applyPaletteSelection(type);
                if (syncStatusManager()) {
                    updatePreview();
                }
                break;

            default:
                break;
        }
        return io.reactivex.Completable.complete();
    }
    private void applyPaletteSelection(PatternMenuInitType type) {
        selectPatternById(skuUnit2.getPattern().getId());
        final SkuUnit2.Palette palette;
        // Restore-type calls keep skuUnit2's palette, others take the current pattern's default;
        // the grid highlights that palette, then setPalette pushes skuUnit2's palette into the
        // panel and Stylist.
        switch (type) {
            case UNDO_REDO:
            case UPDATE_UI:
            case INIT_AND_USE_MAKEUP_SETTING:
                palette = skuUnit2.getPalette();
                break;
            default:
                palette = skuUnit2.getPaletteByCurrentPattern(true);
                break;
        }
        selectColorById(palette.getId());
        setPalette(skuUnit2.getPalette());
    }
    private void onPaletteSelected() {
        setBusy(false);

        getImageViewer().setWigEditMode(true);
        final ColorItemAdapter.ColorItem item = (ColorItemAdapter.ColorItem)paletteAdapter.getSelectedItem();

        setPalette(item.getPalette());
        toolViewHolder.updateView();
        if (syncStatusManager()) {
            refreshOverlay(true);
        }
    }
    private void setPalette(SkuUnit2.Palette palette) {
        // Keeps selectedPaletteId, skuUnit2 and the Stylist on the same palette, loads its colors,
        // then re-applies the seek bar's intensity.
        selectedPaletteId = palette.getId();
        skuUnit2.setPalette(palette);
        Stylist.getInstance().setPalette(palette);
        final List<YMKPrimitiveData.ColorEntry> data = PanelDataCenter.getColorsOfPalette((YMKPrimitiveData.PaletteData) palette.getData());
        Stylist.getInstance().setColors(data);
        setIntensity(100 - seekBarUnit.getProgress());
    }
    private void setIntensity(int intensity) {
        // Stylist intensity and seek bar progress are inverse: intensity 30 sets progress 70; the
        // Stylist receives a one-element list.
        List<Integer> intensities = new ArrayList<>();
        intensities.add(Integer.valueOf(intensity));
        Stylist.getInstance().setIntensities(intensities);
        seekBarUnit.setProgress(100 - intensity);
    }
    private void selectColorById(final String id) {
        // When the id is absent from a non-empty grid, falls back to finding skuUnit2's palette
        // among the grid's palettes; an empty grid leaves -1, which is passed on as both selection
        // and scroll target.
        int index = paletteAdapter.indexOf(id);
        if (index == -1 && paletteAdapter.getDataCount() > 0) {
            // Not found: fall back to a matching palette of the current list
            List<SkuUnit2.Palette> palettes = new LinkedList<>();
            for (int i = 0; i <paletteAdapter.getDataCount(); ++i) {
                palettes.add(((ColorItemAdapter.ColorItem)paletteAdapter.getItem(i)).getPalette());
            }
            index = SkuUnit2.indexOfPalette(palettes, skuUnit2.getPalette());
        }
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(colorGridView, index);
    }
    private void selectPatternById(final String id) {
        // An unknown id selects position 0 and resets skuUnit2 to the NONE pattern, so after this
        // call skuUnit2 does not hold the missing pattern.
        int index = patternAdapter.indexOf(id);
        if (index <= -1) {
            index = 0;
            skuUnit2.setPattern(SkuUnit2.Pattern2.NONE);
        }

        patternAdapter.setSelectedPosition(index);

        RecyclerViewUtils.scrollToItem(patternGridView, index);
    }
    private boolean ensurePatternSelected() {
        // Returns whether skuUnit2's pattern is in the grid; if not, it also switches skuUnit2 to
        // item 0, which needs a non-empty adapter whose first item is a PatternItem.
        if (patternAdapter.indexOf(skuUnit2.getPattern().getId()) < 0) {
            skuUnit2.setPattern(((WigPatternAdapter.PatternItem)patternAdapter.getItem(0)).getPattern());
            return false;
        }
        else {
            return true;
        }
    }
    private io.reactivex.Completable removeWig() {
        // Clears the rendered wig and warp counter, drops the customized flag, restores the
        // default intensity and clears busy, then switches to NONE as a SKU change so palettes
        // reload and a preview render follows if the sync succeeds.
        clearPreviewState();
        Stylist.getInstance().setCustomized(false);
        setIntensity(initialProgress);
        setBusy(false);
        return switchPattern(PatternMenuInitType.CHANGE_SKU, true);
    }
    private void clearPreviewState() {
        VenusHelper.getInstance().clearWig();
        Stylist.getInstance().setWarpState(false, 0);
        getImageViewer().updateBuffer(ImageLoader.BufferName.curView);
    }
    @Override
    public void onWarp(StatusManager.WigWarpState state) {
        // Each finished warp raises the Stylist warp count by one (count 2 becomes 3) and marks
        // warp as active.
        if (state == StatusManager.WigWarpState.END) {
            int count = Stylist.getInstance().getWarpInfo().getCount() + 1;
            Stylist.getInstance().setWarpState(true, count);
        }
    }
    private void saveSelectedPattern(String pattern) {
        // Empty names are skipped; otherwise the name is written into the session's wig setting,
        // which must exist, and the session is saved.
        if (pattern.isEmpty())
            return;
        getSessionData().getWigSetting().setSelectedPattern(pattern);
        EffectUtils.saveSession(getSessionData());
    }
    private int getFaceIndex() {
        // Returns -2 if reading the current image state throws; the value feeds the task builder's
        // face count and Stylist.initSession.
        try {
            return EditorFacade.getCurrentImageState().faceIndex;
        }
        catch (Throwable e) {
            Log.e(TAG, "faceIndex exception", e);
            return -2;
        }
    }

    @NonNull
    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskFuture() {
        // While busy, the view buffer is restored and the base class future returned. Otherwise
        // busy is set, the current selection, warp state and pattern are saved, the wig is marked
        // committed, edit mode is left, and a render with keepOriginal and skipDetection runs.
        if (isBusy()) {
            restoreViewEngineBuffer();
            return super.getTaskFuture();
        }
        else {
            setBusy(true);
            syncStatusManager();
            Stylist.getInstance().saveWarpState();
            saveSelectedPattern(Stylist.getInstance().getWigPattern());
            Stylist.getInstance().setCommitted(true);
            getImageViewer().setWigEditMode(false);
            BeautifierTaskInfo info = getTaskBuilder().withKeepOriginal().withSkipDetection().build();
            Stylist.StylistRequest request = (new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), info)).build();
            SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();

            applyStyleAsync(request, new FileDownloadCallback() {
                @Override
                public void onSuccess(Object result) {
                    onApplied((BeautifierTaskInfo) result);
                }

                public void onApplied(BeautifierTaskInfo taskInfo) {
                    WigPanel.this.onApplyFinished(taskInfo);
                }

                @Override
                public void onFinally() {
                    WigPanel.super.getTaskFuture();
                    future.set(info);
                }

                @Override
                public void onFailure(Throwable e) {}
            });
            return future;
        }
    }

    private void refreshTask() {
        // Saves a history step for the current state with keepOriginal.
        saveGlobalHistory(getTaskBuilder().withKeepOriginal().build());
    }
    @Override
    public void onResume() {
        super.onResume();

        // Reloads the pattern list after returning from the download page so new items appear; the
        // flag is cleared on every resume.
        if (pendingResume) {
            loadPatterns(PatternMenuInitType.UPDATE_UI, false).subscribe(CompletableObservers.ignoreResult());
        }
        pendingResume = false;
    }
    @Override
    protected io.reactivex.Completable applyTemplate(MakeupSetting makeupSetting) {
        // applySkuUnit yields whether the stored makeup setting is skipped; onInitDone starts the
        // pattern load on its own subscription, so the returned Completable finishes before
        // patterns are loaded.
        return applySkuUnit(skuUnit2).flatMapCompletable((Boolean skip) -> onInitDone(skip));
    }

    private io.reactivex.CompletableSource onInitDone(Boolean skip) throws Exception
    {
        // Busy starts true unless the setting is skipped, and the skip flag is also passed as
        // busyReset, making initWig's second render keepOriginal.
        skipMakeupSetting = skip;
        setBusy(!skipMakeupSetting);

        loadPatterns(PatternMenuInitType.INIT, skipMakeupSetting).doOnComplete(this::afterInit).subscribe(CompletableObservers.ignoreResult());
        return io.reactivex.Completable.complete();
    }
    private void afterInit() throws Exception {
        // Runs after the INIT load: re-selects the pattern tab, applies tab visibility for the
        // loaded pattern and shows the primary SKU panel.
        featureTabUnit.selectTab(patternTab);
        updateTabVisibility();
        showPrimaryPanel(skuUnit2);
    }
    /**
     * Runs from onDestroyView, while the wig view still exists.
     */
    protected void releaseResources() {
        WigView wigView = (WigView) findView(R.id.wigView);
        wigView.setOnTouchListener(null);
        wigView.setOnDeleteClickListener(null);
        wigView.release();
        WigPreviewManager.getInstance().setWigView(null);
        getImageViewer().setWigEditMode(false);
        WigPreviewManager.getInstance().reset();
    }
    @NonNull
    @Override
    public ListenableFuture<BeautifierTaskInfo> getSkuTaskFuture() {
        // Commits the current wig like getTaskFuture but always renders; keepOriginal is added
        // only when busy was clear, and busy stays set afterwards. The future completes from
        // onFinally with the built info, and onFailure does nothing.
        SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        syncStatusManager();
        Stylist.getInstance().saveWarpState();
        saveSelectedPattern(Stylist.getInstance().getWigPattern());
        Stylist.getInstance().setCommitted(true);
        BeautifierTaskInfo.Builder builder = getTaskBuilder().withSkipDetection();

        if (!busy) {
            builder.withKeepOriginal();
        }

        busy = true;
        BeautifierTaskInfo info = builder.build();
        Stylist.StylistRequest request = (new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), info)).build();
        WigPreviewManager.getInstance().reset();
        Log.debugTrace("WigPanel", "applyStyleForOverlayPanel start", new NotAnError("triggers applyAndSaveSession"));
        applyStyleAsync(request, new FileDownloadCallback() {
            @Override
            public void onSuccess(Object result) {
                onApplied((BeautifierTaskInfo) result);
            }

            public void onApplied(BeautifierTaskInfo result) {
                WigPanel.this.onApplyFinished(result);
            }

            @Override
            public void onFinally() {
                future.set(info);
            }

            @Override
            public void onFailure(Throwable e) {}
        });
        return future;
    }
    @NonNull
    @Override
    public ListenableFuture<BeautifierTaskInfo> getDefaultTaskFuture() {
        // Starts initWig without waiting for it and returns a plain task at once.
        initWig(false);
        return Futures.immediateFuture(getTaskBuilder().build());
    }
    @NonNull
    @Override
    public ListenableFuture<BeautifierTaskInfo> getPreviewTaskFuture() {
        // The preview request is the same commit as getSkuTaskFuture.
        return getSkuTaskFuture();
    }
    private ListenableFuture<BeautifierTaskInfo> refreshPreview() {
        // Re-enables a stored wig setting or, if none exists, installs one built for the current
        // SKU; edit mode is turned off when the setting ends up disabled, then initWig runs
        // through getDefaultTaskFuture. applySessionState drops the returned future.
        if (getSessionData().getWigSetting() != null) {
            getSessionData().getWigSetting().setEnabled(true);
        }
        else {
            getSessionData().setWigSetting(createSkuInfo(skuUnit2.getSku()));
        }
        if (!getSessionData().getWigSetting().isEnabled()) {
            getImageViewer().setWigEditMode(false);
        }

        WigPreviewManager.getInstance().refresh();
        return getDefaultTaskFuture();

    }
    static private DataEditCenter.WigSetting createSkuInfo(SkuMetadata sku) {
        // Builds a setting for the SKU with empty strings, no colors, 0.0F, a new
        // NativeFeatureData and both boolean flags false.
        List<YMKPrimitiveData.ColorEntry> colors = Collections.emptyList();
        NativeFeatureData data = new NativeFeatureData();
        return new DataEditCenter.WigSetting(sku, "", "", colors, 0.0F, "", data, false, false);
    }
    @NonNull
    @Override
    public ListenableFuture<BeautifierTaskInfo> getCustomTaskFuture() {
        // Runs the SKU commit, then, on the thread that completes it, leaves edit mode and resets
        // the preview manager, passing the info through unchanged.
        return Futures.transform(getSkuTaskFuture(), info -> clearLoading(info), MoreExecutors.directExecutor());
    }
    private BeautifierTaskInfo clearLoading(BeautifierTaskInfo info) {
        getImageViewer().setWigEditMode(false);
        WigPreviewManager.getInstance().reset();
        return info;
    }

    @Override
    public boolean isPending() {
        // True when the activity and fragment are usable and the edit activity is not busy.
        return isActivityReady() && !getEditViewActivity().isBusy();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onItemSelected(final int position) {
        // Selects the downloaded item first; APPLY_INPLACE_DOWNLOAD keeps the adapter so that
        // selection drives switchPattern, and the grid scrolls to it after the palettes load.
        patternAdapter.setSelectedPosition(position);
        loadPatterns(PatternMenuInitType.APPLY_INPLACE_DOWNLOAD, false)
                .subscribe(CompletableObservers.onComplete(() -> scrollToPattern(position)));
    }
    private void scrollToPattern(int position) throws Exception {
        patternGridView.scrollToPosition(position);
    }
    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuListener;
    }
    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 skuPanel, int visibility) {
        super.onButtonAreaVisibilityChanged(skuPanel, visibility);
        // Hides the manual edit button and the wig preview on every visibility change, whatever
        // the new value.
        ViewGroupHelper.of(getView(), Integer.valueOf(R.id.editingManualButton)).setVisibility(View.GONE);
        WigPreviewManager.getInstance().hidePreview();
    }
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        // Events for other sessions are ignored after the base class handles them; the SKU guid is
        // captured before applySession so applySessionState can tell whether the SKU changed.
        if (!event.isCurrentSession()) {
            return;
        }

        final String previousPattern = skuUnit2.getSku().getSkuGuid();
        addDisposable(skuUnit2.applySession(state)
                .toSingleDefault(Boolean.TRUE)
                .flatMapCompletable((b) -> applySessionState(state, previousPattern, b))
                .subscribe(this::refreshAfterSession, ErrorConsumers.DEFAULT));
    }
    private io.reactivex.CompletableSource applySessionState(SessionState state, String oldPattern, Boolean apply) throws Exception {
        String newPattern = skuUnit2.getSku().getSkuGuid();
        // The Stylist reloads the session before refreshPreview re-enables the wig setting and
        // starts initWig.
        Stylist.getInstance().restoreSession(getSessionData(), getFaceIndex());
        refreshPreview();
        // A wig counts as active only when the session holds a wig setting and skuUnit2 has both a
        // pattern and a palette other than NONE.
        final boolean activePattern = state.getEditCenter() != null
                && state.getEditCenter().getWigSetting() != null
                && skuUnit2.getPattern() != SkuUnit2.Pattern2.NONE
                && skuUnit2.getPalette() != SkuUnit2.Palette.NONE;

        // No active wig: both grids and ids go to NONE, seek bar visibility follows
        // hasValidSelection, and intensity is reset; the palette grid is refilled from the
        // adapter's custom items with no selection, and refreshAfterSession runs again when that
        // finishes.
        if (!activePattern) {
            selectPatternById(SkuUnit2.Pattern2.NONE.getId());
            selectColorById(SkuUnit2.Palette.NONE.getId());
            selectedPatternId = SkuUnit2.Pattern2.NONE.getId();
            selectedPaletteId = SkuUnit2.Palette.NONE.getId();
            updateSeekBarVisibility();
            Stylist.getInstance().setPattern(SkuUnit2.Pattern2.NONE);

            setIntensity(initialProgress);
            loadAllPatterns().subscribe(CompletableObservers.onComplete(() -> refreshAfterSession()));
            return io.reactivex.Completable.complete();
        }

        // Update UI after session state is changed
        updateSeekBarProgress();
        // The seek bar is set from the stored intensity first, then ids and the Stylist pattern
        // follow skuUnit2's restored pattern and palette.
        final SkuUnit2.Pattern2 currentPattern = skuUnit2.getPattern();
        selectedPatternId = currentPattern.getId();
        selectedPaletteId = skuUnit2.getPalette().getId();
        Stylist.getInstance().setPattern(currentPattern);
        updateSeekBarVisibility();

        io.reactivex.Completable result = io.reactivex.Completable.complete();
        // Same SKU: only the grid selection moves, and palettes reload unless the pattern id is
        // empty, in which case the palette selection is cleared. New SKU: the pattern list is
        // rebuilt as UPDATE_UI first, then palettes reload as UNDO_REDO.
        if (newPattern.equals(oldPattern)) {
            selectPatternById(currentPattern.getId());
            if (TextUtils.isEmpty(currentPattern.getId())) {
                paletteAdapter.clearSelection();
            }
            else {
                result = loadPaletteList(PatternMenuInitType.UNDO_REDO);
            }
        }
        else {
            patternAdapter.clearSelection();
            result = loadPatterns(PatternMenuInitType.UPDATE_UI, false)
                    .andThen(loadPaletteList(PatternMenuInitType.UNDO_REDO));
        }
        return result;
    }
    private io.reactivex.Completable loadAllPatterns() {
        // The adapter's custom items are listed on the io scheduler and handed to the palette grid
        // on the main thread.
        return Single.fromCallable((Callable<List>) this::getPatternList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable((list) -> refreshPaletteList(list));
    }
    private List getPatternList() throws Exception {
        return patternAdapter.listCustomItems(skuUnit2);
    }
    private io.reactivex.CompletableSource refreshPaletteList(List list) throws Exception {
        // Replaces the palette grid's items and clears its selection.
        paletteAdapter.setItems((Iterable<SkuUnit2.Palette>) list);
        paletteAdapter.clearSelection();
        return io.reactivex.Completable.complete();
    }
    private void updateSeekBarVisibility() {
        // INVISIBLE keeps the bar's space in the layout; it is hidden whenever the pattern or
        // palette id is empty or unknown.
        if (hasValidSelection()) {
            seekBarUnit.setVisibility(View.VISIBLE);
        }
        else {
            seekBarUnit.setVisibility(View.INVISIBLE);
        }
    }
    private boolean hasValidSelection() {
        // Both ids must be non-empty and known to PanelDataCenter; an id that only exists in a SKU
        // is not enough.
        return !TextUtils.isEmpty(selectedPatternId)
                && !TextUtils.isEmpty(selectedPaletteId)
                && PanelDataCenter.hasPattern(selectedPatternId)
                && PanelDataCenter.hasPalette(selectedPaletteId);
    }
    private void refreshAfterSession() {
        // Re-applies tab visibility, shows the primary SKU panel and refreshes the tool view after
        // a session change.
        updateTabVisibility();
        showPrimaryPanel(skuUnit2);
        toolViewHolder.updateView();
    }
    private void updateSeekBarProgress() {
        // Does nothing without a stored wig setting; stored intensity 80 gives progress 20, and
        // the float is truncated, so 79.6 gives 20.
        if (getSessionData().getWigSetting() != null) {
            seekBarUnit.setProgress((int) (100.0f - getSessionData().getWigSetting().getIntensity()));
        }
    }
    private void setBusy(boolean busy) {
        this.busy = busy;
    }
    private boolean isBusy() {
        return busy;
    }
    private BeautifierTaskInfo.Builder getTaskBuilder() {
        // Every task is built for the face from getFaceIndex, so -2 is passed on when that lookup
        // fails, and always applies the LUT.
        return BeautifierTaskInfo.newBuilder()
                .withFaceCount(getFaceIndex())
                .withApplyLut();
    }
    /**
     * Shows the current pattern's thumbnail and name in the tool view; it is created in setupTabs,
     * and its bitmap loader needs the activity at construction.
     */
    private final class ToolViewHolder {

        @NonNull
        private final BitmapLoader bitmapLoader = BitmapLoader.from(ViewHelper.requireNonNull(getActivity()));
        @NonNull
        private final ImageView icon;
        @NonNull
        private final TextView nameView;
        ToolViewHolder() {
            View toolView = findView(R.id.toolView);
            icon = (ImageView) toolView.findViewById(R.id.panel_beautify_template_button_image);
            nameView = (TextView) toolView.findViewById(R.id.panel_beautify_template_item_name);
        }
        final void updateView() {
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData)skuUnit2.getPattern().getData();
            // A NONE pattern falls back to the adapter's in-place download pattern; before any
            // adapter exists the views are left as they are.
            if (pattern == YMKPrimitiveData.PatternData.NONE) {
                if (patternAdapter == null) {
                    return;
                }
                pattern = (YMKPrimitiveData.PatternData)patternAdapter.bindInplaceDownload().getData();
            }
            final String iconName = pattern.getThumbnailPath();
            final CharSequence name = getDisplayName(pattern);
            bitmapLoader.load(iconName, icon);
            setTextOrHide(nameView, name);
        }
        private CharSequence getDisplayName(YMKPrimitiveData.PatternData pattern) {
            // Catalog items use their catalog title, others their own name; any exception yields
            // an empty name, which setTextOrHide hides.
            try {
                return  ItemCatalog.containsItem(pattern.getGuid())
                        ? Objects.requireNonNull(ItemCatalog.findItem(pattern.getGuid(), getBeautyMode())).getTitle()
                        : pattern.getName();
            } catch (Exception e) {
                return "";
            }
        }
        private void setTextOrHide(TextView textView, CharSequence text) {
            // INVISIBLE keeps the text view's space in the layout.
            textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
            textView.setText(text);
        }
    }
}
