/*
 * Runs the eyeliner editing panel. It loads the current SKU's palettes and patterns on background
 * tasks and shows them in two grids, which a color tab and a pattern tab switch between. It turns
 * grid taps, seek-bar moves and color-picker edits into Stylist requests that render the preview
 * and store the eyeliner slot in the session. Template application and image-state changes mostly
 * enter through loadPalettes, which rebuilds the palette grid, selects the controller's palette
 * and chains into loadSeries to rebuild the pattern grid; small task objects passed along decide
 * which pattern is picked and how intensity is set. The controller, both adapters and the seek bar
 * are shared by all of these paths, so onActivityCreated must build them before any template is
 * applied.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeliner;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.view.ViewHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicatorConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.MoreButtonHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Panel for BeautyMode.EYE_LINES built on EditingSessionPanel; most work runs as callbacks on
 * futures or Rx chains, so the fields below are read after asynchronous steps complete.
 */
public class EyelinerPanel extends EditingSessionPanel {

    /**
     * Package-private so that EyelinerSkuCallback can return it as the primary SKU unit; it is
     * created in setupSkuController during onActivityCreated.
     */
    SkuUnit2 skuController;
    /**
     * Set when the more button opens the download page, so that onResume rebuilds the pattern grid
     * once on return; it is cleared when consumed and when a template is applied.
     */
    private boolean pendingPatternMenu;
    /**
     * Picks the controller's current pattern when loadSeries needs one; emptyTask leaves intensity
     * untouched.
     */
    private final CurrentSeriesTask currentSeriesTask = new CurrentSeriesTask();
    private final EmptyCallable emptyTask = new EmptyCallable();

    private final SkuPanel.SkuEventListener skuPanelListener = new EyelinerSkuCallback(this);
    private SkuUnit skuAdapterHelper;
    /**
     * Used after a palette change: keeps the pattern named by keptPatternGuid if the rebuilt grid
     * still lists it, otherwise asks the controller for one.
     */
    private final CurrentSeriesTask patternTask = new PatternFetchTask();
    /**
     * Pattern GUID selected before the palette change rebuilt the pattern adapter; null when no
     * pattern was selected.
     */
    private String keptPatternGuid;

    /**
     * Intensity steps run after a pattern is chosen in loadSeries: reapply the seek-bar value,
     * reset it (50 for builtin SKUs), or copy it from the session.
     */
    private final EmptyCallable intensityRefreshTask = new IntensityRefreshTask();
    private final EmptyCallable intensityResetTask = new IntensityResetTask();
    private final EmptyCallable applyPreviewTask = new ApplyPreviewTask();

    private EyelinerPaletteAdapter paletteAdapter;
    private EyelinerPatternAdapter patternAdapter;
    private ColorPickerUnit colorPickerUnit;

    private RecyclerView colorGridView;
    private RecyclerView patternGridView;

    private MoreButtonHolder beautyModeUnit;

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @NonNull
    @Override
    protected io.reactivex.Completable applyTemplate(@NonNull MakeupSetting setting) {
        // The template path rebuilds the pattern grid itself, so a pending rebuild from the
        // download page is dropped here to keep onResume from doing it again.
        pendingPatternMenu = false;
        // applySkuUnit emits a Boolean that becomes isNeedApply in onPickItem.
        return applySkuUnit(skuController).flatMapCompletable(this::onPickItem);
    }

