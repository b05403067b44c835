/*
 * Keeps one static, process-wide catalog of shop looks for every caller and thread. The item list
 * is restored from the SHOP_THE_LOOK banner cache through Gson. Makeup metadata is fetched per
 * GUID through NetworkCache into a concurrent map. Up to 20 recently used GUIDs are kept in
 * preferences. Every lookup by id goes through findShopItem, which finds only items that already
 * have metadata, so thumbnails, action links and routes resolve only after the metadata fetch has
 * finished. getShopItemsObservable, fetchShopItems and refreshShopItemsFuture are the loading
 * entry points; each ends by restoring state from the cache and fetching metadata, and the preview
 * item id changes which link and image an item reports.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureChain;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.FeaturePreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages the CloudLook shop items and their makeup metadata.
 */
public class CloudLookManager {
    /**
     * Replaced wholesale by restoreShopItems, and emptied together with metadataMap whenever the
     * cache reports that it should be cleared.
     */
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();
    /**
     * Keyed by item GUID. An item without an entry here is dropped by mode filtering and is not
     * found by any lookup that goes through findShopItem.
     */
    private static final Map<String, MakeupItemMetadata> metadataMap = new ConcurrentHashMap<>();
    /**
     * Oldest first; recordRecentItem caps it at 20 and mirrors it to preferences as a JSON array.
     */
    private static final List<String> recentItemIds = new CopyOnWriteArrayList<>();
    private static String sourceTag = "";
    /**
     * Compared with item ids to pick the not-in-place link and image over the in-place ones.
     */
    private static String previewItemId = "";

    public static Collection<ShopItem> getShopItems() {
        return getShopItemsByMode(PanelDataCenter.SupportMode.ALL);
    }

    /**
     * Keeps in-place items that are not in the recent list. For ALL the plain list is returned.
     * For any other mode a Guava filtered view over that local list is returned: LIVE checks
     * isLiveSupported and every other mode checks isPhotoSupported. A disabled shop gives an empty
     * list.
     */
    public static Collection<ShopItem> getShopItemsByMode(PanelDataCenter.SupportMode mode) {
        if (!isShopEnabled()) {
            return Collections.emptyList();
        }
        Collection<ShopItem> filteredItems = new ArrayList<>();
        for (ShopItem shopItem : shopItems) {
            if (shopItem.isInplace() && !isRecentItem(shopItem.getGuid())) {
                filteredItems.add(shopItem);
            }
        }
        return mode == PanelDataCenter.SupportMode.ALL ? filteredItems : Collections2.filter(filteredItems, input -> isSupportedMode(mode, input));
    }

    private static boolean isSupportedMode(PanelDataCenter.SupportMode mode, ShopItem shopItem) {
        if (shopItem == null) {
            return false;
        }
        // An item whose metadata has not arrived yet counts as unsupported in both modes.
        MakeupItemMetadata metadata = metadataMap.get(shopItem.getGuid());
        if (metadata == null) {
            return false;
        }
        return mode == PanelDataCenter.SupportMode.LIVE ? metadata.isLiveSupported() : metadata.isPhotoSupported();
    }

    public static MakeupItemMetadata getMetadataOrDefault(String itemGuid, MakeupItemMetadata defaultValue) {
        MakeupItemMetadata cached = metadataMap.get(itemGuid);
        return null == cached ? defaultValue : cached;
    }


