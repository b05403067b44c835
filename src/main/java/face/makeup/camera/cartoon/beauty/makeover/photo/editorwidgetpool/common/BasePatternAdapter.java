/*
 * Shows makeup pattern items in a RecyclerView and lets items that are not yet on the device be
 * downloaded in place from their row. The constructor installs one shared Trigger;
 * onBindViewHolder hands it to the holder of each downloadable item, and the holder's download
 * button calls it. The trigger starts a MakeupDownloadManager download whose events reach a
 * DownloadCallback. The callback finds the row's current holder by GUID to draw progress and, on
 * completion, may select the item through the fragment. Every subscription is handed to the
 * fragment, which must implement DisposableHost.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.pf.common.helper.ViewHelper;
import com.pf.common.network.DownloadCenter;
import com.pf.common.network.DownloadEvent;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateMetaBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DisposableHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupDownloadManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.List;

import w.dialogs.AlertDialog;

/**
 * Subclasses supply the item layout and view types; this base class adds in-place download,
 * progress display, accessibility text and the color-picker marker to each bound row.
 */
public abstract class BasePatternAdapter<ITEM extends BasePatternAdapter.PatternItem, VH extends BasePatternAdapter.PatternViewHolder> extends BaseItemAdapter<ITEM, VH> {
    /**
     * Held weakly so the adapter does not keep the fragment alive; once it is collected,
     * addDisposable throws and no panel selection happens.
     */
    private final WeakReference<Fragment> fragmentRef;
    /**
     * Held weakly; DownloadCallback uses it to look up live holders and gets null once it is
     * collected.
     */
    private final WeakReference<RecyclerView> recyclerViewRef;
    // Key of the item whose download was started by the user; selected once it finishes.
    private String pendingKey;

    /**
     * Shared by every downloadable row and never null, because setTrigger replaces null with NONE.
     */
    private BasePatternAdapter.Trigger trigger;

    protected abstract int getPatternLayout();