    /**
     * When isNeedApply is false, ApplyPreviewTask copies intensity from the session and loadSeries
     * renders nothing; when true, IntensityRefreshTask passes the seek-bar value through the SKU
     * filter and loadSeries renders a preview unless the default palette is selected.
     */
    private CompletableSource onPickItem(final Boolean isNeedApply) throws Exception {
        Log.d("EyelinerPanel", "onPickItem isNeedApply: " + isNeedApply);
        colorPickerUnit.setSkuId(skuController.getSku().getGuid());
        // The more button holder is recreated on each template apply, before the grids are bound,
        // because bindPatternGrid sets its visibility.
        setupBeautyModeUnit();

        setupColorGrid();

        setupPatternGrid();

        loadPalettes(isNeedApply, currentSeriesTask,
                     !isNeedApply ? applyPreviewTask : intensityRefreshTask,
                new PostApplyCallback() {
                    @Override
                    public void onFinished() {
                        showPrimaryPanel(skuController);

                        // Position 0 is the default palette; with it selected, the seek bar panel
                        // is hidden again after showPrimaryPanel.
                        if (isDefaultPalette()) {
                            hideSeekBarPanel();
                        }
                    }
                });

        return io.reactivex.Completable.complete();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("EyelinerPanel", "onResume: " + pendingPatternMenu);
        if (pendingPatternMenu) {
            pendingPatternMenu = false;
            Log.d("EyelinerPanel", "setPatternMenu");
            // reApply is false, so the rebuilt grid only highlights the controller's pattern and
            // no preview is rendered.
            loadSeries(false, currentSeriesTask, emptyTask,
                    PaletteMenuCallback.EMPTY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle data) {
        return inflater.inflate(R.layout.panel_eyeliner, group, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first: it creates seekBarUnit, which setupColorPicker hands to the
        // color picker.
        initViews();
        setupColorPicker();
    }

    @Override
    public void onImageStateChanged(@NonNull ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState state = event.getState();
        // Events without a change are ignored, so applySession is not run again.
        if (!event.isChanged()) return;
        // The SKU GUID is captured before applySession so that refreshAfterStateChange can tell
        // whether the session switched SKUs.
        final String skuId = skuController.getSku().getGuid();
        // The error consumer is empty, so a failed applySession leaves the panel unchanged and
        // never calls refreshAfterStateChange.
        addDisposable(skuController.applySession(state).subscribe(
                () -> refreshAfterStateChange(skuId, state),
                io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Without an eyeliner slot the palettes are reset to position 0, and refetched first if the
     * SKU changed. With a slot the seek bar takes its intensity; for the same SKU the palette and
     * pattern are only reselected and pushed to Stylist, while a new SKU goes through the full
     * loadPalettes path.
     */
    private void refreshAfterStateChange(@NonNull final String id,
                                         @NonNull final SessionState state) throws Exception {
        boolean isSkuNotChanged = skuController.getSku().getGuid().equals(id);

        if (!hasEditState(state)) {
            reloadPalettes(!isSkuNotChanged);
        } else {
            setIntensityFromDataEdit(state.getDataEditCenter());
            SkuUnit2.Pattern2 currentPattern = skuController.getPattern();
            SkuUnit2.Palette currentPalette = skuController.getPalette();

            if (isSkuNotChanged) {
                selectPaletteItem(currentPalette);
                highlightPattern((YMKPrimitiveData.PatternData) currentPattern.getData());
                syncStateAfterRefresh();
            } else {
                // ApplyPreviewTask copies intensity from the session again, after the new pattern
                // grid is bound.
                loadPalettes(false, currentSeriesTask, applyPreviewTask,
                        new PostApplyCallback() {
                            @Override
                            public void onFinished() {
                                syncStateAfterRefresh();
                            }
                        });
            }
        }
    }

    /**
     * Pushes the controller's palette, pattern and the seek-bar value into the Stylist singleton
     * without sending a render request, then shows the primary panel.
     */
    private void syncStateAfterRefresh() {
        applyToStylist(skuController.getPalette(), skuController.getPattern(),
                seekBarUnit.getProgress());
        showPrimaryPanel(skuController);
    }

    @Override
    public void onButtonAreaVisibilityChanged(@NonNull SkuUnit2 unit, int visibility) {
        super.onButtonAreaVisibilityChanged(unit, visibility);
        // The manual button is hidden exactly while the button
        // area is visible. INVISIBLE or GONE shows it.
        int manualBtnVisibility = (visibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
        ViewGroupHelper.find(getView(), R.id.editingManualButton).setVisibility(manualBtnVisibility);
    }

    /**
     * Both the DataEditCenter and its eyeliner slot must be present for the state to count as an
     * edit.
     */
    private static boolean hasEditState(@NonNull SessionState state) {
        return state.getDataEditCenter() != null && state.getDataEditCenter().getEyeLiner() != null;
    }

    /**
     * Position 0 changes behavior in several places: patterns come from the palette adapter, a
     * pattern tap moves the palette to 1, no default pattern is picked, and the session slot is
     * built by hand.
     */
    private boolean isDefaultPalette() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * On an SKU change the palette list is fetched again and shown before position 0 is selected;
     * otherwise the existing adapter is reused.
     */
    private void reloadPalettes(final boolean isSkuChanged) {
        if (isSkuChanged) {
            FutureHelper.addCallback(fetchPalettesAsync(),
                    new BaseApplyCallback<List<SkuUnit2.Palette>>(getBusySession()) {
                        @Override
                        public void onSuccess(List<SkuUnit2.Palette> palettes) {
                            applyPalettes(palettes);
                        }

                        void applyPalettes(List<SkuUnit2.Palette> palettes) {
                            showPalettes(palettes);
                            // animate is false, so onApplyDone stores the selection without a
                            // render request.
                            selectPaletteAt(0, false);
                        }
                    });
        } else {
            selectPaletteAt(0, false);
        }
    }

    private void initViews() {
        // Order matters: the controller builder takes seekBarUnit, and the SkuUnit wraps the
        // controller's SKU panel, so each step needs the one before it.
        setupSeekBar();
        setupSkuController();
        setupSkuAdapter();

        setupCategoryFlipper();
    }

    private SeekBarUnit seekBarUnit;

    private void setupSeekBar() {
        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int percent, boolean fromUser, boolean callOnChangedFinally) {
                // Programmatic updates such as setSeekBarValue are ignored here, so only user
                // drags log an event and render.
                if (!fromUser) return;
                logApplyEvent();
                // The flag lands in updatePreview's showBeforePreview: while callOnChangedFinally
                // is false the request keeps the original and sharpens, and when it is true a
                // plain skipDetection request is sent; the busy dialog flag is false either way.
                boolean saveState = !callOnChangedFinally;
                updatePreview(false, saveState);
            }
        };

        // Attaches a busy indicator with the processing text to seek-bar work.
        seekBarUnit.addFlag(BusyIndicatorConfig.builder(this)
                .setTextResId(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        // 50 is the starting intensity, the same value used when the session has no eyeliner slot
        // and for builtin SKUs in IntensityResetTask.
        setSeekBarValue(50);
    }

    private ViewFlipper categoryFlipper;

    private void setupCategoryFlipper() {
        // Flipper children must follow the tab list order, color then pattern, because each tab
        // passes its position straight to setDisplayedChild.
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());

        final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int position, boolean isFirst) {
                categoryFlipper.setDisplayedChild(position);
                // The color grid is found only in onPickItem, after this setup, so it can still be
                // null when a tab is selected.
                if (colorGridView != null) {
                    RecyclerViewUtils.scrollToItem(colorGridView, paletteAdapter.getSelectedPosition());
                }
            }
        };
        final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int position, boolean isFirst) {
                categoryFlipper.setDisplayedChild(position);
                // patternAdapter exists only after the first fetchPatternsAsync completes.
                if (patternGridView != null && patternAdapter != null) {
                    RecyclerViewUtils.scrollToItem(patternGridView, patternAdapter.getSelectedPosition());
                    scrollPatternGrid(patternAdapter.getSelectedPosition());
                }
            }
        };

        findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        FeatureTabUnit unit = new FeatureTabUnit(getView()) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(colorTab, patternTab);
            }
        };
        unit.bindTabClicks();
        // The color tab is selected first.
        unit.selectTab(colorTab);
    }

