/*
 * Runs the skin-toner camera panel. It links a palette list to a color picker unit that the user
 * can edit, store and reset. Once the activity exists, the panel creates the picker, and the
 * picker's callback reads and writes per-palette records in ColorPickerStore and name entries in
 * ColorPickerCache. hideCloseButton submits an effect job for the selected palette color and then
 * copies that color into the picker, unless the picker reports a change of its own.
 * applyMakeupColors is the shared last step: it stamps one color index onto a list of entries and
 * enables or disables the picker buttons.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract.ColorPickerCallback;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore.ColorPickerRecord;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.Completable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraFoundationPanel extends CameraPatternPalettePanel {
    private ColorPickerUnit colorPickerUnit;

    /**
     * getSkuPanelMode hands out this listener; on retry it logs a feature page view for the panel.
     */
    SkuPanel.SkuEventListener skuPanelListener = new FoundationPanelCallback(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker unit is created only here, after super has set up the panel, so
        // colorPickerUnit stays null until this has run.
        isHangUpPassing();
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> hideCloseButton() {
        // The selected item's guid becomes the guid of the effect job built below.
        String guid = paletteAdapter.getSelectedItem().getGuid();
        final YMKPrimitiveData.ColorEntry makeupColor = resolveColorEntry(sourceData, getBeautyMode(), paletteAdapter);

        // A null color still refreshes the current effect, but the caller gets a failed future and
        // the picker is left as it was.
        if (makeupColor == null) {
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.EffectJobBuilder builder = kernel.getEffectEngine().createBuilder()
                .setBeautyMode(getBeautyMode())
                .setGuid(guid)
                .setColorEntries(Collections.singletonList(makeupColor))
                .setSession(effectSession.getSession());

        // PanelDataCenter sets the beauty mode's pattern on the first effect of the builder before
        // the job is built and submitted.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.EffectJob job = builder.build();

        ListenableFuture<ApplyEffectCtrl.EffectJob> future = kernel.getEffectEngine().submit(job);
        // The callback is delivered on the main thread because it updates picker widgets.
        FutureHelper.addCallback(future, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectJob result) {
                // When takeChanged returns true the picker keeps its current colors; only
                // otherwise is the palette color pushed in, using its own index as the intensity.
                if (!colorPickerUnit.takeChanged()) {
                    applyMakeupColors(Collections.singletonList(makeupColor), makeupColor.getColorIndex());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    private void isHangUpPassing() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallback() {

            // Holds the skin-toner state captured in onPause until onResume applies it.
            // getAndSet(null) consumes the state there, so a second resume without a pause applies
            // nothing.
            private AtomicReference<DataEditCenter.DataEditState> pausedState = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colors) {
                applyEffectFromSku();
            }

            @Override
            public Completable prepareApply() {
                ColorItemAdapter.ColorItem item = getPaletteAdapter().getSelectedItem();
                SkuUnit2.Palette palette = item.getPalette();
                // The palette id and name are added to the cache before applying; onReset removes
                // the same pair.
                ColorPickerCache.getInstance().addEntry(palette.getId(), palette.getName());
                return createApply();
            }

            @Override
            public void onClose() {
                saveEditState();
            }

            @Override
            public void onCleared() {
                paletteAdapter.clearSelection();
            }

            @Override
            public void onReset() {
                ColorItemAdapter.ColorItem item = getPaletteAdapter().getSelectedItem();
                final SkuUnit2.Palette palette = item.getPalette();
                final DataEditCenter.DataEditState state = resolveEditCenter().getState();
                final List<YMKPrimitiveData.ColorEntry> colors = state != null ? state.getColorEntries() : null;

                // A missing state yields null colors here, so a palette without a stored record
                // reaches this check before state is read.
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                // The picker first shows the stored colors, each stamped with the stored
                // intensity; for example, an intensity of 40 sets every entry's index to 40.
                applyMakeupColors(colors, (int) state.getIntensity());

                // The busy session is closed in doFinally, so it ends on both success and error.
                BusySession busySession = beginBusySession();
                ColorPickerCache.getInstance().removeEntry(palette.getId(), palette.getName());

                // On success the reset colors go through onColorsChanged, which re-applies the
                // effect from the SKU; failures are only logged.
                addDisposable(createApply()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> onResetComplete(colors), e -> logResetError(e)));
            }

            private void onResetComplete(List<YMKPrimitiveData.ColorEntry> colors) throws Exception {
                onColorsChanged(colors);
            }

            private static void logResetError(Throwable e) throws Exception {
                Log.e("CameraFoundationPanel", "[onReset] failed.", e);
            }

            @Override
            public void onPause() {
                DataEditCenter.DataEditState state = resolveEditCenter().getState();
                if (state != null) {
                    // The current skin-toner state is saved before the stored picker state is
                    // applied, so onResume can put it back.
                    pausedState.set(DataEditCenterProvider.getSkinToner());
                    runApplyAsync(applyEditState(state));
                }
            }

            @Override
            public void onResume() {
                DataEditCenter.DataEditState state = pausedState.getAndSet(null);
                if (state != null) {
                    runApplyAsync(applyEditState(state));
                }
            }

            @Override
            public void onOpenEditor() {
                openEditView();
            }

            Completable createApply() {
                // When the adapter's trigger is set, the picker colors are written into the
                // selected item and the same position is selected again before the color set is
                // updated.
                if (paletteAdapter.getTrigger()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                }

                // Sends the selected palette's color set together with the current makeup guid and
                // this panel's beauty mode.
                return PanelDataCenter.updateColorAsync(
                        (YMKPrimitiveData.ColorSet) getPaletteAdapter().getSelectedItem().getPalette().getColorSetData(),
                        MakeupSpecManager.getInstance().getCurrentGuid(), getBeautyMode());
            }

            // Builds an edit center from the colors stored by the color picker for the selected palette.
            DataEditCenter resolveEditCenter() {
                ColorItemAdapter.ColorItem selectedItem = getPaletteAdapter().getSelectedItem();
                YMKPrimitiveData.ColorSet colorSet = (YMKPrimitiveData.ColorSet) selectedItem.getPalette().getColorSetData();

                ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(colorSet.getId());
                // Without a record, a plain DataEditCenter is returned; onPause and onReset both
                // check its state for null before using it.
                if (record == null) {
                    return new DataEditCenter();
                }

                DataEditCenter dataEditCenter = DataEditCenterProvider.buildEditData();
                // Falls back to the skin-toner state when the built center has none, giving the
                // record's colors a state to go into.
                dataEditCenter.setState(dataEditCenter.getState() != null
                        ? dataEditCenter.getState() : DataEditCenterProvider.getSkinToner());

                List<YMKPrimitiveData.ColorEntry> entries = record.getColors();
                if (!CollectionUtils.isEmpty(entries)) {
                    DataEditCenter.DataEditState state = dataEditCenter.getState();
                    state.setColors(entries);
                    // Intensity comes from the first stored entry; a record whose first entry has
                    // index 60 yields intensity 60.
                    state.setIntensity(entries.get(0).getColorIndex());
                    dataEditCenter.setState(state);
                }
                return dataEditCenter;
            }

            // Stores the current colors, at the current intensity, unless the palette already has a stored record.
            void saveEditState() {
                DataEditCenter.DataEditState state = DataEditCenterProvider.getSkinToner();

                // Presence is checked by palette id together with the DEFAULT pattern value, the
                // same pair that the new record is saved under.
                boolean stored = ColorPickerStore.getInstance().contains(state.getPaletteId(), YMKPrimitiveData.PatternType.DEFAULT.getValue());
                if (!stored) {
                    ColorPickerRecord record = ColorPickerStore.getInstance().getRecord(state.getPaletteId());
                    ImmutableList.Builder<YMKPrimitiveData.ColorEntry> list = ImmutableList.builder();

                    List<YMKPrimitiveData.ColorEntry> colors;
                    // Stored colors are reused only when their count matches the current state's.
                    // For example, 3 stored entries against 2 current ones falls back to the
                    // current colors.
                    if (record != null && record.getColors().size() == state.getColorEntries().size()) {
                        colors = record.getColors();
                    } else {
                        colors = state.getColorEntries();
                    }

                    for (int i = 0; i < colors.size(); i++) {
                        YMKPrimitiveData.ColorEntry entry = new YMKPrimitiveData.ColorEntry(colors.get(i));
                        // Every saved entry gets the current intensity as its index, converted to
                        // an int by the cast.
                        entry.setColorIndex((int) state.getIntensity());
                        list.add(entry);
                    }

                    ColorPickerRecord entry = new ColorPickerRecord
                            .ColorPickerRecordBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(state.getPaletteId())
                            .setPatternGuid(YMKPrimitiveData.PatternType.DEFAULT.getValue())
                            .setColors(list.build())
                            .build();
                    ColorPickerStore.getInstance().save(entry);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectJob> applyEditState(DataEditCenter.ColorSlotBase state) {
                final List<YMKPrimitiveData.ColorEntry> makeupColor = state.getColorEntries();

                // As in hideCloseButton, null colors refresh the current effect and return a
                // failed future.
                if (makeupColor == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // Intensity is read from the first entry and stamped onto all entries before the
                // job is built.
                applyMakeupColors(makeupColor, makeupColor.get(0).getColorIndex());

                // Unlike hideCloseButton, the job's guid is the state's palette id and the whole
                // color list is sent.
                ApplyEffectCtrl.EffectJobBuilder builder = kernel.getEffectEngine().createBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setGuid(state.getPaletteId())
                        .setColorEntries(makeupColor)
                        .setSession(effectSession.getSession());

                PanelDataCenter.applyEffectPattern(getBeautyMode(), builder.getEffect(0));
                ApplyEffectCtrl.EffectJob job = builder.build();

                return kernel.getEffectEngine().submit(job);
            }
        });

        // The photo button is shown only after the callback is attached to the new unit.
        colorPickerUnit.showPhotoButton();
    }

    @Override
    void onSkuApplied(SkuMetadata metadata) {
        // Passes the applied SKU's id on to the picker.
        colorPickerUnit.setSkuId(metadata.getSkuId());
    }

    @Override
    boolean initColorGrid() {
        return paletteAdapter.getTrigger();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean haveOriginItem) {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), haveOriginItem);
    }

    @Override
    DataEditCenter.ColorSlotBase getSkuDataEditor() {
        return DataEditCenterProvider.getSkinToner();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuPanelListener;
    }

    @Override
    protected void onPanelShown3() {
        // Buttons start disabled; applyMakeupColors enables them once a non-empty color list
        // arrives.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPanelHidden() {
        List<YMKPrimitiveData.ColorEntry> colorEntries;

        // While the color picker SKU downloader is active, the default entries are used instead of
        // the resolved ones.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colorEntries = resolveDefaultColorEntries(sourceData, getBeautyMode(), paletteAdapter);
        } else {
            colorEntries = resolveColorEntries(sourceData, getBeautyMode(), paletteAdapter);
        }
        // The first entry's index becomes the intensity for the whole list.
        applyMakeupColors(colorEntries, colorEntries.get(0).getColorIndex());
    }

    private void applyMakeupColors(List<YMKPrimitiveData.ColorEntry> makeupColors, int colorIndex) {
        // An empty list only disables the buttons; the picker's current colors are not replaced.
        if (CollectionUtils.isEmpty(makeupColors)) {
            colorPickerUnit.setButtonsEnabled(false);
        } else {
            for (YMKPrimitiveData.ColorEntry entry : makeupColors) {
                // Entries are changed in place, so the caller's list also carries the new index
                // afterwards.
                entry.setColorIndex(colorIndex);
            }

            colorPickerUnit.setColors(makeupColors);
            colorPickerUnit.setButtonsEnabled(true);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }
}
