/*
 * Stores, per status type, a last-modified timestamp and a cached JSON response in its own
 * preference store, plus a shared flag recording that legacy keys were removed. Each constant
 * derives both key names from its tag, and LegacyPreferenceCleaner rebuilds the same names to
 * delete them from the application-wide preferences.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.json.JsonHelper;
import com.pf.common.utility.PreferenceStore;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.util.List;

import org.json.JSONObject;

public enum ModifiedDateCacheUtils
{
    LUXURY_STATUS("LuxuryCustomerStatus"),
    CUSTOMER_STATUS("CustomerStatus"),
    BRAND_SKU_STATUS("BrandSkuStatus");

    private final String cachePreferenceKey;
    /**
     * Example: tag "CustomerStatus" gives store and cache key "ModifiedDateCache_CustomerStatus"
     * and date key "CustomerStatus_LAST_MODIFIED_DATE".
     */
    private final String modifiedDateKay;
    private final PreferenceStore preferences;

    private static final PreferenceStore oldKeysPreferences = new PreferenceStore("ModifiedDateCacheOldKey");
    private static final String IS_REMOVED_OLD_KEYS_KEY = "OLD_KEYS_REMOVED";

    ModifiedDateCacheUtils(String tag)
    {
        this.preferences = new PreferenceStore("ModifiedDateCache_" + tag);
        this.cachePreferenceKey = "ModifiedDateCache_" + tag;
        this.modifiedDateKay = tag + "_LAST_MODIFIED_DATE";
    }

    public void setModifiedDate(long time)
    {
        preferences.putLong(modifiedDateKay, time);
    }

    /**
     * Returns 0 when no date was stored.
     */
    public long getModifiedDate()
    {
        return preferences.getLong(modifiedDateKay, 0L);
    }

    public void setCache(JSONObject response)
    {
        preferences.putString(cachePreferenceKey, response.toString());
    }

    public JSONObject getCache()
    {
        // Parses the stored string, passing an empty string when nothing was cached.
        return JsonHelper.parseObject(preferences.getString(cachePreferenceKey, ""));
    }

    public void removeModifiedDate()
    {
        preferences.remove(modifiedDateKay);
    }

    public void removeCacheKeys()
    {
        // Removes both the cached response and the date in one call.
        preferences.removeAll(Lists.newArrayList(cachePreferenceKey,modifiedDateKay));
    }

    /**
     * The flag lives in its own store, so removeCacheKeys on any constant leaves it untouched.
     */
    public static boolean isOldKeysRemoved()
    {
        return oldKeysPreferences.getBoolean(IS_REMOVED_OLD_KEYS_KEY, false);
    }

    public static void markOldKeysRemoved()
    {
        oldKeysPreferences.putBoolean(IS_REMOVED_OLD_KEYS_KEY, true);
    }

    // Removes the same keys from the shared application preferences.
    public static final class LegacyPreferenceCleaner
    {
        /**
         * Nothing here sets the flag; callers pair this with markOldKeysRemoved.
         */
        public static void removeLegacyPreferences()
        {
            PreferenceHelper.getPreferences().removeAll(ImmutableList.copyOf(legacyPreferenceKeys()));
        }

        /**
         * The tag list and name patterns must match the enum constants and constructor, or legacy
         * keys would be left behind.
         */
        private static Iterable<String> legacyPreferenceKeys()
        {
            List<String> tags = ImmutableList.of("LuxuryCustomerStatus", "CustomerStatus", "BrandSkuStatus");
            ImmutableList.Builder<String> builder = ImmutableList.builder();
            for (String tag : tags)
            {
                builder.add("ModifiedDateCache_" + tag);
                builder.add(tag + "_LAST_MODIFIED_DATE");
            }
            return builder.build();
        }
    }
}
