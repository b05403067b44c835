/*
 * Drives the eyelash panel by keeping two adapters, one for patterns and one for palettes, and
 * pointing the shared gridView at whichever one isPatternSelectionMode() picks. Loads run through
 * Guava futures: items are fetched, built into adapter items, attached to the grid, and then the
 * selection is synced from the host's current SKU state. Taps and SKU updates go through
 * selectPattern, selectPalette or selectPatternAt, which update the SKU manager and usually end in
 * the host's applySkuAndFinish before calling the OnFinishedCallback. Both adapter fields are
 * rebuilt on every load, so their listeners are bound again each time. Session switches apply the
 * session state through Rx, then either finish or reload depending on whether the SKU guid changed
 * in the meantime.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.view.ViewHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PatternDaos;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.MoreButtonHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PanelItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Collections;
import java.util.List;

import w.BarrierView;

/**
 * Connects the eyelash adapters to the host fragment. Selection state lives in the adapters, and
 * the applied look lives in the SKU manager and the host.
 */
class EyelashesController extends EyelashesSkuPanel {

    /**
     * Holder for the "more" button. It is shown after patterns load and hidden whenever a palette
     * adapter is built. It is assigned only at the end of the constructor, so load callbacks rely
     * on construction having finished.
     */
    private MoreButtonHolder modeHelper;
    /**
     * Wraps the adapters with edit and delete actions. When the selected item is deleted, it
     * reselects whatever the pattern adapter now reports as selected.
     */
    private final SkuUnit skuHelper;

    /**
     * Both adapters start as placeholders so the fields are never null before the first load.
     * initPaletteAdapter and initPatternAdapter replace them.
     */
    private EyelashesPaletteAdapter paletteAdapter;
    private EyelashesPatternAdapter patternAdapter;

    /**
     * DEFAULT is a no-op callback, used where nothing waits for completion, such as user taps and
     * item deletion.
     */
    interface DefaultCallback extends OnFinishedCallback {
        DefaultCallback DEFAULT = () -> {
        };
    }

    EyelashesController(@NonNull final EyelashesFragment eyelashFragment, @NonNull final View view) {
        super(eyelashFragment,  view, R.id.eyelashContainer, ItemSubType.EYELASHES, true);
        this.paletteAdapter = new EyelashesPaletteAdapter(eyelashFragment.getActivity(), Collections.emptyList());
        this.patternAdapter = new EyelashesPatternAdapter(eyelashFragment, gridView);
        // After a deletion of the selected item, the item now at the selected position is
        // re-applied without a UI update. If no position is selected, selectPattern returns at
        // once and calls the callback.
        this.skuHelper = new SkuUnit(this.getSkuManager().getSkuPanel()) {
            @Override
            protected void onItemDeleted(final boolean isSelectedItemDeleted, @NonNull String guid) {
                if (isSelectedItemDeleted) {
                    Log.debug("OnItemDeleted", "activatedPosition: " + patternAdapter.getSelectedPosition() + " totalSize: " + patternAdapter.getDataCount());
                    selectPattern(patternAdapter.getSelectedItem(), false, DefaultCallback.DEFAULT);
                }
            }
        };
        // Must run last in the constructor, because the load callbacks call
        // modeHelper.setMoreVisibility.
        this.initModeHelper();
    }

    /**
     * Re-syncs the grid highlight with the item the SKU manager currently holds, without applying
     * anything. isSwitchFeature is passed to showPattern as needUpdateUi.
     */
    void refreshSelection(final boolean isSwitchFeature) {
        if (isPatternSelectionMode()) {
            this.showPattern(this.getPatternOrNull().getData(), isSwitchFeature);
        } else {
            this.showPalette(this.getSelectedPalette().getData());
        }
    }

