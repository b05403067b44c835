package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The app's periodic caches of server answers (banners, ad units, shop lists, collection payloads,
 * SKU status...). Each named entry keeps one value (a JSON object, a JSON array or a string) in
 * the app's preferences together with the time it was stored, and counts as expired after its
 * time to live. A value that was put but not yet saved is kept in memory until {@link #save()} /
 * {@link #commit()}.
 */
public final class BannerAdUnitCache {
    private static final String TAG = "BannerAdUnitCache";
    private static final String PREFS = "BannerAdUnitCache";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    // Launcher banners
    public static final BannerAdUnitCache GENERIC_CACHE = new BannerAdUnitCache("GENERIC_CACHE", DAY);
    public static final BannerAdUnitCache NEXT_GENERIC_CACHE = new BannerAdUnitCache("NEXT_GENERIC_CACHE", DAY);
    public static final BannerAdUnitCache CONSULTATION_CACHE = new BannerAdUnitCache("CONSULTATION_CACHE", DAY);
    public static final BannerAdUnitCache CURRENT = new BannerAdUnitCache("CURRENT", DAY);
    public static final BannerAdUnitCache BRAND_CURRENT = new BannerAdUnitCache("BRAND_CURRENT", DAY);
    public static final BannerAdUnitCache NEXT = new BannerAdUnitCache("NEXT", DAY);
    public static final BannerAdUnitCache PRELOADED = new BannerAdUnitCache("PRELOADED", DAY);
    public static final BannerAdUnitCache YMK_LAUNCHER_LIVE_BANNER = new BannerAdUnitCache("YMK_LAUNCHER_LIVE_BANNER", HOUR);
    // Ad units (the ad service is not rebuilt; these only hold what the server listed)
    public static final BannerAdUnitCache AD_UNIT_LIST = new BannerAdUnitCache("AD_UNIT_LIST", DAY);
    public static final BannerAdUnitCache AD_UNIT_CONTENT = new BannerAdUnitCache("AD_UNIT_CONTENT", DAY);
    public static final BannerAdUnitCache NATIVE_AD = new BannerAdUnitCache("NATIVE_AD", DAY);
    public static final BannerAdUnitCache YCS_TILE = new BannerAdUnitCache("YCS_TILE", DAY);
    public static final BannerAdUnitCache BC_POST = new BannerAdUnitCache("BC_POST", DAY);
    // Makeup collections
    public static final BannerAdUnitCache INPLACE_MAKEUP_COLLECTION = new BannerAdUnitCache("INPLACE_MAKEUP_COLLECTION", DAY);
    public static final BannerAdUnitCache INPLACE_MAKEUP_COLLECTION_METADATA = new BannerAdUnitCache("INPLACE_MAKEUP_COLLECTION_METADATA", DAY);
    public static final BannerAdUnitCache INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE = new BannerAdUnitCache("INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE", DAY);
    public static final BannerAdUnitCache TOP_N_MAKEUP_COLLECTION = new BannerAdUnitCache("TOP_N_MAKEUP_COLLECTION", DAY);
    public static final BannerAdUnitCache TOP_N_MAKEUP_COLLECTION_METADATA = new BannerAdUnitCache("TOP_N_MAKEUP_COLLECTION_METADATA", DAY);
    public static final BannerAdUnitCache appContext = new BannerAdUnitCache("MAKEUP_COLLECTION_CONTEXT", DAY);
    public static final BannerAdUnitCache collectionCache = new BannerAdUnitCache("PROMOTION_COLLECTION", DAY);
    public static final BannerAdUnitCache payloadCache = new BannerAdUnitCache("PROMOTION_PAYLOAD", DAY);
    public static final BannerAdUnitCache serializedItemsCache = new BannerAdUnitCache("INPLACE_SERIALIZED_ITEMS", DAY);
    public static final BannerAdUnitCache etagCache = new BannerAdUnitCache("INPLACE_ETAG", DAY);
    // Shop, SKU and tutorial lists
    public static final BannerAdUnitCache SHOP_THE_LOOK = new BannerAdUnitCache("SHOP_THE_LOOK", DAY);
    public static final BannerAdUnitCache SHOPPING_LINKS = new BannerAdUnitCache("SHOPPING_LINKS", DAY);
    public static final BannerAdUnitCache TUTORIAL_POST_IDS = new BannerAdUnitCache("TUTORIAL_POST_IDS", DAY);
    public static final BannerAdUnitCache productPreview = new BannerAdUnitCache("PRODUCT_PREVIEW", DAY);
    public static final BannerAdUnitCache hasAdBanner = new BannerAdUnitCache("SKU_STATUS", DAY);
    public static final BannerAdUnitCache CACHE = new BannerAdUnitCache("LOCALE_CONFIG", DAY);

    private static final String KIND_STRING = "s";
    private static final String KIND_OBJECT = "o";
    private static final String KIND_ARRAY = "a";

    private final String name;
    private final long timeToLive;
    private Object pending;
    private boolean hasPending;

    private BannerAdUnitCache(String name, long timeToLive) {
        this.name = name;
        this.timeToLive = timeToLive;
    }

    private static SharedPreferences prefs() {
        return Globals.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String valueKey() {
        return name + ".value";
    }

    private String kindKey() {
        return name + ".kind";
    }

    private String timeKey() {
        return name + ".time";
    }

    public String getName() {
        return name;
    }

    // ---- writing ----

    /** Keeps the value in memory until {@link #save()} or {@link #commit()}. */
    public synchronized void put(Object value) {
        pending = value;
        hasPending = true;
    }

    /** Stores the value put before, with the current time. */
    public synchronized void save() {
        if (hasPending) {
            write(pending);
            hasPending = false;
            pending = null;
        }
    }

    public void commit() {
        save();
    }

    /** Stores the value (a JSON object or array, or any other value as text), with the current time. */
    public synchronized void save(Object value) {
        hasPending = false;
        pending = null;
        write(value);
    }

    public void setJson(String json) {
        put(json);
    }

    private void write(Object value) {
        String kind;
        String text;
        if (value instanceof JSONObject) {
            kind = KIND_OBJECT;
            text = value.toString();
        } else if (value instanceof JSONArray) {
            kind = KIND_ARRAY;
            text = value.toString();
        } else {
            kind = KIND_STRING;
            text = value == null ? null : value.toString();
        }
        prefs().edit()
                .putString(valueKey(), text)
                .putString(kindKey(), kind)
                .putLong(timeKey(), System.currentTimeMillis())
                .apply();
    }

    /** Marks the stored value as fresh without changing it. */
    public void markUpdated() {
        prefs().edit().putLong(timeKey(), System.currentTimeMillis()).apply();
    }

    // ---- reading ----

    /** The stored text, or null. A value put and not yet saved is not seen here. */
    public String read() {
        return prefs().getString(valueKey(), null);
    }

    public String getJson() {
        synchronized (this) {
            if (hasPending) {
                return pending == null ? null : pending.toString();
            }
        }
        return read();
    }

    /**
     * The stored value as it was saved: a JSON object, a JSON array or a string (the caller's
     * type). A value put and not yet saved is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        synchronized (this) {
            if (hasPending) {
                return (T) pending;
            }
        }
        String text = read();
        if (text == null) {
            return null;
        }
        String kind = prefs().getString(kindKey(), KIND_STRING);
        try {
            if (KIND_OBJECT.equals(kind)) {
                return (T) new JSONObject(text);
            }
            if (KIND_ARRAY.equals(kind)) {
                return (T) new JSONArray(text);
            }
        } catch (JSONException e) {
            Log.w(TAG, name + ": stored JSON is broken", e);
            return null;
        }
        return (T) text;
    }

    /** The stored value, or null when there is none. */
    public Object load() {
        return get();
    }

    /** The stored value as a JSON object, or null. */
    public JSONObject getCachedJson() {
        String text = read();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject getCachedResponse() {
        return getCachedJson();
    }

    /** The stored value as a JSON array, or an empty array. */
    public JSONArray getJsonArray() {
        String text = read();
        if (!TextUtils.isEmpty(text)) {
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
                Log.w(TAG, name + ": not a JSON array", e);
            }
        }
        return new JSONArray();
    }

    /** The file a network cache keeps this entry's downloads in, or null while the entry holds no value. */
    public File getCacheFile() {
        return hasValue() ? new File(Globals.getCacheFolderPath(), "cache_" + name) : null;
    }

    // ---- expiry ----

    public boolean hasValue() {
        return read() != null;
    }

    /** True without a value, or when the value is older than its time to live. */
    public boolean isExpired() {
        long time = prefs().getLong(timeKey(), 0L);
        return !hasValue() || System.currentTimeMillis() - time >= timeToLive;
    }

    public boolean needsRefresh() {
        return isExpired();
    }

    public boolean needsQuery() {
        return isExpired();
    }

    /** An expired value is dropped before a refresh. */
    public boolean shouldClear() {
        return hasValue() && isExpired();
    }

    /** Makes the stored value expired (it is kept until replaced). */
    public void invalidate() {
        prefs().edit().putLong(timeKey(), 0L).apply();
    }

    public void evict() {
        invalidate();
    }

    /** Drops the stored value at once. */
    public void evictNow() {
        clear();
    }

    public synchronized void clear() {
        hasPending = false;
        pending = null;
        prefs().edit().remove(valueKey()).remove(kindKey()).remove(timeKey()).apply();
    }

    /** Drops the stored value and the downloaded files. */
    public void clearCache() {
        File file = getCacheFile();
        clear();
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
