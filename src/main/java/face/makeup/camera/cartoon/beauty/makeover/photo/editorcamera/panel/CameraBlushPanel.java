/*
 * Drives the live-camera blush effect from the selected palette and pattern, and connects a color
 * picker to it. applyEffect builds an ApplyEffectCtrl parameter from the selected palette's color
 * and pattern, applies it, and then syncs the picker to that color. The anonymous picker callback
 * passes picker events back to the panel: color edits re-run the effect, preview swaps in cached
 * colors and back, and confirm and cancel persist through PanelDataCenter. setupColorPicker runs
 * from onActivityCreated and must come before applyEffect, refreshColorPicker, disableColorPicker
 * or onSkuSelected, because they all dereference colorPickerUnit.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.AbstractFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveCameraState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureUsageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import com.pf.makeupcam.camera.EffectSettings;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PaletteData.PaletteItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PatternData.PatternItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveMakeupState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCallbacks;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerEvents;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Camera panel for BeautyMode.BLUSH. Color picker edits are kept in ColorPickerStore per palette
 * and pattern, saved on confirm, and rolled back on cancel.
 */
public final class CameraBlushPanel extends CameraPatternPalettePanel {

    /**
     * Created in setupColorPicker during onActivityCreated; it stays null until then.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class is set up first, and only then is the picker created against this panel.
        super.onActivityCreated(savedInstanceState);
        setupColorPicker();
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.Parameter> applyEffect() {
        // Requires both adapters to have a selected item of the cast types; the guids identify
        // what is applied.
        String paletteSkuGuid = ((PaletteItem) this.paletteAdapter.getSelectedItem()).getGuid();
        String patternGuid = ((PatternItem) this.getPatternAdapter().getSelectedItem()).getGuid();

        YMKPrimitiveData.MakeupColor makeupColor = getMakeupColor(skuData, getBeautyMode(), this.paletteAdapter);
        // With no color (the "none" entry), the effect is taken off and a failed future is
        // returned instead of applying anything.
        if (makeupColor == null) {
            resetCategoryIfNeeded();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        // Blush is applied with exactly one color, wrapped in a singleton list, in the
        // controller's current effect mode.
        final ApplyEffectCtrl.EffectJobBuilder builder = camera.getApplyEffectCtrl().newParameterBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteSkuGuid)
                .setColors(Collections.singletonList(makeupColor))
                .setEffectMode(camera.getApplyEffectCtrl().getEffectMode());

        // The first effect item is recorded as the last blush effect before the apply job starts.
        PanelDataCenter.setLastEffectItem(getBeautyMode(), builder.getEffectItem(0));
        final ApplyEffectCtrl.Parameter preset = builder.build();
        ListenableFuture<ApplyEffectCtrl.Parameter> applyResult = camera.getApplyEffectCtrl().apply(preset);

        // The listener runs on the main thread because it touches the picker.
        FutureUtils.addCallback(applyResult, new AbstractFutureCallback<ApplyEffectCtrl.Parameter>() {
            @Override
            public void onComplete() {
                // When takeChanged returns false, the picker is reset to the applied color and its
                // transparency; when it returns true, the picker's own colors are left in place.
                if (!colorPickerUnit.takeChanged()) {
                    setPickerColors(Collections.singletonList(makeupColor), makeupColor.getTransparency());
                }
            }
        }, CallingThread.MAIN);

        // The caller gets the apply future itself, so it sees the apply outcome whatever the
        // listener does.
        return applyResult;
    }


    private void setupColorPicker() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallbacks.Callback() {
            // Effect that was active before previewing the cached colors, applied again when the preview ends
            private AtomicReference<EffectSettings.Effect> savedEffect = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> list) {
                // Any picker edit re-runs the panel's effect application rather than applying the
                // list directly.
                CameraBlushPanel.this.applyEffectSettings();
            }

            @Override
            public Completable onConfirm() {
                // A confirm event is reported with the SKU guid and palette guid, and the returned
                // Completable is the save of the current selection.
                final SkuInfo.PaletteInfo skuColorMetaData = ((PaletteItem) CameraBlushPanel.this.getPaletteAdapter().getSelectedItem()).getPaletteInfo();
                ColorPickerEvents.getInstance().onConfirm(skuColorMetaData.getSkuGuid(), skuColorMetaData.getGuid());
                return saveCurrentSelection();
            }

            @Override
            public void onPanelReady() {
                // Seeds the color cache as soon as the picker panel is ready.
                initColorCache();
            }

            @Override
            public void onClearSelection() {
                paletteAdapter.clearSelection();
            }

            @Override
            public void onCancel() {
                final SkuInfo.PaletteInfo colorSkuMeta = ((PaletteItem) CameraBlushPanel.this.getPaletteAdapter().getSelectedItem()).getPaletteInfo();
                final SkuInfo.PatternInfo patternSkuMeta = ((PatternItem) CameraBlushPanel.this.getPatternAdapter().getSelectedItem()).getPatternInfo();
                // Uses the colors cached for this palette and pattern if there are any; otherwise
                // it uses the current live effect's colors.
                final EffectSettings.Effect colorStrategy = buildCachedSettings().getEffect();

                final List<YMKPrimitiveData.MakeupColor> colorInfo = colorStrategy.getColors();
                // The busy session is closed in doFinally, so it ends on success and on error
                // alike.
                final BusySession apply = CameraBlushPanel.this.beginBusySession();
                ColorPickerEvents.getInstance().onCancel(colorSkuMeta.getSkuGuid(), colorSkuMeta.getGuid());

                // The order is: apply the cached colors and save the selection, then write the
                // stored record's colors back through PanelDataCenter, then close the busy session
                // on the main thread. Defer makes each step run only when it is subscribed.
                final Completable reactiveOp = Completable.defer(() -> applyColors(colorInfo, colorStrategy, colorSkuMeta, patternSkuMeta))
                        .andThen(Completable.defer(() -> restoreCachedColors(colorSkuMeta)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(apply::close);

                // The subscription is tracked by the panel; the store record is removed only if
                // the whole chain completes.
                CameraBlushPanel.this.addDisposable(reactiveOp.subscribe(() -> clearCache(colorSkuMeta), RxUtils.ERROR_HANDLER));
            }

            private CompletableSource applyColors(List<YMKPrimitiveData.MakeupColor> info, EffectSettings.Effect strategy, SkuInfo.PaletteInfo colorSkuMeta, SkuInfo.PatternInfo patternSkuMeta) throws Exception {
                // An empty or null color list skips both the picker update and the save.
                if (!CollectionUtils.isEmpty(info)) {
                    // The effect's transparency is truncated to int and copied onto every color.
                    CameraBlushPanel.this.setPickerColors(info, (int) strategy.getTransparency());
                    return
                            saveCurrentSelection()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> onColorsApplied(info, colorSkuMeta, patternSkuMeta))
                            );
                } else {
                    return Completable.complete();
                }
            }

            private void onColorsApplied(List<YMKPrimitiveData.MakeupColor> info, SkuInfo.PaletteInfo colorSkuMeta, SkuInfo.PatternInfo patternSkuMeta) {
                // Re-applies the effect and marks this SKU and palette as having a cache entry.
                onColorsChanged(info);
                ColorPickerCache.getInstance().addEntry(colorSkuMeta.getSkuGuid(), colorSkuMeta.getGuid());
            }

            private CompletableSource restoreCachedColors(SkuInfo.PaletteInfo colorSkuMeta) throws Exception {
                // Looks up the stored record by palette guid only and turns it into a single save
                // step.
                return io.reactivex.Observable.just(ColorPickerStore.getInstance().getRecord(colorSkuMeta.getGuid())).flatMapCompletable(entry -> saveCacheEntry(entry));
            }

            private CompletableSource saveCacheEntry(ColorPickerStore.ColorPickerRecord data) throws Exception {
                // The record's colors are converted to color settings and saved under the record's
                // own palette and pattern guids.
                return PanelDataCenter.saveColors(data.getPaletteGuid(), data.getPatternGuid(), PanelDataCenter.toColorSettings(data.getColors()));
            }

            private void clearCache(SkuInfo.PaletteInfo target) throws Exception {
                ColorPickerStore.getInstance().removeRecord(target.getGuid());
            }

            @Override
            public void onStartPreview() {
                // Preview is skipped when no effect can be built.
                EffectSettings.Effect strategy = buildCachedSettings().getEffect();
                if (strategy != null) {
                    // The effect that was live before the preview is remembered so onEndPreview
                    // can put it back.
                    savedEffect.set(LiveMakeupState.getCurrentEffect());
                    CameraBlushPanel.this.addApplyFuture(applySetting(strategy));
                }
            }

            @Override
            public void onEndPreview() {
                // getAndSet(null) makes a second end call, or an end call with no start, do
                // nothing.
                EffectSettings.Effect strategy = savedEffect.getAndSet(null);
                if (strategy != null) {
                    CameraBlushPanel.this.addApplyFuture(applySetting(strategy));
                }
            }

            @Override
            public void onClose() {
                CameraBlushPanel.this.onColorPickerClosed();
            }

            Completable saveCurrentSelection() {
                // With no palette selection, nothing is written and an already-completed
                // Completable is returned.
                if (paletteAdapter.hasSelection()) {
                    ((PaletteItem) paletteAdapter.getSelectedItem()).setColorState(colorPickerUnit.getColors());
                    // The selected palette item takes the picker's colors and is redrawn.
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                } else {
                    return Completable.complete();
                }

                // The selected palette and pattern data are saved together with the current face
                // data under the blush mode.
                return PanelDataCenter.saveSelection((YMKPrimitiveData.Palette) ((PaletteItem) CameraBlushPanel.this.getPaletteAdapter().getSelectedItem()).getPaletteInfo().getData(),
                        (YMKPrimitiveData.Pattern) ((PatternItem) CameraBlushPanel.this.getPatternAdapter().getSelectedItem()).getPatternInfo().getData(),
                        LiveCameraState.getInstance().getFaceData(), getBeautyMode());
            }

            EffectSettings buildCachedSettings() {
                YMKPrimitiveData.Palette paletteData = (YMKPrimitiveData.Palette) ((PaletteItem) paletteAdapter.getSelectedItem()).getPaletteInfo().getData();
                YMKPrimitiveData.Pattern patternData = (YMKPrimitiveData.Pattern) ((PatternItem) getPatternAdapter().getSelectedItem()).getPatternInfo().getData();

                // The settings object from LiveMakeupState gets its effect replaced and adjusted
                // here before it is returned.
                EffectSettings strategy = LiveMakeupState.getSettings();

                // If the settings carry no effect, the current live effect is used.
                EffectSettings.Effect lastStrategy = strategy.getEffect() != null ? strategy.getEffect() : LiveMakeupState.getCurrentEffect();
                strategy.setEffect(lastStrategy);

                List<YMKPrimitiveData.MakeupColor> livePalette = ColorPickerStore.getInstance().getColors(paletteData.getGuid(), patternData.getGuid());
                // Only a non-empty cached list overrides the colors. Transparency comes from the
                // first cached color; for example, cached colors at 40 set the effect's
                // transparency to 40.
                if (!CollectionUtils.isEmpty(livePalette)) {
                    EffectSettings.Effect option = strategy.getEffect();
                    option.setColors(livePalette);
                    option.setTransparency(livePalette.get(0).getTransparency());
                    strategy.setEffect(option);
                }

                return strategy;
            }

            // Seeds the cache with the current effect's colors when it has no entry for this palette and pattern
            void initColorCache() {
                EffectSettings.Effect strategy = LiveMakeupState.getCurrentEffect();
                // Presence is checked by palette and pattern guid, but the fallback record below
                // is looked up by palette guid alone.
                if (!ColorPickerStore.getInstance().contains(strategy.getPaletteGuid(), strategy.getPatternGuid())) {
                    ColorPickerStore.ColorPickerRecord selectedData = ColorPickerStore.getInstance().getRecord(strategy.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.MakeupColor> finalPaletteBuilder = ImmutableList.builder();
                    // The record's colors are used only when their count matches the effect's. For
                    // example, 2 and 2 uses the record; a record of 2 against an effect of 3 uses
                    // the effect's colors.
                    List<YMKPrimitiveData.MakeupColor> finalPalette = (selectedData != null && selectedData.getColors().size() == strategy.getColors().size()) ? selectedData.getColors() : strategy.getColors();
                    for (int i = 0; i < finalPalette.size(); i++) {
                        // Each color is rebuilt as a new MakeupColor before its transparency is
                        // set, so the objects in the source list are not the ones changed.
                        YMKPrimitiveData.MakeupColor info = new YMKPrimitiveData.MakeupColor(finalPalette.get(i));
                        info.setTransparency((int) strategy.getTransparency());
                        finalPaletteBuilder.add(info);
                    }

                    ColorPickerStore.ColorPickerRecord updateData = new ColorPickerStore.ColorPickerRecord.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(strategy.getPaletteGuid())
                            .setPatternGuid(strategy.getPatternGuid())
                            .setColors(finalPaletteBuilder.build())
                            .build();

                    // The new record holds the blush mode, both guids and the
                    // transparency-adjusted colors.
                    ColorPickerStore.getInstance().save(updateData);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.Parameter> applySetting(EffectSettings.Effect selection) {
                List<YMKPrimitiveData.MakeupColor> paletteData = selection.getColors();
                // With a null color list, the panel's failure hook runs and a failed future is
                // returned instead of applying anything.
                if (paletteData == null) {
                    CameraBlushPanel.this.onApplyFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The picker is set to the colors being applied, using the first color's
                // transparency for all of them.
                CameraBlushPanel.this.setPickerColors(paletteData, paletteData.get(0).getTransparency());
                final ApplyEffectCtrl.EffectJobBuilder builder = camera.getApplyEffectCtrl().newParameterBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(selection.getPatternGuid())
                        .setPaletteGuid(selection.getPaletteGuid())
                        .setColors(paletteData)
                        .setEffectMode(camera.getApplyEffectCtrl().getEffectMode());

                // As in applyEffect, the first item is recorded as the last blush effect before
                // applying.
                PanelDataCenter.setLastEffectItem(getBeautyMode(), builder.getEffectItem(0));
                final ApplyEffectCtrl.Parameter preset = builder.build();
                return camera.getApplyEffectCtrl().apply(preset);
            }
        });
    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        // The picker is told which SKU is selected.
        colorPickerUnit.setSkuId(sku.getGuid());
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isRtl) {
        // Blush uses the extended live pattern adapter, which holds this panel and the list view.
        return new CameraPatternAdapter.LivePatternExAdapter(this, recyclerView, isRtl);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isRtl) {
        // Blush uses the extended live palette adapter, bound to the host activity.
        return new CameraPaletteAdapter.LivePaletteExAdapter(getActivity(), isRtl);
    }


    EffectSettings.Effect getCurrentEffect() {
        // Reads the shared live effect rather than any state held by this panel.
        return LiveMakeupState.getCurrentEffect();
    }


    @Override
    protected void disableColorPicker() {
        // Only the picker's buttons are disabled; the colors it holds stay as they are.
        colorPickerUnit.setButtonsEnabled(false);
    }

    @Override
    protected void refreshColorPicker() {
        List<YMKPrimitiveData.MakeupColor> list;
        // Live palette colors are used while the color-picker SKU downloader is active; otherwise
        // the default palette colors are used.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            list = getLivePaletteColors(skuData, getBeautyMode(), paletteAdapter);
        } else {
            list = getDefaultPaletteColors(skuData, getBeautyMode(), paletteAdapter);
        }
        // An empty or null list passes transparency 0, and setPickerColors then disables the
        // buttons.
        setPickerColors(list, CollectionUtils.isEmpty(list) ? 0 : list.get(0).getTransparency());
    }

    /**
     * The transparency is written into the given color objects themselves. The picker gets an
     * unmodifiable view of the list, and its buttons are enabled only when there are colors.
     */
    private void setPickerColors(final List<YMKPrimitiveData.MakeupColor> info, int transparency) {
        if (!CollectionUtils.isEmpty(info)) {
            for (YMKPrimitiveData.MakeupColor ci : info) {
                ci.setTransparency(transparency);
            }
            colorPickerUnit.setColors(Collections.unmodifiableList(info));
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    /**
     * The SKU panel listener reports a blush feature-usage event when asked to report usage.
     */
    SkuPanel.Callback skuListener = new SkuPanelListener() {
        @Override
        public void reportUsage() {
            new FeatureUsageEvent(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public SkuPanel.Callback getSkuPanelCallback() {
        // The same listener instance is returned on every call.
        return skuListener;
    }
}
