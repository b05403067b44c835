/*
 * Holds process-wide static state for an exclusive makeup mode, entered either from a named source
 * through a server request or from a scanned barcode. enter() fetches the config on the io
 * scheduler, parses it into ExclusiveConfig and rejects a non-OK status or an empty item list. It
 * then expands SKU sets into SKU GUIDs, downloads SKU metadata and finally opens the action URL on
 * the main thread. enterFromBarcode() stores a BarcodeConfig first, downloads metadata for its
 * single SKU, then launches the SKU screen. The getters read whichever config sBarcodeMode
 * selects, and reset() clears all of it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.pf.common.annotation.JsonModel;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequestOptions;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuTaskResult;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExclusiveModeUnit {
    /**
     * Set by enter(), set to an empty string by setBarcodeConfig() and set to null by reset().
     */
    private static String sSourceName;
    private static ExclusiveConfig sConfig;

    /**
     * Chooses which config the getters read; it becomes true in setBarcodeConfig() and false again
     * after a barcode entry error or reset().
     */
    private static boolean sBarcodeMode;
    private static BarcodeConfig sBarcodeConfig;


    /**
     * Collects the SKU GUIDs resolved by fetchAllItemGuids(); only reset() clears it, so a second
     * entry adds to what is already there.
     */
    private static final Set<String> sExclusiveSkuGuids = new HashSet<>();

    public static String getSourceName() {
        return sSourceName;
    }

    /**
     * Gives Uri.EMPTY when the active config is missing; its empty string makes onEnterFinished()
     * open nothing.
     */
    private static Uri getActionUri() {
        if (isBarcodeMode()) {
            return sBarcodeConfig != null ? Uri.parse(sBarcodeConfig.actionUrl) : Uri.EMPTY;
        } else {
            return sConfig != null ? Uri.parse(sConfig.actionURL) : Uri.EMPTY;
        }
    }

    public static Uri getBarcodeActionUri() {
        return sBarcodeConfig != null ? Uri.parse(sBarcodeConfig.barcodeUrl) : Uri.EMPTY;
    }

    public static Uri getBackUri() {
        if (isBarcodeMode()) {
            return sBarcodeConfig != null ? Uri.parse(sBarcodeConfig.backUrl) : Uri.EMPTY;
        } else {
            return sConfig != null ? Uri.parse(sConfig.backURL) : Uri.EMPTY;
        }
    }

    public static String getBarcode() {
        if (isBarcodeMode() && sBarcodeConfig != null) {
            return sBarcodeConfig.barcode;
        } else {
            return "";
        }
    }

    /**
     * Returns the watermark of the first item whose guid matches. It gives Uri.EMPTY when there is
     * no match or no exclusive config, which includes barcode mode because setBarcodeConfig()
     * nulls sConfig.
     */
    public static Uri getWatermarkUri(String skuGuid) {
        if (sConfig != null) {
            for (ItemInfo item : sConfig.itemList) {
                if (item.guid.equals(skuGuid)) {
                    return Uri.parse(item.waterMarkURL);
                }
            }
        }

        return Uri.EMPTY;
    }

    /**
     * In barcode mode the single barcode SKU is returned whatever the type. Otherwise items are
     * filtered by a case-insensitive type match, so an item typed "SkuSet" counts as SKU_SET
     * ("skuset"), and a type matching neither value is dropped.
     */
    public static List<String> getItemGuids(ItemType type) {
        if (isBarcodeMode()) {
            return Collections.singletonList(sBarcodeConfig.skuGuid);
        } else if (sConfig == null) {
            return Collections.emptyList();
        }

        List<String> list = new ArrayList<>();
        for (ItemInfo item : sConfig.itemList) {
            /* If item type is SKU or skuset */
            if (type.getValue().equalsIgnoreCase(item.type)) {
                list.add(item.guid);
            }
        }
        return list;
    }

    /**
     * Read-only view of the shared set, so callers see later additions but cannot change it.
     */
    public static Set<String> getExclusiveSkuGuids() {
        return Collections.unmodifiableSet(sExclusiveSkuGuids);
    }

    private static boolean isItemListEmpty() {
        if (isBarcodeMode()) {
            return TextUtils.isEmpty(sBarcodeConfig.skuGuid);
        } else {
            return sConfig == null || CollectionUtils.isEmpty(sConfig.itemList);
        }
    }

    /**
     * True while either config is held, whichever entry path set it.
     */
    public static boolean isActive() {
        return sConfig != null || sBarcodeConfig != null;
    }

    public static boolean isBarcodeMode() {
        return sBarcodeMode;
    }

    public static Completable enter(final Activity activity, String sourceName) {
        sSourceName = sourceName;
        // Each failure throws inside the chain, so doOnError clears sConfig and the subscriber
        // receives the error instead of completion.
        return RequestBuilderHelper
                .getExclusiveMakeup(sourceName)
                .start(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                .map(response -> {
                    if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
                        throw new IllegalStateException("GetExclusiveModeItemsTask status: " + response.getStatus().name());
                    }

                    // Replaces any earlier config. Fields missing from the JSON keep the empty
                    // defaults of ExclusiveConfig, so the following check sees an empty list
                    // rather than null.
                    sConfig = new com.google.gson.GsonBuilder().create().fromJson(response.getJson().toString(), ExclusiveConfig.class);

                    if (isItemListEmpty()) {
                        throw new IllegalArgumentException("Items is empty");
                    }

                    return response;
                })
                .flatMap(response -> resolveSkuSets(response))
                .ignoreElement()
                .doOnError(error -> onEnterError(error))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(() -> onEnterFinished(activity));
    }

    /**
     * In barcode mode only the one barcode SKU is fetched; otherwise SKU sets are first expanded
     * into SKU GUIDs and merged with the direct SKU items.
     */
    private static SingleSource resolveSkuSets(BaseResponse response) throws Exception {
        if (isBarcodeMode()) {
            return fetchSkuItemGuids(Collections.singletonList(sBarcodeConfig.skuGuid));
        } else {
            return fetchSkuSetItemGuids();
        }
    }

    private static void onEnterError(Throwable error) throws Exception {
        Log.e(ExclusiveModeUnit.class.getSimpleName(), "ExclusiveModeUnit#enter", error);
        sConfig = null;
    }

    private static void onEnterFinished(Activity activity) throws Exception {
        String arl = getActionUri().toString();
        if (!TextUtils.isEmpty(arl)) {
            ActionUrlHelper.openActionUrl(arl, activity, activity.getIntent());
        }
    }

    /**
     * The config is stored inside fromRunnable, so the state changes only on subscription, on the
     * io thread, before the metadata fetch. Here both handlers follow observeOn, so error cleanup
     * and navigation run on the main thread.
     */
    public static Completable enterFromBarcode(final Activity activity, final BarcodeListResponse.Barcode barcode) {
        return Completable
                .fromRunnable(() -> setBarcodeConfig(barcode))
                .andThen(fetchSkuItemGuids(Collections.singletonList(barcode.skuGUID)))
                .ignoreElement()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(error -> onBarcodeEnterError(error))
                .doOnComplete(() -> onBarcodeEnterFinished(activity));
    }

    /**
     * Nulling sConfig keeps the getters from mixing values from an earlier source-based entry with
     * the barcode ones.
     */
    private static void setBarcodeConfig(BarcodeListResponse.Barcode barcode) {
        sSourceName = "";
        sBarcodeMode = true;
        sConfig = null;
        sBarcodeConfig = new BarcodeConfig(barcode);
    }

    private static void onBarcodeEnterError(Throwable error) throws Exception {
        Log.e(ExclusiveModeUnit.class.getSimpleName(), "ExclusiveModeUnit#enterFromBarcode", error);
        sBarcodeMode = false;
        sBarcodeConfig = null;
    }

    /**
     * The SKU screen is opened only when the barcode carries a non-empty type; otherwise
     * completion is only logged.
     */
    private static void onBarcodeEnterFinished(Activity activity) throws Exception {
        Log.d("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode complete");
        Log.d("ExclusiveModeUnit", "ExclusiveModeUnit(): sBarcodeModeConfiguration.skuType = " + sBarcodeConfig.type);
        if (!TextUtils.isEmpty(sBarcodeConfig.type)) {
            PreferenceHelper.setBarcodeMode(false);
            launchSkuScreen(activity, activity.getIntent());
        }
    }

    public static void reset() {
        sSourceName = null;
        sConfig = null;
        sBarcodeConfig = null;
        sBarcodeMode = false;
        sExclusiveSkuGuids.clear();
    }

    /**
     * The SKU GUID is whitelisted before navigation. The new intent copies every extra of the
     * given intent, then sets the SKU fields and the format, campaign, store and customer values
     * read from the activity's own intent.
     */
    private static void launchSkuScreen(Activity activity, Intent intent) {
        SkuUnit2.addToWhiteList(sBarcodeConfig.skuGuid);

        Intent result = new Intent()
                .putExtras(intent)
                .putExtra("SkuType", sBarcodeConfig.type)
                .putExtra("SkuGuid", sBarcodeConfig.skuGuid)
                .putExtra("SkuItemGuid", sBarcodeConfig.skuItemGuid)
                .putExtra("format", activity.getIntent().getStringExtra("format"))
                .putExtra("CampaignID", activity.getIntent().getStringExtra("CampaignID"))
                .putExtra("StoreID", activity.getIntent().getStringExtra("StoreID"))
                .putExtra("CustomerID", activity.getIntent().getStringExtra("CustomerID"));
        // Marks the launch as coming from a barcode scan for the event logging on the opened
        // screen.
        YMKLiveCamEvent.Source.BARCODE_SCAN.addToIntent(result);

        ActivityNavigator.navigate(activity, result);
    }

    /**
     * Snapshot of one barcode entry, with its three URLs built once at construction. For type "x",
     * SKU GUID "a" and item GUID "b" the action URL is the scheme, the host_makeupcam host, then
     * "/x?SkuGuid=a&SkuItemGuid=b".
     */
    public static class BarcodeConfig {
        private final String barcode;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String type;
        private final String actionUrl;
        private final String barcodeUrl;
        private final String backUrl;

        BarcodeConfig(BarcodeListResponse.Barcode source) {
            barcode = source.barcode;
            skuGuid = source.skuGUID;
            skuItemGuid = source.skuItemGUID;
            type = source.type;
            // Must come after the four fields above, because buildActionUrl() reads type and both
            // GUIDs; the other two URLs depend on no field.
            actionUrl = buildActionUrl();
            barcodeUrl = buildBarcodeUrl();
            backUrl = buildBackUrl();
        }

        private String buildActionUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.host_makeupcam))
                    .appendPath(type)
                    .appendQueryParameter("SkuGuid", skuGuid)
                    .appendQueryParameter("SkuItemGuid", skuItemGuid)
                    .build()
                    .toString();
        }

        private static String buildBarcodeUrl() {
            return new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getAppContext().getString(R.string.action))
                    .appendPath(Globals.getAppContext().getString(R.string.barcode_v2))
                    .build()
                    .toString();
        }

        private static String buildBackUrl() {
            return new Uri.Builder().scheme(ActionUrlHelper.SCHEME).authority(Globals.getAppContext().getString(R.string.host_launcher)).build().toString();
        }

    }

    /**
     * Gson target for the server response; the field names must match the JSON keys.
     */
    @JsonModel
    public static class ExclusiveConfig {
        String actionURL = "";
        String backURL = "";
        List<ItemInfo> itemList = new ArrayList<>();
    }

    @JsonModel
    public static class ItemInfo {
        String type = "";
        String guid = "";
        String waterMarkURL = "";
    }



    /**
     * Without SKU sets only the direct SKU GUIDs are used. Otherwise the set GUIDs are requested
     * in chunks of 30, so 65 GUIDs make requests of 30, 30 and 5, sent one after another by
     * concatMapSingle. Their payloads are stored through PanelDataCenter, and the SKU IDs of those
     * sets are read back. The direct SKU GUIDs are added to that set, and the result is recorded
     * in sExclusiveSkuGuids.
     */
    private static Single<Set<String>> fetchAllItemGuids() {
        if (CollectionUtils.isEmpty(getItemGuids(ItemType.SKU_SET))) {
            sExclusiveSkuGuids.addAll(getItemGuids(ItemType.SKU));
            return Single.just(new HashSet<>(getItemGuids(ItemType.SKU)));
        }
        return Observable
                .fromIterable(Lists.partition(getItemGuids(ItemType.SKU_SET), 30))
                .concatMapSingle(list -> new NetworkCache.SkuSetListTask(list).withMode(GetSkuSetList.Mode.EXCLUSIVE).toSingle())
                .flatMapIterable(SkuSetsResponse::getPayloads)
                .toList()
                .flatMapCompletable(list -> {
                    for (SkuSetsResponse.SkuSet2 skuSet : list) {
                        Log.d("ExclusiveModeUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
                    }
                    return PanelDataCenter.SkuSetSync.addSkuSets(list, true);
                })
                .andThen(PanelDataCenter.SkuSetSync.getSkuSetIdsAsync(getItemGuids(ItemType.SKU_SET)))
                .map(set -> {
                    set.addAll(getItemGuids(ItemType.SKU));
                    sExclusiveSkuGuids.addAll(set);
                    return set;
                });
    }

    private static SingleSource<List<String>> fetchSkuSetItemGuids() {
        return fetchAllItemGuids().flatMap(set -> fetchSkuItemGuids(set));
    }

    /**
     * Fetches metadata for the GUIDs with refresh and HIGH priority, then downloads the resulting
     * SKUs with LOW priority. Each emitted download result is turned into a string and collected
     * into one list.
     */
    private static Single<List<String>> fetchSkuItemGuids(Collection<String> skuGuids) {
        return SkuManager3
                .getInstance()
                .requestSkuMetadataByGuids(skuGuids,
                        new SkuRequestOptions.Builder().setRefresh(true).setPriority(NetworkTaskManager.TaskPriority.HIGH).build())
                .map(SkuTaskResult::get)
                .flatMapObservable(skuList -> fetchSkuItems(skuList))
                .map(result -> extractString((SkuTaskResult<String>) result))
                .toList();
    }

    /**
     * An absent result becomes an empty string, so the list keeps one entry per result instead of
     * failing.
     */
    private static String extractString(SkuTaskResult<String> result) throws Exception {
        return result.isPresent() ? result.get() : "";
    }

    private static ObservableSource fetchSkuItems(Collection skuList) throws Exception {
        return SkuManager3
                .getInstance()
                .downloadSkuMetadata(
                        skuList,
                        new SkuRequestOptions.Builder().setRefresh(true).setPriority(NetworkTaskManager.TaskPriority.LOW).build());
    }

    /**
     * Values are compared case-insensitively with ItemInfo.type in getItemGuids().
     */
    public enum ItemType {
        SKU("sku"),
        SKU_SET("skuset");

        private final String type;

        ItemType(String type) {
            this.type = type;
        }

        public String getValue() {
            return type;
        }
    }

}
