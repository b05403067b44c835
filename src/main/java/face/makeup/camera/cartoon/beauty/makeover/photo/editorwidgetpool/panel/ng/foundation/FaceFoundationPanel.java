/*
 * Drives the skin-toner (foundation) editing panel. A palette grid, an intensity slider, a color
 * picker and hint bubbles all feed one foundation state kept in the session data, which is then
 * rendered through Stylist. Setup runs in onActivityCreated, views first and then the color
 * picker. Palette lists load off the main thread whenever the chosen SKU differs from selectedSku,
 * and refreshSelection then picks a grid row. Row, slider and picker changes go through
 * applyCurrentSelection, which writes a new state with saveFoundationData and asks for a preview
 * or a full render. Grid row 0 is treated as no foundation.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.guava.FileDownloadCallback;
import com.pf.common.guava.FutureHelper;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.WorkUnits;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.TriggerableAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

import w.dialogs.BusyIndicatorDialog;

public class FaceFoundationPanel extends EditingSessionPanel {
    /**
     * Filter with intensity 20. applyItemSelection passes it to eyelashesMenu.getFilter and uses
     * the first intensity as the slider value when a palette row is chosen.
     */
    public static final SkuUnit2.Filter FILTER = new SkuUnit2.Filter.Builder().setIntensity(20).build();
    /**
     * Returned by getSkuPanelState; it reports eyelashesMenu as the primary SKU panel.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new FoundationSkuPanelListener(this);
    /**
     * Package-private so FoundationSkuPanelListener can read it. It holds the SKU and palette
     * chosen for this panel and is built in setupViews.
     */
    SkuUnit2 eyelashesMenu;
    private SeekBarUnit seekBarUnit;
    /**
     * Grid adapter, recreated in applyFoundationState each time the SKU changes. It is null until
     * that first happens, which onButtonAreaVisibilityChanged guards against.
     */
    private FaceFoundationAdapter categoryFlipper;
    private SkuUnit skuUnit;
    /**
     * SKU whose palettes are currently in categoryFlipper. onBeforeApply and onDestroyView clear
     * it so the next applyFoundationState rebuilds the adapter and reloads palettes.
     */
    private SkuMetadata selectedSku;
    private RecyclerView colorGrid;
    private FoundationBubbleController bubbleController;
    private ColorPickerUnit colorPickerUnit;

    /**
     * Reads the intensity of the slot's color entry; applyFoundationState uses it to seed the
     * slider.
     */
    private static int getFoundationIntensity(DataEditCenter.ColorSlotBase dataedState) {
        return dataedState.getColorEntry().getIntensity();
    }


    private static void resetApplyEvent() {
        YMKApplyBaseEvent.reset();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_foundation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setupViews must run first, because setupColorPicker hands seekBarUnit to the picker.
        super.onActivityCreated(savedInstanceState);
        setupViews();
        setupColorPicker();
    }

    private void setupColorPicker() {
        final FaceFoundationPanel panel = this;
        // Shows and hides the comparison view for the picker, fed by buildEditCenter so that
        // stored picker colors are what gets compared.
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);

        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.ColorEntry> colorEntries) {
                // Any picker edit is applied as a full render that keeps the current intensity;
                // applyCurrentSelection takes the picker's colors when takeChanged reports a
                // change.
                applyCurrentSelection(true, true, false);
            }

            @Override
            public Completable onApply() {
                SkuUnit2.Palette palette = categoryFlipper.getSelectedItem().getPalette();
                // Records the palette under its SKU id in ColorPickerCache before pushing the
                // picker colors; onReset removes the same entry.
                ColorPickerCache.getInstance().addEntry(palette.getSkuId(), palette.getId());

                return applyColors();
            }

            @Override
            public void persistSelection() {
                saveSelectedColorIfNeeded();
            }

            @Override
            public void resetAdapter() {
                categoryFlipper.reset();
            }

            @Override
            public void onReset() {
                // Restores the defaults from buildEditCenter, so a stored picker record for this
                // palette wins over the session colors. With no colors nothing is reset. Otherwise
                // the picker is refilled, the cache entry dropped and the colors pushed under a
                // busy session that doFinally closes on success or failure.
                final SkuUnit2.Palette palette = categoryFlipper.getSelectedItem().getPalette();

                DataEditCenter.DataEditState dataEditState = buildEditCenter().getFoundationState();
                final List<YMKPrimitiveData.ColorEntry> defaultColorEntries = dataEditState.getColors();

                if (CollectionUtils.isEmpty(defaultColorEntries)) {
                    return;
                }

                syncColorPicker(dataEditState);

                final BusySession busySession = FaceFoundationPanel.this.openBusySession();

                ColorPickerCache.getInstance().removeEntry(palette.getSkuId(), palette.getId());

                // On success, back on the main thread, the first default color is saved and the
                // normal change path runs; failures are only logged.
                addDisposable(applyColors()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(
                                () -> applyFirstColor(palette, defaultColorEntries),
                                error -> logResetError(error)
                        )
                );
            }

            private void applyFirstColor(SkuUnit2.Palette palette, List<YMKPrimitiveData.ColorEntry> defaultColorEntries) throws Exception {
                // withEditIntensity is true here, so the session's current intensity mode is kept
                // if a foundation state exists.
                saveFoundationData(
                        palette,
                        defaultColorEntries.get(0),
                        true
                );
                onColorsChanged(defaultColorEntries);
            }

            private void logResetError(Throwable error) throws Exception {
                Log.e("FaceFoundationPanel", "[onReset] failed.", error);
            }

            @Override
            public void onOpenCamera() {
                YMKPrimitiveData.PaletteData palette = categoryFlipper.getSelectedItem().getPalette().getData();
                // SkuItemGuid and PaletteGuid both carry the selected palette's guid, and SkuGuid
                // comes from eyelashesMenu's SKU.
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", FaceFoundationPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", eyelashesMenu.getSku().getGuid())
                        .putExtra("SkuItemGuid", palette.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid())
                );
            }

            @Override
            public void onCompareStart() {
                compareHandler.show(colorPickerUnit, buildEditCenter());
            }

            @Override
            public void onCompareEnd() {
                compareHandler.hide(colorPickerUnit);
            }

            Completable applyColors() {
                // Moves the slider to the intensity of the picker's selected color, copies the
                // picker colors into the selected grid item and redraws it. It then returns the
                // Completable from PanelDataCenter.updateColorAsync for the selected palette and
                // the session's foundation state.
                seekBarUnit.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());

                if (categoryFlipper.hasSelection()) {
                    categoryFlipper.getSelectedItem().setColors(colorPickerUnit.getColors());
                    categoryFlipper.notifyItemChanged(categoryFlipper.getSelectedPosition());
                }

                return PanelDataCenter.updateColorAsync(categoryFlipper.getSelectedItem().getPalette().getData(),
                        panel.getSessionData().getFoundationState(),
                        getBeautyMode()
                );
            }


            DataEditCenter buildEditCenter() {
                // Builds a DataEditCenter from the session data. When ColorPickerStore holds
                // colors for the selected palette and default pattern, its foundation state takes
                // those colors and the first color's intensity, so compare and reset reflect the
                // stored picker choice.
                YMKPrimitiveData.PaletteData palette = categoryFlipper.getSelectedItem().getPalette().getData();
                DataEditCenter editCenter = new DataEditCenter(panel.getSessionData());

                List<YMKPrimitiveData.ColorEntry> colors = ColorPickerStore.getInstance()
                        .getColors(palette.getGuid(), YMKPrimitiveData.PatternData.DEFAULT.getPatternGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.DataEditState editState = editCenter.getFoundationState();

                    editState.setColors(colors);
                    editState.setIntensity(colors.get(0).getIntensity());
                    editCenter.setSkinToner(editState);
                }

                return editCenter;
            }

            void saveSelectedColorIfNeeded() {
                // Saves the session's foundation colors to ColorPickerStore at most once per
                // palette and default pattern. Nothing happens when there is no foundation state
                // or a record already exists.
                DataEditCenter.ColorSlotBase colorSlotBase = panel.getSessionData().getFoundationState();
                if (colorSlotBase == null) {
                    return;
                }

                if (ColorPickerStore.getInstance()
                        .contains(colorSlotBase.getPaletteGuid(), YMKPrimitiveData.PatternData.DEFAULT.getPatternGuid())) {
                    return;
                }

                List<YMKPrimitiveData.ColorEntry> entries = colorSlotBase.getColors();
                // Each color is stamped with the slot intensity, truncated to int, before the
                // record is built.
                for (YMKPrimitiveData.ColorEntry entry : entries) {
                    entry.setIntensity((int) colorSlotBase.getIntensity());
                }
                ColorPickerStore.ColorPickerRecord record =
                        new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteGuid(colorSlotBase.getPaletteGuid())
                                .setPatternGuid(YMKPrimitiveData.PatternData.DEFAULT.getPatternGuid())
                                .setColors(entries)
                                .build();

                ColorPickerStore.getInstance().save(record);
            }
        });

        // The picker drives the single primary slider; if the session already has a foundation
        // state, the picker starts from it.
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{seekBarUnit});
        if (panel.getSessionData().getFoundationState() != null) {
            syncColorPicker(panel.getSessionData().getFoundationState());
        }
    }

    /**
     * Loads the state's colors into the picker and enables its buttons only when there are colors
     * and the SKU is not noSkuMetadata. Otherwise the buttons are disabled and the picker's colors
     * are left as they were.
     */
    private void syncColorPicker(DataEditCenter.DataEditState dataEditState) {
        if (!CollectionUtils.isEmpty(dataEditState.getColors()) && dataEditState.getSkuMetadata() != SkuManager3.noSkuMetadata) {
            colorPickerUnit.setColors(dataEditState.getColors());
            colorPickerUnit.setButtonsEnabled(true);
        } else {
            colorPickerUnit.setButtonsEnabled(false);
        }
    }

    private void setupViews() {
        colorGrid = ((RecyclerView) findView(R.id.colorGridView));
        // With no item animator, notifyItemChanged redraws a recolored cell in place without a
        // change animation.
        colorGrid.setItemAnimator(null);

        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int intensity, boolean fromUser, boolean byPinch) {
                // Only user changes apply, without keeping intensity. A pinch gives a preview-only
                // render, while other user changes give a full render with history.
                if (fromUser) {
                    resetApplyEvent();
                    applyCurrentSelection(false, !byPinch, true);
                }
            }
        };
        seekBarUnit.setBusyIndicator(WorkUnits.forActivity(this)
                .withMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        eyelashesMenu = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 menu, SkuMetadata metadata, boolean alwaysTrigger) {
                        // A series change shows the secondary panel and reapplies the foundation
                        // state, keeping the slider value and not forcing row 0. It then points
                        // the picker at the new SKU. Palettes reload only if the SKU differs from
                        // selectedSku.
                        showSecondaryPanel(menu);
                        applyFoundationState(true, false, null, FoundationFinishedCallback.NO_OP);
                        colorPickerUnit.setSkuId(metadata.getGuid());
                    }
                })
                .setSeekBarUnit(0, seekBarUnit)
                .applyDefaults()
                .build();
        // skuUnit wraps eyelashesMenu's SKU panel and later binds categoryFlipper to the grid.
        skuUnit = new SkuUnit(eyelashesMenu.getSkuPanel());

        bubbleController = new FoundationBubbleController(this);
    }

    /**
     * Brings grid, slider and selection in line with eyelashesMenu's SKU. When keepIntensity is
     * false and a DataEditCenter is given, the slider first takes the stored foundation intensity.
     * If the SKU differs from selectedSku, a new adapter is built and palettes load in the
     * background under a busy session. Only on success is the grid bound, selectedSku set, the
     * selection refreshed and onFinished called. Otherwise the refresh and onFinished run at once.
     */
    private void applyFoundationState(boolean keepIntensity, boolean selectFirstWhenNotSetup, DataEditCenter dataEditCenter, FoundationFinishedCallback onFinished) {
        SkuMetadata metadata;

        if (!keepIntensity && dataEditCenter != null) {
            DataEditCenter.ColorSlotBase foundation = dataEditCenter.getColorSlot(BeautyMode.SKIN_TONER);

            if (foundation != null) {
                seekBarUnit.setProgress(getFoundationIntensity(foundation));
            }
        }
        // Read once here, so selectedSku records the SKU asked for, not whichever is current when
        // loading ends.
        metadata = eyelashesMenu.getSku();
        if (!SkuMetadata.isSame(selectedSku, metadata)) {

            categoryFlipper = new FaceFoundationAdapter(getActivity());
            categoryFlipper.setOnTriggerListener(FaceFoundationAdapter.ViewType.NONE.ordinal(), new TriggerableAdapter.TriggerListener() {
                // Tapping the no-foundation row hides every bubble and, if another row was
                // selected, clears the palette and applies it with intensity; the event is always
                // reported handled.
                @Override
                public boolean onTrigger(TriggerableAdapter.TriggerEvent event) {
                    bubbleController.hideAll();
                    if (event.getPosition() != categoryFlipper.getSelectedPosition()) {
                        resetApplyEvent();

                        applyDefaultSelection(event.getPosition(), false, true);
                    }
                    return true;
                }
            });
            categoryFlipper.setOnTriggerListener(FaceFoundationAdapter.ViewType.COLOR.ordinal(), new TriggerableAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(TriggerableAdapter.TriggerEvent event) {
                    if (selectedSku == null) {
                        return false;
                    }
                    bubbleController.showForSku(selectedSku);

                    if (event.getPosition() != categoryFlipper.getSelectedPosition()) {
                        resetApplyEvent();
                        applyItemSelection(event.getPosition(), false, true);
                    }
                    return true;
                }
            });
            // FoundationCloseableTask closes the busy session opened here in its onComplete.
            FutureHelper.addCallback(
                    loadPalettesFuture(),
                    new FoundationCloseableTask<List<SkuUnit2.Palette>>(openBusySession()) {
                        @Override
                        public void onSuccess(List<SkuUnit2.Palette> palettes) {
                            onPalettesLoaded(palettes);
                        }

                        public void onPalettesLoaded(List<SkuUnit2.Palette> palettes) {
                            categoryFlipper.setItems(eyelashesMenu.getPalettes());
                            colorGrid.setAdapter(skuUnit.bindItem(categoryFlipper));
                            selectedSku = metadata;
                            refreshSelection(keepIntensity, selectFirstWhenNotSetup, dataEditCenter);
                            onFinished.onFinished();
                        }
                    }
            );
        } else {
            refreshSelection(keepIntensity, selectFirstWhenNotSetup, dataEditCenter);
            onFinished.onFinished();
        }
    }

    /**
     * changed is true only when the given foundation state uses the HIGH intensity mode, and it is
     * passed on as the fromUndo flag. With selectFirstWhenNotSetup and no foundation state, row 0
     * is chosen. Otherwise the row of eyelashesMenu's current palette is chosen, falling back to
     * row 0 when positionOf gives -1. Bubbles are then hidden on row 0 and shown for selectedSku
     * elsewhere.
     */
    private void refreshSelection(boolean keepIntensity, boolean selectFirstWhenNotSetup, DataEditCenter dataEditCenter) {
        boolean changed;
        if (dataEditCenter != null && dataEditCenter.getFoundationState() != null && dataEditCenter.getFoundationState().getMode() == YMKPrimitiveData.FoundationIntensityMode.HIGH) {
            changed = true;
        } else {
            changed = false;
        }
        if (selectFirstWhenNotSetup && (dataEditCenter == null || dataEditCenter.getFoundationState() == null)) {
            applyDefaultSelection(0, changed, keepIntensity);
        } else {
            int position = categoryFlipper.positionOf(eyelashesMenu.getPalette());

            if (position == -1) {
                position = 0;
            }

            if (position >= 0) {
                applyItemSelection(position, changed, keepIntensity);
            }
        }
        if (isDefaultSelected()) {
            bubbleController.hideAll();
        } else {
            bubbleController.showForSku(selectedSku);
        }
    }

    @Override
    protected Completable applyTemplate(MakeupSetting makeupSetting) {
        // applySkuUnit yields the keepIntensity flag. The returned Completable completes as soon
        // as applyFoundationState has started, not when palettes finish loading; refreshSkuState
        // runs through onFinished once the selection is refreshed.
        return applySkuUnit(eyelashesMenu)
                .flatMapCompletable(this::applyFlag);
    }

    private CompletableSource applyFlag(Boolean keepIntensity) throws Exception {
        applyFoundationState(keepIntensity, false, getSessionData(), () -> refreshSkuState());
        return Completable.complete();
    }

    /**
     * Points the picker at the current SKU, shows the secondary panel and hides the slider when
     * row 0 is selected.
     */
    private void refreshSkuState() {
        colorPickerUnit.setSkuId(eyelashesMenu.getSku().getGuid());
        showSecondaryPanel(eyelashesMenu);
        if (isDefaultSelected()) {
            resetToolbarState();
        }
    }

    /**
     * Runs eyelashesMenu.getPalettes() as a background task and bridges the outcome into a
     * SettableFuture; errors are logged and set as the future's exception.
     */
    private ListenableFuture<List<SkuUnit2.Palette>> loadPalettesFuture() {
        SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<SkuUnit2.Palette>>() {

            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... params) throws Throwable {
                return eyelashesMenu.getPalettes();
            }

        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Palette>>() {
            @Override
            public void onDone(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, Throwable error) throws Throwable {
                Log.e("FaceFoundationPanel", "getPalettes", error);
                future.setException(error);
            }
        });

        return future;
    }

    /**
     * Row 0 is the no-foundation entry.
     */
    private boolean isDefaultSelected() {
        return categoryFlipper.getSelectedPosition() == 0;
    }

    /**
     * Invalid positions are ignored. With withEditIntensity the slider is set from FILTER's first
     * intensity for the new palette and the selection is applied as a full render. In every valid
     * case the grid scrolls to the row, and fromUndo goes to both the adapter and
     * applyCurrentSelection.
     */
    private void applyItemSelection(int position, boolean fromUndo, boolean withEditIntensity) {
        if (categoryFlipper.isValidPosition(position)) { categoryFlipper.selectPosition(position);
            categoryFlipper.setSelection(position, fromUndo);
            eyelashesMenu.setPalette(categoryFlipper.getItem(position).getPalette());
            if (withEditIntensity) {
                seekBarUnit.setProgress(eyelashesMenu.getFilter(FILTER).getFirstIntensity());
                applyCurrentSelection(true, true, fromUndo);
            }
            RecyclerViewUtils.scrollToItem(colorGrid, position);
        }
    }

    /**
     * Selects the given row with the NONE palette, without a validity check, applies it only when
     * withIntensity is set, and then hides the slider through resetToolbarState.
     */
    private void applyDefaultSelection(int position, boolean fromUndo, boolean withIntensity) {
        categoryFlipper.selectPosition(position);
        categoryFlipper.setSelection(position, fromUndo);
        eyelashesMenu.setPalette(SkuUnit2.Palette.NONE);
        if (withIntensity) {
            applyCurrentSelection(true, true, fromUndo);
        }
        RecyclerViewUtils.scrollToItem(colorGrid, position);
        resetToolbarState();
    }

    private void resetToolbarState() {
        startPanel();
        // The slider is hidden while no palette is chosen.
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onBeforeApply() {
        // Clearing selectedSku forces applyFoundationState to rebuild the adapter and reload
        // palettes even for the same SKU. No DataEditCenter is passed, so the slider is left
        // unchanged.
        selectedSku = null;
        applyFoundationState(false, false, null, FoundationFinishedCallback.NO_OP);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState sessionState = event.getSessionState();
        // Only real state changes are handled. The menu applies the session first, the panel
        // refreshes after it completes, and errors from that step are dropped by the empty
        // consumer.
        if (!event.isStateChanged()) {
            return;
        }

        addDisposable(
                eyelashesMenu
                        .applySession(sessionState)
                        .subscribe(
                                () -> applySessionState(sessionState),
                                io.reactivex.internal.functions.Functions.emptyConsumer()
                        )
        );
    }

    /**
     * Reapplies from the new session state: the slider takes the stored intensity, and row 0 is
     * chosen when that state has no foundation.
     */
    private void applySessionState(SessionState sessionState) throws Exception {
        showSecondaryPanel(eyelashesMenu);
        applyFoundationState(
                false, true, sessionState.getDataEditCenter(), FoundationFinishedCallback.NO_OP
        );
    }

    @Override
    public void onDestroyView() {
        selectedSku = null;
        super.onDestroyView();
    }

    /**
     * Builds the entry from the selected row. Row n > 0 gives the palette's first color with the
     * slider value as intensity; row 0 gives the NONE palette and color 0 at intensity 0. If the
     * picker reports a change, its first color and its own intensity are saved instead. Otherwise
     * the entry is saved and the picker resynced from the session. fullApply asks for reload,
     * preview and history plus Stylist's render callback; without it only a preview runs, with no
     * callback.
     */
    private void applyCurrentSelection(boolean keepIntensity, boolean fullApply, boolean withEditIntensity) {
        SkuUnit2.Palette palette;
        YMKPrimitiveData.ColorEntry entry;
        List<YMKPrimitiveData.ColorEntry> entries;
        int index;

        index = categoryFlipper.getSelectedPosition();

        if (index > 0) {
            palette = categoryFlipper.getItem(index).getPalette();
            entries = PanelDataCenter.getColorsOfPalette(palette.getData());
            entry = new YMKPrimitiveData.ColorEntry(entries.get(0));
            entry.setIntensity(seekBarUnit.getProgress());
        } else {
            palette = SkuUnit2.Palette.NONE;
            entry = new YMKPrimitiveData.ColorEntry(0);
            entry.setIntensity(0);
        }
        showSecondaryPanel(eyelashesMenu);
        if (colorPickerUnit.takeChanged()) {
            YMKPrimitiveData.ColorEntry colorSelected = new YMKPrimitiveData.ColorEntry(colorPickerUnit.getColors().get(0));
            colorSelected.setIntensity(colorPickerUnit.getColors().get(0).getIntensity());
            saveFoundationData(palette, colorSelected, withEditIntensity);
        } else {
            saveFoundationData(palette, entry, withEditIntensity);
            syncColorPicker(getSessionData().getFoundationState());
        }
        BeautifierTaskInfo taskInfo;
        if (fullApply) {
            taskInfo = BeautifierTaskInfo.newBuilder().withReload().withPreview().withHistory().build();
        } else {
            taskInfo = BeautifierTaskInfo.newBuilder().withPreview().build();
        }
        applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()),
                taskInfo)
                .setCallback(fullApply ? Stylist.getInstance().renderCallback : null)
                .setKeepIntensity(keepIntensity)
                .build());
    }

    /**
     * Writes a fresh DataEditState into the session. The SKU is noSkuMetadata whenever grid row 0
     * is selected, whatever palette is passed. The intensity mode carries over from the existing
     * foundation state only when withEditIntensity is true and one exists; otherwise it is NORMAL.
     */
    private void saveFoundationData(SkuUnit2.Palette palette, YMKPrimitiveData.ColorEntry colorSelected, boolean withEditIntensity) {
        SkuMetadata colorSKU = isDefaultSelected() ? SkuManager3.noSkuMetadata : palette.getSku();
        DataEditCenter.DataEditState editState = new DataEditCenter.DataEditState(colorSKU);

        editState.setPaletteGuid(palette.getId());
        editState.setColor(colorSelected);
        editState.setIntensity(colorSelected.getIntensity());
        YMKPrimitiveData.FoundationIntensityMode mode = withEditIntensity && getSessionData().getFoundationState() != null
                ? getSessionData().getFoundationState().getMode() : YMKPrimitiveData.FoundationIntensityMode.NORMAL;

        editState.setMode(mode);
        getSessionData().setSkinToner(editState);
    }

    /**
     * Raises the slider by 20, capped at 100, and applies a full render: 70 becomes 90 and 90
     * becomes 100. At 100 nothing happens.
     */
    void increaseIntensity() {
        final int STEP = 20;
        int progress = seekBarUnit.getProgress();

        if (progress < 100) {
            progress += STEP;
            progress = Math.min(progress, 100);
            seekBarUnit.setProgress(progress);
            applyCurrentSelection(true, true, false);
        }
    }

    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 menu, int visibility) {
        super.onButtonAreaVisibilityChanged(menu, visibility);
        // Bubbles are hidden while the button area is visible or row 0 is selected. Before the
        // first palette load categoryFlipper is null, so only visibility counts; otherwise the
        // bubble for the menu's SKU is shown.
        if (visibility == View.VISIBLE || (categoryFlipper != null && isDefaultSelected())) {
            bubbleController.hideAll();
        } else {
            bubbleController.showForSku(menu.getSku());
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuPanelListener;
    }

    /**
     * Run by applyFoundationState after the selection is refreshed; NO_OP serves callers that need
     * no follow-up.
     */
    private interface FoundationFinishedCallback {
        FoundationFinishedCallback NO_OP = new FoundationFinishedCallback() {
            @Override
            public void onFinished() {

            }
        };

        void onFinished();
    }

    /**
     * Callback for the palette future that closes, in onComplete, the busy session it was given.
     */
    private static abstract class FoundationCloseableTask<Result> extends FileDownloadCallback<Result> {
        final BusySession busySession;

        FoundationCloseableTask(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }
}
