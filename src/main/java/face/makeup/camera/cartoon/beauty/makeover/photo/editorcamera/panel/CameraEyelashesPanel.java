/*
 * Runs the live camera eyelash panel: it turns the selected palette color and pattern into an
 * effect job for the camera's effect controller, and keeps a color picker unit in step with the
 * colors applied. applyEffectAsync reads both adapter selections, resolves one makeup color,
 * submits the job, and then pushes that color into the picker on the main thread. The picker
 * callback built in initColorPicker2 previews colors saved per palette and pattern in
 * ColorPickerStore, saves new records, and resets them, swapping the provider's eyelash slot out
 * and back in. colorPickerUnit is set only in onActivityCreated, so every picker call depends on
 * that having run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.future.FileDownloadCallback;
import com.pf.common.future.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveMakeupItemAdapter2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerContract.ColorPickerCallback;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraEyelashesPanel extends CameraPatternPalettePanel {
    /**
     * Created once in initColorPicker2; applyColors, onSkuApplied, onPanelShown3 and the effect
     * completion callback dereference it without a null check.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after the superclass setup, so the picker exists before any later lifecycle or
        // effect callback reaches colorPickerUnit.
        initColorPicker2();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> applyEffectAsync() {
        // Both adapters are expected to hold a selection here, since getSelectedItem() is
        // dereferenced directly.
        String colorId = paletteAdapter.getSelectedItem().getGuid();
        String patternId = patternAdapter.getSelectedItem().getGuid();

        final YMKPrimitiveData.ColorEntry makeupColor = getMakeupColor(this.forceRefresh, getBeautyMode(), paletteAdapter);
        // When no color can be resolved, the current effect is re-applied and an already failed
        // future is returned instead of a submitted job.
        if (makeupColor == null) {
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        ApplyEffectCtrl.EffectJobBuilder jobBuilder = camera.getEffectCtrl().newJobBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(makeupColor))
                .setEffectParams(settings.getEffectParams());

        // The builder's first pattern is registered with PanelDataCenter before the job is built
        // and handed to the effect controller.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getPattern(0));
        final ApplyEffectCtrl.EffectJob job = jobBuilder.build();
        ListenableFuture<ApplyEffectCtrl.EffectJob> future = camera.getEffectCtrl().applyEffect(job);

        FutureHelper.addCallback(future, new FileDownloadCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onComplete() {
                // While the user is editing in the picker, its colors are left alone; otherwise it
                // receives the single applied color at that color's own intensity.
                if (!colorPickerUnit.isEditing()) {
                    applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    @Override
    void updatePatternVisibility() {
        // Passes true only when the pattern adapter has more than one item; with exactly one
        // pattern it passes false.
        initLocalSku2(getPatternAdapter().getItemCount() > 1);
    }

    @Override
    protected List<SkuUnit2.Pattern2> createLocalSkuCompletable() {
        // For a built-in SKU, one Pattern2 is built per default name of this beauty mode, in that
        // order. For example, three default names give three patterns sharing the same SKU. Any
        // other SKU uses the superclass list.
        if (forceRefresh.isBuiltin()) {
            List<SkuUnit2.Pattern2> list = new ArrayList<>();
            List<String> lookIds = LiveMakeupItemAdapter2.getDefaultNames(getBeautyMode());
            for (String id : lookIds) {
                list.add(new SkuUnit2.Pattern2(forceRefresh.getSku(), id));
            }
            return list;
        } else {
            return super.createLocalSkuCompletable();
        }
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean clickSelect) {
        // EyelashesAdapter is chosen only when the SKU subtype maps to ItemSubType.EYELASHES for
        // this mode; every other subtype gets LivePaletteAdapter.
        return (ItemSubType.of(getBeautyMode(), forceRefresh.getSku().getSubType()) == ItemSubType.EYELASHES) ? new CameraPaletteAdapter.EyelashesAdapter(getActivity(), clickSelect) : new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), clickSelect);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getSkuDataEditor() {
        return DataEditCenterProvider.getEyeLashes();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return listener;
    }

    /**
     * Its only override sends a page-view event for the eyelashes feature when the SKU panel is
     * viewed.
     */
    SkuPanel.SkuEventListener listener = new SkuPanelListener() {
        @Override
        public void onPageViewed() {
            LiveCamFeatureRoomPageView pv = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes);
            pv.send();
        }
    };

    protected void initColorPicker2() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallback() {
            // Holds the provider's eyelash slot from onPreviewStart until onPreviewEnd. Because
            // getAndSet(null) clears it, a second onPreviewEnd without a new start restores
            // nothing.
            private AtomicReference<DataEditCenter.ColorSlotBase> savedSlot = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colorEntryList) {
                // The passed list is not used; the effect is rebuilt from the current SKU
                // selection.
                applyEffectFromSku();
            }

            @Override
            public Completable onOpen() {
                SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                // The selected palette's SKU id and item GUID are recorded in the picker cache
                // before the reset completable copies the picker colors into that palette.
                ColorPickerCache.getInstance().addEntry(palette.getSkuId(), palette.getItemGuid());
                return createResetCompletable();
            }

            @Override
            public void onSave() {
                saveColorStore();
            }

            @Override
            public void onDismiss() {
                paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReset() {
                final DataEditCenter dataEditor = buildEditCenter();
                final DataEditCenter.ColorSlotBase colorSlotBase = dataEditor.getEyeLashes();
                final List<YMKPrimitiveData.ColorEntry> colorEntryList = colorSlotBase.getColors();
                // Nothing is applied or reset when the rebuilt eyelash slot has no colors.
                if (CollectionUtils.isEmpty(colorEntryList)) {
                    return;
                }

                // The slot intensity is cast to int, which drops any fraction, and written into
                // every entry before the picker shows them.
                CameraEyelashesPanel.this.applyColors(colorEntryList, (int) colorSlotBase.getIntensity());
                final BusySession session = beginBusySession();
                ColorPickerCache.getInstance().removeEntry(colorSlotBase.getSku().getGuid(), colorSlotBase.getPaletteGuid());
                // The busy session closes in doFinally whether the reset completes or fails. On
                // success, onColorsChanged re-applies the effect on the main thread; a failure is
                // only logged.
                addDisposable(createResetCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> resetColors(colorEntryList), throwable -> Log.e("CameraEyelashesPanel", "[onReset] failed.", throwable)));
            }

            @Override
            public void onPreviewStart() {
                DataEditCenter.ColorSlotBase colorSlot = buildEditCenter().getEyeLashes();
                // The provider's current slot is saved before the stored-color slot is applied, so
                // onPreviewEnd has something to restore.
                if (colorSlot != null) {
                    // Keep the current slot so that onPreviewEnd can restore it
                    savedSlot.set(DataEditCenterProvider.getEyeLashes());
                    runApplyAsync(loadColorSlot(colorSlot));
                }
            }

            @Override
            public void onPreviewEnd() {
                // Takes the saved slot and clears it in one step, then re-applies it to end the
                // preview.
                DataEditCenter.ColorSlotBase colorSlot = savedSlot.getAndSet(null);
                if (colorSlot != null) {
                    runApplyAsync(loadColorSlot(colorSlot));
                }
            }

            @Override
            public void onEditClicked() {
                openEditView();
            }

            // Only forwards to onColorsChanged, which ignores the list and re-applies from the
            // SKU.
            private void resetColors(final List<YMKPrimitiveData.ColorEntry> colorEntryList) throws Exception {
                onColorsChanged(colorEntryList);
            }

            Completable createResetCompletable() {
                // The picker colors are written into the selected palette item, and only that row
                // is refreshed. Without a selection this step is skipped.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                // Returns PanelDataCenter's completable for the selected palette and pattern data
                // and this mode's makeup spec.
                return PanelDataCenter.applyPaletteColors(
                        (YMKPrimitiveData.PaletteData) getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        (YMKPrimitiveData.PatternData) getPatternAdapter().getSelectedItem().getPattern().getData(),
                        MakeupSpecManager.getInstance().getSpec(getBeautyMode()),
                        getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                YMKPrimitiveData.PaletteData colorData = (YMKPrimitiveData.PaletteData) paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData patternData = (YMKPrimitiveData.PatternData) patternAdapter.getSelectedItem().getPattern().getData();
                DataEditCenter dataEditor = DataEditCenterProvider.buildEditData();
                // Falls back to the provider's eyelash slot when the freshly built edit data has
                // none.
                dataEditor.setEyeLashes((dataEditor.getEyeLashes() != null) ? dataEditor.getEyeLashes() : DataEditCenterProvider.getEyeLashes());

                List<YMKPrimitiveData.ColorEntry> colorEntryList = ColorPickerStore.getInstance().getColors(colorData.getGuid(), patternData.getGuid());

                // Colors stored under the selected palette GUID and pattern GUID replace the
                // slot's colors, and the first stored entry's intensity becomes the slot
                // intensity. For example, stored entries at 40 and 70 give a slot intensity of 40.
                if (!CollectionUtils.isEmpty(colorEntryList)) {
                    DataEditCenter.ColorSlotBase colorSlot = dataEditor.getEyeLashes();
                    colorSlot.setColors(colorEntryList);
                    colorSlot.setIntensity(colorEntryList.get(0).getIntensity());
                    dataEditor.setEyeLashes(colorSlot);
                }
                return dataEditor;
            }

            void saveColorStore() {
                DataEditCenter.ColorSlotBase colorSlot = DataEditCenterProvider.getEyeLashes();
                // A record is written only when none exists yet for this palette and pattern pair,
                // so an existing pair is never overwritten here.
                if (!ColorPickerStore.getInstance().contains(colorSlot.getPaletteGuid(), colorSlot.getPatternGuid())) {
                    ColorPickerStore.ColorPickerRecord colorRecord = ColorPickerStore.getInstance().getRecord(colorSlot.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.ColorEntry> builder = ImmutableList.builder();

                    // Reuse the stored colors only while their count matches the current slot
                    List<YMKPrimitiveData.ColorEntry> colorEntries = (colorRecord != null && colorRecord.getColors().size() == colorSlot.getColors().size()) ? colorRecord.getColors() : colorSlot.getColors();

                    // Each entry is copied and then given the slot intensity truncated to int. For
                    // example, a slot intensity of 55 with two entries stores two copies, both at
                    // 55.
                    for (int ii = 0; ii < colorEntries.size(); ii++) {
                        YMKPrimitiveData.ColorEntry c = new YMKPrimitiveData.ColorEntry(colorEntries.get(ii));
                        c.setIntensity((int) colorSlot.getIntensity());
                        builder.add(c);
                    }

                    ColorPickerStore.ColorPickerRecord cs = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(colorSlot.getPaletteGuid())
                            .setPatternGuid(colorSlot.getPatternGuid())
                            .setColors(builder.build())
                            .build();
                    // Builds the record from the provider's current eyelash slot, including its
                    // palette and pattern GUIDs, and persists it.
                    ColorPickerStore.getInstance().save(cs);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectJob> loadColorSlot(final DataEditCenter.ColorSlotBase colorSlot) {
                List<YMKPrimitiveData.ColorEntry> makeupColor = colorSlot.getColors();
                // A null color list re-applies the current effect and returns a failed future,
                // mirroring applyEffectAsync.
                if (makeupColor == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // The picker receives the slot's colors at the first entry's intensity before the
                // job is built, so the buttons and colors update even if the job later fails.
                CameraEyelashesPanel.this.applyColors(makeupColor, makeupColor.get(0).getIntensity());
                ApplyEffectCtrl.EffectJobBuilder jobBuilder = camera.getEffectCtrl().newJobBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(colorSlot.getPatternGuid())
                        .setPaletteGuid(colorSlot.getPaletteGuid())
                        .setColors(makeupColor)
                        .setEffectParams(settings.getEffectParams());

                PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getPattern(0));
                final ApplyEffectCtrl.EffectJob job = jobBuilder.build();
                return camera.getEffectCtrl().applyEffect(job);
            }
        });
        // Runs once the callback is attached, so the photo button belongs to the picker created
        // just above.
        colorPickerUnit.showPhotoButton();
    }

    @Override
    void onSkuApplied(SkuMetadata sku) {
        // Keeps the picker tied to the SKU that was just applied.
        colorPickerUnit.setSkuId(sku.getSkuId());
    }

    @Override
    protected void onPanelShown3() {
        // Buttons stay disabled when the panel is shown until applyColors pushes a non-empty list.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void onPanelHidden() {
        // Takes colors from the picker source while ColorPickerSkuDownloader is active, and from
        // the palette otherwise. The first entry's intensity is then applied to all entries.
        List<YMKPrimitiveData.ColorEntry> colorEntryList = SkuDownloader.ColorPickerSkuDownloader.isActive() ? getColorPickerColors(this.forceRefresh, getBeautyMode(), paletteAdapter) : getPaletteColors(this.forceRefresh, getBeautyMode(), paletteAdapter);
        applyColors(colorEntryList, colorEntryList.get(0).getIntensity());
    }

    /**
     * Sets the intensity of every entry in place, so the caller's entry objects change. For
     * example, entries at 30 and 80 with beautyLevel 50 both become 50. An empty list only
     * disables the picker buttons and leaves the picker colors unchanged.
     */
    private void applyColors(List<YMKPrimitiveData.ColorEntry> colorEntryList, int beautyLevel) {
        if (!CollectionUtils.isEmpty(colorEntryList)) {
            for (YMKPrimitiveData.ColorEntry colorEntry : colorEntryList) {
                colorEntry.setIntensity(beautyLevel);
            }
            colorPickerUnit.setColors(colorEntryList);
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }
}
