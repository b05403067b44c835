/*
 * Keeps launch-time settings in one shared key-value store: brand and consultation mode, quick
 * launch, camera benchmark results, server and session values, and lists of tried looks and SKUs.
 * Each accessor reads or writes one named key through the shared STORE, and a missing key yields
 * the default given at the call (false, 0, 0f or ""). The nested classes group related keys, and
 * several of them delegate to Benchmark, so one completion flag answers every "has a benchmark"
 * question. Benchmark keeps camera sizes in static fields rather than in the store, so those sizes
 * last only for the running process while the stored flags and scores persist.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

import android.content.Context;
import android.text.TextUtils;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.Resolution;

/**
 * Settings read early at launch (before the general preferences are needed): brand and
 * consultation mode, quick launch, camera benchmark results, server choices and version history.
 * Kept in one SharedPreferences file ("YMK_QUICK_LAUNCH").
 */
public class QuickLaunchPreferenceHelper {
    /**
     * The single store that the outer class and every nested class read and write, so a key
     * written through one accessor is visible to all the others.
     */
    private static final PreferenceStore STORE = new PreferenceStore("YMK_QUICK_LAUNCH");
    /**
     * Lists are saved as one joined string, so an item that itself contains a comma comes back
     * split into two items.
     */
    private static final String SEP = ",";

    private QuickLaunchPreferenceHelper() {
    }

    static PreferenceStore store() {
        return STORE;
    }

