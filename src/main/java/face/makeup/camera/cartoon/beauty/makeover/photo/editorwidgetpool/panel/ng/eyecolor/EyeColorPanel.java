/*
 * Runs the eye-color editing panel, which pairs a pattern grid and a palette grid with two seek
 * bars (color intensity and pattern size), a color picker and an SkuUnit2 that holds the current
 * sku, pattern and palette. A tap on a grid item updates the adapter selection and skuManager.
 * applyCurrentSelection then copies the selection and seek-bar values into the shared
 * DataEditCenter.EditState and applyEdit sends a Stylist request. Loading takes the pattern list
 * off the main thread, then fills the pattern grid and afterwards the palette grid on the main
 * thread. Setup order matters: seek bars, then skuManager, then tabs and the color picker, with
 * the grids built only when a template is applied.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyecolor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pf.common.debug.NotAnError;
import com.pf.common.rx.EasyConsumer;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicatorConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.SkuAdapterItems;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Panel for BeautyMode.EYE_CONTACT; all edits are written into getEditCenter()'s state, which
 * getEditState creates lazily when it is missing.
 */
public final class EyeColorPanel extends EditingSessionPanel {
    /**
     * Built in setupNewColorPicker during onActivityCreated. Almost every later method reads its
     * sku, pattern or palette, so nothing else may run before it exists.
     */
    SkuUnit2 skuManager;
    private ViewFlipper categoryFlipper;
    private EyeColorPaletteAdapter paletteAdapter;
    private EyeColorPatternAdapter patternAdapter;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    private SeekBarUnit paletteSeekBar;
    private SeekBarUnit patternSeekBar;
    private SkuUnit skuUnit;
    private TabContainerUnit tabUnit;
    /**
     * Set from the applied setting's source. updatePreview reads it once to keep the template's
     * palette instead of the pattern's tagged palette, then clears it.
     */
    private boolean isUsingTemplate;
    private ColorPickerUnit colorPicker;

    /**
     * Returned by getSkuPanelState; it logs the eye-color feature view and reports skuManager as
     * the primary sku panel.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new EditingSessionPanel.DualSkuPanelHandler() {
        @Override
        public void logFeatureView() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).log();
        }

        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuManager;
        }
    };

    @Override
    protected Completable applyTemplate(MakeupSetting settings) {
        // The Boolean emitted by applySkuUnit is passed on as isTabChanged, which decides whether
        // the selected pattern is re-applied after loading.
        return applySkuUnit(skuManager).flatMapCompletable(b -> applyMakeupSetting(settings, b));
    }

    /**
     * Rebuilds the seek bars and both grids, then starts loading without waiting for it. The
     * returned Completable completes at once, so the template step finishes before the pattern and
     * palette lists are filled.
     */
    private CompletableSource applyMakeupSetting(MakeupSetting settings, Boolean isTabChanged) throws Exception {
        isUsingTemplate = settings.getSource() instanceof DownloadUseUtils.UseTemplate;
        colorPicker.setSkuId(skuManager.getSku().getGuid());
        updateCompareButton();
        // The pattern adapter must exist before setupColorGrid, because the palette trigger
        // registered there reads patternAdapter.
        setupColorPickerStub();
        setupColorGrid();
        // finishLoad runs on the main thread after loadSkuAndPatterns completes, because that
        // pipeline observes on AndroidSchedulers.mainThread().
        loadSkuAndPatterns(isTabChanged.booleanValue()).subscribe(RxObservers.onComplete(this::finishLoad));
        return Completable.complete();
    }

    /**
     * Runs after loading completes: it pushes stored values into the seek bars, shows the sku
     * panel and sets the tab strip's visibility.
     */
    private void finishLoad() {
        resetPanZoomViewer();
        showPrimaryPanel(skuManager);
        canShowToolbar();
    }

    /**
     * Copies the edit state's color intensity and pattern size into the seek bars, truncating the
     * floats; for example, a stored intensity of 40.7 becomes progress 40. If no state exists,
     * getEditState first creates the default one with values 40 and 0.
     */
    private void resetPanZoomViewer() {
        DataEditCenter.EditState state = getEditState();
        int shadowAlpha = (int) state.getColorIntensity();
        int shadowColorPercentage = (int) state.getPatternSize();
        patternSeekBar.setProgress(shadowColorPercentage);
        paletteSeekBar.setProgress(shadowAlpha);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyecolor, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before createTemplate, because it creates the seek bars that createTemplate
        // hands to the color picker.
        setupEditButtons();

        createTemplate();
    }

    /**
     * Creates the color picker and wires its callbacks to this panel's adapters and edit state. If
     * a state already exists, the picker is seeded from it.
     */
    private void createTemplate() {
        ColorPickerUnit.EditCompareHandler comparator = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colorEntries) {
                // Reloads and commits so the picked colors go into the preview and the history.
                applyEdit(true, true);
            }