    /**
     * TextUtils.isEmpty also treats null as empty, so a null id returns false before it reaches
     * the map.
     */
    public static boolean hasMetadata(final String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }
        return metadataMap.containsKey(itemId);
    }

    /**
     * Check if a ShopItem is in place
     *
     * @param itemId the ID of a ShopItem
     * @return True if the ShopItem exists and is in place.
     */
    public static boolean isInplaceItem(String itemId) {
        ShopItem shopItem = findShopItem(itemId);
        return (shopItem != null && shopItem.isInplace());
    }

    /**
     * Checking metadata first means an item that is in shopItems but has no metadata is not found,
     * and callers fall back to an empty Uri or route C. Otherwise this is a linear scan by GUID,
     * and the first match wins.
     */
    private static ShopItem findShopItem(final String itemId) {
        if (!hasMetadata(itemId)) {
            return null;
        }
        for (ShopItem shopItem : shopItems) {
            if (shopItem.getGuid().equals(itemId)) {
                return shopItem;
            }
        }
        return null;
    }

    public static Uri getThumbnailUri(final String itemId) {
        ShopItem shopItem = findShopItem(itemId);
        return (shopItem != null) ? Uri.parse(shopItem.getThumbnailURL()) : Uri.EMPTY;
    }

    /**
     * Order of choice: the not-in-place image if this is the current preview item and that URL is
     * set; otherwise the in-place image if the item is in place; otherwise Uri.EMPTY. Example:
     * with preview id "x", an item "x" that is not in place and has only notInplaceActionImageURL
     * set yields that URL.
     */
    public static Uri getActionImageUri(final String itemId) {
        ShopItem shopItem = findShopItem(itemId);
        if (shopItem == null) {
            return Uri.EMPTY;
        }
        if (previewItemId.equals(itemId) && !TextUtils.isEmpty(shopItem.getNotInplaceActionImageURL())) {
            return Uri.parse(shopItem.getNotInplaceActionImageURL());
        }
        if (shopItem.isInplace() && !TextUtils.isEmpty(shopItem.getActionImageURL())) {
            return Uri.parse(shopItem.getActionImageURL());
        }
        return Uri.EMPTY;
    }

    /**
     * Uses the same order of choice as getActionImageUri, applied to the links. getButtonRoute
     * mirrors it.
     */
    public static Uri getActionUri(final String itemId) {
        ShopItem shopItem = findShopItem(itemId);
        if (shopItem == null) {
            return Uri.EMPTY;
        }
        if (previewItemId.equals(itemId) && !TextUtils.isEmpty(shopItem.getNotInplaceActionLink())) {
            return Uri.parse(shopItem.getNotInplaceActionLink());
        }
        if (shopItem.isInplace() && !TextUtils.isEmpty(shopItem.getActionLink())) {
            return Uri.parse(shopItem.getActionLink());
        }
        return Uri.EMPTY;
    }

    /**
     * True only when getActionImageUri picks a URL, because the string form of Uri.EMPTY is empty.
     */
    public static boolean hasActionImageUri(final String itemId) {
        Uri makeupItemImage = getActionImageUri(itemId);
        return !TextUtils.isEmpty(makeupItemImage.toString());
    }

    /**
     * Take an action by applying the deeplink.
     *
     * @param activity context required for applying the deeplink.
     * @param itemId   ymk item id for the ShopItem
     */
    public static void startActionLink(Activity activity, String itemId) {
        // Returns quietly when ActivityGuard does not pass the activity.
        if (!ActivityGuard.of(activity).pass()) {
            return;
        }
        if (hasMetadata(itemId)) {
            Uri actionUri = getActionUri(itemId);
            if (TextUtils.isEmpty(actionUri.toString())) {
                return;
            }

            // A post URI has the app's bc_appscheme scheme and the host "post", and its last path
            // segment is parsed as the post id. If parsing or opening the post screen throws, the
            // link goes to the general action-URL handler instead.
            if (isBcPostUri(actionUri) && actionUri.getLastPathSegment() != null) {
                try {
                    Intents.startPostActivity(activity, Long.parseLong(actionUri.getLastPathSegment()), true, 0, "ymk", null, getSourceName(activity));
                } catch (Throwable e) {
                    Log.e("CloudLookUnit", "startActionLink#BCPost exception", e);
                    startActionUri(activity, actionUri);
                }
            } else {
                startActionUri(activity, actionUri);
            }
        }
    }

    /**
     * If the deep link cannot be started, the failure is logged and reported, then shown as an
     * unsupported-deeplink dialog whose button only dismisses it.
     */
    private static void startActionUri(Activity activity, Uri actionUri) {
        try {
            ActionUrlHelper.startActivityByActionUrl(actionUri.toString(), activity, new Intent());
        } catch (Throwable e) {
            Log.d("CloudLookUnit", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logWarning("CloudLookUnit", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dismissDialog(dialog, which));
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static boolean isBcPostUri(Uri actionUri) {
        return actionUri.getScheme() != null && actionUri.getScheme().equalsIgnoreCase(Globals.getAppContext().getString(R.string.bc_appscheme)) && "post".equalsIgnoreCase(actionUri.getHost());
    }

    /**
     * True only for a non-null intent with extras whose "from" string equals "BCPost", ignoring
     * case.
     */
    public static boolean isFromBcPost(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return false;
        }
        String from = intent.getStringExtra("from");
        return "BCPost".equalsIgnoreCase(from);
    }


    /**
     * Route A is the preview item's not-in-place link and route B the in-place link. Route C
     * covers everything else, including an unknown item or one without metadata. The checks run in
     * the same order as getActionUri, so the route matches the link that is actually opened.
     */
    public static YMKLiveCamEvent.ButtonRoute getButtonRoute(final String itemId) {
        ShopItem shopItem = findShopItem(itemId);
        if (shopItem == null) {
            return YMKLiveCamEvent.ButtonRoute.C;
        }
        if (previewItemId.equals(itemId) && !TextUtils.isEmpty(shopItem.getNotInplaceActionLink())) {
            return YMKLiveCamEvent.ButtonRoute.A;
        }
        if (shopItem.isInplace() && !TextUtils.isEmpty(shopItem.getActionLink())) {
            return YMKLiveCamEvent.ButtonRoute.B;
        }
        return YMKLiveCamEvent.ButtonRoute.C;
    }

    /**
     * Source tag sent with a post launch: one value for the camera screen, one for the edit
     * screen, and "" for any other activity.
     */
    private static String getSourceName(Activity activity) {
        String source = "";
        if (activity instanceof CameraActivity) {
            source = "YMK_Cam";
        } else if (activity instanceof EditViewActivity) {
            source = "YMK_Lobby";
        }
        return source;
    }

    /**
     * The shop is off while the brand quick-launch preference is on, or while the feature
     * preferences disable the shop.
     */
    public static boolean isShopEnabled() {
        return !QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && !FeaturePreferenceHelper.getInstance().isShopDisabled();
    }

    /**
     * Fire-and-forget refresh; both outcomes are ignored.
     */
    public static void refreshShopItems() {
        refreshShopItemsWith(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Do nothing.
            }

            @Override
            public void onFailure(Throwable t) {
                // Do nothing.
            }
        });
    }

    /**
     * Completes after the refresh and a full metadata reload through fetchMakeupItems. A disabled
     * shop reaches onFailure, so the returned future is cancelled rather than failed.
     */
    public static ListenableFuture<Void> refreshShopItemsFuture() {
        final SettableFuture<Void> future = SettableFuture.create();
        refreshShopItemsWith(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                future.setFuture(fetchMakeupItems());
            }

            @Override
            public void onFailure(Throwable t) {
                future.cancel(false);
            }
        });
        return future;
    }

    /**
     * Calls onFailure only when the shop is disabled. Otherwise onSuccess is called once: at once
     * when the cache needs no refresh, or in doFinally after the request ends, which runs whether
     * the request succeeded or failed. On success the response's "itemList" replaces the cached
     * list; a response without that array is only logged.
     */
    private static void refreshShopItemsWith(final FutureCallback<?> callback) {
        if (!isShopEnabled()) {
            callback.onFailure(new CancellationException());
            return;
        }

        if (BannerAdUnitCache.SHOP_THE_LOOK.needsRefresh()) {
            if (BannerAdUnitCache.SHOP_THE_LOOK.shouldClear()) {
                shopItems.clear();
                metadataMap.clear();
            }
            new NetworkCache.CacheRequestBuilder(BannerAdUnitCache.SHOP_THE_LOOK, true)
                    .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                    .build()
                    .doFinally(() -> callback.onSuccess(null))
                    .subscribe(RxObservers.fromConsumer(shopTheLookResponse -> {
                        try {
                            JSONArray expiredItemList = shopTheLookResponse.getJson().getJSONArray("itemList");
                            BannerAdUnitCache.SHOP_THE_LOOK.clear();
                            BannerAdUnitCache.SHOP_THE_LOOK.save(expiredItemList);
                        } catch (JSONException e) {
                            Log.e("CloudLookUnit", "queryShopTheLook error", e);
                        }
                    }));
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * Takes one of three paths. A disabled shop emits the current list without loading. A cache
     * that needs a refresh uses fetchShopItems; an error is mapped to the current list, and if
     * nothing arrives within 5 seconds a second fetchShopItems subscription takes over. Otherwise
     * recent ids are restored first, then items from the cache, then missing metadata is fetched,
     * in that order so the metadata query sees the restored items.
     */
    public static Single<Collection<ShopItem>> getShopItemsObservable() {
        if (!isShopEnabled()) {
            return Single.just(shopItems);
        }
        if (BannerAdUnitCache.SHOP_THE_LOOK.needsRefresh()) {
            if (BannerAdUnitCache.SHOP_THE_LOOK.shouldClear()) {
                shopItems.clear();
                metadataMap.clear();
            }
            return fetchShopItems().onErrorReturnItem(shopItems)
                    .timeout(5, TimeUnit.SECONDS, fetchShopItems());
        }

        return Completable.fromCallable(() -> {
                    restoreRecentIds();
                    return Completable.complete();
                })
                .andThen(Completable.fromCallable(() -> {
                    restoreShopItems();
                    return Completable.complete();
                }))
                .andThen(fetchMetadataCompletable())
                .doOnComplete(() -> {
                    // An empty restored cache starts a background refresh, but this call still
                    // emits the empty list.
                    if (CollectionUtils.isEmpty(shopItems)) {
                        refreshShopItems();
                    }
                })
                .toSingle(() -> shopItems);
    }

    /**
     * Requests the SHOP_THE_LOOK cache twice, with the flag true and false, and appends the latest
     * items after those from the expired cache. Any error while reading either "itemList" gives an
     * empty merged list. The merged list then replaces the cache, state is restored from it, and
     * metadata is fetched only for GUIDs that have none yet. The Single emits the shared
     * shopItems.
     */
    public static Single<Collection<ShopItem>> fetchShopItems() {
        // A cache that asks to be cleared also drops the in-memory items and metadata before the
        // requests start.
        if (BannerAdUnitCache.SHOP_THE_LOOK.shouldClear()) {
            shopItems.clear();
            metadataMap.clear();
        }
        return Single.zip(
                new NetworkCache.CacheRequestBuilder(BannerAdUnitCache.SHOP_THE_LOOK, true)
                        .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                        .build(),
                new NetworkCache.CacheRequestBuilder(BannerAdUnitCache.SHOP_THE_LOOK, false)
                        .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                        .build(),
                (shopTheLookResponse, shopTheLookResponseFromExpiredCache) -> {
                    JSONArray mergedItemList;
                    try {
                        JSONArray latestItemList = shopTheLookResponse.getJson().getJSONArray("itemList");
                        mergedItemList = shopTheLookResponseFromExpiredCache.getJson().getJSONArray("itemList");
                        for (int i = 0; i < latestItemList.length(); i++) {
                            mergedItemList.put(latestItemList.get(i));
                        }

                    } catch (Throwable e) {
                        mergedItemList = new JSONArray();
                        Log.e("CloudLookUnit", "queryShopTheLook error", e);
                    }
                    return mergedItemList;
                })
                .map(mergeItemList -> {
                    BannerAdUnitCache.SHOP_THE_LOOK.clear();
                    BannerAdUnitCache.SHOP_THE_LOOK.save(mergeItemList);
                    restoreRecentIds();
                    restoreShopItems();
                    return shopItems;
                })
                .flatMapCompletable(items -> fetchMetadataCompletable())
                .toSingle(() -> shopItems);
    }

    /**
     * Completes at once with null when the cache holds nothing. Otherwise it restores state on the
     * AsyncTask thread pool, then reloads all metadata through fetchMetadata. The returned future
     * is set only from onComplete, and failures are only logged.
     */
    private static ListenableFuture<Void> fetchMakeupItems() {
        final SettableFuture<Void> future = SettableFuture.create();

        if (BannerAdUnitCache.SHOP_THE_LOOK.load() == null) {
            future.set(null);
            return future;
        }

        ListenableFutureTask<Void> listenableFutureTask = ListenableFutureTask.create(() -> {
            restoreRecentIds();
            restoreShopItems();
            return null;
        });

        FutureHelper.addCallback(
                FutureChain
                        .from(listenableFutureTask)
                        .then(result -> fetchMetadata()),
                new FileDownloadCallback<Void>() {
                    @Override
                    public void onComplete() {
                        future.set(null);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        // Do nothing.
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("CloudLookUnit", "fetchMakeupItems#onFailure", t);
                    }
                }
        );

        // The callback chain is attached above, before the task starts here.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(listenableFutureTask);
        return future;
    }

    /**
     * Matches by GUID with equals and returns at the first match.
     */
    private static boolean containsItemId(Iterable<ShopItem> shopItemIterable, String itemId) {
        for (ShopItem item : shopItemIterable) {
            if (item.getGuid().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the current list as it is when the cache is empty. Otherwise the cached JSON array
     * replaces every item.
     */
    private static void restoreShopItems() {
        if (BannerAdUnitCache.SHOP_THE_LOOK.load() == null) {
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<ShopItem>>() {
        }.getType();
        Collection<ShopItem> restoredItemList = gson.fromJson(BannerAdUnitCache.SHOP_THE_LOOK.load().toString(), type);
        shopItems.clear();
        shopItems.addAll(restoredItemList);
    }

    /**
     * Fetch the metadata of all shop items and replace the cached metadata with it
     */
    private static ListenableFuture<Void> fetchMetadata() {
        final SettableFuture<Void> future = SettableFuture.create();

        // Results are collected in a temporary map and swapped in only after the whole response
        // arrives, so the old metadata stays visible during the fetch. On error the temporary map
        // is still empty, so the swap leaves metadataMap empty and the future fails with the
        // error.
        final Map<String, MakeupItemMetadata> tmpMetadataMap = new HashMap<>();
        final List<String> guidList = new ArrayList<>();
        for (ShopItem item : shopItems) {
            guidList.add(item.getGuid());
        }
        // With no items nothing is requested, and metadataMap is left unchanged.
        if (!guidList.isEmpty()) {
            new NetworkCache.MetadataFetcher(guidList).fetch()
                    .subscribe(new ConsumerSingleObserver<>(
                                    metadataItems -> {
                                        for (MakeupItemMetadata item : metadataItems) {
                                            tmpMetadataMap.put(item.getGuid(), item);
                                        }
                                        metadataMap.clear();
                                        metadataMap.putAll(tmpMetadataMap);

                                        future.set(null);
                                    },
                                    error -> {
                                        metadataMap.clear();
                                        metadataMap.putAll(tmpMetadataMap);

                                        future.setException(error);
                                    }
                            )
                    );
        } else {
            future.set(null);
        }

        return future;
    }

    /**
     * Fetch the metadata of the shop items that have none cached yet
     */
    public static Completable fetchMetadataCompletable() {
        // The GUID list is built at subscription, not when this method is called, so it sees items
        // restored earlier in the same chain. Existing entries are kept and new ones are added;
        // nothing is removed.
        return Single.fromCallable(() -> {
            List<String> uncachedItems = new ArrayList<>();

            for (ShopItem item : shopItems) {
                if (metadataMap.containsKey(item.getGuid())) {
                    continue;
                }
                uncachedItems.add(item.getGuid());
            }
            return uncachedItems;
        }).flatMapCompletable(uncachedItems -> {
            if (!uncachedItems.isEmpty()) {
                return new NetworkCache.MetadataFetcher(uncachedItems).fetch()
                        .flatMapCompletable(items -> {
                            for (MakeupItemMetadata item : items) {
                                metadataMap.put(item.getGuid(), item);
                            }

                            Log.d("CloudLookUnit", "fetchMakeupItems complete!");
                            return Completable.complete();
                        });
            }
            return Completable.complete();
        });
    }

    /**
     * Only ids in getShopItems are accepted. That list leaves out recent items, so an id that is
     * already recorded is ignored rather than stored twice. Adding a 21st id drops the oldest,
     * which keeps at most 20, and each change is written back to preferences.
     */
    public static void recordRecentItem(String itemId) {
        if (!containsItemId(getShopItems(), itemId)) {
            return;
        }

        recentItemIds.add(itemId);
        if (recentItemIds.size() > 20) {
            recentItemIds.remove(0);
        }
        saveRecentIds();
    }

    public static boolean isRecentItem(String itemId) {
        return recentItemIds.contains(itemId);
    }

    /**
     * Replaces the in-memory list with the JSON array that saveRecentIds stored.
     */
    private static void restoreRecentIds() {
        String recentItems = PreferenceHelper.getRecentShopItemIds();
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> restoredRecentItems = gson.fromJson(recentItems, type);
        recentItemIds.clear();
        recentItemIds.addAll(restoredRecentItems);
    }

    private static void saveRecentIds() {
        Gson gson = new Gson();
        String recentItems = gson.toJson(recentItemIds);
        PreferenceHelper.setRecentShopItemIds(recentItems);
    }

    /**
     * Stored as given and returned unchanged by getSourceTag.
     */
    public static void setSourceTag(String sourceTag) {
        CloudLookManager.sourceTag = sourceTag;
    }

    public static String getSourceTag() {
        return sourceTag;
    }

    public static void setPreviewItemId(String previewItemId) {
        CloudLookManager.previewItemId = previewItemId;
    }

    /** The item that the camera shows now, as set by setPreviewItemId; "" when none. */
    public static String getPreviewItemId() {
        return previewItemId;
    }
}
