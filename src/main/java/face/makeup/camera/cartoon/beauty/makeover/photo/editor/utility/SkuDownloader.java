/*
 * Downloads a set of SKUs through SkuManager3 and reports the outcome through a per-instance
 * SettableFuture, optionally with a progress dialog. Each download variant only builds an
 * Observable of per-SKU results (all ids in one request, batches of 30, metadata for a language,
 * or ids for the colour picker) and passes it to downloadSkus. downloadSkus counts progress on the
 * main thread, fails when any SKU is missing, then fetches series logos before completing the
 * future. BatchSkuDownloader and ColorPickerSkuDownloader also hold static session settings that
 * start installs on the io scheduler and clear resets, both wiping pending tasks and the database
 * through DataCleaner.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.LookInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequestOptions;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuTaskResult;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationCustomerLogoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.DownloadProgressDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.PhotoChooser;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Download SKU. Services:
 *
 * - Download SKUs
 * - Download SKUs with progress dialog
 * - Provide error message
 */
public class SkuDownloader {
    /**
     * Changes only in refreshConsultationState, so it reads false until that has run.
     */
    private static boolean consultationActive;
    protected final Activity activity;
    /**
     * Completed by the subscriber in downloadSkus and returned by every download variant; a Guava
     * SettableFuture completes at most once, so one instance serves one download.
     */
    protected final SettableFuture<Void> resultFuture = SettableFuture.create();
    /**
     * A Set, so duplicate ids collapse: ["a", "a", "b"] gives size 2. That size is both the dialog
     * maximum and the success count downloadSkus expects.
     */
    protected Set<String> skuIds = Sets.newHashSet();
    // Filled with the SKUs that did download when some of the requested SKUs failed.
    private final Set<String> downloadedSkuIds = Sets.newHashSet();
    /**
     * Stays null unless showProgressDialog ran; downloadSkus checks for null before each update.
     */
    private DownloadProgressDialog progressDialog;
    private int completedCount;

    /**
     * Private, so callers obtain instances through the nested subclasses.
     */
    private SkuDownloader(Activity activity, List<String> skuIds) {
        this.activity = activity;
        this.skuIds.addAll(skuIds);
    }

    private SkuDownloader(Activity activity) {
        this(activity, Collections.emptyList());
    }

    protected void showProgressDialog() {
        progressDialog = new DownloadProgressDialog(this.activity, false, R.layout.business_download_progress_dialog);
        // The maximum is fixed from skuIds at this moment, so the set must already be filled;
        // LanguageSkuDownloader shows the dialog only after addSkuIds.
        progressDialog.setMax(skuIds.size());
        progressDialog.show();
    }

    public ListenableFuture<Void> download(boolean showProgress) {
        return download(showProgress, ConsultationModeUnit.DownloadListener.NONE);
    }

    public ListenableFuture<Void> download(boolean showProgress, ConsultationModeUnit.DownloadListener listener) {
        if (showProgress)
            showProgressDialog();
        // The base variant sends every id in a single downloadSkus request.
        downloadSkus(SkuManager3.getInstance().downloadSkus(skuIds), listener);
        return this.resultFuture;
    }