    /**
     * An unset or empty key gives a new empty list rather than [""]; "a,b" gives [a, b]. The
     * result is a fresh ArrayList each call, so callers may change it without touching the store
     * until they call setList.
     */
    static List<String> getList(String key) {
        String value = STORE.getString(key, "");
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(SEP)));
    }

    static void setList(String key, List<String> values) {
        // A null list is stored as "", which getList reads back as an empty list; an empty list
        // also joins to "".
        STORE.putString(key, values == null ? "" : TextUtils.join(SEP, values));
    }

    /**
     * Wipes every key in this store, including brand, quick launch and benchmark flags, but not
     * Benchmark's in-memory sizes, which keep their values until the process ends.
     */
    public static void clearAll() {
        STORE.clear();
    }

    public static String getString(String key) {
        return STORE.getString(key, "");
    }

    public static List<String> getStringList(String key) {
        return getList(key);
    }

    /** The quick-launch target page, or "" when quick launch is off. */
    public static String getValue(Context context) {
        // Reads QUICK_LAUNCH_VALUE, a different key from the QUICK_LAUNCH_PAGE that
        // Settings.getPageName reads, and returns "" whenever the enabled flag is false, even if a
        // value is stored. The context argument is not read.
        return isQuickLaunchEnabled() ? STORE.getString("QUICK_LAUNCH_VALUE", "") : "";
    }

    public static boolean isQuickLaunchEnabled() {
        return STORE.getBoolean("QUICK_LAUNCH_ENABLED", false);
    }

    public static boolean isLaunchSuppressed() {
        return STORE.getBoolean("LAUNCH_SUPPRESSED", false);
    }

    public static boolean isLocationEnabled() {
        return STORE.getBoolean("LOCATION_ENABLED", false);
    }

    public static void setLocationEnabled(boolean enabled) {
        STORE.putBoolean("LOCATION_ENABLED", enabled);
    }

    public static int getBuiltInDatabaseVersion() {
        return STORE.getInt("BUILT_IN_DATABASE_VERSION", 0);
    }

    public static void setBuiltInDatabaseVersion(int version) {
        STORE.putInt("BUILT_IN_DATABASE_VERSION", version);
    }

    public static long getConsultationTime() {
        return STORE.getLong("CONSULTATION_TIME", 0L);
    }

    public static void setConsultationTime(long time) {
        STORE.putLong("CONSULTATION_TIME", time);
    }

    public static String getConsultationServer() {
        return STORE.getString("CONSULTATION_SERVER", "");
    }

    public static void setConsultationServer(String server) {
        STORE.putString("CONSULTATION_SERVER", server);
    }

    public static String getConsultationRegion() {
        return STORE.getString("CONSULTATION_REGION", "");
    }

    public static void setConsultationRegion(String region) {
        STORE.putString("CONSULTATION_REGION", region);
    }

    public static String getCountryCode() {
        return STORE.getString("COUNTRY_CODE", "");
    }

    public static String getLastInitUrl() {
        return STORE.getString("LAST_INIT_URL", "");
    }

    public static void setLastInitUrl(String url) {
        STORE.putString("LAST_INIT_URL", url);
    }

    public static String getRequester() {
        return STORE.getString("REQUESTER", "");
    }

    public static String getSessionId() {
        return STORE.getString("SESSION_ID", "");
    }

    public static void setSessionId(String sessionId) {
        STORE.putString("SESSION_ID", sessionId);
    }

    public static String getAdvertisingId() {
        return STORE.getString("ADVERTISING_ID", "");
    }

    public static void setAdvertisingId(String id) {
        STORE.putString("ADVERTISING_ID", id);
    }

    public static String getLatestVersion() {
        return STORE.getString("LATEST_VERSION", "");
    }

    public static void setLatestVersion(String version) {
        STORE.putString("LATEST_VERSION", version);
    }

    /** Versions this install has run, oldest first, separated by ';' (e.g. "5.28.1;5.30.2"). */
    public static String getVersionHistory() {
        return STORE.getString("VERSION_HISTORY", "");
    }

    public static String getVersionHistories() {
        return getVersionHistory();
    }

    public static boolean isBatchModeEnabled() {
        return STORE.getBoolean("BATCH_MODE", false);
    }

    public static void setBatchModeEnabled(boolean enabled) {
        STORE.putBoolean("BATCH_MODE", enabled);
    }

    public static boolean isColorPickerModeEnabled() {
        return STORE.getBoolean("COLOR_PICKER_MODE", false);
    }

    public static void setColorPickerModeEnabled(boolean enabled) {
        STORE.putBoolean("COLOR_PICKER_MODE", enabled);
    }

    public static void setNormalModeEnabled(boolean enabled) {
        STORE.putBoolean("NORMAL_MODE", enabled);
    }

    /**
     * Same answer as LaunchPreference.hasBenchmarkResult, Settings.hasBenchmark and
     * BenchmarkPrefs.isBenchmarkDone, since all read the one completion flag.
     */
    public static boolean isGpuBenchmarked() {
        return Benchmark.isCompleted();
    }

    public static int getCameraBiggestResolution(int facing) {
        // One key per camera facing value, so facing 1 is stored under
        // "CAMERA_BIGGEST_RESOLUTION_1"; an unrecorded facing gives 0.
        return STORE.getInt("CAMERA_BIGGEST_RESOLUTION_" + facing, 0);
    }

    public static List<String> getTriedLooks() {
        return getList("TRIED_LOOKS");
    }

    public static void saveTriedLooks(List<String> looks) {
        setList("TRIED_LOOKS", looks);
    }

    public static List<String> getTriedSkus() {
        return getList("TRIED_SKUS");
    }

    public static void saveTriedSkus(List<String> skus) {
        setList("TRIED_SKUS", skus);
    }

    public static String getBrandWatermarkUri() {
        return BrandPreference.getWatermarkUri();
    }

    public static void saveInitSetting(Object setting) {
        // Stores the object's String.valueOf text, not the object, so only that text can be read
        // back; null is saved as "".
        STORE.putString("INIT_SETTING", setting == null ? "" : String.valueOf(setting));
    }

    public static void saveInitOption(Object option) {
        STORE.putString("INIT_OPTION", option == null ? "" : String.valueOf(option));
    }

    public static void setLaunchConfig(Object config) {
        STORE.putString("LAUNCH_CONFIG", config == null ? "" : String.valueOf(config));
    }

    /** Brand (store) and consultation mode settings and the files a brand ships. */
    public static final class BrandPreference {
        private BrandPreference() {
        }

        private static String path(String key) {
            // Every file path is stored under "BRAND_" plus its key, so "LOGO_PATH" lives at
            // "BRAND_LOGO_PATH"; an unset path reads as "".
            return STORE.getString("BRAND_" + key, "");
        }

        private static void setPath(String key, String path) {
            STORE.putString("BRAND_" + key, path);
        }

        private static void clearPath(String key) {
            // Removing the key, rather than writing "", makes later reads fall back to the default
            // "".
            STORE.remove("BRAND_" + key);
        }

        public static boolean isEnabled() {
            return STORE.getBoolean("BRAND_ENABLED", false);
        }

        public static boolean isBrandMode() {
            // With BRAND_ENABLED true, this and isConsultationEnabled are exclusive: consultation
            // false gives brand mode, consultation true gives consultation mode. With
            // BRAND_ENABLED false, both are false whatever the consultation flag holds.
            return isEnabled() && !isConsultation();
        }

        public static boolean isBrandModeEnabled() {
            return isBrandMode();
        }

        public static boolean isInBrandMode() {
            // Unlike isBrandMode, this is true in consultation mode too, because it checks only
            // the enabled flag.
            return isEnabled();
        }

        public static boolean isConsultation() {
            // Raw flag, read without the enabled check; callers wanting the effective mode use
            // isConsultationEnabled.
            return STORE.getBoolean("BRAND_CONSULTATION", false);
        }

        public static boolean isConsultationEnabled() {
            return isEnabled() && isConsultation();
        }

        public static boolean isConsultationMode() {
            return isConsultationEnabled();
        }

        /** Whether the brand's SKUs have never been synced, so entering downloads them all. */
        public static boolean needsSkuUpdate() {
            // Any date of zero or below counts as never synced, including a cache that was never
            // written.
            return face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModifiedDateCacheUtils.BRAND_SKU_STATUS.getModifiedDate() <= 0L;
        }

        public static boolean isCollageEnabled() {
            return STORE.getBoolean("BRAND_COLLAGE_ENABLED", false);
        }

        public static boolean isLogEnabled() {
            return STORE.getBoolean("BRAND_LOG_ENABLED", false);
        }

        public static boolean isPromotionDisabled() {
            return STORE.getBoolean("BRAND_PROMOTION_DISABLED", false);
        }

        public static boolean isGhostEnabled() {
            return STORE.getBoolean("BRAND_GHOST_ENABLED", false);
        }

        public static String getBrandId() {
            // Brand scalar settings sit directly under "BRAND_"-prefixed keys, not through path(),
            // yet reset removes them the same way.
            return STORE.getString("BRAND_ID", "");
        }

        public static String getBrandSetting() {
            return STORE.getString("BRAND_SETTING", "");
        }

        public static String getCategory() {
            return STORE.getString("BRAND_CATEGORY", "");
        }

        public static String getConsultationId() {
            return STORE.getString("BRAND_CONSULTATION_ID", "");
        }

        public static long getConsultationEndTime() {
            return STORE.getLong("BRAND_CONSULTATION_END_TIME", 0L);
        }

        public static void setConsultationEndTime(long time) {
            STORE.putLong("BRAND_CONSULTATION_END_TIME", time);
        }

        public static long getConsultationExpiredDate() {
            return STORE.getLong("BRAND_CONSULTATION_EXPIRED_DATE", 0L);
        }

        public static String getLocale() {
            return STORE.getString("BRAND_LOCALE", "");
        }

        public static String getRecommendSkuName() {
            return STORE.getString("BRAND_RECOMMEND_SKU_NAME", "");
        }

        public static String getSku() {
            return STORE.getString("BRAND_SKU", "");
        }

        public static String getCustomerLogoOption() {
            // Returns the same stored string as getCustomerLogoPaths; both names read one key.
            return getCustomerLogoPaths();
        }

        public static String getSeriesLogoOption() {
            return getSkuSeriesLogoPaths();
        }

        public static String getCustomerLogoPaths() {
            return path("CUSTOMER_LOGO_PATHS");
        }

        public static void setCustomerLogoPaths(String paths) {
            setPath("CUSTOMER_LOGO_PATHS", paths);
        }

        public static String getSkuSeriesLogoPaths() {
            return path("SKU_SERIES_LOGO_PATHS");
        }

        public static void setSkuSeriesLogoPaths(String paths) {
            setPath("SKU_SERIES_LOGO_PATHS", paths);
        }

        public static void setSeriesCustomerUrls(String urls) {
            setPath("SERIES_CUSTOMER_URLS", urls);
        }

        public static String getLogoPath() {
            return path("LOGO_PATH");
        }

        public static String getCoBrandingLogoPath() {
            return path("CO_BRANDING_LOGO_PATH");
        }

        public static void setCoBrandingLogoPath(String path) {
            setPath("CO_BRANDING_LOGO_PATH", path);
        }

        public static String getWatermarkPath() {
            return path("WATERMARK_PATH");
        }

        public static void setWatermarkPath(String path) {
            setPath("WATERMARK_PATH", path);
        }

        public static String getWatermarkUri() {
            String path = getWatermarkPath();
            return TextUtils.isEmpty(path) ? "" : "file://" + path;
        }

        public static String getLiveFramePath() {
            return path("LIVE_FRAME_PATH");
        }

        public static void setLiveFramePath(String path) {
            setPath("LIVE_FRAME_PATH", path);
        }

        public static void clearLiveFramePath() {
            clearPath("LIVE_FRAME_PATH");
        }

        public static String getQrCodePagePath() {
            return path("QR_CODE_PAGE_PATH");
        }

        public static void setQrCodePagePath(String path) {
            setPath("QR_CODE_PAGE_PATH", path);
        }

        public static void clearQrCodePagePath() {
            clearPath("QR_CODE_PAGE_PATH");
        }

        public static String getSharePagePath() {
            return path("SHARE_PAGE_PATH");
        }

        public static void setSharePagePath(String path) {
            setPath("SHARE_PAGE_PATH", path);
        }

        public static void clearSharePagePath() {
            clearPath("SHARE_PAGE_PATH");
        }

        public static String getIbonPagePath() {
            return path("IBON_PAGE_PATH");
        }

        public static void setIbonPagePath(String path) {
            setPath("IBON_PAGE_PATH", path);
        }

        public static void clearIbonPagePath() {
            clearPath("IBON_PAGE_PATH");
        }

        public static String getExpiredBrandPagePath() {
            return path("EXPIRED_BRAND_PAGE_PATH");
        }

        public static void setExpiredBrandPagePath(String path) {
            setPath("EXPIRED_BRAND_PAGE_PATH", path);
        }

        public static void clearExpiredBrandPagePath() {
            clearPath("EXPIRED_BRAND_PAGE_PATH");
        }

        public static String getVirtualTryonFilterPagePath() {
            return path("VIRTUAL_TRYON_FILTER_PAGE_PATH");
        }

        public static void setVirtualTryonFilterPagePath(String path) {
            setPath("VIRTUAL_TRYON_FILTER_PAGE_PATH", path);
        }

        public static void clearVirtualTryonFilterPagePath() {
            clearPath("VIRTUAL_TRYON_FILTER_PAGE_PATH");
        }

        public static String getPromotionPagePath(String pageName) {
            // One key per page name, so page "sale" is stored under
            // "BRAND_PROMOTION_PAGE_PATH_sale"; reset clears every such page because they share
            // the prefix.
            return path("PROMOTION_PAGE_PATH_" + pageName);
        }

        public static void setPromotionPagePath(String pageName, String path) {
            setPath("PROMOTION_PAGE_PATH_" + pageName, path);
        }

        public static void clearPromotionPagePath(String pageName) {
            clearPath("PROMOTION_PAGE_PATH_" + pageName);
        }

        /** Leaves brand mode: clears every brand setting and file path. */
        public static void reset() {
            List<String> keys = new ArrayList<>();
            // Keys are gathered first and removed after the loop, so the store is not changed
            // while its key set is being walked. Keys such as CONSULTATION_TIME or
            // CONSULTATION_STORE_ID lack the prefix and survive.
            for (String key : STORE.getPreferences().getAll().keySet()) {
                if (key.startsWith("BRAND_")) {
                    keys.add(key);
                }
            }
            STORE.removeAll(keys);
        }
    }

    /** Consultation (store) mode as set up at launch. */
    public static final class Consultation {
        private Consultation() {
        }

        public static boolean isEnabled() {
            // Same result as BrandPreference.isConsultationEnabled, so it is false unless the
            // brand flag is also on.
            return BrandPreference.isConsultationEnabled();
        }

        public static String getStoreId() {
            return STORE.getString("CONSULTATION_STORE_ID", "");
        }
    }

    /** Whether the camera features are switched off for this install. */
    public static final class CameraPreference {
        private CameraPreference() {
        }

        public static boolean isDisabled() {
            return STORE.getBoolean("CAMERA_DISABLED", false);
        }
    }

    /** The GPU benchmark result recorded at launch and its report state. */
    public static final class LaunchPreference {
        private LaunchPreference() {
        }

        public static boolean hasBenchmarkResult() {
            return Benchmark.isCompleted();
        }

        public static boolean isReportPending() {
            // Until clearReportPending writes false, the default follows the benchmark: pending
            // once a benchmark has completed, not pending before. After the explicit write, later
            // benchmarks do not make it pending again.
            return STORE.getBoolean("LAUNCH_REPORT_PENDING", hasBenchmarkResult());
        }

        public static void clearReportPending() {
            STORE.putBoolean("LAUNCH_REPORT_PENDING", false);
        }

        public static float getGpuScore() {
            return Benchmark.getGpuScore();
        }

        /** 0 (low) to 2 (high), by the GPU score. */
        public static int getGpuLevel() {
            float score = getGpuScore();
            // Worked example: a score of 72 gives 2, 45 gives 1, 29.9 gives 0. An unset score
            // reads 0f and so gives level 0.
            return score >= 60f ? 2 : score >= 30f ? 1 : 0;
        }
    }

    /**
     * Camera benchmark results. Scores and rates are stored; the measured sizes (camera types)
     * are held for this process, as they were measured on it.
     */
    public static final class Benchmark {
        /**
         * The four size fields are static and never written to the store, so after a restart they
         * are null while flags such as BENCHMARK_COMPLETED may still read true.
         */
        private static Object resolution;
        private static Object previewResolution;
        private static Object frameSize;
        private static Object benchmarkSize;

        private Benchmark() {
        }

        public static boolean isInitialized() {
            return STORE.getBoolean("BENCHMARK_INITIALIZED", false);
        }

        public static void setInitialized() {
            STORE.putBoolean("BENCHMARK_INITIALIZED", true);
        }

        public static boolean isCompleted() {
            return STORE.getBoolean("BENCHMARK_COMPLETED", false);
        }

        public static void markCompleted() {
            STORE.putBoolean("BENCHMARK_COMPLETED", true);
        }

        public static boolean isSaved() {
            return STORE.getBoolean("BENCHMARK_SAVED", false);
        }

        public static void markSaved() {
            STORE.putBoolean("BENCHMARK_SAVED", true);
        }

        public static void setSource(String source) {
            STORE.putString("BENCHMARK_SOURCE", source);
        }

        public static void setCloudResult(String version) {
            STORE.putString("BENCHMARK_CLOUD_VERSION", version);
        }

        /**
         * Writes the size to memory and both frame rates to the store, then sets the completion
         * flag, so isCompleted turns true only after both rates are stored.
         */
        public static void setBenchmark(Object size, float cpuFps, float gpuFps) {
            benchmarkSize = size;
            STORE.put("BENCHMARK_CPU_FPS", cpuFps);
            STORE.put("BENCHMARK_GPU_FPS", gpuFps);
            markCompleted();
        }

        public static float getCpuBenchmark() {
            return STORE.getFloat("BENCHMARK_CPU_FPS", 0f);
        }

        public static float getGpuBenchmark() {
            return STORE.getFloat("BENCHMARK_GPU_FPS", 0f);
        }

        /** The better of the two measured frame rates. */
        public static float getBenchmarkFps() {
            // Worked example: cpu 12.5 and gpu 27.0 give 27.0. With neither rate stored, both read
            // 0f and the result is 0f.
            return Math.max(getCpuBenchmark(), getGpuBenchmark());
        }

        public static float getFpsLimit() {
            // When no limit has been stored, a limit of 15 frames per second is assumed.
            return STORE.getFloat("BENCHMARK_FPS_LIMIT", 15f);
        }

        public static float getBenchmarkScore() {
            // Takes the higher of the two stored scores; with neither set, the result is 0f.
            return Math.max(getCpuScore(), getGpuScore());
        }

        public static void setCpuScore(float score) {
            STORE.put("BENCHMARK_CPU_SCORE", score);
        }

        public static float getCpuScore() {
            return STORE.getFloat("BENCHMARK_CPU_SCORE", 0f);
        }

        public static void setGpuScore(float score) {
            STORE.put("BENCHMARK_GPU_SCORE", score);
        }

        public static float getGpuScore() {
            return STORE.getFloat("BENCHMARK_GPU_SCORE", 0f);
        }

        public static void setVideoScore(float score) {
            STORE.put("BENCHMARK_VIDEO_SCORE", score);
        }

        public static void setShotScore(float score) {
            STORE.put("BENCHMARK_SHOT_SCORE", score);
        }

        public static void setFrontScore(float score) {
            STORE.put("BENCHMARK_FRONT_SCORE", score);
        }

        public static void setBackScore(float score) {
            STORE.put("BENCHMARK_BACK_SCORE", score);
        }

        public static float getFrontScore() {
            return STORE.getFloat("BENCHMARK_FRONT_SCORE", 0f);
        }

        public static float getBackScore() {
            return STORE.getFloat("BENCHMARK_BACK_SCORE", 0f);
        }

        public static void setResolution(Object value) {
            resolution = value;
        }

        /** The measured resolution; before one is measured in this process, the lowest quality (640x480). */
        @SuppressWarnings("unchecked")
        public static <T> T getResolution() {
            // Falls back in order: the explicitly set resolution, then the size given to
            // setBenchmark, then a new 640x480 Resolution made on each call. The cast is
            // unchecked, so a caller whose T differs from the stored object's type fails with
            // ClassCastException at its assignment, not here.
            return (T) (resolution != null ? resolution : benchmarkSize != null ? benchmarkSize : new Resolution(640, 480));
        }

        public static void setPreviewResolution(Object value) {
            previewResolution = value;
        }

        /** The measured preview resolution; before a benchmark in this process, the lowest quality (640x480). */
        @SuppressWarnings("unchecked")
        public static <T> T getPreviewResolution() {
            // Unlike getResolution, this does not fall back to the benchmark size.
            return (T) (previewResolution != null ? previewResolution : new Resolution(640, 480));
        }

        public static void setFrameSize(Object value) {
            frameSize = value;
        }

        @SuppressWarnings("unchecked")
        public static <T> T getFrameSize() {
            // No default here: with neither frameSize nor a benchmark size set in this process,
            // the result is null, so callers must check for it.
            return (T) (frameSize != null ? frameSize : benchmarkSize);
        }
    }

    /** The skin-care camera's benchmark state and whether its result is reported. */
    public static final class BenchmarkPrefs {
        private BenchmarkPrefs() {
        }

        public static boolean isBenchmarkDone() {
            return Benchmark.isCompleted();
        }

        public static boolean isResultPending() {
            // Pending from first launch until markResultReported is called, whether or not a
            // benchmark has run; this flag is separate from LaunchPreference's
            // LAUNCH_REPORT_PENDING.
            return !STORE.getBoolean("BENCHMARK_RESULT_REPORTED", false);
        }

        public static void markResultReported() {
            STORE.putBoolean("BENCHMARK_RESULT_REPORTED", true);
        }

        public static int getResultCode() {
            // 0 once the benchmark has completed, -1 before.
            return Benchmark.isCompleted() ? 0 : -1;
        }

        public static String getResultDetail() {
            // Built from the stored rates, so before a benchmark it reads "cpu=0.0,gpu=0.0"; with
            // rates 24.5 and 31 it reads "cpu=24.5,gpu=31.0".
            return "cpu=" + Benchmark.getCpuBenchmark() + ",gpu=" + Benchmark.getGpuBenchmark();
        }
    }

    /** Quick launch (open straight into a page) and the benchmark a quick launch relies on. */
    public static final class Settings {
        private Settings() {
        }

        public static boolean isQuickLaunchEnabled() {
            return QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        }

        public static boolean isQuickLaunch() {
            // Needs both the outer enabled flag and a non-empty page name; either one alone gives
            // false.
            return isQuickLaunchEnabled() && hasLaunchTarget();
        }

        public static boolean hasLaunchTarget() {
            return !TextUtils.isEmpty(getPageName());
        }

        public static String getPageName() {
            return STORE.getString("QUICK_LAUNCH_PAGE", "");
        }

        public static String getSourceName() {
            return STORE.getString("QUICK_LAUNCH_SOURCE", "");
        }

        public static void clearQuickLaunch() {
            // Removes only the page and source, so afterwards isQuickLaunch is false while
            // isQuickLaunchEnabled keeps its stored value.
            STORE.remove("QUICK_LAUNCH_PAGE", "QUICK_LAUNCH_SOURCE");
        }

        public static boolean hasBenchmark() {
            return Benchmark.isCompleted();
        }

        public static void setSource(String source) {
            Benchmark.setSource(source);
        }

        public static void setFrameSize(Object size) {
            Benchmark.setFrameSize(size);
        }

        public static <T> T getFrameSize() {
            return Benchmark.getFrameSize();
        }

        public static void setBenchmark(Object size, float cpuFps, float gpuFps) {
            // Same effect as Benchmark.setBenchmark: the size is kept in memory, the rates are
            // stored, and the completion flag is set.
            Benchmark.setBenchmark(size, cpuFps, gpuFps);
        }

        public static void setCpuScore(float score) {
            Benchmark.setCpuScore(score);
        }

        public static void setGpuScore(float score) {
            Benchmark.setGpuScore(score);
        }

        public static float getBenchmarkFps() {
            return Benchmark.getBenchmarkFps();
        }

        public static float getCpuBenchmark() {
            return Benchmark.getCpuBenchmark();
        }

        public static float getGpuBenchmark() {
            return Benchmark.getGpuBenchmark();
        }

        public static void save() {
            // Only sets the saved flag; the scores and rates are already stored when their setters
            // run.
            Benchmark.markSaved();
        }
    }
}
