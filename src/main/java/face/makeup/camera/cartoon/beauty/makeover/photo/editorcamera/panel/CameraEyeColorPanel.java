/*
 * Runs the live-camera eye-contact (lens colour) panel for BeautyMode.EYE_CONTACT. One grid shows
 * either the lens list (patternAdapter) or the colour list (paletteAdapter), switched by the SKU
 * helper's exclusive state. Taps, flings and resets update skuHelper and then re-render through
 * ApplyEffectCtrl jobs built in hideCloseButton. A ColorPickerUnit, created in onActivityCreated,
 * edits the selected palette's colours: it previews them from ColorPickerStore records, commits
 * them through PanelDataCenter, and restores the original slot when a preview ends. Extra colour
 * and size seek bars, plus their layout, exist only when the SKU debug-info flag is set.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PatternItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Refines the pattern/palette base panel for lenses: the pattern adapter rows are lenses, and the
 * palette adapter rows are the colours of the chosen lens.
 */
public final class CameraEyeColorPanel extends CameraPatternPalettePanel {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // colorPickerUnit is assigned only here, so this must run before anything reaches
        // updateColorPicker, disableColorPicker or onSkuApplied.
        afterSelectionUpdate();

        if (TestConfigHelper.getInstance().isShowSkuDebugInfo2()) {
            // The seek bars are built under the same flag that makes getLayoutId pick a seek-bar
            // layout, so getView() contains their views.
            isHangUpPassing();
        }
    }

    @Override
    protected int getLayoutId() {
        if (TestConfigHelper.getInstance().isShowSkuDebugInfo2()) {
            // The choice between the video and the camera seek-bar layout depends on whether the
            // camera is already ready when the layout is inflated.
            return cameraPageView.isCameraReady() ? R.layout.panel_unit_live_2gridview_video_seekbar :
                    R.layout.panel_unit_live_2gridview_camera_seekbar;
        }
        return super.getLayoutId();
    }

    private SeekBarUnit colorSeekBar;

    private SeekBarUnit sizeSeekBar;

    private void isHangUpPassing() {
        // A user drag on either bar calls hideCloseButton, which reads both bars' progress and
        // re-applies the effect.
        colorSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean isFinish) {
                if (fromUser) {
                    hideCloseButton();
                }
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);

        sizeSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int value, boolean fromUser, boolean isFinish) {
                if (fromUser) {
                    hideCloseButton();
                }
            }
        };
        sizeSeekBar.setTitleText(R.string.beautifier_size);

        if (VideoConsultationUtility.isEnabled()) {
            // Both bars are force-hidden during a video consultation, even in debug mode.
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            sizeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    @Override
    Completable initPanelRx() {
        initFromRequest();

        // fromCallable ignores the returned pattern list and only runs the call when subscribed;
        // enterPanel runs only if that call completes without throwing.
        return io.reactivex.Completable.fromCallable(this::createLocalSkuCompletable)
                .doOnComplete(this::enterPanel);
    }

    @Override
    void enterPanel() {
        DebugTrace.TraceSection ts1 = DebugTrace.begin("CameraEyeColorPanel", "initPaletteRecyclerView");

        initColorPicker2();

        // Clearing first means no stale colour stays highlighted. Palettes are reloaded only in
        // exclusive mode or when a lens is chosen; otherwise the existing palette items are kept.
        paletteAdapter.clearSelection();
        if (skuHelper.isExclusive() || skuHelper.getPattern() != SkuUnit2.Pattern2.NONE) {
            DebugTrace.TraceSection ts2 = DebugTrace.begin("CameraEyeColorPanel", "getPalettes");
            List<SkuUnit2.Palette> palettes = skuHelper.getPalettes();
            ts2.close();

            DebugTrace.TraceSection ts3 = DebugTrace.begin("CameraEyeColorPanel", "setPalettes");
            paletteAdapter.setItems(palettes);
            ts3.close();
        }

        getColorGridView().setAdapter(paletteAdapter);
        // Pattern positions are set before palette positions because initPalettePosition skips its
        // work while the lens list is empty.
        initPatternPosition();
        initPalettePosition();

        ts1.close();
    }

    /**
     * The lenses are read from the listed palettes, so they are listed after enterPanel; until
     * then the palette is not picked here but with its lens (selectPattern finds it), since a
     * palette is always paired with a lens.
     */
    @Override
    protected void initPalettePosition() {
        if (patternAdapter.getItemCount() > 0) {
            super.initPalettePosition();
        }
    }

    @Override
    protected void setExclusiveState(boolean initial) {
        super.setExclusiveState(initial);

        DebugTrace.TraceSection traceSection = DebugTrace.begin("CameraEyeColorPanel", "switchMainMenu");

        // After the base class switches state, the grid's adapter and scroll position must be
        // swapped to match.
        selectPatternIfNeeded();

        traceSection.close();
    }

    @Override
    void initLocalSku2(boolean resetPanel) {
        // The resetPanel argument is replaced by the current exclusive state, so the panel resets
        // only when the helper is exclusive.
        super.initLocalSku2(skuHelper.isExclusive());
    }

    /**
     * Shows the palette list in exclusive mode, the pattern list otherwise.
     */
    private void selectPatternIfNeeded() {
        boolean exclusive = skuHelper.isExclusive();
        getColorGridView().setAdapter(exclusive ? paletteAdapter : patternAdapter);
        if (exclusive) {
            if (patternAdapter.getTrigger()) {
                // When the pattern adapter's trigger is set, hasRequiredViews re-locates the
                // helper's palette instead of scrolling to the old palette position.
                hasRequiredViews();
            } else {
                RecyclerViewUtils.scrollToItem(getColorGridView(), paletteAdapter.getSelectedPosition());
            }
        } else {
            RecyclerViewUtils.scrollToItem(getColorGridView(), patternAdapter.getSelectedPosition());
        }
        // Refreshing last draws the panel with whichever adapter was just set.
        refreshPanel();
    }

    @Override
    protected int indexOfPalette() {
        boolean exclusive = skuHelper.isExclusive();
        SkuUnit2.Palette p = skuHelper.getPalette();
        // The 'none' palette in exclusive mode, or a palette without an id, has no index.
        return exclusive && p == SkuUnit2.Palette.NONE || TextUtils.isEmpty(p.getItemGuid())
                ? -1 : super.indexOfPalette();
    }

    @Override
    void exitExclusiveMode() {
        // Nothing is bound unless video consultation is enabled.
        if (!VideoConsultationUtility.isEnabled()) {
            return;
        }

        SkuUnit unit = new SkuUnit(skuHelper.getSkuPanel());
        // The guard returns false while the camera is capturing, which holds back the unit's
        // actions during a capture.
        unit.setGuard(this::loadPatternsList);
        unit.bindItem(patternAdapter);
    }

    private boolean loadPatternsList() {
        return !camera.isCapturing();
    }

    @Override
    public final void selectPattern(int index) {
        patternAdapter.setSelectedPosition(index);
        SkuUnit2.Pattern2 pattern2 = ((PatternItemAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();

        // The helper is updated and the spec is marked modified before applySku, so the SKU is
        // applied against the new lens.
        skuHelper.setPattern(pattern2);
        MakeupSpecManager.getInstance().setModified(true);
        applySku(pattern2.getSku());
        if (!skuHelper.isExclusive()) {
            // Outside exclusive mode, a new lens brings its own colours, so the palette list is
            // rebuilt before hasRequiredViews reselects the helper's palette in it.
            List<SkuUnit2.Palette> palettes = skuHelper.getPalettes();
            paletteAdapter.setItems(palettes);
            refreshContent();
        }
        hasRequiredViews();

        applyMakeup();
        notifySelectionChanged();
    }

    @Override
    public void selectPalette(int index) {
        paletteAdapter.setSelectedPosition(index);
        SkuUnit2.Palette p = paletteAdapter.getSelectedItem().getPalette();
        skuHelper.setPalette(p);
        // A colour needs a lens: if position 0 (the item resetPanel selects) or nothing is
        // selected, the lens at position 1 is forced. That lens's pattern is then stored with the
        // palette.
        if (patternAdapter.getSelectedPosition() < 1) {
            patternAdapter.setSelectedPosition(1);
        }
        SkuUnit2.Pattern2 pattern2 = ((PatternItemAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
        skuHelper.setPattern(pattern2);

        applyMakeup();
        notifySelectionChanged();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> hideCloseButton() {
        // Builds the effect job from the current palette and lens rows. The palette row's GUID
        // becomes the palette GUID, and the lens row's id becomes the pattern GUID.
        ColorItemAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
        PatternItemAdapter.PatternItem patternItem = (PatternItemAdapter.PatternItem) patternAdapter.getSelectedItem();
        String patternName = colorItem.getGuid();
        String colorEntryName = patternItem.getId();

        List<YMKPrimitiveData.ColorEntry> cs;
        // Colours come from the colour-picker store or from the SKU, depending on the downloader's
        // ignore status.
        if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            cs = getPickerColors(skuHelper, getBeautyMode(), paletteAdapter);
        } else {
            cs = getSkuColors(skuHelper, getBeautyMode(), paletteAdapter);
        }

        if (CollectionUtils.isEmpty(cs)) {
            // With no colours, the live effect is removed and a failed future is returned, so
            // callers see the failure instead of an empty job.
            removeEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("colors == null"));
        }

        int skuIntensity = PanelDataCenter.getSkuIntensity(colorEntryName, patternName);
        // PanelDataCenter returns -1 when it has no stored intensity. For example, -1 is applied
        // as 0, while a stored 60 is passed on unchanged.
        if (skuIntensity == -1) {
            skuIntensity = 0;
        }

        if (TestConfigHelper.getInstance().isShowSkuDebugInfo2()) {
            // In debug mode the seek bars override the stored values: the colour bar sets the
            // first colour's intensity and the size bar sets the job intensity.
            cs.get(0).setIntensity(colorSeekBar.getProgress());
            skuIntensity = sizeSeekBar.getProgress();
        }

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = cameraCtrl.getApplyEffectCtrl().newJobBuilder()
                .setBeautyMode(getBeautyMode()).setPatternGuid(colorEntryName).setPaletteGuid(patternName).setColors(cs)
                .setIntensity(skuIntensity).setEffectSetting(settings.getEffectSetting());
        // The effect parameters are saved from the builder before build, so the stored parameters
        // match the job that is applied.
        PanelDataCenter.saveEffectParam(getBeautyMode(), jobBuilder.getEffectParam(0));
        ApplyEffectCtrl.EffectJob job = jobBuilder.build();

        ListenableFuture<ApplyEffectCtrl.EffectJob> future = cameraCtrl.getApplyEffectCtrl().apply(job);

        // The applied list is captured so the picker shows exactly what was rendered, even if the
        // selection changes meanwhile.
        final List<YMKPrimitiveData.ColorEntry> appliedColors = cs;
        FutureHelper.addCallback(future, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onComplete() {
                // Runs on the main thread. While the user is editing in the picker, its colours
                // are not overwritten by the applied ones.
                if (colorPickerUnit.isEditing()) {
                    return;
                }

                updateColorPicker(appliedColors);
            }
        }, CallingThread.MAIN);

        return future;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean single) {
        return new CameraPatternAdapter.CameraEyeColorPatternAdapter(this, recyclerView, single);
    }

    @Override
    protected List<SkuUnit2.Pattern2> getPatternList() {
        return skuHelper.getPatterns();
    }

    /** The lenses listed are all of the SKU's (getPatternList), not only those of its first palette. */
    @Override
    protected List<SkuUnit2.Pattern2> createLocalSkuCompletable() {
        return getPatternList();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean mainShow) {
        return new CameraPaletteAdapter.LiveEditablePaletteAdapter(getActivity(), mainShow);
    }

    @Override
    protected void initColorPicker() {
        RecyclerAdapter.TriggerListener onPaletteViewSelected = this::onPaletteViewSelected;
        // Both 'none' row types go to onPaletteViewSelected.
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU.ordinal(), onPaletteViewSelected);
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN.ordinal(), onPaletteViewSelected);

        RecyclerAdapter.TriggerListener onPatternViewSelected = this::onPatternViewSelected;
        // Both lens row types, SKU and built-in, go to onPatternViewSelected.
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU.ordinal(), onPatternViewSelected);
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN.ordinal(), onPatternViewSelected);
    }

    /**
     * Selects the 'none' item: clears the palettes, resets the SKU state and removes the effect.
     */
    private boolean onPaletteViewSelected(RecyclerAdapter.TriggerEvent t) {
        // Every path returns true. A repeat tap on the selected row, or any tap while an apply is
        // running, changes nothing.
        if (t.getPosition() == patternAdapter.getSelectedPosition()) {
            // Already selected.
            return true;
        }

        if (settings.isApplying()) {
            return true;
        }

        onUserSelect();

        // Selecting the 'none' row clears the colour selection before the SKU state is reset, the
        // effect removed and empty pattern identifiers sent.
        selectPaletteItem3(t.getPosition());

        resetSkuState();
        removeEffect();
        sendPatternMessage("", "", "");

        return true;
    }

    private boolean onPatternViewSelected(RecyclerAdapter.TriggerEvent t) {
        // The same guards as the 'none' handler apply, so a tap during an apply is dropped rather
        // than queued.
        if (t.getPosition() == patternAdapter.getSelectedPosition()) {
            // Already selected.
            return true;
        }

        if (settings.isApplying()) {
            return true;
        }

        onUserSelect();
        selectPattern(t.getPosition());
        return true;
    }

    private void selectPaletteItem3(int index) {
        // Moves the lens selection and drops any colour selection, leaving no palette paired with
        // the lens.
        patternAdapter.setSelectedPosition(index);
        paletteAdapter.clearSelection();
    }

    @Override
    public void resetPanel() {
        // Does nothing when the activity guard fails.
        if (!ActivityGuard.from(this).pass()) {
            return;
        }

        // Position 0 is selected, the helper's state and items are reset, and no effect job is
        // started here.
        selectPaletteItem3(0);
        resetSkuState();
        skuHelper.resetItems();
    }

    @Override
    protected void updateUiAfterSku() {
        super.updateUiAfterSku();

        if (TestConfigHelper.getInstance().isShowSkuDebugInfo2()) {
            // The debug bars are handed to the helper after the base class has updated the SKU UI.
            skuHelper.setSeekBarUnits(colorSeekBar, sizeSeekBar);
        }
    }

    @Override
    public void onFling(FlingGestureListener.Direction e) {
        // Flings that arrive before skuHelper exists are ignored.
        if (skuHelper == null) {
            return;
        }
        // Only horizontal flings act: in exclusive mode they move through colours, otherwise
        // through lenses.
        if (e == FlingGestureListener.Direction.LEFT || e == FlingGestureListener.Direction.RIGHT) {
            if (skuHelper.isExclusive()) {
                flingPalette(e);
            } else {
                flingPattern(e);
            }
        }
    }

    private void flingPattern(FlingGestureListener.Direction direction) {
        final CameraPatternAdapter pa = getPatternAdapter();
        //noinspection ConstantConditions
        if (pa == null || pa.getItemCount() == 0) {
            return;
        }

        // Flings are dropped while live makeup is busy, so swipes do not stack effect jobs.
        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        int step = 1;
        // Pattern flings pass step 1 to FlingIndexHelper, while palette flings pass step 0.
        int offset = FlingIndexHelper.getNextFlingIndex(direction, step, pa.getItemCount(), pa.getSelectedPosition());
        RecyclerViewUtils.scrollToItem(getPatternRecycler(), offset);
        selectPattern(offset);
    }

    private void flingPalette(FlingGestureListener.Direction direction) {
        final CameraPaletteAdapter pa = getPaletteAdapter();
        //noinspection ConstantConditions
        if (pa == null || pa.getItemCount() == 0) {
            return;
        }

        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        int step = 0;
        int offset = FlingIndexHelper.getNextFlingIndex(direction, step, pa.getItemCount(), pa.getSelectedPosition());
        // When the helper returns -1, nothing is scrolled or selected.
        if (offset != -1) {
            RecyclerViewUtils.scrollToItem(getColorGridView(), offset);
            selectPalette(offset);
        }
    }

    private void hasRequiredViews() {
        // If the helper's palette is not in the list, no palette is selected and the helper keeps
        // its palette. If it is found, the helper takes the adapter's item for it.
        int index = paletteAdapter.getPosition(skuHelper.getPalette());
        paletteAdapter.setSelectedPosition(index);
        refreshPaletteView();
        if (paletteAdapter.hasSelection()) {
            SkuUnit2.Palette p = paletteAdapter.getSelectedItem().getPalette();
            skuHelper.setPalette(p);
        }
        // The grid scrolls using the adapter it currently shows: palettes in exclusive mode,
        // lenses otherwise, matching selectPatternIfNeeded.
        int offset = skuHelper.isExclusive() ? paletteAdapter.getSelectedPosition() : patternAdapter.getSelectedPosition();
        RecyclerViewUtils.scrollToItem(getColorGridView(), offset);
    }

    @Override
    DataEditCenter.ColorSlotBase getColorSlot() {
        return DataEditCenterProvider.getEyeContact();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * The field is initialised with the panel instance, so getSkuPanelMode always returns the same
     * listener.
     */
    SkuPanel.SkuEventListener skuListener = new EyeColorSkuListener(this);

    private void afterSelectionUpdate() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            // Holds the slot that was live before a preview. getAndSet(null) in onPreviewEnd
            // restores it at most once per preview.
            private final AtomicReference<DataEditCenter.EditState> previousSlot = new AtomicReference<>();

            @Override
            public void onColorChanged(List<YMKPrimitiveData.ColorEntry> colorEntries) {
                // Each picker colour change re-renders through the panel's normal applyMakeup
                // path.
                CameraEyeColorPanel.this.applyMakeup();
            }

            @Override
            public Completable onOpen() {
                SkuUnit2.Pattern2 pattern = ((PatternItemAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getPattern();
                // Opening the picker records the current lens's SKU id and item GUID in
                // ColorPickerCache, then commits the picker's colours.
                ColorPickerCache.getInstance().addEntry(pattern.getSkuId(), pattern.getItemGuid());
                return commitPickerColors();
            }

            @Override
            public void onEditStart() {
                cacheOriginalColors();
            }

            @Override
            public void onClose() {
                patternAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReset() {
                // A reset takes the colours from the stored picker record. With no record, or a
                // record without colours, it stops here.
                List<YMKPrimitiveData.ColorEntry> cs = buildEditCenter().getEyeContactData().getColors();
                if (CollectionUtils.isEmpty(cs)) {
                    return;
                }

                SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                ((YMKPrimitiveData.PaletteData) palette.getData()).setColors(cs);
                CameraEyeColorPanel.this.updateColorPicker(cs);

                SkuUnit2.Pattern2 pattern = ((PatternItemAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getPattern();
                ColorPickerCache.getInstance().removeEntry(pattern.getSkuId(), pattern.getItemGuid());

                final BusyIndicator su = new BusyIndicator(createBusySession());
                // The busy indicator closes in doFinally on both success and error, and the
                // subscription is tracked by the panel's disposables.
                Completable completable = commitPickerColors().observeOn(AndroidSchedulers.mainThread())
                        .doFinally(su::close);
                CameraEyeColorPanel.this.addDisposable(completable.subscribe(() -> {
                    onResetDone(cs);
                }, e-> {
                    Log.e("CameraEyeColorPanel", "[onReset] failed.", e);
                }));
            }

            private void onResetDone(List<YMKPrimitiveData.ColorEntry> cs) {
                onColorChanged(cs);
            }

            @Override
            public void onPreviewStart() {
                // A preview swaps in the stored record's slot and keeps the current slot in
                // previousSlot so it can be restored later.
                DataEditCenter.EditState slot = buildEditCenter().getEyeContactData();
                if (slot != null) {
                    previousSlot.set(DataEditCenterProvider.getEyeContact());
                    CameraEyeColorPanel.this.addApplyFuture(applySlot(slot));
                }
            }

            @Override
            public void onPreviewEnd() {
                DataEditCenter.EditState preSlot = previousSlot.getAndSet(null);
                if (preSlot != null) {
                    CameraEyeColorPanel.this.addApplyFuture(applySlot(preSlot));
                }
            }

            @Override
            public void onDismiss() {
                CameraEyeColorPanel.this.onColorPickerClosed();
            }

            Completable commitPickerColors() {
                // The picker's colours are copied into the selected colour row, and both selected
                // rows are redrawn before the colours are saved against the current spec.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());

                    // Force update
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition())) {
                    patternAdapter.notifyItemChanged(patternAdapter.getSelectedPosition());
                }

                return PanelDataCenter.saveCustomColors(
                        (YMKPrimitiveData.PaletteData) getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        (YMKPrimitiveData.PatternData) ((PatternItemAdapter.PatternItem) getPatternAdapter().getSelectedItem()).getPattern().getData(),
                        MakeupSpecManager.getInstance().getCurrentSpec(),
                        getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                // Without a picker record for the selected palette GUID, an empty DataEditCenter
                // is returned.
                YMKPrimitiveData.PaletteData pattern = (YMKPrimitiveData.PaletteData) getPaletteAdapter().getSelectedItem().getPalette().getData();
                ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(pattern.getGuid());
                if (record == null) {
                    return new DataEditCenter();
                }

                DataEditCenter sc = DataEditCenterProvider.buildEditData();
                // If the built edit data has no eye-contact slot, the provider's current one is
                // used, so the slot is not null below.
                sc.setEyeContact(sc.getEyeContactData() != null ? sc.getEyeContactData() : DataEditCenterProvider.getEyeContact());

                List<YMKPrimitiveData.ColorEntry> cs = record.getColors();
                if (!CollectionUtils.isEmpty(cs)) {
                    DataEditCenter.EditState slot = sc.getEyeContactData();
                    slot.setColors(cs);
                    // The slot intensity is taken from the first record colour, so every colour
                    // shares that value.
                    slot.setIntensity(cs.get(0).getIntensity());
                    sc.setEyeContact(slot);
                }

                return sc;
            }

            void cacheOriginalColors() {
                DataEditCenter.ColorSlotBase slot = DataEditCenterProvider.getEyeContact();
                // Runs only the first time a palette/lens pair is edited, so the colours from
                // before editing are kept for a later reset.
                if (!ColorPickerStore.getInstance().contains(slot.getPaletteGuid(), slot.getPatternGuid())) {
                    ColorPickerStore.ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(slot.getPaletteGuid());

                    ImmutableList.Builder<YMKPrimitiveData.ColorEntry> b = ImmutableList.builder();
                    // Saved record colours are reused only when their count matches the slot's.
                    // For example, a record with 2 colours against a slot with 3 falls back to the
                    // slot's 3 colours.
                    List<YMKPrimitiveData.ColorEntry> cs = (record != null && record.getColors().size() == slot.getColors().size()) ? record.getColors() : slot.getColors();
                    for (int i = 0; i < cs.size(); i++) {
                        YMKPrimitiveData.ColorEntry ce = new YMKPrimitiveData.ColorEntry(cs.get(i));
                        // Each copy is stamped with the slot intensity truncated to int; the
                        // source entries are copied, not modified.
                        ce.setIntensity((int)(slot.getIntensity()));
                        b.add(ce);
                    }

                    ColorPickerStore.ColorPickerRecord cpr = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(slot.getPaletteGuid())
                            .setPatternGuid(slot.getPatternGuid())
                            .setColors(b.build())
                            .build();
                    ColorPickerStore.getInstance().save(cpr);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectJob> applySlot(DataEditCenter.ColorSlotBase slot) {
                List<YMKPrimitiveData.ColorEntry> cs = slot.getColors();
                // Null colours remove the effect and return a failed future, as hideCloseButton
                // does for empty colours.
                if (cs == null) {
                    removeEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                updateColorPicker(cs);
                // Unlike hideCloseButton, no intensity is set on this job, and the seek bars are
                // never read.
                ApplyEffectCtrl.EffectJobBuilder jobBuilder = cameraCtrl.getApplyEffectCtrl().newJobBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(slot.getPatternGuid())
                        .setPaletteGuid(slot.getPaletteGuid()).setColors(cs).setEffectSetting(settings.getEffectSetting());
                PanelDataCenter.saveEffectParam(getBeautyMode(), jobBuilder.getEffectParam(0));
                ApplyEffectCtrl.EffectJob job = jobBuilder.build();
                return cameraCtrl.getApplyEffectCtrl().apply(job);
            }
        });

    }

    private ColorPickerUnit colorPickerUnit;

    @Override
    void onSkuApplied(SkuMetadata metadata) {
        // The picker is tied to the GUID of the SKU just applied.
        colorPickerUnit.setSkuId(metadata.getGuid());
    }

    @Override
    protected void disableColorPicker() {
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void refreshColorPicker() {
        // Colours come from the picker store while the picker downloader is active, and from the
        // SKU otherwise.
        updateColorPicker(SkuDownloader.ColorPickerSkuDownloader.isActive() ? getPickerColors(skuHelper, getBeautyMode(), paletteAdapter) :
                getSkuColors(skuHelper, getBeautyMode(), paletteAdapter));
    }

    private void updateColorPicker(List<YMKPrimitiveData.ColorEntry> cs) {
        // With null or empty colours, only the buttons are disabled and the picker keeps its
        // previous colours.
        if (!CollectionUtils.isEmpty(cs)) {
            colorPickerUnit.setColors(cs);
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }
}