    /**
     * Entry point for reloading the active list. Pattern mode forwards all flags to loadPatterns.
     * Palette mode uses only onlyApply, needUpdatePanel and the callback.
     */
    void applyAndFinish(final boolean onlyApply, final boolean needUpdatePanel, final boolean isSwitchFeature, boolean ignoreSelection, @NonNull final DefaultCallback callback) {
        if (isPatternSelectionMode()) {
            this.loadPatterns(onlyApply, needUpdatePanel, isSwitchFeature, ignoreSelection, callback);
        } else {
            this.loadPaletteItems(onlyApply, needUpdatePanel, callback);
        }
    }

    /**
     * Builds a fresh pattern adapter, then loads patterns asynchronously. The direct executor runs
     * buildPatternFuture on the thread that completes the load. On success the items go into the
     * adapter and the grid, and the selection is synced or reset.
     */
    private void loadPatterns(final boolean onlyApply, final boolean needUpdatePanel, final boolean isSwitchFeature, final boolean ignoreSelection, final OnFinishedCallback callback) {
        this.initPatternAdapter(this.getHost());
        FutureHelper.addCallback(Futures.transformAsync(this.loadPatternsAsync(), this::buildPatternFuture, MoreExecutors.directExecutor()), new ClosingTask<List<EyelashesPatternAdapter.PatternItem>>(this.getHost().getPalettes()) {
            @Override
            public void onSuccess(List<EyelashesPatternAdapter.PatternItem> items) {
                patternAdapter.setItems(items);
                gridView.setAdapter(patternAdapter);

                if (needUpdatePanel) {
                    // isSwitchFeature fills updateAfterPattern's second parameter, which that
                    // method forwards to showPattern as needUpdateUi.
                    updateAfterPattern(onlyApply, isSwitchFeature, ignoreSelection, callback);
                } else {
                    // Without a panel update, the grid falls back to position 0 when the host has
                    // live looks and is left with no selection otherwise. The callback is called
                    // in both cases.
                    if (getHost().hasLiveLooks()) {
                        resetPattern();
                        callback.onFinished();
                    } else {
                        clearPatternSelection();
                        callback.onFinished();
                    }
                }
                modeHelper.setMoreVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the list synchronously and wraps it in an already-completed future so it fits
     * Futures.transformAsync.
     */
    private ListenableFuture<List<EyelashesPatternAdapter.PatternItem>> buildPatternFuture(List<SkuUnit2.Pattern2> patterns) throws Exception {
        return Futures.immediateFuture(patternAdapter.buildPatternList(patterns));
    }

    /**
     * Used by reloadSession. In both modes it loads the active list, attaches it, and ends with
     * selectPatternAt(0, false, callback), which selects the first item and resets the SKU pattern
     * without applying it.
     */
    private void loadPalettes(@NonNull final OnFinishedCallback callback) {
        if (isPatternSelectionMode()) {
            this.initPatternAdapter(this.getHost());
            FutureHelper.addCallback(Futures.transformAsync(this.loadPatternsAsync(), this::buildPaletteFuture, MoreExecutors.directExecutor()), new ClosingTask<List<EyelashesPatternAdapter.PatternItem>>(this.getHost().getPalettes()) {
                @Override
                public void onSuccess(List<EyelashesPatternAdapter.PatternItem> items) {
                    patternAdapter.setItems(items);
                    gridView.setAdapter(patternAdapter);
                    isPatternSelectionMode();
                    selectPatternAt(0, false, callback);
                    modeHelper.setMoreVisibility(View.VISIBLE);
                }
            });
        } else {
            // Palette branch. initPaletteAdapter hides the more button, so this branch does not
            // touch it.
            FutureHelper.addCallback(loadPalettesAsync(), new ClosingTask<List<SkuUnit2.Palette>>(this.getHost().getPalettes()) {
                @Override
                public void onSuccess(List<SkuUnit2.Palette> palettes) {
                    initPaletteAdapter(getHost().getActivity(), palettes);

                    gridView.setAdapter(paletteAdapter);

                    isPatternSelectionMode();

                    selectPatternAt(0, false, callback);
                }
            });
        }
    }

    private ListenableFuture<List<EyelashesPatternAdapter.PatternItem>> buildPaletteFuture(List<SkuUnit2.Pattern2> patterns) throws Exception {
        return Futures.immediateFuture(patternAdapter.buildPatternList(patterns));
    }

    /**
     * Palette counterpart of loadPatterns. It rebuilds the palette adapter from the loaded
     * palettes, then either refreshes from the SKU state or resets or clears the selection.
     */
    private void loadPaletteItems(final boolean onlyApply, final boolean needUpdatePanel, @NonNull final OnFinishedCallback callback) {
        FutureHelper.addCallback(loadPalettesAsync(), new ClosingTask<List<SkuUnit2.Palette>>(this.getHost().getPalettes()) {
            @Override
            public void onSuccess(List<SkuUnit2.Palette> palettes) {
                initPaletteAdapter(getHost().getActivity(), palettes);

                gridView.setAdapter(paletteAdapter);

                if (needUpdatePanel) {
                    refreshPalette(onlyApply, callback);
                } else {
                    if (getHost().hasLiveLooks()) {
                        resetPalette();
                        callback.onFinished();
                    } else {
                        clearPaletteSelection();
                        callback.onFinished();
                    }
                }
            }
        });
    }

    /**
     * Highlights the current pattern, then decides what to apply. If there is a selection, it
     * re-applies the selected item. If there is none and position 0 is selected, it selects the
     * first item again and applies unless ignoreSelection. Otherwise it only finishes. The second
     * branch is reached only when hasPatternSelection() is false.
     */
    private void updateAfterPattern(final boolean onlyApply, final boolean needUpdatePanel, final boolean ignoreSelection, @NonNull final OnFinishedCallback callback) {
        this.showPattern(this.getPatternOrNull().getData(), needUpdatePanel);

        if (onlyApply && hasPatternSelection()) {
            selectPattern(this.patternAdapter.getSelectedItem(), ignoreSelection, callback);
        } else if (onlyApply && isPatternEmpty()) {
            selectPatternAt(0, !ignoreSelection, callback);
        } else {
            callback.onFinished();
        }
    }

    /**
     * Highlights the current palette. With needUpdateUi and a selection, it re-applies that
     * palette. Without a selection, it selects position 0 and applies only when the host has no
     * live looks. Without needUpdateUi, it only finishes.
     */
    private void refreshPalette(final boolean needUpdateUi, @NonNull final OnFinishedCallback callback) {
        this.showPalette(this.getSelectedPalette().getData());

        if (needUpdateUi && hasPaletteSelection()) {
            selectPalette(this.paletteAdapter.getSelectedItem(), callback);
        } else if (needUpdateUi && !hasPaletteSelection()) {
            selectPatternAt(0, !getHost().hasLiveLooks(), callback);
        } else {
            callback.onFinished();
        }
    }

    /**
     * Creates the more button for the eye-lash mode and routes its clicks to onModeClicked.
     */
    private void initModeHelper() {
        this.modeHelper = new MoreButtonHolder(ViewHelper.wrap(this.getHost().getView()), BeautyMode.EYE_LASHES);
        this.modeHelper.setClickListener(this::onModeClicked);
    }

    /**
     * Leaves delete mode before the panel is hidden, so the grid does not stay in edit state. It
     * then opens the download page for the eye-lash category with the localized title.
     */
    private void onModeClicked(final View v) {
        this.patternAdapter.leaveDeleteMode();
        this.getHost().hidePanel();
        this.getHost().setVisible(true);
        this.skuHelper.openDownloadPage(CategoryType.EYE_LASHES, this.getHost().getString(R.string.beautifier_eye_lashes));
    }

    /**
     * Each load gets a new adapter, so items and listeners from an earlier load are dropped.
     * bindEditActions returns the adapter to keep, so it is reassigned before listeners are bound
     * on that returned instance.
     */
    private void initPatternAdapter(final Fragment fragment) {
        this.patternAdapter = new EyelashesPatternAdapter(fragment, gridView);
        this.patternAdapter = this.skuHelper.bindEditActions(this.patternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isHandled() {
                // Edit touches are treated as handled according to the host's brand UI flag.
                return getHost().getBrandUI();
            }

            @Override
            public void setTouchListener(BarrierView.OnBarrierTouchListener listener) {
                // The barrier touch listener is installed on the host's grid so touches outside
                // the edited item reach skuHelper.
                getHost().setGrid(gridView, listener);
            }

            @Override
            public void onRelease() {
                getHost().hidePanel();
            }
        });
        this.bindPatternListeners();
    }

    /**
     * Same rebuild-then-wrap order as initPatternAdapter. The more button is hidden because
     * palette mode does not offer the download entry.
     */
    private void initPaletteAdapter(@NonNull Activity activity, List<SkuUnit2.Palette> palettes) {
        this.paletteAdapter = new EyelashesPaletteAdapter(activity, palettes);
        this.paletteAdapter = this.skuHelper.bindItemOfType(this.paletteAdapter, ItemSubType.EYELASHES);
        this.modeHelper.setMoreVisibility(View.GONE);
        this.bindPaletteListeners();
    }

    /**
     * Two listeners are set. Any trigger goes to onPatternSelected. The NONE view type, the "no
     * eyelashes" item, also goes to onPatternTapped, which clears the pattern.
     */
    private void bindPatternListeners() {
        this.patternAdapter.setTriggerListener(this::onPatternSelected);
        this.patternAdapter.registerTrigger(EyelashesPatternAdapter.ViewType.NONE.ordinal(), this::onPatternTapped);
    }

    /**
     * Ignores taps on the already-selected position so the same look is not re-applied. The host
     * is made inactive before the new pattern is applied. It returns true so the event counts as
     * consumed.
     */
    private boolean onPatternSelected(@NonNull RecyclerAdapter.TriggerEvent e) {
        if (this.patternAdapter.getSelectedPosition() != e.getPosition()) {
            EyelashesFragment.trackUserAction();

            this.patternAdapter.selectPosition(e.getPosition());
            this.getHost().setActive(false);
            this.selectPattern(this.patternAdapter.getSelectedItem(), false, DefaultCallback.DEFAULT);
        }
        return true;
    }

    /**
     * Tapping the NONE item resets the SKU pattern through selectPatternAt with updateUi true, so
     * the cleared look is applied.
     */
    private boolean onPatternTapped(@NonNull RecyclerAdapter.TriggerEvent e) {
        if (this.patternAdapter.getSelectedPosition() != e.getPosition()) {
            EyelashesFragment.trackUserAction();
            this.selectPatternAt(e.getPosition(), true, DefaultCallback.DEFAULT);
        }
        return true;
    }

    /**
     * In palette mode, NONE items clear the look and PATTERN items apply the tapped palette.
     */
    private void bindPaletteListeners() {
        this.paletteAdapter.registerTrigger(EyelashesPaletteAdapter.ViewType.NONE.ordinal(), this::onPaletteTapped);
        this.paletteAdapter.registerTrigger(EyelashesPaletteAdapter.ViewType.PATTERN.ordinal(), this::onPatternPaletteTapped);
    }

    /**
     * The same clear-and-apply path as onPatternTapped, guarded against re-tapping the selected
     * position.
     */
    private boolean onPaletteTapped(@NonNull final RecyclerAdapter.TriggerEvent e) {
        if (this.paletteAdapter.getSelectedPosition() != e.getPosition()) {
            EyelashesFragment.trackUserAction();
            this.selectPatternAt(e.getPosition(), true, DefaultCallback.DEFAULT);
        }
        return true;
    }

    /**
     * Selects the tapped palette, makes the host inactive, then applies the palette's first
     * pattern through selectPalette.
     */
    private boolean onPatternPaletteTapped(@NonNull final RecyclerAdapter.TriggerEvent e) {
        if (this.paletteAdapter.getSelectedPosition() != e.getPosition()) {
            EyelashesFragment.trackUserAction();

            this.paletteAdapter.selectPosition(e.getPosition());
            this.getHost().setActive(false);
            this.selectPalette(this.paletteAdapter.getSelectedItem(), DefaultCallback.DEFAULT);
        }
        return true;
    }

    /**
     * Applies a pattern item, returning early when nothing is selected or when the item's id
     * equals the host's current pattern guid. A non-custom palette is reset to the default SKU
     * first. The selection is recorded before the apply is scheduled.
     */
    private void selectPattern(final BasePatternAdapter.PatternItem item, final boolean updateUi, @NonNull final OnFinishedCallback callback) {
        if (patternAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            callback.onFinished();
            return;
        }

        if (!getHost().getCurrentPalette().isCustom()) {
            getHost().resetDefaultSku();
        }

        if (item.getData().getId().equals(getHost().getCurrentPatternGuid())) {
            callback.onFinished();
            return;
        }

        final SkuUnit2.Pattern2 pattern = item.getData();

        updateSelection(pattern);

        // When the host does not need to show non-deleted SKUs, the apply waits for the host's
        // selection callback. Both confirm and cancel apply the same pattern, so the callback is
        // still reached.
        if (!getHost().isNeedShowNonDeletedSku()) {
            this.getHost().setSelectionCallback(new SkuUnit2.SelectionCallback() {
                @Override
                public void onSelected() {
                    applyPattern(pattern, updateUi, callback);
                }

                @Override
                public void onCanceled() {
                    applyPattern(pattern, updateUi, callback);
                }
            });
        } else {
            // If clearCache() returns true, the apply runs later through the host's runDeferred.
            // Otherwise it runs immediately.
            if (getHost().clearCache()) {
                this.getHost().runDeferred(() -> selectPatternDelayed(pattern, updateUi, callback));
            } else {
                applyPattern(pattern, updateUi, callback);
            }
        }
    }

    /**
     * Forwards to applyPattern. It serves as the deferred target of runDeferred.
     */
    private void selectPatternDelayed(final SkuUnit2.Pattern2 pattern, final boolean updateUi, @NonNull final OnFinishedCallback callback) {
        applyPattern(pattern, updateUi, callback);
    }

    /**
     * Resets the host selection only when clearSkuWhiteList() returns false. It then hands the
     * pattern to the host and keeps a custom palette, or else uses the selected palette. Finally
     * it attaches the SKU manager and applies with the callback.
     */
    private void applyPattern(final SkuUnit2.Pattern2 pattern, final boolean updateUi, @NonNull final OnFinishedCallback callback) {
        if (!getHost().clearSkuWhiteList()) {
            getHost().resetSelection();
        }

        getHost().selectPattern(pattern);

        updateSelection(getHost().getCurrentPalette().isCustom() ? getHost().getCurrentPalette() : getSelectedPalette());

        getHost().attachSkuManager(getSkuManager(), updateUi);

        getHost().applySkuAndFinish(getSkuManager(), true, true, callback);
    }

    /**
     * Applies a palette by way of its first stored pattern. It finishes early when nothing is
     * selected, when the palette has no patterns (hasPatterns logs an error), or when that first
     * pattern is already the current one.
     */
    private void selectPalette(final PanelItemAdapter.PanelItem item, @NonNull final OnFinishedCallback callback) {
        if (this.paletteAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            callback.onFinished();
            return;
        }

        this.getHost().resetDefaultSku();

        final SkuUnit2.Palette p = item.getSkuItem();

        if (!hasPatterns(p.getData())) {
            callback.onFinished();
            return;
        }

        // The pattern guids for the palette are read with no source-type filter, and only the
        // first is compared. For example, ["a","b"] compares "a" with the current pattern guid.
        final SQLiteDatabase db = DatabaseAccessor.getReadableDatabase3();
        final String paletteId = p.getData().getGuid();
        String patternGuid = null;
        final List<String> list = PatternDaos.getPatternGuids(db, paletteId, (YMKPrimitiveData.SourceType) null);

        if (!CollectionUtils.isEmpty(list)) {
            patternGuid = list.get(0);
        }

        if (patternGuid != null && patternGuid.equals(getHost().getCurrentPatternGuid())) {
            callback.onFinished();
            return;
        }

        updateSelection(p);

        // The palette is recorded first and then the selected pattern, so the pattern update sees
        // the new palette.
        updateSelection(getSelectedPattern());

        getHost().attachSkuManager(getSkuManager(), false);

        getHost().applySkuAndFinish(getSkuManager(), true, true, callback);
    }

    /**
     * Highlights the given pattern in the grid. NONE resets to position 0. A placeholder guid is
     * replaced by the host's current pattern guid. A guid unknown to PanelDataCenter clears the
     * selection and skips the panel refresh.
     */
    private void showPattern(final YMKPrimitiveData.PatternData pattern, final boolean needUpdateUi) {
        Log.debug("EyelashesController", "pattern is: " + pattern);

        if (pattern == YMKPrimitiveData.PatternData.NONE) {
            this.resetPattern();
            return;
        }

        String guid = pattern.getGuid();

        if (guid.equals(YMKPrimitiveData.PatternData.PLACEHOLDER.getGuid())) {
            guid = getHost().getCurrentPatternGuid();
        }

        if (!PanelDataCenter.hasPattern(guid)) {
            clearPatternSelection();
            return;
        }

        final int position = this.patternAdapter.indexOf(guid);

        // If the guid is not in the grid, needUpdateUi is false, and pattern mode is active, an
        // empty adapter returns without refreshing. Otherwise the selection is cleared, and
        // NO_POSITION is still passed to selectPosition below.
        if (position == RecyclerAdapter.NO_POSITION && !needUpdateUi && this.isPatternSelectionMode()) {
            if (patternAdapter.getDataCount() == 0) {
                return;
            }
            clearPatternSelection();
        }

        this.patternAdapter.selectPosition(position);

        // Scrolls only for a real position, since NO_POSITION has no row to scroll to.
        if (position != RecyclerAdapter.NO_POSITION) {
            RecyclerViewUtils.scrollToItem(gridView, position);
        }

        this.getHost().refreshPanel();
    }

    /**
     * Highlights the given palette. NONE resets to position 0. A palette without patterns returns
     * without refreshing the panel.
     */
    private void showPalette(final YMKPrimitiveData.PaletteData palette) {
        if (palette == YMKPrimitiveData.PaletteData.NONE) {
            this.resetPalette();
            return;
        }

        if (!hasPatterns(palette)) {
            return;
        }

        final SQLiteDatabase db = DatabaseAccessor.getReadableDatabase3();
        final String guid = palette.getGuid();
        final List<String> list = PatternDaos.getPatternGuids(db, guid, (YMKPrimitiveData.SourceType) null);

        // The first pattern guid is only logged here. The highlight below is chosen by the palette
        // guid.
        final String patternGuid = CollectionUtils.isEmpty(list) ? null : list.get(0);

        Log.debug("EyelashesController", "patternGUID: " + patternGuid);

        final String paletteGuid = palette.getGuid();
        final int position = this.paletteAdapter.indexOf(paletteGuid);

        this.paletteAdapter.selectPosition(position);

        if (position != RecyclerAdapter.NO_POSITION) {
            RecyclerViewUtils.scrollToItem(gridView, position);
        }

        this.getHost().refreshPanel();
    }

    /**
     * Selects a position in whichever adapter is active and clears the SKU pattern. Position 0 is
     * the first item, which the reset helpers treat as the empty entry. When the host defers, the
     * selection and finishSelection wait for its callback, but the scroll below runs at once.
     */
    void selectPatternAt(final int position, final boolean updateUi, @NonNull final OnFinishedCallback callback) {
        if (this.isPatternSelectionMode()) {
            if (!this.getHost().isNeedShowNonDeletedSku()) {
                this.getHost().setSelectionCallback(new SkuUnit2.SelectionCallback() {
                    @Override
                    public void onSelected() {
                        patternAdapter.selectPosition(position);
                        finishSelection(updateUi, callback);
                    }

                    @Override
                    public void onCanceled() {
                        patternAdapter.selectPosition(position);
                        finishSelection(updateUi, callback);
                    }
                });
            } else {
                this.patternAdapter.selectPosition(position);
                finishSelection(updateUi, callback);
            }
        } else {
            this.paletteAdapter.selectPosition(position);
            finishSelection(updateUi, callback);
        }

        RecyclerViewUtils.scrollToItem(gridView, position);
    }

    /**
     * Clears the pattern whitelist and SKU selection, sets the pattern to NONE, and switches the
     * host to the normal brand. The look is applied only when updateUi is true. Otherwise the
     * callback is called directly.
     */
    private void finishSelection(final boolean updateUi, @NonNull final OnFinishedCallback callback) {
        getHost().clearPatternWhiteList();
        getHost().resetSkuSelection();
        getSkuManager().setPattern(SkuUnit2.Pattern2.NONE);
        getHost().selectNormalBrand();
        if (updateUi) {
            getHost().applySkuAndFinish(getSkuManager(), true, true, callback);
        } else {
            callback.onFinished();
        }
    }

    /**
     * Reports whether the active adapter has a selection.
     */
    final boolean hasSelectedItem() {
        if (this.isPatternSelectionMode()) {
            return this.hasPatternSelection();
        }
        return this.hasPaletteSelection();
    }

    private boolean hasPatternSelection() {
        return this.patternAdapter.hasSelection();
    }

    private boolean hasPaletteSelection() {
        return this.paletteAdapter.hasSelection();
    }

    /**
     * Clears the highlight only in the active adapter. The other adapter keeps its selection.
     */
    final void clearSelection() {
        if (this.isPatternSelectionMode()) {
            this.clearPatternSelection();
        } else {
            this.clearPaletteSelection();
        }
    }

    private void clearPatternSelection() {
        this.patternAdapter.clearSelection();
    }

    private void clearPaletteSelection() {
        paletteAdapter.clearSelection();
    }

    /**
     * Returns the pattern at index 1 when the grid holds at least two items, and NONE otherwise.
     * For example, a count of 3 gives item 1, and a count of 1 gives NONE.
     */
    final SkuUnit2.Pattern2 getSecondaryPattern() {
        return this.patternAdapter.getDataCount() > 1 ? this.patternAdapter.getItem(1).getPattern() : SkuUnit2.Pattern2.NONE;
    }

    /**
     * Returns NONE when the pattern grid has no selection.
     */
    final SkuUnit2.Pattern2 getCurrentPattern() {
        SkuUnit2.Pattern2 pattern;
        if (this.hasPatternSelection()) {
            pattern = this.patternAdapter.getSelectedItem().getPattern();
        } else {
            pattern = SkuUnit2.Pattern2.NONE;
        }
        return pattern;
    }

    /**
     * True when the first palette item, position 0, is selected.
     */
    @Override
    protected boolean isEnabled() {
        return this.paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * True when the first pattern item, position 0, is selected.
     */
    private boolean isPatternEmpty() {
        return this.patternAdapter.getSelectedPosition() == 0;
    }

    /**
     * Checks the position-0 state in whichever adapter is active.
     */
    final boolean isEmptyState() {
        return this.isPatternSelectionMode() ? isPatternEmpty() : isEnabled();
    }

    /**
     * Picks index 1, or index 0 when the grid holds a single item. It then records that item's
     * pattern in the SKU selection without applying it.
     */
    final void selectOtherPattern() {
        final int position = this.patternAdapter.getDataCount() == 1 ? 0 : 1;
        this.patternAdapter.selectPosition(position);
        this.updateSelection(this.patternAdapter.getSelectedItem().getPattern());
    }

    /**
     * Highlights the first palette item only. Nothing is applied.
     */
    final void resetPalette() {
        this.paletteAdapter.selectPosition(0);
    }

    /**
     * Highlights the first pattern item only. Nothing is applied.
     */
    final void resetPattern() {
        patternAdapter.selectPosition(0);
    }

    /**
     * Reads the palette's pattern guids from the database with no source-type filter. An empty
     * result is logged with a new Throwable so the log carries a stack trace.
     */
    private static boolean hasPatterns(final YMKPrimitiveData.PaletteData palette) {
        final SQLiteDatabase d = DatabaseAccessor.getReadableDatabase3();
        final String guid = palette.getGuid();
        final List<String> list = PatternDaos.getPatternGuids(d, guid, (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtils.isEmpty(list)) {
            return true;
        }
        Log.error("EyelashesController", "palette has no any pattern", new Throwable());
        return false;
    }


    /**
     * Reacts to an SKU change. The host is made inactive only when applying. The custom brand is
     * selected, and the SelectionCallback is adapted into a DefaultCallback that calls onSelected
     * when the reload finishes.
     */
    @Override
    protected void onSkuUpdated(boolean doApply, @NonNull SkuUnit2.SelectionCallback callback) {
        if (doApply) {
            this.getHost().setActive(false);
        }
        this.getHost().selectCustomBrand();
        DefaultCallback closeCallback = callback::onSelected;
        // A pending selection in pattern mode records the palette (the selected one unless the
        // current palette is custom) and forces a panel update. Otherwise the panel is updated
        // only when doApply is set.
        if (this.getHost().hasPendingSelection() && this.isPatternSelectionMode()) {
            SkuUnit2.Palette palette = this.getHost().getCurrentPalette();
            updateSelection(!palette.isCustom() ? this.getSelectedPalette() : palette);
            applyAndFinish(doApply, true, false, true, closeCallback);
        } else {
            applyAndFinish(doApply, doApply, false, true, closeCallback);
        }
    }

    /**
     * Captures the SKU guid before the session is applied so the completion can tell whether the
     * SKU changed meanwhile. The subscription is owned by the host's disposables, and errors go to
     * RxSchedulers.ERROR_CONSUMER.
     */
    final void switchSession(@NonNull SessionState sessionState, @NonNull DefaultCallback callback) {
        String sessionId = this.getSkuManager().getSku().getGuid();
        // once the state is applied, continue only if the session is still the same
        this.getHost().addDisposable(this.getSkuManager().applySession(sessionState).subscribe(() -> applyIfCurrent(sessionId, sessionState, callback), RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * If the guid is unchanged, the current lists stay in place. If it changed, the lists are
     * reloaded.
     */
    private void applyIfCurrent(String sessionId, @NonNull SessionState sessionState, @NonNull DefaultCallback callback) throws Exception {
        if (this.getSkuManager().getSku().getGuid().equals(sessionId)) {
            this.finishIfActive(sessionState, callback);
        } else {
            this.reloadSession(sessionState, callback);
        }
    }

    /**
     * Without a session filter, it selects the first item without applying. With a filter, it
     * re-highlights the current SKU item and finishes.
     */
    private void finishIfActive(@NonNull final SessionState sessionState, @NonNull final OnFinishedCallback callback) {
        if (!this.hasSessionFilter(sessionState)) {
            this.isPatternSelectionMode();
            this.selectPatternAt(0, false, callback);
        } else {
            this.refreshSelection(true);
            callback.onFinished();
        }
    }

    /**
     * Without a session filter, it reloads through loadPalettes. With a filter, it runs a full
     * pattern or palette reload that updates the panel without applying.
     */
    private void reloadSession(@NonNull SessionState sessionState, @NonNull DefaultCallback callback) {
        if (!this.hasSessionFilter(sessionState)) {
            this.loadPalettes(callback);
        } else {
            this.applyAndFinish(false, true, true, false, callback);
        }
    }
}
