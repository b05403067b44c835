/*
 * Downloads the consultation web pages named in the settings (QR code, share, expired brand,
 * virtual try-on filter) plus an on-demand IBON page, each into its own folder under
 * consultation_web_page. It exposes the downloaded pages as files or file URLs. Every page pairs a
 * PreferencePageCache with a WebPageTask: the cache owns the target folder and a PathStorage that
 * keeps the index file path in brand preferences, and the task downloads into that folder and
 * stores the path. A page counts as present only while its stored index path exists on disk, and
 * the counting rule matches the task list built from the same setting URLs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.network.downloader.DownloadTaskBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.utility.FileUtil;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public final class WebPageDownloader {

    static Completable downloadWebPages(final ConsultationModeUnit.DownloadListener listener) {
        ConsultationModeUnit.log("Test_Log", "start download web page");
        // Settings are read when this method is called, giving one task per non-empty URL.
        // flatMapCompletable subscribes to all tasks at once and, with delayErrors true, lets
        // every task finish before reporting an error. The listener fires once per page that
        // succeeds; with no URLs set, it completes immediately.
        return Observable.just(ConsultationModeUnit.getSetting())
                .flatMapIterable(WebPageDownloader::createWebPageDownloaders)
                .flatMapCompletable(task -> downloadWebPageTask(listener, task), true)
                .doOnError(WebPageDownloader::logWebPageFailure)
                .doFinally(WebPageDownloader::logWebPageFinished);
    }

    private static Iterable<WebPageTask> createWebPageDownloaders(ConsultationModeUnit.Setting setting) throws Exception {
        ConsultationModeUnit.log("Test_Log", "start create web page downloader from setting");
        return createPageTasks(setting);
    }

    private static CompletableSource downloadWebPageTask(
            final ConsultationModeUnit.DownloadListener listener, WebPageTask task) throws Exception {
        // ignoreElement drops the emitted page name, and onItemDownloaded runs only after the
        // index path has been stored.
        return task.fetchPage().ignoreElement().doOnComplete(listener::onItemDownloaded);
    }

    private static void logWebPageFailure(Throwable e) throws Exception {
        ConsultationModeUnit.log("Test_Log", "download web page failed", e);
    }

    private static void logWebPageFinished() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download web page finish");
    }

    /**
     * Downloads the IBON page on demand; it is not part of downloadWebPages or
     * countWebPageDownloads. The Single emits the name IBON_PAGE once the index path is stored.
     */
    public static Single<String> downloadIbonPage(final String pageUrl) {
        return new WebPageTask("IBON_PAGE", pageUrl, getIbonPageCache()).fetchPage();
    }

    /**
     * Counts the QR code, share, expired-brand and virtual try-on filter URLs. For example, with
     * only share and QR set the count is 2.
     */
    static Single<Integer> countWebPageDownloads() {
        ConsultationModeUnit.log("Test_Log", "Start create web page download count single");
        // The count is computed when this method is called, not on subscription. It uses the same
        // non-empty checks as createPageTasks, so it equals the number of tasks downloadWebPages
        // creates.
        final ConsultationModeUnit.Setting setting = ConsultationModeUnit.getSetting();
        int downloadCount = 0;
        if (!TextUtils.isEmpty(setting.getQrCodePageUrl())) {
            ++downloadCount;
        }
        if (!TextUtils.isEmpty(setting.getSharePageUrl())) {
            ++downloadCount;
        }
        if (!TextUtils.isEmpty(setting.getExpiredBrandPageUrl())) {
            ++downloadCount;
        }
        if (!TextUtils.isEmpty(setting.getVirtualTryonFilterPageUrl())) {
            ++downloadCount;
        }
        ConsultationModeUnit.log("Test_Log", "Finish create web page download count single");
        return Single.just(downloadCount);
    }

    /**
     * Clears the QR code, share, ibon, expired-brand and virtual try-on filter caches, both the
     * preference path and the folder for each.
     */
    static Completable clearAllWebPages() {
        // Runs all five clears together on the IO scheduler; unlike download and count, this
        // includes the IBON page.
        return Completable.merge(ImmutableList.of(
                getQrCodePageCache().clearPage(),
                getSharePageCache().clearPage(),
                getIbonPageCache().clearPage(),
                getExpiredBrandPageCache().clearPage(),
                getVirtualTryonFilterPageCache().clearPage()
        )).subscribeOn(Schedulers.io());
    }

    public static File getQrCodePageFile() {
        return getQrCodePageCache().getExistingFile();
    }

    public static String getQrCodePagePath() {
        File qrCodePageFile = getQrCodePageCache().getExistingFile();
        // Returns an empty string rather than null when no page is stored.
        return qrCodePageFile != null ? qrCodePageFile.getAbsolutePath() : "";
    }


    static boolean hasQrCodePage() {
        // True only while the stored QR code index path exists.
        return getQrCodePageFile() != null;
    }

    public static File getSharePageFile() {
        return getSharePageCache().getExistingFile();
    }


    public static File getIbonPageFile() {
        return getIbonPageCache().getExistingFile();
    }

    public static File getExpiredBrandPageFile() {
        return getExpiredBrandPageCache().getExistingFile();
    }

    public static File getVirtualTryonFilterPageFile() {
        return getVirtualTryonFilterPageCache().getExistingFile();
    }


    public static String getIbonPageUrl() {
        File ibonPageFile = getIbonPageFile();
        return ibonPageFile != null ? "file://" + ibonPageFile
                + "?locale=" + Value.getLocaleCode() : "";
    }

    public static String getSharePageUrl() {
        File sharePageFile = getSharePageFile();
        // Same form as the IBON URL, but with the brand preference locale and an extra android=1
        // parameter.
        return sharePageFile != null ? "file://" + sharePageFile
                + "?locale=" + QuickLaunchPreferenceHelper.BrandPreference.getLocale()
                + "&android=1" : "";
    }

    public static String getExpiredBrandPageUrl() {
        File expiredBrandPageFile = getExpiredBrandPageFile();
        // Adds only the brand preference locale, with no android parameter.
        return expiredBrandPageFile != null ? "file://" + expiredBrandPageFile
                + "?locale=" + QuickLaunchPreferenceHelper.BrandPreference.getLocale() : "";
    }

    public static String getVirtualTryonFilterPageUrl() {
        File expiredBrandPageFile = getVirtualTryonFilterPageFile();
        // No query string is added for this page.
        return expiredBrandPageFile != null ? "file://" + expiredBrandPageFile : "";
    }

    /**
     * Tasks are built in the order QR code, share, expired brand, virtual try-on filter; a null or
     * empty URL skips its page.
     */
    private static Iterable<WebPageTask> createPageTasks(final ConsultationModeUnit.Setting setting) {
        final Collection<WebPageTask> tasks = new ArrayList<>();
        final String qrCodePageUrl = setting.getQrCodePageUrl();
        if (!TextUtils.isEmpty(qrCodePageUrl)) {
            tasks.add(new WebPageTask(
                    "QR_CODE_PAGE", qrCodePageUrl, getQrCodePageCache()));
        }
        final String sharePageUrl = setting.getSharePageUrl();
        if (!TextUtils.isEmpty(sharePageUrl)) {
            tasks.add(new WebPageTask(
                    "SHARE_PAGE", sharePageUrl, getSharePageCache()));
        }
        final String expiredBrandPageUrl = setting.getExpiredBrandPageUrl();
        if (!TextUtils.isEmpty(expiredBrandPageUrl)) {
            tasks.add(new WebPageTask("EXPIRED_BRAND_PAGE",
                    expiredBrandPageUrl, getExpiredBrandPageCache()));
        }
        final String virtualTryonFilterPageUrl = setting.getVirtualTryonFilterPageUrl();
        if (!TextUtils.isEmpty(virtualTryonFilterPageUrl)) {
            tasks.add(new WebPageTask("VIRTUAL_TRYON_FILTER_PAGE",
                    virtualTryonFilterPageUrl, getVirtualTryonFilterPageCache()));
        }
        return tasks;
    }

    private static PageCache getQrCodePageCache() {
        // Each page cache getter builds a new object on every call. State lives only in the folder
        // and the preference path, so separate instances for the same page see the same page.
        return new PreferencePageCache(new File(DownloadFolderHelper.getDownloadFolder()
                + "/consultation_web_page/QR_CODE_PAGE"), new PathStorage() {
            @Override
            public String getPath2() {
                return QuickLaunchPreferenceHelper.BrandPreference.getQrCodePagePath();
            }

            @Override
            public void setPath(String path) {
                QuickLaunchPreferenceHelper.BrandPreference.setQrCodePagePath(path);
            }

            @Override
            public void clearPath() {
                QuickLaunchPreferenceHelper.BrandPreference.clearQrCodePagePath();
            }
        });
    }

    private static PageCache getSharePageCache() {
        return new PreferencePageCache(new File(DownloadFolderHelper.getDownloadFolder()
                + "/consultation_web_page/SHARE_PAGE"), new PathStorage() {
            @Override
            public String getPath2() {
                return QuickLaunchPreferenceHelper.BrandPreference.getSharePagePath();
            }

            @Override
            public void setPath(String path) {
                QuickLaunchPreferenceHelper.BrandPreference.setSharePagePath(path);
            }

            @Override
            public void clearPath() {
                QuickLaunchPreferenceHelper.BrandPreference.clearSharePagePath();
            }
        });
    }

    private static PageCache getIbonPageCache() {
        return new PreferencePageCache(new File(DownloadFolderHelper.getDownloadFolder()
                + "/consultation_web_page/IBON_PAGE"), new PathStorage() {
            @Override
            public String getPath2() {
                return QuickLaunchPreferenceHelper.BrandPreference.getIbonPagePath();
            }

            @Override
            public void setPath(String path) {
                QuickLaunchPreferenceHelper.BrandPreference.setIbonPagePath(path);
            }

            @Override
            public void clearPath() {
                QuickLaunchPreferenceHelper.BrandPreference.clearIbonPagePath();
            }
        });
    }

    private static PageCache getExpiredBrandPageCache() {
        return new PreferencePageCache(new File(DownloadFolderHelper.getDownloadFolder()
                + "/consultation_web_page/EXPIRED_BRAND_PAGE"), new PathStorage() {
            @Override
            public String getPath2() {
                return QuickLaunchPreferenceHelper.BrandPreference.getExpiredBrandPagePath();
            }

            @Override
            public void setPath(String path) {
                QuickLaunchPreferenceHelper.BrandPreference.setExpiredBrandPagePath(path);
            }

            @Override
            public void clearPath() {
                QuickLaunchPreferenceHelper.BrandPreference.clearExpiredBrandPagePath();
            }
        });
    }

    private static PageCache getVirtualTryonFilterPageCache() {
        return new PreferencePageCache(new File(DownloadFolderHelper.getDownloadFolder()
                + "/consultation_web_page/VIRTUAL_TRYON_FILTER_PAGE"),
                new PathStorage() {
                    @Override
                    public String getPath2() {
                        return QuickLaunchPreferenceHelper.BrandPreference.getVirtualTryonFilterPagePath();
                    }

                    @Override
                    public void setPath(String path) {
                        QuickLaunchPreferenceHelper.BrandPreference.setVirtualTryonFilterPagePath(path);
                    }

                    @Override
                    public void clearPath() {
                        QuickLaunchPreferenceHelper.BrandPreference.clearVirtualTryonFilterPagePath();
                    }
                });
    }

    /**
     * Couples a page's download folder with its stored index path: getFile is the target folder
     * for downloads, while getExistingFile checks the stored path.
     */
    interface PageCache {
        File getFile();

        void setPath(String path);

        /**
         * @return The web page file if it exists, or {@code null} if no valid web page is downloaded.
         */
        File getExistingFile();

        Completable clearPage();
    }

    /**
     * Holds one page's index file path; each implementation here forwards getPath2, setPath and
     * clearPath to the matching BrandPreference getter, setter and clearer.
     */
    interface PathStorage {
        String getPath2();

        void setPath(String path);

        void clearPath();
    }

    /**
     * Pairs a fixed folder with a PathStorage; both are required to be non-null.
     */
    static final class PreferencePageCache implements PageCache {
        private final File file;
        private final PathStorage storage;

        PreferencePageCache(File file, PathStorage storage) {
            this.file = Objects.requireNonNull(file);
            this.storage = Objects.requireNonNull(storage);
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public File getExistingFile() {
            // Checks the recorded index path rather than the folder, so a deleted index file
            // yields null even if the folder remains.
            File path = new File(storage.getPath2());
            if (path.exists()) {
                return path;
            } else {
                return null;
            }
        }

        @Override
        public void setPath(String path) {
            storage.setPath(path);
        }

        @Override
        public Completable clearPage() {
            // Deferred until subscription; clears the stored path first, then deletes the folder
            // through FileUtil.
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    storage.clearPath();
                    FileUtil.delete(file);
                }
            });
        }
    }

    /**
     * Downloads one page into its cache folder and records the path of its index.html; fetchPage
     * emits the page name on success.
     */
    static final class WebPageTask {
        private final String pageName;
        private final String url;
        private final PageCache cache;

        WebPageTask(String pageName, String url, PageCache cache) {
            this.pageName = Objects.requireNonNull(pageName);
            this.url = Objects.requireNonNull(url);
            this.cache = Objects.requireNonNull(cache);
        }

        Single<String> fetchPage() {
            // Starts from the cache's target folder; after a download, the result's own file path
            // becomes the folder to search.
            return Single.just(this.cache.getFile())
                    .flatMap(new Function<File, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(final File file) throws Exception {
                            // Reuse the downloaded folder while both it and the recorded page still exist.
                            final File cacheFile = WebPageTask.this.cache.getExistingFile();
                            if (file.exists() && cacheFile != null && cacheFile.exists()) {
                                return Single.just(file.getPath());
                            } else {
                                return downloadToFile(file);
                            }
                        }

                        private SingleSource<String> downloadToFile(final File file ) throws IOException {
                            // URI.create throws on a malformed URL, and because it is thrown
                            // inside flatMap it becomes the Single's error. The download cache
                            // file is derived from the same URI.
                            final URI uri = URI.create(url);
                            return new DownloadTaskBuilder().setUri(uri)
                                    .setCacheFile(DownloadFolderHelper.getDownloadCacheFile(uri))
                                    .setTargetFolder(file)
                                    .setNetworkManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                                    .download()
                                    .map(new Function<DownloadResult, String>() {
                                        @Override
                                        public String apply(final DownloadResult cache)
                                                throws Exception {
                                            // Emits the path reported by the download result; the
                                            // next step searches it for the index file, whether it
                                            // is a folder or the file itself.
                                            return cache.getFile().getPath();
                                        }
                                    });
                        }
                    })
                    .map(new Function<String, String>() {
                        @Override
                        public String apply(final String folderPath) throws Exception {
                            // On reuse the folder is searched again, so the stored path is
                            // rewritten on every successful fetch.
                            final File indexFile = findIndexFile(new File(folderPath),
                                    "index.html");
                            if (indexFile == null) {
                                // A page without index.html fails the Single with
                                // FileNotFoundException and leaves the stored path unchanged.
                                throw new FileNotFoundException("index html is missing");
                            } else {
                                // Stores the absolute path that getExistingFile and the page URL
                                // getters read.
                                cache.setPath(indexFile.getAbsolutePath());
                                return pageName;
                            }
                        }

                        // Searches the folder tree, preferring entries named like the index file.
                        private File findIndexFile(final File file,
                                                                final String indexName) {
                            // Depth-first search: in a directory, only children named index.html,
                            // ignoring case, are searched; if there are none, every child is
                            // searched in the order listFiles returns, and the first match wins.
                            // Example: a root holding assets/ and site/index.html has no
                            // index.html child, so both folders are searched and site/index.html
                            // is returned. A plain file matches only if its name equals the index
                            // name exactly.
                            if (file.isDirectory()) {
                                File[] candidates = file.listFiles( (dir, name) -> name.equalsIgnoreCase(indexName));

                                if (null == candidates || candidates.length <= 0) {
                                    candidates = file.listFiles();
                                }

                                for (File subFile : candidates) {
                                    final File result = findIndexFile(subFile, indexName);
                                    if (result != null) {
                                        return result;
                                    }
                                }

                                return null;
                            } else if (!TextUtils.equals(file.getName(), indexName)) {
                                return null;
                            } else {
                                return file;
                            }
                        }
                    });
        }
    }
}
