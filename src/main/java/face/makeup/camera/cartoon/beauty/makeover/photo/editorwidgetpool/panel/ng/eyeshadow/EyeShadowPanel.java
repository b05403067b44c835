/*
 * Runs the eye shadow editing panel: the user picks a palette of colors and a pattern, the choices
 * are written into the edit center's eye shadow PatternItem, and the stylist is asked to
 * re-render. SKU series changes, template application and image-state changes all call
 * refreshItems with an InitMode. The mode's flags decide whether palettes reload on a worker
 * thread, how initWithMode restores the selection, and whether patterns are fetched afterwards. A
 * callbackPending flag and a single pendingCallback serialize these reloads, so scheduleInit
 * defers a new one until the running one clears. The save methods report MODIFIED only when a
 * stored value actually changed, and a render follows only then; the nested ColorPickerHandler
 * persists manual color edits through ColorPickerStore and PanelDataCenter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.view.ViewHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorEntry;
import com.pf.ymk.model.YMKPrimitiveData.PaletteData;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureRoomOperationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.ColorSlotBase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.PatternItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.PatternItem.PatternEntry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Palette;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Pattern2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.AutoDismissDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

/**
 * Eye shadow panel.
 */
public final class EyeShadowPanel extends EditingSessionPanel {
    /**
     * Checked with pass() at the start of refreshItems, refreshPatterns, applyStylist and the
     * favorite listener; when it fails, those methods return without doing any work, so no reload
     * or render starts.
     */
    private final ActivityUtils.Guard activityGuard = ActivityGuard.guard(this);
    private ViewFlipper categoryFlipper;
    private TabUnit tabUnit;
    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;
    private RecyclerView categoryRecycler;
    private DefaultColorAdapter<? extends ColorItemAdapter.ColorItem, ?> paletteAdapter;
    private EyeShadowPatternAdapter patternAdapter;
    private EyeShadowPaletteCategoryAdapter categoryAdapter;
    private View paletteCategoryContainer;
    /**
     * SKU for which the palette adapter was last filled; refreshItems compares it with the SKU
     * unit's current SKU to decide whether the palette list must be loaded again.
     */
    private SkuMetadata currentMetadata;
    private ShadowPaletteStore shadowPaletteStore;
    SkuUnit2 skuUnit2;
    private SkuUnit skuUnit;
    /**
     * Holds at most one deferred reload: scheduleInit overwrites it while a reload is running, so
     * only the latest request survives, and clearCallbackPending runs it once and resets it to a
     * no-op.
     */
    private Runnable pendingCallback = Runnables.doNothing();
    private EyeShadowPaletteView paletteView;
    /**
     * Set at the start of refreshItems and cleared only by clearCallbackPending, which every
     * completion path of a reload (initWithMode, the fetch callbacks' success, empty and failure
     * branches) reaches.
     */
    private boolean callbackPending;
    private EyeShadowBrowserPanel browserPanel;
    private View paletteBrowserContainer;
    private ColorPickerUnit colorPickerUnit;
    /**
     * When the SKU panel hides the palette, every tab view is shown as unselected; the tabs
     * themselves stay as they are.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanel.SkuEventListener() {
        public void hidePalette(SkuUnit2 unit, int duration) {
            for (FeatureTabUnit.Tab each : tabUnit.getTabs()) {
                tabUnit.findTabView(each).setSelected(false);
            }
        }
    };
    /**
     * Returned from getSkuPanelState, so the SKU panel reports its events to this handler rather
     * than to the field above.
     */
    private final SkuPanel.SkuEventListener skuPanelHandler = new EyeShadowSkuPanelHandler(this);
    /**
     * A single instance serves both the color picker unit and the shadow palette store callback,
     * so both see the same compare handler and the same save path.
     */
    private final ColorPickerHandler colorPickerHandler = new ColorPickerHandler();
    private ViewGroupHelper editingButtonsHelper;
    private ViewGroupHelper manualButtonHelper;


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eye_shadow, container, false);
    }

    /**
     * The setup steps run in a fixed order: skuUnit2 must exist before the SkuUnit wraps its
     * panel, the store before the palette adapter, each adapter before its recycler, and the data
     * edit must exist before setupColorPicker reads it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupCategoryFlipper();
        createSkuUnit();
        setupSkuUnit();
        setupShadowPaletteStore();
        // At this point categoryAdapter is still null, so currentCategory() returns UNDEFINED and
        // a builtin SKU's store adapter is created for the UNDEFINED category;
        // setupCategoryAdapter only runs a few steps later.
        setupPaletteAdapter();
        setupPaletteRecycler();
        setupPatternAdapter();
        setupPatternRecycler();
        setupCategoryAdapter();
        setupCategoryContainer();
        setupPaletteBrowser();
        initPaletteView();
        ensureDataEdit();
        setupColorPicker();
    }

    private void setupColorPicker() {
        // The picker shares the store's seek bar and starts with the colors of the current eye
        // shadow edit, or with its buttons disabled when that edit has no color entries.
        colorPickerUnit = ColorPickerUnit.create(this, colorPickerHandler);
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{shadowPaletteStore.getSeekBarUnit()});
        applyPatternItem(getDataEdit());
    }

    /**
     * When the item has no color entries, only the buttons are disabled; the colors the picker
     * already holds are left untouched.
     */
    private void applyPatternItem(PatternItem patternItem) {
        if (!CollectionUtils.isEmpty((Collection) patternItem.getColorEntries())) {
            colorPickerUnit.setColors(patternItem.getColorEntries());
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    private void setupCategoryFlipper() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());
        // Tab positions match the flipper's children: the color tab is child 0 and the pattern tab
        // child 1, so the position from a tab is passed directly to setDisplayedChild.
        tabUnit = new TabUnit(getView()) {
            @Override
            void onColorTabSelected(View view, int position, boolean newlySelected) {
                // With the sub-palette open, the store is disabled and the normal brand UI shown
                // only when the tab is newly selected; re-tapping the active color tab leaves the
                // open sub-palette alone.
                if (shadowPaletteStore.isSubPaletteOpen()) {
                    if (newlySelected) {
                        shadowPaletteStore.setEnabled(false);
                        skuUnit2.showNormalBrandUI();
                    }
                } else {
                    skuUnit2.showNormalBrandUI();
                }
                // The browser button is shown only for a builtin SKU and is clickable only on the
                // color tab; the pattern tab handler makes it non-clickable.
                setBrowserButtonVisible(skuUnit2.isBuiltin());
                setBrowserButtonClickable(true);
                categoryFlipper.setDisplayedChild(position);
                scrollToSelected(paletteRecycler);
            }

            @Override
            void onPatternTabSelected(View view, int position, boolean newlySelected) {
                categoryFlipper.setDisplayedChild(position);
                applyFlipperState(newlySelected);
                setBrowserButtonVisible(skuUnit2.isBuiltin());
                setBrowserButtonClickable(false);
                scrollToSelected(patternRecycler);
            }

            @Override
            void onBrowserClick(View view) {
                // Before the browser opens, the perfect-color highlight is refreshed so the
                // browser marks the original palette, or none when the colors were edited.
                updatePerfectColor(skuUnit2.getSku());
                browserPanel.show();
                new YMKFeatureRoomOperationEvent.Event(YMKFeatureRoomOperationEvent.Operation.UNFOLD).log();
            }
        };
        tabUnit.bindTabClicks();
    }

    /**
     * Does nothing while the color page (child 0) is displayed. For a builtin SKU it re-enables
     * the store only on a new selection; for any other SKU it switches to the custom brand UI and
     * rebinds the palette view on every call.
     */
    private void applyFlipperState(boolean newlySelected) {
        if (categoryFlipper.getDisplayedChild() == 0) {
            return;
        }
        if (skuUnit2.isBuiltin()) {
            if (newlySelected) {
                shadowPaletteStore.setEnabled(true);
                refreshPatternState();
            }
        } else {
            skuUnit2.showCustomBrandUI();
            paletteView.bind(skuUnit2);
        }
    }

    private void refreshPatternState() {
        // The custom brand UI with an updated palette view is used only when a palette is selected
        // and describeItem reports false for it; otherwise the normal brand UI is restored.
        if (!paletteAdapter.describeItem(paletteAdapter.getSelectedPosition()) && paletteAdapter.hasSelection()) {
            skuUnit2.showCustomBrandUI();
            updatePaletteView();
        } else {
            skuUnit2.showNormalBrandUI();
        }
    }

    private void createSkuUnit() {
        // colorPickerUnit is assigned only at the end of onActivityCreated, so the series listener
        // depends on that setup having completed before a series change arrives.
        skuUnit2 = new SkuUnit2.Builder(this)
            .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                @Override
                public void onSeriesChange(SkuUnit2 unit, SkuMetadata metadata, boolean reset) {
                    // A series change shows the secondary panel, stores the new SKU and reloads
                    // with SERIES_CHANGE, which fetches palettes and patterns and applies the
                    // first palette.
                    showSecondaryPanel(unit);
                    applySkuMetadata(metadata);
                    colorPickerUnit.setSkuId(metadata.getGuid());
                }
            })
            .setSkuChangeListener(new SkuUnit2.OnSkuChangeListener() {
                @Override
                public void onSkuChanged(SkuUnit2 unit, SkuMetadata metadata) {
                    // The palette category row appears only for the perfect SKU; every other SKU
                    // hides it.
                    paletteCategoryContainer.setVisibility(SkuManager3.isPerfectSku(metadata) ? View.VISIBLE : View.GONE);
                }
            })
            .applyDefaults()
            .build();
    }

    /**
     * The SKU is set on the unit before the edit's metadata is replaced, because refreshItems
     * reads skuUnit2.getSku() to decide whether the palette list must be reloaded.
     */
    private void applySkuMetadata(SkuMetadata metadata) {
        skuUnit2.setSku(metadata);
        replaceSkuMetadata(metadata);
        refreshItems(InitMode.SERIES_CHANGE);
    }

    private void setupSkuUnit() {
        // After a download or skip, the palette named by emptyGuid is removed and reselected
        // through fetchPalette while a busy indicator shows; the indicator closes whether the
        // stream succeeds or fails.
        skuUnit = new SkuUnit(skuUnit2.getSkuPanel()) {
            @Override
            protected void openDownloadOrSkip(final boolean append, final String emptyGuid) {
                final BusySession busySession = EyeShadowPanel.this.showBusy();
                EyeShadowPanel.this.fetchPalette(emptyGuid)
                    .doAfterTerminate(busySession::close)
                    .subscribe(RxActions.wrap(() -> applyDownload(append)));
            }

            private void applyDownload(boolean append) throws Exception {
                // When appending, the browser reloads the current category; otherwise, if every
                // palette entry is a default one, the panel switches to the COLOR_5 category
                // through selectFavoriteCategory.
                if (append) {
                    browserPanel.loadCategory(currentCategory());
                } else if (paletteAdapter.isAllDefault()) {
                    selectFavoriteCategory();
                }
            }

            @Override
            protected boolean isDeleteAllowed() {
                // Deleting items from this SKU unit is never offered.
                return false;
            }
        };
    }

    /**
     * Only the perfect SKU is affected. If the selected shadow palette's colors differ from its
     * original (see hasChangedColors), the browser selection is cleared to Palette.NONE; otherwise
     * the original palette is highlighted. hasChangedColors can block on a blockingGet for
     * sub-palettes.
     */
    private void updatePerfectColor(SkuMetadata metadata) {
        if (SkuManager3.isPerfectSku(metadata)) {
            final ShadowPaletteStore.ShadowPalette palette = shadowPaletteStore.getSelectedPalette();
            final boolean hasChangedColors = hasChangedColors(palette);
            browserPanel.applySelection(hasChangedColors ? Palette.NONE : palette.getOriginalPalette());
        }
    }

    /**
     * When the button area becomes visible, the store selection is cleared, the editing widgets
     * are hidden and the category list is rebuilt; otherwise the manual button is shown. The
     * category row then follows the visibility for builtin SKUs and is GONE for others.
     */
    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 unit, int visibility) {
        super.onButtonAreaVisibilityChanged(unit, visibility);
        if (visibility == View.VISIBLE) {
            shadowPaletteStore.clearSelection();
            showEditingButton();
            refreshCategory();
        } else {
            showManualButton();
        }
        paletteCategoryContainer.setVisibility(!unit.isBuiltin() ? View.GONE : visibility);
    }

    private void showEditingButton() {
        // The helper is created on first use and reused, covering both the manual button and the
        // color widgets.
        if (editingButtonsHelper == null) {
            editingButtonsHelper = ViewGroupHelper.create(getView(),
                R.id.editingManualButton,
                R.id.colorWidgets);
        }
        editingButtonsHelper.setVisibility(View.INVISIBLE);
    }

    private void showManualButton() {
        if (manualButtonHelper == null) {
            manualButtonHelper = ViewGroupHelper.create(getView(), R.id.editingManualButton);
        }
        manualButtonHelper.setVisibility(View.VISIBLE);
    }

    /**
     * The category is read before the adapter is replaced, because the new adapter has no
     * selection yet. If it is missing from the new list, findCategoryIndex falls back to the
     * default category and then to position 0.
     */
    private void refreshCategory() {
        final PaletteCategory category = currentCategory();
        setupCategoryAdapter();
        setupCategoryContainer();
        final int found = findCategoryIndex(categoryAdapter, category);
        categoryAdapter.setSelectedPosition(found);
        RecyclerViewUtils.scrollToItemOrPost(categoryRecycler, found, true);
    }

    private void setupPaletteAdapter() {
        // A builtin SKU gets its adapter from the store for the current category; other SKUs get a
        // plain EyeShadowPaletteAdapter. Either one is bound to the SKU unit so the unit can drive
        // its items.
        paletteAdapter = skuUnit2.isBuiltin() ?
            shadowPaletteStore.createAdapter(getActivity(), currentCategory()) : new EyeShadowPaletteAdapter(getActivity());
        skuUnit.bindItem(paletteAdapter);

        // Tapping the NONE item clears the palette and pattern through applyPaletteSelection only
        // when it is not already selected. updateLimits runs either way, and the event always
        // counts as consumed.
        paletteAdapter.addViewTypeListener(EyeShadowPaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                final int position = event.getPosition();
                if (position != paletteAdapter.getSelectedPosition()) {
                    paletteAdapter.setSelectedPosition(position);
                    notifyApplyEvent();
                    applyPaletteSelection();
                }
                updateLimits();
                return true;
            }
        });
        // One listener serves the full palette view type and the five sub-palette color view
        // types, so all six route through onPaletteTrigger.
        RecyclerAdapter.TriggerListener listener = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                return onPaletteTrigger(event);
            }
        };
        paletteAdapter.addViewTypeListener(EyeShadowPaletteAdapter.ViewType.PALETTE.ordinal(),
            listener);
        paletteAdapter.addViewTypeListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(),
            listener);
        paletteAdapter.addViewTypeListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(),
            listener);
        paletteAdapter.addViewTypeListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(),
            listener);
        paletteAdapter.addViewTypeListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(),
            listener);
        paletteAdapter.addViewTypeListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(),
            listener);
    }

    /**
     * A new position selects the palette, reloads patterns with BUILD_IMAGE and highlights the
     * palette in the browser; tapping the selected item only re-runs updateLimits.
     */
    private boolean onPaletteTrigger(RecyclerAdapter.TriggerEvent event) {
        final int position = event.getPosition();
        if (position != paletteAdapter.getSelectedPosition()) {
            notifyApplyEvent();
            selectPaletteAt(position);
            browserPanel.applySelection(paletteAdapter.getItem(position).getPalette());
        }
        updateLimits();
        return true;
    }

    /**
     * Runs only for an EyeShadowPaletteAdapter with a selection above 0 inside the item range. The
     * second index is the position of the item's palette, or the next position when that is the
     * same item. For example, a selection of 4 whose palette is at 4 gives [4, 5] and scrolls to
     * 5; if the palette is at 2, it gives [4, 2] and scrolls to 4.
     */
    private void updateLimits() {
        final int prev = paletteAdapter.getSelectedPosition();
        if (prev > 0 && paletteAdapter.getItemCount() > prev && paletteAdapter instanceof EyeShadowPaletteAdapter) {
            final List<Integer> list = new ArrayList<>();
            list.add(prev);
            final ColorItemAdapter.ColorItem item = paletteAdapter.getItem(prev);
            final int found = ((EyeShadowPaletteAdapter) paletteAdapter).indexOfPalette(item.getKey());
            list.add(found == prev ? prev + 1 : found);
            ((EyeShadowPaletteAdapter) paletteAdapter).setSelectedIndexes(list);
            final int position = Math.max(list.get(0), list.get(1));
            RecyclerViewUtils.scrollToItem(paletteRecycler, position);
        }
    }

    /**
     * Resets the edit for the NONE choice. Colors are cleared, the pattern becomes Pattern2.NONE
     * everywhere, the SKU metadata becomes the no-SKU one, and the color list is emptied. Patterns
     * then reload with UPDATE_ITEMS, which has no DO_APPLY and so does not save again. Finally the
     * image is rendered and the panel stopped.
     */
    private void applyPaletteSelection() {
        final Palette palette = paletteAdapter.getSelectedItem().getPalette();
        final Pattern2 pattern = Pattern2.NONE;
        shadowPaletteStore.clearColors();
        if (skuUnit2.isBuiltin()) {
            shadowPaletteStore.setPalette(palette);
            shadowPaletteStore.applyPattern(pattern, null);
        }
        patternAdapter.clearSelection();
        skuUnit2.setPalette(palette);
        savePalette(palette);
        skuUnit2.setPattern(pattern);
        savePattern(pattern);
        // This runs after savePalette and savePattern, which may have stored the current SKU's
        // metadata, so the edit ends up with the no-SKU metadata.
        replaceSkuMetadata(SkuManager3.noSkuMetadata);
        saveColors(Collections.<ColorEntry>emptyList());
        refreshPatterns(InitMode.UPDATE_ITEMS);
        applyStylist(true, true);
        stopPanel();
    }

    /**
     * The container and recycler are looked up again and given the current categoryAdapter, so
     * this must follow each call to setupCategoryAdapter, which replaces the adapter.
     */
    private void setupCategoryContainer() {
        paletteCategoryContainer = findView(R.id.eyeshadow_palette_category_container);
        categoryRecycler = (RecyclerView) paletteCategoryContainer.findViewById(R.id.theGridView);
        categoryRecycler.setAdapter(categoryAdapter);
    }

    private void setupCategoryAdapter() {
        categoryAdapter = new EyeShadowPaletteCategoryAdapter(getActivity());
        categoryAdapter.addViewTypeListener(EyeShadowPaletteCategoryAdapter.ViewType.CATEGORY.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                // The series and selection are set before applySkuMetadata, because its
                // SERIES_CHANGE reload reads the selected category's color count, or the user
                // palettes for the favorite category, on the worker thread.
                skuUnit2.setSeries(categoryAdapter.getItem2(event.getPosition()).category.eventName);
                categoryAdapter.setSelectedPosition(event.getPosition());
                paletteCategoryContainer.setVisibility(View.GONE);
                applySkuMetadata(SkuManager3.perfectMetadata);
                skuUnit2.hideSkuList();
                return true;
            }
        });
    }

    /**
     * Marks the palette as changed on the SKU unit and reloads patterns with BUILD_IMAGE, whose
     * DO_APPLY flag saves and renders once the patterns arrive.
     */
    private void selectPaletteAt(int position) {
        paletteAdapter.setSelectedPosition(position);
        setPaletteAndPending(paletteAdapter.getSelectedItem().getPalette());
        refreshPatterns(InitMode.BUILD_IMAGE);
    }

    private void setPaletteAndPending(Palette palette) {
        skuUnit2.setPalette(palette);
        skuUnit2.setPaletteChanged(true);
    }

    private void setupPaletteRecycler() {
        paletteRecycler = (RecyclerView) findView(R.id.paletteRecyclerView);
        paletteRecycler.setAdapter(paletteAdapter);
    }

    private void setupPatternAdapter() {
        // At this moment patternRecycler holds whatever setupPatternRecycler last assigned, which
        // is null on the first call from onActivityCreated.
        patternAdapter = new EyeShadowPatternAdapter(this, patternRecycler);
        patternAdapter.addViewTypeListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                // When no palette is selected (-1) or describeItem reports true for the selected
                // one, the first non-default palette is selected first, so the pattern has a
                // palette to apply to.
                int currentPaletteIndex = paletteAdapter.getSelectedPosition();
                // a pattern can be chosen before a palette is selected, so fall back to the first palette
                if (currentPaletteIndex == -1 || paletteAdapter.describeItem(currentPaletteIndex)) {
                    paletteAdapter.setSelectedPosition(paletteAdapter.indexOfFirstNonDefault());
                    updateLimits();
                }
                final int pos = event.getPosition();
                if (pos != patternAdapter.getSelectedPosition()) {
                    notifyApplyEvent();
                    selectPattern(pos);
                }
                return true;
            }
        });
        // Press and general triggers do nothing, so only the PATTERN view-type listener above
        // reacts to taps.
        patternAdapter.setOnPressListener(RecyclerAdapter.TriggerListener.NO_OP);
        patternAdapter.setTriggerListener(RecyclerAdapter.TriggerListener.NO_OP);
    }

    /**
     * The pattern is pushed to the SKU unit and, for builtin SKUs, to the store before
     * applyFlipperState and applyPaletteOrPattern read them; applyPaletteOrPattern then saves and
     * renders if anything changed.
     */
    private void selectPattern(int position) {
        patternAdapter.setSelectedPosition(position);
        final Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
        skuUnit2.setPattern(pattern);
        if (skuUnit2.isBuiltin()) {
            shadowPaletteStore.applyPattern(pattern, null);
        }
        applyFlipperState(true);
        applyPaletteOrPattern();
    }

    private void setupPatternRecycler() {
        patternRecycler = (RecyclerView) findView(R.id.patternRecyclerView);
        patternRecycler.setAdapter(patternAdapter);
    }

    private void setupShadowPaletteStore() {
        // The tab row and the store's palette view are shown alternately: when the store reports
        // VISIBLE, the tabs become INVISIBLE, and any other visibility brings the tabs back.
        shadowPaletteStore = new ShadowPaletteStore(this, ViewHelper.wrap(getView()));
        shadowPaletteStore.setVisibilityListener(new ShadowPaletteStore.TabVisibilityListener() {
            @Override
            public void onVisibility(int visibility) {
                tabUnit.setContainerVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        final PaletteListener listener = new PaletteListener();
        // One PaletteListener instance handles both selection and apply callbacks, so both paths
        // share applyShadowPalette.
        shadowPaletteStore.setSelectListener((ShadowPaletteStore.SelectListener) listener);
        shadowPaletteStore.setApplyListener((ShadowPaletteStore.ApplyListener) listener);
        shadowPaletteStore.setFavoriteListener(new ShadowPaletteStore.FavoriteListener() {
            @Override
            public void onFavorite(View view, PerfectStylePaletteAdapter.PaletteItem item) {
                if (!activityGuard.pass()) {
                    return;
                }
                // An activated favorite button saves the palette as a custom one, shows a short
                // dialog and logs the event; otherwise the current palette is looked up again
                // through onPalettePickerClick.
                if (view.isActivated()) {
                    saveCustomPalette(item);
                    new AutoDismissDialog(getActivity()).show();
                    new YMKFeatureRoomOperationEvent.Event(YMKFeatureRoomOperationEvent.Operation.FAVORITE).log();
                } else {
                    onPalettePickerClick();
                }
            }
        });
        shadowPaletteStore.setCallback(colorPickerHandler);
    }

    private void setupPaletteBrowser() {
        // The browser starts hidden. Its container is clickable only while the browser is visible,
        // so a tap outside it closes the browser through hidePaletteBrowser.
        browserPanel = new EyeShadowBrowserPanel.Builder()
            .setFragment(this)
            .setRootView(findView(R.id.paletteBrowser))
            .setSkuManager(skuUnit2)
            .setPanelHost(skuUnit)
            .build();
        browserPanel.hide();
        final View container = setupPaletteBrowserContainer();
        browserPanel.setPanelListener(new EyeShadowBrowserPanel.PanelListener() {
            @Override
            public void onPanelVisibility(boolean anim) {
                container.setClickable(true);
            }

            @Override
            public void onPanelClosed(boolean anim) {
                container.setClickable(false);
            }
        });
        browserPanel.setSelectionListener(new EyeShadowBrowserPanel.SelectionListener() {
            @Override
            public void onPaletteSelected(Palette palette, boolean fromMore) {
                // A pick from the "more" list while every palette entry is a default one switches
                // to the COLOR_5 category instead of applying the palette.
                if (fromMore && paletteAdapter.isAllDefault()) {
                    selectFavoriteCategory();
                    return;
                }
                notifyApplyEvent();
                // The palette is applied and patterns reload with BUILD_IMAGE, which saves
                // palette, pattern and colors and renders once patterns arrive.
                applyPalette(palette);
                refreshPatterns(InitMode.BUILD_IMAGE);
            }
        });
        browserPanel.setMoreClickListener(createClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the download page for the eye shadow category; the click guard wraps the
                // listener.
                skuUnit.openDownloadPage(CategoryType.EYE_SHADOWS, getString(R.string.beautifier_eye_shadow));
            }
        }));
    }

    private View setupPaletteBrowserContainer() {
        paletteBrowserContainer = findView(R.id.paletteBrowserContainer);
        paletteBrowserContainer.setOnClickListener(createClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePaletteBrowser();
            }
        }));
        paletteBrowserContainer.setClickable(false);
        return paletteBrowserContainer;
    }

    private void hidePaletteBrowser() {
        browserPanel.hide();
        paletteBrowserContainer.setClickable(false);
    }

    private void selectFavoriteCategory() {
        // Selects whatever position indexOfCategory returns for COLOR_5 and applies the perfect
        // metadata, which reloads the palettes for that category with SERIES_CHANGE.
        categoryAdapter.setSelectedPosition(categoryAdapter.indexOfCategory(PaletteCategory.COLOR_5));
        applySkuMetadata(SkuManager3.perfectMetadata);
    }

    /**
     * Finds the position of the category, falling back to the default category and then to the first one.
     */
    private static int findCategoryIndex(EyeShadowPaletteCategoryAdapter categoryAdapter, PaletteCategory category) {
        int position = categoryAdapter.indexOfCategory(category);
        if (position < 0) {
            position = findDefaultCategoryIndex(categoryAdapter);
        }
        return position < 0 ? 0 : position;
    }

    /**
     * DEFAULT is the category whose color count is 3, so this returns the position of COLOR_3, or
     * a negative value when it is absent.
     */
    private static int findDefaultCategoryIndex(EyeShadowPaletteCategoryAdapter categoryAdapter) {
        return categoryAdapter.indexOfCategory(PaletteCategory.DEFAULT);
    }

    /**
     * The store receives the palette as given, but the SKU unit receives Palette.NONE when the
     * adapter has no selection. The adapter then selects by that palette's id, both by position
     * and through selectById, and scrolls to it.
     */
    private void applyPalette(Palette palette) {
        shadowPaletteStore.applyPalette(palette);
        if (!paletteAdapter.hasSelection()) {
            palette = Palette.NONE;
        }
        setPaletteAndPending(palette);
        updatePaletteView();
        final int position = paletteAdapter.indexOfId(palette.getId());
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.selectById(palette.getId());
        scrollToSelected(paletteRecycler);
    }

    private void initPaletteView() {
        paletteView = new EyeShadowPaletteView(this);
    }

    /**
     * Gives the edit center an empty eye shadow item with no-SKU metadata, so getDataEdit in
     * setupColorPicker and later saves always find one.
     */
    private void ensureDataEdit() {
        final DataEditCenter editCenter = getEditCenter();
        if (editCenter.getEyeShadow() == null) {
            editCenter.setEyeShadow(new PatternItem(SkuManager3.noSkuMetadata, new ArrayList<PatternEntry>()));
        }
    }

    /**
     * The palette view is only refreshed while the sub-palette is open; otherwise it keeps its
     * previous colors.
     */
    private void updatePaletteView() {
        if (shadowPaletteStore.isSubPaletteOpen()) {
            paletteView.setColors(shadowPaletteStore.getSelectedPalette().getColors());
        }
    }

    /**
     * Returns UNDEFINED both before the category adapter exists and while it has no selection.
     */
    private PaletteCategory currentCategory() {
        return categoryAdapter != null && categoryAdapter.hasSelection() ?
            categoryAdapter.getCurrentItem().category : PaletteCategory.UNDEFINED;
    }

    private static void notifyApplyEvent() {
        YMKApplyBaseEvent.recordUserApply();
    }

    /**
     * Restores the palette selection for the mode, then shows or stops the panel. For a builtin
     * SKU the store is reset and, in modes with RESET_PERFECT_STYLE_UNIT, prepared and refilled,
     * and the browser reselects the original palette unless its colors were edited. Only
     * UPDATE_ITEMS reaches the branch that reloads the browser category.
     */
    private void initWithMode(InitMode mode) {
        final Palette selectedItem = resolvePalette(mode, skuUnit2.getPalette());
        updateDefaults(selectedItem);
        if (skuUnit2.isBuiltin()) {
            shadowPaletteStore.resetState();
            if (mode.needsResetUnit()) {
                shadowPaletteStore.prepare();
                applyPaletteForMode(selectedItem, mode);
                final ShadowPaletteStore.ShadowPalette selected = shadowPaletteStore.getSelectedPalette();
                final Palette original = selected.getOriginalPalette();
                reselectPalette(hasChangedColors(selected) ? null : original);
            } else if (mode.needsFetchPalette()) {
                FutureHelper.addCallback(reselectPalette(null),
                    ActivityGuard.wrap(ActivityGuard.guard(this),
                        new FileDownloadCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                applyResult((Boolean) result);
                            }

                            public void applyResult(Boolean result) {
                                updatePerfectColor(skuUnit2.getSku());
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        }));
            }
        }
        // SAVE_CUSTOM_PALETTE is the only mode without FETCH_PATTERN, so it ends the pending
        // reload here; every other mode ends it in PatternFetchCallback.
        if (mode.needsFetchPattern()) {
            refreshPatterns(mode);
        } else {
            clearCallbackPending();
        }
    }

    /**
     * Cases: if the palette is found, a builtin SERIES_CHANGE with Palette.NONE picks the first
     * palette, otherwise the found item is selected and scrolled to. If it is not found, a builtin
     * SERIES_CHANGE also picks the first palette. History modes clear the selection and return the
     * requested palette unchanged. Any other mode falls back to Palette.NONE and marks the palette
     * changed.
     */
    private Palette resolvePalette(InitMode mode, Palette resetPalette) {
        Palette selectPalette = resetPalette;
        int found = findPaletteIndex(selectPalette);
        if (found >= 0) {
            if (skuUnit2.isBuiltin() && mode == InitMode.SERIES_CHANGE && selectPalette == Palette.NONE) {
                selectPalette = selectFirstPalette();
            } else {
                paletteAdapter.setSelectedPosition(found);
                scrollToSelected(paletteRecycler);
                updateLimits();
            }
        } else if (skuUnit2.isBuiltin() && mode == InitMode.SERIES_CHANGE) {
            selectPalette = selectFirstPalette();
        } else {
            if (mode.isHistoryChange()) {
                paletteAdapter.clearSelection();
                return selectPalette;
            }
            selectPalette = Palette.NONE;
            setPaletteAndPending(selectPalette);
        }
        return selectPalette;
    }

    /**
     * A PerfectStylePaletteAdapter is searched first by indexOfId and then by findPosition; other
     * adapters use indexOf. A negative result means the palette is not in the list.
     */
    private int findPaletteIndex(Palette palette) {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            final int found = paletteAdapter.indexOfId(palette.getId());
            return found < 0 ? ((PerfectStylePaletteAdapter) paletteAdapter).findPosition(palette.getId()) : found;
        }
        return paletteAdapter.indexOf(palette.getId());
    }

    /**
     * For a PerfectStylePaletteAdapter the original palette behind the first non-default item is
     * returned; with no such item the result is Palette.NONE. Either way, selection and the SKU
     * unit are updated to it.
     */
    private Palette selectFirstPalette() {
        Palette ret;
        final int firstPosition = paletteAdapter.indexOfFirstNonDefault();
        if (firstPosition >= 0) {
            if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
                final PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter) paletteAdapter;
                ret = adapter.getItem(firstPosition).getShadowPalette().getOriginalPalette();
            } else {
                ret = paletteAdapter.getItem(firstPosition).getPalette();
            }
        } else {
            ret = Palette.NONE;
        }
        paletteAdapter.setSelectedPosition(paletteAdapter.indexOfId(ret.getId()));
        setPaletteAndPending(ret);
        return ret;
    }

    /**
     * A Palette.NONE result stops the panel; any other palette shows the secondary panel for the
     * SKU unit.
     */
    private void updateDefaults(Palette palette) {
        if (palette == Palette.NONE) {
            stopPanel();
        } else {
            showSecondaryPanel(skuUnit2);
        }
    }

    private boolean isCallbackPending() {
        return callbackPending;
    }

    private void setCallbackPending() {
        callbackPending = true;
    }

    /**
     * The flag is cleared before the deferred reload runs, so that reload can set it again, and
     * the slot is reset afterwards so the deferred reload runs only once.
     */
    private void clearCallbackPending() {
        callbackPending = false;
        pendingCallback.run();
        pendingCallback = Runnables.doNothing();
    }

    /**
     * This is the single entry point for reloading palettes and patterns. Every path that sets the
     * pending flag must end in clearCallbackPending, either through initWithMode,
     * PatternFetchCallback or an empty or failed PaletteFetchCallback result.
     */
    private void refreshItems(final InitMode mode) {
        // Returns before setting the pending flag, so a failed guard leaves no reload pending.
        if (!activityGuard.pass()) {
            return;
        }
        setCallbackPending();
        // Modes that fetch patterns first refresh the store's palette and switch back to the color
        // tab, except the modes flagged DO_NOT_CHANGE_TAB.
        if (mode.needsFetchPattern()) {
            shadowPaletteStore.refreshPalette();
            if (!mode.keepsTab()) {
                tabUnit.selectTab(tabUnit.colorTab);
            }
        }
        final SkuMetadata metadata = skuUnit2.getSku();
        // The palette list is reused, and initWithMode runs synchronously, only when the SKU
        // matches the last loaded one and the mode does not ask for FETCH_PALETTE; otherwise a
        // fresh, empty adapter is installed and the palettes load on the thread pool.
        if (SkuMetadata.isSame(currentMetadata, metadata)
            && !mode.needsFetchPalette()) {
            initWithMode(mode);
        } else {
            currentMetadata = metadata;
            setupPaletteAdapter();
            setupPaletteRecycler();
            ListenableFutureTask<List<Palette>> task = ListenableFutureTask.create(new Callable<List<Palette>>() {
                @Override
                public List<Palette> call() throws Exception {
                    return loadPatterns();
                }

                // getData and getColors are called on each palette while still on the worker
                // thread, so their results are discarded here and any loading they do happens
                // before the main-thread callback.
                public List<Palette> loadPatterns() throws Exception {
                    final List<Palette> palettes = loadPalettes();
                    for (Palette each : palettes) {
                        each.getData();
                        each.getColors();
                    }
                    return palettes;
                }

                // Non-builtin SKUs supply all of their palettes; the favorite category supplies
                // the user's palettes; otherwise palettes are filtered by the selected category's
                // color count, which is -1 when no category is selected.
                private List<Palette> loadPalettes() {
                    if (!skuUnit2.isBuiltin()) {
                        return skuUnit2.getPalettes();
                    }
                    if (categoryAdapter.hasSelection() && categoryAdapter.isFavorite(categoryAdapter.getSelectedPosition())) {
                        return skuUnit2.getUserPalettes();
                    }
                    return skuUnit2.getPalettes(currentCategory().colorCount);
                }
            });
            // The result is handled on the main thread through the activity guard; the busy
            // session opened here is closed in FetchCallback.onFinish.
            FutureHelper.addCallback(task,
                ActivityGuard.wrap(ActivityGuard.guard(this),
                    new PaletteFetchCallback(mode, createBusySession(1500L, 0))), CallingThread.MAIN);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    /**
     * Patterns load on the thread pool and are applied by PatternFetchCallback on the main thread,
     * which also clears the pending reload.
     */
    private void refreshPatterns(final InitMode mode) {
        if (!activityGuard.pass()) {
            return;
        }
        final ListenableFutureTask<List<EyeShadowPatternAdapter.PatternItem>> task = ListenableFutureTask.create(this::fetchPatternValues);
        FutureHelper.addCallback(task, ActivityGuard.wrap(ActivityGuard.guard(this),
            new PatternFetchCallback(mode, createBusySession(1500L, 0))), CallingThread.MAIN);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * When describeItem reports true for the selected palette position, only the patterns from
     * listSelectedFiles are offered; otherwise all patterns of the SKU. Lists.transform wraps each
     * one in a PatternItem lazily as the list is read.
     */
    private List fetchPatternValues() throws Exception {
        final List<Pattern2> values = paletteAdapter.describeItem(paletteAdapter.getSelectedPosition())
            ? paletteAdapter.listSelectedFiles(skuUnit2)
            : skuUnit2.getPatterns();
        return Lists.transform(values, EyeShadowPatternAdapter.PatternItem::new);
    }

    /**
     * Saves the palette and pattern, and the colors only when both are set. The image is rendered
     * once if any of the saves reported MODIFIED.
     */
    private void applyPaletteOrPattern() {
        final Palette palette = currentPalette();
        final SavingResult paletteResult = savePalette(palette);
        boolean changed = paletteResult.isSuccess();
        Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + paletteResult.name());

        final Pattern2 pattern;
        if (patternAdapter.hasSelection()) {
            pattern = patternAdapter.getSelectedItem().getPattern();
        } else {
            pattern = Pattern2.NONE;
        }
        final SavingResult patternResult = savePattern(pattern);
        changed |= patternResult.isSuccess();
        Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + patternResult.name());

        // With a sub-palette, intensities are fetched with a blocking call and applied by
        // sub-palette index. For example, indices [0, 2, 4] with 4 colors and intensities [50, 60]
        // set color 0 to 50 and color 2 to 60 and skip 4. Entries are then created for index 0
        // (slot 0) and index 2 (slot 1).
        if (palette != Palette.NONE && pattern != Pattern2.NONE) {
            final String patternId = pattern.getId();
            final String paletteId = palette.getId();
            List<ColorEntry> colors = palette.isCustom()
                ? shadowPaletteStore.getSelectedPalette().getEditedColors()
                : palette.getColorEntries();
            final SavingResult colorsResult;
            if (!TextUtils.isEmpty(palette.getSubGuid())) {
                List<Integer> intensities = PanelDataCenter
                    .getSubPaletteIntensitiesAsync(patternId, paletteId, palette.getSubGuid())
                    .blockingGet();
                for (int i = 0; i < palette.getSubPaletteIndices().size(); i++) {
                    if (i < intensities.size() && palette.getSubPaletteIndices().get(i) < colors.size()) {
                        colors.get(palette.getSubPaletteIndices().get(i)).setIntensity(intensities.get(i));
                    }
                }
                List<PatternEntry> colorEntries = new ArrayList<>();
                for (int i = 0; i < palette.getSubPaletteIndices().size(); i++) {
                    if (palette.getSubPaletteIndices().get(i) < colors.size()) {
                        colorEntries.add(new PatternEntry(patternId, paletteId, palette.getSubPaletteIndices().get(i), i, colors));
                    }
                }
                colorsResult = saveColorEntries(colorEntries);
            } else {
                applyTemplateColors(colors, PanelDataCenter.getPatternPaletteIntensities(patternId, paletteId));
                colorsResult = saveColors(colors);
            }
            changed |= colorsResult.isSuccess();
            Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(colors)=" + colorsResult.name());
        }
        if (changed) {
            applyStylist(true, true);
        }
    }

    /**
     * With a PerfectStylePaletteAdapter the original palette behind the selected shadow palette is
     * returned, not the item's own palette.
     */
    private Palette currentPalette() {
        if (!paletteAdapter.hasSelection()) {
            return Palette.NONE;
        }
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            return ((PerfectStylePaletteAdapter) paletteAdapter)
                .getSelectedItem()
                .getShadowPalette()
                .getOriginalPalette();
        }
        return paletteAdapter.getSelectedItem().getPalette();
    }

    /**
     * Creates and stores an empty eye shadow item with no-SKU metadata when the edit center has
     * none, so callers never receive null.
     */
    private PatternItem getDataEdit() {
        final DataEditCenter editCenter = getEditCenter();
        PatternItem entry = editCenter.getEyeShadow();
        if (entry == null) {
            entry = new PatternItem(SkuManager3.noSkuMetadata, new ArrayList<PatternEntry>());
            editCenter.setEyeShadow(entry);
        }
        return entry;
    }

    /**
     * Two empty ids normalize the stored id to "" and count as unchanged. Otherwise the SKU
     * metadata is updated first; if that installed a new PatternItem, the id is written into the
     * new item, because the old one is no longer held by the edit center.
     */
    private SavingResult savePalette(Palette palette) {
        final PatternItem edit = getDataEdit();
        final String original = edit.getPaletteId();
        final String current = palette.getId();
        if (TextUtils.isEmpty(original) && TextUtils.isEmpty(current)) {
            edit.setPaletteGuid("");
            return SavingResult.UNCHANGED;
        }
        if (TextUtils.equals(original, current)) {
            return SavingResult.UNCHANGED;
        }
        final boolean newEdit = replaceSkuMetadata(skuUnit2.getSku()).isSuccess();
        final PatternItem target = newEdit ? getDataEdit() : edit;
        target.setPaletteGuid(palette.getId());
        return SavingResult.MODIFIED;
    }

    /**
     * Follows the same rules as savePalette, but for the pattern id.
     */
    private SavingResult savePattern(Pattern2 pattern) {
        final PatternItem edit = getDataEdit();
        final String original = edit.getPatternId();
        final String current = pattern.getId();
        if (TextUtils.isEmpty(original) && TextUtils.isEmpty(current)) {
            edit.setPatternGuid("");
            return SavingResult.UNCHANGED;
        }
        if (TextUtils.equals(original, current)) {
            return SavingResult.UNCHANGED;
        }
        final boolean newEdit = replaceSkuMetadata(skuUnit2.getSku()).isSuccess();
        final PatternItem target = newEdit ? getDataEdit() : edit;
        target.setPatternGuid(pattern.getId());
        return SavingResult.MODIFIED;
    }

    /**
     * Compared with colorsEqual; on a difference the colors go into the current item, re-read
     * after a possible metadata replacement.
     */
    private SavingResult saveColors(List<ColorEntry> colors) {
        final ColorSlotBase edit = getDataEdit();
        if (colorsEqual(edit.getColorEntries(), colors)) {
            return SavingResult.UNCHANGED;
        }
        final boolean newEdit = replaceSkuMetadata(skuUnit2.getSku()).isSuccess();
        final ColorSlotBase target = newEdit ? getDataEdit() : edit;
        target.setColors(colors);
        return SavingResult.MODIFIED;
    }

    /**
     * Compared with entriesEqual, which looks only at isSameAs and the color index of each entry.
     */
    private SavingResult saveColorEntries(List<PatternEntry> colors) {
        final PatternItem edit = getDataEdit();
        if (entriesEqual(edit.getEntries(), colors)) {
            return SavingResult.UNCHANGED;
        }
        final boolean newEdit = replaceSkuMetadata(skuUnit2.getSku()).isSuccess();
        final PatternItem target = newEdit ? getDataEdit() : edit;
        target.setEntries(colors);
        return SavingResult.MODIFIED;
    }

    /**
     * The item is replaced only when the metadata guid differs; the new item is built from the new
     * metadata and the old item's entries and is put into the edit center.
     */
    private SavingResult replaceSkuMetadata(SkuMetadata metadata) {
        final PatternItem oldItem = getDataEdit();
        if (TextUtils.equals(oldItem.getSkuMetadata().getGuid(), metadata.getGuid())) {
            return SavingResult.UNCHANGED;
        }
        final PatternItem newItem = new PatternItem(metadata, oldItem.getEntries());
        getEditCenter().setEyeShadow(newItem);
        return SavingResult.MODIFIED;
    }

    /**
     * Passing true for applyBeautify requests beautify, smooth skin and sharpen; passing false
     * requests smooth skin only. The request carries a new DataEditCenter built from the panel's
     * edit center, and the picker buttons are refreshed first.
     */
    private void applyStylist(boolean refresh, boolean applyBeautify) {
        if (!activityGuard.pass()) {
            return;
        }
        if (paletteAdapter.hasSelection()) {
            updateDefaults(currentPalette());
        }
        applyPatternItem(getDataEdit());
        BeautifierTaskInfo taskInfo = applyBeautify
            ? BeautifierTaskInfo.newBuilder().setBeautify().setSmoothSkin().setSharpen().build()
            : BeautifierTaskInfo.newBuilder().setSmoothSkin().build();
        applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getEditCenter()), taskInfo)
            .setScheduler(Stylist.getInstance().scheduler)
            .setRefresh(refresh)
            .build());
    }

    /**
     * Returns whether the colors of the shadow palette differ from those of its original palette.
     */
    private boolean hasChangedColors(ShadowPaletteStore.ShadowPalette preferred) {
        // The shadow palette's current colors are compared with its palette's colors after the
        // template intensities for the current pattern are applied.
        final List<ColorEntry> colors = preferred.getColors();
        final Palette palette = preferred.getPalette();
        List<ColorEntry> paletteColors = palette.getColorEntries();
        List<ColorEntry> originalPaletteColors = new ArrayList<>();
        // With a sub-palette, only the colors at the sub-palette indices are taken, skipping
        // indices past the end: indices [1, 3] with three colors keep only color 1.
        if (TextUtils.isEmpty(palette.getSubGuid())) {
            originalPaletteColors.addAll(palette.getColors());
        } else {
            for (Integer index : palette.getSubPaletteIndices()) {
                int intValue = index;
                if (intValue < paletteColors.size()) {
                    originalPaletteColors.add(paletteColors.get(intValue));
                }
            }
        }
        applyTemplateColors(originalPaletteColors, !TextUtils.isEmpty(palette.getSubGuid())
            ? PanelDataCenter.getSubPaletteIntensitiesAsync(skuUnit2.getPattern().getId(), palette.getId(), palette.getSubGuid()).blockingGet()
            : PanelDataCenter.getPatternPaletteIntensities(skuUnit2.getPattern().getId(), palette.getId()));
        return !colorsEqual(originalPaletteColors, colors);
    }

    /**
     * Lists of different size are unequal; two empty lists are equal. Each position must pass
     * equals and also match color, intensity and shimmer.
     */
    private static boolean colorsEqual(List<ColorEntry> a, List<ColorEntry> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); ++i) {
            ColorEntry x = a.get(i);
            ColorEntry y = b.get(i);
            if (!x.equals(y)
                || x.getColor() != y.getColor()
                || x.getIntensity() != y.getIntensity()
                || x.getShimmer() != y.getShimmer()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entries are compared position by position with isSameAs plus the color index; the color
     * lists inside the entries are not compared.
     */
    private static boolean entriesEqual(List<PatternEntry> a, List<PatternEntry> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); ++i) {
            if (!a.get(i).isSameAs(b.get(i)) || a.get(i).getColorIndex() != b.get(i).getColorIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes (changed, exists) on the thread pool and updates the store on the main thread: the
     * first row is VISIBLE only when changed. The second row needs the original palette to exist
     * and either no changes or a different current palette id. For example, changed and existing
     * with the same id shows the first row without the second.
     */
    private void fetchPaletteAsync(final ShadowPaletteStore.ShadowPalette target) {
        final ListenableFutureTask<Pair<Boolean, Boolean>> task =
            ListenableFutureTask.create(() -> loadPaletteFlags(target));
        FutureHelper.addCallback(task,
            ActivityGuard.wrap(ActivityGuard.guard(this),
                new FileDownloadCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        applyFlags((Pair<Boolean, Boolean>) result);
                    }

                    public void applyFlags(Pair<Boolean, Boolean> result) {
                        final boolean changed = result.first;
                        final boolean exists = result.second;
                        final int visibility = changed ? View.VISIBLE : View.GONE;
                        final boolean secondLine = exists && (!changed || !target.getOriginalPalette().getId().equals(target.getPalette().getId()));
                        shadowPaletteStore.updateVisibility(visibility, secondLine);
                        scrollToSelected(paletteRecycler);
                    }
                }));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    private Pair<Boolean, Boolean> loadPaletteFlags(ShadowPaletteStore.ShadowPalette target) throws
        Exception {
        return new Pair<>(hasChangedColors(target), PanelDataCenter.hasPalette(target.getOriginalPalette().getId()));
    }

    /**
     * Modes with SETUP_PERFECT_STYLE_BY_SETTING also load the saved edit colors into the store and
     * reapply the SKU unit's pattern with the palette's initial colors.
     */
    private void applyPaletteForMode(Palette palette, InitMode mode) {
        shadowPaletteStore.setPalette(palette);
        browserPanel.applySelection(palette);
        if (mode.needsPerfectSetup()) {
            ColorSlotBase edit = getDataEdit();
            shadowPaletteStore.setPaletteColors(palette, edit.getColorEntries());
            shadowPaletteStore.applyPattern(skuUnit2.getPattern(), shadowPaletteStore.getSelectedPalette().getInitialColors());
        }
    }

    /**
     * Leaves the pattern selection unchanged when the pattern is not in the list.
     */
    private void selectPatternIfPresent(Pattern2 pattern) {
        final int index = patternAdapter.indexOf(pattern.getId());
        if (index >= 0) {
            patternAdapter.setSelectedPosition(index);
        }
    }

    /**
     * applySkuUnit emits whether the template needs a refresh, and handleTemplateChange uses that
     * to choose the reload mode.
     */
    @Override
    protected io.reactivex.Completable applyTemplate(MakeupSetting setting) {
        return applySkuUnit(skuUnit2).flatMapCompletable(this::handleTemplateChange);
    }

    /**
     * With a refresh, a builtin SKU whose category changed reloads with SERIES_CHANGE, and
     * anything else with BUILD_IMAGE; without a refresh the mode is REENTER_PANEL. scheduleInit
     * defers the reload while another is running.
     */
    private CompletableSource handleTemplateChange(Boolean refresh) throws Exception {
        colorPickerUnit.setSkuId(skuUnit2.getSku().getGuid());
        replaceSkuMetadata(skuUnit2.getSku());
        restoreBrowserState();
        final boolean changed = refreshCategoryState();
        scheduleInit(refresh ? (skuUnit2.isBuiltin() && changed)
            ? InitMode.SERIES_CHANGE : InitMode.BUILD_IMAGE : InitMode.REENTER_PANEL);
        hidePaletteBrowser();
        return io.reactivex.Completable.complete();
    }

    /**
     * Only a PerfectStylePaletteAdapter that already contains the SKU unit's palette gets it
     * applied and scrolled to.
     */
    private void restoreBrowserState() {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter
            && ((PerfectStylePaletteAdapter) paletteAdapter).findPosition(skuUnit2.getPalette().getId()) >= 0) {
            applyPalette(skuUnit2.getPalette());
        }
    }

    /**
     * Rebuilds the category list and selects a category. A custom palette selects FAVORITE when
     * present. Any other palette selects by its color count: the number of sub-palette indices, or
     * the data's count when there are none. Two sub indices give COLOR_2, while a count of 6 gives
     * UNDEFINED and falls back to the default. With Palette.NONE the previous category is kept.
     */
    private boolean refreshCategoryState() {
        final PaletteCategory oldCategory = currentCategory();
        setupCategoryAdapter();
        setupCategoryContainer();
        int position = findDefaultCategoryIndex(categoryAdapter);
        if (skuUnit2.isBuiltin()) {
            PaletteCategory current;
            if (((PaletteData) skuUnit2.getPalette().getData()).getSourceType() == YMKPrimitiveData.SourceType.CUSTOM
                && categoryAdapter.indexOfCategory(PaletteCategory.FAVORITE) >= 0) {
                current = PaletteCategory.FAVORITE;
            } else if (skuUnit2.getPalette() != Palette.NONE) {
                int colorCount = CollectionUtils.isEmpty((Collection) skuUnit2.getPalette().getSubPaletteIndices())
                    ? ((PaletteData) skuUnit2.getPalette().getData()).getColorCount()
                    : skuUnit2.getPalette().getSubPaletteIndices().size();
                current = PaletteCategory.fromColorCount(colorCount);
            } else {
                current = oldCategory;
            }
            position = findCategoryIndex(categoryAdapter, current);
        }
        categoryAdapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToItemOrPost(categoryRecycler, position, true);
        // Reports a change only when a category had been selected before; going from UNDEFINED to
        // any category returns false.
        return categoryAdapter.getCurrentItem().category != oldCategory
            && oldCategory != PaletteCategory.UNDEFINED;
    }

    /**
     * While a reload is running, the request replaces any earlier deferred one instead of starting
     * a second reload alongside it.
     */
    private void scheduleInit(final InitMode mode) {
        if (!isCallbackPending()) {
            refreshItems(mode);
        } else {
            pendingCallback = new Runnable() {
                @Override
                public void run() {
                    refreshItems(mode);
                }
            };
        }
    }

    @Override
    protected void onBeforeApply() {
        if (currentCategory() != PaletteCategory.FAVORITE) {
            scheduleInit(InitMode.UPDATE_ITEMS);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getState();
        if (!event.isTriggered()) {
            return;
        }
        addDisposable(skuUnit2.applySession(state)
            .subscribe(() -> handleStateChange(state, event), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * A state whose edit has no eye shadow resets the metadata to no-SKU. Because && binds before
     * ||, the perfect-style history mode is chosen when a builtin SKU changed category or when a
     * palette is missing.
     */
    private void handleStateChange(SessionState state, ImageStateChangedEvent event) throws Exception {
        if (state.getDataEdit() != null && state.getDataEdit().getEyeShadow() == null) {
            replaceSkuMetadata(SkuManager3.noSkuMetadata);
        }
        final boolean changed = refreshCategoryState();
        final boolean hasMissingPalette = isPaletteMissing(event);
        refreshItems(skuUnit2.isBuiltin() && changed || hasMissingPalette
                ? InitMode.HISTORY_CHANGE_FOR_PERFECT_STYLE
                : InitMode.HISTORY_CHANGE
        );
        showSecondaryPanel(skuUnit2);
    }

    /**
     * Returns "" when the state, its edit or its eye shadow is missing, so callers treat those
     * cases as no palette.
     */
    private static String paletteNameOf(SessionState state) {
        if (state != null && state.getDataEdit() != null && state.getDataEdit().getEyeShadow() != null) {
            return state.getDataEdit().getEyeShadow().getPaletteId();
        }
        return "";
    }

    /**
     * Missing means either the current palette id is not in the adapter, or the previous id is no
     * longer known to PanelDataCenter, differs from the current id and is still listed in the
     * adapter. For example, undoing past a deleted custom palette leaves its id in the adapter but
     * not in the data center.
     */
    private boolean isPaletteMissing(ImageStateChangedEvent event) {
        final String curId = paletteNameOf(event.getState());
        final String preId = paletteNameOf(event.getPreviousState());
        boolean missingCurrent = !TextUtils.isEmpty(curId)
            && paletteAdapter.indexOfId(curId) < 0;
        boolean missingPrevious = !TextUtils.isEmpty(preId)
            && !PanelDataCenter.hasPalette(preId)
            && !TextUtils.equals(curId, preId)
            && paletteAdapter.indexOfId(preId) >= 0;
        return missingCurrent || missingPrevious;
    }

    /**
     * Writes the template intensities into the given color entries in place by passing them on to
     * IntensityHelper.setIntensities.
     */
    protected static void applyTemplateColors(List<ColorEntry> colors, List<Integer> intensities) {
        TemplateConsts.IntensityHelper.setIntensities(colors, intensities, 0);
    }

    /**
     * At 100 or more user palettes, a message is shown and nothing is saved. An empty string from
     * createCustomPalette counts as a failed save: the store's save state is cleared and an error
     * is shown.
     */
    private void saveCustomPalette(PerfectStylePaletteAdapter.PaletteItem recentPalette) {
        if (ActivityUtils.isActive(getActivity()) && skuUnit2.getUserPalettes().size() >= 100) {
            new AlertDialog.Builder(getActivity())
                .setDefaults()
                .setMessage(R.string.beautifier_my_palette_reach_maximum)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
            return;
        }
        // store the colors of the recent palette as a new custom palette
        String colors = PanelDataCenter.createCustomPalette((PaletteData) recentPalette.getPalette().getData(),
            (PatternData) skuUnit2.getPattern().getData(), recentPalette.getShadowPalette().getColors());
        if (ActivityUtils.isActive(getActivity()) && TextUtils.isEmpty(colors)) {
            shadowPaletteStore.clearSaveState();
            new AlertDialog.Builder(getActivity())
                .setDefaults()
                .setMessage(R.string.CAF_Message_Info_Save_Error)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
            return;
        }

        // the new palette is committed only if the edited palette is the one currently in use
        String currentPaletteId = getDataEdit().getPaletteId();
        // The new palette is committed to the edit only when the edit currently uses either the
        // item's key or its original palette's id; otherwise only the store's selection changes.
        String newId = recentPalette.getKey();
        String oldId = recentPalette.getShadowPalette().getOriginalPalette().getId();
        boolean isCurrentPalette = TextUtils.equals(currentPaletteId, newId)
            || TextUtils.equals(currentPaletteId, oldId);

        Palette recent = new Palette(SkuManager3.perfectMetadata, colors);
        shadowPaletteStore.selectPalette(recent, recentPalette);
        if (isCurrentPalette) {
            commitPalette(recent);
        }
    }

    /**
     * Saves the id, marks the palette changed on the SKU unit and saves the store's colors. The
     * current image state is then synced and the panel reloads with SAVE_CUSTOM_PALETTE, which
     * ends the pending state inside initWithMode.
     */
    private void commitPalette(Palette recent) {
        savePalette(recent);
        setPaletteAndPending(recent);
        saveColors(shadowPaletteStore.getSelectedPalette().getColors());
        updateSession();
        refreshItems(InitMode.SAVE_CUSTOM_PALETTE);
    }

    /**
     * Reloads the browser's current category and, on success, highlights the given palette when it
     * is not null; failures are ignored. The returned future lets initWithMode chain its own
     * callback.
     */
    private ListenableFuture<Boolean> reselectPalette(final Palette recent) {
        return FutureHelper.addCallback(browserPanel.loadCategory(currentCategory()),
            ActivityGuard.wrap(ActivityGuard.guard(this),
                new FileDownloadCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        applyResult((Boolean) o);
                    }

                    public void applyResult(Boolean result) {
                        if (recent != null) {
                            browserPanel.applySelection(recent);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                })
        );
    }

    /**
     * Copies this panel's edit settings into the edit center of the current image state, when that
     * state and its edit center exist.
     */
    private void updateSession() {
        final SessionStateHolder holder = StatusManager.getInstance().getCurrentImageState();
        // synchronize dataEdit
        if (holder.getCurrentState() != null && holder.getCurrentState().getEditCenter() != null) {
            holder.getCurrentState().getEditCenter().copySpecificSetting(getEditCenter(), true, true);
        }
    }

    private void onPalettePickerClick() {
        // Reselects whatever palette the edit currently stores, by id.
        applyPaletteSelectionByName(getDataEdit().getPaletteId());
    }

    /**
     * The look is removed first; on the main thread the adapter item with that id, if any, is
     * saved, selected in the store and highlighted. The browser is asked to select the name either
     * way, and the emitted flag itself is not used.
     */
    private void applyPaletteSelectionByName(final String itemName) {
        PanelDataCenter.removeLookAsync(itemName, true)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(flag -> selectPaletteInAdapter(itemName, flag), RxSchedulers.ERROR_HANDLER);
    }

    private void selectPaletteInAdapter(String paletteId, Boolean flag) throws Exception {
        int found = paletteAdapter.indexOfId(paletteId);
        if (found >= 0) {
            // The cast assumes the adapter holds PerfectStylePaletteAdapter items, which is the
            // case for a builtin SKU.
            final PerfectStylePaletteAdapter.PaletteItem info = (PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getItem(found);
            final Palette palette = info.getPalette();
            savePalette(palette);
            shadowPaletteStore.selectPalette(palette, info);
            browserPanel.applySelection(palette);
        }
        browserPanel.selectPaletteByName(paletteId);
    }

    /**
     * Same removal as above, but the flag is passed through as an Observable so callers can react
     * when the removal and reselection finish.
     */
    private Observable<Boolean> fetchPalette(final String itemName) {
        return PanelDataCenter.removeLookAsync(itemName, true)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map(flag -> setPaletteFromFlag(itemName, flag)).toObservable();
    }

    /**
     * Only a PerfectStylePaletteAdapter containing the item is changed: the item is removed and a
     * neighbour is selected through PaletteSelector, which calls selectPaletteAt.
     */
    private Boolean setPaletteFromFlag(String itemName, Boolean flag) throws Exception {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            final PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter) this.paletteAdapter;
            final int targetPosition = adapter.findPosition(itemName);
            if (targetPosition >= 0) {
                new PaletteSelector(adapter, targetPosition) {
                    @Override
                    void onSelect(int position) {
                        selectPaletteAt(position);
                    }
                }.run();
            }
        }
        return flag;
    }

    /**
     * A null recycler is skipped, since scrolls can be requested before setupPatternRecycler has
     * run.
     */
    private static void scrollToSelected(RecyclerView recycler) {
        if (recycler != null) {
            RecyclerViewUtils.scrollToItemWithRetry(recycler, ((RecyclerAdapter) recycler.getAdapter()).getSelectedPosition());
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuPanelHandler;
    }

    /**
     * Handles the manual color picker and the store's panel actions. Picker edits are cached per
     * SKU, palette and color index in ColorPickerCache; saved results go to ColorPickerStore
     * records and then to PanelDataCenter.
     */
    private final class ColorPickerHandler extends ColorPickerListener.Adapter implements ShadowPaletteStore.PanelActions {
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(EyeShadowPanel.this);

        /**
         * With sub-palette indices, the colors argument is not used: entries are rebuilt from the
         * palette data's stored colors and intensities. Intensity i goes to the color at sub index
         * i when both exist. Without sub indices, the given colors are saved as they are. Either
         * way the image is rendered.
         */
        @Override
        public void applyColors(List<ColorEntry> colors) {
            Pattern2 pattern = skuUnit2.getPattern();
            Palette palette = skuUnit2.getPalette();
            if (!CollectionUtils.isEmpty((Collection) palette.getSubPaletteIndices())) {
                final PaletteData data = (PaletteData) palette.getData();
                List<ColorEntry> oldColors = PanelDataCenter.getColorsOfPalette(data);
                for (int i = 0; i < data.getIntensities().size(); i++) {
                    if (i < palette.getSubPaletteIndices().size()
                        && palette.getSubPaletteIndices().get(i) < oldColors.size()) {
                        oldColors.get(palette.getSubPaletteIndices().get(i)).setIntensity(data.getIntensities().get(i));
                    }
                }
                List<PatternEntry> colorEntries = new ArrayList<>();
                for (int i = 0; i < palette.getSubPaletteIndices().size(); i++) {
                    if (palette.getSubPaletteIndices().get(i) < oldColors.size()) {
                        colorEntries.add(new PatternEntry(pattern.getId(), palette.getId(), palette.getSubPaletteIndices().get(i), i, oldColors));
                    }
                }
                saveColorEntries(colorEntries);
            } else {
                saveColors(colors);
            }
            applyStylist(true, true);
        }

        @Override
        public io.reactivex.Completable buildColorChangeCompletable() {
            Palette palette = skuUnit2.getPalette();
            final PatternEntry entry = getDataEdit().getEntries().get(colorPickerUnit.getSelectedIndex());
            ColorPickerCache.getInstance().addColor(palette.getSkuId(), palette.getId(), entry.getColorIndex(),
                entry.getColors().get(entry.getColorIndex()));
            return buildSaveCompletable();
        }

        /**
         * Cancelling stores a record of the current picker state so the colors can be restored
         * later.
         */
        @Override
        public void onCancel() {
            saveColorPickerCache();
        }

        @Override
        public void onReset() {
            paletteAdapter.notifyItemsChanged();
        }

        @Override
        public void onSelectedIndexChanged(int index) {
            if (colorPickerUnit.getSelectedIndex() == index) {
                return;
            }
            colorPickerUnit.setSelectedIndex(index);
        }

        @Override
        public void onSave() {
            final Palette palette = skuUnit2.getPalette();
            final Pattern2 pattern = skuUnit2.getPattern();
            final PatternItem target = buildWorkingPalette().getEyeShadow();
            final List<ColorEntry> colorEntries = target.getColorEntries();
            final BusySession busySession = showBusy();
            for (int position = 0; position < colorEntries.size(); position++) {
                int index = !TextUtils.isEmpty(palette.getSubGuid())
                    ? palette.getSubPaletteIndices().get(position) : position;
                ColorPickerCache.getInstance().addColor(palette.getSkuId(), palette.getId(), index, colorEntries.get(position));
            }
            addDisposable(io.reactivex.Completable.defer(() -> deferredSave(colorEntries, target, palette, pattern))
                .andThen(io.reactivex.Completable.defer(() -> buildCacheCompletable(palette)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(() -> removeFromCache(palette), RxSchedulers.ERROR_HANDLER));
        }

        /**
         * An empty color list completes without saving; otherwise the picker reflects the working
         * item before the save, and the colors are applied and recorded on the main thread
         * afterwards.
         */
        private CompletableSource deferredSave(List<ColorEntry> colorEntries, PatternItem target, Palette palette, Pattern2 pattern) throws Exception {
            if (!CollectionUtils.isEmpty((Collection) colorEntries)) {
                applyPatternItem(target);
                return buildSaveCompletable()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .andThen(io.reactivex.Completable.fromRunnable(() -> applyAndSave(colorEntries, palette, pattern)));
            }
            return io.reactivex.Completable.complete();
        }

        private void applyAndSave(List<ColorEntry> colorEntries, Palette palette, Pattern2 pattern) {
            applyColors(colorEntries);
            ColorPickerStore.getInstance().saveRecord(palette.getId(), pattern.getId(), palette.getSubGuid());
        }

        /**
         * Each stored record for this palette and sub-palette updates its palette intensities;
         * flatMapCompletable completes when all the updates have.
         */
        private CompletableSource buildCacheCompletable(Palette palette) throws Exception {
            return Observable.fromIterable(ColorPickerStore.getInstance()
                .getRecords(palette.getId(), palette.getSubGuid()))
                .flatMapCompletable(record -> buildRecordCompletable(record));
        }

        private CompletableSource buildRecordCompletable(ColorPickerStore.ColorPickerRecord record) throws Exception {
            return PanelDataCenter.updatePaletteIntensities(record.getPaletteId(), record.getPatternId(),
                PanelDataCenter.getColorIndexList((Iterable) record.getColors()));
        }

        private void removeFromCache(Palette palette) throws Exception {
            ColorPickerStore.getInstance().removeRecord(palette.getId(), palette.getSubGuid());
        }

        @Override
        public void openCamera() {
            PaletteData palette = (PaletteData) skuUnit2.getPalette().getData();
            PatternData pattern = (PatternData) skuUnit2.getPattern().getData();
            EyeShadowPanel.this.startActivity(new Intent(EyeShadowPanel.this.getContext(), CameraActivity.class)
                .putExtra(EyeShadowPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("SkuType", EyeShadowPanel.this.getBeautyMode().getFeatureType().toString())
                .putExtra("SkuGuid", skuUnit2.getSku().getGuid())
                .putExtra("SkuItemGuid", palette.getGuid())
                .putExtra("PatternGuid", pattern.getGuid())
                .putExtra("PaletteGuid", palette.getGuid())
                .putExtra("subPalette", skuUnit2.getPalette().getSubGuid()));
        }

        @Override
        public void startCompare() {
            compareHandler.show(colorPickerUnit, buildWorkingPalette());
        }

        @Override
        public void stopCompare() {
            compareHandler.hide(colorPickerUnit);
        }

        /**
         * When the sub-palette is open, the picker's colors and index are pushed to the store
         * first. The palette data then receives the colors: with a sub guid each edited color
         * replaces its sub-index slot, so indices [0, 2] with colors [X, Y] set slots 0 and 2;
         * otherwise the picker list replaces the whole list.
         */
        io.reactivex.Completable buildSaveCompletable() {
            if (shadowPaletteStore.isSubPaletteOpen()) {
                List<ColorEntry> stagingColors = colorPickerUnit.getColors();
                shadowPaletteStore.setSelectedIndex(colorPickerUnit.getSelectedIndex());
                shadowPaletteStore.setColors(stagingColors);
            }
            List<ColorEntry> oldColors = colorPickerUnit.getColors();
            PaletteData ppd = (PaletteData) skuUnit2.getPalette().getData();
            PatternData spd = (PatternData) skuUnit2.getPattern().getData();
            List<ColorEntry> colors = PanelDataCenter.getColorsOfPalette(ppd);
            skuUnit2.setPalette(currentPalette());
            if (!TextUtils.isEmpty(skuUnit2.getPalette().getSubGuid())) {
                List<Integer> editIndexes = skuUnit2.getPalette().getSubPaletteIndices();
                for (int i = 0; i < oldColors.size(); i++) {
                    if (i < editIndexes.size()) {
                        colors.set(editIndexes.get(i), oldColors.get(i));
                    }
                }
                ppd.setColorIndexes(editIndexes);
            } else {
                colors = oldColors;
            }
            ppd.setColors(colors);
            if (paletteAdapter.getTrigger()
                && paletteAdapter instanceof EyeShadowPaletteAdapter) {
                ((EyeShadowPaletteAdapter) paletteAdapter).updateSubPaletteColors(colors, ppd.getGuid());
            }
            // The intensities stored with the palette come from the picker colors in picker order,
            // one for each color.
            List<Integer> intensities = new ArrayList<>();
            for (ColorEntry entry : oldColors) {
                intensities.add(entry.getIntensity());
            }
            ppd.setIntensities(intensities);
            return PanelDataCenter.updateColorAndLook((PaletteData) skuUnit2.getPalette().getData(), spd,
                getEditCenter().getEyeShadow().getSkuGuid(), getBeautyMode());
        }

        /**
         * Returns a new DataEditCenter built from the panel's edit center. If the store has colors
         * for this palette, pattern and sub-palette, every entry is rebuilt with those colors,
         * keeping its ids and indices.
         */
        DataEditCenter buildWorkingPalette() {
            PaletteData ppd = (PaletteData) skuUnit2.getPalette().getData();
            PatternData spd = (PatternData) skuUnit2.getPattern().getData();
            DataEditCenter center = new DataEditCenter(getEditCenter());
            List<ColorEntry> colors = ColorPickerStore.getInstance().getColors(ppd.getGuid(), spd.getGuid(), skuUnit2.getPalette().getSubGuid());
            if (!CollectionUtils.isEmpty((Collection) colors)) {
                PatternItem info = center.getEyeShadow();
                List<PatternEntry> entries = new ArrayList<>();
                for (PatternEntry entry : info.getEntries()) {
                    entries.add(new PatternEntry(entry.getPatternId(), entry.getPaletteId(), entry.getColorIndex(), entry.getSelectedIndex(), colors));
                }
                info.setEntries(entries);
                center.setEyeShadow(info);
            }
            return center;
        }

        /**
         * Records nothing when a record already exists for this palette, pattern and sub-palette.
         * A record for the same palette and sub-palette under another pattern is copied, taking
         * each intensity from the first entry's color at the same position. Otherwise the first
         * entry's colors are used, and each entry's slot is overwritten with the cached picker
         * color (keeping its intensity) or the entry's own color.
         */
        void saveColorPickerCache() {
            PatternItem target = getEditCenter().getEyeShadow();
            if (target == null) {
                return;
            }
            if (!ColorPickerStore.getInstance().hasEntry(target.getPaletteId(),
                target.getPatternId(), skuUnit2.getPalette().getSubGuid())) {
                ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(
                    target.getPaletteId(), skuUnit2.getPalette().getSubGuid()
                );
                ImmutableList.Builder<ColorEntry> colorEntryBuilder = ImmutableList.builder();
                if (record != null) {
                    for (int i = 0; i < record.getColors().size(); i++) {
                        ColorEntry cloneEntry = new ColorEntry(record.getColors().get(i));
                        cloneEntry.setIntensity(target.getEntries().get(0).getColors().get(i).getIntensity());
                        colorEntryBuilder.add(cloneEntry);
                    }
                } else {
                    List<ColorEntry> colorEntryList = new ArrayList<>(target.getEntries().get(0).getColors());
                    for (PatternEntry entry : target.getEntries()) {
                        if (ColorPickerCache.getInstance().hasColor(skuUnit2.getPalette().getSkuId(),
                            skuUnit2.getPalette().getId(), entry.getColorIndex())) {
                            ColorEntry newColor = ColorPickerCache.getInstance().getColor(skuUnit2.getPalette().getSkuId(),
                                skuUnit2.getPalette().getId(), entry.getColorIndex());
                            if (newColor != null) {
                                ColorEntry cloneColor = new ColorEntry(newColor);
                                cloneColor.setIntensity(entry.getColors().get(entry.getColorIndex()).getIntensity());
                                colorEntryList.set(entry.getColorIndex(), cloneColor);
                                continue;
                            }
                            colorEntryList.set(entry.getColorIndex(), entry.getColors().get(entry.getColorIndex()));
                            continue;
                        }
                        colorEntryList.set(entry.getColorIndex(), entry.getColors().get(entry.getColorIndex()));
                    }
                    colorEntryBuilder.addAll(colorEntryList);
                }
                ColorPickerStore.ColorPickerRecord newRecord = new ColorPickerStore.ColorPickerRecord.Builder()
                    .setBeautyMode(getBeautyMode())
                    .setPaletteId(target.getPaletteId())
                    .setPatternId(target.getPatternId())
                    .setSubPaletteId(skuUnit2.getPalette().getSubGuid())
                    .setColors(colorEntryBuilder.build())
                    .build();
                ColorPickerStore.getInstance().save(newRecord);
            }
        }
    }

    /**
     * Each mode is a set of flags read by refreshItems, initWithMode and PatternFetchCallback.
     * BUILD_IMAGE follows palette and pattern picks and refreshing templates; SAVE_CUSTOM_PALETTE
     * follows a committed custom palette; REENTER_PANEL follows templates without refresh; the two
     * history modes follow image-state changes. UPDATE_ITEMS comes before applying and after
     * choosing NONE, and SERIES_CHANGE follows series and category changes.
     */
    private enum InitMode {
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT),
        SAVE_CUSTOM_PALETTE(Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT),
        REENTER_PANEL(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.ON_HISTORY_CHANGE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        HISTORY_CHANGE_FOR_PERFECT_STYLE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        UPDATE_ITEMS(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_NOT_CHANGE_TAB),
        SERIES_CHANGE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT);

        private final Set<Flag> flags;

        public final boolean needsFetchPalette() {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean needsFetchPattern() {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean needsApply() {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean needsPerfectSetup() {
            return flags.contains(Flag.SETUP_PERFECT_STYLE_BY_SETTING);
        }

        public final boolean needsResetUnit() {
            return flags.contains(Flag.RESET_PERFECT_STYLE_UNIT);
        }

        public final boolean keepsTab() {
            return flags.contains(Flag.DO_NOT_CHANGE_TAB);
        }

        public final boolean isHistoryChange() {
            return flags.contains(Flag.ON_HISTORY_CHANGE);
        }

        /**
         * EnumSet.of with a first flag and a varargs rest means every mode has at least one flag.
         */
        InitMode(Flag flag, Flag... flags) {
            this.flags = EnumSet.of(flag, flags);
        }

        /**
         * FETCH_PALETTE forces a palette reload, FETCH_PATTERN a pattern reload, and DO_APPLY
         * saves and renders after patterns arrive. SETUP_PERFECT_STYLE_BY_SETTING loads saved
         * colors into the store, RESET_PERFECT_STYLE_UNIT prepares the store, DO_NOT_CHANGE_TAB
         * keeps the tab, and ON_HISTORY_CHANGE keeps a missing palette unselected.
         */
        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_PERFECT_STYLE_BY_SETTING,
            RESET_PERFECT_STYLE_UNIT,
            DO_NOT_CHANGE_TAB,
            ON_HISTORY_CHANGE
        }
    }

    /**
     * Removes a palette from the adapter and selects a neighbouring one afterwards.
     */
    private abstract static class PaletteSelector implements Runnable {
        /**
         * Key of the item to select through onSelect after removal; it stays null when the removed
         * item was not the selected one.
         */
        private String nextKey;
        /**
         * Key of the selected item when it sat after the removed position, so it can be reselected
         * at its shifted position.
         */
        private String prevKey;
        private final PerfectStylePaletteAdapter adapter;
        private final int position;

        PaletteSelector(PerfectStylePaletteAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void run() {
            // Neighbours are resolved before removal because positions after the removed item
            // shift down by one once it is gone.
            resolveNeighbors();
            adapter.removeItem(position);
            selectNeighbor();
        }

        /**
         * Nothing is recorded without a selection, or when the removed item lies after the
         * selected one, since the selected position then stays valid.
         */
        private void resolveNeighbors() {
            if (adapter.hasSelection()) {
                final int selected = adapter.getSelectedPosition();
                if (position == selected) {
                    resolveNextKey();
                } else if (position < selected) {
                    prevKey = adapter.getSelectedItem().getKey();
                }
            }
        }

        /**
         * Prefers the following item, then the preceding one if describeItem reports false for it,
         * then the first non-default item unless that is the item being removed.
         */
        private void resolveNextKey() {
            if (position + 1 < adapter.getItemCount()) {
                nextKey = adapter.getItem(position + 1).getKey();
            } else if (position - 1 >= 0 && !adapter.describeItem(position - 1)) {
                nextKey = adapter.getItem(position - 1).getKey();
            } else if (!adapter.isAllDefault() && adapter.indexOfFirstNonDefault() != position) {
                nextKey = adapter.getItem(adapter.indexOfFirstNonDefault()).getKey();
            }
        }

        /**
         * A next key triggers a full selection through onSelect; a previous key only moves the
         * adapter's selection, without applying anything.
         */
        private void selectNeighbor() {
            if (nextKey != null) {
                onSelect(adapter.findPosition(nextKey));
            } else if (!TextUtils.isEmpty(prevKey)) {
                final int index = adapter.findPosition(prevKey);
                adapter.setSelectedPosition(index);
            }
        }

        abstract void onSelect(int position);
    }

    /**
     * Holds the color and pattern tabs and the browser button. The subclass decides what each tab
     * selection and the browser click do.
     */
    private abstract static class TabUnit extends FeatureTabUnit {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabUnit.this.onBrowserClick(v);
            }
        };
        private final View tabContainer;
        private final FeatureTabUnit.ColorTab colorTab;
        private final FeatureTabUnit.PatternTab patternTab;
        private final List<FeatureTabUnit.Tab> tabs;
        private final View openBrowserButton;

        TabUnit(View root) {
            super(root);
            tabContainer = root.findViewById(R.id.tabContainerView);
            colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View view, int position, boolean newlySelected) {
                    TabUnit.this.onColorTabSelected(view, position, newlySelected);
                }

                @Override
                protected String getFeatureName() {
                    return FeatureTabUnit.FeatureTab.PALETTE.getValue();
                }
            };
            patternTab = new FeatureTabUnit.PatternTab() {
                @Override
                public void onTabSelected(View view, int position, boolean newlySelected) {
                    TabUnit.this.onPatternTabSelected(view, position, newlySelected);
                }
            };
            // The list order fixes the tab positions, and with them the flipper child each tab
            // shows.
            tabs = Arrays.asList(new FeatureTabUnit.Tab[]{colorTab, patternTab});
            openBrowserButton = root.findViewById(R.id.openPaletteBrowserBtn);
            openBrowserButton.setOnClickListener(clickListener);
        }

        void setBrowserButtonVisible(boolean visible) {
            openBrowserButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        void setBrowserButtonClickable(boolean clickable) {
            openBrowserButton.setClickable(clickable);
        }

        @Override
        protected List<FeatureTabUnit.Tab> getTabs() {
            return tabs;
        }

        final void setContainerVisibility(int visibility) {
            tabContainer.setVisibility(visibility);
        }

        abstract void onBrowserClick(View view);

        abstract void onColorTabSelected(View view, int position, boolean newlySelected);

        abstract void onPatternTabSelected(View view, int position, boolean newlySelected);
    }

    /**
     * Handles the pattern list loaded by refreshPatterns and ends the pending reload on success,
     * on an empty list and on failure.
     */
    private final class PatternFetchCallback extends FetchCallback<List<EyeShadowPatternAdapter.PatternItem>> {
        @Override
        public void onSuccess(List<EyeShadowPatternAdapter.PatternItem> result) {
            applyPatterns((List) result);
        }

        PatternFetchCallback(InitMode mode, BusySession busySession) {
            super(mode, busySession);
        }

        public void applyPatterns(List<EyeShadowPatternAdapter.PatternItem> result) {
            // The pattern adapter and recycler are rebuilt before the result is checked, so an
            // empty result leaves an empty pattern list.
            prepareAdapters();
            if (result != null && !result.isEmpty()) {
                patternAdapter.setItems(result);
                // DO_APPLY modes restore the SKU unit's pattern, while the others restore the
                // pattern saved in the edit. A pattern is selected only when found and the palette
                // adapter's getTrigger() is true; otherwise everything falls back to
                // Pattern2.NONE.
                String selectedId = mode.needsApply() ? skuUnit2.getPattern().getId() : getDataEdit().getPatternId();
                final int index = patternAdapter.indexOfId(selectedId);
                final Pattern2 pattern;
                if (index >= 0 && paletteAdapter.getTrigger()) {
                    patternAdapter.setSelectedPosition(index);
                    pattern = patternAdapter.getSelectedItem().getPattern();
                    scrollToSelected(patternRecycler);
                } else {
                    pattern = Pattern2.NONE;
                    skuUnit2.setPattern(pattern);
                    patternAdapter.clearSelection();
                }
                // For builtin SKUs the store receives the pattern, with initial colors only in
                // modes with SETUP_PERFECT_STYLE_BY_SETTING. The perfect-color highlight and the
                // store's change rows are then refreshed.
                if (skuUnit2.isBuiltin()) {
                    List<ColorEntry> initColors = mode.needsPerfectSetup()
                        ? shadowPaletteStore.getSelectedPalette().getInitialColors() : null;
                    shadowPaletteStore.applyPattern(pattern, initColors);
                    updatePerfectColor(skuUnit2.getSku());
                    fetchPaletteAsync(shadowPaletteStore.getSelectedPalette());
                }
                applyFlipperState(true);
                if (mode.needsApply()) {
                    applyPaletteOrPattern();
                }
                clearCallbackPending();
            } else {
                clearCallbackPending();
            }
        }

        private void prepareAdapters() {
            setupPatternAdapter();
            setupPatternRecycler();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e("EyeShadowPanel", "PatternFetchCallback", t);
            clearCallbackPending();
        }
    }

    /**
     * A non-empty list fills the adapter and hands over to initWithMode, which ends the pending
     * reload itself; an empty list or a failure ends it here.
     */
    private final class PaletteFetchCallback extends FetchCallback<List<Palette>> {
        @Override
        public void onSuccess(List<Palette> result) {
            applyPalettes((List) result);
        }

        PaletteFetchCallback(InitMode mode, BusySession busySession) {
            super(mode, busySession);
        }

        public void applyPalettes(List<Palette> result) {
            if (result != null && !result.isEmpty()) {
                paletteAdapter.setItems(result);
                initWithMode(mode);
                return;
            }
            clearCallbackPending();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e("EyeShadowPanel", "PaletteFetchCallback", t);
            clearCallbackPending();
        }
    }

    /**
     * Carries the InitMode to the result handler and closes the busy session opened by the caller
     * in onFinish.
     */
    private abstract static class FetchCallback<Result> extends FileDownloadCallback<Result> {
        final InitMode mode;
        private final BusySession busySession;

        FetchCallback(InitMode mode, BusySession busySession) {
            this.mode = mode;
            this.busySession = busySession;
        }

        @Override
        public void onFinish() {
            busySession.close();
        }
    }

    /**
     * Keeps the edit in step with the shadow palette store: selection changes always render fully,
     * while apply changes render only when refresh is set.
     */
    private final class PaletteListener implements ShadowPaletteStore.ApplyListener, ShadowPaletteStore.SelectListener {
        @Override
        public void onApplyChange(ShadowPaletteStore.ShadowPalette palette, boolean refresh, boolean applyBeauty) {
            if (refresh) {
                applyShadowPalette(palette);
                // The render is requested without refresh, and with beautify only when applyBeauty
                // is false.
                applyStylist(false, !applyBeauty);
            }
        }

        @Override
        public void onSelectChange(ShadowPaletteStore.ShadowPalette palette) {
            applyShadowPalette(palette);
            applyStylist(true, true);
        }

        /**
         * Colors are saved before the palette id. When a palette is selected, the store is
         * reselected with that item and its change rows are recomputed in the background.
         */
        private void applyShadowPalette(ShadowPaletteStore.ShadowPalette palette) {
            notifyApplyEvent();
            selectPatternIfPresent(skuUnit2.getPattern());
            saveColors(palette.getColors());
            savePalette(palette.getPalette());
            if (paletteAdapter.hasSelection()) {
                PerfectStylePaletteAdapter.PaletteItem item = (PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem();
                shadowPaletteStore.selectPalette(item.getPalette(), item);
                fetchPaletteAsync(item.getShadowPalette());
            }
        }
    }

    /**
     * Each category is keyed by its color count: UNDEFINED is -1, FAVORITE 0 and COLOR_1 to
     * COLOR_5 use 1 to 5. loadPalettes passes this count to the SKU unit, and eventName is used as
     * the series name when a category is tapped.
     */
    enum PaletteCategory {
        UNDEFINED(-1, "", 0, ""),
        FAVORITE(0, SkuTemplateUtils.getAssetPath("img_favorite_color.png"), R.string.eye_shadow_category_favorite, "Eyeshadow_favorite_color"),
        COLOR_5(5, SkuTemplateUtils.getAssetPath("img_5color.png"), R.string.eye_shadow_category_5_colors, "Eyeshadow_5color"),
        COLOR_4(4, SkuTemplateUtils.getAssetPath("img_4color.png"), R.string.eye_shadow_category_4_colors, "Eyeshadow_4color"),
        COLOR_3(3, SkuTemplateUtils.getAssetPath("img_3color.png"), R.string.eye_shadow_category_3_colors, "Eyeshadow_3color"),
        COLOR_2(2, SkuTemplateUtils.getAssetPath("img_2color.png"), R.string.eye_shadow_category_2_colors, "Eyeshadow_2color"),
        COLOR_1(1, SkuTemplateUtils.getAssetPath("img_1color.png"), R.string.eye_shadow_category_1_colors, "Eyeshadow_1color");

        /**
         * Initialized after the constants, so values() is available; it resolves to COLOR_3, the
         * only constant with a count of 3.
         */
        static final PaletteCategory DEFAULT = findDefault();
        public final int colorCount;
        public final String imagePath;
        public final int textRes;
        public final String eventName;

        private static PaletteCategory findDefault() {
            for (PaletteCategory category : values()) {
                if (category.colorCount == 3) {
                    return category;
                }
            }
            throw new AssertionError();
        }

        PaletteCategory(int colorCount, String imagePath, int textRes, String eventName) {
            this.colorCount = colorCount;
            this.imagePath = imagePath;
            this.textRes = textRes;
            this.eventName = eventName;
        }

        /**
         * Linear search by count: 4 gives COLOR_4, 0 gives FAVORITE, and an unknown count such as
         * 7 gives UNDEFINED.
         */
        public static PaletteCategory fromColorCount(int colorCount) {
            for (PaletteCategory category : values()) {
                if (category.colorCount == colorCount) {
                    return category;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Outcome of the save methods: MODIFIED reports success and UNCHANGED does not, and callers
     * render only when at least one save reported success.
     */
    private enum SavingResult {
        UNCHANGED(false),
        MODIFIED(true);

        private final boolean isSuccess;

        SavingResult(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }
}
