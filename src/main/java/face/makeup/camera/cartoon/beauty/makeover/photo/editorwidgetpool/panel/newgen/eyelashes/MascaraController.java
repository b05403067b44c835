/*
 * Drives the mascara color strip of the eyelashes panel. It loads palettes asynchronously,
 * rebuilds a MascaraPaletteAdapter around them, and turns a tapped or restored palette into a SKU
 * change on the host. Control enters through onSkuUpdated, applySession or a row tap. It then runs
 * through refreshPreview or selectPaletteAt, and on to applyColor, switchPalette and applyPalette,
 * ending in the host's selectSku and refreshSku. The adapter's selected position is the shared
 * state that isEnabled, hasValidSelection and the tap handlers all read. In live preview with the
 * host's unit disabled, work waits until setSeekBars calls back before continuing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.pf.common.concurrent.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.SkuAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

class MascaraController extends EyelashesSkuPanel
{
    /**
     * Starts as an adapter over an empty list and is replaced by setupPalettes on every palette
     * load. Listeners read this field, not a captured copy, so they always see the newest adapter.
     */
    @NonNull
    private MascaraPaletteAdapter paletteAdapter;

    @NonNull
    public MascaraPaletteAdapter getPaletteAdapter()
    {
        return paletteAdapter;
    }

    MascaraController(EyelashesFragment page, View panelRoot)
    {
        // Binds this controller to the mascaraContainer view as the MASCARA subtype.
        super(page, panelRoot, R.id.mascaraContainer, ItemSubType.MASCARA, true);
        // The empty adapter keeps getPaletteAdapter non-null until the first palette load replaces
        // it.
        paletteAdapter = new MascaraPaletteAdapter(page.getActivity(), Collections.emptyList());
    }

    @Override
    protected boolean isEnabled()
    {
        // True only when adapter position 0 is selected; a NO_POSITION selection gives false.
        return getPaletteAdapter().getSelectedPosition() == 0;
    }

    @Override
    protected void onSkuUpdated(final boolean apply, final SkuUnit2.SelectionCallback callback)
    {
        if (apply)
        {
            // Applying clears the host's enable-palette state before the palette flag is recorded.
            getHost().clearEnablePalette(false);
        }

        // Records the current palette id on the SKU state before the panel SKU is reset.
        this.getHost().getSkuState().setFlag(this.getSkuManager().getPalette().getId());

        this.getHost().resetPanelSku();

        FinishListener listener = new FinishListener()
        {
            @Override
            public void onFinished()
            {
                callback.onSelected();
            }
        };

        // Quick-launch consultation: start from the consultation pattern unless it is a built-in one
        if (getHost().isQuickLaunchConsultation() && isLivePreview()) {
            final SkuUnit2.Pattern2 consultationSku = getHost().getPatternForConsultation();
            // A built-in consultation pattern is replaced by this panel's own pattern, which may
            // be null.
            final SkuUnit2.Pattern2 actualSku = consultationSku.isBuiltin() ? getPatternOrNull() : consultationSku;
            updateSelection(actualSku);
            // Forces selectDefault and forceReload to true whatever apply is, unlike the normal
            // path below.
            this.refreshPreview(apply, true, true, listener);
            return;
        }

        // selectDefault follows apply. For example, apply=false loads palettes and only shows or
        // refreshes the list, without selecting the current palette or applying a color.
        refreshPreview(apply, apply, true, listener);
    }

    /**
     * The palette id is captured before the session is applied, so checkPalette can tell whether
     * the session changed the palette. An error goes to an empty consumer and leaves task
     * uncalled.
     */
    final void applySession(final SessionState session, final EyelashesSkuPanel.OnFinishedCallback task)
    {
        final String paletteId = this.getSkuManager().getPalette().getId();

        getHost().addDisposable(getSkuManager().applySession(session).subscribe(
                () -> checkPalette(paletteId, session, task),
                io.reactivex.internal.functions.Functions.emptyConsumer()
        ));
    }

    /**
     * Without a session filter, entry 0 is selected without reapplying. Otherwise the adapter
     * moves to the currently selected palette and task finishes at once.
     */
    private void finishWithState(final SessionState session, final EyelashesSkuPanel.OnFinishedCallback task)
    {
        if (!hasSessionFilter(session))
        {
            this.selectPaletteAt(0, false, task);
            return;
        }

        final SkuUnit2.Palette palette = getSelectedPalette();
        this.setPaletteSelection(palette);
        task.onFinished();
    }

    private void checkPalette(@NonNull String paletteId, final SessionState session, EyelashesSkuPanel.OnFinishedCallback task) throws Exception
    {
        // The same id means the session kept the palette, so the existing adapter is reused; a
        // different id forces palettes to be reloaded.
        if (getSkuManager().getPalette().getId().equals(paletteId))
        {
            this.finishWithState(session, task);
        }
        else
        {
            this.loadPalettes(session, task);
        }
    }

    /**
     * Without a session filter, palettes are reloaded behind a busy indicator and entry 0 is
     * selected. With a filter, refreshPreview reloads and selects the current palette without
     * applying a color.
     */
    private void loadPalettes(final SessionState session, final EyelashesSkuPanel.OnFinishedCallback callback)
    {
        if (!hasSessionFilter(session))
        {
            FutureUtils.addCallback(loadPalettesAsync(), new EyelashesSkuPanel.ClosingTask<List<SkuUnit2.Palette>>(getHost().showBusyIndicator(0L, 0))
            {
                @Override
                public void onSuccess(final List<SkuUnit2.Palette> palettes)
                {
                    setupPalettes(getHost().getActivity(), palettes);
                    selectPaletteAt(0, false, callback);
                }
            });
            return;
        }

        refreshPreview(false, true, false, callback);
    }

    /**
     * applyPattern decides whether a color is pushed after loading, and selectDefault whether the
     * adapter jumps to the currently selected palette. forceReload is passed on to applyColor as
     * its reload flag.
     */
    public final void refreshPreview(final boolean applyPattern, final boolean selectDefault, final boolean forceReload, @NonNull final EyelashesSkuPanel.OnFinishedCallback callback)
    {
        FutureUtils.addCallback(loadPalettesAsync(), new EyelashesSkuPanel.ClosingTask<List<SkuUnit2.Palette>>(this.getHost().showBusyIndicator(0L, 0))
        {
            @Override
            public void onSuccess(List<SkuUnit2.Palette> result)
            {
                // Rebuilding the adapter drops any earlier selected position, so the branches
                // below set a new one.
                MascaraController.this.setupPalettes(MascaraController.this.getHost().getActivity(), result);

                final SkuUnit2.Palette selected = MascaraController.this.getSelectedPalette();
                if (selectDefault)
                {
                    MascaraController.this.setPaletteSelection(selected);
                }
                else if (MascaraController.this.getHost().isSkuPanelVisible())
                {
                    MascaraController.this.showDefaultPalette();
                }
                else
                {
                    MascaraController.this.refresh();
                }

                // A selection other than position 0 applies that color. If position 0 is selected
                // instead, entry 0 is reselected, and the SKU is refreshed only when the SKU panel
                // is hidden.
                if (applyPattern && hasValidSelection())
                {
                    applyColor(paletteAdapter.getSelectedItem(), forceReload, callback);
                    return;
                }

                if (applyPattern && isEnabled())
                {
                    MascaraController.this.selectPaletteAt(0, !getHost().isSkuPanelVisible(), callback);
                    return;
                }

                // Reached when no color is applied, or when no position is selected.
                callback.onFinished();
            }
        });
    }

    /**
     * Listeners and the selection binding are attached to the fresh adapter before gridView
     * receives it.
     */
    private void setupPalettes(Activity context, List<SkuUnit2.Palette> palettes)
    {
        this.paletteAdapter = new MascaraPaletteAdapter(context, palettes);
        this.bindPaletteListeners();
        this.getSelection().bindItemOfType(paletteAdapter, ItemSubType.MASCARA);
        gridView.setAdapter(this.paletteAdapter);
    }

    private void bindPaletteListeners()
    {
        // NONE rows go through selectPaletteAt with reapply, and COLOR rows go through applyColor.
        // Both ignore a tap on the position that is already selected, and both return true.
        this.paletteAdapter.setTriggerListener(
                MascaraPaletteAdapter.ViewType.NONE.ordinal(),
                new RecyclerAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(@NonNull final RecyclerAdapter.ItemHolder item)
                    {
                        if (paletteAdapter.getSelectedPosition() != item.getItemPosition())
                        {
                            EyelashesFragment.onPaletteItemClicked();
                            // FinishListener.liveOnly discards completion, since no caller waits
                            // on a tap.
                            selectPaletteAt(item.getItemPosition(), true, FinishListener.liveOnly);
                        }
                        return true;
                    }
                }
        );

        this.paletteAdapter.setTriggerListener(
                MascaraPaletteAdapter.ViewType.COLOR.ordinal(),
                new RecyclerAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(@NonNull final RecyclerAdapter.ItemHolder item)
                    {
                        if (paletteAdapter.getSelectedPosition() != item.getItemPosition())
                        {
                            EyelashesFragment.onPaletteItemClicked();
                            paletteAdapter.setSelectedPosition(item.getItemPosition());
                            getHost().clearEnablePalette(false);
                            // The position is set before applyColor because applyColor finishes
                            // immediately when no position is selected.
                            applyColor(paletteAdapter.getSelectedItem(), false, FinishListener.liveOnly);
                        }

                        return true;
                    }
                }
        );
    }

    /**
     * Loads the colors of the chosen palette, then either switches the palette in live preview or
     * applies it to the selected pattern on the photo.
     */
    private void applyColor(final ColorItemAdapter.ColorItem item, final boolean reload, @NonNull final EyelashesSkuPanel.OnFinishedCallback callback)
    {
        // No selected position means nothing to apply, so the callback finishes immediately.
        if (paletteAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION)
        {
            callback.onFinished();
            return;
        }

        // The engine state is reset except in live preview with a non-built-in consultation
        // pattern, whose state is therefore kept.
        if (!isLivePreview() || getHost().getPatternForConsultation().isBuiltin())
        {
            getHost().resetEngineState();
        }

        final SkuUnit2.Palette palette = item.getPalette();
        final YMKPrimitiveData.Palette paletteData = palette.getData();

        FutureUtils.addCallback(
                getColorsOfPaletteAsync(paletteData),
                new EyelashesSkuPanel.ClosingTask<List<YMKPrimitiveData.ColorEntry>>(getHost().showBusyIndicator(0L, 0))
                {
                    @Override
                    public void onSuccess(final List<YMKPrimitiveData.ColorEntry> colors)
                    {
                        // An empty color list ends the operation without touching the SKU.
                        if (CollectionUtils.isEmpty((Collection<?>) colors)) {
                            callback.onFinished();
                            return;
                        }

                        // Re-choosing the palette already in use only flushes host events instead
                        // of reloading.
                        if (paletteData.getName().equals(getHost().getCurrentPaletteName())) {
                            getHost().flushEvents();
                            callback.onFinished();
                            return;
                        }

                        updateSelection(palette);
                        if (isLivePreview())
                        {
                            // With the unit disabled, the switch waits for setSeekBars to report
                            // back.
                            if (!getHost().isUnitEnabled())
                            {
                                // Both outcomes continue with the switch, so a canceled seek-bar
                                // setup does not abort the palette change.
                                SkuUnit2.SelectionCallback listener = new SkuUnit2.SelectionCallback()
                                {
                                    @Override
                                    public void onSelected()
                                    {
                                        switchPalette(palette, reload, callback);
                                    }

                                    @Override
                                    public void onCanceled()
                                    {
                                        switchPalette(palette, reload, callback);
                                    }
                                };
                                getHost().setSeekBars(listener);
                                return;
                            }

                            switchPalette(palette, reload, callback);
                            return;
                        }

                        // In photo mode the palette is applied directly against the currently
                        // selected pattern.
                        final SkuUnit2.Pattern2 pattern = getSelectedPattern();
                        applyPalette(pattern, palette, reload, callback);
                    }
                }
        );
    }

    private void switchPalette(final SkuUnit2.Palette palette, final boolean refresh, @NonNull final EyelashesSkuPanel.OnFinishedCallback task)
    {
        // Prepares the host palette first when none is selected yet.
        if (!getHost().isPaletteSelected()) {
            getHost().preparePalette();
        }

        // The host state is captured before selectPalette, so applyPalette re-selects the pattern
        // that was in effect when the switch began.
        final SkuUnit2.Pattern2 snapshot = getHost().getCurrentState();
        getHost().selectPalette(palette);

        this.applyPalette(snapshot, palette, refresh, task);
    }

    /**
     * Selects old as the pattern, then has the host select and refresh the SKU; item is used only
     * in the log line.
     */
    private void applyPalette(SkuUnit2.Pattern2 old, SkuUnit2.Palette item, boolean reloadSku, @NonNull EyelashesSkuPanel.OnFinishedCallback callback)
    {
        this.updateSelection(old);

        final Object beautyMode = this.getBeautyMode();

        Log.log("MascaraController", "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , palette = " + (item.getId() == null ? "null" : item.getId()));

        this.getHost().selectSku(getSkuManager(), reloadSku);
        this.getHost().refreshSku(getSkuManager(), true, true, callback);
    }

    /**
     * Sets the adapter position and notifies the host of a pattern index in live preview, or a
     * color index on a photo, then calls finishSelection. Reapply decides whether the SKU is
     * refreshed. With the unit disabled, the notification waits for the seek-bar callback, and a
     * cancel continues the same way.
     */
    void selectPaletteAt(final int index, final boolean reapply, @NonNull final OnFinishedCallback callback)
    {
        paletteAdapter.setSelectedPosition(index);

        if (isLivePreview())
        {
            if (!getHost().isUnitEnabled())
            {
                SkuUnit2.SelectionCallback listener = new SkuUnit2.SelectionCallback()
                {
                    @Override
                    public void onSelected()
                    {
                        getHost().notifyPatternIndex();
                        finishSelection(reapply, callback);
                    }

                    @Override
                    public void onCanceled()
                    {
                        getHost().notifyPatternIndex();
                        finishSelection(reapply, callback);
                    }
                };
                getHost().setSeekBars(listener);
            }
            else
            {
                getHost().notifyPatternIndex();
                finishSelection(reapply, callback);
            }
        }
        else
        {
            this.getHost().notifyColorIndex();
            this.finishSelection(reapply, callback);
        }
    }

    private void finishSelection(final boolean startSku, @NonNull final OnFinishedCallback callback)
    {
        // The brand notification, focus clear and brand UI refresh run whether or not the SKU is
        // refreshed.
        getHost().notifyBrandChanged();
        clearPaletteFocus();
        getHost().refreshBrandUI();
        if (startSku)
        {
            getHost().refreshSku(getSkuManager(), true, true, callback);
            return;
        }
        callback.onFinished();
    }

    final void selectDefaultPalette()
    {
        // Picks index 1, the entry after position 0, unless the adapter holds a single item. For
        // example, 5 items give index 1 and 1 item gives index 0.
        final int index = (paletteAdapter.getDataCount() == 1) ? 0 : 1;
        paletteAdapter.setSelectedPosition(index);
        updateSelection(paletteAdapter.getSelectedItem().getPalette());
    }

    final void showDefaultPalette()
    {
        // Selects and scrolls to position 0 without applying anything.
        paletteAdapter.setSelectedPosition(0);
        RecyclerViewUtils.scrollToItem(gridView, 0);
    }

    final void clearPaletteFocus()
    {
        gridView.clearFocus();
    }

    /**
     * Live preview: the editor was opened over the live camera, so changes go through the
     * camera's unit rather than straight onto the photo.
     */
    private boolean isLivePreview()
    {
        return getHost().isLivePreview();
    }

    final boolean hasValidSelection()
    {
        // True when some position other than 0 is selected.
        return paletteAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION && !isEnabled();
    }

    final boolean isSecondaryPalette()
    {
        // True only when the adapter holds exactly one item.
        return paletteAdapter.getDataCount() == 1;
    }

    void setPaletteSelection(SkuUnit2.Palette paletteItem)
    {
        // Palette.NONE maps to position 0 through showDefaultPalette.
        if (paletteItem == SkuUnit2.Palette.NONE)
        {
            this.showDefaultPalette();
            return;
        }

        int position = this.paletteAdapter.getPosition(paletteItem);
        // An unknown palette falls back to position 0, unless the adapter is empty, in which case
        // the selection stays unchanged.
        if (position == -1)
        {
            if (paletteAdapter.getDataCount() != 0)
            {
                position = 0;
            }
            else
            {
                return;
            }
        }

        // Selection, scrolling and the panel-state reset all happen only once gridView exists.
        if (gridView != null)
        {
            paletteAdapter.setSelectedPosition(position);

            RecyclerViewUtils.scrollToItem(gridView, position);

            this.getHost().resetSkuPanelState();
        }
    }

    public final void refresh()
    {
        // Rebinds rows without changing the selected position.
        paletteAdapter.notifyItemsChanged();
    }

    /**
     * Narrows the panel callback so that liveOnly can serve as one shared no-op for taps.
     */
    interface FinishListener extends EyelashesSkuPanel.OnFinishedCallback
    {
        // Callback that does nothing when finished
        FinishListener liveOnly = new FinishListener()
        {
            @Override
            public void onFinished()
            {

            }
        };
    }
}
