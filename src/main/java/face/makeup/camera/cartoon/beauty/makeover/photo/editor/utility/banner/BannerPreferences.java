/*
 * Persists banner state in one named preference store: the locale and country last used, the
 * fetched config and banner history for each category, the last request time for each ad unit, and
 * the default landing brand JSON. Result and history keys are recorded in a registry set as they
 * are written, so clearResults can later remove exactly those entries. Parsing of stored strings
 * is handed to BannerUtils.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PreferenceHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerPreferences {
    /**
     * The holder idiom creates the preference store only when getPrefs first touches this nested
     * class, and JVM class initialization makes that creation happen once.
     */
    private static class PreferencesHolder {
        static final PreferenceHelper prefs = new PreferenceHelper("YOUPERFECT_BANNER");
    }

    private static PreferenceHelper getPrefs() {
        return PreferencesHolder.prefs;
    }

    static void setCountry(String country) {
        getPrefs().putString("CURRENT_COUNTRY", country);
    }

    static String getCountry() {
        return getPrefs().getString("CURRENT_COUNTRY", "");
    }

    static void setLanguage(String language) {
        getPrefs().putString("CURRENT_LANGUAGE", language);
    }

    static String getLanguage() {
        return getPrefs().getString("CURRENT_LANGUAGE", "");
    }

    /**
     * Removes every key recorded through addKey, then writes an empty registry. Last-request times
     * and the landing brand are not registered, so they survive.
     */
    static void clearResults() {
        for (String key : getKeys()) {
            getPrefs().remove(key);
        }
        getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", (Set<String>) new HashSet());
    }

    private static void addKey(String key) {
        Set<String> keys = getKeys();
        keys.add(key);
        getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", keys);
    }

    /**
     * Returns a new mutable HashSet copy, so addKey can add to it without changing the set
     * instance the store handed back. A missing or empty registry yields an empty set.
     */
    private static Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        Set<String> prev = getPrefs().getStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", keys);
        return Sets.newHashSet(!CollectionUtils.isEmpty(prev) ? prev : keys);
    }

    /**
     * The stored key is the category plus "_RESULT", e.g. "GENERIC_LAUNCHER_BANNER_RESULT". It is
     * registered before writing so clearResults can find it.
     */
    public static void saveResult(String category, String result) {
        String key = category + "_RESULT";
        addKey(key);
        getPrefs().putString(key, result);
    }

    static CategoryListResponse getResult(String category) {
        return BannerUtils.parseResponse(getPrefs().getString(category + "_RESULT", ""));
    }

    static void saveHistory(String category, String history) {
        String key = category + "_HISTORY";
        addKey(key);
        getPrefs().putString(key, history);
    }

    static ArrayList<AdConfig.Banner> getHistory(String category) {
        return BannerUtils.parseBannerList(getPrefs().getString(category + "_HISTORY", ""));
    }

    static boolean isRecentlyRequested(String adUnitId) {
        return !TextUtils.isEmpty(adUnitId) && BannerUtils.isExpired(getPrefs().getLong(adUnitId + "_LAST_REQUEST_TIME", 0L), 86400000L);
    }

    /**
     * An empty unit id or a negative time is silently ignored, leaving any earlier value in place.
     */
    public static void setLastRequestTime(String adUnitId, long timeMillis) {
        if (!TextUtils.isEmpty(adUnitId) && timeMillis >= 0) {
            getPrefs().putLong(adUnitId + "_LAST_REQUEST_TIME", timeMillis);
        }
    }

    public static void setDefaultLandingBrand(String param) {
        getPrefs().putString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), param);
    }

    /**
     * Reads the same key setDefaultLandingBrand writes, which is the enum's type string.
     */
    public static Map<String, List<AdConfig.Banner>> getLandingBrands() {
        return BannerUtils.parseBrandMap(getPrefs().getString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), ""));
    }
}
