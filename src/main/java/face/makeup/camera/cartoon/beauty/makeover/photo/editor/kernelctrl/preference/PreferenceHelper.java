/*
 * Static accessors over one PreferenceStore, each tied to a fixed key or to a key built from a
 * prefix plus an id, with a default returned when the key is absent. Lists are kept as one
 * comma-joined string: getList splits it and setList joins it, and the banner, collage,
 * collection, SKU language, feature room and saved look lists all use this pair. Several methods
 * share a key under two names, so either name reaches the same value. Time checks compare
 * System.currentTimeMillis with millisecond stamps stored here.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.LanguageFilter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's general settings, kept in one SharedPreferences file ("MAKEUP_SETTINGS").
 */
public class PreferenceHelper {
    private static final String NAME = "MAKEUP_SETTINGS";
    /**
     * Created once when the class loads; every method here reads and writes through this one
     * instance, which getPreferences also hands out.
     */
    private static final PreferenceStore STORE = new PreferenceStore(NAME);
    /**
     * List items must not contain a comma, since getList splits the stored string on every comma.
     */
    private static final String SEP = ",";

    /**
     * A fixed count returned by getRatingThreshold; it is not stored, so the preferences cannot
     * change it.
     */
    private static final int RATING_THRESHOLD = 3;
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long RATE_US_INTERVAL = 7L * 24 * 60 * 60 * 1000;

    private PreferenceHelper() {
    }

    /**
     * Callers get the same store instance, so their writes are seen by every accessor here.
     */
    public static PreferenceStore getPreferences() {
        return STORE;
    }

    // ---- generic access ----

    public static boolean getBoolean(String key, boolean defValue) {
        return STORE.getBoolean(key, defValue);
    }

