/*
 * Keeps an in-memory map of shopping links, filled by loadLinks from the cached settings response
 * while it is unexpired and non-empty, and otherwise from a network settings fetch. Each
 * successful load replaces the whole map, and a failed load only logs, so earlier entries survive.
 * hasLink and getLink read the map, and clearLinks empties both the map and the shared
 * SHOPPING_LINKS cache.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ShoppingLinksResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helps to process Makeup Store Shopping Links.
 */
public enum MakeupStoreShoppingHelper {
    /**
     * An enum with no constants serves as a non-instantiable holder for static members.
     */
    ;

    private static final String TAG = "MakeupStoreShoppingHelper";

    /**
     * Shared by all static methods; it stays empty until a loadLinks call succeeds.
     */
    private static final Map<String, String> linksCache = new HashMap<>();

    /**
     * Loads the shopping links cache.
     */
    public static void loadLinks() {
        // Asynchronous: the map changes only when the Single emits, so hasLink may return false
        // right after this returns.
        fetchLinks()
                .subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> shoppingLink1s) throws Exception {
                        processLinks(shoppingLink1s);
                    }

                    public void processLinks(Map<String, String> shoppingLink1s) throws Exception {
                        Log.d(TAG, "processMakeupStoreShoppingLinks: " + shoppingLink1s);
                        // Clearing before putAll makes the new result replace the old one, so keys
                        // missing from the new response disappear.
                        linksCache.clear();
                        linksCache.putAll(shoppingLink1s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logLinksError(throwable);
                    }

                    // On failure the cache keeps whatever an earlier load stored.
                    public void logLinksError(Throwable throwable) throws Exception {
                        Log.e(TAG, "processMakeupStoreShoppingLinks", throwable);
                    }
                });
    }

    /**
     * Clears the shopping links cache.
     */
    public static void clearLinks() {
        // Clears the cached settings response too, so the next loadLinks cannot reuse it and has
        // to fetch from the network.
        BannerAdUnitCache.SHOPPING_LINKS.clear();
        linksCache.clear();
    }

    /**
     * Checks if the shopping link cache has an entry for the given key.
     *
     * @param link The lookup key
     * @return true if a shopping link is cached for the given key, false otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean hasLink(String link) {
        // Looks up the in-memory map only and never triggers a load.
        return linksCache.containsKey(link);
    }

    /**
     * Gets the cached shopping link for the given key.
     *
     * @param link The lookup key
     * @return the cached shopping link, or null if there is none
     */
    @SuppressWarnings("WeakerAccess")
    public static String getLink(String link) {
        // A key that is not cached yields null.
        return linksCache.get(link);
    }

    /**
     * An unexpired cached response is used only when it parses to a non-empty map: an unexpired
     * but absent response gives an empty map and falls through to the network fetch.
     */
    private static Single<Map<String, String>> fetchLinks() {
        if (!BannerAdUnitCache.SHOPPING_LINKS.isExpired()) {
            JSONObject jsonObject = BannerAdUnitCache.SHOPPING_LINKS.getCachedResponse();
            Map<String, String> linkMap;

            if (jsonObject != null) {
                linkMap = ShoppingLinksResponse.parseShoppingLinks(jsonObject);
            } else {
                linkMap = Collections.emptyMap();
            }

            if (!linkMap.isEmpty()) {
                return Single.just(linkMap);
            }
        }

        // The network path maps the parsed response to its link map; an error from the fetch
        // reaches loadLinks' error consumer.
        return new NetworkCache.SettingsTask(BannerAdUnitCache.SHOPPING_LINKS)
                .fetch()
                .map(new Function<ShoppingLinksResponse, Map<String, String>>() {
                    @Override
                    public Map<String, String> apply(ShoppingLinksResponse shoppingLinksResponse) throws Exception {
                        return extractLinks(shoppingLinksResponse);
                    }

                    public Map<String, String> extractLinks(ShoppingLinksResponse shoppingLinksResponse) throws Exception {
                        return shoppingLinksResponse.getShoppingLinks();
                    }
                });

    }
}