    /**
     * Only indexes 1 to 3 trigger the posted smooth scroll to position 0; for example index 2
     * scrolls to the top after the current layout pass, while -1, 0 or 4 and above do nothing
     * here.
     */
    private void scrollPatternGrid(final int selectedIndex) {
        final RecyclerView p = patternGridView;
        if (p == null || selectedIndex <= 0 || selectedIndex >= 4) return;
        p.post(new Runnable() {
            @Override
            public void run() {
                patternGridView.smoothScrollToPosition(0);
            }
        });
    }

    private void setupSkuController() {
        // A series change shows the primary panel, reloads palettes and patterns with intensity
        // reset, and points the color picker at the new SKU; the seek bar is registered as slot 0.
        skuController = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 controller, SkuMetadata sku, boolean isPrimary) {
                        showPrimaryPanel(controller);
                        refreshIntensityPreview();
                        colorPickerUnit.setSkuId(sku.getGuid());
                    }
                })
                .setSeekBarUnit(0, seekBarUnit)
                .applyDefaults()
                .build();
    }

    private void setupSkuAdapter() {
        // When the selected item is deleted, the pattern adapter's current selection is applied
        // again so the preview follows the remaining item.
        skuAdapterHelper = new SkuUnit(skuController.getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean isSelected, String sku) {
                if (isSelected) {
                    applyPatternItem((BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem());
                }
            }
        };
    }

    /**
     * reApply is true, so after the pattern grid is rebuilt a preview renders unless the default
     * palette is selected; IntensityResetTask sets 50 for builtin SKUs.
     */
    private void refreshIntensityPreview() {
        loadPalettes(true, currentSeriesTask,
                intensityResetTask,
                PostApplyCallback.EMPTY);
    }

    private void setupColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        // With no item animator, selection changes and the color picker's notifyItemChanged redraw
        // without change animations.
        colorGridView.setItemAnimator(null);
    }

    /**
     * A new adapter is made for every palette list, so its triggers are registered again before
     * bindItem wraps it for the grid.
     */
    private void showPalettes(final List<SkuUnit2.Palette> palettes) {
        paletteAdapter = new EyelinerPaletteAdapter(getActivity(), palettes);
        bindPaletteClicks();
        colorGridView.setAdapter(skuAdapterHelper.bindItem(paletteAdapter));
    }

    /**
     * The NONE view type goes through selectPaletteAt, which also rebuilds the pattern grid; COLOR
     * rows go through applyPaletteItem.
     */
    private void bindPaletteClicks() {
        paletteAdapter.registerTrigger(
                EyelinerPaletteAdapter.ViewType.NONE.ordinal(),
                new ItemTrigger.TriggerListener() {
                    @Override
                    public boolean onTrigger(ItemTrigger.TriggerEvent e) {
                        // Tapping the already selected row does nothing, so no event is logged and
                        // nothing renders.
                        if (paletteAdapter.getSelectedPosition() != e.getPosition()) {
                            logApplyEvent();
                            selectPaletteAt(e.getPosition(), true);
                        }
                        return true;
                    }
                });

        paletteAdapter.registerTrigger(
                EyelinerPaletteAdapter.ViewType.COLOR.ordinal(),
                new ItemTrigger.TriggerListener() {
                    @Override
                    public boolean onTrigger(ItemTrigger.TriggerEvent e) {
                        if (paletteAdapter.getSelectedPosition() != e.getPosition()) {
                            logApplyEvent();
                            // The selection is set before reading the item, since getSelectedItem
                            // returns the item at the selected position.
                            paletteAdapter.setSelectedPosition(e.getPosition());

                            ColorItemAdapter.ColorItem item = paletteAdapter.getSelectedItem();
                            applyPaletteItem(item);
                        }
                        return true;
                    }
                });
    }

    /**
     * The index must be set before fetchPatternsAsync, which reads isDefaultPalette to choose the
     * pattern source. That fetch also replaces patternAdapter, which bindPatternGrid then attaches.
     */
    private void selectPaletteAt(final int index, final boolean animate) {
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItem(colorGridView, index);

        FutureHelper.addCallback(fetchPatternsAsync(),
                new BaseApplyCallback<List<SkuUnit2.Pattern2>>(getBusySession()) {
                    @Override
                    public void onSuccess(List<SkuUnit2.Pattern2> object) {
                        applyPatterns(object);
                    }

                    void applyPatterns(List<SkuUnit2.Pattern2> object) {
                        bindPatternGrid();
                        // Clearing the selection lets updatePreview pick pattern 1 as a default
                        // when the palette is not position 0.
                        patternAdapter.clearSelection();
                        onApplyDone(animate);
                    }
                });
    }

    /**
     * resetItems runs before either branch; animate renders through updatePreview, while the other
     * branch only writes the selection to Stylist, the status keys and the session. The seek bar
     * is hidden in both cases.
     */
    private void onApplyDone(boolean animate) {
        skuController.resetItems();

        if (animate) {
            updatePreview(true, true);
        } else {
            applyCurrentSelection();
        }

        hideSeekBarPanel();
    }

    private void hideSeekBarPanel() {
        hidePanel();
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    /**
     * The more button leaves delete mode, disables edit buttons and opens the eyeliner download
     * page; pendingPatternMenu makes onResume rebuild the pattern grid on return.
     */
    private void setupBeautyModeUnit() {
        beautyModeUnit = new MoreButtonHolder(ViewHelper.find(getView()), BeautyMode.EYE_LINES);
        beautyModeUnit.setClickListener(getClickHelper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patternAdapter.leaveDeleteMode();
                disableEditButtons();
                pendingPatternMenu = true;
                skuAdapterHelper.openDownloadPage(CategoryType.EYE_LINES, getString(R.string.beautifier_eye_lines));
            }
        }));
    }

    private void setupPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    private void bindPatternGrid() {
        // The more button is shown only for builtin SKUs.
        beautyModeUnit.setMoreVisibility(skuController.isBuiltin() ? View.VISIBLE : View.GONE);

        bindPatternClicks();
        // Binds whichever adapter fetchPatternsAsync stored last; touches count as handled while
        // the activity's barrier is shown, the barrier is placed over the pattern grid, and
        // release disables the edit buttons.
        patternGridView.setAdapter(
                skuAdapterHelper.bindEditActions(patternAdapter, new SkuUnit.TouchCallback() {
                    @Override
                    public boolean isHandled() {
                        return getEditViewActivity().isBarrierShown();
                    }

                    @Override
                    public void setTouchListener(final BarrierView.OnBarrierTouchListener listener) {
                        EyelinerPanel.this.showBarrier(patternGridView, listener);
                    }

                    @Override
                    public void onRelease() {
                        disableEditButtons();
                    }
                }));
    }

    private void bindPatternClicks() {
        patternAdapter.setTriggerListener(new ItemTrigger.TriggerListener() {
            @Override
            public boolean onTrigger(ItemTrigger.TriggerEvent e) {
                // Repeated taps on the selected pattern are ignored.
                if (patternAdapter.getSelectedPosition() != e.getPosition()) {
                    logApplyEvent();
                    patternAdapter.setSelectedPosition(e.getPosition());

                    BasePatternAdapter.PatternItem item = (BasePatternAdapter.PatternItem) patternAdapter.getSelectedItem();
                    applyPatternItem(item);
                }
                return true;
            }
        });
    }

    /**
     * A pattern already stored in the session is skipped unless the default palette is selected.
     * Under the default palette the palette moves to position 1 so that the pattern gets colors;
     * for example, tapping a pattern with palette 0 selected selects palette 1, applies intensity
     * and renders with the busy dialog.
     */
    private void applyPatternItem(@NonNull BasePatternAdapter.PatternItem item) {
        final SkuUnit2.Pattern2 pattern = item.getPattern();
        if (((YMKPrimitiveData.PatternData) pattern.getData()).getGuid().equals(getCurrentPatternGuid()) && !isDefaultPalette()) {
            return;
        }

        skuController.setPattern(pattern);

        if (isDefaultPalette()) {
            paletteAdapter.setSelectedPosition(1);
            skuController.setPalette(paletteAdapter.getSelectedItem().getPalette());
        }

        // Intensity is run through the SKU filter before rendering, so the seek bar shows the
        // value the filter returns.
        applyIntensity(seekBarUnit.getProgress());
        updatePreview(true, true);
    }

    /**
     * A palette already stored in the session is skipped. Otherwise the controller takes the
     * palette and is asked for a pattern for it (the result is not used here), and
     * applyPalettesAndPatterns rebuilds the pattern grid.
     */
    private void applyPaletteItem(@NonNull ColorItemAdapter.ColorItem item) {
        if (item.getPalette().getId().equals(getCurrentPaletteGuid())) {
            return;
        }
        skuController.setPalette(item.getPalette());
        skuController.getPatternByCurrentPalette(true);
        applyPalettesAndPatterns(item.getPalette());
    }

    /**
     * A palette missing from the adapter falls back to position 0, and an empty adapter leaves the
     * selection as it is; for example, getPosition returning -1 with five items selects 0.
     */
    private void selectPaletteItem(@NonNull SkuUnit2.Palette palette) {
        int index = paletteAdapter.getPosition(palette);

        if (index == -1) {
            if (paletteAdapter.getItemCount() == 0) return;
            index = 0;
        }

        // Selection and scrolling are skipped until the color grid has been found.
        if (colorGridView != null) {
            paletteAdapter.setSelectedPosition(index);
            RecyclerViewUtils.scrollToItem(colorGridView, index);
        }
    }

    /**
     * NONE clears the selection, and ORIGINAL is replaced with the pattern GUID stored in the
     * session before the lookup.
     */
    private void highlightPattern(final @NonNull YMKPrimitiveData.PatternData pattern) {
        if (patternGridView == null || patternAdapter == null) {
            return;
        }

        if (pattern == YMKPrimitiveData.PatternData.NONE) {
            patternAdapter.clearSelection();
            return;
        }

        String patternGUID = pattern.getGuid();
        Log.d("EyelinerPanel", "patternGUID: " + patternGUID);
        if (patternGUID.equals(YMKPrimitiveData.PatternData.ORIGINAL.getGuid())) {
            Log.d("EyelinerPanel", "patternGUID equals Original");
            patternGUID = getOriginalPatternGuid();
        }

        // indexOf may return -1; scrollPatternGrid ignores that value.
        int patternIndex = patternAdapter.indexOf(patternGUID);
        Log.d("EyelinerPanel", "patternIndex: " + patternIndex);
        if (patternGridView != null) {
            patternAdapter.setSelectedPosition(patternIndex);
            RecyclerViewUtils.scrollToItem(patternGridView, patternIndex);
            scrollPatternGrid(patternIndex);
        }
    }

    /**
     * Reads the session's eyeliner slot without a null check, so callers rely on the session
     * holding one.
     */
    private String getOriginalPatternGuid() {
        return getSessionData().getEyeLiner().getPatternGuid();
    }

    /**
     * Palettes without colors and the palette already in the session stop here. Otherwise the
     * selected pattern GUID is kept and the pattern grid is rebuilt with PatternFetchTask and
     * IntensityRefreshTask, rendering a preview unless the default palette is selected.
     */
    private void applyPalettesAndPatterns(@NonNull SkuUnit2.Palette selectedPalette) {
        if (CollectionUtils.isEmpty((Collection) PanelDataCenter.getColorsOfPalette(
                (YMKPrimitiveData.PaletteData) selectedPalette.getData()))) {
            return;
        }
        String currentPaletteGuid = getCurrentPaletteGuid();
        if (((YMKPrimitiveData.PaletteData) selectedPalette.getData()).getGuid().equals(currentPaletteGuid)) {
            return;
        }
        Object beautyMode = getBeautyMode();
        com.pf.common.utility.Log.logDebug(
                "EyelinerPanel",
                new StringBuilder().append("MultiColorToolPanelMenu changePalette, BeautyMode = ").append(beautyMode == null ? "null" : beautyMode).append(" , palette = ").append(selectedPalette.getId() != null ? selectedPalette.getId() : "null").toString());
        // Captured before loadSeries, because the fetch replaces patternAdapter and its selection
        // with it.
        keptPatternGuid = patternAdapter != null && patternAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION
                ? patternAdapter.getSelectedItem().getGuid() : null;
        loadSeries(true, patternTask, intensityRefreshTask,
                PaletteMenuCallback.EMPTY);
    }

    /**
     * Returns an empty string when the session has no eyeliner slot; getCurrentPatternGuid follows
     * the same rule.
     */
    private String getCurrentPaletteGuid() {
        DataEditCenter.ColorSlotBase colorSlot = getSessionData().getEyeLiner();
        return colorSlot != null ? colorSlot.getPaletteGuid() : "";
    }

    private String getCurrentPatternGuid() {
        DataEditCenter.ColorSlotBase colorSlot = getSessionData().getEyeLiner();
        return colorSlot != null ? colorSlot.getPatternGuid() : "";
    }

    /**
     * Fetches patterns, binds the grid, takes the pattern from the CurrentSeriesTask argument,
     * sets and highlights it, runs the EmptyCallable argument for intensity, renders if asked and
     * the palette is not position 0, then calls the callback's onDone.
     */
    private void loadSeries(final boolean reApply,
                            final CurrentSeriesTask a,
                            final EmptyCallable b,
                            final PaletteMenuCallback c) {
        FutureHelper.addCallback(fetchPatternsAsync(),
                new BaseApplyCallback<List<SkuUnit2.Pattern2>>(getBusySession()) {
                    @Override
                    public void onSuccess(List<SkuUnit2.Pattern2> object) {
                        applyPatternsAndSelect(object);
                    }

                    void applyPatternsAndSelect(List<SkuUnit2.Pattern2> object) {
                        bindPatternGrid();

                        // compute runs after bindPatternGrid, so PatternFetchTask searches the new
                        // adapter.
                        SkuUnit2.Pattern2 currentPattern = a.compute();
                        skuController.setPattern(currentPattern);
                        highlightPattern((YMKPrimitiveData.PatternData) currentPattern.getData());

                        b.compute();

                        if (reApply && !isDefaultPalette()) updatePreview(true, true);

                        c.onDone();
                    }
                });
    }

    /**
     * Under the default palette, patterns come from the palette adapter; otherwise they come from
     * the controller. patternAdapter is replaced on the main thread, just before the future
     * completes. Errors are logged and handed to the future.
     */
    private ListenableFuture<List<SkuUnit2.Pattern2>> fetchPatternsAsync() {
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        // Read on the calling thread before the task starts; before the first showPalettes there
        // is no palette adapter, so the controller's list is used.
        final boolean defaultPalette = paletteAdapter != null && isDefaultPalette();
        new BackgroundTask<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(Void... params) throws Throwable {
                final List<SkuUnit2.Pattern2> patterns;
                if (defaultPalette) {
                    patterns = paletteAdapter.listSelectedFiles(skuController);
                } else {
                    patterns = skuController.getPatterns();
                }
                return patterns;
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onResult(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task,
                                 List<SkuUnit2.Pattern2> result) {
                patternAdapter = new EyelinerPatternAdapter(EyelinerPanel.this, patternGridView, result);
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task,
                                Throwable error) throws Throwable {
                Log.e("EyelinerPanel", "getPatterns", error);
                future.setException(error);
            }

        }, new Void[0]);
        return future;
    }

    /**
     * The palette is selected before loadSeries starts because fetchPatternsAsync reads
     * isDefaultPalette to choose where patterns come from; the callback's onFinished runs only
     * after the pattern step has finished.
     */
    private void loadPalettes(final boolean reApply,
                              final CurrentSeriesTask a,
                              final EmptyCallable b,
                              final PostApplyCallback callback) {
        FutureHelper.addCallback(fetchPalettesAsync(),
                new BaseApplyCallback<List<SkuUnit2.Palette>>(getBusySession()) {
                    @Override
                    public void onSuccess(List<SkuUnit2.Palette> object) {
                        applyPalettesAndSelect(object);
                    }

                    void applyPalettesAndSelect(List<SkuUnit2.Palette> object) {
                        showPalettes(object);

                        SkuUnit2.Palette currentPalette = skuController.getPalette();
                        // The controller's palette must be non-null here, since its id is read for
                        // the log.
                        Log.d("EyelinerPanel", "palette id: " + currentPalette.getId());
                        selectPaletteItem(currentPalette);

                        loadSeries(reApply, a, b,
                                new PaletteMenuCallback() {
                                    @Override
                                    public void onDone() {
                                        callback.onFinished();
                                    }
                                });
                    }
                });
    }

    /**
     * Fetches the controller's palettes on a background task; failures are logged and set on the
     * future, and BaseApplyCallback closes the busy session in onComplete.
     */
    private ListenableFuture<List<SkuUnit2.Palette>> fetchPalettesAsync() {
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... params) throws Throwable {
                return skuController.getPalettes();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Palette>>() {
            @Override
            public void onResult(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, Throwable error) throws Throwable {
                Log.e("EyelinerPanel", "getPalettes", error);
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    private void setIntensityFromDataEdit(@NonNull DataEditCenter dataEdit) {
        DataEditCenter.ColorSlotBase colorSlot = dataEdit.getEyeLiner();
        // Falls back to 50 when the edit holds no eyeliner slot; the intensity is cast to int
        // before it reaches the seek bar.
        setSeekBarValue(colorSlot != null ? (int) colorSlot.getIntensity() : 50);
    }

    private void applyIntensity(int progress) {
        // The progress passes through the controller's filter, and its first intensity is written
        // back to the seek bar.
        SkuUnit2.Filter filter = new SkuUnit2.Filter.Builder()
                .setIntensity(progress)
                .build();
        setSeekBarValue(skuController.getFilter(filter).getFirstIntensity());
    }

    private void setSeekBarValue(int value) {
        seekBarUnit.setProgress(value);
    }

    private void setupColorPicker() {
        // The compare handler shows the edit built from the picker's colors while the picker is
        // open and is hidden on onHide.
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(EyelinerPanel.this);
        this.colorPickerUnit = ColorPickerUnit.create(EyelinerPanel.this, new ColorPickerController.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
                // Any color change renders a full preview with the busy dialog.
                updatePreview(true, true);
            }

            @Override
            public io.reactivex.Completable saveColors() {
                SkuUnit2.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                // The cache entry is keyed by the palette's SKU GUID and palette id; applyAll
                // removes the same entry.
                ColorPickerCache.getInstance().addEntry(palette.getSku().getGuid(), palette.getId());
                return applyPalette();
            }

            @Override
            public void persist() {
                persistRecord();
            }

            // Saves a record only when none exists for the slot's palette and pattern. The colors
            // come from the palette's existing record if it has as many colors as the slot, else
            // from the slot; for example, a record with 2 colors and a slot with 3 uses the slot's
            // 3. Each saved color takes the slot's intensity.
            void persistRecord() {
                DataEditCenter.ColorSlotBase colorSlot = getSessionData().getEyeLiner();
                if (colorSlot == null) {
                    return;
                }

                if (!ColorPickerStore.getInstance().hasRecord(colorSlot.getPaletteGuid(), colorSlot.getPatternGuid())) {
                    ColorPickerStore.ColorPickerRecord existing = ColorPickerStore.getInstance().getRecord(colorSlot.getPaletteGuid());
                    ImmutableList.Builder builder = ImmutableList.builder();

                    List<YMKPrimitiveData.ColorEntry> colors;
                    if (existing != null && existing.getColors().size() == colorSlot.getColors().size()) {
                        colors = existing.getColors();
                    } else {
                        colors = colorSlot.getColors();
                    }

                    for (int i = 0; i < colors.size(); ++i) {
                        YMKPrimitiveData.ColorEntry color = new YMKPrimitiveData.ColorEntry(colors.get(i));
                        color.setIntensity((int) colorSlot.getIntensity());
                        builder.add(color);
                    }

                    ColorPickerStore.ColorPickerRecord record = (new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder())
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(colorSlot.getPaletteGuid())
                            .setPatternGuid(colorSlot.getPatternGuid())
                            .setColors(builder.build())
                            .build();
                    ColorPickerStore.getInstance().save(record);
                }

            }

            @Override
            public void onCancel() {
                // Redraws the palette row so previews altered by applyPalette are shown from
                // adapter data again.
                paletteAdapter.notifyDataSetChanged();
            }

            // Palette, pattern, built edit and busy session are captured before the chain starts.
            // With picker colors present, the slot is applied, the palette updated, then on the
            // main thread the preview renders and the pattern is linked. After that the stored
            // record drives the palette intensity update, the session closes on success or error,
            // and success removes the record.
            @Override
            public void applyAll() {
                SkuUnit2.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                SkuUnit2.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();

                DataEditCenter.ColorSlotBase colorSlot = buildDataEdit().getEyeLiner();
                List<YMKPrimitiveData.ColorEntry> colorEntries = colorSlot.getColors();
                BusySession session = getBusySession();
                ColorPickerCache.getInstance().removeEntry(palette.getSku().getGuid(), palette.getId());

                // defer delays the slot and palette work until subscription.
                addDisposable(io.reactivex.Completable.defer(() -> {
                            if (!CollectionUtils.isEmpty((Collection) colorEntries)) {
                                applyColorSlot(colorSlot);
                                return applyPalette()
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .andThen(io.reactivex.Completable.fromRunnable(() -> {
                                            onColorsChanged(colorEntries);
                                            ColorPickerStore.getInstance().linkPattern(palette.getId(), pattern.getId());
                                        }));
                            }
                            return io.reactivex.Completable.complete();
                        })
                        .andThen(io.reactivex.Completable.defer(() -> Observable.just(
                                ColorPickerStore.getInstance().getRecord(palette.getId()))
                                .flatMapCompletable(record -> PanelDataCenter.updatePaletteIntensitiesAsync(record.getPaletteGuid(),
                                        record.getPatternGuid(),
                                        PanelDataCenter.getColorIndexList((Iterable) record.getColors())))))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> ColorPickerStore.getInstance().removeRecord(palette.getId()),
                                RxSchedulers.errorHandler));
            }

            @Override
            public void openCamera() {
                // The palette GUID is sent both as the item GUID and as the palette GUID; the
                // session is kept, and the camera finishes back to this screen.
                YMKPrimitiveData.PaletteData personalColor = (YMKPrimitiveData.PaletteData)
                        paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData)
                        patternAdapter.getSelectedItem().getPattern().getData();
                EyelinerPanel.this.startActivity((
                        new Intent(getContext(), CameraActivity.class))
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuController.getSku().getGuid())
                        .putExtra("SkuItemGuid", personalColor.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", personalColor.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onShow() {
                compareHandler.show(colorPickerUnit, buildDataEdit());
            }

            @Override
            public void onHide() {
                compareHandler.hide(colorPickerUnit);
            }

            // The selected color's colorIndex is used as the seek-bar intensity. When the palette
            // adapter's trigger flag is set, the selected row shows the picker's colors; the look
            // is then updated with the session's original pattern and eyeliner SKU.
            io.reactivex.Completable applyPalette() {
                seekBarUnit.setProgress(colorPickerUnit.getColors()
                        .get(colorPickerUnit.getSelectedIndex()).getColorIndex());

                //update top row preview image according to the user's selection
                if (paletteAdapter.getTrigger()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.updateColorForLookAsync((YMKPrimitiveData.PaletteData)
                        paletteAdapter.getSelectedItem().getPalette().getData(), PanelDataCenter
                        .getPattern(getOriginalPatternGuid()), getSessionData().getEyeLiner().getSkuGuid(),
                        getBeautyMode());
            }

            // Works on a copy of the session data. Picker colors stored for the selected palette
            // and pattern replace the slot's colors, with intensity taken from the first color's
            // index.
            DataEditCenter buildDataEdit() {
                YMKPrimitiveData.PaletteData paletteData = (YMKPrimitiveData.PaletteData)
                        paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData)
                        patternAdapter.getSelectedItem().getPattern().getData();

                DataEditCenter dataEdit = new DataEditCenter(getSessionData());
                List<YMKPrimitiveData.ColorEntry> colors = ColorPickerStore.getInstance().getColors(
                        paletteData.getGuid(), patternData.getGuid());

                if (!CollectionUtils.isEmpty((Collection) colors)) {
                    DataEditCenter.ColorSlotBase colorSlot = dataEdit.getEyeLiner();
                    colorSlot.setColors(colors);
                    colorSlot.setIntensity(colors.get(0).getColorIndex());
                    dataEdit.setEyeLines(colorSlot);
                }

                return dataEdit;
            }
        });
        // The picker drives the panel's main seek bar.
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{seekBarUnit});

        // Picker colors are loaded from an eyeliner slot already in the session.
        if (getSessionData().getEyeLiner() != null) {
            applyColorSlot(getSessionData().getEyeLiner());
        }
    }

    /**
     * Picker buttons are enabled only when the slot has colors.
     */
    private void applyColorSlot(DataEditCenter.ColorSlotBase colorSlot) {
        if (!CollectionUtils.isEmpty((Collection) colorSlot.getColors())) {
            colorPickerUnit.setColors(colorSlot.getColors());
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    /**
     * The panel calls the typed compute directly; call just delegates to it, and subclasses
     * override compute to set intensity.
     */
    private static class EmptyCallable implements Callable {
        @Override
        public Object call() throws Exception {
            return compute();
        }

        public Void compute() {
            return null;
        }
    }

    /**
     * Inner class because it reads skuController; PatternFetchTask extends it to change which
     * pattern is picked.
     */
    private class CurrentSeriesTask implements Callable {
        @Override
        public Object call() throws Exception {
            return compute();
        }

        public SkuUnit2.Pattern2 compute() {
            return skuController.getPattern();
        }
    }

    private final class PatternFetchTask extends CurrentSeriesTask {

        @Override
        public SkuUnit2.Pattern2 compute() {
            String patternGuid = keptPatternGuid;

            // The GUID is checked against the rebuilt adapter so a pattern missing from the new
            // list is not kept.
            int index = patternGuid != null ? patternAdapter.indexOf(patternGuid) : -1;
            if (index != -1) {
                return patternAdapter.getItem(index).getPattern();
            }

            // Fallback when no pattern was kept or the kept one is gone: the controller picks a
            // pattern for the current palette.
            return skuController.getPatternByCurrentPalette(true);
        }
    }

    /**
     * Reapplies the current seek-bar value through the SKU filter.
     */
    private final class IntensityRefreshTask extends EmptyCallable {

        @Override
        public Void compute() {
            applyIntensity(seekBarUnit.getProgress());
            return null;
        }
    }

    private final class IntensityResetTask extends EmptyCallable {

        @Override
        public Void compute() {
            // Builtin SKUs reset to 50; other SKUs keep the current seek-bar value, which still
            // passes through the filter.
            int intensity = skuController.isBuiltin() ? 50 : seekBarUnit.getProgress();
            applyIntensity(intensity);
            return null;
        }
    }

    private final class ApplyPreviewTask extends EmptyCallable {

        @Override
        public Void compute() {
            // Copies intensity from the session's eyeliner slot, or 50 when there is none.
            setIntensityFromDataEdit(getSessionData());
            return null;
        }
    }

    /**
     * Palettes without colors are skipped unless the default palette is selected. Stylist is
     * updated before saveStateToSession because the non-default path reads Stylist's edit slot.
     */
    private void applyCurrentSelection() {
        SkuUnit2.Palette palette = skuController.getPalette();
        SkuUnit2.Pattern2 pattern = skuController.getPattern();

        YMKPrimitiveData.PaletteData colorPalette = (YMKPrimitiveData.PaletteData) palette.getData();
        YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) pattern.getData();

        if (CollectionUtils.isEmpty((Collection) PanelDataCenter.getColorsOfPalette(colorPalette)) && !isDefaultPalette()) {
            return;
        }

        setStatusKeys(colorPalette.getGuid(), patternData.getGuid());
        applyToStylist(palette, pattern, seekBarUnit.getProgress());
        saveStateToSession();
    }

    /**
     * The palette GUID becomes the StatusManager's selected name and the pattern GUID its single
     * name.
     */
    private static void setStatusKeys(String paletteGuid, String patternGuid) {
        StatusManager.getInstance().setSelectedName(paletteGuid);
        StatusManager.getInstance().setSingleName(patternGuid);
    }

    /**
     * The intensity is set both as a single value and as a one-element list; for example, percent
     * 70 gives the list [70].
     */
    private static void applyToStylist(
            SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern, int percent) {
        Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        stylist.setColors(PanelDataCenter.getColorsOfPalette((YMKPrimitiveData.PaletteData) palette.getData()));
        stylist.setIntensity(percent);

        List<Integer> list = new ArrayList<>();
        list.add(percent);
        stylist.setIntensities(list);
    }

    /**
     * For a non-default palette the slot is taken from Stylist; for position 0 it is built with
     * no-SKU metadata, the controller's pattern and palette ids, the palette's colors and the
     * seek-bar value.
     */
    private void saveStateToSession() {
        DataEditCenter.ColorSlotBase colorSlot;
        if (!isDefaultPalette()) {
            colorSlot = Stylist.getInstance().getEditSlot();
        } else {
            colorSlot = new DataEditCenter.ColorSlotBase(
                    SkuManager3.noSkuMetadata, skuController.getPattern().getId(),
                    skuController.getPalette().getId(), null,
                    PanelDataCenter.getColorsOfPalette((YMKPrimitiveData.PaletteData) skuController.getPalette().getData()),
                    seekBarUnit.getProgress());
        }
        getSessionData().setEyeLines(colorSlot);
    }


    private static boolean hasValidIndex(@NonNull BaseItemAdapter adapter) {
        return adapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION;
    }

    /**
     * Shows the panel, picks pattern 1 when none is selected, more than one is listed and the
     * palette is not position 0, stores the selection, applies picker colors, then sends the
     * render request; for example, with six patterns, none selected and palette 3, pattern 1 is
     * chosen.
     */
    private void updatePreview(boolean showBusyDialog, boolean showBeforePreview) {
        showPrimaryPanel(skuController);

        //initialize default pattern
        if ((hasValidIndex(patternAdapter) ? patternAdapter.getSelectedItem() : null) == null
                && patternAdapter.getItemCount() > 1 && !isDefaultPalette()) {

            SkuUnit2.Pattern2 pattern = patternAdapter.getItem(1).getPattern();
            skuController.setPattern(pattern);
            highlightPattern((YMKPrimitiveData.PatternData) pattern.getData());
        }

        //Save current selected pattern and palette
        applyCurrentSelection();

        // When the picker reports a change, its colors and first color index override what
        // applyCurrentSelection gave Stylist; otherwise the picker is reloaded from the session
        // slot.
        if (colorPickerUnit.takeChanged()) {
            Stylist stylist = Stylist.getInstance();
            stylist.setColors(colorPickerUnit.getColors());
            List<Integer> list = new ArrayList<>();
            list.add(colorPickerUnit.getColors().get(0).getColorIndex());
            stylist.setIntensities(list);
        } else {
            applyColorSlot(getSessionData().getEyeLiner());
        }

        Stylist.getInstance().clearPending();
        try {
            // showBeforePreview adds keepOriginal and sharpen and passes Stylist's category;
            // otherwise only skipDetection is set and the category is null.
            BeautifierTaskInfo taskInfo = showBeforePreview ?
                    BeautifierTaskInfo.newBuilder().keepOriginal().skipDetection().sharpen().build()
                    : BeautifierTaskInfo.newBuilder().skipDetection().build();
            Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()),
                    taskInfo)
                    .setCategory(showBeforePreview ? Stylist.getInstance().category : null)
                    .setPreview(showBusyDialog)
                    .setMessageResId(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                    .build();
            applyStyle(request);
        } catch (Throwable error) {
            Log.wtf("EyelinerPanel", "updatePreview", error);
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        // The same listener instance is returned each time.
        return skuPanelListener;
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.recordUserApply();
    }

    /**
     * Closes the busy session passed at construction when the callback reaches onComplete;
     * CallSuper requires overrides to call this method too.
     */
    private abstract static class BaseApplyCallback<Result> extends FileDownloadCallback<Result> {

        final BusySession editor;

        BaseApplyCallback(@NonNull BusySession editor) {
            this.editor = editor;
        }

        @CallSuper
        @Override
        public void onComplete() {
            editor.close();
        }
    }

    private interface PaletteMenuCallback {
        /**
         * No-op callback for callers that need nothing after the pattern step.
         */
        PaletteMenuCallback EMPTY = new PaletteMenuCallback() {
            @Override
            public void onDone() {

            }
        };

        void onDone();
    }

    private interface PostApplyCallback {
        /**
         * No-op callback for callers that need nothing after palettes and patterns load.
         */
        PostApplyCallback EMPTY = new PostApplyCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }
}
