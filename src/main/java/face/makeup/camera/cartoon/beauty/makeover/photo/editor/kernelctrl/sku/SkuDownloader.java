/*
 * Downloads one SKU's three zips (content, image and DFP) in parallel, checks each file against
 * its expected MD5, and emits the SKU's metadata once all three have finished. The constructor
 * builds one task per DownloadType. download() merges the tasks' retrying Singles and caches the
 * combined result, while cancel() and cancelNoRetry() reach the same tasks through the shared type
 * maps and skip types already marked complete. Each task gets its target path from a
 * SkuDownloadItem, whose name carries the SKU guid, the type and, for image and DFP, an optional
 * folder name. Static helpers report whether a SKU's files are complete or missing, delete temp
 * files, move old folders and track SKUs whose stored metadata changed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager.TaskPriority;
import com.pf.common.network.download.DownloadTaskBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.util.Preconditions;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.ThreadLimitHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadListeners;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadFileHandlers.DfpZipDownloadHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadFileHandlers.ImageZipDownloadHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadFileHandlers.SkuDownloadTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadFileHandlers.TemplateDownloadHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class SkuDownloader {
    /**
     * One single-thread scheduler shared by every SkuDownloader, so download results, MD5 checks
     * and retry decisions from all SKUs run one at a time on the thread named
     * "SkuDownloaderThread"; 10 is the highest Java thread priority.
     */
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setName("SkuDownloaderThread").setPriority(10).build()));
    /**
     * Set by cancel() before the tasks are cancelled and read after the cached result, so from
     * then on every subscriber to download() gets a CancellationException, even if all files had
     * already finished.
     */
    private volatile boolean cancelled;
    private final SkuMetadata metadata;
    private final TaskPriority priority;
    /**
     * One task per type, filled in the constructor and only read afterwards.
     */
    private final Map<DownloadType, BaseDownloadTask> tasks = new ConcurrentHashMap();
    /**
     * Starts false for each type and turns true when that type's download succeeds, so the cancel
     * methods leave finished downloads alone.
     */
    private final Map<DownloadType, Boolean> downloadCompleted = new ConcurrentHashMap();
    /**
     * The Single last returned by download().
     */
    private Single<SkuMetadata> currentQuery;
    private final SkuRequestOptions options;

    /** The SKUs ("account/guid") whose stored metadata changed and whose files were not processed again yet. */
    private static final java.util.Set<String> updatedSkus = ConcurrentHashMap.newKeySet();

    /** Called when a stored SKU's metadata changed, so its files are processed again. */
    static void onSkuUpdated(SkuMetadata metadata, String accountId) {
        updatedSkus.add(updateKey(metadata, accountId));
    }

    /** True while the SKU's stored metadata changed and its files were not processed again. */
    static boolean needsUpdate(SkuMetadata metadata, String accountId) {
        return updatedSkus.contains(updateKey(metadata, accountId));
    }

    /** Called once the changed SKU's files were processed again. */
    static void onSkuUpdateDone(SkuMetadata metadata, String accountId) {
        updatedSkus.remove(updateKey(metadata, accountId));
    }

    /**
     * Key into updatedSkus; for example account "a1" and guid "g7" give "a1/g7", so the same guid
     * under two accounts is tracked separately.
     */
    private static String updateKey(SkuMetadata metadata, String accountId) {
        return accountId + "/" + metadata.getGuid();
    }

    /**
     * Pairs a finished file with its type while the merged downloads are collected; the list is
     * then dropped and only the metadata is emitted.
     */
    private static final class DownloadInfo {
        private final File file;
        private final DownloadType type;

        private DownloadInfo(DownloadType type, File file) {
            this.type = type;
            this.file = file;
        }
    }

    /**
     * Holds the size, name, path group and source URI of one file, which the DownloadFolderHelper
     * calls in this class take to build its local folder and file path.
     */
    public static class SkuDownloadItem implements DownloadItem {
        private final long sizeBytes;
        private final String name;
        private final String path;
        private final URI uri;
        private final SkuMetadata metadata;

        SkuDownloadItem(long sizeBytes, String name, String path, URI uri, SkuMetadata metadata) {
            this.sizeBytes = sizeBytes;
            this.name = name;
            this.path = path;
            this.uri = uri;
            this.metadata = metadata;
        }

        @Override
        public long getSizeBytes() {
            return this.sizeBytes;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getPath() {
            return this.path;
        }

        @Override
        public URI getUri() {
            return this.uri;
        }

        public SkuMetadata getMetadata() {
            return this.metadata;
        }
    }

    /**
     * Image and DFP always use the folder-name items here and content never does; each task gets
     * its zip's MD5 from the metadata as the expected checksum, and all three types start as not
     * completed.
     */
    SkuDownloader(SkuMetadata metadata, String folderName, SkuRequestOptions options) {
        this.metadata = Preconditions.checkNotNull(metadata);
        this.priority = Preconditions.checkNotNull(options.priority);
        this.options = Preconditions.checkNotNull(options);
        this.tasks.put(DownloadType.IMAGE_ZIP, new SkuDownloader.ImageDownloadTask(new ImageItemWithFolder(metadata, folderName), metadata.getImageZipMd5()));
        this.tasks.put(DownloadType.CONTENT_ZIP, new SkuDownloader.ContentDownloadTask(new ContentItem(metadata), metadata.getContentZipMd5()));
        this.tasks.put(DownloadType.DFP_ZIP, new SkuDownloader.DfpDownloadTask(new DfpItemWithFolder(metadata, folderName), metadata.getDfpZipMd5()));
        this.downloadCompleted.put(DownloadType.IMAGE_ZIP, false);
        this.downloadCompleted.put(DownloadType.CONTENT_ZIP, false);
        this.downloadCompleted.put(DownloadType.DFP_ZIP, false);
    }

    /**
     * The returned Single starts all three downloads at once when subscribed and succeeds with the
     * metadata only after every one has finished; a type that fails after using up its retries
     * fails the whole Single.
     */
    Single<SkuMetadata> download() {
        // An empty or null source tag fails at once with a CancellationException and starts no
        // download.
        if (android.text.TextUtils.isEmpty((CharSequence) this.options.sourceTag)) {
            return Single.error(new CancellationException());
        } else {
            ArrayList downloads = new ArrayList();
            Iterator typeIterator = this.tasks.keySet().iterator();

            while (typeIterator.hasNext()) {
                DownloadType type = (DownloadType) typeIterator.next();
                BaseDownloadTask task = this.tasks.get(type);
                if (task != null) {
                    // The completion flag is set before the file is wrapped, so cancel() treats
                    // this type as done as soon as its own download succeeds, even while the
                    // others still run.
                    downloads.add(task.downloadWithRetry().doOnSuccess(new Consumer<File>() {
                        @Override
                        public void accept(File file) throws Exception {
                            SkuDownloader.this.downloadCompleted.put(type, true);
                        }
                    }).map(new Function<File, SkuDownloader.DownloadInfo>() {
                        @Override
                        public SkuDownloader.DownloadInfo apply(File file) throws Exception {
                            return new SkuDownloader.DownloadInfo(type, file);
                        }
                    }).toObservable());
                }
            }

            // cache() makes later subscribers share the one running download instead of starting
            // new ones; the cancelled check sits after cache() so it runs again for each
            // subscriber.
            this.currentQuery = io.reactivex.Observable.merge(downloads).toList().map(new Function<List<DownloadInfo>, SkuMetadata>() {
                @Override
                public SkuMetadata apply(List<DownloadInfo> infos) throws Exception {
                    return SkuDownloader.this.metadata;
                }
            }).cache().map(new Function<SkuMetadata, SkuMetadata>() {
                @Override
                public SkuMetadata apply(SkuMetadata result) throws Exception {
                    if (SkuDownloader.this.cancelled) {
                        throw new CancellationException();
                    } else {
                        return result;
                    }
                }
            });
            return this.currentQuery;
        }
    }

    /**
     * Marks each unfinished task so that a CancellationException from its cancelled network task
     * restarts it once at high priority instead of failing. The inner loop skips types without a
     * completion entry, and finished types are left alone.
     */
    void cancelNoRetry() {
        Iterator typeIterator = this.tasks.keySet().iterator();

        while (true) {
            DownloadType type;
            Boolean completed;
            do {
                if (!typeIterator.hasNext()) {
                    return;
                }

                type = (DownloadType) typeIterator.next();
                completed = this.downloadCompleted.get(type);
            } while (completed == null);

            if (!completed) {
                BaseDownloadTask task = this.tasks.get(type);
                if (task != null) {
                    task.cancelNoRetry();
                }
            }
        }
    }

    /**
     * The flag is set first so the result fails even for types that finished before this call;
     * then each unfinished task's network request is cancelled. A task that has not created a
     * network request yet is not stopped by cancelTask, but the flag still fails the combined
     * result.
     */
    void cancel() {
        this.cancelled = true;
        Iterator typeIterator = this.tasks.keySet().iterator();

        while (true) {
            DownloadType type;
            Boolean completed;
            do {
                if (!typeIterator.hasNext()) {
                    return;
                }

                type = (DownloadType) typeIterator.next();
                completed = this.downloadCompleted.get(type);
            } while (completed == null);

            if (!completed) {
                BaseDownloadTask task = this.tasks.get(type);
                if (task != null) {
                    task.cancelTask();
                }
            }
        }
    }

    /**
     * A null or empty folder name selects the item without a folder, and content always ignores
     * it; for example guid "g7" with folder "f" gives the image name "g7_IMAGE_ZIP/f", and without
     * a folder "g7_IMAGE_ZIP".
     */
    static SkuDownloadItem createItem(SkuMetadata metadata, DownloadType type, String folderName) {
        switch (type) {
            case CONTENT_ZIP:
                return new ContentItem(metadata);
            case IMAGE_ZIP:
                return TextUtils.isEmpty(folderName) ? new ImageItem(metadata) : new ImageItemWithFolder(metadata, folderName);
            case DFP_ZIP:
                return TextUtils.isEmpty(folderName) ? new DfpItem(metadata) : new DfpItemWithFolder(metadata, folderName);
            default:
                throw new UnsupportedOperationException("DownloadType doesn't match");
        }
    }

    /**
     * Builds a temporary item with createItem only to compute the path; no download is started.
     */
    static String getFolderPath(SkuMetadata metadata, DownloadType type, String folderName) {
        return DownloadFolderHelper.getFolderPath(createItem(metadata, type, folderName));
    }

    static String getFolderPath(DownloadItem item) {
        return DownloadFolderHelper.getFolderPath(item);
    }

    static String getFilePath(DownloadItem item) {
        return DownloadFolderHelper.getFilePath(item);
    }

    /**
     * A handler without a URI counts as done, so a SKU with no URIs at all is complete; the loop
     * returns false at the first handler that has a URI but is not downloaded.
     */
    static boolean isDownloadComplete(SkuMetadata metadata, String folderName) {
        ImmutableList handlers = ImmutableList.of(new ImageZipDownloadHandler(metadata, folderName), new TemplateDownloadHandler(metadata), new DfpZipDownloadHandler(metadata, folderName));
        Iterator handlerIterator = handlers.iterator();

        SkuDownloadTask handler;
        do {
            if (!handlerIterator.hasNext()) {
                return true;
            }

            handler = (SkuDownloadTask) handlerIterator.next();
        } while (!handler.hasUri() || handler.isDownloaded());

        return false;
    }

    /**
     * Returns true at the first handler with a URI that reports its file missing; handlers without
     * a URI never count as missing.
     */
    static boolean hasMissingFile(SkuMetadata metadata, String folderName) {
        ImmutableList handlers = ImmutableList.of(new ImageZipDownloadHandler(metadata, folderName), new TemplateDownloadHandler(metadata), new DfpZipDownloadHandler(metadata, folderName));
        Iterator handlerIterator = handlers.iterator();

        SkuDownloadTask handler;
        do {
            if (!handlerIterator.hasNext()) {
                return false;
            }

            handler = (SkuDownloadTask) handlerIterator.next();
        } while (!handler.hasUri() || !handler.isMissing());

        return true;
    }

    /**
     * Only handlers with a URI whose file is not yet fully downloaded get their temp file deleted;
     * finished files are kept.
     */
    static void deleteTempFiles(SkuMetadata metadata, String folderName) {
        ImmutableList handlers = ImmutableList.of(new ImageZipDownloadHandler(metadata, folderName), new TemplateDownloadHandler(metadata), new DfpZipDownloadHandler(metadata, folderName));
        Iterator handlerIterator = handlers.iterator();

        while (handlerIterator.hasNext()) {
            SkuDownloadTask handler = (SkuDownloadTask) handlerIterator.next();
            if (handler.hasUri() && !handler.isDownloaded()) {
                handler.deleteTempFile();
            }
        }

    }

    /**
     * Never returns false: a mismatch throws, so inside createDownload it becomes an error that
     * goes through the task's retry rule, while a match returns true and keeps the file. The
     * checksum is computed from the file on disk at each call.
     */
    static boolean verify(String md5, File file) {
        if (!TextUtils.equals(md5, SampleCatalog.md5(file.getPath()))) {
            throw new RuntimeException("MD5 check failed");
        } else {
            return true;
        }
    }

    // Moves existing image and DFP folders into their subfolder for the given folder name.
    public static boolean moveFolderToNewPath(SkuMetadata metadata, String folderName) {
        // For image and DFP only, an existing folder without a folder name is renamed to the same
        // path plus "_", the original path is created again as an empty folder, and the renamed
        // folder is then moved to the path for the given folder name. The boolean results of
        // renameTo and mkdirs are ignored, so only a thrown exception makes this return false.
        try {
            DownloadType[] types = DownloadType.values();
            int count = types.length;

            for (int index = 0; index < count; ++index) {
                DownloadType type = types[index];
                if (DownloadType.CONTENT_ZIP != type) {
                    File folder = new File(getFolderPath(metadata, type, null));
                    if (folder.exists()) {
                        File tempFolder = new File(folder.getAbsolutePath() + "_");
                        folder.renameTo(tempFolder);
                        folder.mkdirs();
                        tempFolder.renameTo(new File(getFolderPath(metadata, type, folderName)));
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.e("SkuDownloader", "moveFolderToNewPath " + metadata.getGuid() + " failed", throwable);
            return false;
        }

        return true;
    }

    static class DfpItem extends SkuDownloadItem {
        DfpItem(SkuMetadata metadata) {
            super(metadata.getSize(), metadata.getGuid() + "_" + DownloadType.DFP_ZIP, "sku", metadata.getDfpZipUri(), metadata);
        }
    }

    static class DfpItemWithFolder extends SkuDownloadItem {
        DfpItemWithFolder(SkuMetadata metadata, String folderName) {
            super(metadata.getSize(), metadata.getGuid() + "_" + DownloadType.DFP_ZIP + "/" + folderName, "sku", metadata.getDfpZipUri(), metadata);
        }
    }

    static class ContentItem extends SkuDownloadItem {
        ContentItem(SkuMetadata metadata) {
            super(metadata.getSize(), metadata.getGuid() + "_" + DownloadType.CONTENT_ZIP, "sku", metadata.getContentZipUri(), metadata);
        }
    }

    static class ImageItem extends SkuDownloadItem {
        ImageItem(SkuMetadata metadata) {
            super(metadata.getSize(), metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP, "sku", metadata.getImageZipUri(), metadata);
        }
    }

    static class ImageItemWithFolder extends SkuDownloadItem {
        ImageItemWithFolder(SkuMetadata metadata, String folderName) {
            super(metadata.getSize(), metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP + "/" + folderName, "sku", metadata.getImageZipUri(), metadata);
        }
    }

    /**
     * The content, image and DFP tasks differ only in their item and checksum; only the DFP task
     * overrides any behavior.
     */
    private final class ContentDownloadTask extends BaseDownloadTask {
        private ContentDownloadTask(DownloadItem item, String md5) {
            super(item, md5);
        }
    }

    private final class ImageDownloadTask extends BaseDownloadTask {
        private ImageDownloadTask(DownloadItem item, String md5) {
            super(item, md5);
        }
    }

    private final class DfpDownloadTask extends BaseDownloadTask {
        private DfpDownloadTask(DownloadItem item, String md5) {
            super(item, md5);
        }

        // Without a valid URL the DFP zip is skipped instead of downloaded.
        @Override
        protected MaybeSource<File> createDownload() {
            // In the skip branch no network task is created and no MD5 check runs, and the
            // placeholder still counts as a success, so doOnSuccess marks DFP complete.
            return this.item.getUri() != null && this.item.getUri().getHost() != null ? super.createDownload() : Maybe.just(SkuInfo.PLACEHOLDER);
        }

        /**
         * Always passes the URL filter, so an invalid DFP URI reaches createDownload and its
         * placeholder branch instead of throwing.
         */
        @Override
        protected boolean checkUrl() {
            return true;
        }
    }

    /**
     * One retrying download of one item, one per type in the outer instance; the key field holds
     * the expected MD5 given to the constructor.
     */
    private class BaseDownloadTask {
        protected final DownloadItem item;
        /**
         * Counts failures over the whole life of the task and is never reset, so every attempt
         * shares one retry budget, including attempts after a high-priority restart.
         */
        private int retryCount;
        private final String key;
        /**
         * Starts as the downloader's priority and is raised to HIGH by the retry rule after a
         * cancelNoRetry; createDownload reads it on each attempt.
         */
        private volatile TaskPriority priority;
        /**
         * The network task of the latest attempt; it stays null until the first createDownload and
         * is replaced on each retry.
         */
        private volatile NetworkTask networkTask;
        private volatile boolean noRetry;

        private BaseDownloadTask(DownloadItem item, String key) {
            this.priority = SkuDownloader.this.priority;
            this.item = Preconditions.checkNotNull(item);
            this.key = Preconditions.checkNotNull(key);
        }

        /**
         * A retried error resubscribes from the URL check, so every attempt calls createDownload
         * again and gets a fresh file and network task. An empty Maybe at the end becomes a
         * NoSuchElementException through toSingle.
         */
        private Single<File> downloadWithRetry() {
            return Single.just(this.item).filter(new Predicate<DownloadItem>() {
                @Override
                public boolean test(DownloadItem downloadItem) throws Exception {
                    return BaseDownloadTask.this.checkUrl();
                }
            }).compose(new MaybeTransformer<DownloadItem, File>() {
                @Override
                public MaybeSource<File> apply(Maybe<DownloadItem> upstream) {
                    return upstream.flatMap(new Function<DownloadItem, MaybeSource<File>>() {
                        @Override
                        public MaybeSource<File> apply(DownloadItem downloadItem) throws Exception {
                            return BaseDownloadTask.this.createDownload();
                        }
                    });
                }
            }).observeOn(SkuDownloader.scheduler).retry(new Predicate<Throwable>() {
                // A cancellation from cancelNoRetry restarts once at high priority; other errors are retried up to two times.
                @Override
                public boolean test(Throwable throwable) throws Exception {
                    // After cancelNoRetry, the first CancellationException clears the flag, sets
                    // HIGH and retries without using the budget; any later CancellationException
                    // stops at once.
                    if (BaseDownloadTask.this.noRetry && throwable instanceof CancellationException) {
                        BaseDownloadTask.this.noRetry = false;
                        BaseDownloadTask.this.priority = TaskPriority.HIGH;
                        return true;
                    } else {
                        // The count goes up before the check: errors seen at counts 0 and 1 are
                        // retried and the third is not; a CancellationException still uses one
                        // count even though it is never retried.
                        return BaseDownloadTask.this.retryCount++ >= 2 ? false : !(throwable instanceof CancellationException);
                    }
                }
            }).toSingle();
        }

        /**
         * The flag must be set before cancelling so that the retry rule sees it when the
         * cancellation error arrives.
         */
        private void cancelNoRetry() {
            this.noRetry = true;
            this.cancelTask();
        }

        /**
         * A missing URI or host throws instead of returning false, so the error reaches the retry
         * rule rather than ending as an empty result.
         */
        protected boolean checkUrl() {
            if (this.item.getUri() != null && this.item.getUri().getHost() != null) {
                return true;
            } else {
                throw new IllegalArgumentException("metadata url is not valid, please check");
            }
        }

        /**
         * Deletes any leftover file at the item's path and creates its parent folders, so each
         * attempt writes into a fresh file; after an error it is called only for its delete step.
         */
        private File prepareFile() {
            File file = new File(SkuDownloader.getFilePath(this.item));
            FileUtil.delete(file);
            file.getParentFile().mkdirs();
            return file;
        }

        protected MaybeSource<File> createDownload() {
            DownloadTaskBuilder builder = (new DownloadTaskBuilder()).setUri(this.item.getUri()).setFile(this.prepareFile()).setPriority(this.priority).setListener(DownloadListeners.NO_OP_LISTENER);
            // A HIGH-priority task, as set after a cancelNoRetry restart, is not held to the
            // default thread limit.
            if (this.priority != TaskPriority.HIGH) {
                builder.setThreadLimit(ThreadLimitHelper.getDefaultThreadLimit());
            }

            this.networkTask = builder.build(NetworkTaskManagerProvider.getNetworkTaskManager());
            // Results move onto the shared scheduler before the MD5 check, so the hashing runs on
            // the downloader thread.
            return this.networkTask.toSingle().observeOn(SkuDownloader.scheduler).map(new Function<DownloadResult, File>() {
                @Override
                public File apply(DownloadResult result) throws Exception {
                    return result.getFile();
                }
            }).filter(new Predicate<File>() {
                @Override
                public boolean test(File file) throws Exception {
                    return SkuDownloader.verify(BaseDownloadTask.this.key, file);
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // On any error, including a failed MD5 check, the partial or bad file is
                    // removed; prepareFile also creates the parent folders again here.
                    FileUtil.delete(BaseDownloadTask.this.prepareFile());
                }
            });
        }

        /**
         * Returns false when no network task exists yet, for example during the URL check or for a
         * DFP placeholder; otherwise returns what NetworkTask.cancel reports.
         */
        boolean cancelTask() {
            return this.networkTask != null ? this.networkTask.cancel() : false;
        }
    }

    /**
     * The constant names go into item names through string concatenation, so renaming one changes
     * the local paths of its files.
     */
    public static enum DownloadType {
        CONTENT_ZIP,
        IMAGE_ZIP,
        DFP_ZIP;
    }
}