    /**
     * The activity is taken from the fragment, so the fragment must already be attached when the
     * adapter is built.
     */
    public BasePatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> factories) {
        super(ViewHelper.from(fragment.getActivity()), factories);
        this.trigger = BasePatternAdapter.Trigger.NONE;
        this.fragmentRef = new WeakReference<>(fragment);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Runs last so the shared trigger exists before any row is bound.
        this.bindInplaceDownload();
    }

    /**
     * Ties each subscription's lifetime to the fragment. A fragment that is not a DisposableHost,
     * or that has been collected, makes this throw.
     */
    private void addDisposable(Disposable disposable) {
        Fragment fragment = (Fragment)this.fragmentRef.get();
        if (fragment instanceof DisposableHost) {
            ((DisposableHost)fragment).addDisposable(disposable);
        } else {
            throw new IllegalArgumentException("Panel should implement interface BaseActivityDisposable!");
        }
    }

    private void bindInplaceDownload() {
        this.setTrigger(new BasePatternAdapter.Trigger() {
            private int position;
            private String key;

            @Override
            public boolean onTrigger(BasePatternAdapter.PatternViewHolder holder) {
                // The position is read when the button is clicked, not when the row was bound, so
                // a recycled holder downloads the item it shows now.
                this.position = holder.getBoundPosition();
                if (!BasePatternAdapter.this.isValidPosition(this.position)) {
                    Log.error("BasePatternAdapter", "bindInplaceDownload#onTrigger", new Throwable("position " + this.position + " is invalid, item count: " + BasePatternAdapter.this.getItemCount()));
                    return false;
                }
                this.key = ((PatternItem)BasePatternAdapter.this.getItem(this.position)).getGuid();
                this.triggerDownload(holder);
                // Returns false on both paths.
                return false;
            }

            private void triggerDownload(BasePatternAdapter.PatternViewHolder holder) {
                // With no network, a dialog offers Retry, which checks the network again through
                // this same method.
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    BasePatternAdapter.this.startDownload(holder);
                } else {
                    // Captured now so retryDownload can tell whether the holder was rebound to
                    // another item while the dialog was open.
                    final int clickedPosition = holder.getBoundPosition();
                    (new AlertDialog.Builder(BasePatternAdapter.this.getActivity())).setDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.more_retry, (dialog, which) -> {
                        this.retryDownload(clickedPosition, holder, dialog, which);
                    }).setNegativeButton(R.string.dialog_Cancel, null).show();
                }

            }

            // Retries only if the holder still shows the same position.
            private void retryDownload(int clickedPosition, BasePatternAdapter.PatternViewHolder holder, DialogInterface dialog, int which) {
                if (clickedPosition == holder.getBoundPosition()) {
                    this.triggerDownload(holder);
                }

            }
        });
    }

    /**
     * The holder must be bound to a valid position; onTrigger checks this before the first call.
     */
    private void startDownload(BasePatternAdapter.PatternViewHolder holder) {
        final BasePatternAdapter.PatternItem item = (BasePatternAdapter.PatternItem)this.getItem(holder.getBoundPosition());
        holder.setProgressContainerVisible(true);
        // Built before the download starts, so the row switches to its progress state at once.
        final DownloadCallback callback = new DownloadCallback(holder.getBoundPosition());
        // Only one pending key is kept: starting a second download overwrites it, so only the last
        // item started can be selected when it finishes.
        this.pendingKey = item.getGuid();
        Single download = MakeupDownloadManager.download(item.getGuid(), (progress) -> {
            callback.onProgress(progress.getProgress());
        }).observeOn(AndroidSchedulers.mainThread());
        this.addDisposable(download.subscribe((Consumer<DownloadEvent.Completed>) (result) -> {
            onDownloadComplete(callback, result);
        }, (Consumer<Throwable>) callback::onError));
    }

    /**
     * Unused by startDownload, which calls the callback's onProgress directly.
     */
    private static void onDownloadProgress(BasePatternAdapter.DownloadCallback callback, DownloadEvent.Progress progress) throws Exception {
        callback.onProgress(progress.getProgress());
    }

    private static void onDownloadComplete(BasePatternAdapter.DownloadCallback callback, DownloadEvent.Completed result) throws Exception {
        callback.onComplete();
    }

    /**
     * Also reattaches progress to downloads that are already running, so scrolling a row away and
     * back keeps its bar in step.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        BasePatternAdapter.PatternItem item = (BasePatternAdapter.PatternItem)this.getItem(position);
        // Items that cannot be downloaded get NONE, which hides the download button.
        if (item.isInplaceDownloadEnabled()) {
            holder.setTrigger(this.getTrigger());
            boolean loading = MakeupDownloadManager.isLoading(item.getGuid());
            if (loading) {
                // Whether a task exists decides how to follow the download: observe the live task,
                // or register with MakeupDownloadManager and wait for its events.
                DownloadTask task = DownloadCenter.find(DownloadKey.Factory.create(item.getGuid()));
                // Building this callback hides the button and resets the bar through whatever
                // holder currently shows this GUID.
                final MakeupDownloadManager.DownloadListener listener = new DownloadCallback(position);
                if (task == null) {
                    holder.setProgress(0);
                    MakeupDownloadManager.registerListener(item.getGuid(), listener);
                } else {
                    // Task progress is a fraction; for example 0.42 becomes 42 on the bar.
                    holder.setProgress((int)(task.getProgress() * 100.0D));
                    Single observable = task.observe((progress) -> {
                        onDownloadProgress(listener, progress);
                    }, AndroidSchedulers.mainThread());
                    this.addDisposable(observable.subscribe((Consumer<DownloadEvent.Completed>) (result) -> {
                        onDownloadComplete(listener, result);
                    }, (Consumer<Throwable>) listener::onError));
                }
            }

            // Shown only while a download for this GUID is running; otherwise it is hidden but
            // keeps its space.
            holder.setProgressContainerVisible(loading);
        } else {
            holder.setTrigger(BasePatternAdapter.Trigger.NONE);
        }

        // Reads the item again because the bind above may not be kept as a variable.
        SkuUnit2.Pattern2 pattern = ((BasePatternAdapter.PatternItem)this.getItem(position)).getData();
        String description = ConsultationModeUnit.getPatternName(pattern);
        if (StringUtils.isNullOrEmpty(description)) {
            // With no name, rows get a 1-based label; for example position 2 becomes the
            // accessibility_pattern string, a space and 3.
            description = Globals.getAppContext().getString(R.string.accessibility_pattern) + " " + (position + 1);
        }

        // The button string is appended directly, with no separator.
        description = description + Globals.getAppContext().getString(R.string.accessibility_button);
        holder.setContentDescription(description);
        // The marker shows when ColorPickerCache has an entry for this pattern's SKU id and
        // pattern id.
        holder.setMarkerVisible(ColorPickerCache.getInstance().hasEntry(pattern.getSkuId(), pattern.getId()));
    }

    /**
     * Overloads of the two static helpers above for listeners passed as the DownloadListener
     * interface.
     */
    private static void onDownloadProgress(MakeupDownloadManager.DownloadListener listener, DownloadEvent.Progress progress) throws Exception {
        listener.onProgress(progress.getProgress());
    }

    private static void onDownloadComplete(MakeupDownloadManager.DownloadListener listener, DownloadEvent.Completed result) throws Exception {
        listener.onComplete();
    }

    private void setTrigger(BasePatternAdapter.Trigger trigger) {
        this.trigger = nonNullTrigger(trigger);
    }

    private BasePatternAdapter.Trigger getTrigger() {
        return this.trigger;
    }

    /**
     * Lets callers store a trigger without null checks.
     */
    private static BasePatternAdapter.Trigger nonNullTrigger(BasePatternAdapter.Trigger trigger) {
        return trigger == null ? BasePatternAdapter.Trigger.NONE : trigger;
    }

    /**
     * Treats null the same as NONE; PatternViewHolder.setTrigger uses it to decide whether the
     * button shows.
     */
    private static boolean isDefaultTrigger(BasePatternAdapter.Trigger trigger) {
        return trigger == null || trigger == BasePatternAdapter.Trigger.NONE;
    }

    /**
     * Works with or without the in-place download views in its layout; missing views come back as
     * null from findView.
     */
    public static class PatternViewHolder extends BaseViewHolder {
        private final View downloadButton;
        private final View progressContainer;
        private final ProgressBar progressBar;
        private BasePatternAdapter.Trigger trigger;
        final View colorPickerMarker;

        public PatternViewHolder(View view) {
            super(view);
            this.trigger = BasePatternAdapter.Trigger.NONE;
            this.downloadButton = this.findView(R.id.item_inplace_download_button);
            this.progressContainer = this.findView(R.id.inplace_download_progress_container);
            this.progressBar = (ProgressBar)this.findView(R.id.inplace_download_progress);
            // Without the button the row can still be bound, but the trigger can never fire.
            if (this.downloadButton != null) {
                this.downloadButton.setOnClickListener(this.wrapClickListener((v) -> {
                    this.onButtonClick(v);
                }));
            } else {
                Log.debug("BasePatternAdapter", "if you want in-place download, please include item_inplace_download.xml in your item layout.");
            }

            this.colorPickerMarker = this.findView(R.id.colorPickerAdjustMarker);
        }

        /**
         * Forwards the click to whatever trigger was set at the last bind, so one holder can serve
         * different items over time.
         */
        private void onButtonClick(View view) {
            this.trigger.onTrigger(this);
        }

        void setMarkerVisible(boolean visible) {
            if (this.colorPickerMarker != null) {
                // A hidden marker takes no space.
                this.colorPickerMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        /**
         * Expects a download button in the layout; setTrigger checks for it before calling.
         */
        final void setButtonVisible(boolean visible) {
            // INVISIBLE keeps the button's space in the layout.
            this.downloadButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Expects the progress container in the layout.
         */
        void setProgressContainerVisible(boolean visible) {
            this.progressContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Takes a percentage from 0 to 100, as produced by the callers.
         */
        public final void setProgress(int progress) {
            this.progressBar.setProgress(progress);
        }

        /** Shows the pattern thumbnail in the row's template image, when the layout has one. */
        public final void setPatternImage(String thumbnail) {
            android.widget.ImageView image = (android.widget.ImageView) this.itemView.findViewById(R.id.panel_beautify_template_button_image);
            if (image != null) {
                face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader.load(image, thumbnail);
            }
        }

        // The download button is shown only when a real trigger is set.
        public void setTrigger(BasePatternAdapter.Trigger trigger) {
            this.trigger = BasePatternAdapter.nonNullTrigger(trigger);
            if (this.downloadButton != null) {
                this.setButtonVisible(!BasePatternAdapter.isDefaultTrigger(this.trigger));
            }

        }
    }

    /**
     * Strategy run when a row's download button is clicked.
     */
    public interface Trigger {
        // No-op trigger used when in-place download is disabled.
        BasePatternAdapter.Trigger NONE = (holder) -> {
            return false;
        };

        /**
         * Receives the clicked holder so the trigger can read its current position.
         */
        boolean onTrigger(BasePatternAdapter.PatternViewHolder holder);
    }

    /**
     * Fragments that implement this get downloaded items selected for them, but only while
     * isPending returns true.
     */
    public interface PatternPanel {
        void onItemSelected(int position);

        boolean isPending();
    }

    /**
     * Follows one item's download. It stores the GUID's item, not a holder, and looks up the
     * current holder on each update, so recycled rows are not drawn on.
     */
    class DownloadCallback implements MakeupDownloadManager.DownloadListener {
        private final ITEM item;
        private final int position;
        /**
         * Progress and visibility updates go through only when this gate, built from both the
         * activity and the fragment, passes.
         */
        private final ActivityUtils.Gate throttle;

        DownloadCallback(int position) {
            this.throttle = ActivityGuard.allOf(ActivityGuard.ofActivity(BasePatternAdapter.this.getActivity()), ActivityGuard.ofFragment((Fragment)BasePatternAdapter.this.fragmentRef.get()));
            this.position = position;
            // The position must be valid when the callback is built, since the item is read here.
            this.item = (ITEM) BasePatternAdapter.this.getItem(position);
            // Hides the download button of the current holder, resets the bar to 0 and shows the
            // progress container.
            this.setMarkerVisible(false);
            this.setProgressValue(0);
            this.setDownloading(true);
        }

        @Override
        public void onProgress(double progress) {
            // Truncates toward zero; for example 0.375 becomes 37.
            int percent = (int)(progress * 100.0D);
            this.setProgressValue(percent);
        }

        @Override
        public void onComplete() {
            // Uses the position given at creation, so the row rebinds and shows the downloaded
            // state.
            BasePatternAdapter.this.refreshItem(this.position);
            Fragment fragment = (Fragment)BasePatternAdapter.this.fragmentRef.get();
            // Selects only the download the user started last, and only if the fragment is a
            // PatternPanel still waiting for a choice.
            if (this.item.getGuid() != null && this.item.getGuid().equals(BasePatternAdapter.this.pendingKey) && fragment instanceof BasePatternAdapter.PatternPanel) {
                BasePatternAdapter.PatternPanel panel = (BasePatternAdapter.PatternPanel)fragment;
                if (panel.isPending()) {
                    panel.onItemSelected(this.position);
                }

                // Cleared even when the panel is no longer pending, so a later download of the
                // same item does not select it.
                BasePatternAdapter.this.pendingKey = null;
            }

        }

        @Override
        public void onError(Throwable error) {
            // Returns the row to its idle look: bar at 0, progress hidden, download button shown
            // again.
            this.setProgressValue(0);
            this.setDownloading(false);
            this.setMarkerVisible(true);
            // Clears the pending key only when it belongs to this item, so another pending
            // download is kept.
            if (this.item.getGuid() != null && this.item.getGuid().equals(BasePatternAdapter.this.pendingKey)) {
                BasePatternAdapter.this.pendingKey = null;
            }

            (new AlertDialog.Builder(BasePatternAdapter.this.getActivity())).setDefaultStyle().setPositiveButton(R.string.dialog_Ok, null).setMessage(R.string.network_not_available).show();
        }

        /**
         * Lets MakeupDownloadManager hand its subscription to the fragment for disposal.
         */
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
            BasePatternAdapter.this.addDisposable(disposable);
        }

        private void setProgressValue(int progress) {
            BasePatternAdapter.PatternViewHolder holder = this.getHolder();
            if (holder != null && this.throttle.pass()) {
                holder.setProgress(progress);
            }

        }

        private void setDownloading(boolean downloading) {
            BasePatternAdapter.PatternViewHolder holder = this.getHolder();
            if (holder != null && this.throttle.pass()) {
                holder.setProgressContainerVisible(downloading);
            }

        }

        /**
         * Toggles the download button and, unlike the other setters, ignores the gate.
         */
        private void setMarkerVisible(boolean visible) {
            BasePatternAdapter.PatternViewHolder holder = this.getHolder();
            if (holder != null) {
                holder.setButtonVisible(visible);
            }

        }

        /**
         * Returns null when the RecyclerView has been collected or the item's row is not on
         * screen.
         */
        private VH getHolder() {
            RecyclerView recyclerView = (RecyclerView)BasePatternAdapter.this.recyclerViewRef.get();
            String key = this.item.getGuid();
            // Looks the position up by GUID each time, so inserts or moves after the download
            // started still find the right row.
            return recyclerView == null ? null : (VH) recyclerView.findViewHolderForAdapterPosition(BasePatternAdapter.this.findPosition(key));
        }
    }

    /**
     * Wraps a pattern for the list and exposes it as both PatternInfo and SkuItem.
     */
    public static class PatternItem extends BaseItem implements PatternData.PatternItem {
        /**
         * Shared empty item built from Pattern2.NONE.
         */
        public static final BasePatternAdapter.PatternItem DEFAULT = new BasePatternAdapter.PatternItem();
        protected final SkuUnit2.Pattern2 data;

        public PatternItem() {
            this(SkuUnit2.Pattern2.NONE);
        }

        /**
         * The pattern's data must be YMKPrimitiveData.PatternData, or the casts below throw
         * ClassCastException.
         */
        public PatternItem(SkuUnit2.Pattern2 pattern) {
            // A missing template meta is replaced with an empty TemplateMetaBuilder so the base
            // item never gets null.
            super(pattern.getId(), ((YMKPrimitiveData.PatternData) pattern.getData()).getTemplateMeta() == null ? new TemplateMetaBuilder() : ((YMKPrimitiveData.PatternData) pattern.getData()).getTemplateMeta(), ((YMKPrimitiveData.PatternData) pattern.getData()).getThumbnail(), ((YMKPrimitiveData.PatternData) pattern.getData()).getName(), ((YMKPrimitiveData.PatternData) pattern.getData()).isNew(), ((YMKPrimitiveData.PatternData) pattern.getData()).getSource());
            this.data = pattern;
        }

        public SkuUnit2.Pattern2 getData() {
            return this.data;
        }

        @Override
        public SkuInfo.PatternInfo getPatternInfo() {
            return this.data;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return this.getData();
        }

        /**
         * Also clears the new flag for this GUID in PanelDataCenter, so the flag stays cleared the
         * next time panel data is loaded.
         */
        @Override
        public final void markAsSeen() {
            super.markAsSeen();
            PanelDataCenter.setNew(this.getGuid(), false);
        }

        /**
         * Decides in onBindViewHolder whether the row gets the download trigger and progress
         * tracking.
         */
        boolean isInplaceDownloadEnabled() {
            return ((YMKPrimitiveData.PatternData) this.data.getData()).isDownloadable();
        }
    }
}
