/*
 * Downloads the brand-and-store filter package into a private download folder and records where it
 * landed, so later calls can find, count or wipe it. downloadBrandFilters chains four steps: a
 * network store-setting fetch, a GUID choice, a template lookup by GUID, and finally
 * CachedFileDownloader. CachedFileDownloader skips the network when the path saved in preferences
 * still points at an existing file. DownloadCache ties the folder to that saved path; cacheStore
 * builds a fresh one per call, but its state lives in preferences and on disk, so instances are
 * interchangeable. clearFilterCache removes both the saved path and the folder, and getFilterPath
 * reads the saved path back.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.text.TextUtils;

import com.pf.common.android.DeviceUtils;
import com.pf.common.network.download.DownloadRequestBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.StoreSettingCache;

import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public final class BrandFilterDownloader {

    /**
     * Persistence hook for the single saved file path; the only implementation here maps it onto
     * the brand preference's live-frame path.
     */
    interface CacheSettingsStore {
        String getSavedPath();

        void storePath(String path);

        void clearSaved();
    }

    /**
     * Returns an error Completable, without any network call, when either the brand id or the
     * store id is empty. Otherwise the store setting is always fetched from the network, and
     * callback.onDownloaded runs in doFinally, so it fires on success, on any error along the
     * chain and on disposal alike.
     */
    public static io.reactivex.Completable downloadBrandFilters(final ConsultationModeUnit.DownloadCallback callback) {
        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        final String storeId = ConsultationModeUnit.getStoreId();
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return io.reactivex.Completable.error(new RuntimeException("brand and store id should not be empty"));
        }
        return new StoreSettingCache.Request(
                brandId,
                storeId)
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .fetch()
                .doOnError(error -> ConsultationModeUnit.logError("Test_Log","getBrandStoreSetting error", error))
                .flatMap((Function) new Function<StoreSettingResponse, SingleSource>() {
                    @Override
                    public SingleSource apply(StoreSettingResponse response) throws Exception {
                        // Records the brand-store SKU setting before the GUID choice, so it is
                        // updated even when the chain later fails for lack of GUIDs.
                        SkuManager3.getInstance().setSkuInfoResponse(SkuManager.getBrandStoreSetting(brandId, storeId));

                        boolean isTablet = DeviceUtils.isTablet();
                        List<String> guids;
                        // Tablets prefer the high-resolution GUID list and phones the standard
                        // one; each falls back to the other list only when its preferred list is
                        // null or empty.
                        if (isTablet) {
                            guids = pickGuids(response.getFilterHighResolutionGuids(), response.getFilterGuids());
                        } else {
                            guids = pickGuids(response.getFilterGuids(), response.getFilterHighResolutionGuids());
                        }

                        // Both lists empty ends the chain with an error, which is logged and still
                        // reaches the callback through doFinally.
                        if (CollectionUtils.isEmpty(guids)) {
                            return Single.error(new IllegalArgumentException("no filter guids"));
                        } else {
                            ConsultationModeUnit.log("Test_Log","get live frame is tablet: " + isTablet + " with guids " + guids);
                            return new CollageTemplateRequest.GuidsRequest(guids, brandId).send();
                        }
                    }
                })
                .flatMapCompletable(new Function<Collection<TemplateInfo>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Collection<TemplateInfo> collection) throws Exception {
                        // Only the first template of the returned collection is downloaded. An
                        // empty result, or a first template whose URI is null or has an empty
                        // path, completes without downloading.
                        if (!CollectionUtils.isEmpty(collection) && !isMissingPath(collection.iterator().next().getDownloadUri())) {
                            TemplateInfo template = collection.iterator().next();
                            String url = template.getDownloadUri().toString();
                            ConsultationModeUnit.log("Test_Log","begin download live frame with type= " + template.getType() + ", download url=" + url);
                            return new CachedFileDownloader(url, cacheStore()).download().ignoreElement();
                        } else {
                            return io.reactivex.Completable.complete();
                        }
                    }

                    private boolean isMissingPath(URI uri) {
                        return uri == null || TextUtils.isEmpty(uri.getPath());
                    }
                })
                .doOnError(error -> ConsultationModeUnit.logError("Test_Log","downloadFilter failed", error))
                .doFinally(
                        () -> callback.onDownloaded()
                );
    }

    /**
     * Returns list unless it is null or empty, then backUpList as is, which may itself be empty;
     * the caller checks that.
     */
    private static List<String> pickGuids(List<String> list, List<String> backUpList) {
        if (CollectionUtils.isEmpty(list)) {
            return backUpList;
        }
        return list;
    }

    /**
     * Yields 0 or 1 pending filter downloads. It yields 0 when the brand or store id is empty or
     * when the fetched setting has no standard filter GUIDs; the high-resolution list is not
     * consulted here.
     */
    static Single<Integer> countFilterDownloads() {
        String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        String storeId = ConsultationModeUnit.getStoreId();
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return Single.just(0);
        }
        return RequestBuilderHelper.getItemsByPair(brandId, storeId)
                .send(
                        NetworkTaskManagerProvider.getNetworkTaskManager(),
                        io.reactivex.schedulers.Schedulers.io()
                )
                .map(
                        new Function<StoreSettingResponse, Integer>() {
                            @Override
                            public Integer apply(StoreSettingResponse response) throws Exception {
                                if (CollectionUtils.isEmpty(response.getFilterGuids())) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        }
                );
    }

    /**
     * Returns an empty string, never null, when the saved path does not exist on disk.
     */
    public static String getFilterPath() {
        File file = getCacheFile();
        if (file != null) {
            return file.getAbsolutePath();
        }
        return "";
    }

    /**
     * Deferred until subscribed; runs on the IO scheduler, clearing the saved path before deleting
     * the whole folder.
     */
    public static io.reactivex.Completable clearFilterCache() {
        return cacheStore()
                .clearAsync()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private static File getCacheFile() {
        return cacheStore()
                .getCachedFile();
    }

    /**
     * The folder is the shared download folder plus "/consultation_filter/CAMERA_FILTER", and a
     * new cache object is created on every call.
     */
    private static DownloadCache cacheStore() {
        File directory = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_filter/CAMERA_FILTER");
        return new DownloadCache(
                directory,
                new CacheSettingsStore() {
                    @Override
                    public String getSavedPath() {
                        return QuickLaunchPreferenceHelper.BrandPreference.getLiveFramePath();
                    }

                    @Override
                    public void storePath(String path) {
                        QuickLaunchPreferenceHelper.BrandPreference.setLiveFramePath(path);
                    }

                    @Override
                    public void clearSaved() {
                        QuickLaunchPreferenceHelper.BrandPreference.clearLiveFramePath();
                    }
                }
        );
    }

    /**
     * Pairs a download folder with a persisted path to the last downloaded file; it holds no state
     * of its own beyond those two references.
     */
    private static final class DownloadCache {
        private final File directory;
        private final CacheSettingsStore settings;

        DownloadCache(File directory,
                      CacheSettingsStore settings) {
            this.directory = Objects.requireNonNull(directory);
            this.settings = Objects.requireNonNull(settings);
        }

        File getDirectory() {
            return directory;
        }

        /**
         * Returns null rather than a File when the saved path does not exist on disk, so callers
         * must check before use.
         */
        File getCachedFile() {
            File file = new File(settings.getSavedPath());
            if (file.exists()) {
                return file;
            } else {
                return null;
            }
        }

        public void setSavedPath(String s) {
            settings.storePath(s);
        }

        /**
         * Nothing is cleared or deleted until the returned Completable is subscribed.
         */
        io.reactivex.Completable clearAsync() {
            return io.reactivex.Completable.fromRunnable(
                    new Runnable() {
                        @Override
                        public void run() {
                            settings.clearSaved();
                            FileUtil.delete(directory);
                        }
                    }
            );
        }
    }

    /**
     * Downloads one URL into the cache folder and afterwards reuses the saved file while it still
     * exists.
     */
    private static final class CachedFileDownloader {
        private final String url;
        private final DownloadCache cache;

        CachedFileDownloader(String url,
                             DownloadCache cache) {
            this.url = Objects.requireNonNull(url);
            this.cache = Objects.requireNonNull(cache);
        }

        /**
         * Reuse needs both the folder and the saved file to exist; otherwise the URL is downloaded
         * again and the new path replaces the saved one.
         */
        Single<String> download() {
            return Single.just(cache.getDirectory()).flatMap(new Function<File, SingleSource<String>>() {
                @Override
                public SingleSource<String> apply(File file) throws Exception {
                    File localFile = cache.getCachedFile();
                    if (file.exists() && localFile != null && localFile.exists()) {
                        return Single.just(localFile.getPath());
                    }
                    return startDownload(file)
                            .map(new Function<String, String>() {
                                @Override
                                public String apply(String path) throws Exception {
                                    // Joins the download result path with the URL base name, which
                                    // is the file name without directory or extension. For a URL
                                    // ending in "/frame.zip" whose download result path is
                                    // "/d/CAMERA_FILTER", the saved path becomes
                                    // "/d/CAMERA_FILTER/frame".
                                    String filepath = path + "/" + baseName();
                                    cache.setSavedPath(filepath);
                                    return filepath;
                                }

                                private String baseName() {
                                    return FilenameUtils.getBaseName(url);
                                }
                            });
                }

                private Single<String> startDownload(File file) throws IOException {
                    // URI.create throws IllegalArgumentException for a malformed URL; thrown
                    // inside flatMap, it surfaces as the Single's error.
                    URI uri = URI.create(url);
                    // The download goes into the same folder that download() checked before
                    // deciding to fetch.
                    return new DownloadRequestBuilder()
                            .setUri(uri)
                            .setCacheKey(DownloadFolderHelper.getCacheKey(uri))
                            .setFolder(file)
                            .setNetworkManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                            .build()
                            .map(new Function<DownloadResult, String>() {
                                @Override
                                public String apply(DownloadResult response) throws Exception {
                                    return getPath(response);
                                }

                                private String getPath(DownloadResult response) throws Exception {
                                    return response
                                            .getFile()
                                            .getPath();
                                }
                            });
                }
            });
        }
    }
}