    void downloadSkus(Observable<SkuTaskResult<String>> observable, ConsultationModeUnit.DownloadListener listener) {
        // Switching to the main thread here keeps the listener, completedCount and dialog updates
        // on the UI thread. Every emitted result counts, success or not: three SKUs with one
        // failure still move the dialog to 3.
        observable.observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<SkuTaskResult<String>>() {
            @Override
            public void accept(SkuTaskResult<String> result) throws Exception {
                listener.onItemDownloaded();
                completedCount++;
                if (progressDialog != null) {
                    progressDialog.updateProgress(completedCount);
                }
            }
        }).toList().map(new Function<List<SkuTaskResult<String>>, Collection<String>>() {
            @Override
            public Collection<String> apply(List<SkuTaskResult<String>> taskResults) throws Exception {
                // toList waits for the whole stream, so this runs once on the main thread with
                // every result.
                final Collection<String> collection = new ArrayList<>();
                for (SkuTaskResult<String> result : taskResults) {
                    if (result.isPresent())
                        collection.add(result.get());
                    else {
                        Log.logError("SkuDownloader", "download sku failed", result.getError());
                        ConsultationLogger.logError("SkuDownloader", "download sku failed", result.getError());
                    }
                }
                // Example: requested {a, b, c} with b failing leaves [a, c]; 2 differs from 3, so
                // downloadedSkuIds receives a and c and the DownloadFailedException goes to the
                // error consumer, skipping the logo step.
                if (collection.size() != skuIds.size()) {
                    // Collections2.filter is a lazy view; addAll copies the matching ids at this
                    // moment.
                    downloadedSkuIds.addAll(Collections2.filter(skuIds, new Predicate<String>() {
                        @Override
                        public boolean apply(String skuid) {
                            return collection.contains(skuid);
                        }
                    }));
                    throw new YMKNetworkAPI.DownloadFailedException();
                }
                return collection;
            }
        }).flatMap(new Function<Collection<String>, SingleSource<Collection<String>>>() {
            @Override
            public SingleSource<Collection<String>> apply(Collection<String> collection) throws Exception {
                ConsultationLogger.logDebug("SkuDownloader", "download sku success");
                Collection<SkuMetadata> sku2Downloads = new ArrayList<>();
                // Metadata is fetched for each successful id, with the whitelist flag from
                // SkuUnit2, as input for the logo download.
                for (String skuid : collection) {
                    sku2Downloads.add(SkuManager3.getInstance().getSku(skuid, SkuUnit2.isWhiteListed(skuid)));
                }

                Completable downloadLogos;
                // The consultation preference decides which unit downloads the series logos.
                if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                    downloadLogos = ConsultationCustomerLogoUnit.downloadSkuSeriesLogos(sku2Downloads);
                } else {
                    downloadLogos = ProductItemInfoUnit.downloadSkuSeriesLogos(sku2Downloads);
                }
                // andThen emits the same id collection once the logos complete. A logo error only
                // gets logged by doOnError and then fails the whole chain, so resultFuture
                // receives the logo error even though every SKU downloaded.
                return downloadLogos
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                Log.log("SkuDownloader", "finished download sku series logo");
                                ConsultationLogger.logDebug("SkuDownloader", "finished download sku series logo");
                            }
                        })
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                ConsultationLogger.logError("SkuDownloader", "failed download sku series logo", e);
                            }
                        })
                        .andThen(Single.fromCallable(new Callable<Collection<String>>() {
                            @Override
                            public Collection<String> call() throws Exception {
                                return collection;
                            }
                        }));
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                // doFinally runs after success, error or disposal, so onFinished always fires. The
                // dialog is dismissed only when it is showing and the activity passes the guard
                // check.
                listener.onFinished();
                if (progressDialog != null && progressDialog.isShowing() && ActivityGuard.check(activity).pass()) {
                    progressDialog.dismiss();
                }
            }
        }).subscribe(new Consumer<Collection<String>>() {
            @Override
            public void accept(Collection<String> collection) throws Exception {
                ConsultationLogger.logDebug("SkuDownloader", "download sku and logo finish");
                // Void future, so null is the only success value.
                resultFuture.set(null);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                ConsultationLogger.logError("SkuDownloader", "download sku and logo failed", e);
                // Receives the DownloadFailedException from the count check, any upstream download
                // error, or a logo error.
                resultFuture.setException(e);
            }
        });
    }

    public static int errorStringRes(Throwable e) {
        return errorStringRes(e, 0);
    }

    /**
     * The first matching exception type wins; anything else falls back to defaultRes, and 0 means
     * no default. For example, a DownloadFailedException with defaultRes 0 returns
     * network_not_available.
     */
    public static int errorStringRes(Throwable e, int defaultRes) {
        if (e instanceof YMKNetworkAPI.TemplateNotFoundException)
            return R.string.common_error_item_does_not_exist;
        if (e instanceof YMKNetworkAPI.TemplateNotSupportException)
            return R.string.Message_Dialog_update_app_to_try;
        if (e instanceof YMKNetworkAPI.TemplateOutOfDateException)
            return R.string.Message_Dialog_link_out_of_date;
        return defaultRes != 0 ? defaultRes : R.string.network_not_available;
    }

    public static void refreshConsultationState() {
        // True when either the colour picker or the batch mode preference is on.
        consultationActive = QuickLaunchPreferenceHelper.isColorPickerModeEnabled() || QuickLaunchPreferenceHelper.isBatchModeEnabled();
    }

    public static boolean isConsultationActive() {
        return consultationActive;
    }

    /**
     * Download product SKUs in batches of 30. Each completed tasks are counted.
     */
    public static class BatchSkuDownloader extends SkuDownloader {
        /**
         * volatile, so a write from apply on the io scheduler is visible to isActive on other
         * threads.
         */
        private static volatile boolean initialized = false;
        private static Config current = Config.EMPTY;

        public BatchSkuDownloader(Activity activity, final Collection<String> skuIds) {
            // The collection is copied before it reaches the set; Guava's copyOf throws
            // NullPointerException on a null id.
            super(activity, ImmutableList.copyOf(skuIds));
        }

        @Override
        public ListenableFuture<Void> download(boolean showProgress, ConsultationModeUnit.DownloadListener listener) {
            if (showProgress)
                showProgressDialog();
            // Lists.partition splits the ids into lists of 30, for example 65 ids into 30, 30 and
            // 5. concatMap subscribes to the next batch only after the previous one completes, so
            // batches never overlap. The dialog maximum stays the total id count, and batch order
            // follows the HashSet's iteration order.
            downloadSkus(
                    Observable.fromIterable(Lists.partition(
                            ImmutableList.copyOf(skuIds),
                            30
                    )).concatMap(new Function<List<String>, ObservableSource<? extends SkuTaskResult<String>>>() {
                        @Override
                        public ObservableSource<? extends SkuTaskResult<String>> apply(List<String> skuIds) throws Exception {
                            // This parameter is the current batch and shadows the field.
                            return downloadBatch(skuIds);
                        }
                    }),
                    listener
            );

            return resultFuture;
        }

        private static ObservableSource<SkuTaskResult<String>> downloadBatch(List<String> skuIds) throws Exception {
            // Batches go out at HIGH priority in the background.
            return SkuManager3.getInstance().downloadSkuByGuids(
                    skuIds,
                    new SkuRequestOptions.Builder()
                            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                            .setBackground(true)
                            .build()
            );
        }

        public static Completable start(final Config args) {
            // Nothing happens until the returned Completable is subscribed; apply then runs on an
            // io thread.
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    apply(args);
                }
            }).subscribeOn(Schedulers.io());
        }

        private static void apply(Config args) {
            // Any previous batch session is torn down first, then the new session is recorded
            // before pending network tasks are cancelled and the database is cleared. Config lives
            // in memory, so the clearing does not remove it.
            clear();
            QuickLaunchPreferenceHelper.setBatchModeEnabled(true);
            QuickLaunchPreferenceHelper.setSessionId(args.sessionId);
            current = args;
            initialized = true;
            FutureHelper.cancelAll(YMKNetworkAPI.getPendingTasks());
            DataCleaner.cancelTasksAndClearDatabase();
        }

        public static boolean isActive() {
            return initialized;
        }

        public static void clear() {
            // Does nothing unless the batch mode preference is on, so initialized and current keep
            // their values otherwise.
            if (QuickLaunchPreferenceHelper.isBatchModeEnabled()) {
                String sessionId = QuickLaunchPreferenceHelper.getSessionId();
                if (!TextUtils.isEmpty(sessionId)) {
                    // Rows for the session id are deleted only when the id is non-empty. A null
                    // writable database throws NullPointerException here, before any reset step
                    // runs.
                    LookInfoDao.delete(Objects.requireNonNull(DatabaseAccessor.getWritableDatabase3()), sessionId);
                }

                DataCleaner.cancelTasksAndClearDatabase();
                current = Config.EMPTY;
                initialized = false;
                QuickLaunchPreferenceHelper.setSessionId("");
                QuickLaunchPreferenceHelper.setBatchModeEnabled(false);
            }
        }

        public static Config getCurrent() {
            // Returns Config.EMPTY when no session has started or after clear.
            return current;
        }

        public static class Config {
            public final String language;
            public final String sourceName;
            public final String sessionId;

            /**
             * Built from an untouched Builder, so all three fields carry the Builder's defaults.
             */
            static final Config EMPTY = new Builder().build();

            /**
             * Copies the three fields out of the builder, so later setter calls do not change a
             * built Config; setters accept null without checks.
             */
            public Config(Builder builder) {
                language = builder.language;
                sourceName = builder.sourceName;
                sessionId = builder.sessionId;

            }

            public static class Builder {
                String language = "";
                String sourceName = "";
                String sessionId = "";

                public Builder setLanguage(String language) {
                    this.language = language;
                    return this;
                }

                public Builder setSourceName(String sourceName) {
                    this.sourceName = sourceName;
                    return this;
                }

                public Builder setSessionId(String sessionId) {
                    this.sessionId = sessionId;
                    return this;
                }

                public Config build() {
                    return new Config(this);
                }
            }
        }
    }

    public static class LanguageSkuDownloader extends SkuDownloader {
        private final String language;
        private final Collection<SkuMetadata> metadata;

        public LanguageSkuDownloader(Activity activity, final String language, final Collection<SkuMetadata> metadata) {
            // Starts with no ids; skuIds is filled from the metadata when download runs.
            super(activity);
            this.language = language;
            this.metadata = metadata;
        }

        @Override
        public ListenableFuture<Void> download(boolean showProgress, ConsultationModeUnit.DownloadListener listener) {
            // The trace closes when the id-collection Single finishes, not when the SKU download
            // itself ends.
            DebugTrace.TraceSection trace = DebugTrace.begin("SkuDownloader", "downloadSku with language " + this.language);
            ConsultationLogger.logDebug("SkuDownloader", "downloadSku with language " + this.language);
            // The map runs on the calling thread. The hop to the main thread means the dialog
            // appears only after skuIds is filled, so its maximum is right. An error in the map
            // completes the future exceptionally.
            Single.just(metadata).map(this::addSkuIds)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(trace::close)
                    .subscribe(collection -> {
                        if (showProgress)
                            showProgressDialog();
                        startDownload(listener, collection);
                    }, resultFuture::setException);

            return resultFuture;
        }

        private Collection<SkuMetadata> addSkuIds(Collection<SkuMetadata> collection) throws Exception {
            // Each metadata entry contributes its SKU id, and the Set drops repeats.
            skuIds.addAll(Collections2.transform(collection, SkuMetadata::getSkuId));
            return collection;
        }

        private void startDownload(ConsultationModeUnit.DownloadListener listener, Collection<SkuMetadata> collection) throws Exception {
            // True only when all three hold: consultation enabled, test server, and consultation
            // mode not activated. It is passed to setIncludeSecret.
            boolean ignoreStatus = QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled() && YMKNetworkAPI.isTestServer() && !ConsultationModeUnit.isActivated();
            ConsultationLogger.logDebug("SkuDownloader", "start download sku, ignoreStatus=" + ignoreStatus +
                    ", consultation enable=" + QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled() + ", isTestServer=" + YMKNetworkAPI.isTestServer() + ", isActivate=" + ConsultationModeUnit.isActivated());
            // Metadata requests run at LOW priority and use the language as the request id.
            SkuRequestOptions options = new SkuRequestOptions.Builder()
                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                    .setIncludeSecret(ignoreStatus)
                    .setRequestId(LanguageSkuDownloader.this.language)
                    .build();

            downloadSkus(SkuManager3.getInstance().downloadSkuMetadata(collection, options, true), listener);
        }
    }

    /** The colour picker session's settings, as the hair dye panel reads them. */
    public static final ColorPickerSession CONFIG = new ColorPickerSession();

    /**
     * A stateless view over ColorPickerSkuDownloader's static config; the private constructor
     * leaves CONFIG as the instance the outer class creates.
     */
    public static final class ColorPickerSession {
        private ColorPickerSession() {
        }

        /** The SKU sets the session edits (the picker's SKU ids in SKU-set mode). */
        public List<String> getSkuSetGuids() {
            // Read on every call, so the value changes whenever start or clear replaces the
            // config.
            return ColorPickerSkuDownloader.getSkuIds();
        }

        /** The console environment the session uploads to. */
        public ColorPickerUnit.ConsoleEnv getServerType() {
            return ColorPickerSkuDownloader.getEnv();
        }

        public boolean isDemoMode() {
            // False outside a session, because the default config's env is NONE.
            return getServerType() == ColorPickerUnit.ConsoleEnv.DEMO;
        }
    }

    public static final class ColorPickerSkuDownloader extends SkuDownloader {
        /**
         * volatile for the same cross-thread reason as the batch flag; start writes it on an io
         * thread.
         */
        private static volatile boolean colorPickerActive = false;
        private static ColorPickerConfig current = ColorPickerConfig.DEFAULT;

        public ColorPickerSkuDownloader(Activity activity, List<String> skuIds) {
            super(activity, skuIds);
        }

        @Override
        public ListenableFuture<Void> download(boolean showProgress, ConsultationModeUnit.DownloadListener listener) {
            if (showProgress)
                showProgressDialog();
            // Unlike the batch variant, every id goes out in a single HIGH-priority background
            // request.
            downloadSkus(
                    SkuManager3.getInstance().downloadSkuByGuids(
                            ColorPickerSkuDownloader.this.skuIds,
                            new SkuRequestOptions.Builder()
                                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                                    .setBackground(true)
                                    .build()
                    ),
                    listener
            );

            return resultFuture;
        }

        public static Completable start(final ColorPickerConfig args) {
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    apply(args);
                }
            }).subscribeOn(Schedulers.io());
        }

        private static void apply(ColorPickerConfig args) {
            // Any earlier picker session is cleared first. Then the mode preferences flip, with
            // colour picker on and normal mode off, before tasks are cancelled and the database
            // and photos are wiped.
            clear();
            QuickLaunchPreferenceHelper.setColorPickerModeEnabled(true);
            QuickLaunchPreferenceHelper.setNormalModeEnabled(false);
            colorPickerActive = true;
            current = args;
            FutureHelper.cancelAll(YMKNetworkAPI.getPendingTasks());
            DataCleaner.cancelTasksAndClearDatabase();
            PhotoChooser.clearPhotos();
        }

        public static boolean isActive() {
            return colorPickerActive;
        }

        public static void clear() {
            // Acts only while the colour picker preference is on. It restores normal mode and
            // empties the store, cache, database and chosen photos.
            if (QuickLaunchPreferenceHelper.isColorPickerModeEnabled()) {
                colorPickerActive = false;
                current = ColorPickerConfig.DEFAULT;
                QuickLaunchPreferenceHelper.setColorPickerModeEnabled(false);
                QuickLaunchPreferenceHelper.setNormalModeEnabled(true);
                ColorPickerStore.getInstance().clear();
                ColorPickerCache.getInstance().clear();
                DataCleaner.cancelTasksAndClearDatabase();
                PhotoChooser.clearPhotos();
            }
        }

        public static ColorPickerUnit.ConsoleEnv getEnv() {
            return current.env;
        }

        public static List<String> getSkuIds() {
            return current.skuIds;
        }

        public static List<String> getExtraIds() {
            return current.extraIds;
        }

        public static String getEnvTag() {
            return current.envTag;
        }

        public static boolean isIgnoreStatus() {
            return current.ignoreStatus;
        }

        public static boolean hasEnvTag() {
            // TextUtils.isEmpty is true for null as well as "", so both count as no tag.
            return !TextUtils.isEmpty(current.envTag);
        }

        public static class ColorPickerConfig {
            static final ColorPickerConfig DEFAULT = new Builder().build();
            final ColorPickerUnit.ConsoleEnv env;
            final List<String> skuIds;
            final String envTag;
            final boolean ignoreStatus;
            final List<String> extraIds;

            /**
             * skuIds is copied with Guava's copyOf, which throws NullPointerException on a null
             * list or element. An empty extraIds becomes Collections.emptyList(), and ignoreStatus
             * defaults to false when never set.
             */
            public ColorPickerConfig(Builder builder) {
                env = builder.env;
                skuIds = ImmutableList.copyOf(builder.skuIds);
                envTag = builder.envTag;
                ignoreStatus = builder.ignoreStatus;
                if (!CollectionUtils.isEmpty(builder.extraIds)) {
                    extraIds = ImmutableList.copyOf(builder.extraIds);
                } else {
                    extraIds = Collections.emptyList();
                }
            }

            public static class Builder {
                ColorPickerUnit.ConsoleEnv env = ColorPickerUnit.ConsoleEnv.NONE;
                List<String> skuIds = Collections.emptyList();
                String envTag = "";
                boolean ignoreStatus;
                List<String> extraIds = Collections.emptyList();

                public Builder setEnv(ColorPickerUnit.ConsoleEnv env) {
                    this.env = env;
                    return this;
                }

                public Builder setSkuIds(List<String> skuIds) {
                    this.skuIds = skuIds;
                    return this;
                }

                public Builder setEnvTag(String skuTag) {
                    this.envTag = skuTag;
                    return this;
                }

                public Builder setIgnoreStatus(boolean ignoreStatus) {
                    this.ignoreStatus = ignoreStatus;
                    return this;
                }

                public Builder setExtraIds(List<String> extraIds) {
                    this.extraIds = extraIds;
                    return this;
                }

                public ColorPickerConfig build() {
                    return new ColorPickerConfig(this);
                }
            }
        }
    }
}