    /**
     * setBoolean and putBoolean are interchangeable; both call STORE.putBoolean.
     */
    public static void setBoolean(String key, boolean value) {
        STORE.putBoolean(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        STORE.putBoolean(key, value);
    }

    public static int getInt(String key, int defValue) {
        return STORE.getInt(key, defValue);
    }

    /**
     * setInt and putInt both call STORE.putInt on the same key.
     */
    public static void setInt(String key, int value) {
        STORE.putInt(key, value);
    }

    public static void putInt(String key, int value) {
        STORE.putInt(key, value);
    }

    /** Adds one to the stored number, starting from defValue. */
    public static int increaseInt(String key, int defValue) {
        // The read, the add and the write are separate steps. A missing key with defValue 0
        // becomes 1, which is both stored and returned; Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE.
        int value = STORE.getInt(key, defValue) + 1;
        STORE.putInt(key, value);
        return value;
    }

    public static long getLong(String key, long defValue) {
        return STORE.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        STORE.putLong(key, value);
    }

    public static String getString(String key, String defValue) {
        return STORE.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        STORE.putString(key, value);
    }

    public static Set<String> getStringSet(String key, Set<String> defValues) {
        return STORE.getStringSet(key, defValues);
    }

    public static void putStringSet(String key, Set<String> values) {
        STORE.putStringSet(key, values);
    }

    /**
     * The put overloads pick the typed writer by argument type: put(key, 5) stores an int,
     * put(key, 5L) a long and put(key, 5f) a float.
     */
    public static void put(String key, String value) {
        STORE.putString(key, value);
    }

    public static void put(String key, int value) {
        STORE.putInt(key, value);
    }

    public static void put(String key, long value) {
        STORE.putLong(key, value);
    }

    /**
     * Floats go through STORE.put; getTemplateVersion reads them back with getFloat.
     */
    public static void put(String key, float value) {
        STORE.put(key, value);
    }

    public static void put(String key, boolean value) {
        STORE.putBoolean(key, value);
    }

    /**
     * remove, removeValue and resetValue all call STORE.remove on the key.
     */
    public static void remove(String key) {
        STORE.remove(key);
    }

    public static void removeValue(String key) {
        STORE.remove(key);
    }

    /** Puts a key back to "not set", so its reader falls back to its default. */
    public static void resetValue(String key) {
        STORE.remove(key);
    }

    public static void clearAll() {
        // Empties STORE, so every getter here falls back to its default and getLaunchTime writes a
        // new time on its next call.
        STORE.clear();
    }

    private static List<String> getList(String key) {
        // An absent or empty value gives a new empty list. Otherwise the string is split on
        // commas, e.g. "a,b,c" gives [a, b, c], and split drops trailing empty items, so "a,b,"
        // also gives [a, b].
        String value = STORE.getString(key, "");
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        // A fresh ArrayList each time, so callers may change it without touching the store.
        return new ArrayList<>(Arrays.asList(value.split(SEP)));
    }

    private static void setList(String key, Collection<String> values) {
        // A null collection stores an empty string, which getList reads back as an empty list;
        // TextUtils.join writes each item's text between commas.
        STORE.putString(key, values == null ? "" : TextUtils.join(SEP, values));
    }

    // ---- banners ----

    public static List<String> getShownBannerIds() {
        return getList("SHOWN_BANNER_IDS");
    }

    public static void addShownBannerIds(String... ids) {
        // A LinkedHashSet keeps first-seen order and drops repeats: stored "a,b" plus ids b and c
        // saves "a,b,c".
        Set<String> all = new LinkedHashSet<>(getShownBannerIds());
        all.addAll(Arrays.asList(ids));
        setList("SHOWN_BANNER_IDS", all);
    }

    public static void clearShownBannerIds() {
        // With the key gone, getShownBannerIds returns an empty list.
        STORE.remove("SHOWN_BANNER_IDS");
    }

    public static boolean getBannerRacingMode() {
        return STORE.getBoolean("BANNER_RACING_MODE", false);
    }

    public static void setBannerRacingMode(boolean racing) {
        STORE.putBoolean("BANNER_RACING_MODE", racing);
    }

    public static boolean isRacingMode() {
        return getBannerRacingMode();
    }

    public static String getLauncherBannerLastSeenId() {
        return STORE.getString("LAUNCHER_BANNER_LAST_SEEN_ID", "");
    }

    public static void clearLauncherBannerLastSeenId() {
        STORE.remove("LAUNCHER_BANNER_LAST_SEEN_ID");
    }

    public static void resetAdShown(String adUnitId) {
        // The key is AD_SHOWN_ plus the ad unit id, so only that unit's entry is removed.
        STORE.remove("AD_SHOWN_" + adUnitId);
    }

    // ---- content, templates and caches ----

    public static String getCollageContentVer() {
        return STORE.getString("COLLAGE_CONTENT_VER", "");
    }

    public static String getHtmlPackUrl() {
        return STORE.getString("IBON_HTML_PACK_URL", "");
    }

    public static void setHtmlPackUrl(String url) {
        STORE.putString("IBON_HTML_PACK_URL", url);
    }

    /**
     * Removes the key that getHtmlPackUrl and getIbonUrl both read, so both then return an empty
     * string.
     */
    public static void removeIbonHtmlPackUrl() {
        STORE.remove("IBON_HTML_PACK_URL");
    }

    /**
     * Reads the same IBON_HTML_PACK_URL key as getHtmlPackUrl.
     */
    public static String getIbonUrl() {
        return getHtmlPackUrl();
    }

    public static void setCollages(List<String> collages) {
        setList("IBON_COLLAGES", collages);
    }

    /**
     * Reads the IBON_COLLAGES list that setCollages writes.
     */
    public static List<String> getConsultationCollageGuids() {
        return getList("IBON_COLLAGES");
    }

    public static void setCollectionGuids(List<String> guids) {
        setList("COLLECTION_GUIDS", guids);
    }

    /**
     * Reads the COLLECTION_GUIDS list that setCollectionGuids writes.
     */
    public static List<String> getInplacePromoteCollection() {
        return getList("COLLECTION_GUIDS");
    }

    public static void removeCollectionRecord(String guid) {
        List<String> guids = getList("COLLECTION_GUIDS");
        // Only the first match is removed, and the list is written back only when something was
        // removed, so an absent guid leaves the store as it was.
        if (guids.remove(guid)) {
            setList("COLLECTION_GUIDS", guids);
        }
    }

    public static String getInitResponseJson() {
        // Defaults to "{}", so an unset cache still reads as an empty JSON object.
        return STORE.getString("INIT_RESPONSE_JSON", "{}");
    }

    public static void setInitResponseJson(String json) {
        STORE.putString("INIT_RESPONSE_JSON", json);
    }

    public static String getIapListingJson() {
        return STORE.getString("IAP_LISTING_JSON", "");
    }

    public static void setMetadataJson(String json) {
        STORE.putString("METADATA_JSON", json);
    }

    public static void setConfigCache(String json) {
        STORE.putString("CONFIG_CACHE", json);
    }

    public static void setShareConfig(String json) {
        STORE.putString("SHARE_CONFIG", json);
    }

    /**
     * Read with getFloat to match the float that setTemplateVersion writes through STORE.put.
     */
    public static float getTemplateVersion(float defValue) {
        return STORE.getFloat("TEMPLATE_VERSION", defValue);
    }

    public static void setTemplateVersion(float version) {
        STORE.put("TEMPLATE_VERSION", version);
    }

    public static int getSavedVersionCode(int defValue) {
        return STORE.getInt("SAVED_VERSION_CODE", defValue);
    }

    public static void setSavedVersionCode(int versionCode) {
        STORE.putInt("SAVED_VERSION_CODE", versionCode);
    }

    public static void removeBeautyCategoryLastModified(String key) {
        // The key is a prefix plus the category key, so each category's entry is removed on its
        // own; removeBeautyFilmTotalCount does the same with the category id.
        STORE.remove("BEAUTY_CATEGORY_LAST_MODIFIED_" + key);
    }

    public static void removeBeautyFilmTotalCount(long categoryId) {
        STORE.remove("BEAUTY_FILM_TOTAL_COUNT_" + categoryId);
    }

    public static String getRecentShopItemIds() {
        return STORE.getString("RECENT_SHOP_ITEM_IDS", "");
    }

    public static void setRecentShopItemIds(String ids) {
        STORE.putString("RECENT_SHOP_ITEM_IDS", ids);
    }

    public static SkuPreference getSkuPreference() {
        // A new LanguageFilter is built from the stored SKU_LANGUAGES list on each call; with
        // nothing stored it gets an empty list.
        return new LanguageFilter(getList("SKU_LANGUAGES"));
    }

    public static void setSkuPreference(SkuPreference preference) {
        // Only a LanguageFilter's languages are kept; any other SkuPreference, or null, stores an
        // empty list.
        setList("SKU_LANGUAGES", preference instanceof LanguageFilter
                ? ((LanguageFilter) preference).getLanguages() : Collections.<String>emptyList());
    }

    // ---- logos ----

    public static String getCustomerLogoPaths() {
        return STORE.getString("CUSTOMER_LOGO_PATHS", "");
    }

    public static void saveCustomerLogoPaths(String serialized) {
        STORE.putString("CUSTOMER_LOGO_PATHS", serialized);
    }

    public static String getSkuSeriesLogoPaths() {
        return STORE.getString("SKU_SERIES_LOGO_PATHS", "");
    }

    public static void saveSkuSeriesLogoPaths(String serialized) {
        STORE.putString("SKU_SERIES_LOGO_PATHS", serialized);
    }

    public static String getSkuSeriesImageUrls() {
        return STORE.getString("SKU_SERIES_IMAGE_URLS", "");
    }

    public static void setSeriesCustomerUrls(String serialized) {
        // Writes SKU_SERIES_IMAGE_URLS, the key getSkuSeriesImageUrls reads.
        STORE.putString("SKU_SERIES_IMAGE_URLS", serialized);
    }

    // ---- rating ----

    public static boolean isRatingEnabled() {
        // Rating stays enabled until setHasRatedApp stores true under HAS_RATE_THIS_APP.
        return !STORE.getBoolean("HAS_RATE_THIS_APP", false);
    }

    public static void setHasRatedApp(boolean rated) {
        STORE.putBoolean("HAS_RATE_THIS_APP", rated);
    }

    public static int getRatingCounter() {
        return STORE.getInt("RATING_COUNTER", 0);
    }

    /**
     * The counter is stored as given; nothing in this class compares it with getRatingThreshold.
     */
    public static void setRatingCounter(int counter) {
        STORE.putInt("RATING_COUNTER", counter);
    }

    public static int getRatingThreshold() {
        return RATING_THRESHOLD;
    }

    public static void markRatingDialogShown() {
        // markRatingDialogShown stores a flag and recordRatingDialogShown a time stamp; they use
        // different keys and neither changes the other.
        STORE.putBoolean("RATING_DIALOG_SHOWN", true);
    }

    public static void recordRatingDialogShown() {
        STORE.putLong("RATING_DIALOG_SHOWN_TIME", System.currentTimeMillis());
    }

    public static void setRateUsShown() {
        // setRateUsShown and resetRateUsTimer write the same RATE_US_SHOWN_TIME stamp, so either
        // one restarts the week counted by shouldDisplayRateUs.
        STORE.putLong("RATE_US_SHOWN_TIME", System.currentTimeMillis());
    }

    /** Starts the wait before "rate us" is offered again from now. */
    public static void resetRateUsTimer() {
        STORE.putLong("RATE_US_SHOWN_TIME", System.currentTimeMillis());
    }

    /** Offers "rate us" while the app is not rated and a week has passed since it was last offered. */
    public static boolean shouldDisplayRateUs() {
        // With no stamp stored, the difference is the whole current time, far above a week, so an
        // unrated app gets the prompt at once. With a stamp three days old the difference is about
        // 259,200,000 ms, below 604,800,000, so it returns false.
        return isRatingEnabled()
                && System.currentTimeMillis() - STORE.getLong("RATE_US_SHOWN_TIME", 0L) >= RATE_US_INTERVAL;
    }

    // ---- launch, upgrade notice ----

    public static void setLaunchCount(int count) {
        STORE.putInt("LAUNCH_COUNT", count);
    }

    public static String getLaunchTime() {
        // The first call stores the current time, so later calls return that first time until the
        // key is removed.
        String time = STORE.getString("LAUNCH_TIME", "");
        if (TextUtils.isEmpty(time)) {
            // Read back as epoch milliseconds (DauPromoteUnit parses it with Long.valueOf).
            time = String.valueOf(System.currentTimeMillis());
            STORE.putString("LAUNCH_TIME", time);
        }
        return time;
    }

    public static long getUpgradeNoticeShownCount() {
        return STORE.getLong("UPGRADE_NOTICE_SHOWN_COUNT", 0L);
    }

    public static void increaseUpgradeNoticeShownCount() {
        // Reads then writes the long counter; a fresh install goes from 0 to 1.
        STORE.putLong("UPGRADE_NOTICE_SHOWN_COUNT", getUpgradeNoticeShownCount() + 1);
    }

    public static long getUpgradeNoticeShownTime() {
        return STORE.getLong("UPGRADE_NOTICE_SHOWN_TIME", 0L);
    }

    public static void setUpgradeNoticeShownTime(long time) {
        STORE.putLong("UPGRADE_NOTICE_SHOWN_TIME", time);
    }

    // ---- photo output ----

    public static PhotoQuality getPhotoQuality() {
        // Passes null when nothing is stored, leaving the fallback to PhotoQuality.fromName.
        return PhotoQuality.fromName(STORE.getString("PHOTO_QUALITY", null));
    }

    public static void setPhotoQuality(PhotoQuality quality) {
        // Stores quality.name(); a null quality throws before anything is written.
        STORE.putString("PHOTO_QUALITY", quality.name());
    }

    public static String getPQ() {
        // Calls name() on whatever getPhotoQuality returns, so it needs that result to be
        // non-null.
        return getPhotoQuality().name();
    }

    public static boolean hasUltraHighFailed() {
        return STORE.getBoolean("ULTRA_HIGH_FAILED", false);
    }

    /** Marks an export as running; one still marked at the next export means Ultra High failed. */
    public static void markExportStarted() {
        // Both checks run before EXPORT_RUNNING is set. A flag still true from an export that
        // never reached markExportFinished, while the quality is ULTRA_HIGH, records
        // ULTRA_HIGH_FAILED. Start, no finish, then start again at ULTRA_HIGH sets it; start,
        // finish, start does not. This class sets that flag only to true, and only clearAll
        // removes it.
        if (STORE.getBoolean("EXPORT_RUNNING", false) && getPhotoQuality() == PhotoQuality.ULTRA_HIGH) {
            STORE.putBoolean("ULTRA_HIGH_FAILED", true);
        }
        STORE.putBoolean("EXPORT_RUNNING", true);
    }

    public static void markExportFinished() {
        // Pairs with markExportStarted; when it is skipped, the next start counts as a failure at
        // Ultra High quality.
        STORE.putBoolean("EXPORT_RUNNING", false);
    }

    public static boolean isWatermarkEnabled() {
        // Both watermark flags stay on until false is stored.
        return STORE.getBoolean("WATERMARK_ENABLED", true);
    }

    public static boolean isCostumeWatermarkEnabled() {
        return STORE.getBoolean("COSTUME_WATERMARK_ENABLED", true);
    }

    public static int getWatermarkIndex() {
        return STORE.getInt("WATERMARK_INDEX", 0);
    }

    public static void setWatermarkIndex(int index) {
        STORE.putInt("WATERMARK_INDEX", index);
    }

    // ---- camera ----

    public static boolean isCameraFacingBack() {
        return STORE.getBoolean("CAMERA_FACING_BACK", false);
    }

    public static void setCameraFacingBack(boolean back) {
        STORE.putBoolean("CAMERA_FACING_BACK", back);
    }

    public static boolean isLiveMirror() {
        // Mirroring is on by default.
        return STORE.getBoolean("LIVE_MIRROR", true);
    }

    public static String getFlashMode() {
        return STORE.getString("FLASH_MODE", "");
    }

    public static void setFlashMode(String mode) {
        STORE.putString("FLASH_MODE", mode);
    }

    public static int getCountdownSeconds() {
        // Zero seconds when unset.
        return STORE.getInt("COUNTDOWN_SECONDS", 0);
    }

    public static boolean isCountdownSoundEnabled() {
        return STORE.getBoolean("COUNTDOWN_SOUND", true);
    }

    public static boolean isDefaultFilterOn() {
        return STORE.getBoolean("DEFAULT_FILTER_ON", true);
    }

    public static int getFilterStrength() {
        // Defaults to 50 when FILTER_STRENGTH was never stored.
        return STORE.getInt("FILTER_STRENGTH", 50);
    }

    public static boolean isAutoFocusEnabled() {
        return STORE.getBoolean("AUTO_FOCUS", true);
    }

    public static boolean isBeautyEnabled() {
        return STORE.getBoolean("BEAUTY_ENABLED", true);
    }

    public static boolean isFaceTrackingEnabled() {
        return STORE.getBoolean("FACE_TRACKING", true);
    }

    public static int getFaceReshaperLevel() {
        // The face reshaper and eye enlarger levels and intensities all default to 0 when unset.
        return STORE.getInt("FACE_RESHAPER_LEVEL", 0);
    }

    public static int getFaceReshaperIntensity() {
        return STORE.getInt("FACE_RESHAPER_INTENSITY", 0);
    }

    public static int getEyeEnlargerLevel() {
        return STORE.getInt("EYE_ENLARGER_LEVEL", 0);
    }

    public static int getEyeEnlargerIntensity() {
        return STORE.getInt("EYE_ENLARGER_INTENSITY", 0);
    }

    public static boolean hasPreferredStrength() {
        // Uses contains rather than a default, so an explicitly stored 50 counts as set even
        // though getPreferredStrength returns 50 either way.
        return STORE.contains("PREFERRED_STRENGTH");
    }

    public static int getPreferredStrength() {
        return STORE.getInt("PREFERRED_STRENGTH", 50);
    }

    /** The live preview values the makeup control applies over its defaults, by name. */
    public static java.util.Map<String, String> getLivePreviewSetting() {
        // LinkedHashMap keeps insertion order, so DEFAULT_FILTER_ON comes before FILTER_STRENGTH
        // when iterated; values are text such as "true" and "50".
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        values.put("DEFAULT_FILTER_ON", String.valueOf(isDefaultFilterOn()));
        values.put("FILTER_STRENGTH", String.valueOf(getFilterStrength()));
        return values;
    }

    /** The live render values the makeup control applies after the preview values, by name. */
    public static java.util.Map<String, String> getLiveRenderSetting() {
        // Built fresh on each call from the stored values, in the order BEAUTY_ENABLED then
        // FACE_TRACKING.
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        values.put("BEAUTY_ENABLED", String.valueOf(isBeautyEnabled()));
        values.put("FACE_TRACKING", String.valueOf(isFaceTrackingEnabled()));
        return values;
    }

    public static void setLastLiveCategory(LiveCategoryCtrl.LiveCategory category) {
        // Stores the enum constant's name; a null category throws.
        STORE.putString("LAST_LIVE_CATEGORY", category.name());
    }

    public static void setHairCamUsed(boolean used) {
        STORE.putBoolean("HAIR_CAM_USED", used);
    }

    public static void setAiCamFirstUse(boolean first) {
        STORE.putBoolean("AI_CAM_FIRST_USE", first);
    }

    public static void setTryMoreCamClicked(boolean clicked) {
        STORE.putBoolean("TRY_MORE_CAM_CLICKED", clicked);
    }

    public static void setBarcodeMode(boolean on) {
        STORE.putBoolean("BARCODE_MODE", on);
    }

    // ---- device performance ----

    public static boolean isPerformanceChecked() {
        return STORE.getBoolean("PERFORMANCE_CHECKED", false);
    }

    public static void setPerformanceChecked() {
        // Stores only true, so once this is called isPerformanceChecked stays true until the key
        // is removed.
        STORE.putBoolean("PERFORMANCE_CHECKED", true);
    }

    public static void setHighPerformance(boolean high) {
        STORE.putBoolean("HIGH_PERFORMANCE", high);
    }

    public static boolean isPreferenceSet() {
        // Reads HIGH_PERFORMANCE, the key setHighPerformance writes, not PERFORMANCE_CHECKED.
        return STORE.getBoolean("HIGH_PERFORMANCE", false);
    }

    // ---- red dots, hints, tutorials ----

    public static boolean isFavoriteLooksRedDotEnabled() {
        return STORE.getBoolean("FAVORITE_LOOKS_RED_DOT", false);
    }

    public static void setFavoriteLooksRedDotEnabled(boolean enabled) {
        STORE.putBoolean("FAVORITE_LOOKS_RED_DOT", enabled);
    }

    public static void setFavoriteLooksUpdated(boolean updated) {
        STORE.putBoolean("FAVORITE_LOOKS_UPDATED", updated);
    }

    public static void setRedDotShown(boolean shown) {
        STORE.putBoolean("RED_DOT_SHOWN", shown);
    }

    public static void setLiveLookRedDotShown(boolean shown) {
        STORE.putBoolean("LIVE_LOOK_RED_DOT_SHOWN", shown);
    }

    public static boolean isPremiumTabClicked() {
        return STORE.getBoolean("PREMIUM_TAB_CLICKED", false);
    }

    public static void setPremiumTabClicked(boolean clicked) {
        STORE.putBoolean("PREMIUM_TAB_CLICKED", clicked);
    }

    public static boolean isPremiumCollectionVisited() {
        return STORE.getBoolean("PREMIUM_COLLECTION_VISITED", false);
    }

    public static boolean isLiveEyeBrowClicked() {
        return STORE.getBoolean("LIVE_EYEBROW_CLICKED", false);
    }

    public static void setLiveEyeBrowClicked() {
        // Stores only true, like setPerformanceChecked.
        STORE.putBoolean("LIVE_EYEBROW_CLICKED", true);
    }

    public static boolean isLipstickCategoryClicked() {
        return STORE.getBoolean("LIPSTICK_CATEGORY_CLICKED", false);
    }

    public static void setLipstickCategoryClicked(boolean clicked) {
        STORE.putBoolean("LIPSTICK_CATEGORY_CLICKED", clicked);
    }

    public static int getLipstickCategoryHintCount() {
        return STORE.getInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    public static void increaseLipstickCategoryHintCount() {
        // Counts through increaseInt, so the first call stores 1.
        increaseInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    public static boolean hasShownAcneTutorial() {
        return STORE.getBoolean("ACNE_TUTORIAL_SHOWN", false);
    }

    public static void setAcneTutorialShown(boolean shown) {
        STORE.putBoolean("ACNE_TUTORIAL_SHOWN", shown);
    }

    public static boolean hasShownSoundWarning() {
        return STORE.getBoolean("SOUND_WARNING_SHOWN", false);
    }

    public static void setSoundWarningShown(boolean shown) {
        STORE.putBoolean("SOUND_WARNING_SHOWN", shown);
    }

    // ---- skin care A/B test ----

    public static ABTestController.ABTestSkinCareIntro getSkinCareIntro() {
        // Passes null when unset, leaving the result for a missing value to
        // ABTestSkinCareIntro.fromValue.
        return ABTestController.ABTestSkinCareIntro.fromValue(STORE.getString("SKINCARE_INTRO", null));
    }

    public static void setSkinCareIntro(ABTestController.ABTestSkinCareIntro intro) {
        // Stores intro.getValue(), the form getSkinCareIntro passes to fromValue.
        STORE.putString("SKINCARE_INTRO", intro.getValue());
    }

    public static ABTestController.ABTestSkinCareIntro getSkinCareIntroGroup() {
        return getSkinCareIntro();
    }

    public static boolean isSkinCareIntroSet() {
        // Kept apart from the SKINCARE_INTRO value; setting one does not change the other.
        return STORE.getBoolean("SKINCARE_INTRO_SET", false);
    }

    public static void setSkinCareIntroSet(boolean set) {
        STORE.putBoolean("SKINCARE_INTRO_SET", set);
    }

    public static ABTestController.OneToOneLog getSkinCareIntroState() {
        // Passes null when unset, leaving the fallback to OneToOneLog.fromName.
        return ABTestController.OneToOneLog.fromName(STORE.getString("SKINCARE_INTRO_STATE", null));
    }

    // ---- notifications ----

    public static boolean isPushNotificationEnabled() {
        // Push notifications are on until false is stored; isNotificationEnabled reads the same
        // key.
        return STORE.getBoolean("PUSH_NOTIFICATION_ENABLED", true);
    }

    public static void setPushNotificationEnabled(boolean enabled) {
        STORE.putBoolean("PUSH_NOTIFICATION_ENABLED", enabled);
    }

    public static boolean isNotificationEnabled() {
        return isPushNotificationEnabled();
    }

    // ---- community and consultation ----

    public static void setBcTargetAction(String action) {
        STORE.putString("BC_TARGET_ACTION", action);
    }

    public static void setBcGroupId(String groupId) {
        STORE.putString("BC_GROUP_ID", groupId);
    }

    public static void setBcFeatureRoomActions(List<String> actions) {
        // Stored as a comma-joined list; a null list stores an empty string.
        setList("BC_FEATURE_ROOM_ACTIONS", actions);
    }

    public static boolean isCMDeviceStatusCorrect() {
        return STORE.getBoolean("CM_DEVICE_STATUS_CORRECT", true);
    }

    public static void setCMDeviceStatusCorrect(Boolean correct) {
        // A null argument is stored as true, matching the getter's default of true; only
        // Boolean.FALSE stores false.
        STORE.putBoolean("CM_DEVICE_STATUS_CORRECT", correct == null || correct);
    }

    public static long getPocClickTime() {
        return STORE.getLong("POC_CLICK_TIME", 0L);
    }

    public static void setPocClickTime(long time) {
        STORE.putLong("POC_CLICK_TIME", time);
    }

    public static boolean isRemindPopupShown() {
        return STORE.getBoolean("REMIND_POPUP_SHOWN", false);
    }

    public static void setRemindPopupShown(boolean shown) {
        STORE.putBoolean("REMIND_POPUP_SHOWN", shown);
    }

    public static int getConsultationEnterTimes(long userId) {
        // The key includes the user id, so each user has a separate counter starting at 0, e.g.
        // CONSULTATION_ENTER_TIMES_42.
        return STORE.getInt("CONSULTATION_ENTER_TIMES_" + userId, 0);
    }

    public static void increaseConsultationEnterTimes(long userId) {
        increaseInt("CONSULTATION_ENTER_TIMES_" + userId, 0);
    }

    public static void setHasConsulted(Object accountId, boolean consulted) {
        // Any object works because its text is appended to the key, so ids with the same text
        // share a key, e.g. Long 7 and String "7".
        STORE.putBoolean("HAS_CONSULTED_" + accountId, consulted);
    }

    public static boolean shouldShowRecentCallBadge(Object userId) {
        // False until setShowRecentCallBadge stores true for an id with the same text.
        return STORE.getBoolean("RECENT_CALL_BADGE_" + userId, false);
    }

    public static void setShowRecentCallBadge(Object userId, boolean show) {
        STORE.putBoolean("RECENT_CALL_BADGE_" + userId, show);
    }

    /** The looks a consultant saved for each user, by user id. */
    public static final class SavedLookStore {
        private SavedLookStore() {
        }

        private static String key(long userId) {
            // One key per user, e.g. user 42 uses SAVED_LOOKS_42.
            return "SAVED_LOOKS_" + userId;
        }

        public static List<String> getLookIds(long userId) {
            // A fresh list on each call; changing it does not touch the store.
            return getList(key(userId));
        }

        public static void addLookId(long userId, String lookId) {
            // A LinkedHashSet keeps saved order and drops a repeated id: stored "x,y" plus y stays
            // "x,y", and plus z becomes "x,y,z".
            Set<String> ids = new LinkedHashSet<>(getLookIds(userId));
            ids.add(lookId);
            setList(key(userId), ids);
        }

        public static void removeLookId(long userId, String lookId) {
            List<String> ids = getLookIds(userId);
            // Removes the first match only, and writes back only if the id was present.
            if (ids.remove(lookId)) {
                setList(key(userId), ids);
            }
        }
    }

}
