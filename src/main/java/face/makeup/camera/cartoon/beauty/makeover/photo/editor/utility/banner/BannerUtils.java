/*
 * Drives the banner pipeline: a BannerTask fetch for an ad unit type is merged with the stored
 * history, and each new or changed banner archive is downloaded and unzipped into a control
 * directory. Persistent data lives in BannerPreferences, while in-flight work is tracked in the
 * shared pendingDownloads map, always under its own lock, except in isCountryChanged. Download
 * jobs and fetches run on RxJava schedulers, so callbacks arrive off the calling thread.
 * resetState, clearAll and isConfigChanged let callers discard cached results when locale or
 * country changes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.builder.DownloadTaskBuilder;
import com.pf.common.network.keys.NetworkKey;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class BannerUtils {
    /**
     * Serializes nulls, so history JSON written by applyBanners keeps null fields as explicit JSON
     * nulls.
     */
    private static final Gson gson;
    static boolean enabled;
    /**
     * Holds two kinds of entries in one map: banner item id mapped to itself while its archive
     * downloads, and values under unit-type keys that isCountryChanged compares with a country.
     * Guarded by synchronizing on the map itself.
     */
    static final HashMap<String, String> pendingDownloads;

    static {
        gson = new GsonBuilder().serializeNulls().create();
        enabled = true;
        pendingDownloads = new HashMap();
    }

    static void resetState() {
        BannerPreferences.setLanguage(Value.getLocaleCode());
        BannerPreferences.setCountry(AppIdentity.getCountry());
        BannerPreferences.clearResults();
    }

    /**
     * Builds the app's external files directory plus "banner_control" with a trailing separator,
     * creating it if needed. Returns null if creation fails or any exception is thrown. The
     * trailing separator lets applyBanners append an item id directly.
     */
    static String getControlDir() {
        String dir = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(Globals.getInstance().getApplicationContext().getExternalFilesDir((String) null));
            sb.append(File.separator);
            sb.append("banner_control");
            sb.append(File.separator);
            File f = new File(sb.toString());
            if (f.exists() || f.mkdirs()) {
                dir = sb.toString();
            }
        } catch (Exception e) {
            Log.error("BannerUtils", e.toString());
            e.printStackTrace();
        }
        return dir;
    }

    static void clearImageCache() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(Globals.getInstance().getApplicationContext().getExternalFilesDir((String) null));
            sb.append(File.separator);
            sb.append("banner_image");
            sb.append(File.separator);
            FileUtil.delete(new File(sb.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Language is checked first: a non-empty current locale that differs from the stored one
     * returns true at once. Otherwise the result depends only on the country, and an empty current
     * country counts as unchanged.
     */
    static boolean isConfigChanged() {
        String previousLanguage = BannerPreferences.getLanguage();
        String currentLanguage = Value.getLocaleCode();
        String previousCountry = BannerPreferences.getCountry();
        String currentCountry = AppIdentity.getCountry();
        if (TextUtils.isEmpty(currentLanguage) || currentLanguage.equals(previousLanguage)) {
            return !TextUtils.isEmpty(currentCountry) && !currentCountry.equals(previousCountry);
        }
        return true;
    }

    /**
     * Never returns null: a parse failure, a null result or an empty array all yield a new empty
     * list.
     */
    static ArrayList<AdConfig.Banner> parseBannerList(String response) {
        ArrayList bannerList = null;
        try {
            bannerList = (ArrayList) gson.fromJson(response, new TypeToken<List<AdConfig.Banner>>() {
            }.getType());
        } catch (Exception e) {
        }
        if (CollectionUtils.isEmpty((Collection<?>) bannerList)) {
            return new ArrayList();
        }
        return bannerList;
    }

    /**
     * Returns null when the JSON cannot be parsed, and callers must handle that.
     */
    static CategoryListResponse parseResponse(String response) {
        CategoryListResponse response2 = null;
        try {
            response2 = gson.fromJson(response, CategoryListResponse.class);
        } catch (Exception e) {
        }
        return response2;
    }

    static Map<String, List<AdConfig.Banner>> parseBrandMap(String result) {
        Map brandMap;
        try {
            brandMap = (Map) gson.fromJson(result, new TypeToken<Map<String, List<AdConfig.Banner>>>() {
            }.getType());
        } catch (Exception e) {
            // Any parse exception falls back to an immutable empty map.
            brandMap = Collections.emptyMap();
        }
        return brandMap;
    }

    static void pruneHistory(String unitId) {
        String filteredList = filterExpired(BannerPreferences.getHistory(unitId));
        if (!TextUtils.isEmpty(filteredList)) {
            BannerPreferences.saveResult(unitId, filteredList);
        }
    }

    /**
     * Has three outcomes: null for a null or empty list, "" when no banner has passed its end
     * date, and otherwise the JSON of the survivors. Removal works on a copy so the loop over the
     * original list is not disturbed; e.g. 3 banners with one ended gives JSON of 2.
     */
    private static String filterExpired(ArrayList<AdConfig.Banner> bannerList) {
        if (CollectionUtils.isEmpty((Collection<?>) bannerList)) {
            return null;
        }
        ArrayList<AdConfig.Banner> finalList = new ArrayList<>(bannerList);
        long now = System.currentTimeMillis();
        for (AdConfig.Banner item : bannerList) {
            if (now > item.getEndDate()) {
                finalList.remove(item);
            }
        }
        if (bannerList.size() != finalList.size()) {
            return gson.toJson(finalList);
        }
        return "";
    }

    /**
     * True when the stored unit-type value in pendingDownloads names a different country, or when
     * the response lacks usable data.
     */
    public static boolean needsUpdate(String unitType, String country, CategoryListResponse response) {
        if (isCountryChanged(unitType, country) || isEmptyResponse(response)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first AdConfig is inspected: the response counts as empty if it has no result list,
     * its first entry has no banners, or that entry has no ad unit.
     */
    private static boolean isEmptyResponse(CategoryListResponse response) {
        return response == null || response.getResult() == null || CollectionUtils.isEmpty((Collection<?>) response.getResult()) || CollectionUtils.isEmpty((Collection<?>) response.getResult().get(0).getBanners()) || response.getResult().get(0).getAdUnit() == null;
    }

    /**
     * Always fetches from the network at high priority. Both success and error clear the pending
     * entry for this unit type first, so a later fetch for the same type is not blocked.
     */
    static void fetchBanners(final BannerAdUnitType adUnitType, final String country, final BannerPrototype.DownloadListener listener) {
        new NetworkCache.BannerTask(adUnitType, country).setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.HIGH).build().observeOn(Schedulers.io()).subscribeOn(Schedulers.computation()).subscribe(new Consumer<CategoryListResponse>() {
            @Override
            public void accept(CategoryListResponse categoryListResponse) throws Exception {
                BannerUtils.onFetchSuccess(adUnitType, country, listener, categoryListResponse);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                BannerUtils.onFetchError(adUnitType, country, throwable);
            }
        });
    }

    private static void onFetchSuccess(BannerAdUnitType adUnitType, String country, BannerPrototype.DownloadListener listener, CategoryListResponse response) throws Exception {
        removeIfUnchanged(adUnitType.getType(), country);
        applyBanners(adUnitType.getType(), response, listener);
    }

    private static void onFetchError(BannerAdUnitType adUnitType, String country, Throwable throwable) throws Exception {
        removeIfUnchanged(adUnitType.getType(), country);
    }

    /**
     * Leaves the entry in place when it records a different country, so the check in needsUpdate
     * still sees the change.
     */
    private static void removeIfUnchanged(String unitType, String unitId) {
        synchronized (pendingDownloads) {
            if (!isCountryChanged(unitType, unitId)) {
                pendingDownloads.remove(unitType);
            }
        }
    }

    /**
     * Merges the first config's banners into the stored history and persists the merged list. A
     * banner is skipped only when its banner file already exists on disk and the history holds the
     * same id with an equal lastModified. An older entry with that id is dropped and the new one
     * is added and downloaded. A banner with no file on disk is always added and downloaded again.
     */
    private static void applyBanners(String type, CategoryListResponse response, BannerPrototype.DownloadListener listener) {
        if (CollectionUtils.isEmpty((Collection<?>) response.getResult())) {
            Log.debug("BannerUtils", "Data size is 0");
            return;
        }
        AdConfig adConfig = response.getResult().get(0);
        ArrayList bannerList = loadHistory(type);
        ArrayList<AdConfig.Banner> finalList = new ArrayList<>(bannerList);
        List<AdConfig.Banner> banners = adConfig.getBanners();
        for (AdConfig.Banner item : banners) {
            boolean shouldAdd = true;
            File latestDirectory = new File(getControlDir() + item.getAdUnitItemID());
            String[] fileList = latestDirectory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return BannerUtils.isBannerFile(dir, name);
                }
            });
            if (!CollectionUtils.isEmpty(fileList)) {
                File checkFile = new File(latestDirectory.getPath() + File.separator + fileList[0]);
                if (!CollectionUtils.isEmpty((Collection<?>) bannerList) && checkFile.exists()) {
                    Iterator it = bannerList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        AdConfig.Banner existingItem = (AdConfig.Banner) it.next();
                        if (existingItem.getAdUnitItemID().equals(item.getAdUnitItemID())) {
                            if (existingItem.getLastModified() == item.getLastModified()) {
                                shouldAdd = false;
                                break;
                            } else {
                                finalList.remove(existingItem);
                            }
                        }
                    }
                }
            }
            if (shouldAdd) {
                finalList.add(item);
                downloadBanner(item.getAdUnitItemID(), item.getAdImageURL(), listener);
            }
        }
        storeHistory(type, gson.toJson(finalList));
    }

    // Matches the 16:9 banner image whatever its extension.
    private static boolean isBannerFile(File dir, String file) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(file));
    }

    // Downloads the banner archive and unzips it into the control directory.
    private static void downloadBanner(final String itemId, String url, final BannerPrototype.DownloadListener listener) {
        final String controlDir = getControlDir();
        if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(url) || TextUtils.isEmpty(controlDir)) {
            return;
        }
        final File bannerFile = new File(controlDir, itemId);
        String downloadDir = getDownloadDir();
        // Both target paths are resolved canonically and must stay inside their base directories,
        // so an item id containing separators or ".." is rejected before anything is written.
        if (!isWithin(new File(controlDir), bannerFile) || !isWithin(new File(downloadDir), new File(downloadDir, itemId + ".zip"))) {
            Log.error("BannerUtils", "Invalid banner item id: " + itemId);
            return;
        }
        boolean isNew;
        // Check and insert happen under one lock, so two concurrent calls for the same item id
        // start only one download.
        synchronized (pendingDownloads) {
            isNew = !pendingDownloads.containsKey(itemId);
            if (isNew) {
                pendingDownloads.put(itemId, itemId);
            }
        }
        if (isNew) {
            // The zip is saved as itemId.zip under the download directory, then unzipped into the
            // control directory's item folder. The pending mark is cleared on success and on
            // failure, so a failed item can be retried later.
            buildDownloadTask(url, itemId + ".zip", getDownloadDir(), getDownloadKey("banner_" + itemId), 0).execute().observeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).flatMapCompletable(new Function<DownloadResult, CompletableSource>() {
                @Override
                public CompletableSource apply(DownloadResult response) throws Exception {
                    return BannerUtils.unzipAsync(bannerFile, response.getFile());
                }
            }).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    // The listener runs while the lock is held, so it must not block on another
                    // thread that needs pendingDownloads.
                    synchronized (pendingDownloads) {
                        pendingDownloads.remove(itemId);
                        if (listener != null) {
                            listener.onBannerDownload();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    synchronized (pendingDownloads) {
                        pendingDownloads.remove(itemId);
                    }
                }
            });
        }
    }

    /**
     * Appending the separator to the base prevents a sibling such as "banner_control2" from
     * matching "banner_control" as a prefix. An IOException during canonicalization counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the zip whether unzipping succeeds or fails, then rethrows any error so the
     * subscriber's error branch clears the pending mark.
     */
    private static CompletableSource unzipAsync(final File dstDir, final File zipFile) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                dstDir.mkdirs();
                try {
                    UnzipHelper.unzip(zipFile, dstDir);
                    if (zipFile.exists()) {
                        FileUtil.delete(zipFile);
                    }
                } catch (Throwable th) {
                    if (zipFile.exists()) {
                        FileUtil.delete(zipFile);
                    }
                    throw th;
                }
            }
        });
    }

    private static NetworkKey getDownloadKey(String imageUrl) {
        return DownloadKey.Factory.create(imageUrl);
    }

    /**
     * The subDir parameter is used as the file name inside dir, through createCacheFile.
     */
    private static DownloadTask buildDownloadTask(String url, String subDir, String dir, NetworkKey tag, int policy) {
        return new DownloadTaskBuilder().setUri(URI.create(url)).setFile(createCacheFile(subDir, dir)).setKey(tag).withDefaults().setPolicy(policy).build(NetworkTaskManagerProvider.getNetworkTaskManager());
    }

    private static String getDownloadDir() {
        return YMKNetworkAPI.getStorageRoot() + File.separator + "download" + File.separator + "banner";
    }

    /**
     * Creates parent directories and an empty file up front. A creation failure is only logged,
     * and the File is returned anyway.
     */
    private static File createCacheFile(String fileName, String dir) {
        File file = new File(dir, fileName);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
            Log.debug("Cache file created: " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.debug("Failed to create cache file: " + file.getAbsolutePath());
        }
        return file;
    }

    private static void storeHistory(String type, String json) {
        BannerPreferences.saveHistory(type, json);
    }

    private static ArrayList<AdConfig.Banner> loadHistory(String type) {
        return BannerPreferences.getHistory(type);
    }

    /**
     * Treats a missing time (0 or less) and a clock at or before the stored time as expired.
     * Otherwise it compares elapsed time: with a duration of 86400000 and a request 90000000 ms
     * ago, 90000000 >= 86400000 gives true.
     */
    static boolean isExpired(long lastRequest, long duration) {
        long now = System.currentTimeMillis();
        return lastRequest <= 0 || now <= lastRequest || now - lastRequest >= duration;
    }

    /**
     * True only when a non-empty value is stored under the unit type and it differs from country;
     * e.g. stored "US" with "TW" gives true, and nothing stored gives false. A null country would
     * throw here.
     */
    private static boolean isCountryChanged(String type, String country) {
        String lastCountry = pendingDownloads.get(type);
        return (TextUtils.isEmpty(lastCountry) || country.equals(lastCountry)) ? false : true;
    }

    /**
     * Reads the stored result for the type and returns the banner's rotation time with a floor of
     * 5000 ms: 3000 gives 5000, 8000 gives 8000. Any failure, such as a null response or an index
     * out of range, also gives 5000.
     */
    public static long getRotationPeriod(String type, int pos) {
        CategoryListResponse response = BannerPreferences.getResult(type);
        try {
            long rotationDuration = response.getResult().get(0).getBanners().get(pos).getRotationMS();
            if (rotationDuration <= 5000) {
                return 5000;
            }
            return rotationDuration;
        } catch (Exception e) {
            Log.debug("Failed to get rotation period: " + e);
            return 5000;
        }
    }

    /**
     * Resets locale, country and cached results first, then empties the control directory. The
     * directory step is skipped when it cannot be resolved.
     */
    public static void clearAll() {
        resetState();
        String controlDir = getControlDir();
        if (!TextUtils.isEmpty(controlDir)) {
            FileUtil.cleanDirectory(new File(controlDir));
        }
    }

    public enum DefaultLandingBrand {
        LIVE_CAM_FOUNDATION("LIVE_CAM_FOUNDATION", "YMK-Live-Cam-Foundation", BeautyMode.SKIN_TONER),
        LIVE_CAM_BLUSH("LIVE_CAM_BLUSH", "YMK-Live-Cam-Blush", BeautyMode.BLUSH),
        LIVE_CAM_LIPSTICK("LIVE_CAM_LIPSTICK", "YMK-Live-Cam-Lip-Color", BeautyMode.LIP_STICK),
        LIVE_CAM_EYE_LINER("LIVE_CAM_EYE_LINER", "YMK-Live-Cam-Eye-Liner", BeautyMode.EYE_LINES),
        LIVE_CAM_EYELASHES("LIVE_CAM_EYELASHES", "YMK-Live-Cam-Eyelashes", BeautyMode.EYE_LASHES),
        LIVE_CAM_EYE_SHADOW("LIVE_CAM_EYE_SHADOW", "YMK-Live-Cam-Eye-Shadow", BeautyMode.EYE_SHADOW),
        LIVE_CAM_EYE_BROW("LIVE_CAM_EYE_BROW", "YMK-Live-Cam-EyeBrow", BeautyMode.EYE_BROW),
        LIVE_CAM_EYE_COLOR("LIVE_CAM_EYE_COLOR", "YMK-Live-Cam-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_FOUNDATION("PHOTO_EDIT_FOUNDATION", "YMK-Photo-Edit-Foundation", BeautyMode.SKIN_TONER),
        PHOTO_EDIT_BLUSH("PHOTO_EDIT_BLUSH", "YMK-Photo-Edit-Blush", BeautyMode.BLUSH),
        PHOTO_EDIT_LIPSTICK("PHOTO_EDIT_LIPSTICK", "YMK-Photo-Edit-Lip-Color", BeautyMode.LIP_STICK),
        PHOTO_EDIT_CONTOUR("PHOTO_EDIT_CONTOUR", "YMK-Photo-Edit-Contour", BeautyMode.FACE_CONTOUR),
        PHOTO_EDIT_EYE_LINER("PHOTO_EDIT_EYE_LINER", "YMK-Photo-Edit-Eye-Liner", BeautyMode.EYE_LINES),
        PHOTO_EDIT_EYELASHES("PHOTO_EDIT_EYELASHES", "YMK-Photo-Edit-Eyelashes", BeautyMode.EYE_LASHES),
        PHOTO_EDIT_EYE_SHADOW("PHOTO_EDIT_EYE_SHADOW", "YMK-Photo-Edit-Eye-Shadow", BeautyMode.EYE_SHADOW),
        PHOTO_EDIT_EYE_BROWS("PHOTO_EDIT_EYE_BROWS", "YMK-Photo-Edit-Eyebrows", BeautyMode.EYE_BROW),
        PHOTO_EDIT_EYE_COLOR("PHOTO_EDIT_EYE_COLOR", "YMK-Photo-Edit-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_HAIR_COLOR("PHOTO_EDIT_HAIR_COLOR", "YMK-Photo-Edit-Hair-Color", BeautyMode.HAIR_DYE),
        PHOTO_EDIT_HAIR_STYLE("PHOTO_EDIT_HAIR_STYLE", "YMK-Photo-Edit-Hair-Style", BeautyMode.WIG),
        PHOTO_EDIT_EYE_WEAR("PHOTO_EDIT_EYE_WEAR", "YMK-Photo-Edit-Eyewear", BeautyMode.EYE_WEAR),
        PHOTO_EDIT_HEADBAND("PHOTO_EDIT_HEADBAND", "YMK-Photo-Edit-Headband", BeautyMode.HAIR_BAND),
        PHOTO_EDIT_NECKLACE("PHOTO_EDIT_NECKLACE", "YMK-Photo-Edit-Necklace", BeautyMode.NECKLACE),
        PHOTO_EDIT_EARRING("PHOTO_EDIT_EARRING", "YMK-Photo-Edit-Earrings", BeautyMode.EARRINGS),
        PHOTO_EDIT_HAT("PHOTO_EDIT_HAT", "YMK-Photo-Edit-Hat", BeautyMode.HAT);
        
        private final String adUnitId;
        private final BeautyMode beautyMode;
        private final String type;

        private DefaultLandingBrand(String type2, String unitId, BeautyMode mode) {
            this.type = type2;
            this.adUnitId = unitId;
            this.beautyMode = mode;
        }

        public String getAdUnitId() {
            return this.adUnitId;
        }

        /**
         * Collects ids in declaration order. BannerAdUnitType.DEFAULT_LANDING_BRAND uses this list
         * as its ad unit ids.
         */
        public static List<String> getAllAdUnitIds() {
            List<String> units = new ArrayList<>();
            for (DefaultLandingBrand brand : values()) {
                units.add(brand.getAdUnitId());
            }
            return units;
        }
    }

    /**
     * Each type string doubles as a preference key prefix and as the pendingDownloads key used for
     * country tracking.
     */
    public enum BannerAdUnitType {
        GENERIC_LAUNCHER_BANNER("GENERIC_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_LAUNCHER_BANNER_ROTATE")),
        CONSULTATION_LAUNCHER_BANNER("CONSULTATION_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_CONSULTATION_BANNER")),
        LAUNCHER_BANNER_BOTTOM("LAUNCHER_BANNER_BOTTOM", ImmutableList.of("live_show_card_android")),
        DEDEFP("DEDEFP", ImmutableList.of("YMK-Launcher-DeDEFP-Tile")),
        ONE_ON_ONE("ONE_ON_ONE", ImmutableList.of("BA_1-1_launcher_tile_android")),
        DEFAULT_LANDING_BRAND("DEFAULT_LANDING_BRAND", DefaultLandingBrand.getAllAdUnitIds());
        
        private final List<String> adUnitIds;
        private final String type;

        private BannerAdUnitType(String type2, List<String> unitIds) {
            this.type = type2;
            this.adUnitIds = unitIds;
        }

        public String getType() {
            return this.type;
        }

        public List<String> getAdUnitIds() {
            return this.adUnitIds;
        }
    }
}
