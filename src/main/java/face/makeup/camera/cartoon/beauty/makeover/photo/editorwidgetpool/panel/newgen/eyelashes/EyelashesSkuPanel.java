/*
 * Base for one eyelash panel section. It finds its sub-layout and grid in the host fragment's
 * view, then builds a SkuUnit2 for a single item sub-type, tied to the host's seek bar. Each
 * series change is sent first to the host and then to the subclass's onSkuUpdated. Pattern,
 * palette and palette-color lists are loaded on a BackgroundTask and handed back through
 * SettableFutures, which complete with either the list or the error. Most other members pass
 * straight through to the SKU manager to select, read or refresh the current pattern and palette.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.download.FileDownloadCallback;
import com.pf.common.utility.BackgroundTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.List;

abstract class EyelashesSkuPanel {
    private final EyelashesFragment host;
    private final View itemView;
    protected final RecyclerView gridView;
    private final SkuUnit2 skuManager;
    private final SkuUnit selection;

    /**
     * layoutId is looked up inside parent, and the grid is then looked up inside that view.
     * unitMode only changes the builder before build is called.
     */
    protected EyelashesSkuPanel(EyelashesFragment host, View parent, int layoutId, ItemSubType type, boolean unitMode) {
        this.host = host;
        this.itemView = parent.findViewById(layoutId);
        this.gridView = (RecyclerView) this.itemView.findViewById(R.id.itemGridView);
        // With no item animator, grid updates redraw in place without change animations.
        this.gridView.setItemAnimator(null);
        // The seek bar unit is registered at index 0. The lambda sends every series change to
        // onSkuChanged, whatever its source.
        SkuUnit2.Builder withSeekBar = new SkuUnit2.Builder(host, this.itemView).setSubTypes(new ItemSubType[]{type}).setSeriesDetailListener((unit, metadata, fromUser, callback) -> {
            this.onSkuChanged(unit, metadata, fromUser, callback);
        }).setSeekBarUnit(0, this.host.getSeekBarUnit());
        if (unitMode) {
            withSeekBar.setUnitMode();
        }
        this.skuManager = withSeekBar.build();
        // The selection wraps the built manager's SKU panel, so it can only be created after
        // build.
        this.selection = new SkuUnit(this.skuManager.getSkuPanel());
    }

    private void onSkuChanged(SkuUnit2 unit, SkuMetadata metadata, boolean fromUser, SkuUnit2.SelectionCallback callback) {
        // The host is notified before the subclass hook runs, so the hook sees the host already
        // updated.
        this.host.notifyChanged();
        this.onSkuUpdated(fromUser, callback);
    }

    protected abstract void onSkuUpdated(boolean z, SkuUnit2.SelectionCallback selectionCallback);

    protected abstract boolean isEnabled();

    protected final EyelashesFragment getHost() {
        return this.host;
    }

    protected final SkuUnit getSelection() {
        return this.selection;
    }

    protected final boolean hasSelection() {
        // Returns the same value as isPatternSelectionMode: whether the manager's SKU is builtin.
        return this.skuManager.isBuiltin();
    }

    /**
     * The returned future completes exactly once: with the patterns from getPatterns, which runs
     * in doInBackground, or with the task's error. Callers should attach listeners rather than
     * block on it.
     */
    final ListenableFuture<List<SkuUnit2.Pattern2>> loadPatternsAsync() {
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(Void... params) {
                return EyelashesSkuPanel.this.skuManager.getPatterns();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onComplete(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> patternItems) {
                future.set(patternItems);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit2.Pattern2>> task, Throwable t) {
                future.setException(t);
            }
        }, new Void[0]);
        return future;
    }

    final ListenableFuture<List<SkuUnit2.Palette>> loadPalettesAsync() {
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... params) {
                return EyelashesSkuPanel.this.skuManager.getAllPalettes();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit2.Palette>>() {
            @Override
            public void onComplete(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> colorEntries) {
                future.set(colorEntries);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit2.Palette>> task, Throwable t) {
                future.setException(t);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * This is static because it needs no panel state, only the given palette and the panel data
     * center.
     */
    static ListenableFuture<List<YMKPrimitiveData.ColorEntry>> getColorsOfPaletteAsync(final YMKPrimitiveData.PaletteData palette) {
        final SettableFuture<List<YMKPrimitiveData.ColorEntry>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<YMKPrimitiveData.ColorEntry>>() {
            @Override
            protected List<YMKPrimitiveData.ColorEntry> doInBackground(Void... params) {
                return PanelDataCenter.getColorsOfPalette(palette);
            }
        }.execute(new BackgroundTask.Callback<List<YMKPrimitiveData.ColorEntry>>() {
            @Override
            public void onComplete(BackgroundTask<?, ?, List<YMKPrimitiveData.ColorEntry>> task, List<YMKPrimitiveData.ColorEntry> colorEntries) {
                future.set(colorEntries);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<YMKPrimitiveData.ColorEntry>> task, Throwable t) {
                future.setException(t);
            }
        }, new Void[0]);
        return future;
    }

    public final SkuUnit2 getSkuManager() {
        return this.skuManager;
    }

    public final void selectPattern(SkuUnit2.Pattern2 pattern) {
        this.skuManager.setPattern(pattern);
    }

    /**
     * This only sets the palette on the manager; nothing in this method runs in the background.
     */
    public final void loadColorsAsync(SkuUnit2.Palette paletteItem) {
        this.skuManager.setPalette(paletteItem);
    }

    public final SkuUnit2.Pattern2 getSelectedPattern() {
        // Reads the pattern for the current palette from the manager, passing true.
        return this.skuManager.getPatternByCurrentPalette(true);
    }

    public final SkuUnit2.Pattern2 getPatternOrNull() {
        return this.skuManager.getPattern();
    }

    public final SkuUnit2.Palette getSelectedPalette() {
        return this.skuManager.getPalette();
    }

    /**
     * With the builtin SKU the user picks among the patterns; a brand SKU offers its palettes.
     */
    protected final boolean isPatternSelectionMode() {
        return this.skuManager.isBuiltin();
    }

    protected final void updateSelection(SkuUnit2.Pattern2 pattern) {
        this.skuManager.setPattern(pattern);
    }

    protected final void updateSelection(SkuUnit2.Palette palette) {
        this.skuManager.setPalette(palette);
    }

    public final BeautyMode getBeautyMode() {
        return this.host.getMode();
    }

    final void resetSku() {
        this.skuManager.refreshSelection();
    }

    final boolean hasSessionFilter(SessionState sessionState) {
        // Both the data edit and its template must be non-null. The data edit is fetched twice,
        // once for each check.
        return sessionState.getDataEdit() != null && sessionState.getDataEdit().getTemplate() != null;
    }

    public final boolean hasPendingChanges() {
        // Unlike loadPatternsAsync, this calls getPatterns on the calling thread. It is true
        // whenever the manager lists at least one pattern.
        return !this.skuManager.getPatterns().isEmpty();
    }

    /**
     * Closes the busy session given at construction when the download callback's onFinally runs.
     */
    protected static abstract class ClosingTask<Result> extends FileDownloadCallback<Result> {
        final BusySession sessionHandle;

        ClosingTask(BusySession sessionHandle) {
            this.sessionHandle = sessionHandle;
        }

        @Override
        public void onFinally() {
            this.sessionHandle.close();
        }
    }

    interface OnFinishedCallback {
        /**
         * A shared no-op instance for callers that need to pass a callback but have nothing to
         * run.
         */
        public static final OnFinishedCallback EMPTY = () -> OnFinishedCallback.doNothing();

        static void doNothing() {
        }

        void onFinished();
    }

    interface OnFinishedListener {
        /**
         * A shared no-op listener, used in the same way as OnFinishedCallback.EMPTY.
         */
        public static final OnFinishedListener NOOP = () -> OnFinishedListener.doNothing();

        static void doNothing() {
        }

        void onFinished();
    }
}
