/*
 * Abstract editing panel for accessory beauty modes: it lists the sku's patterns and each
 * pattern's mask colors in two recycler views, lets the user place the accessory on an overlay
 * view, and renders the result through the shared Stylist. Control starts when the SkuUnit2 series
 * listener or applyTemplate calls buildPatternLoad. That call loads patterns on an io thread,
 * builds or reloads the pattern adapter, and then runs loadAll on the main thread. The first
 * loadAll resets the panel and runs loadAccessory, which loads the colors and applies the preview.
 * Tapping a pattern runs selectPattern, then loadColorsAsync, then finishPatternSelect; tapping a
 * color runs applyColorIndex; both end in applySku and updatePreview. The firstLoad and applying
 * flags are shared by these paths and by the task-future methods, and initViews must run before
 * any of them because it creates the views, tabs and skuUnit.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.NativeFeatureData;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.async.FileDownloadCallback;
import com.pf.common.async.FutureHelper;
import com.pf.common.helper.ViewHelper;
import com.pf.common.rx.CompletableSubscribers;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.MoreButtonHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.BeautifierTaskProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.Lockable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.TopToolBar;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Subclasses supply the template, the current selection and mask, the edit state, the preview edit
 * center, the stylist category and the per-sku apply step; this class drives loading, selection
 * and rendering around those hooks.
 */
