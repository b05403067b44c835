/*
 * Downloads makeup templates and their parts, unpacks and parses them, and records them in the app
 * database. A DownloadSession, built by DownloadSessionBuilder, either resolves guids to metadata
 * or takes a URL. It starts or joins one download unit per item, plus an optional filter template,
 * and once all of them finish it runs queued Action objects that do the database writes, then
 * delivers the item guid on the main thread. MakeupDownloadBuilder.start creates each unit: a
 * plain MakeupDownloadTask, or a GroupDownloadTask for items with components or a filter, which
 * starts child tasks and merges their progress. Every unit started through the builder feeds its
 * result into one shared relay that observeResults exposes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.future.FutureCallbackAdapter;
import com.pf.common.future.FutureChain;
import com.pf.common.future.FutureUtils;
import com.pf.common.json.JsonHelper;
import com.pf.common.json.JsonSerializable;
import com.pf.common.network.BaseDownloadUnit;
import com.pf.common.network.CompletionCallback;
import com.pf.common.network.DownloadEvents;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadUnit;
import com.pf.common.network.DownloadUnitHolder;
import com.pf.common.network.Downloader;
import com.pf.common.network.FileDownload;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.NetworkTaskManager.TaskPriority;
import com.pf.common.network.ProgressListener;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;
import com.pf.ymk.template.ItemInfo;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDbTransaction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.LookInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.LookInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped.UnzippedBasicMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.TaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.ThreadLimitHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadListeners;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateBuilder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.FileDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.fetcher.FileListFetcher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache.MetadataFetcher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.fetcher.TemplateInfoFetcher;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MakeupDownloadHelper {
    /**
     * Single-thread pool built in the static block; it is reached only through scheduler, which
     * downloadMakeup uses to collect missing pattern and palette guids off the caller's thread.
     */
    private static final Executor executor;
    private static final Scheduler scheduler;
    /**
     * Shared sink for results: MakeupDownloadBuilder.start hooks every task it creates into this
     * relay, and observeResults hands it out read-only.
     */
    private static final DownloadResultRelay resultRelay;

    /**
     * Bridges an Rx metadata fetch for one guid into a Guava future. The future gets the download
     * URI of the first returned item, or an exception. Example: a response [A status 0, B status
     * 1] fails with TemplateNotFoundException listing [B]. An item with status 2 throws
     * TemplateVersionTooLowException as soon as the loop reaches it.
     */
    public static ListenableFuture<URI> getMakeupDownloadUri(final String guid) {
        final SettableFuture<URI> future = SettableFuture.create();
        new MetadataFetcher(Lists.newArrayList(guid)).fetch()
                .map(new io.reactivex.functions.Function<List<MakeupItemMetadata>, URI>() {
                    public URI toUri(List<MakeupItemMetadata> response) throws Exception {
                        // An empty response is treated as "not found" rather than returning null.
                        if (response.size() > 0) {
                            Collection<String> missingApk = new LinkedList<String>();
                            for (MakeupItemMetadata item : response) {
                                // Any status other than 1 or 2 is accepted as downloadable.
                                switch (item.getStatus()) {
                                    case 1:
                                        missingApk.add(item.getGuid());
                                        break;
                                    case 2:
                                        throw new YMKNetworkAPI.TemplateVersionTooLowException();
                                }
                            }
                            // The throw comes after the whole list is scanned, so the message
                            // names every guid that had status 1.
                            if (!missingApk.isEmpty()) {
                                throw new YMKNetworkAPI.TemplateNotFoundException(missingApk.toString());
                            }
                            return response.get(0).getDownloadUri();
                        } else {
                            throw new YMKNetworkAPI.TemplateNotFoundException("getMakeupDownloadURIByGuid response size is zero");
                        }
                    }

                    @Override
                    public URI apply(List<MakeupItemMetadata> list) throws Exception {
                        return toUri(list);
                    }
                })
                .subscribe(new Consumer<URI>() {
                    public void setUri(URI uri) throws Exception {
                        future.set(uri);
                    }

                    @Override
                    public void accept(URI uri) throws Exception {
                        setUri(uri);
                    }
                }, new Consumer<Throwable>() {
                    public void setError(Throwable throwable) throws Exception {
                        future.setException(throwable);
                    }

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        setError(throwable);
                    }
                });
        return future;
    }

    /**
     * Same future bridge as getMakeupDownloadUri, but over the file-list endpoint. The mapping
     * runs on the computation scheduler, and the URL of the first listed item is returned. An
     * empty item list fails the future with IllegalArgumentException.
     */
    public static ListenableFuture<URI> getDownloadUri(String guid) {
        final SettableFuture<URI> future = SettableFuture.create();
        new FileListFetcher(Lists.newArrayList(guid)).fetch().observeOn(Schedulers.computation()).map(new io.reactivex.functions.Function<FileListResponse, URI>() {
            public URI toUri(FileListResponse response) throws Exception {
                if (!response.getItems().isEmpty()) {
                    return response.getItems().get(0).url;
                }
                throw new IllegalArgumentException("download item is empty");
            }

            @Override
            public URI apply(FileListResponse response) throws Exception {
                return toUri(response);
            }
        }).subscribe(new Consumer<URI>() {
            public void setUri(URI uri) throws Exception {
                future.set(uri);
            }

            @Override
            public void accept(URI uri) throws Exception {
                setUri(uri);
            }
        }, new Consumer<Throwable>() {
            public void setError(Throwable throwable) throws Exception {
                future.setException(throwable);
            }

            @Override
            public void accept(Throwable throwable) throws Exception {
                setError(throwable);
            }
        });
        return future;
    }

    /**
     * Makes sure the patterns and palettes used by a look's effects are present locally before the
     * look is used. Every path that finishes completes the future with the same pk: offline
     * returns it at once, and both the success and the failure handler set it. Callers therefore
     * cannot tell a failed download from a finished one by the value.
     */
    public static ListenableFuture<YMKPrimitiveData.PrimitiveKind> downloadMakeup(final YMKPrimitiveData.PrimitiveKind pk) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return Futures.immediateFuture(pk);
        }
        final SettableFuture<YMKPrimitiveData.PrimitiveKind> future = SettableFuture.create();
        // subscribeOn(scheduler) runs the PanelDataCenter lookups on the helper's single worker
        // thread. Concurrent downloadMakeup calls therefore collect one at a time, queued in the
        // pool's unbounded queue.
        Single.fromCallable(new Callable<Collection>() {
            public Collection call() throws Exception {
                return collectUncachedUrls(pk);
            }
        }).subscribeOn(scheduler).flatMap(new io.reactivex.functions.Function<Collection, SingleSource<String>>() {
            public SingleSource<String> downloadAll(Collection urls) throws Exception {
                return MakeupDownloadHelper.downloadAll(urls);
            }

            @Override
            public SingleSource<String> apply(Collection collection) throws Exception {
                return downloadAll(collection);
            }
        }).subscribe(new Consumer<String>() {
            public void setFutureSuccess(String s) throws Exception {
                MakeupDownloadHelper.setFutureSuccess(future, pk, s);
            }

            @Override
            public void accept(String s) throws Exception {
                setFutureSuccess(s);
            }
        }, new Consumer<Throwable>() {
            public void setFutureFailure(Throwable throwable) throws Exception {
                MakeupDownloadHelper.setFutureFailure(future, pk, throwable);
            }

            @Override
            public void accept(Throwable throwable) throws Exception {
                setFutureFailure(throwable);
            }
        });
        return future;
    }

    /**
     * Despite its name, this returns guids, not URLs: each non-empty pattern or palette guid that
     * PanelDataCenter does not report as present. Null effects are skipped, and duplicates are
     * kept. Example: effects [{pattern P1 present, palette C1 absent}, null, {pattern P2 absent}]
     * yield [C1, P2].
     */
    private static Collection collectUncachedUrls(YMKPrimitiveData.PrimitiveKind pk) throws Exception {
        List<YMKPrimitiveData.Effect> effectList = PanelDataCenter.getEffectsOfLook(pk);
        Collection<String> urls = new ArrayList<String>();
        for (YMKPrimitiveData.Effect effect : effectList) {
            if (effect == null) {
                continue;
            }
            if (!TextUtils.isEmpty(effect.getPatternGuid()) && !PanelDataCenter.hasPattern(effect.getPatternGuid())) {
                urls.add(effect.getPatternGuid());
            }
            if (!TextUtils.isEmpty(effect.getPaletteGuid()) && !PanelDataCenter.hasPalette(effect.getPaletteGuid())) {
                urls.add(effect.getPaletteGuid());
            }
        }
        return urls;
    }

    /**
     * Builds a guid session whose minVersion equals TemplateUtils.CURRENT_VERSION, so the version
     * gate in DownloadSession.download passes. It downloads with replaceExisting false. An empty
     * input returns "" so no fetch is made.
     */
    private static SingleSource<String> downloadAll(Collection urls) throws Exception {
        if (urls.isEmpty()) {
            return Single.just("");
        }
        return DownloadSessionBuilder.forGuids(Lists.newArrayList(urls))
                .setMinVersion(TemplateUtils.CURRENT_VERSION)
                .build()
                .download(false);

    }

    /**
     * The downloaded guid s is ignored; only the original pk is reported.
     */
    private static void setFutureSuccess(SettableFuture future, YMKPrimitiveData.PrimitiveKind pk, String s) throws Exception {
        future.set(pk);
    }

    // A failed download still completes with the original value.
    private static void setFutureFailure(SettableFuture future, YMKPrimitiveData.PrimitiveKind pk, Throwable throwable) throws Exception {
        future.set(pk);
    }

    /**
     * Chooses the task type from the builder's metadata. A null metadata, or one with no
     * components and an empty filter guid, gets a plain MakeupDownloadTask. Any component or a
     * filter guid gets a GroupDownloadTask. For example, metadata with one component C1 leads to a
     * group that downloads the item and C1. Note the builder's default is
     * MakeupItemMetadata.EMPTY, not null, so the decision then rests on EMPTY's own components and
     * filter guid.
     */
    private static MakeupDownloadTask createTask(MakeupDownloadBuilder builder) {
        if (builder.metadata == null
                || (CollectionUtils.isEmpty(builder.metadata.getComponents()) && TextUtils.isEmpty(builder.metadata.getFilterGuid()))) {
            return new MakeupDownloadTask(builder);
        }
        return new GroupDownloadTask(builder);
    }

    /**
     * hide() exposes only the Observable side, so subscribers cannot push results into the shared
     * subject. Being a PublishSubject, it delivers only results that arrive after subscription.
     */
    public static Observable<DownloadEvents.Result> observeResults() {
        return resultRelay.resultSubject.hide();
    }

    static {
        // Core and maximum size are both 1 with an unbounded queue, so tasks run strictly one
        // after another. allowCoreThreadTimeOut lets the single thread exit after one idle minute,
        // and the pool creates a new one on the next task.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(), ThreadFactories.named("DownloadMakeupHelper"));
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
        scheduler = Schedulers.from(executor);
        resultRelay = new DownloadResultRelay();
    }

    /**
     * Holds the subject behind observeResults and subscribes each started task's single result
     * into it.
     */
    private static final class DownloadResultRelay {
        private final Subject<DownloadEvents.Result> resultSubject;

        private DownloadResultRelay() {
            // toSerialized is needed because tasks finish on different threads, and a plain
            // PublishSubject must not receive onNext concurrently.
            resultSubject = PublishSubject.<DownloadEvents.Result>create().toSerialized();
        }

        /**
         * The error side uses an empty consumer, so only successful results reach the subject;
         * failed or cancelled units emit nothing.
         */
        private void subscribeResults(DownloadUnit status) {
            status.asSingle().subscribe(new Consumer<DownloadEvents.Result>() {
                public void onResult(DownloadEvents.Result result) throws Exception {
                    resultSubject.onNext(result);
                }

                @Override
                public void accept(DownloadEvents.Result result) throws Exception {
                    onResult(result);
                }
            }, Functions.emptyConsumer());
        }
    }

    /**
     * Callback a MakeupDownloadTask invokes right after parsing makeup_template.xml and before it
     * downloads the template's components.
     */
    @FunctionalInterface
    public interface ParseListener {
        /**
         * Default listener for both builders, so parseListener is non-null unless a caller sets
         * null explicitly.
         */
        public static final ParseListener noOpListener = template -> doNothing(template);

        static void doNothing(TemplateUtils.ParsedTemplate template) {
        }

        void onFinishedParsing(TemplateUtils.ParsedTemplate template);
    }

    /**
     * One download request over a guid list or a URL, with an optional filter template. sessions
     * records every unit this session started or joined, so cancelAll can reach them. actions
     * queues the database writes for units it started, which download() runs only after the
     * primary and filter downloads both succeed.
     */
    public static final class DownloadSession {
        /**
         * When enabled before download(), each newly built task is also registered in
         * DownloadUnitHolder under its key.
         */
        private boolean autoStart;
        /**
         * Set by cancelAll to whether any unit accepted cancellation. While true, downloadGuids
         * starts no further units.
         */
        private boolean anyRunning;
        /**
         * Copy-on-write collections, because Rx worker threads add entries while cancelAll or
         * download iterate them.
         */
        private final Collection<DownloadUnit> sessions = new CopyOnWriteArraySet<DownloadUnit>();
        private final List<Action> actions = new CopyOnWriteArrayList<Action>();

        private final List<String> guids;
        private final String url;
        private final float minVersion;
        private final boolean allowCache;
        private final boolean persist;
        private final String filterGuid;
        private final TaskPriority priority;
        private SourceType sourceType;
        private final Consumer<DownloadEvents.Progress> progressListener;
        private final ParseListener parseListener;

        /**
         * Copies every builder value once; later builder changes do not affect an existing
         * session.
         */
        private DownloadSession(DownloadSessionBuilder builder) {
            this.guids = builder.guids;
            this.url = builder.url;
            this.minVersion = builder.minVersion;
            this.allowCache = builder.allowCache;
            this.persist = builder.persist;
            this.filterGuid = builder.filterGuid;
            this.priority = builder.priority;
            this.sourceType = builder.sourceType;
            this.progressListener = builder.listener;
            this.parseListener = builder.parseListener;
        }

        public DownloadSession enableAutoStart() {
            autoStart = true;
            return this;
        }

        /**
         * Returns the primary item's guid after its download, the optional filter download, the
         * queued database writes and any category update, observed on the Android main thread.
         * Empty guids and a minVersion above CURRENT_VERSION fail before any network work. Because
         * the two downloads are zipped, a failure in either one fails the whole result.
         */
        public Single<String> download(final boolean replaceExisting) {
            if (CollectionUtils.isEmpty(guids)) {
                return Single.error(new IllegalArgumentException("guid is empty"));
            } else if (TemplateUtils.CURRENT_VERSION < minVersion) {
                return Single.error(new YMKNetworkAPI.TemplateVersionTooLowException());
            }
            Single<String> templateObs;
            // A non-empty URL wins over guids. forUrl sets both, and then the guid serves only as
            // the download key and folder name.
            if (!com.google.common.base.Strings.isNullOrEmpty(url)) {
                //url supplied
                templateObs = downloadUrl(replaceExisting);
            } else {
                //guid supplied
                templateObs = downloadGuids(replaceExisting);
            }
            // Only the primary guid is passed on; the filter side yields "" when there is no
            // filter, or the filter guid.
            return Single.zip(templateObs, downloadFilter(), new BiFunction<String, String, String>() {
                public String selectFirst(String primary, String filter) throws Exception {
                    return primary;
                }

                @Override
                public String apply(String s, String s2) throws Exception {
                    return selectFirst(s, s2);
                }
            }).map(new io.reactivex.functions.Function<String, String>() {
                public String parseFinish(String s) throws Exception {
                    // Tasks in this session are built with insertOnFinish false, so their database
                    // writes happen here, after every download succeeded. A failed download never
                    // reaches this step and saves nothing.
                    for (Action action : actions) {
                        action.execute();
                    }
                    // User-made looks get an extra cleanup pass through TemplateBuilder after
                    // their records are written.
                    if (PanelDataCenter.getLookType(s) == PanelDataCenter.LookType.USERMADE) {
                        TemplateBuilder.cleanUserMadeLook(s);
                    }
                    return s;
                }

                @Override
                public String apply(String s) throws Exception {
                    return parseFinish(s);
                }
            }).flatMap(new io.reactivex.functions.Function<String, SingleSource<? extends String>>() {
                public Single<String> downloadPersist(String s) throws Exception {
                    // The look category is updated only when the caller asked to both replace
                    // existing data and persist. andThen emits the guid once that Completable
                    // finishes, and its error fails the result.
                    if (replaceExisting && persist) {
                        return PanelDataCenter.updateLookCategoryAsync(s)
                                .andThen(Single.just(s));
                    }
                    return Single.just(s);
                }

                @Override
                public SingleSource<? extends String> apply(String s) throws Exception {
                    return downloadPersist(s);
                }
            }).observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * With no filter, yields "" immediately. Otherwise it fetches the filter's template info
         * and downloads the first entry. An empty template list makes get(0) throw, which fails
         * the zipped download.
         */
        private Single<String> downloadFilter() {
            if (TextUtils.isEmpty(filterGuid)) {
                return Single.just("");
            }
            return fetchFilterTemplates().flatMap(new io.reactivex.functions.Function<List<TemplateInfo>, SingleSource<? extends String>>() {
                public SingleSource<String> downloadFilterItem(List<TemplateInfo> templates) throws Exception {
                    return downloadTemplateItem(templates.get(0));
                }

                @Override
                public SingleSource<? extends String> apply(List<TemplateInfo> templateInfos) throws Exception {
                    return downloadFilterItem(templateInfos);
                }
            });
        }

        /**
         * Joins an existing unit found under the template's guid key, or starts a new
         * auto-registered FileDownload into the template folder. Only a newly started download
         * queues a DownloadActionStub2, so a joined unit's file record is left to whoever started
         * it. The emitted value is the template guid, whatever the result holds.
         */
        private Single<String> downloadTemplateItem(final TemplateInfo template) {
            DownloadUnit downloadSession = FileDownload.find(DownloadKey.GuidKey.of(template.getGuid()));
            if (downloadSession == null) {
                File templateFolder = new File(DownloadFolderHelper.getTemplateFolder(template));
                // mkdirs' return value is not checked; if the folder cannot be made, the download
                // itself is expected to fail.
                templateFolder.mkdirs();
                try {
                    downloadSession = new FileDownload.Builder()
                            .setUri(template.getDownloadUri())
                            .setFileSize((int) template.getFileSize())
                            .setFolder(templateFolder)
                            .setFile(DownloadFolderHelper.getTargetFile(template.getDownloadUri()))
                            .setPriority(priority)
                            .setKey(DownloadKey.GuidKey.of(template.getGuid()))
                            .setCallback(DownloadListeners.NO_OP_LISTENER)
                            .setAutoRegister()
                            .start(TaskManagerProvider.get());
                    String root = templateFolder.getAbsolutePath();
                    File bgm = new File(root + "/" + template.getGuid());
                    // The file recorded later is the template folder plus the guid, e.g. folder
                    // ".../T" and guid "G" give ".../T/G".
                    actions.add(new DownloadActionStub2(template, bgm));
                } catch (Throwable th) {
                    // A failure building or starting the download is turned into an error Single
                    // instead of escaping to download()'s caller.
                    return Single.error(th);
                }
            }
            sessions.add(downloadSession);
            return downloadSession.asSingle().map(new io.reactivex.functions.Function<DownloadEvents.Result, String>() {
                public String selectGuid(DownloadEvents.Result result) throws Exception {
                    return template.getGuid();
                }

                @Override
                public String apply(DownloadEvents.Result result) throws Exception {
                    return selectGuid(result);
                }
            });
        }

        /**
         * Repeats the empty-filter check; downloadFilter only calls this after the filter guid is
         * known to be non-empty.
         */
        private Single<List<TemplateInfo>> fetchFilterTemplates() {
            if (TextUtils.isEmpty(filterGuid)) {
                return Single.just(Collections.<TemplateInfo>emptyList());
            }
            return new TemplateInfoFetcher(Collections.singletonList(filterGuid)).setPriority(priority).fetch();
        }

        /**
         * URL path: the first guid is the key and names the folder. A found unit is reused as-is,
         * and a new one is built with insertOnFinish false so its save is queued in actions. The
         * cast holds because start() returns the task from createTask, which is a
         * MakeupDownloadTask or its GroupDownloadTask subclass.
         */
        private Single<String> downloadUrl(final boolean replaceExisting) {
            DownloadUnit downloadSession = FileDownload.find(DownloadKey.GuidKey.of(guids.get(0)));
            if (downloadSession == null) {
                MakeupDownloadBuilder builder = new MakeupDownloadBuilder()
                        .setUri(URI.create(url))
                        .setDestination(new File(DownloadFolderHelper.getDownloadFolder() + "/" + guids.get(0)))
                        .setPriority(priority)
                        .setDownloadKey(DownloadKey.GuidKey.of(guids.get(0)))
                        .setAllowCache(allowCache)
                        .setReplaceExisting(replaceExisting)
                        .setInsertOnFinish(false)
                        .setFilterGuid(filterGuid)
                        .setSourceType(sourceType)
                        .setParseListener(parseListener);
                if (autoStart) {
                    builder.setAutoRegister();
                }
                downloadSession = builder.start();
                actions.add(new DownloadActionStub((MakeupDownloadTask) downloadSession));
            }
            sessions.add(downloadSession);
            // observe feeds progress events to the session's listener. The result key is read back
            // as a GuidKey, which matches how this method keys and looks up the unit.
            return downloadSession
                    .observe(progressListener)
                    .observeOn(Schedulers.computation())
                    .map(new io.reactivex.functions.Function<DownloadEvents.Result, String>() {
                        public String selectUrl(DownloadEvents.Result result) throws Exception {
                            return ((DownloadKey.GuidKey) result.getKey()).getGuid();
                        }

                        @Override
                        public String apply(DownloadEvents.Result result) throws Exception {
                            return selectUrl(result);
                        }
                    });
        }

        /**
         * Guid path: fetch metadata (the cache allowed per allowCache), reject an empty list or
         * any status 2, then start or join one unit per item. The first non-empty guid among their
         * results is returned. Unlike getMakeupDownloadUri, status 1 is not rejected here.
         */
        private Single<String> downloadGuids(final boolean replaceExisting) {
            return new MetadataFetcher(guids, allowCache)
                    .setPriority(priority)
                    .fetch()
                    .observeOn(Schedulers.computation())
                    .map(new io.reactivex.functions.Function<List<MakeupItemMetadata>, List<MakeupItemMetadata>>() {
                        public List<MakeupItemMetadata> checkGuids(List<MakeupItemMetadata> metadataList) throws Exception {
                            if (metadataList.size() > 0) {
                                for (MakeupItemMetadata item : metadataList) {
                                    switch (item.getStatus()) {
                                        case 2:
                                            throw new YMKNetworkAPI.TemplateVersionTooLowException();
                                    }
                                }
                                return metadataList;
                            } else {
                                throw new YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero");
                            }
                        }

                        @Override
                        public List<MakeupItemMetadata> apply(List<MakeupItemMetadata> list) throws Exception {
                            return checkGuids(list);
                        }
                    })
                    .map(new io.reactivex.functions.Function<List<MakeupItemMetadata>, List<Single<String>>>() {
                        public List<Single<String>> downloadPersistList(List<MakeupItemMetadata> responses) throws Exception {
                            List<Single<String>> results = new ArrayList<Single<String>>();
                            for (MakeupItemMetadata item : responses) {
                                DownloadUnit downloadSession;
                                // Locks on the session so cancelAll cannot run between the
                                // anyRunning check and adding the unit to sessions; a unit started
                                // here is therefore always cancellable by a later cancelAll.
                                synchronized (DownloadSession.this) {
                                    if (anyRunning) {
                                        // Stops early after a successful cancelAll. Units already
                                        // started for earlier items are still collected and
                                        // awaited.
                                        return results;
                                    }
                                    // Units are keyed by getItemGuid here, so a second session for
                                    // the same item joins the running unit instead of downloading
                                    // again.
                                    downloadSession = FileDownload.find(DownloadKey.GuidKey.of(item.getItemGuid()));
                                    if (downloadSession == null) {
                                        MakeupDownloadBuilder builder = MakeupDownloadBuilder.fromMetadata(item)
                                                .setPriority(priority)
                                                .setDownloadKey(DownloadKey.GuidKey.of(item.getItemGuid()))
                                                .setReplaceExisting(replaceExisting)
                                                .setAllowCache(allowCache)
                                                .setInsertOnFinish(false)
                                                .setSourceType(sourceType);
                                        if (autoStart) {
                                            builder.setAutoRegister();
                                        }
                                        downloadSession = builder.start();
                                        actions.add(new DownloadActionStub((MakeupDownloadTask) downloadSession));
                                    }
                                    sessions.add(downloadSession);
                                }
                                results.add(downloadSession.asSingle()
                                        .observeOn(Schedulers.computation())
                                        .map(new io.reactivex.functions.Function<DownloadEvents.Result, String>() {
                                            public String selectMetadataGuid(DownloadEvents.Result result) throws Exception {
                                                return ((DownloadKey.GuidKey) result.getKey()).getGuid();
                                            }

                                            @Override
                                            public String apply(DownloadEvents.Result result) throws Exception {
                                                return selectMetadataGuid(result);
                                            }
                                        }));
                            }
                            return results;
                        }

                        @Override
                        public List<Single<String>> apply(List<MakeupItemMetadata> list) throws Exception {
                            return downloadPersistList(list);
                        }
                    })
                    .flatMap(new io.reactivex.functions.Function<List<Single<String>>, SingleSource<? extends String>>() {
                        // Waits for every per-item Single through RxHelper.collect, then picks the
                        // first non-empty guid in item order. Example: ["", "G2"] gives "G2"; a
                        // list of only empty strings fails with DownloadFailedException.
                        public SingleSource<String> firstNonEmpty(List<Single<String>> guids) throws Exception {
                            return RxHelper.collect(guids).map(new io.reactivex.functions.Function<List<String>, String>() {
                                public String firstNonEmptyString(List<String> guids)
                                        throws Exception {
                                    for (String guid : guids) {
                                        if (!TextUtils.isEmpty(guid)) {
                                            return guid;
                                        }
                                    }
                                    throw new YMKNetworkAPI.DownloadFailedException();
                                }

                                @Override
                                public String apply(List<String> list) throws Exception {
                                    return firstNonEmptyString(list);
                                }
                            });
                        }

                        @Override
                        public SingleSource<? extends String> apply(List<Single<String>> list) throws Exception {
                            return firstNonEmpty(list);
                        }
                    });
        }

        /**
         * Calls cancel on every unit; the |= operator does not short-circuit, so one success does
         * not skip the rest. The result is also stored in anyRunning, which stops downloadGuids
         * from starting more units. A MakeupDownloadTask refuses cancellation once unzipping
         * began, so this can return false while work continues.
         */
        public boolean cancelAll() {
            boolean anyCancelled = false;
            synchronized (this) {
                for (DownloadUnit session : sessions) {
                    anyCancelled |= session.cancel();
                }
                anyRunning = anyCancelled;
            }
            return anyCancelled;
        }
    }

    public static final class DownloadSessionBuilder {
        private List<String> guids;
        private String url;
        /**
         * Defaults to the current template version, so download's version gate passes unless a
         * caller raises it.
         */
        private float minVersion = TemplateUtils.CURRENT_VERSION;
        private boolean allowCache;
        private boolean persist;
        private String filterGuid;
        private TaskPriority priority = TaskPriority.NORMAL;
        private SourceType sourceType = SourceType.DOWNLOAD;
        private Consumer<DownloadEvents.Progress> listener;
        private ParseListener parseListener = ParseListener.noOpListener;

        public static DownloadSessionBuilder forGuids(List<String> guids) {
            return new DownloadSessionBuilder().setGuids(guids);
        }

        /**
         * A URL session still needs one guid: it becomes the download key, the folder name and the
         * value reported on success.
         */
        public static DownloadSessionBuilder forUrl(String url, String cacheGuid) {
            return new DownloadSessionBuilder().setUrl(url)
                    .setGuids(Arrays.asList(cacheGuid));
        }

        public DownloadSessionBuilder setGuids(List<String> guids) {
            this.guids = Checks.notNull(guids);
            return this;
        }

        public DownloadSessionBuilder setUrl(String url) {
            this.url = Checks.notNull(url);
            return this;
        }

        public DownloadSessionBuilder setMinVersion(float minVersion) {
            this.minVersion = minVersion;
            return this;
        }

        public DownloadSessionBuilder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        public DownloadSessionBuilder setFilterGuid(String filterGuid) {
            this.filterGuid = filterGuid;
            return this;
        }

        public DownloadSessionBuilder setPriority(TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadSessionBuilder setSourceType(SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public DownloadSessionBuilder setListener(Consumer<DownloadEvents.Progress> listener) {
            this.listener = listener;
            return this;
        }

        public DownloadSessionBuilder setParseListener(ParseListener listener) {
            this.parseListener = listener;
            return this;
        }

        public DownloadSession build() {
            return new DownloadSession(this);
        }
    }

    /**
     * Deferred database write, queued while downloads run and executed once the owning session or
     * group finishes.
     */
    interface Action {
        void execute();
    }

    /**
     * Writes a finished task's parsed template through saveToDatabase. It must run only after that
     * task's download and parse succeeded, because it reads the task's parsedResult.
     */
    static final class DownloadActionStub implements Action {
        private final MakeupDownloadTask task;

        @Override
        public void execute() {
            this.task.saveToDatabase();
        }

        DownloadActionStub(MakeupDownloadTask downloadTask) {
            this.task = downloadTask;
        }
    }

    /**
     * Records a downloaded template file in the template file table; the file path is computed
     * when the download is started.
     */
    private static final class DownloadActionStub2 implements Action {
        private final TemplateInfo template;
        private final File file;

        @Override
        public void execute() {
            TemplateFileInfoDao.saveFromFile(DatabaseAccessor.getWritableDatabase3(), this.file, this.template);
        }

        private DownloadActionStub2(TemplateInfo template, File bgm) {
            this.template = template;
            this.file = bgm;
        }
    }

    /**
     * Download unit for an item with components or a filter. It fetches metadata for the item and
     * every component and the filter's template info, starts one child download per entry, and
     * weights progress by each part's size. It completes with the first child's target file. Child
     * database writes are collected into actions and run by saveToDatabase.
     */
    static final class GroupDownloadTask extends MakeupDownloadTask {
        /**
         * Written by the progress listener on download threads and read by getProgress, hence
         * volatile.
         */
        private volatile double progress;
        /**
         * Guids to fetch metadata for: the main item first, then each component, as filled by the
         * constructor.
         */
        private final List<String> urls;
        private final List<ComponentProgress> components;
        /**
         * False until the filter template's size is known, because progress events are not folded
         * in before every component weight exists. It starts true when there is no filter.
         */
        private final AtomicBoolean parsed;
        private final List<Action> actions;
        /**
         * Filled by each child's parse listener, so it grows while children finish parsing.
         */
        private final List<TemplateUtils.ParsedTemplate> templates;
        /**
         * Component guids handed to every child as extra file names for template parsing.
         */
        private final List<String> fileNames;
        private final Consumer<DownloadEvents.Progress> progressListener;
        private final String filterGuid;
        private final boolean allowCache;
        private final boolean unzipOnFinish;

        @Override
        public double getProgress() {
            return this.progress;
        }

        public List<TemplateUtils.ParsedTemplate> getTemplates() {
            return this.templates;
        }

        /**
         * Replaces the base start: nothing runs until both metadata fetches finish. Children start
         * on the given manager, and this unit's future is completed from the subscribe callbacks
         * at the end.
         */
        @Override
        public void start(final NetworkTaskManager groupTaskManager) {
            hasFunFilter()
                    .flatMap(new io.reactivex.functions.Function<List<Object>, Single<DownloadEvents.Result>>() {
                        // When the builder kept insertOnFinish, the group writes all child records
                        // as soon as every child has finished. Element 0 comes from the first
                        // response that produced a download, normally the main item's metadata.
                        public DownloadEvents.Result onAllFinished(Object[] results) throws Exception {
                            if (unzipOnFinish) {
                                saveToDatabase();
                            }
                            return (DownloadEvents.Result) results[0];
                        }

                        public Single<DownloadEvents.Result> finishGroup(List<Object> responses) {
                            // Child actions are added before the children finish; they only run
                            // later, through saveToDatabase.
                            Pair<List<Action>, List<Single<DownloadEvents.Result>>> pair = merge(responses);
                            actions.addAll(pair.first);
                            return Single.zip(pair.second, new io.reactivex.functions.Function<Object[], DownloadEvents.Result>() {
                                @Override
                                public DownloadEvents.Result apply(Object[] objects) throws Exception {
                                    return onAllFinished(objects);
                                }
                            });
                        }

                        @Override
                        public Single<DownloadEvents.Result> apply(List<Object> list) throws Exception {
                            return finishGroup(list);
                        }

                        // Turns fetched responses into started downloads, keeping response order.
                        // A response of another type, or a template whose download failed to start
                        // (null pair), is skipped, so the group can complete without it.
                        private Pair<List<Action>, List<Single<DownloadEvents.Result>>> merge(List<Object> responses) {
                            List<Single<DownloadEvents.Result>> observables = new ArrayList<Single<DownloadEvents.Result>>();
                            List<Action> actions = new ArrayList<Action>();
                            for (Object item : responses) {
                                Pair<Action, Single<DownloadEvents.Result>> pair = null;
                                if (item instanceof MakeupItemMetadata) {
                                    pair = createMakeupDownload((MakeupItemMetadata) item);
                                } else if (item instanceof TemplateInfo) {
                                    pair = createTemplateDownload((TemplateInfo) item);
                                }
                                if (pair != null) {
                                    actions.add(pair.first);
                                    observables.add(pair.second);
                                }
                            }
                            return new Pair<List<Action>, List<Single<DownloadEvents.Result>>>(actions, observables);
                        }

                        // Each child is a plain MakeupDownloadTask with insertOnFinish false and a
                        // no-op completion callback. It is keyed by getGuid so its progress events
                        // match the ComponentProgress entries. It is started directly, not through
                        // MakeupDownloadBuilder.start, so it is neither registered nor fed to the
                        // shared result relay.
                        private Pair<Action, Single<DownloadEvents.Result>> createMakeupDownload(MakeupItemMetadata item) {
                            MakeupDownloadTask downloadTask = new MakeupDownloadTask(MakeupDownloadBuilder
                                    .fromMetadata(item)
                                    .setMetadata(item.toDownloadMetadata())
                                    .setPriority(priority)
                                    .setDownloadKey(DownloadKey.GuidKey.of(item.getGuid()))
                                    .setDestinationCallback(DownloadListeners.NO_OP_LISTENER)
                                    .setParseListener(templates::add)
                                    .setSubFolders(fileNames)
                                    .setSourceType(sourceType)
                                    .setInsertOnFinish(false));
                            downloadTask.start(groupTaskManager);
                            cancelWithGroup(downloadTask);
                            return new Pair<Action, Single<DownloadEvents.Result>>(new DownloadActionStub(downloadTask),
                                    downloadTask.observe(progressListener, Schedulers.io()));
                        }

                        // Unlike DownloadSession.downloadTemplateItem, this file download is not
                        // auto-registered. Any exception while building or starting it is
                        // swallowed and returns null, which merge skips.
                        private Pair<Action, Single<DownloadEvents.Result>> createTemplateDownload(final TemplateInfo item) {
                            File templateFolder = new File(DownloadFolderHelper.getTemplateFolder(item));
                            templateFolder.mkdirs();
                            try {
                                DownloadUnit downloadSession = new FileDownload.Builder()
                                        .setUri(item.getDownloadUri())
                                        .setFileSize((int) item.getFileSize())
                                        .setFolder(templateFolder)
                                        .setFile(DownloadFolderHelper.getTargetFile(item.getDownloadUri()))
                                        .setPriority(priority)
                                        .setKey(DownloadKey.GuidKey.of(item.getGuid()))
                                        .setCallback(DownloadListeners.NO_OP_LISTENER)
                                        .start(groupTaskManager);

                                cancelWithGroup(downloadSession);
                                Single<DownloadEvents.Result> observable = downloadSession
                                        .observe(progressListener, Schedulers.io());
                                String root = templateFolder.getAbsolutePath();
                                final File bgm = new File(root + "/" + item.getGuid());

                                return new Pair<Action, Single<DownloadEvents.Result>>(new DownloadActionStub2(item, bgm), observable);
                            } catch (Throwable th) {
                                return null;
                            }
                        }

                        // Ties a child's life to the group: when the group future fails because it
                        // was cancelled, the child is cancelled too. Other group failures leave
                        // children running.
                        private void cancelWithGroup(final DownloadUnit downloadSession) {
                            FutureUtils.addCallback(GroupDownloadTask.this.getFuture(), new FutureCallbackAdapter<File>() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    if (GroupDownloadTask.this.getFuture().isCancelled()) {
                                        downloadSession.cancel();
                                    }
                                }
                            }, CallingThread.ANY);
                        }
                    })
                    .subscribe(new SingleObserver<DownloadEvents.Result>() {
                        public void onResult(DownloadEvents.Result result) {
                            // The group reports the target file of the first child result, not a
                            // folder of its own.
                            GroupDownloadTask.this.getFuture().set(result.getTargetFile());
                        }

                        @Override
                        public void onSuccess(DownloadEvents.Result result) {
                            onResult(result);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            GroupDownloadTask.this.getFuture().setException(throwable);
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }
                    });
        }

        /**
         * Fetches metadata for the main item and all components in one request. urls always holds
         * at least the main guid once the constructor has run.
         */
        private SingleSource<List<MakeupItemMetadata>> fetchMetadata() {
            if (CollectionUtils.isEmpty(urls)) {
                return Single.just(Collections.<MakeupItemMetadata>emptyList());
            }
            return new MetadataFetcher(urls, allowCache)
                    .setPriority(priority)
                    .fetch();
        }

        private SingleSource<List<TemplateInfo>> fetchFilterTemplates() {
            if (TextUtils.isEmpty(filterGuid)) {
                return Single.just(Collections.<TemplateInfo>emptyList());
            }
            return new TemplateInfoFetcher(Collections.singletonList(filterGuid))
                    .setPriority(priority)
                    .fetch();
        }

        /**
         * Runs the metadata and filter fetches in parallel and concatenates them, metadata first.
         * On success it adds a progress weight for each returned template and marks parsing done.
         * If a filter guid is set but no template came back, it throws TemplateNotFoundException
         * and the group fails.
         */
        private Single<List<Object>> hasFunFilter() {
            return Single.zip(fetchMetadata(), fetchFilterTemplates(),
                    new BiFunction<List<MakeupItemMetadata>, List<TemplateInfo>, List<Object>>() {
                        public List<Object> combine(List<MakeupItemMetadata> metadata, List<TemplateInfo> templates) throws Exception {
                            return ImmutableList.builder().addAll(metadata).addAll(templates).build();
                        }

                        @Override
                        public List<Object> apply(List<MakeupItemMetadata> list, List<TemplateInfo> list2) throws Exception {
                            return combine(list, list2);
                        }
                    })
                    .doOnSuccess(new Consumer<List<Object>>() {
                        public void parseTemplateXml(List<Object> responses) throws Exception {
                            if (!TextUtils.isEmpty(filterGuid)) {
                                boolean foundFilter = false;
                                for (Object metadata : responses) {
                                    if (metadata instanceof TemplateInfo) {
                                        TemplateInfo template = (TemplateInfo) metadata;
                                        // Each template gets a progress entry keyed by the filter
                                        // guid and weighted by the template's file size.
                                        components.add(new ComponentProgress(filterGuid, template.getFileSize()));
                                        foundFilter = true;
                                    }
                                }
                                if (!foundFilter) {
                                    throw new YMKNetworkAPI.TemplateNotFoundException("fun filter not found!");
                                }
                            }
                            parsed.set(true);
                        }

                        @Override
                        public void accept(List<Object> list) throws Exception {
                            parseTemplateXml(list);
                        }
                    });
        }

        /**
         * Runs the children's queued writes instead of the base save, so the group's own template
         * is never inserted through saveTemplateToDb.
         */
        @Override
        void saveToDatabase() {
            for (Action action : actions) {
                action.execute();
            }
        }

        /**
         * createTask only builds a group when builder.metadata is non-null and has components or a
         * filter. Example: main item M of size 100 with component C1 of size 300 gives urls [M,
         * C1], components [(M,100), (C1,300)] and fileNames [C1].
         */
        private GroupDownloadTask(MakeupDownloadBuilder builder) {
            super(builder);
            this.urls = new ArrayList<String>();
            this.components = new CopyOnWriteArrayList<ComponentProgress>();
            this.parsed = new AtomicBoolean(false);
            this.actions = new CopyOnWriteArrayList<Action>();
            this.templates = new CopyOnWriteArrayList<TemplateUtils.ParsedTemplate>();
            this.fileNames = new ArrayList<String>();
            // Recomputes the size-weighted average on each event. Example: M at 0.5 and C1 at 0.1
            // give (0.5*100 + 0.1*300) / 400 = 0.2. If every size is zero, 0.0/0 yields NaN.
            // Before parsing completes, the last stored value, initially 0, is reported.
            this.progressListener = new Consumer<DownloadEvents.Progress>() {
                public void downloadComponents(DownloadEvents.Progress progress) throws Exception {
                    if (parsed.get()) {
                        double totalProgress = 0d;
                        int totalSize = 0;
                        for (int i = 0; i < components.size(); i++) {
                            //DownloadKey/progress pairs
                            if (DownloadKey.GuidKey.of(components.get(i).getGuid()).equals(progress.getKey())) {
                                components.get(i).setProgress(progress.getProgress());
                            }
                            totalProgress += components.get(i).getProgress() * components.get(i).getSize();
                            totalSize += components.get(i).getSize();
                        }
                        GroupDownloadTask.this.progress = totalProgress / totalSize;
                    }
                    reportProgress(GroupDownloadTask.this.progress);
                }

                @Override
                public void accept(DownloadEvents.Progress progress) throws Exception {
                    downloadComponents(progress);
                }
            };
            this.urls.add(builder.metadata.getGuid());
            this.components.add(new ComponentProgress(builder.metadata.getGuid(), builder.metadata.getFileSize()));
            for (MakeupItemMetadata.Component componentMetadata : builder.metadata.getComponents()) {
                this.urls.add(componentMetadata.getGuid());
                this.components.add(new ComponentProgress(componentMetadata.getGuid(), componentMetadata.getFileSize()));
                this.fileNames.add(componentMetadata.getGuid());
            }
            this.filterGuid = builder.metadata.getFilterGuid();
            if (TextUtils.isEmpty(this.filterGuid)) {
                this.parsed.set(true);
            }
            this.allowCache = builder.allowCache;
            // Taken from the builder's insertOnFinish; when true the group saves its children as
            // soon as all of them finish.
            this.unzipOnFinish = builder.insertOnFinish;
        }
    }

    /**
     * Size and latest fraction for one part of a group download. The fields are not synchronized;
     * they are updated from progress callbacks.
     */
    private static class ComponentProgress {
        private final String guid;
        private final long size;
        private double progress;

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public double getProgress() {
            return this.progress;
        }

        public String getGuid() {
            return this.guid;
        }

        public long getSize() {
            return this.size;
        }

        ComponentProgress(String guid, long size) {
            this.guid = guid;
            this.size = size;
            this.progress = 0;
        }
    }

    /**
     * Serialized into data_backup.json beside a downloaded item, holding the source type's enum
     * name; the no-argument form uses DOWNLOAD.
     */
    @JsonSerializable
    public static class DataBackup {
        public String sourceType;

        DataBackup() {
            this.sourceType = SourceType.DOWNLOAD.name();
        }

        DataBackup(SourceType sourceType) {
            this.sourceType = sourceType.name();
        }
    }

    /**
     * Collects the settings for one makeup download and starts it. Either uri or a non-empty
     * metadata must be given, or the task constructor throws. The constructor sets the defaults:
     * empty key and metadata, normal priority, no-op callbacks, source DOWNLOAD and insertOnFinish
     * true.
     */
    public static final class MakeupDownloadBuilder {
        private long categoryId;
        private URI uri;
        private Downloader.Key key;
        private MakeupItemMetadata metadata;
        private File destination;
        private TaskPriority priority;
        private CompletionCallback listener;
        private boolean autoRegister;
        private String templateGuid;
        private boolean allowCache;
        private boolean replaceExisting;
        /**
         * Passed to the downloader's setFileSize; fromMetadata fills it with the item's file size
         * cast to int.
         */
        private int retryCount;
        /**
         * When true, a finished task writes its own database records; sessions and groups set it
         * false and run the writes themselves.
         */
        private boolean insertOnFinish;
        private String filterGuid;
        private ParseListener parseListener;
        private List<String> subFolders;
        private SourceType sourceType;

        public MakeupDownloadBuilder() {
            this.key = DownloadKey.EMPTY;
            this.metadata = MakeupItemMetadata.EMPTY;
            this.priority = TaskPriority.NORMAL;
            this.listener = DownloadListeners.NO_OP_LISTENER;
            this.insertOnFinish = true;
            this.parseListener = ParseListener.noOpListener;
            this.sourceType = SourceType.DOWNLOAD;
        }

        /**
         * Derives the destination folder from the metadata and passes its file size on. The URI
         * itself comes from the metadata at task construction unless setUri overrides it.
         */
        public static MakeupDownloadBuilder fromMetadata(MakeupItemMetadata metadata) {
            return new MakeupDownloadBuilder()
                    .setMetadata(metadata)
                    .setRetryCount((int) metadata.getFileSize())
                    .setDestination(new File(DownloadFolderHelper.getMakeupFolder(metadata)));
        }

        public MakeupDownloadBuilder setMetadata(MakeupItemMetadata metadata) {
            this.metadata = Checks.notNull(metadata, "metadata can't be null");
            return this;
        }

        public MakeupDownloadBuilder setUri(URI uri) {
            this.uri = Checks.notNull(uri);
            return this;
        }

        public MakeupDownloadBuilder setCategoryId(long id) {
            this.categoryId = id;
            return this;
        }

        public MakeupDownloadBuilder setPriority(TaskPriority priority) {
            this.priority = Checks.notNull(priority, "priority can't be null");
            return this;
        }

        public MakeupDownloadBuilder setDownloadKey(Downloader.Key key) {
            this.key = Checks.notNull(key, "key can't be null");
            return this;
        }

        public MakeupDownloadBuilder setAutoRegister() {
            this.autoRegister = true;
            return this;
        }

        public MakeupDownloadBuilder setDestinationCallback(CompletionCallback listener) {
            this.listener = listener;
            return this;
        }

        public MakeupDownloadBuilder setDestination(File destination) {
            this.destination = Checks.notNull(destination);
            return this;
        }

        public MakeupDownloadBuilder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public MakeupDownloadBuilder setAllowCache(boolean allowCache) {
            this.allowCache = allowCache;
            return this;
        }

        public MakeupDownloadBuilder setReplaceExisting(boolean replaceExisting) {
            this.replaceExisting = replaceExisting;
            return this;
        }

        public MakeupDownloadBuilder setTemplateGuid(String templateGuid) {
            this.templateGuid = templateGuid;
            return this;
        }

        public MakeupDownloadBuilder setInsertOnFinish(boolean insertOnFinish) {
            this.insertOnFinish = insertOnFinish;
            return this;
        }

        public MakeupDownloadBuilder setFilterGuid(String filterGuid) {
            this.filterGuid = filterGuid;
            return this;
        }

        public MakeupDownloadBuilder setParseListener(ParseListener parseListener) {
            this.parseListener = parseListener;
            return this;
        }

        public MakeupDownloadBuilder setSubFolders(List<String> subFolders) {
            this.subFolders = subFolders;
            return this;
        }

        public MakeupDownloadBuilder setSourceType(SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        /**
         * A plain file download of the item's zip (the uri, else the metadata's) into the
         * destination, under the key and priority set here; nothing is unpacked or saved.
         */
        public com.pf.common.network.DownloadRequest.Builder toTaskBuilder() {
            return new com.pf.common.network.DownloadRequest.Builder()
                    .setUri(uri != null ? uri : metadata.getDownloadUri())
                    .setTarget(destination)
                    .setKey(key)
                    .setPriority(priority);
        }

        /**
         * Builds the task (plain or group), starts it on the shared task manager, optionally
         * registers it under its key, and subscribes the shared relay to its result. Registration
         * happens after start, so the unit is running before it is registered.
         */
        public DownloadUnit start() {
            MakeupDownloadTask downloadTask = MakeupDownloadHelper.createTask(this);
            downloadTask.start(TaskManagerProvider.get());
            if (autoRegister) {
                DownloadUnitHolder.INSTANCE.register(this.key, downloadTask);
            }
            resultRelay.subscribeResults(downloadTask);
            return downloadTask;
        }
    }

    /**
     * Downloads one item zip, unzips it beside the item folder and moves it in, then parses
     * makeup_template.xml. It then downloads any listed components, accessories and thumbnail, and
     * records the result. The base unit's future is the public completion signal. Its database
     * write either runs at the end or is left to a caller through saveToDatabase.
     */
    static class MakeupDownloadTask extends BaseDownloadUnit {
        /**
         * One shared thread for template parsing, so parses from all tasks run one at a time.
         */
        private static final Executor parseExecutor = Executors.newSingleThreadExecutor(ThreadFactories.named("DownloadMakeupHandle"));
        private final MakeupItemMetadata metadata;
        private final long categoryId;
        final TaskPriority priority;
        private final Downloader.Key key;
        private final CompletionCallback destinationCallback;
        private final URI uri;
        private final boolean replaceExisting;
        private final int retryCount;
        private final boolean insertOnFinish;
        private final String filterGuid;
        private final String templateGuid;
        private final ParseListener parseListener;
        private final List<String> extraFileNames;
        protected final SourceType sourceType;
        /**
         * Set at the end of downloadAndParse and read by saveToDatabase, which may run on another
         * thread via a session action.
         */
        private volatile ParsedResult parsedResult;
        private volatile Downloader downloader;
        private TemplateUtils.ParsedTemplate template;
        /**
         * Guarded by lock. It becomes true once the zip is downloaded and unzipping is about to
         * begin, and from then on cancel refuses.
         */
        private boolean downloadStarted;
        private final Object lock = new Object();

        @Override
        public double getProgress() {
            // Reports 0 until downloadZip has created the downloader, and only the zip's progress
            // afterwards, not the component downloads.
            return this.downloader != null ? this.downloader.getProgress() : 0;
        }

        /**
         * Cancels only while the zip is still downloading; the shared lock makes this check and
         * the start of unzipping mutually exclusive.
         */
        @Override
        public boolean cancel() {
            boolean canceled = false;
            synchronized (this.lock) {
                if (!this.downloadStarted) {
                    canceled = super.cancel();
                }
            }
            return canceled;
        }

        /**
         * Null until parsing has finished.
         */
        public TemplateUtils.ParsedTemplate getTemplate() {
            return this.template;
        }

        /**
         * Binds the base future to the download chain. On any failure the zip and the item folder
         * are deleted, and the same throwable is rethrown unchecked so the future still fails with
         * it.
         */
        public void start(NetworkTaskManager groupTaskManager) {
            this.getFuture().setFuture(FutureChain.from(this.downloadAndParse())
                    .catching(Throwable.class, new Function<Throwable, File>() {
                        public File handleFailure(Throwable throwable) {
                            File downloadFile = getDownloadFile(uri);
                            if (downloadFile != null) {
                                FileUtil.delete(downloadFile);
                            }
                            if (getFolder() != null) {
                                FileUtil.delete(getFolder());
                            }
                            throw ExceptionUtils.toUnchecked(throwable);
                        }

                        @Override
                        public File apply(Throwable throwable) {
                            return handleFailure(throwable);
                        }
                    }));
        }

        /**
         * Three stages in order: fetch and unpack the zip, parse the template on parseExecutor,
         * then fetch the template's components. The last step stores the result and saves it when
         * insertOnFinish is set. The future's value is the item folder.
         */
        private ListenableFuture<File> downloadAndParse() {
            final MakeupDownloadTask self = this;
            return FutureChain.from(downloadZip(this.uri))
                    .transformAsync(new AsyncFunction<File, TemplateUtils.ParsedTemplate>() {
                        public ListenableFuture<TemplateUtils.ParsedTemplate> parseMakeup(File zipFile) throws Exception {
                            if (VideoConsultationUtility.isEnabled()) {
                                Log.log("YMK183912-0009", "parsingMakeup");
                            }
                            return parseTemplate();
                        }

                        @Override
                        public ListenableFuture<TemplateUtils.ParsedTemplate> apply(File file) throws Exception {
                            return parseMakeup(file);
                        }
                    }, parseExecutor)
                    .transformAsync(new AsyncFunction<TemplateUtils.ParsedTemplate, ParsedResult>() {
                        public ListenableFuture<ParsedResult> downloadInnerFiles(TemplateUtils.ParsedTemplate makeupTemplate) throws Exception {
                            // Stored before the listener is called, so getTemplate is already set
                            // when the listener runs.
                            template = makeupTemplate;
                            parseListener.onFinishedParsing(template);
                            if (VideoConsultationUtility.isEnabled()) {
                                Log.log("YMK183912-0009", "checkAndDownloadInnerFile");
                            }
                            return downloadComponents(Checks.notNull(makeupTemplate));
                        }

                        @Override
                        public ListenableFuture<ParsedResult> apply(TemplateUtils.ParsedTemplate template) throws Exception {
                            return downloadInnerFiles(template);
                        }
                    })
                    .transform(new Function<ParsedResult, File>() {
                        public File resolveUri(ParsedResult result) {
                            if (VideoConsultationUtility.isEnabled()) {
                                Log.log("YMK183912-0009", "insertToDb");
                            }
                            // Must be assigned before saveToDatabase, which reads it.
                            self.parsedResult = result;
                            if (self.insertOnFinish) {
                                saveToDatabase();
                            }
                            return Checks.notNull(result).file;
                        }

                        @Override
                        public File apply(ParsedResult parsedResult) {
                            return resolveUri(parsedResult);
                        }
                    });
        }

        /**
         * Inserts the parsed template and, for items with metadata, prefetches tid data and writes
         * the metadata files into the item folder. It then signals the completion callback. It
         * needs parsedResult from a successful downloadAndParse, otherwise saveTemplateToDb has no
         * result to read.
         */
        void saveToDatabase() {
            saveTemplateToDb(parsedResult, this);
            if (!MakeupItemMetadata.isEmpty(metadata)) {
                prefetchMetadata(metadata);
                writeMetadataFiles(parsedResult.file, this);
            }
            destinationCallback.onComplete();
        }

        /**
         * Downloads the zip through the shared task manager and, unless the task was cancelled
         * meanwhile, unzips it into a sibling temp folder and moves the contents into the item
         * folder. A null zip path fails at once with IOException.
         */
        private ListenableFuture<File> downloadZip(URI uri) {
            File zipFile = getDownloadFile(uri);
            if (zipFile == null) {
                return Futures.immediateFailedFuture(new IOException("Create zip file failed"));
            }
            downloader = new Downloader.Builder(uri, zipFile)
                    .setFileSize(retryCount)
                    .setPriority(priority)
                    .setThreadLimit(ThreadLimitHelper.getThreadLimit())
                    .setKey(key)
                    .setCallback(destinationCallback)
                    .build();
            downloader.setProgressListener(new ProgressListener() {
                @Override
                public void onProgress(double progress) {
                    MakeupDownloadTask.this.reportProgress(progress);
                }
            });
            return FutureChain.from(TaskManagerProvider.get().submit(downloader))
                    .transformAsync(new AsyncFunction<File, File>() {
                        public ListenableFuture<File> parseMakeup(File zipFile) throws Exception {
                            // The cancellation check and setting downloadStarted happen under one
                            // lock, so cancel either wins before unzipping or is refused
                            // afterwards.
                            synchronized (lock) {
                                if (getFuture().isCancelled()) {
                                    return Futures
                                            .immediateFailedFuture(new CancellationException());

                                }
                                downloadStarted = true;
                            }
                            // The temp folder is the item folder path plus "_temp", e.g. ".../G"
                            // unzips into ".../G_temp".
                            final File tempDirectory = new File(getFolder().getAbsolutePath() + "_temp");
                            return FutureChain.from(FileDownloader
                                    .unzipAsync(downloader.getFileFuture(), tempDirectory))
                                    .transform(new Function<File, File>() {
                                        // If the item folder does not exist, the temp folder is
                                        // renamed onto it; otherwise its contents are copied over
                                        // the existing folder. On any error the item folder is
                                        // deleted and the error rethrown. The temp folder is
                                        // deleted in every case.
                                        public File unzip(File source) {
                                            if (VideoConsultationUtility.isEnabled()) {
                                                Log.log("YMK183912-0009", "unzip");
                                            }
                                            File destDirectory = getFolder();
                                            try {
                                                if (!destDirectory.exists()) {
                                                    if (!source.renameTo(destDirectory)) {
                                                        throw new IOException(
                                                                "Can't rename src=\"" + source + "\" to dst=\"" + destDirectory + "\"");
                                                    }
                                                } else {
                                                    FileUtil.copy(source, destDirectory);
                                                }
                                            } catch (Throwable t) {
                                                FileUtil.delete(destDirectory);
                                                throw ExceptionUtils.toUnchecked(t);
                                            } finally {
                                                FileUtil.delete(source);
                                            }
                                            return destDirectory;
                                        }

                                        @Override
                                        public File apply(File file) {
                                            return unzip(file);
                                        }
                                    })
                                    .addCallback(new FutureCallbackAdapter<File>() {
                                        @Override
                                        public void onSuccess(File result) {
                                            handleSuccess(result);
                                        }

                                        @Override
                                        public void onFinish() {
                                            try {
                                                FileUtil.delete(downloader.getFileFuture().get());
                                            } catch (Throwable th) {
                                                Log.log("DownloadMakeupHandle",
                                                        "delete zip file failed", th);
                                            }
                                        }

                                        public void handleSuccess(File result) {
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {

                                        }
                                    }, CallingThread.ANY);
                        }

                        @Override
                        public ListenableFuture<File> apply(File file) throws Exception {
                            return parseMakeup(file);
                        }
                    });
        }

        /**
         * Parses makeup_template.xml from the item folder path with a trailing separator. An error
         * the parser reports is returned as a failed future rather than thrown.
         */
        private ListenableFuture<TemplateUtils.ParsedTemplate> parseTemplate() {
            TemplateUtils.ParsedTemplate makeupTemplate = TemplateUtils.parse(
                    getFolder().getAbsolutePath() + File.separator,
                    "makeup_template.xml",
                    sourceType,
                    replaceExisting,
                    templateGuid,
                    extraFileNames
            );
            if (makeupTemplate.getError() != null) {
                return Futures.immediateFailedFuture(makeupTemplate.getError());
            }
            return Futures.immediateFuture(makeupTemplate);
        }

        /**
         * Returns the template and item folder once every extra download has settled. An item with
         * no components and no thumbnail URL finishes at once. Only MAKEUP and ACCESSORY
         * components are fetched. successfulAsList turns each failed part into a null entry and
         * the catching step maps any remaining failure to an empty list, so a failed part never
         * fails the item, and the file list is discarded.
         */
        private ListenableFuture<ParsedResult> downloadComponents(final TemplateUtils.ParsedTemplate template) {
            if (CollectionUtils.isEmpty(template.getComponents()) && !hasThumbnailUrl()) {
                //singular download
                return Futures.immediateFuture(new ParsedResult(template, getFolder()));
            }
            Collection<ListenableFuture<File>> componentInFile = new ArrayList<ListenableFuture<File>>();
            for (TemplateUtils.DownloadComponent com : template.getComponents()) {
                switch (com.getType()) {
                    case MAKEUP:
                        componentInFile.add(downloadMakeupComponent(com, this.sourceType));
                        break;
                    case ACCESSORY:
                        componentInFile.add(downloadAccessory(com));
                        break;
                }
            }
            // At most two thumbnails are fetched: the first look and the first item whose guid
            // equals the metadata guid, each to its own thumbnail path.
            if (hasThumbnailUrl()) {
                for (LookInfo item : template.getLooks()) {
                    if (metadata.getGuid().equals(item.getGuid())) {
                        componentInFile.add(downloadThumbnail(metadata.getThumbnailUrl(), metadata.getGuid(), item.getThumbnailPath()));
                        break;
                    }
                }

                for (ItemInfo item : template.getItems()) {
                    if (metadata.getGuid().equals(item.getGuid())) {
                        componentInFile.add(downloadThumbnail(metadata.getThumbnailUrl(), metadata.getGuid(), item.getThumbnailPath()));
                        break;
                    }
                }
            }
            return FutureChain.from(Futures.successfulAsList(componentInFile))
                    .catching(Throwable.class, new Function<Throwable, List<File>>() {
                        @Override
                        public List<File> apply(Throwable input) {
                            return Collections.emptyList();
                        }
                    })
                    .transform(new Function<List<File>, ParsedResult>() {
                        @Override
                        public ParsedResult apply(List<File> input) {
                            return toParsedResult(input);
                        }

                        public ParsedResult toParsedResult(List<File> input) {
                            return new ParsedResult(template, getFolder());
                        }
                    });
        }

        private boolean hasThumbnailUrl() {
            return !TextUtils.isEmpty(metadata.getThumbnailUrl());
        }

        /**
         * Resolves the component's URI through getMakeupDownloadUri, then starts a separate
         * download through MakeupDownloadBuilder.start. It therefore joins the shared result relay
         * and keeps the default insertOnFinish, saving its own records. Its folder is the download
         * folder plus the component guid.
         */
        private static ListenableFuture<File> downloadMakeupComponent(final TemplateUtils.DownloadComponent component, final SourceType sourceType) {
            return FutureChain.from(MakeupDownloadHelper.getMakeupDownloadUri(component.getGuid()))
                    .transformAsync(new AsyncFunction<URI, DownloadEvents.Result>() {
                        public ListenableFuture<DownloadEvents.Result> downloadZip(URI uri) throws Exception {
                            return new MakeupDownloadBuilder()
                                    .setUri(uri)
                                    .setDestination(new File(DownloadFolderHelper.getDownloadFolder() + "/" + component.getGuid()))
                                    .setSourceType(sourceType)
                                    .start()
                                    .toFuture((ProgressListener) null);
                        }

                        @Override
                        public ListenableFuture<DownloadEvents.Result> apply(URI uri) throws Exception {
                            return downloadZip(uri);
                        }
                    })
                    .transform(new Function<DownloadEvents.Result, File>() {
                        public File toFile(DownloadEvents.Result result) {
                            return result.getTargetFile();
                        }

                        @Override
                        public File apply(DownloadEvents.Result result) {
                            return toFile(result);
                        }
                    });
        }

        /**
         * Fetches the accessory's URI from the file-list endpoint and downloads the zip. It unzips
         * the zip into download/tmp/guid, deletes the zip, then moves each file into the accessory
         * folder, replacing files of the same name. The future's value is the accessory folder.
         */
        private static ListenableFuture<File> downloadAccessory(final TemplateUtils.DownloadComponent component) {
            return FutureChain.from(MakeupDownloadHelper.getDownloadUri(component.getGuid()))
                    .transformAsync(new AsyncFunction<URI, DownloadEvents.Result>() {
                        public ListenableFuture<DownloadEvents.Result> downloadZip(URI uri) throws Exception {
                            return new FileDownload.Builder()
                                    .setUri(uri)
                                    .setFile(DownloadFolderHelper.getTargetFile(uri))
                                    .setCallback(DownloadListeners.NO_OP_LISTENER)
                                    .setThreadLimit(ThreadLimitHelper.getThreadLimit())
                                    .start(TaskManagerProvider.get())
                                    .toFuture((ProgressListener) null);
                        }

                        @Override
                        public ListenableFuture<DownloadEvents.Result> apply(URI uri) throws Exception {
                            return downloadZip(uri);
                        }
                    })
                    .transformAsync(new AsyncFunction<DownloadEvents.Result, File>() {
                        public ListenableFuture<File> unzipFiles(DownloadEvents.Result result) throws Exception {
                            File accessoryDir = new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/" + component.getGuid());
                            UnzipHelper.unzip(result.getDownloadedFile(), accessoryDir);
                            FileUtil.delete(result.getDownloadedFile());
                            return Futures.immediateFuture(accessoryDir);
                        }

                        @Override
                        public ListenableFuture<File> apply(DownloadEvents.Result result) throws Exception {
                            return unzipFiles(result);
                        }
                    })
                    .transformAsync(new AsyncFunction<File, File>() {
                        public ListenableFuture<File> moveFiles(File tempFolder) {
                            File destFolder = new File(DownloadFolderHelper.getAccessoryFolder());
                            // mkdir creates only the last path level; the parent must already
                            // exist.
                            if (!destFolder.exists()) {
                                destFolder.mkdir();
                            }
                            for (File srcFile : tempFolder.listFiles()) {
                                File destFile = new File(DownloadFolderHelper.getAccessoryFolder() + "/" + srcFile.getName());
                                if (destFile.exists()) {
                                    FileUtil.delete(destFile);
                                }
                                // On the first failed move the temp folder is deleted and the
                                // future fails, while files moved before it stay in the accessory
                                // folder.
                                if (!srcFile.renameTo(destFile)) {
                                    FileUtil.delete(tempFolder);
                                    return Futures.immediateFailedFuture(new RuntimeException("Failed to rename accessory file"));
                                }
                            }
                            FileUtil.delete(tempFolder);
                            return Futures.immediateFuture(new File(DownloadFolderHelper.getAccessoryFolder()));
                        }

                        @Override
                        public ListenableFuture<File> apply(File file) throws Exception {
                            return moveFiles(file);
                        }
                    });
        }

        /**
         * Downloads the image to download/tmp/guid, then renames it onto thumbPath after deleting
         * any existing file there. A failed rename deletes the temp file and fails this part only.
         */
        private static ListenableFuture<File> downloadThumbnail(final String url, final String guid, final String thumbPath) {
            new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/").mkdirs();
            return FutureChain.from(new FileDownload.Builder()
                    .setUri(URI.create(url))
                    .setFile(new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/" + guid))
                    .setCallback(DownloadListeners.NO_OP_LISTENER)
                    .setThreadLimit(ThreadLimitHelper.getThreadLimit())
                    .start(TaskManagerProvider.get())
                    .toFuture((ProgressListener) null))
                    .transformAsync(new AsyncFunction<DownloadEvents.Result, File>() {
                        public ListenableFuture<File> renameThumbnail(DownloadEvents.Result result) {
                            File thumbnailTemp = result.getDownloadedFile();
                            File thumbnailFile = new File(thumbPath);
                            if (thumbnailFile.exists()) {
                                FileUtil.delete(thumbnailFile);
                            }
                            if (!thumbnailTemp.renameTo(thumbnailFile)) {
                                FileUtil.delete(thumbnailTemp);
                                return Futures.immediateFailedFuture(new RuntimeException("Failed to rename look thumbnail file"));
                            }
                            FileUtil.delete(thumbnailTemp);
                            return Futures.immediateFuture(thumbnailFile);
                        }

                        @Override
                        public ListenableFuture<File> apply(DownloadEvents.Result result) throws Exception {
                            return renameThumbnail(result);
                        }
                    });
        }

        /**
         * Zip location derived from the URI; null means no file could be prepared, which
         * downloadZip turns into an IOException.
         */
        private static File getDownloadFile(URI uri) {
            return DownloadFolderHelper.getZipFile(uri);
        }

        /**
         * Runs all writes in one transaction. For items with metadata it inserts the template,
         * updates the look's filter guid when replacing, and saves a TemplateFileInfo stamped with
         * the current time and the category derived from categoryId. Without metadata, a non-empty
         * filter guid is attached to the template's look only when it has exactly one. filterGuid
         * is this task's field; the caller passes this as task.
         */
        private void saveTemplateToDb(final ParsedResult result, final MakeupDownloadTask task) {
            CursorHelper.runInTransaction(DatabaseAccessor.getWritableDatabase3(), new Runnable() {
                @Override
                public void run() {
                    TemplateUtils.insertTemplate(result.template);
                    if (!MakeupItemMetadata.isEmpty(task.metadata)) {
                        if (task.replaceExisting) {
                            LookInfoDao.updateFilterGuid(DatabaseAccessor.getWritableDatabase3(), task.metadata.getItemGuid(), task.metadata.getFilterGuid());
                        }
                        UnzippedBasicMetadata templateManifest = new UnzippedBasicMetadata(
                                result.file.getAbsoluteFile(), 0);
                        CategoryType categoryType = CategoryType.fromId(task.categoryId);
                        long refreshTimestamp = new Date().getTime();
                        TemplateFileInfo templateFileInfo = new TemplateFileInfo(
                                task.metadata.getType(),
                                task.metadata.getItemGuid(),
                                refreshTimestamp,
                                templateManifest,
                                categoryType,
                                task.metadata.getDisplayInfo(),
                                task.metadata.getExtraInfo(),
                                false,
                                SkuDefaults.DEFAULT.getId(),
                                ""
                        );
                        TemplateFileInfoDao.save(DatabaseAccessor.getWritableDatabase3(), templateFileInfo);
                    } else if (!TextUtils.isEmpty(filterGuid)
                            && !CollectionUtils.isEmpty(result.template.getLooks()) && result.template.getLooks().size() == 1) {
                        LookInfo lookInfo = result.template.getLooks().get(0);
                        LookInfoDao.updateFilterGuid(DatabaseAccessor.getWritableDatabase3(), lookInfo.getGuid(), filterGuid);
                    }
                }
            }, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE);
        }

        /**
         * Fire-and-forget low-priority request for the item's tid data; both its result and any
         * error are discarded.
         */
        private static void prefetchMetadata(MakeupItemMetadata metadata) {
            RequestBuilderHelper.getMakeupTidsRaw(Lists.newArrayList(metadata.getTid()))
                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                    .build(TaskManagerProvider.get(), Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
        }

        /**
         * Writes three files into the item folder: the metadata JSON, a fixed category id value
         * rather than the task's categoryId, and the DataBackup JSON. Each write ignores its own
         * IOException, so a failure in one does not stop the others.
         */
        private static void writeMetadataFiles(File folder, MakeupDownloadTask task) {
            try (BufferedWriter out = new BufferedWriter(new FileWriter(folder + File.separator + "makeup_metadata.json"))) {
                out.write(task.metadata.getJson().toString());
            } catch (IOException e) {
                //ignore
            }
            try (BufferedWriter out = new BufferedWriter(new FileWriter(folder + File.separator + "makeup_category_id"))) {
                out.write(Long.toString(1420059L));
            } catch (IOException e) {
                //ignore
            }
            try (BufferedWriter out = new BufferedWriter(new FileWriter(folder + File.separator + "data_backup.json"))) {
                DataBackup dataBackup = new DataBackup(task.sourceType);
                out.write(JsonHelper.INSTANCE.toJson(dataBackup));
            } catch (IOException e) {
                //ignore
            }
        }

        /**
         * Couples the parsed template with the item folder it came from; saveTemplateToDb and
         * saveToDatabase read both.
         */
        private static final class ParsedResult {
            private final TemplateUtils.ParsedTemplate template;
            private final File file;

            ParsedResult(TemplateUtils.ParsedTemplate template, File file) {
                this.template = template;
                this.file = file;
            }
        }

        /**
         * The download URI is resolved here, so a builder with neither uri nor metadata throws
         * from MakeupDownloadBuilder.start before anything is started.
         */
        private MakeupDownloadTask(MakeupDownloadBuilder builder) {
            super(builder.key, builder.destination);
            this.categoryId = builder.categoryId;
            this.metadata = builder.metadata;
            this.priority = builder.priority;
            this.key = builder.key;
            this.destinationCallback = builder.listener;
            this.uri = resolveDownloadUri(builder);
            this.replaceExisting = builder.replaceExisting;
            this.retryCount = builder.retryCount;
            this.insertOnFinish = builder.insertOnFinish;
            this.filterGuid = builder.filterGuid;
            this.templateGuid = builder.templateGuid;
            this.parseListener = builder.parseListener;
            this.extraFileNames = builder.subFolders;
            this.sourceType = builder.sourceType;
        }

        /**
         * An explicit uri takes precedence over the metadata's; if both are missing,
         * IllegalArgumentException is thrown.
         */
        private static URI resolveDownloadUri(MakeupDownloadBuilder builder) {
            if (builder.uri != null) {
                return builder.uri;
            } else if (MakeupItemMetadata.isEmpty(builder.metadata)) {
                throw new IllegalArgumentException("Didn't provide metadata, or uri for download");
            } else {
                return builder.metadata.getDownloadUri();
            }
        }
    }
}
