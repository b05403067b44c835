/*
 * Takes a fetched status response and starts a set of background refreshes: badge state, the
 * generic SKU download, the product name and brand order caches, landing banners, customer product
 * units and the makeup item tree. requestSkuData is the entry point. handleStatus passes the
 * response to helpers that each subscribe to an Rx stream and then log or drop its errors. A
 * static AtomicReference keeps at most one generic SKU download in flight and is cleared when that
 * stream ends. A separate product preview loader pages through SKU ids from the server. It uses
 * static in-progress and retry state and caches the finished list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.app.Activity;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkProduct;
import com.perfectcorp.model.Model;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StoragePathUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.BannerRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.VendorListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.state.NewBadgeState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProductNameCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.internal.functions.Functions;

import org.json.JSONArray;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;

public final class SkuRequester {

    /**
     * Holds the observable of the running generic SKU download, or null when none runs.
     * compareAndSet in downloadGenericSku claims it and onGenericSkuDownloadFinished releases it.
     */
    private static final AtomicReference<Observable<SkuTaskResult<String>>> genericSkuRequest = new AtomicReference<>();

    private static void logSetListError(Throwable error) throws Exception {
        Log.debug("SkuRequester", "Something wrong when querySkuSetListAndInsertToDB", error);
    }

    public static void requestSkuData(final Activity context) {
        NoticeCacheBuilder cacheBuilder = new NoticeCacheBuilder();
        // Each call builds a new NoticeCacheBuilder and passes each CategoryResponse it emits to
        // handleStatus. Failures are only logged.
        cacheBuilder.get().subscribe(SkuRequester::handleStatus, (Throwable error) -> {
            Log.e("SkuRequester", "GetStatus#onFailure", error);
        });
    }

    private static void handleStatus(final CategoryResponse status) throws Exception {
        // When video consultation is on, nothing is refreshed, not even badges.
        if (VideoConsultationUtility.isEnabled()) {
            return;
        }
        NetworkManager.getInstance().getBadgeState().update(status); // update new badge
        if (SplashActivity.isLaunched()) {
            // downloadGenericSku returns early while consultation is enabled, because that is one
            // of its skip conditions. So this branch only logs the skip unless the preference
            // changes in between.
            if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                downloadGenericSku(status);
            } else {
                // SKU sets are fetched first, and the download starts only when that fetch
                // completes. If the fetch fails, the error goes to logSetListError and no download
                // starts.
                SkuSelection.fetchSkuSets().doOnComplete(() -> {
                    downloadGenericSku(status);
                }).subscribe(RxHelper.errorObserver(SkuRequester::logSetListError));
            }
        }
        // A null status skips the vendor, banner and product-unit refreshes, but the makeup item
        // tree below is still fetched.
        if (status != null) {
            ProductNameCache.fetchItems().subscribe((VendorListResponse vendorResponse) -> {
                        ProductNameCache.getInstance().setItems(vendorResponse.getVendors());
                        // Brand order is requested only when the vendor list comes back null or
                        // empty.
                        if (CollectionUtils.isEmpty((Collection<?>) vendorResponse.getVendors())) {
                            requestBrandOrder(status.getBrandOrderSeqNum());
                        }
                    }, error -> Log.e("SkuRequester", "GetSkuBrandOrderHelper " + error));
            loadLandingBanners();
            requestProductUnits(status.getProductUnitsSeqNum());
        }

        // Fetch errors are ignored. The HAS_SET_SEEN flag is stored after markSeen, so later
        // successful fetches skip marking.
        MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe((TreeResponse jsonResponse) -> {
            // Mark the extras item as seen only once
            if (!PreferenceHelper.getBoolean("HAS_SET_SEEN", false)) {
                List itemList = new ArrayList<NewBadgeState.BadgeItemType>();
                itemList.add(NewBadgeState.BadgeItemType.ExtrasItem);
                NetworkManager.getInstance().getBadgeState().markSeen(itemList);
                PreferenceHelper.putBoolean("HAS_SET_SEEN", true);
            }
        }, (Throwable t) -> {
        });
    }

    private static void downloadGenericSku(CategoryResponse status) {
        boolean statusIsNull = status == null;
        final boolean isInPreviewMode = SkuDownloader.ColorPickerSkuDownloader.isActive();
        final boolean isDownloading = genericSkuRequest.get() != null;
        final boolean isVideoConsultationEnabled = VideoConsultationUtility.isEnabled();
        final boolean isConsultationEnabled = QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled();
        // Any one of five conditions skips the download: no status, color-picker preview active, a
        // download already claimed, video consultation on, or brand consultation on. For example,
        // a second status that arrives while genericSkuRequest is still set returns here and logs
        // stillDownloadingSku= true.
        if (statusIsNull || isInPreviewMode || isDownloading || isVideoConsultationEnabled || isConsultationEnabled) {
            Log.debug("SkuManager", "statusResultIsNull = " + statusIsNull +
                    " isPreviewMode " + isInPreviewMode + " stillDownloadingSku= " + isDownloading +
                    " isVideoConsultationEnabled= " + isVideoConsultationEnabled + " isConsultationEnabled= " + isConsultationEnabled);
            return;
        }

        Log.debug("SkuManager", "start download generic sku");
        Observable<SkuTaskResult<String>> downloadObservable;
        // Deferred, so that only the request that wins the check below starts SkuManager3's flow.
        downloadObservable = Observable.defer(() -> SkuManager3.getInstance().initGenericSku(status, new SkuRequestOptions.Builder()
                .setRequestId(StoragePathUtils.getStoragePath())
                .setPriority(NetworkTaskManager.TaskPriority.LOW)
                .build()));

        // Only one generic sku download may run at a time
        if (genericSkuRequest.compareAndSet(null, downloadObservable)) {
            // doFinally clears the slot on completion, error or disposal, so a later status can
            // start a new download.
            downloadObservable.doFinally(SkuRequester::onGenericSkuDownloadFinished)
                    .subscribe(SkuRequester::onGenericSkuDownloaded, SkuRequester::onGenericSkuDownloadFailed);
        }
    }

    private static void onGenericSkuDownloadFinished() throws Exception {
        Log.debug("SkuManager", "download generic sku finish");
        genericSkuRequest.set(null);
    }

    private static void onGenericSkuDownloaded(SkuTaskResult result) throws Exception {
        Log.debug("SkuManager", "download generic sku success");
    }

    private static void onGenericSkuDownloadFailed(Throwable error) throws Exception {
        Log.debug("SkuManager", "download generic sku failed", error);
    }

    private static void requestBrandOrder(long seqNum) {
        NetworkCache.VendorListTask orderRequest = new NetworkCache.VendorListTask();
        // Both result and error are discarded through empty consumers. Only the side effects of
        // VendorListTask.get remain.
        orderRequest.get().subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    private static void loadLandingBanners() {
        // Banners are fetched for the default landing brand ad unit type in the current locale
        // code.
        new NetworkCache.BannerTask(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND, Value.getLocaleCode())
                .get().subscribe((CategoryListResponse response) -> {
                    Map<String, List<AdConfig.Banner>> groups = new HashMap<>();
                    // Groups banners by ad unit ID and skips configs whose banner list is null or
                    // empty. If two configs share an ID, the later one replaces the earlier. The
                    // map is serialized with the shared Gson instance and stored as the default
                    // landing brand preference.
                    for (AdConfig config: response.getResult()) {
                        if (!CollectionUtils.isEmpty((Collection<?>) config.getBanners())) {
                            groups.put(config.getAdUnit().getAdUnitID(), config.getBanners());
                        }
                    }
                    BannerPreferences.setDefaultLandingBrand(BannerRequests.gson.toJson(groups));
                }, error -> Log.e("SkuRequester", "requestGetBanners " + error));
    }

    /**
     * Lets package code reload landing banners without a status response.
     */
    static void requestBanners() {
        loadLandingBanners();
    }

    public static class ProductPreviewRequester {
        /**
         * inProgress and retriesLeft are static, so they are shared by every instance and every
         * call to loadProductPreview. loadedSkus belongs to one paging run.
         */
        private static boolean inProgress = false;
        /**
         * Every page request takes one from this count, not just failed ones. After three requests
         * in total, a failure no longer triggers a retry.
         */
        private static int retriesLeft = 3;
        private final List<Sku.SkuId> loadedSkus = new LinkedList<>();

        private void startRequest() {
            int offset = 0;
            // Paging starts at offset 0 with pages of up to 100 ids.
            int limit = 100;
            requestPage(offset, limit);
        }

        private void requestPage(final int offset, final int limit) {
            retriesLeft--;
            NetworkProduct.listSkuIds(offset, limit).done(new PromisedTask.Callback<NetworkCommon.ListResult<Sku.SkuId>>() {
                @Override
                protected void onDone(NetworkCommon.ListResult<Sku.SkuId> skuIdResponse) {
                    // A missing response, result list or total size is reported through fail with
                    // a fixed code and goes no further.
                    if (null == skuIdResponse || skuIdResponse.results == null || skuIdResponse.totalSize == null) {
                        fail(-2147483644);
                        return;
                    }

                    // Each page is added to the running list and also passed to SkuManager3
                    // straight away, so SkuManager3 receives the ids page by page.
                    SkuRequester.ProductPreviewRequester.this.loadedSkus.addAll(skuIdResponse.results);
                    SkuManager3.getInstance().setProductPreviewIds(skuIdResponse.results);

                    // Example: with a totalSize of 250, pages are requested at offsets 0, 100 and
                    // 200. After the third page, nextOffset is 250, which is not below 250, so
                    // paging finishes.
                    int nextOffset = offset + skuIdResponse.results.size();
                    if (nextOffset < skuIdResponse.totalSize) {
                        requestPage(nextOffset, limit);
                    } else {
                        //done;
                        BannerAdUnitCache.productPreview.markUpdated();
                        // The cache is marked updated and then saved as the JSON form of the whole
                        // list. After that, inProgress is cleared so a later load can run.
                        BannerAdUnitCache.productPreview.save(Model.toJson(SkuRequester.ProductPreviewRequester.this.loadedSkus));
                        Log.info("RequestProductPreview", "Done! total size is " + SkuRequester.ProductPreviewRequester.this.loadedSkus.size());
                        inProgress = false;
                    }
                }

                @Override
                protected void onError(int errorCode) {
                    // inProgress is cleared before the retry, because loadProductPreview returns
                    // at once while the flag is set. The retry checks cache expiry again, and if
                    // the cache has expired it starts over from offset 0 with a new instance.
                    inProgress = false;
                    Log.e("RequestProductPreview", "query failed with offset=" + offset + " limit=" + limit + " errorCode=" + errorCode);
                    if (retriesLeft > 0) {
                        SkuRequester.loadProductPreview();
                    }
                }
            });
        }

        public static void clearProductPreview() {
            // Clears both the cached id list and the ids held by SkuManager3.
            BannerAdUnitCache.productPreview.clear();
            SkuManager3.getInstance().clearProductPreviewIds();
        }
    }

    public static void loadProductPreview() {
        // While a network load is running, further calls return without doing anything.
        if (ProductPreviewRequester.inProgress) {
            return;
        }
        ProductPreviewRequester.inProgress = true;

        // An expired cache leads to a network load. Otherwise the cached JSON array is parsed and
        // handed to SkuManager3.
        if (BannerAdUnitCache.productPreview.isExpired()) {
            new ProductPreviewRequester().startRequest();
        } else {
            // The cached path finishes within this call, so the flag is cleared right away.
            ProductPreviewRequester.inProgress = false;
            JSONArray ids = BannerAdUnitCache.productPreview.getJsonArray();
            if (ids != null) {
                String idString = ids.toString();
                if (!TextUtils.isEmpty(idString)) {
                    List<Sku.SkuId> skuIds = Model.parseList(Sku.SkuId.class, idString);
                    SkuManager3.getInstance().setProductPreviewIds(skuIds);
                    return;
                }
            }

            // Reached when the cache has no array or its text is empty. The cache is then cleared.
            BannerAdUnitCache.productPreview.clear();
        }
    }

    private static void requestProductUnits(long seqNo) {
        // On success, customer logos are downloaded unless video consultation has been turned on
        // by the time the response arrives. Errors are ignored.
        new NetworkCache.CustomerStatusTask(seqNo).get().subscribe((CustomerListResponse response) -> {
            if (VideoConsultationUtility.isEnabled()) {
                return;
            }
            ProductItemInfoUnit.downloadCustomerLogos();
        }, Functions.emptyConsumer());
    }
}