abstract class AccessoryPanel extends EditingSessionPanel
        implements BasePatternAdapter.PatternPanel, Lockable, BeautifierTaskProvider {

    private RecyclerView patternRecyclerView;

    /**
     * Created anew by loadPatterns each time patterns load without the reload flag, so it stays
     * null until the first pattern load; onResume checks for that.
     */
    private AccessoryPatternAdapter patternAdapter;

    private RecyclerView colorRecyclerView;

    protected final Stylist stylist = Stylist.getInstance();

    final AccessoryEditHelper accessoryEditHelper = new AccessoryEditHelper();

    private AccessoryColorAdapter colorAdapter;

    private MoreButtonHolder moreButtonHolder;

    private ViewFlipper categoryFlipper;

    /**
     * Built in initSkuUnit; its current pattern is the one the rest of the panel treats as
     * selected, and hasPatternSelected reads it.
     */
    SkuUnit2 skuUnit;

    private FeatureTabUnit featureTabUnit;

    private FeatureTabUnit.PatternTab patternTab;

    /**
     * Stays true until loadAll runs once; the first loadAll resets the panel and loads the
     * accessory, and later ones only re-select the pattern. isLoaded reports its negation.
     */
    private boolean firstLoad = true;

    /**
     * When false, the next getTaskFuture renders with keepOriginal and sets it true, and
     * getSkuTaskFuture adds keepOriginal only while it is false. A finger lift, a pattern or color
     * selection clears it, and applyTemplate sets it to the negation of the had-edit-state flag.
     */
    private boolean applying;

    /**
     * The sku panel reports events here; the primary panel is always this panel's skuUnit, and a
     * retry rebuilds the color picker through the subclass.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new DualSkuPanelHandler() {
        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuUnit;
        }

        @Override
        public void onRetry() {
            setupNewColorPicker();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_accessory, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    /**
     * With no subclass selection, the skuUnit's pattern is highlighted; otherwise the subclass
     * name becomes the status manager's single name and the highlighted item's pattern goes to the
     * stylist, or Pattern2.NONE when nothing is highlighted.
     */
    private void loadAccessory(final boolean forPreview) {
        if (TextUtils.isEmpty(getSelectedName())) {
            selectAccessory(skuUnit.getPattern().getId(), false);
        } else {
            StatusManager.getInstance().setSingleName(getSelectedName());
            selectAccessory(getSelectedName(), false);
            SkuUnit2.Pattern2 pattern = patternAdapter.hasSelection()
                    ? ((AccessoryPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern()
                    : SkuUnit2.Pattern2.NONE;
            Stylist.getInstance().setPattern(pattern);
        }
        // Reads the highlight again after selectAccessory, so the colors loaded below belong to
        // whatever item the list now shows as selected.
        SkuUnit2.Pattern2 pattern = patternAdapter.hasSelection()
                ? ((AccessoryPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern()
                : SkuUnit2.Pattern2.NONE;
        final String selectedName = pattern.getId();

        // Runs on the main thread after the color adapter is bound: without a subclass mask the
        // first color template is applied, otherwise the subclass mask is stored for the pattern
        // id; then the color list highlight is synced and the preview is rendered.
        addDisposable(loadColorsAsync(selectedName)
                .subscribe(() -> {
                    // Apply primitive mask data.
                    YMKPrimitiveData.Mask selectedMask = getSelectedMask();

                    // Apply the first mask of the list when none is selected.
                    if (selectedMask == null && selectedName != null) {
                        applyMaskColor(selectedName, colorAdapter.getTemplates(), 0);
                    } else {
                        stylist.setMask(selectedName, selectedMask);
                    }
                    syncColorSelection(selectedName);
                    // Apply preview immediately for sub-panel result.
                    applyPreview(forPreview);
                }, ErrorConsumers.DEFAULT)
        );
    }

    /**
     * Renders into the preview edit center with face detection skipped, then, if the fragment and
     * activity are still alive, restores the list selection and renders again into the session
     * data. The second render adds keepOriginal and sharpen only when the flag is true.
     */
    private void applyPreview(boolean hadEditState) {
        // Reset accessory stickers when no pattern is selected.
        if (!hasPatternSelected()) {
            AccessoryDrawingCtrl.resetAll();
        }
        resetAccessoryDrawing();
        BeautifierTaskInfo taskInfo = newTaskBuilder()
                .withSkipDetection()
                .build();

        applyStyleAsync(new Stylist.StylistRequest.Builder(getPreviewEditCenter(), taskInfo)
                .withBusy(true).build(), new FileDownloadCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo taskInfo) {
                handleResult(taskInfo);
            }

            private void handleResult(BeautifierTaskInfo taskInfo) {
                // The render finishes asynchronously, so the panel may already be gone when the
                // callback runs.
                if (!isActive()) {
                    return;
                }
                applyResult(hadEditState);
            }

            @Override
            public void onFailure(Throwable throwable) {
            }

            private void applyResult(boolean isEdit) {
                selectAccessory(getSelectedName(), false);
                Stylist.getInstance().setPattern(patternAdapter.hasSelection()
                        ? ((AccessoryPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern()
                        : SkuUnit2.Pattern2.NONE);
                // Without an edit state the callback stops after restoring the selection and the
                // stylist pattern, and no session render is made.
                if (getEditState() == null) {
                    return;
                }
                BeautifierTaskInfo.Builder builder = newTaskBuilder();

                if (isEdit) {
                    builder.withKeepOriginal()
                            .withSharpen();
                }

                BeautifierTaskInfo info = builder.build();

                stylist.prepareRendering();
                getBottomBar().setEnabled(true);

                Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), info)
                        .withCategory(getStylistCategory())
                        .withBusy(true)
                        .build();
                applyStyle(request);
            }

        });
    }

    /**
     * Does nothing when the template list is null or empty or its first mask is null; otherwise
     * the mask at the given index is stored for the id. For example, with three masks and index 2,
     * the third mask is stored.
     */
    private void applyMaskColor(String strID, PanelDataCenter.MaskColorList templates, int index) {
        if (templates != null && templates.getMaskCount() > 0 && templates.getMaskAt(0) != null)
            stylist.setMask(strID, templates.getMaskAt(index));
    }

    /**
     * Order matters: the category flipper and the feature tabs exist before skuUnit is built, and
     * pattern loading triggered from the sku listener uses both.
     */
    private void initViews() {
        findView(R.id.editingManualButton).setVisibility(View.GONE);
        patternRecyclerView = (RecyclerView) findView(R.id.patternRecyclerView);
        colorRecyclerView = (RecyclerView) findView(R.id.colorRecyclerView);
        setupMoreButton();
        setupAccessoryView();
        setupFeatureTabs();
        initSkuUnit();
    }

    private void setupMoreButton() {
        moreButtonHolder = new MoreButtonHolder(findView(R.id.moreButtonView), getBeautyMode());
        moreButtonHolder.setClickListener(getClickHelper().wrap(this::onMoreClicked));
    }

    /**
     * Clears the pattern highlight and any touch barrier before leaving for the download page, and
     * notifies the sku listener first.
     */
    private void onMoreClicked(View view) {
        patternAdapter.clearSelection();
        releaseBarrier();
        skuPanelListener.onOpenDownloadPage();
        openDownloadPage();
    }

    private void updateMoreVisibility() {
        moreButtonHolder.setMoreVisibility(shouldShowMore() ? View.VISIBLE : View.GONE);
    }

    /**
     * The More button appears only for a built-in sku, and never in hat mode.
     */
    private boolean shouldShowMore() {
        return skuUnit.isBuiltin() && getBeautyMode() != BeautyMode.HAT;
    }

    /**
     * Pads the preview so the accessory is drawn only over the visible image area. The top padding
     * is the toolbar's current height and the bottom padding is the bottom bar height plus the
     * minimum panel height.
     */
    private void setupAccessoryView() {
        ImageViewer imageViewer = (ImageViewer) ViewHelper.checkNotNull(getActivity()).findViewById(R.id.panZoomViewer);
        View toolBar = getActivity().findViewById(R.id.topToolBar);
        View previewView = findView(R.id.accessoryPreviewView);
        previewView.setPadding(0, toolBar.getHeight(), 0,
                (int) ResourceUtils.sumDimensions(new int[]{
                        R.dimen.edit_bottom_bar_height,
                        R.dimen.edit_panel_min_height
                }));
        AccessoryView accessoryView = (AccessoryView) previewView.findViewById(R.id.accessoryView);
        accessoryView.setOnDeleteClickListener(new AccessoryView.OnDeleteClickListener() {
            @Override
            public boolean isDeleteBlocked() {
                // Deleting is refused while the editor's barrier overlay is up.
                return getEditViewActivity().isBarrierShown();
            }

            // Deletion logs an apply event, hides the barrier, switches back to the pattern page
            // and clears the accessory on the UI thread.
            @Override
            public void onDelete() {
                logApplyEvent();
                hideBarrier();

                if (categoryFlipper.getDisplayedChild() != 0) {
                    categoryFlipper.setDisplayedChild(0);
                }

                Globals.runOnUiThread(() -> clearSelection());
            }

            private void clearSelection() {
                clearAccessory();
            }
        });
        accessoryView.setImageViewer(imageViewer);
        AccessoryDrawingCtrl.setAccessoryView(accessoryView);
        accessoryView.setOnTouchListener(new AccessoryView.TouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_UP is acted on, and every touch event is consumed because the method
                // always returns true.
                final int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // When the finger lifts, the moved positions are stored, the applying flag
                        // is cleared so the next task keeps the original, and a re-render is
                        // scheduled.
                        saveAccessoryDrawing();
                        applying = false;
                        scheduleUpdate();
                        break;
                    default:
                        break;
                }
                return true;
            }

            private void saveAccessoryDrawing() {
                // For each accessory type of the current beauty mode that is applied, the native
                // feature data is saved, passed to the stylist, and the controller's modified flag
                // is cleared.
                for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
                    if (!VenusHelper.getInstance().isAccessoryApplied(type)) {
                        continue;
                    }
                    final AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.getInstance(type);
                    final NativeFeatureData featureData = ctrl.getFeatureData();
                    AccessoryDrawingCtrl.saveFeatureData(type, featureData);
                    ctrl.setModified(false);
                    ctrl.invalidate();
                    Stylist.getInstance().setAccessoryData(type, featureData);
                }
            }

            private void scheduleUpdate() {
                // The pattern check runs on the database query scheduler and its result is
                // delivered on the main thread, where the render is started only if a pattern is
                // selected and the panel is still active.
                addDisposable(Single.fromCallable(() -> isPanelActive())
                        .subscribeOn(DatabaseAccessor.queryScheduler)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(value -> onUpdateResult(value)));
            }

            private Boolean isPanelActive() throws Exception {
                return hasPatternSelected();
            }

            private void onUpdateResult(Boolean value) throws Exception {
                if (isActive() && value) {
                    applyCurrentSku();
                }
            }
        });
    }

    /**
     * True only when both the activity guard and the fragment guard pass.
     */
    private boolean isActive() {
        return ActivityGuard.combine(ActivityGuard.forActivity(getActivity()), ActivityGuard.forFragment(this)).pass();
    }

    /**
     * A pattern counts as selected only when skuUnit's pattern id is non-empty and PanelDataCenter
     * knows that id.
     */
    private boolean hasPatternSelected() {
        return !TextUtils.isEmpty(skuUnit.getPattern().getId())
                && PanelDataCenter.hasPattern(skuUnit.getPattern().getId());
    }

    /**
     * Highlights the default item, hides the color tabs (a null list always hides them), resets
     * all drawings, sets the pattern to NONE and re-renders.
     */
    private void clearAccessory() {
        deselectDefaultPattern();
        updateTabVisibility(null);
        AccessoryDrawingCtrl.resetAll();
        resetSelection();
        updatePreview();
    }

    private void resetSelection() {
        skuUnit.setPattern(SkuUnit2.Pattern2.NONE);
        Stylist.getInstance().setPattern(SkuUnit2.Pattern2.NONE);
    }

    /**
     * Highlights and scrolls to the first item the adapter reports as default; if there is no
     * default item, the selection is left unchanged.
     */
    private void deselectDefaultPattern() {
        for (int i = 0; i < patternAdapter.getItemCount(); ++i) {
            if (patternAdapter.isDefaultAt(i)) {
                patternAdapter.setSelectedPosition(i);
                RecyclerViewUtils.scrollToItemOrPost(patternRecyclerView, i, true);
                return;
            }
        }
    }

    /**
     * The series listener runs each time a sku series is applied to the unit and passes on whether
     * the user triggered it.
     */
    private void initSkuUnit() {
        skuUnit = new SkuUnit2.Builder(this)
                .setSeriesListener((unit, metadata, fromUserAction) -> onSkuApplied(unit, metadata, fromUserAction))
                .applyDefaults()
                .build();
    }

    /**
     * Shows the unit's panel and refreshes More, then reloads the pattern list. The page is reset
     * to patterns only when the unit's pattern differs from the subclass selection. A new pattern
     * adapter is built because the reload flag is false.
     */
    private void onSkuApplied(SkuUnit2 unit, SkuMetadata metadata, boolean fromUserAction) {
        showPrimaryPanel(unit);
        updateMoreVisibility();
        buildPatternLoad(!isSameSelection(unit), false)
                .subscribe(CompletableSubscribers.empty());
    }

    private boolean isSameSelection(SkuUnit2 unit) {
        return ViewHelper.areEqual(getSelectedName(), unit.getPattern().getId());
    }

    /**
     * Any change to the sku button area also resets the accessory drawings and keeps the manual
     * button hidden.
     */
    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 unit, int visibility) {
        super.onButtonAreaVisibilityChanged(unit, visibility);
        AccessoryDrawingCtrl.resetAll();
        findView(R.id.editingManualButton).setVisibility(View.GONE);
    }

    /**
     * The sku pattern list is fetched on an io thread, and items are built from it. loadAll then
     * runs on the main thread with the forPanel flag, and the busy session is closed on
     * completion, error or dispose. The second flag picks, in buildItems, between reloading the
     * existing adapter (true) and creating a new one (false), so a true value needs an adapter
     * that already exists.
     */
    private io.reactivex.Completable buildPatternLoad(final boolean forPanel, final boolean hadEditState) {
        if (forPanel) {
            categoryFlipper.setDisplayedChild(0);
        }
        final BusySession session = getBusySession();
        return Single.fromCallable(() -> loadSkuList())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapCompletable(patterns -> buildItems(hadEditState, patterns))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromCallable(() -> loadAll(forPanel)))
                .doFinally(session::close);
    }

    private List<SkuUnit2.Pattern2> loadSkuList() throws Exception {
        return skuUnit.getPatterns();
    }

    /**
     * For one specific vendor value the loaded list is merged with the beauty mode's catalog
     * items; for any other vendor a plain copy is used.
     */
    private CompletableSource buildItems(boolean reloadUI, List<SkuUnit2.Pattern2> loadedList) throws Exception {
        final List<SkuUnit2.Pattern2> gottenList;

        if ("Perfect".equals(skuUnit.getSku().getVendor())) {
            gottenList = ItemCatalog.mergeModeItems(getBeautyMode(), loadedList);
        } else {
            gottenList = new ArrayList<>(loadedList);
        }

        return reloadUI
                ? patternAdapter.loadPatterns(gottenList).ignoreElement()
                : loadPatterns(gottenList);
    }

    /**
     * Selects the pattern tab first. The first call resets the panel and loads the accessory;
     * later calls re-highlight skuUnit's pattern, and a true flag also starts selectPattern for
     * it. The returned value is not used by fromCallable.
     */
    private Object loadAll(boolean hadEditState) throws Exception {
        featureTabUnit.selectTab(patternTab);
        if (firstLoad) {
            resetPanel(hadEditState);
            loadAccessory(hadEditState);
            firstLoad = false;
        } else {
            selectAccessory(skuUnit.getPattern().getId(), hadEditState);
        }
        return io.reactivex.Completable.complete();
    }

    @Override
    public boolean isLoaded() {
        return !firstLoad;
    }

    /**
     * Replaces the adapter before loading it, and the recycler view gets the new adapter only in
     * bindPatternAdapter, after the patterns are loaded, on the main thread.
     */
    private io.reactivex.Completable loadPatterns(final List<SkuUnit2.Pattern2> list) {
        patternAdapter = new AccessoryPatternAdapter(this, patternRecyclerView);
        return patternAdapter.loadPatterns(list)
                .ignoreElement()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromCallable(() -> bindPatternAdapter()));
    }

    /**
     * Wires tap handlers for the none item and for pattern items, attaches a SkuUnit for item
     * deletion and edit actions, and only then sets the adapter on the recycler view.
     */
    private Object bindPatternAdapter() throws Exception {
        patternAdapter.setTriggerHandler(AccessoryPatternAdapter.ViewType.NONE.ordinal(),
                event -> onNoneItemTrigger(event));
        patternAdapter.setTriggerHandler(AccessoryPatternAdapter.ViewType.PATTERN.ordinal(),
                event -> onPatternItemTrigger(event));
        SkuUnit itemUnit = new SkuUnit(skuUnit.getSkuPanel()) {

            @Override
            protected void onItemDeleted(boolean isSelected, String sku) {
                if (isSelected) {
                    // When the deleted item was the selected one, the adapter's current selection
                    // is re-applied through selectPattern so the render follows the new item.
                    selectAccessory(((AccessoryPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getGuid(), true);
                }
            }
        };
        // Edit-mode touches go through the editor barrier: it is shown over the pattern list and
        // released when the unit says so.
        itemUnit.bindEditActions(patternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isHandled() {
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void setTouchListener(BarrierView.OnBarrierTouchListener touchListener) {
                showBarrier(patternRecyclerView, touchListener);
            }

            @Override
            public void onRelease() {
                releaseBarrier();
            }
        });
        itemUnit.bindItem(patternAdapter);
        patternRecyclerView.setAdapter(patternAdapter);
        return io.reactivex.Completable.complete();
    }

    /**
     * Tapping the none item clears the accessory only when it is not already selected; the tap is
     * always reported as handled.
     */
    private boolean onNoneItemTrigger(RecyclerAdapter.TriggerEvent event) {
        if (event.getPosition() != patternAdapter.getSelectedPosition()) {
            logApplyEvent();
            clearAccessory();
        }
        return true;
    }

    private boolean onPatternItemTrigger(RecyclerAdapter.TriggerEvent event) {
        logApplyEvent();
        selectPattern(event.getPosition());
        return true;
    }

    /**
     * Applies the color at the given index to the highlighted pattern's guid. It then shows the
     * accessory, invalidates the drawings, runs the subclass apply step and re-renders.
     */
    private void applyColorIndex(int index) {
        colorAdapter.setSelectedPosition(index);
        applying = false;
        String strID = ((BasePatternAdapter.PatternItem) patternAdapter.getItem(patternAdapter.getSelectedPosition())).getGuid();
        applyMaskColor(strID, colorAdapter.getTemplates(), index);
        setAccessoryVisible(true);
        resetAccessoryDrawing();
        applySku(strID);
        updatePreview();
    }

    /**
     * The tab list order makes the pattern tab index 0 and the color tab index 1. Each tab flips
     * the category view to its own index and scrolls its list to the current selection.
     */
    private void setupFeatureTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tab, int index, boolean fromItemToColor) {
                categoryFlipper.setDisplayedChild(index);
                if (colorRecyclerView != null) {
                    RecyclerViewUtils.scrollToItem(colorRecyclerView, ((RecyclerAdapter) colorRecyclerView.getAdapter()).getSelectedPosition());
                }
            }
        };

        patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tab, int index, boolean checked) {
                categoryFlipper.setDisplayedChild(index);
                if (patternRecyclerView != null) {
                    RecyclerViewUtils.scrollToItem(patternRecyclerView, ((RecyclerAdapter) patternRecyclerView.getAdapter()).getSelectedPosition());
                }
            }
        };

        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(patternTab, colorTab);
            }
        };
        featureTabUnit.bindTabClicks();
    }

    abstract void createTemplate();

    abstract String getSelectedName();

    abstract YMKPrimitiveData.Mask getSelectedMask();

    /**
     * Order: editing is turned off, the subclass creates its template, accessory edit begins and
     * the stylist is reset, and drawings are invalidated. Modified flags are cleared only when
     * there is no edit state. With the flag set, the unit's pattern is pushed to the stylist only
     * if the list contains it (indexOf returns -1 otherwise).
     */
    private void resetPanel(boolean hadEditState) {
        stylist.setEditing(false);
        createTemplate();
        stylist.beginAccessoryEdit();
        stylist.reset();
        resetAccessoryDrawing();
        if (getEditState() == null) {
            for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
                AccessoryDrawingCtrl.getInstance(type).setModified(false);
            }
        }
        setAccessoryVisible(true);
        getBottomBar().setEnabled(true);
        if (hadEditState) {
            String name = skuUnit.getPattern().getId();
            int selected = patternAdapter.indexOf(name);
            if (selected != -1) {
                Stylist.getInstance().setPattern(((AccessoryPatternAdapter.PatternItem) patternAdapter.getItem(selected)).getPattern());
                updateCompareButton();
            }
        }
    }

    /**
     * The subclass fills in the target; the intent asks not to return to the main page.
     */
    private void openDownloadPage() {
        final Intent intent = new Intent();
        configureDownloadIntent(intent);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        DownloadUseUtils.setupIntent(intent, true);
        startActivity(intent);
    }

    abstract void updateCompareButton();

    abstract void setupNewColorPicker();

    /**
     * Mask colors are fetched on an io thread and bound on the main thread, and the chain is hung
     * up when the fragment or activity is no longer alive.
     */
    private io.reactivex.Completable loadColorsAsync(final String strID) {
        return Single.fromCallable(() -> fetchColorData(strID))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(items -> bindColorAdapter(items))
                .compose(RxHangUpCompletable.create(ActivityGuard.combine(ActivityGuard.forFragment(this), ActivityGuard.forActivity(getActivity()))));
    }

    private static PanelDataCenter.MaskColorList fetchColorData(String strID) throws Exception {
        return PanelDataCenter.getMaskColors(strID);
    }

    /**
     * If the activity is gone the adapter is not replaced, so colorAdapter keeps its earlier
     * value.
     */
    private CompletableSource bindColorAdapter(PanelDataCenter.MaskColorList items) throws Exception {
        FragmentActivity activity = getActivity();
        if (!ActivityGuard.forActivity(activity).pass()) {
            return io.reactivex.Completable.complete();
        }

        colorAdapter = new AccessoryColorAdapter(activity, items);
        colorAdapter.setTriggerHandler(AccessoryColorAdapter.ViewType.COLOR.ordinal(),
                event -> onColorItemTrigger(event));
        colorRecyclerView.setAdapter(colorAdapter);
        updateTabVisibility(colorAdapter.getTemplates());
        return io.reactivex.Completable.complete();
    }

    /**
     * Tapping the already selected color is ignored and reported as not handled.
     */
    private boolean onColorItemTrigger(RecyclerAdapter.TriggerEvent event) {
        if (event.getPosition() == colorAdapter.getSelectedPosition())
            return false;
        logApplyEvent();
        applyColorIndex(event.getPosition());
        return true;
    }

    /**
     * Ignored when the panel is inactive or the position is already selected. Otherwise the top
     * toolbar is disabled, the pattern is stored in skuUnit, the status manager and the stylist,
     * and its colors are loaded; finishPatternSelect runs when they are bound.
     */
    private void selectPattern(int position) {
        if (!isActive()
                || position == patternAdapter.getSelectedPosition()) {
            return;
        }

        applying = false;
        final TopToolBar toolBar = getToolBar();
        toolBar.setEnabled(false);
        patternAdapter.setSelectedPosition(position);

        AccessoryPatternAdapter.PatternItem patternItem = (AccessoryPatternAdapter.PatternItem) patternAdapter.getItem(position);
        patternItem.markAsSeen();
        skuUnit.setPattern(patternItem.getPattern());
        final String strID = patternItem.getGuid();
        StatusManager.getInstance().setSingleName(strID);
        Stylist.getInstance().setPattern(((AccessoryPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern());
        loadColorsAsync(strID).subscribe(CompletableSubscribers.onComplete(() -> finishPatternSelect(toolBar, strID)));
    }

    /**
     * The toolbar is re-enabled before the activity check, so it is not left disabled when the
     * panel has gone. If the stylist already holds a mask for this id, the color that
     * syncColorSelection just highlighted is applied; otherwise the first color template is
     * applied.
     */
    private void finishPatternSelect(TopToolBar toolBar, String strID) throws Exception {
        toolBar.setEnabled(true);
        if (!isActive()) {
            return;
        }

        syncColorSelection(strID);

        if (stylist.getMask(strID) != null) {
            applyColorIndex(colorAdapter.getSelectedPosition());
        } else {
            applyMaskColor(strID, colorAdapter.getTemplates(), 0);
            setAccessoryVisible(true);
            resetAccessoryDrawing();
            applySku(strID);
            updatePreview();
        }
    }

    /**
     * Invalidates the drawing controller of each accessory type of the current beauty mode.
     */
    private void resetAccessoryDrawing() {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
            AccessoryDrawingCtrl.getInstance(type).invalidate();
        }
    }

    /**
     * The color tabs show only when a pattern is selected and it has more than one color; for
     * example, a pattern with a single color keeps the tabs hidden.
     */
    private void updateTabVisibility(PanelDataCenter.MaskColorList items) {
        boolean shouldVisible = hasPatternSelected() && items != null && items.getMaskCount() > 1;
        findView(R.id.tabContainerView).setVisibility(shouldVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * With no highlight (-1) or the default item highlighted, the panel is shown for the sku
     * vendor with an empty second argument; otherwise the unit's primary panel is shown.
     */
    private void refreshMaskSelection() {
        final int selectedItem = patternAdapter.getSelectedPosition();
        if (selectedItem == -1 || patternAdapter.isDefaultAt(selectedItem)) {
            showPanel(skuUnit.getSku().getVendor(), "");
        } else {
            showPrimaryPanel(skuUnit);
        }
    }

    /**
     * Events that do not change the state are ignored; otherwise the session state is applied to
     * skuUnit before the panel refreshes.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();
        if (!event.isStateChanged()) {
            return;
        }

        addDisposable(skuUnit.applySession(state)
                .subscribe(() -> refreshAfterState(), ErrorConsumers.DEFAULT));
    }

    /**
     * Refreshes buttons and preview from the restored state, then rebuilds the pattern list and
     * colors.
     */
    private void refreshAfterState() throws Exception {
        refreshFromState();
        reloadPatterns();
    }

    private void reloadPatterns() {
        buildPatternLoad(false, false)
                .subscribe(CompletableSubscribers.onComplete(() -> onPatternsLoaded()));
    }

    /**
     * After the patterns reload, the colors for skuUnit's pattern are loaded. When the subclass
     * reports a mask, the color matching the edit state's mask is highlighted, and then the sku
     * panel shown is refreshed.
     */
    private void onPatternsLoaded() throws Exception {
        addDisposable(loadColorsAsync(skuUnit.getPattern().getId())
                .subscribe(() -> {
                    if (getSelectedMask() != null) {
                        selectColorForMask(getEditState().getMask());
                    }
                    refreshMaskSelection();
                }, ErrorConsumers.DEFAULT));
    }

    /**
     * The top toolbar stays disabled until the session render finishes, and it is also re-enabled
     * if starting the render throws.
     */
    private void updatePreview() {
        final TopToolBar toolBar = getToolBar();
        toolBar.setEnabled(false);
        refreshMaskSelection();
        updateCompareButton();
        getBottomBar().setEnabled(true);
        try {
            BeautifierTaskInfo taskInfo = newTaskBuilder()
                    .withKeepOriginal()
                    .withSharpen().build();

            stylist.prepareRendering();

            ListenableFuture<BeautifierTaskInfo> taskInfoFuture =
                    applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(
                            getSessionData()), taskInfo).
                            withCategory(getStylistCategory()).
                            withBusy(true).
                            setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).
                            build());
            FutureHelper.addCallback(taskInfoFuture, new FileDownloadCallback<BeautifierTaskInfo>() {
                @Override
                public void onFinish() {
                    toolBar.setEnabled(true);
                }
            });
        } catch (Throwable e) {
            Log.error("AccessoryPanel", "updatePreview", e);
            toolBar.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first pattern load, so the refresh is skipped before then.
        if (patternAdapter != null) {
            patternAdapter.notifyDataSetChanged();
        }
    }

    /**
     * applySkuUnit emits whether an edit state existed. That value sets the applying flag to its
     * negation and is passed to buildPatternLoad as the forPanel flag, and More and the sku panel
     * are refreshed on completion.
     */
    @Override
    protected io.reactivex.Completable applyTemplate(MakeupSetting parameter) {
        return applySkuUnit(skuUnit)
                .flatMapCompletable(hadEditState -> loadAfterFlag(hadEditState))
                .doOnComplete(() -> refreshTabs());
    }

    private CompletableSource loadAfterFlag(Boolean hadEditState) throws Exception {
        applying = !hadEditState;
        return buildPatternLoad(hadEditState.booleanValue(), false);
    }

    private void refreshTabs() throws Exception {
        updateMoreVisibility();
        refreshMaskSelection();
    }

    /**
     * While applying is false, the flag is set and the bottom bar disabled, and the session is
     * rendered asynchronously with keepOriginal and skipped detection. When that render finishes,
     * the super implementation is called, its future is dropped, and the returned future completes
     * with the task info built here. Any later call restores the view engine buffer and returns
     * the super future directly.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskFuture() {
        if (!applying) {
            applying = true;
            updateCompareButton();
            getBottomBar().setEnabled(false);

            BeautifierTaskInfo taskInfo = newTaskBuilder().withKeepOriginal().withSkipDetection().build();
            Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(
                    new DataEditCenter(getSessionData()), taskInfo).build();

            final SettableFuture<BeautifierTaskInfo> f = SettableFuture.create();
            applyStyleAsync(request, new FileDownloadCallback<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo info) {
                    onApplyFinished(info);
                }

                @Override
                public void onFailure(Throwable ex) {
                }

                @Override
                public void onFinish() {
                    AccessoryPanel.super.getTaskFuture();
                    f.set(taskInfo);
                }
            });
            return f;
        }
        restoreViewEngineBuffer();
        return super.getTaskFuture();
    }

    /**
     * Renders the session without skipping detection and keeps the original image.
     */
    private void applyCurrentSku() {
        applyTaskInfo(newTaskBuilder().withKeepOriginal().build());
    }

    /** Renders the panel's edit (put into the session first, where the user moved it) with the task. */
    private void applyTaskInfo(BeautifierTaskInfo taskInfo) {
        updateCompareButton();
        applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), taskInfo).build());
    }

    /**
     * Releases the accessory view and detaches it from the drawing controllers, then ends the
     * stylist's accessory edit before the base class completes the apply.
     */
    @Override
    public void onApplyComplete() {
        ((AccessoryView) findView(R.id.accessoryView)).release();
        AccessoryDrawingCtrl.setAccessoryView((AccessoryView) null);
        getBottomBar().setEnabled(false);
        resetAccessoryDrawing();
        setAccessoryVisible(true);
        stylist.endAccessoryEdit();

        super.onApplyComplete();
    }

    abstract void applySku(String strID);

    /**
     * Selection from outside the list scrolls to the item and then applies it like a tap.
     */
    @Override
    public void onItemSelected(int position) {
        patternRecyclerView.smoothScrollToPosition(position);
        selectPattern(position);
    }

    /**
     * An empty id is looked up as "". When it is not found, a built-in sku with items falls back
     * to position 1; otherwise the method returns with the highlight cleared. For example, a
     * missing id in a built-in list of five items highlights position 1. A true selectItem applies
     * the item through selectPattern instead of only highlighting it.
     */
    private void selectAccessory(String resourceId, boolean selectItem) {
        int pos = patternAdapter.indexOf(TextUtils.isEmpty(resourceId) ? "" : resourceId);
        patternAdapter.clearSelection();
        if (pos == -1) {
            if (patternAdapter.getItemCount() > 0 && skuUnit.isBuiltin()) {
                pos = 1;
            } else {
                return;
            }
        }

        RecyclerViewUtils.scrollToItem(patternRecyclerView, pos);
        if (selectItem) {
            selectPattern(pos);
        } else {
            patternAdapter.setSelectedPosition(pos);
        }
    }

    /**
     * Highlights the color whose mask the stylist holds for this id, falling back to position 0
     * when there is no mask or the adapter cannot find it (indexOf -1 becomes 0).
     */
    private void syncColorSelection(String selectedName) {
        YMKPrimitiveData.Mask mask = stylist.getMask(selectedName);
        int pos = 0;
        if (mask != null) {
            pos = colorAdapter.indexOf(mask);
            if (pos == -1) {
                pos = 0;
            }
        }
        colorAdapter.setSelectedPosition(pos);
        colorRecyclerView.smoothScrollToPosition(pos);
    }

    /**
     * Unlike syncColorSelection, a mask not found in the adapter clears the highlight instead of
     * falling back to the first color.
     */
    private void selectColorForMask(YMKPrimitiveData.Mask mask) {
        int pos = colorAdapter.indexOf(mask);
        if (pos == -1) {
            colorAdapter.clearSelection();
        } else {
            colorAdapter.setSelectedPosition(pos);
        }
    }

    /**
     * Fails at once when the panel or activity is unavailable. Otherwise the session is rendered
     * with skipped detection, and keepOriginal is added only when applying was false before this
     * call. The flag is then set, and the future completes in onFinish with the task info built
     * here.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getSkuTaskFuture() {
        final SettableFuture<BeautifierTaskInfo> f = SettableFuture.create();

        if (!isActive()) {
            f.setException(new Throwable("activity or panel is not available."));
            return f;
        }

        updateCompareButton();

        BeautifierTaskInfo.Builder builder = newTaskBuilder().withSkipDetection();
        if (!applying) {
            builder.withKeepOriginal();
        }
        applying = true;
        final BeautifierTaskInfo taskInfo = builder.build();
        Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(
                new DataEditCenter(getSessionData()), taskInfo).build();
        applyStyleAsync(request, new FileDownloadCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo info) {
                onApplyFinished(info);
            }

            @Override
            public void onFinish() {
                f.set(taskInfo);
            }

            @Override
            public void onFailure(Throwable ex) {
            }
        });
        return f;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuPanelListener;
    }

    /**
     * Reloads the existing pattern adapter in place, because the second flag is true, before the
     * apply runs.
     */
    @Override
    protected void onBeforeApply() {
        buildPatternLoad(false, true).subscribe(CompletableSubscribers.empty());
    }

    /**
     * Starts the preview render without waiting for it; the returned future is already complete
     * with a plain face-indexed task.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getDefaultTaskFuture() {
        applyPreview(false);
        return Futures.immediateFuture(newTaskBuilder().build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getPreviewTaskFuture() {
        return getSkuTaskFuture();
    }

    /**
     * Without an edit state the sku metadata is applied through the subclass; a valid edit state
     * disables the bottom bar again after the first branch enabled it. Buttons are then prepared,
     * drawing stops, and the default preview is started.
     */
    private ListenableFuture<BeautifierTaskInfo> refreshFromState() {
        if (getEditState() != null) {
            getBottomBar().setEnabled(true);
        } else {
            applySkuMetadata(skuUnit.getSku());
        }
        if (getEditState() != null && getEditState().isValid()) {
            getBottomBar().setEnabled(false);
        }
        prepareButtons();
        stopAccessoryDrawing();
        return getDefaultTaskFuture();
    }

    private void stopAccessoryDrawing() {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
            AccessoryDrawingCtrl.getInstance(type).stop();
        }
    }

    abstract void prepareButtons();

    /**
     * After the sku task completes, the bottom bar is disabled and drawings are invalidated on the
     * completing thread, and the same task info is passed through.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> getCustomTaskFuture() {
        return Futures.transform(getSkuTaskFuture(), new Function<BeautifierTaskInfo, BeautifierTaskInfo>() {
            @Override
            public BeautifierTaskInfo apply(BeautifierTaskInfo taskInfo) {
                return onTaskFinished(taskInfo);
            }
        }, MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo onTaskFinished(BeautifierTaskInfo taskInfo) {
        getBottomBar().setEnabled(false);
        resetAccessoryDrawing();
        return taskInfo;
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.recordUserApply();
    }

    abstract void configureDownloadIntent(Intent intent);

    abstract void applySkuMetadata(SkuMetadata metadata);

    abstract void setAccessoryVisible(boolean visible);

    /**
     * Every task this panel builds carries the face index of the current image state.
     */
    private static BeautifierTaskInfo.Builder newTaskBuilder() {
        return BeautifierTaskInfo.newBuilder().
                withFaceCount(currentFaceIndex());
    }

    /**
     * Returns -1 when reading the current image state throws, after logging the error.
     */
    static int currentFaceIndex() {
        try {
            return EditorFacade.getCurrentImageState().faceIndex;
        } catch (Throwable e) {
            Log.e("AccessoryPanel", "faceIndex exception: " + e);
        }
        return -1;
    }

    @Override
    public boolean isPending() {
        // Pending means the panel is active and the top toolbar is not busy.
        return isActive() && !getToolBar().isBusy();
    }

    abstract Stylist.StylistCategory getStylistCategory();

    /** Whether the accessory's sku item names its pattern (see SkuTemplateUtils.isTemplateMode). */
    boolean getTemplateMode() {
        return SkuTemplateUtils.isTemplateMode(getBeautyMode());
    }

    /** The editor's top toolbar, the fragment in R.id.topToolBar. */
    private TopToolBar getToolBar() {
        return (TopToolBar) ViewHelper.checkNotNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.topToolBar);
    }

    /** The editor's bottom toolbar. */
    private View getBottomBar() {
        return ViewHelper.checkNotNull(getActivity()).findViewById(R.id.editViewBottomToolbar);
    }

    /**
     * Target of the first, detection-skipping render in applyPreview.
     */
    abstract DataEditCenter getPreviewEditCenter();

    /**
     * A null result means there is no saved edit, which changes how the panel resets, refreshes
     * and applies.
     */
    abstract DataEditCenter.AccessoryEditData getEditState();
}