            @Override
            public Completable onApply() {
                // Records the current sku and pattern pair in ColorPickerCache before the picked
                // colors are applied; onReset removes the same pair.
                ColorPickerCache.getInstance().addEntry(getEditState().getSku().getGuid(), getEditState().getPatternGuid());
                return applyPickedColors();
            }

            @Override
            public void onSave() {
                saveColorEntry();
            }

            @Override
            public void onRefresh() {
                patternAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // buildEditState returns a copy of the edit center, with colors taken from
                // ColorPickerStore when a record exists for the selected palette and pattern. If
                // there are no colors, the reset does nothing.
                final DataEditCenter.EditState editState = buildEditState().getState();
                final List<YMKPrimitiveData.ColorEntry> entries = editState.getColors();
                if (CollectionUtils.isEmpty(entries)) {
                    return;
                }
                // Assumes the selected palette row is a PaletteItem whose palette data is a
                // YMKPrimitiveData.Palette, as the other casts here do.
                YMKPrimitiveData.Palette paletteData = (YMKPrimitiveData.Palette) ((EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                paletteData.setColors(entries);
                EyeColorPanel.this.getEditState().setColors(entries);
                EyeColorPanel.this.getEditCenter().setState(editState);

                EyeColorPanel.this.syncColorPicker(editState);

                // The busy indicator is closed in doFinally, so it goes away whether the apply
                // succeeds or fails.
                final BusySession busyIndicator = EyeColorPanel.this.showBusy();
                ColorPickerCache.getInstance().removeEntry(editState.getSku().getGuid(), editState.getPatternGuid());
                // On success, onColorsChanged runs, which in turn applies the restored colors with
                // reload and commit.
                addDisposable(applyPickedColors().observeOn(AndroidSchedulers.mainThread()).doFinally(busyIndicator::close).subscribe(() -> notifyColors(entries), throwable -> logResetError(throwable)));
            }

            private void logResetError(Throwable throwable) throws Exception {
                Log.e("EyeColorPanel", "[onReset] failed.", throwable);
            }

            private void notifyColors(List<YMKPrimitiveData.ColorEntry> entry) throws Exception {
                onColorsChanged(entry);
            }

            @Override
            public void onTryOnCamera() {
                // Passes the sku, pattern and palette guids to the camera screen; the pattern guid
                // is sent under both SkuItemGuid and PatternGuid.
                YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) ((EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) ((EyeColorPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                startActivity(
                        new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuManager.getSku().getGuid())
                        .putExtra("SkuItemGuid", pattern.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid())
                );
            }

            @Override
            public void onCompareStart() {
                // The compare view gets the state from buildEditState, so stored picker colors for
                // this palette and pattern are shown when a record exists.
                comparator.show(colorPicker, buildEditState());
            }

            @Override
            public void onCompareEnd() {
                comparator.hide(colorPicker);
            }

            // Reads the first picked color, so the picker must hold at least one color, or get(0)
            // throws IndexOutOfBoundsException. Only a customizable palette item takes the picked
            // colors; the pattern item is only redrawn. The returned Completable is what actually
            // applies the palette to the face.
            Completable applyPickedColors() {
                paletteSeekBar.setProgress(((YMKPrimitiveData.ColorEntry) colorPicker.getColors().get(0)).getIntensity());
                if (paletteAdapter.isCustomizable(paletteAdapter.getSelectedPosition())) {
                    ((EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).setColors(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                if (patternAdapter.isCustomizable(patternAdapter.getSelectedPosition())) {
                    patternAdapter.notifyItemChanged(patternAdapter.getSelectedPosition());
                }
                return PanelDataCenter.applyPaletteColors(
                        (YMKPrimitiveData.Palette) ((EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getData(),
                        PanelDataCenter.findPattern(getEditState().getPatternGuid()), getSessionData().getFaceIndex(), getBeautyMode());
            }

            // Works on a copy of the edit center, so the live state is not touched. Stored colors
            // replace the copy's colors, and the first entry's intensity becomes the copy's
            // intensity.
            DataEditCenter buildEditState() {
                YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) ((EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) ((EyeColorPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());

                List<YMKPrimitiveData.ColorEntry> colors = ColorPickerStore.getInstance().getColors(palette.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.EditState editState = dataEditCenter.getState();
                    editState.setColors(colors);
                    editState.setColorIntensity(colors.get(0).getIntensity());
                    dataEditCenter.setState(editState);
                }

                return dataEditCenter;
            }

            // Saves a record only when none exists for this palette and pattern pair, so an
            // existing record is never overwritten. Before saving, every color entry is stamped
            // with the current intensity truncated to int; this changes the entries in the state's
            // own list.
            void saveColorEntry() {
                DataEditCenter.EditState editState = EyeColorPanel.this.getEditCenter().getState();
                if (editState == null) {
                    return;
                }
                if (!ColorPickerStore.getInstance().contains(editState.getPaletteGuid(), editState.getPatternGuid())) {
                    final List<YMKPrimitiveData.ColorEntry> colorEntries = editState.getColors();
                    for (YMKPrimitiveData.ColorEntry entry : colorEntries) {
                        entry.setIntensity((int) editState.getColorIntensity());
                    }
                    ColorPickerStore.ColorPickerRecord record = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(editState.getPaletteGuid())
                            .setPatternGuid(editState.getPatternGuid())
                            .setColors(colorEntries)
                            .build();
                    ColorPickerStore.getInstance().save(record);
                }
            }
        });
        // The picker reads and drives the same seek bars that skuManager was built with.
        colorPicker.setSeekBars(paletteSeekBar, patternSeekBar);
        // The state is null on first open; syncColorPicker would fail without it.
        if (getEditCenter().getState() != null) {
            syncColorPicker(getEditCenter().getState());
        }
    }

    /**
     * Checks the argument's colors, but stamps the intensity onto the current edit state's
     * entries, skipping nulls, before handing the argument's colors to the picker. When the list
     * is empty the picker is marked as not applied, so applyEdit syncs the picker from the state
     * instead of reading colors from it.
     */
    private void syncColorPicker(DataEditCenter.EditState editState) {
        if (!CollectionUtils.isEmpty(editState.getColors())) {
            for ( YMKPrimitiveData.ColorEntry entry : getEditState().getColors()) {
                if (entry == null){
                    continue;
                }
                entry.setIntensity((int) getEditState().getColorIntensity());
            }
            colorPicker.setColors(editState.getColors());
            colorPicker.setColorsApplied(true);
        } else {
            colorPicker.setColorsApplied(false);
        }
    }

    /**
     * Order is required: the seek bars come first, because setupNewColorPicker passes them to
     * skuManager, and skuUnit needs skuManager's sku panel.
     */
    private void setupEditButtons() {
        updateCompareButton();
        setupNewColorPicker();
        setupToolbarState();
        skuUnit = new SkuUnit(skuManager.getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean userScrolled, String id) {
                // Only a deletion while the user scrolled re-applies the currently selected
                // pattern; any other deletion leaves the preview as it is.
                if (userScrolled) {
                    applyPattern((SkuAdapterItems.PatternEntry) patternAdapter.getSelectedItem()).subscribe(RxObservers.create());
                }
            }
        };
    }

    /**
     * Creates both seek bars. Only user-driven changes are saved and applied. applyEdit gets
     * commit = !isFinish, so a callback with isFinish false commits with history, and one with
     * isFinish true only previews. Neither reloads.
     */
    private void updateCompareButton() {
        patternSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean isFinish) {
                Log.d("EyeColorPanel", "[onProgressChanged] pattern progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isFinish);
                if (fromUser) {
                    YMKApplyBaseEvent.recordUserApply();
                    savePatternSize(progress);
                    applyEdit(false, !isFinish);
                }
            }
        };
        patternSeekBar.setBusyIndicator(BusyIndicatorConfig.builder(this).setTextResId(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        patternSeekBar.setTitleText(R.string.beautifier_size);
        paletteSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean isFinish) {
                Log.d("EyeColorPanel", "[onProgressChanged] palette progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isFinish);
                if (fromUser) {
                    YMKApplyBaseEvent.recordUserApply();
                    saveColorIntensity(progress);
                    applyEdit(false, !isFinish);
                }
            }
        };
        paletteSeekBar.setBusyIndicator(BusyIndicatorConfig.builder(this).setTextResId(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        paletteSeekBar.setTitleText(R.string.beautifier_color);
    }

    /**
     * The flipper shows the child at the tab position. The null checks are needed because
     * selectTab runs here, before applyMakeupSetting creates the grids.
     */
    private void setupToolbarState(){
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        tabUnit = new TabContainerUnit(getView()) {
            @Override
            void onTabSelected(View view, int position, boolean fromUser) {
                categoryFlipper.setDisplayedChild(position);
                if (colorGridView != null) {
                    RecyclerViewUtils.scrollTo(colorGridView, ((RecyclerAdapter) colorGridView.getAdapter()).getSelectedPosition());
                }
            }

            @Override
            void onTabReselected(View view, int position, boolean fromUser) {
                categoryFlipper.setDisplayedChild(position);
                if (patternGridView != null) {
                    RecyclerViewUtils.scrollTo(patternGridView, ((RecyclerAdapter) patternGridView.getAdapter()).getSelectedPosition());
                }
            }
        };
        tabUnit.bindTabClicks();
        tabUnit.selectTab(tabUnit.patternTab);
    }

    /**
     * The tab strip is hidden when skuManager has no sku; otherwise it returns to the pattern tab.
     */
    private void canShowToolbar() {
        tabUnit.setVisibility(skuManager.hasSku() ? View.VISIBLE : View.GONE);
        if (skuManager.hasSku()) {
            tabUnit.selectTab(tabUnit.patternTab);
        }
    }

    /**
     * Slot 0 takes the palette (intensity) seek bar and slot 1 the pattern (size) seek bar. Both
     * must already exist, which updateCompareButton ensures.
     */
    private void setupNewColorPicker() {
        skuManager = new SkuUnit2.Builder(this)
                .setSeriesListener((panel1, sku, b) -> onSkuSelected(panel1, sku, b))
                .setSeekBarUnit(0, paletteSeekBar)
                .setSeekBarUnit(1, patternSeekBar)
                .setShowChecker(() -> canSelectSku())
                .setFromPalette(true)
                .build();
    }

    /**
     * Resets the view to the pattern tab and the first flipper child, points the picker at the new
     * sku, and reloads with isTabChanged true so the selected pattern is applied again.
     */
    private void onSkuSelected(SkuUnit2 panel, SkuMetadata sku, boolean b) {
        showPrimaryPanel(panel);
        tabUnit.selectTab(tabUnit.patternTab);
        canShowToolbar();
        categoryFlipper.setDisplayedChild(0);
        colorPicker.setSkuId(sku.getGuid());
        loadSkuAndPatterns(true).subscribe(RxObservers.create());
    }

    /**
     * Showing is allowed for any pattern except SkuUnit2.Pattern2.NONE.
     */
    private boolean canSelectSku() {
        return skuManager.getPattern() != SkuUnit2.Pattern2.NONE;
    }

    /**
     * Replaces the palette adapter on each call and registers its tap handler.
     */
    private void setupColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
        paletteAdapter = new EyeColorPaletteAdapter(getActivity());
        colorGridView.setAdapter(paletteAdapter);
        setupPatternAdapter();
    }

    /**
     * Replaces the pattern adapter on each call. The adapter that ends up installed is the one
     * returned by bindEditActions.
     */
    private void setupColorPickerStub() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyeColorPatternAdapter(this, patternGridView);
        patternGridView.setAdapter(skuUnit.bindItem(patternAdapter));
        setupPatternListener();

        patternGridView.setAdapter(
                skuUnit.bindEditActions(patternAdapter, new SkuUnit.TouchCallback() {
                    @Override
                    public boolean isHandled() {
                        // Touches count as handled while the activity is showing its barrier; the
                        // barrier is placed over the pattern grid and released through
                        // releaseBarrier.
                        return EyeColorPanel.this.getEditViewActivity().isBarrierShown();
                    }

                    @Override
                    public void setTouchListener(BarrierView.OnBarrierTouchListener listener) {
                        EyeColorPanel.this.showBarrier(patternGridView, listener);
                    }

                    @Override
                    public void onRelease() {
                        EyeColorPanel.this.releaseBarrier();
                    }
                })
        );
    }

    /**
     * Only rows of the COLOR view type are listened to, so other palette rows do not trigger a
     * palette change.
     */
    private void setupPatternAdapter() {
        final RecyclerAdapter.TriggerListener triggerListener = c -> onPaletteTrigger(c);
        paletteAdapter.setTriggerListener(EyeColorPaletteAdapter.ViewType.COLOR.ordinal(), triggerListener);
    }

    /**
     * A tap on the row that is already selected is consumed with no change. Otherwise the palette
     * is set, a pattern is forced if none has a guid, and everything is applied. The method
     * returns true in every case.
     */
    private boolean onPaletteTrigger(RecyclerAdapter.TriggerEvent e) {
        int position = e.getPosition();
        if (position == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        YMKApplyBaseEvent.recordUserApply();
        paletteAdapter.select(position);
        final EyeColorPaletteAdapter.PaletteItem item = (EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem();
        skuManager.setPalette(item.getPalette());
        // No pattern selected: fall back to the default pattern.
        if (isEmptyString(patternAdapter.getSelectedGuid())) {
            patternAdapter.select(patternAdapter.getDefaultPosition());
            skuManager.setPattern(((EyeColorPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern());
        }
        applyCurrentSelection();
        return true;
    }

    private void setupPatternListener() {
        final RecyclerAdapter.TriggerListener triggerListener = c -> onPatternTrigger(c);
        patternAdapter.setTriggerListener(triggerListener);
    }

    /**
     * Same guard as the palette tap: re-tapping the selected pattern does nothing. A new pattern
     * goes through applyPattern, which also recomputes the palette list.
     */
    private boolean onPatternTrigger(RecyclerAdapter.TriggerEvent e) {
        final int clickIndex = e.getPosition();
        if (clickIndex == patternAdapter.getSelectedPosition()) {
            return true;
        }
        YMKApplyBaseEvent.recordUserApply();
        patternAdapter.select(clickIndex);
        applyPattern((SkuAdapterItems.PatternEntry) patternAdapter.getSelectedItem()).subscribe(RxObservers.create());
        return true;
    }

    /**
     * The sku's patterns are read and loaded into the pattern adapter on the io scheduler. The
     * result is handled on the main thread, where adapter selection and scrolling are done.
     */
    private Completable loadSkuAndPatterns(boolean isTabChanged) {
        return Single.fromCallable((Callable<List>) this::loadSkuList)
                .flatMap((Function<List, SingleSource<List>>) this::fetchPatterns)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(skuList -> onPatternsLoaded(isTabChanged, skuList));
    }

    private List loadSkuList() throws Exception {
        return skuManager.getPatterns();
    }

    private SingleSource fetchPatterns(List skuList) throws Exception {
        return patternAdapter.loadItems(skuList);
    }

    /**
     * First selects the pattern row that matches skuManager's pattern. When isTabChanged is set
     * and a row is selected, the pattern is fully applied; otherwise only the palette list is
     * refreshed and nothing is sent to the stylist.
     */
    private CompletableSource onPatternsLoaded(boolean isTabChanged, List patterns) throws Exception {
        syncPatternFromEditState((YMKPrimitiveData.Pattern) skuManager.getPattern().getData());
        return isTabChanged && patternAdapter.hasSelection()
                ? applyPattern((SkuAdapterItems.PatternEntry) patternAdapter.getSelectedItem())
                : loadPatternsAsync();
    }

    /**
     * Has no subscribeOn, so the palette list is built on whichever thread subscribes; both
     * callers subscribe on the main thread.
     */
    private Completable loadPatternsAsync() {
        return Single.fromCallable((Callable<List>) this::collectPatternItems)
                .flatMapCompletable(this::updatePalettes);
    }

    private CompletableSource updatePalettes(List patternItems) throws Exception {
        return Completable.fromRunnable(() -> showPalettes(patternItems));
    }

    /**
     * Fills the palette grid, then selects the row for skuManager's current palette.
     */
    private void showPalettes(List paletteList) {
        paletteAdapter.setItems((Iterable<SkuUnit2.Palette>) paletteList);
        syncPaletteFromPalette(skuManager.getPalette());
    }

    /**
     * A guid not found in the adapter falls back to the first row. For example, with three rows
     * and an unknown guid, index is -1, becomes 0, and row 0 is selected. With no rows, the
     * selection is left unchanged.
     */
    private void syncPatternFromEditState(YMKPrimitiveData.Pattern primitivePattern) {
        int index = patternAdapter.indexOfId(primitivePattern.getGuid());
        if (index == -1) {
            if (patternAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }
        patternAdapter.select(index);
        RecyclerViewUtils.scrollTo(patternGridView, index);
    }

    /**
     * A selected pattern with an empty guid clears the palette selection. A palette that is not in
     * the adapter also clears it rather than keeping a stale row.
     */
    private void syncPaletteFromPalette(SkuUnit2.Palette palette) {
        if (patternAdapter.hasSelection() && isEmptyString(patternAdapter.getSelectedGuid())) {
            paletteAdapter.clearSelection();
            return;
        }
        int index = paletteAdapter.getPosition(palette);
        if (index == -1) {
            paletteAdapter.clearSelection();
            return;
        }
        paletteAdapter.select(index);
        RecyclerViewUtils.scrollTo(colorGridView, index);

    }

    /**
     * A pattern with its own colors yields its custom palette items; otherwise every palette of
     * skuManager is listed.
     */
    private List<SkuUnit2.Palette> collectPatternItems() {
        return hasPatternSelection() ? patternAdapter.listCustomItems(skuManager) : skuManager.getAllPalettes();
    }

    /**
     * Whether the selected pattern item has colors of its own.
     */
    private boolean hasPatternSelection() {
        return patternAdapter.hasColorAt(patternAdapter.getSelectedPosition());
    }

    /**
     * skuManager is updated synchronously. Only the palette list is built on the io thread, and
     * updatePreview runs on the main thread.
     */
    private Completable applyPattern(final SkuAdapterItems.PatternEntry patternItem) {
        skuManager.setPattern(patternItem.getPattern());
        skuManager.refreshSelection();
        final SkuUnit2.Pattern2 usingPattern = patternItem.getPattern();
        return Single.fromCallable((Callable<List>) this::collectPatternItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(colorPatternItems -> updatePreview(usingPattern, colorPatternItems));
    }

    /**
     * Chooses the palette row in this order: clear when the pattern id is empty; for a tagged
     * pattern, the template's palette once if skuManager still lists it, else the palette whose id
     * is the pattern's tag; then skuManager's current palette; then the first COLOR row. For
     * example, a tagged pattern whose tag is absent and whose current palette is absent ends on
     * the first COLOR row. With no COLOR row at all, the method returns before applying.
     */
    private CompletableSource updatePreview(
            SkuUnit2.Pattern2 usingPattern,
            List colorPatternItems) throws Exception {
        paletteAdapter.setItems((Iterable<SkuUnit2.Palette>) colorPatternItems);
        if (isEmptyString(usingPattern.getId())) {
            paletteAdapter.clearSelection();
            skuManager.setPalette(SkuUnit2.Palette.NONE);
            paletteAdapter.clearSelection();
        } else {
            int paletteAdapterPos;
            if (usingPattern.isTagged()) {
                if (isUsingTemplate && containsPalette(skuManager.getPalette().getId())) {
                    // A template selection is used once only.
                    isUsingTemplate = false;
                    paletteAdapterPos = paletteAdapter.indexOfId(skuManager.getPalette().getId());
                } else {
                    final String palettePatternTag = PanelDataCenter.getPatternTag(usingPattern.getId());
                    paletteAdapterPos = paletteAdapter.indexOfId(palettePatternTag);
                }
            } else {
                paletteAdapterPos = -1;
            }
            if (paletteAdapterPos == -1) {
                SkuUnit2.Palette equator = skuManager.getPalette();
                paletteAdapterPos = paletteAdapter.indexOfId(equator.getId());
            }
            if (paletteAdapterPos < 0) {
                paletteAdapter.clearSelection();
                Log.e("EyeColorPanel", "updatePreviewForPalettesAndPattern::index couldn't be invalid");
                paletteAdapterPos = findFirstColorIndex();
                if (paletteAdapterPos == -1) {
                    Log.report("EyeColorPanel", "is there no palette in adapter?", new NotAnError());
                    return Completable.complete();
                }
            }
            paletteAdapter.select(paletteAdapterPos);
            final SkuUnit2.Palette selectedPalette = ((EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
            skuManager.setPalette(selectedPalette);
            syncPaletteFromPalette(selectedPalette);
        }
        // Runs in the empty-pattern case as well, so clearing the pattern is also saved to the
        // state.
        applyCurrentSelection();
        return Completable.complete();
    }

    /**
     * Skips rows whose view type is not COLOR and returns -1 when the adapter has none.
     */
    private int findFirstColorIndex() {
        for (int i = 0; i < paletteAdapter.getItemCount(); i++) {
            if (paletteAdapter.getItemViewType(i) == EyeColorPaletteAdapter.ViewType.COLOR.ordinal()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares ids exactly against each of skuManager's palettes; the argument must not be null.
     */
    private boolean containsPalette(String usingPaletteTag) {
        for (SkuUnit2.Palette palette : skuManager.getAllPalettes()) {
            if (usingPaletteTag.equals(palette.getId())) {
                return true;
            }
        }
        return false;
    }

    private void updateColorSeek() {
        // Without a sku the default intensity is 40. toUiValues converts the stored value to the
        // seek bar's scale before it is shown.
        int shadowColorPercentage = skuManager.hasSku() ? (int) getEditState().getColorIntensity() : 40;
        SkuUnit2.Filter selection = new SkuUnit2.Filter.Builder()
                .setIntensity(shadowColorPercentage)
                .build();
        int uiProgress = skuManager.toUiValues(selection).getFirstIntensity();
        paletteSeekBar.setProgress(uiProgress);
    }

    private void updatePatternSeek() {
        // Without a sku the default size is 0, converted to seek-bar scale the same way as the
        // intensity.
        int shadowAlpha = skuManager.hasSku() ? (int) getEditState().getPatternSize() : 0;
        SkuUnit2.Filter selection = new SkuUnit2.Filter.Builder()
                .setSize(shadowAlpha)
                .build();
        int uiProgress = skuManager.toUiValues(selection).getSize();
        patternSeekBar.setProgress(uiProgress);
    }

    /**
     * Creates a default state when there is none: current sku, empty pattern and palette guids, an
     * empty color list, intensity 40 and size 0. Callers change the returned object in place, so
     * those changes reach the edit center directly.
     */
    private DataEditCenter.EditState getEditState() {
        DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.EditState state = dataEditCenter.getState();
        if (state == null) {
            dataEditCenter.setState(new DataEditCenter.EditState(
                    skuManager.getSku(),
                    "", "", Collections.<YMKPrimitiveData.ColorEntry>emptyList(),
                    40.0F,
                    0.0F));
            state = dataEditCenter.getState();
        }
        return state;
    }

    /**
     * Only updates the edit state; nothing is applied here.
     */
    private SavingResult savePattern(SkuUnit2.Pattern2 primitivePattern) {
        // Unlike the other save helpers, this one replaces the state with a new object. The sku
        // becomes SkuManager3.noSkuMetadata when the selected pattern has its own colors,
        // otherwise the pattern's sku.
        DataEditCenter.EditState dataEditCenter = getEditState();
        String usingPattern = dataEditCenter.getPatternGuid();
        if (primitivePattern.getId().equals(usingPattern)) {
            return SavingResult.UNCHANGED;
        }
        DataEditCenter.EditState newDataEditCenter = new DataEditCenter.EditState(
                hasPatternSelection() ? SkuManager3.noSkuMetadata: primitivePattern.getSku(),
                primitivePattern.getId(),
                dataEditCenter.getPaletteGuid(),
                dataEditCenter.getColors(),
                dataEditCenter.getColorIntensity(),
                dataEditCenter.getPatternSize());
        getEditCenter().setState(newDataEditCenter);
        return SavingResult.MODIFIED;
    }

    /**
     * Only updates the edit state; nothing is applied here.
     */
    private SavingResult savePalette(SkuUnit2.Palette primitivePalette) {
        // Changes the state in place. A new palette id also replaces the state's colors with that
        // palette's colors, discarding any picked colors in the state.
        DataEditCenter.EditState dataEditCenter = getEditState();
        String usingPallete = dataEditCenter.getPaletteGuid();
        if (primitivePalette.getId().equals(usingPallete)) {
            return SavingResult.UNCHANGED;
        }
        dataEditCenter.setPaletteGuid(primitivePalette.getId());
        dataEditCenter.setColors(PanelDataCenter.getColors((YMKPrimitiveData.Palette) primitivePalette.getData()));
        return SavingResult.MODIFIED;
    }

    /**
     * Only updates the edit state; nothing is applied here.
     */
    private SavingResult saveColorIntensity(int alpha) {
        // Exact float comparison: progress 40 equals the stored 40.0F and returns UNCHANGED.
        DataEditCenter.EditState dataEditCenter = getEditState();
        float value = alpha;
        if (value == dataEditCenter.getColorIntensity()) {
            return SavingResult.UNCHANGED;
        }
        dataEditCenter.setColorIntensity(value);
        return SavingResult.MODIFIED;
    }

    /**
     * Only updates the edit state; nothing is applied here.
     */
    private SavingResult savePatternSize(int shadowColorPercentage) {
        DataEditCenter.EditState dataEditCenter = getEditState();
        float value = shadowColorPercentage;
        if (value == dataEditCenter.getPatternSize()) {
            return SavingResult.UNCHANGED;
        }
        dataEditCenter.setPatternSize(value);
        return SavingResult.MODIFIED;
    }

    /**
     * Pending stylist tasks are cancelled first so stale requests do not finish after this one.
     * The seek bars are set from the state and their progress is then saved back, so the state
     * holds the seek-bar-scale values. isSuccess is true for both UNCHANGED and MODIFIED, and the
     * save helpers return only those, so the edit is applied whenever a pattern row is selected
     * and a palette is found.
     */
    private void applyCurrentSelection() {
        Stylist.getInstance().cancelPendingTasks();
        updatePatternSeek();
        updateColorSeek();
        boolean isModified = false;
        final SkuUnit2.Pattern2 primitivePattern;
        if (patternAdapter.hasSelection()) {
            primitivePattern = ((EyeColorPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
            final SavingResult result = savePattern(primitivePattern);
            isModified = result.isSuccess;
            Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());
        } else {
            primitivePattern = null;
        }

        final SkuUnit2.Palette primitivePalette;
        if (paletteAdapter.hasSelection()) {
            primitivePalette = ((EyeColorPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
        } else if (paletteAdapter.getItemCount() > 0){
            Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::None pattern with fake palette");
            primitivePalette = skuManager.getPalette();
        } else {
            Log.e("EyeColorPanel", "applyWhenPatternOrPaletteChanged::palette list couldn't be empty");
            return;
        }
        SavingResult result = savePalette(primitivePalette);
        isModified |= result.isSuccess;
        Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());

        result = saveColorIntensity(paletteSeekBar.getProgress());
        isModified |= result.isSuccess;
        result = savePatternSize(patternSeekBar.getProgress());
        isModified |= result.isSuccess;

        if (isModified) {
            if (primitivePattern != null) {
                applyEdit(true, true);
            }
        }
    }

    /**
     * Colors already applied in the picker override the state's colors, and their first entry sets
     * the intensity. Otherwise the picker is synced from the state. commit adds commit and history
     * to the preview. The request wraps a fresh DataEditCenter built from the session data.
     */
    private void applyEdit(boolean reload, boolean commit) {
        showPrimaryPanel(skuManager);
        if (colorPicker.isColorsApplied()){
            DataEditCenter.EditState state = getEditState();
            state.setColors(colorPicker.getColors());
            state.setColorIntensity(((YMKPrimitiveData.ColorEntry) colorPicker.getColors().get(0)).getIntensity());
        } else {
            syncColorPicker(getEditState());
        }
        BeautifierTaskInfo beautifierTaskInfo = commit ?
                BeautifierTaskInfo.builder().withCommit().withPreview().withHistory().build() :
                BeautifierTaskInfo.builder().withPreview().build();
        applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), beautifierTaskInfo)
                .setListener(Stylist.getInstance().taskListener)
                .setReload(reload)
                .build()
        );
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        SessionState state = event.getState();

        if (!event.shouldRefresh()) {
            return;
        }

        // Captured before applySession so refreshOnState can tell whether the session switched
        // skus.
        final String usingSkuBeforeLoading = skuManager.getSku().getGuid();

        // toSingleDefault(true) always hands true to refreshOnState. The subscription is tracked
        // with addDisposable, and onStateRefresh runs when the refresh completes.
        addDisposable(skuManager.applySession(state).toSingleDefault(true).flatMapCompletable(skuConfig ->
                refreshOnState(usingSkuBeforeLoading, skuConfig)
        )
            .subscribe(this::onStateRefresh, EasyConsumer.DEFAULT)
        );
    }

    /**
     * If the sku is unchanged, only the pattern row is re-selected and the palette list is
     * reloaded, or cleared for an empty pattern guid. If the sku changed, patterns are reloaded
     * without re-applying, and then the palettes.
     */
    private CompletableSource refreshOnState(final String usingSkuBeforeLoading, Boolean isOverrideByTemplate) throws Exception {
        final String usingSkuAfterLoading = skuManager.getSku().getGuid();
        resetPanZoomViewer();
        final YMKPrimitiveData.Pattern primitivePattern = (YMKPrimitiveData.Pattern) skuManager.getPattern().getData();
        Completable completable = Completable.complete();
        if (usingSkuAfterLoading.equals(usingSkuBeforeLoading)) {
            syncPatternFromEditState(primitivePattern);
            if (isEmptyString(primitivePattern.getGuid())) {
                paletteAdapter.clearSelection();
            } else {
                completable = loadPatternsAsync();
            }
        } else {
            completable = loadSkuAndPatterns(false).andThen(loadPatternsAsync());
        }
        return completable;
    }


    /**
     * Shows the sku panel again and recomputes the tab strip's visibility for the refreshed sku.
     */
    private void onStateRefresh() throws Exception {
        showPrimaryPanel(skuManager);
        canShowToolbar();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuPanelListener;
    }

    /**
     * Result of the save helpers; isSuccess is false only for ERROR_OCCURRED.
     */
    private enum SavingResult {
        UNCHANGED(true),
        MODIFIED(true),
        ERROR_OCCURRED(false);

        public final boolean isSuccess;

        SavingResult(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }

    private static boolean isEmptyString(String str) {
        return TextUtils.isEmpty(str);
    }


    /**
     * Ignores the top byte and compares only the low 24 bits. For example, 0xFF112233 and
     * 0x80112233 XOR to 0x7F000000, which masked with 0xFFFFFF gives 0, so they match.
     */
    public static boolean colorsMatch(int c1, int c2) {
        // compare without alpha
        final int colorOffset = 0xffffff;
        return ((c1 ^ c2) & colorOffset) == 0;    // XOR
    }

    /**
     * Fixes the tab list to the pattern tab followed by the color tab. The pattern tab's selection
     * calls onTabReselected and the color tab's calls onTabSelected, which is how the panel
     * scrolls the matching grid.
     */
    private abstract static class TabContainerUnit extends FeatureTabUnit {
        private final View tabContainer;
        private final FeatureTabUnit.PatternTab patternTab;
        private final FeatureTabUnit.ColorTab colorTab;
        private final List<FeatureTabUnit.Tab> tabs;

        TabContainerUnit(View panel) {
            super(panel);
            tabContainer = panel.findViewById(R.id.tabContainerView);
            patternTab = new FeatureTabUnit.PatternTab() {
                @Override
                public void onTabSelected(View view, int index, boolean fromUser) {
                    TabContainerUnit.this.onTabReselected(view, index, fromUser);
                }
            };
            colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View view, int index, boolean fromUser) {
                    TabContainerUnit.this.onTabSelected(view, index, fromUser);
                }
            };
            tabs = Arrays.asList(new FeatureTabUnit.Tab[]{patternTab, colorTab});
        }

        @Override
        protected List<FeatureTabUnit.Tab> getTabs() {
            return tabs;
        }

        /**
         * Hides or shows the whole tab container view, not the individual tabs.
         */
        final void setVisibility(int visibility) {
            tabContainer.setVisibility(visibility);
        }

        abstract void onTabSelected(View view, int position, boolean fromUser);

        abstract void onTabReselected(View view, int position, boolean fromUser);
    }
}
