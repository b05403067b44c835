/*
 * Builds RxJava Single requests for the app's server calls, one nested task class per call. Each
 * task takes its parameters in its constructor, and its build() either hands a data handler and
 * the deferred network Single to the inherited strategy, or returns that Single directly.
 * BaseRequestTask.execute defers sending until subscription, applies the task's priority and
 * request option, and submits to the network task manager from NetworkTaskManagerProvider on the
 * shared io scheduler. Every builder made through newRequestBuilder carries logCallback, which
 * logs empty responses and responses whose status isn't ok. Several tasks skip the strategy, and
 * some pin ALWAYS_NETWORK.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

import static com.pf.common.check.Checks.checkNotNull;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.json.JsonHelper;
import com.pf.common.json.JsonModel;
import com.pf.common.network.NetworkRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestFactory;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.CategoryItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupCategory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandUpdateResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.ProductListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.SkincareListInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.SkuListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.AiBaUploadRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.AiUploadRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.BannerRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.BrandActivationRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ContentDetailRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CustomerRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ItemsFromDateRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.MailRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.MakeupCollectionRequests2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.NamesRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.PayloadRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RecommendRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.S3UploadRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ServerTimeRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.SkuSetTypeRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.StoreRequests2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.SubscriptionIdsRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.SwitchBrandRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.WarmUpRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.AdConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BeautyCategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ColorResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ContentDetailResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ContestListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetCustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetDeviceInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GuidListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ItemListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LanguageConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PageListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.RecommendResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ResultListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ShoppingLinksResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StatusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.Timestamp;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UrlResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UuidResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.VendorListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuCaches.GetSkuTreeByTypeDataHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuCaches.SkuCacheResult;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuCaches.SkuIdsCacheStrategy;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuCaches.SkuListByIdsCacheStrategy;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuCaches.SkuListCacheStrategy;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.RequestSkuTask.SkuRequestConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class NetworkCache {
    /**
     * Shared by every task: BaseRequestTask.execute passes this io scheduler to each submit call.
     * It is assigned in the static block, so reading it from a nested task first runs the outer
     * class's initialization.
     */
    private static final io.reactivex.Scheduler scheduler;

    static {
        scheduler = io.reactivex.schedulers.Schedulers.io();
    }

    /**
     * Each builder made here carries logCallback. That makes every request created through this
     * method, fetch, createTask, buildRequest or the tasks that call it directly log empty or
     * non-ok responses.
     */
    public static <Result> RequestTask.Builder<Result> newRequestBuilder(RequestFactory requestFactory, ResponseConverter<Result> converter) {
        return new RequestTask.Builder<>(requestFactory, converter).setResponseCallback(logCallback);
    }

    /** A request builder for the provider's request and the converter's response. */
    public static <Result> RequestTask.Builder<Result> fetch(RequestFactory requestFactory, ResponseConverter<? extends Result> converter) {
        // The method reference turns a converter of any Result subtype into a
        // ResponseConverter<Result>, the exact type newRequestBuilder takes. SkuCheckQuery and
        // FilmListBuilder pass lambdas as the request factory through here.
        return newRequestBuilder(requestFactory, converter::convert);
    }

    /**
     * Same body as fetch; a request built through either is identical.
     */
    public static <Result> RequestTask.Builder<Result> createTask(RequestFactory requestFactory, ResponseConverter<? extends Result> converter) {
        return newRequestBuilder(requestFactory, converter::convert);
    }

    /**
     * Same body as fetch and createTask.
     */
    public static <Result> RequestTask.Builder<Result> buildRequest(RequestFactory requestFactory, ResponseConverter<? extends Result> converter) {
        return newRequestBuilder(requestFactory, converter::convert);
    }

    /**
     * Subscription ids always come from the network, at normal priority. subscribeOn puts the
     * deferred submission in execute on the computation scheduler, and observeOn delivers the list
     * there too. The submit call inside execute still receives the shared io scheduler.
     */
    public static Single<ArrayList<String>> getSubscriptionIds() {
        return new SubscriptionIdsTask().setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.NORMAL).build()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.schedulers.Schedulers.computation());
    }

    // Logs requests whose response is empty or whose status is not "ok".
    private static final RequestTask.ResponseCallback logCallback = (url, responseJson) -> {

        // An empty body has no status to read, so it gets its own message and the JSON parse is
        // skipped.
        if (StringUtils.isEmpty(responseJson)) {
            Log.e("RequestTask", "URL:" + url + ", failed with empty response");
        } else {
            // StatusBody declares only the status field, so this parse reads that one field and
            // ignores the rest of the body.
            StatusBody status = JsonHelper.INSTANCE.fromJson(responseJson, StatusBody.class);
            // The check ignores case: "ok" or "OK" is quiet, while "error" or a null parse logs
            // the whole body. The callback only logs; it doesn't change or reject the response.
            if (status == null || !"ok".equalsIgnoreCase(status.status)) {
                Log.e("RequestTask", "URL:" + url + ", failed with wrong status. " + responseJson);
            }
        }
    };

    /**
     * Fetches ad-unit results for fileIds. The handler is built with bannerAdUnitCache, and the
     * removeDeleted flag goes into the request.
     */
    @Nonnull
    public static final class ResultListTask extends BaseRequestTask<ResultListResponse> {

        @Nonnull
        private final List<String> fileIds;

        @Nonnull
        private final BannerAdUnitCache bannerAdUnitCache;

        /**
         * Defaults to true. build() reads it when it makes the request builder, so withFlag has to
         * be called before build().
         */
        private boolean removeDeleted = true;

        public ResultListTask(@Nonnull final List<String> fileIds, @Nonnull final BannerAdUnitCache bannerAdUnitCache) {
            this.fileIds = checkNotNull(fileIds);
            this.bannerAdUnitCache = checkNotNull(bannerAdUnitCache);
        }

        /**
         * Returns this so the flag can be set in a chain, e.g. new ResultListTask(ids,
         * cache).withFlag(false).build().
         */
        public ResultListTask withFlag(final boolean flag) {
            this.removeDeleted = flag;
            return this;
        }

        @Nonnull
        @Override
        public Single<ResultListResponse> build() {
            // The inherited strategy receives both the handler and the Single from execute.
            // Nothing is sent until that Single is subscribed.
            return strategy.apply(new DataHandlers.ResultListHandler(bannerAdUnitCache), execute(RequestBuilderHelper.getAdUnits(fileIds, removeDeleted)));
        }
    }

    /**
     * Private: only getSubscriptionIds creates it, and that method sets its strategy and priority
     * before build().
     */
    @Nonnull
    private static class SubscriptionIdsTask extends BaseRequestTask<ArrayList<String>> {

        @Nonnull
        @Override
        public Single<ArrayList<String>> build() {
            return strategy.apply(new DataHandlers.SubscriptionIdsHandler(), execute(SubscriptionIdsRequests.getSubscriptionIds()));
        }
    }

    @Nonnull
    public static final class CustomerStatusTask extends BaseRequestTask<CustomerListResponse> {
        /**
         * Only the handler uses customerId; the request sent is the home config, which is built
         * without it.
         */
        private final long customerId;

        public CustomerStatusTask(long customerId) {

            this.customerId = customerId;
        }

        @Nonnull
        @Override
        public Single<CustomerListResponse> build() {
            // Each call builds a new CustomerStatusHandler for this task's customer around the
            // same shared home-config request.
            return strategy.apply(new DataHandlers.CustomerStatusHandler(customerId), execute(RequestBuilderHelper.getHomeConfig()));
        }
    }

    @Nonnull
    public static final class LuxuryStatusTask extends BaseRequestTask<LuxuryStatusResponse> {
        /**
         * As in CustomerStatusTask, this id reaches only the handler; the startup-config request
         * doesn't take it.
         */
        private final long customerId;

        public LuxuryStatusTask(long customerId) {

            this.customerId = customerId;
        }

        @Nonnull
        @Override
        public Single<LuxuryStatusResponse> build() {
            // Each call pairs the startup-config request with a LuxuryStatusHandler keyed by this
            // task's customer.
            return strategy.apply(new DataHandlers.LuxuryStatusHandler(customerId), execute(RequestBuilderHelper.getStartupConfig()));
        }
    }

    @Nonnull
    public static final class CustomerInfoTask extends BaseRequestTask<GetCustomerInfoResponse> {
        /**
         * Stored as given, with no checkNotNull. build() passes it both to CustomerRequests for
         * the handler's URL and to RequestBuilderHelper for the request.
         */
        @Nonnull
        private final Collection<String> customerIds;

        public CustomerInfoTask(@Nonnull final Collection<String> customerIds) {

            this.customerIds = customerIds;
        }

        @Nonnull
        @Override
        public Single<GetCustomerInfoResponse> build() {
            // This URL is built only to give the handler a string. The request actually sent comes
            // from RequestBuilderHelper.getCustomers with the same ids.
            UrlBuilder request = CustomerRequests.buildCustomerRequest(customerIds).get();
            return strategy.apply(new DataHandlers.CustomerInfoHandler(request.toUrl()), execute(RequestBuilderHelper.getCustomers(customerIds)));
        }
    }

    /**
     * Takes no parameters, so every instance sends the same localized-config request and pairs it
     * with a new ColorHandler.
     */
    public static final class ColorTask extends BaseRequestTask<ColorResponse> {

        @Nonnull
        @Override
        public Single<ColorResponse> build() {
            return strategy.apply(new DataHandlers.ColorHandler(), execute(RequestBuilderHelper.getLocalizedConfig()));
        }
    }

    /** The community post of each tutorial; a fetched answer is stored in the cache it was asked for. */
    public static final class TutorialPostIdsRequest extends BaseRequestTask<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TutorialPostIdsResponse> {
        /**
         * Receives the raw JSON of each successful response.
         */
        @Nonnull
        private final BannerAdUnitCache bannerAdUnitCache;

        public TutorialPostIdsRequest(@Nonnull final BannerAdUnitCache bannerAdUnitCache) {
            this.bannerAdUnitCache = checkNotNull(bannerAdUnitCache);
        }

        @Nonnull
        @Override
        public Single<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TutorialPostIdsResponse> build() {
            // Skips the strategy. Each subscription sends the request, and on success the response
            // JSON is saved into bannerAdUnitCache before the subscriber sees the result; on
            // failure nothing is saved.
            return execute(RequestBuilderHelper.getTutorialPostIds()).doOnSuccess(response -> bannerAdUnitCache.save(response.getJson()));
        }
    }

    public static final class LanguageConfigTask extends BaseRequestTask<LanguageConfigResponse> {

        /**
         * Handed to LanguageConfigHandler at each build().
         */
        @Nonnull
        private final BannerAdUnitCache bannerAdUnitCache;

        public LanguageConfigTask(@Nonnull final BannerAdUnitCache bannerAdUnitCache) {
            this.bannerAdUnitCache = checkNotNull(bannerAdUnitCache);
        }

        @Nonnull
        @Override
        public Single<LanguageConfigResponse> build() {
            // The language-config request carries no parameters; only the handler receives the
            // cache.
            return strategy.apply(new DataHandlers.LanguageConfigHandler(bannerAdUnitCache), execute(RequestBuilderHelper.getLanguageConfig()));
        }
    }

    /**
     * The settings request is decoded as a ShoppingLinksResponse, and the handler receives the
     * banner cache.
     */
    public static final class SettingsTask extends BaseRequestTask<ShoppingLinksResponse> {

        @Nonnull
        private final BannerAdUnitCache bannerAdUnitCache;

        public SettingsTask(@Nonnull final BannerAdUnitCache bannerAdUnitCache) {
            this.bannerAdUnitCache = checkNotNull(bannerAdUnitCache);
        }

        @Nonnull
        @Override
        public Single<ShoppingLinksResponse> build() {
            return strategy.apply(new DataHandlers.SettingsHandler(bannerAdUnitCache), execute(RequestBuilderHelper.getSettings()));
        }
    }

    /**
     * Takes no parameters; the launcher feed arrives as a list of strings through
     * LauncherFeedHandler.
     */
    public static final class LauncherFeedTask extends BaseRequestTask<List<String>> {

        @Nonnull
        @Override
        public Single<List<String>> build() {
            return strategy.apply(new DataHandlers.LauncherFeedHandler(), execute(RequestBuilderHelper.getLauncherFeed()));
        }
    }

    /**
     * Fetches store settings for one type and sub-type pair. Both values go to the handler and to
     * the items-by-pair request.
     */
    @Nonnull
    public static class StoreSettingTask extends BaseRequestTask<StoreSettingResponse> {

        private final String type;

        private final String subType;

        public StoreSettingTask(final String type, final String subType) {

            // Both values are checked here, unlike StoreSettingResponseTask, which stores the same
            // pair without checks.
            this.type = checkNotNull(type);
            this.subType = checkNotNull(subType);
        }

        @Override
        public Single<StoreSettingResponse> build() {
            return strategy.apply(new DataHandlers.StoreSettingHandler(type, subType), execute(RequestBuilderHelper.getItemsByPair(type, subType)));
        }
    }

    /**
     * Looks up promotion pages by id. The handler and the ids-info request get the same
     * collection.
     */
    @Nonnull
    public static class PromotionPageTask extends BaseRequestTask<PageListResponse.PageLookup> {

        @Nonnull
        private final Collection<String> pageIds;

        public PromotionPageTask(@Nonnull final Collection<String> pageIds) {

            // The collection is kept, not copied, so it is read again at each build().
            this.pageIds = checkNotNull(pageIds);
        }

        @Nonnull
        @Override
        public Single<PageListResponse.PageLookup> build() {
            return strategy.apply(new DataHandlers.PromotionPageHandler(pageIds), execute(RequestBuilderHelper.getIdsInfo(pageIds)));
        }
    }

    @Nonnull
    public static class NoticeListTask extends BaseRequestTask<NoticeListResponse> {

        /**
         * Sent as the lower bound of the items-from-date request and used again for the handler's
         * URL.
         */
        @Nonnull
        private final Date since;

        private final int page;

        /**
         * Fixed at 15 with no setter, so each page request asks for 15 items.
         */
        private int pageSize = 15;

        public NoticeListTask(@Nonnull final Date since, int page) {

            this.since = since;
            this.page = page;
        }

        @Nonnull
        @Override
        public Single<NoticeListResponse> build() {
            // A second request with the same since, page and pageSize is built only to get its URL
            // for the handler. The request sent comes from RequestBuilderHelper.getItemsFromDate.
            UrlBuilder request =
                    ItemsFromDateRequests.buildRequest(since, page, pageSize).get();
            return strategy.apply(new DataHandlers.NoticeListHandler(request.toUrl()), execute(RequestBuilderHelper.getItemsFromDate(since, page, pageSize)));
        }
    }

    @Nonnull
    public static final class ResultPagesTask extends BaseRequestTask<GetResultPagesResponse> {

        @Nonnull
        private final Collection<String> pageKeys;

        /**
         * Stored as given. The same collection goes to the handler and to the result-pages
         * request.
         */
        public ResultPagesTask(@Nonnull final Collection<String> pageKeys) {

            this.pageKeys = pageKeys;
        }

        @Override
        public Single<GetResultPagesResponse> build() {
            return strategy.apply(new DataHandlers.ResultPagesHandler(pageKeys), execute(RequestBuilderHelper.getResultPages(pageKeys)));
        }
    }

    /**
     * Fetches makeup item metadata for a set of guids. The shorter constructors chain to the
     * three-argument one, with false for any flag not given.
     */
    @Nonnull
    public static class MetadataFetcher extends BaseRequestTask<List<MakeupItemMetadata>> {

        @Nonnull
        private final Collection<String> guids;

        private final boolean loadTemplateDetail;

        private final boolean priorityDetail;

        /**
         * Same as new MetadataFetcher(guids, false, false).
         */
        public MetadataFetcher(@Nonnull final Collection<String> guids) {
            this(guids, false);
        }

        public MetadataFetcher(@Nonnull final Collection<String> guids, final boolean loadTemplateDetail) {
            this(guids, loadTemplateDetail, false);
        }

        /**
         * Only this constructor checks guids, and the other two reach it through this(...), so
         * every instance gets the check.
         */
        public MetadataFetcher(final Collection<String> guids, final boolean loadTemplateDetail, final boolean priorityDetail) {

            this.guids = checkNotNull(guids);
            this.loadTemplateDetail = loadTemplateDetail;
            this.priorityDetail = priorityDetail;
        }

        @Nonnull
        @Override
        public Single<List<MakeupItemMetadata>> build() {
            // The request always passes true and Relation.NONE. Only loadTemplateDetail and
            // priorityDetail vary between instances; the handler gets just the guids.
            return strategy.apply(new DataHandlers.MetadataHandler(guids), execute(RequestBuilderHelper.getMakeupItemsByGuids(guids, true, GetMakeupItemByGuids.Relation.NONE, loadTemplateDetail, priorityDetail)));
        }
    }

    /**
     * Fetches one page of makeup items in a category, in the given order.
     */
    @Nonnull
    public static class MakeupItemsTask extends BaseRequestTask<MakeupItemsResponse> {

        private final long categoryId;

        private final int offset;

        private final int limit;

        private final GetMakeupItemList.Order order;

        public MakeupItemsTask(final long categoryId, final int offset, final int limit, final GetMakeupItemList.Order order) {

            // categoryId, offset and limit are stored with no range checks; only order is checked.
            this.categoryId = categoryId;
            this.offset = offset;
            this.limit = limit;

            this.order = checkNotNull(order);
        }

        @Override
        public Single<MakeupItemsResponse> build() {
            // One builder serves two purposes: its request factory yields a URL for the handler
            // right now, in build(), and execute later submits the same builder.
            final RequestTask.Builder<MakeupItemsResponse> builder = RequestBuilderHelper.getMakeupItemList(categoryId, offset, limit, order);

            // buildRequest runs eagerly here, so the handler's URL reflects the parameters as they
            // are when build() is called.
            return strategy.apply(new DataHandlers.MakeupItemsHandler(builder.getRequestFactory().buildRequest().toUrl()), execute(builder));
        }
    }

    @Nonnull
    public static class MakeupItemsByTreeTask extends BaseRequestTask<List<MakeupItemMetadata>> {

        /**
         * The list isn't copied. build() reads it through a live view, and the handler gets the
         * list itself.
         */
        private final List<MakeupItemTreeManager.SubCategory> subCategories;

        public MakeupItemsByTreeTask(final List<MakeupItemTreeManager.SubCategory> subCategories) {
            this.subCategories = subCategories;
        }

        @Override
        public Single<List<MakeupItemMetadata>> build() {
            // Collections2.transform returns a lazy view. Each categoryId is read from
            // subCategories when the view is iterated, not here, so changes to the list before
            // then show up in the request.
            final Collection<Long> categories = Collections2.transform(subCategories, toCategoryId());
            return strategy.apply(new DataHandlers.MakeupItemsByTreeHandler(subCategories), execute(RequestBuilderHelper.getMakeupItemsByIds(categories)));
        }

        @Nonnull
        private static Function<MakeupItemTreeManager.SubCategory, Long> toCategoryId() {
            // apply just forwards to categoryIdOf, which reads the SubCategory's categoryId.
            return new Function<MakeupItemTreeManager.SubCategory, Long>() {
                public Long categoryIdOf(@Nonnull final MakeupItemTreeManager.SubCategory subCategory) {
                    return subCategory.categoryId;
                }

                @Override
                public Long apply(@Nonnull final MakeupItemTreeManager.SubCategory in) {
                    return categoryIdOf(in);
                }
            };
        }
    }

    /**
     * Fetches content of a given type, with ShopTheLookHandler saving into the banner cache it is
     * given.
     */
    @Nonnull
    public static final class CacheRequestBuilder extends BaseRequestTask<ShopTheLookResponse> {

        private final BannerAdUnitCache cache;

        private final boolean includeItems;

        private final boolean detailsInCache;

        private final String type;

        /**
         * Uses the type "look" and includeItems false, and keeps the caller's detailsInCache.
         */
        public CacheRequestBuilder(final BannerAdUnitCache bannerAdUnitCache, final boolean detailsInCache) {
            this(bannerAdUnitCache, "look", false, detailsInCache);
        }

        public CacheRequestBuilder(final BannerAdUnitCache bannerAdUnitCache, final String type, final boolean includeItems, final boolean detailsInCache) {

            cache = checkNotNull(bannerAdUnitCache);
            this.type = checkNotNull(type);
            this.includeItems = includeItems;
            this.detailsInCache = detailsInCache;
        }

        @Override
        public Single<ShopTheLookResponse> build() {
            // type, includeItems and detailsInCache all go to the request; the handler sees only
            // the cache.
            return strategy.apply(new DataHandlers.ShopTheLookHandler(cache), execute(RequestBuilderHelper.getContentByType(type, includeItems, detailsInCache)));
        }
    }

    /**
     * Sends the same names request as FileListTask but with a fixed strategy.
     */
    @Nonnull
    public static class NamesFileListTask extends FileListTask {

        public NamesFileListTask(@Nonnull final List<String> names) {
            super(names);
        }

        @Nonnull
        @Override
        public Single<FileListResponse> build() {
            final UrlBuilder request = NamesRequests.buildNamesRequest(names).get();
            // ALWAYS_NETWORK is applied directly, so calling setStrategy on this task has no
            // effect on what build() returns.
            return CacheStrategies.Strategy.ALWAYS_NETWORK.apply(new DataHandlers.FileListHandler(request.toUrl()), execute(RequestBuilderHelper.getItemsByNames(names)));
        }
    }

    @Nonnull
    public static class FileListTask extends BaseRequestTask<FileListResponse> {

        /**
         * Protected so NamesFileListTask builds its request from the same list. It is stored as
         * given.
         */
        @Nonnull
        protected final List<String> names;

        public FileListTask(@Nonnull final List<String> names) {

            this.names = names;
        }

        @Nonnull
        @Override
        public Single<FileListResponse> build() {
            // The URL from NamesRequests only feeds the handler. The request sent comes from
            // RequestBuilderHelper.getItemsByNames with the same names.
            final UrlBuilder request = NamesRequests.buildNamesRequest(names).get();
            return strategy.apply(new DataHandlers.FileListHandler(request.toUrl()), execute(RequestBuilderHelper.getItemsByNames(names)));
        }
    }

    @Nonnull
    public static class TreeTask extends BaseRequestTask<TreeResponse> {

        /**
         * The locale goes only to the request; the handler sees just displayType.
         */
        private final String locale;

        private final long makeupId;

        /**
         * May be null. It is passed on as it is to both TreeHandler and the brand-makeup request.
         */
        @Nullable
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        public TreeTask(@Nonnull final String locale, final long makeupId, @Nullable final MakeupItemTreeManager.DisplayMakeupType displayMakeupType) {

            this.locale = locale;
            this.makeupId = makeupId;
            this.displayType = displayMakeupType;
        }

        @Nonnull
        @Override
        public Single<TreeResponse> build() {
            return strategy.apply(new DataHandlers.TreeHandler(displayType), execute(RequestBuilderHelper.getBrandMakeupItems(locale, makeupId, displayType)));
        }
    }

    @Nonnull
    public static class MakeupCategoryTask extends BaseRequestTask<List<MakeupCategory>> {

        /**
         * Not copied. Item ids are read from it lazily, and the handler gets the list itself.
         */
        private final List<MakeupItemTreeManager.MakeupItem> items;

        public MakeupCategoryTask(final List<MakeupItemTreeManager.MakeupItem> items) {
            this.items = items;
        }

        @Override
        public Single<List<MakeupCategory>> build() {
            // Another lazy Collections2 view. Each itemId is read only when the request iterates
            // ids, and a later change to items shows up in it.
            final Collection<Long> ids = Collections2.transform(items, toItemId());
            return strategy.apply(new DataHandlers.MakeupCategoryHandler(items), execute(RequestBuilderHelper.getCategories(ids)));
        }

        @Nonnull
        private static Function<MakeupItemTreeManager.MakeupItem, Long> toItemId() {
            // apply forwards to itemIdOf, which reads the item's itemId.
            return new Function<MakeupItemTreeManager.MakeupItem, Long>() {
                public Long itemIdOf(@Nonnull final MakeupItemTreeManager.MakeupItem item) {
                    return item.itemId;
                }

                @Override
                public Long apply(@Nonnull final MakeupItemTreeManager.MakeupItem in) {
                    return itemIdOf(in);
                }
            };
        }
    }

    @Nonnull
    public static class CategoryTask extends BaseRequestTask<CategoryResponse> {

        @Override
        public Single<CategoryResponse> build() {
            // Takes no parameters; every instance sends the same "more makeup" request through
            // CategoryHandler.
            return strategy.apply(new DataHandlers.CategoryHandler(), execute(RequestBuilderHelper.getMoreMakeup()));
        }
    }

    /**
     * Unlike StoreSettingTask, this task applies no strategy. It returns the raw BaseResponse
     * Single, so each subscription sends the request again.
     */
    @Nonnull
    public static class StoreSettingResponseTask extends BaseRequestTask<BaseResponse> {

        @Nonnull
        private final String type;

        @Nonnull
        private final String subType;

        public StoreSettingResponseTask(@Nonnull final String type, @Nonnull final String subType) {
            this.type = type;
            this.subType = subType;
        }

        @Nonnull
        @Override
        public Single<BaseResponse> build() {
            // No handler is involved; the caller gets exactly what the converter inside
            // getStoreSettingResponse produces.
            return execute(RequestBuilderHelper.getStoreSettingResponse(type, subType));
        }
    }

    /**
     * Sends a warm-up request and returns its body as a plain string.
     */
    public static class WarmUpRequest extends BaseRequestTask<String> {
        @Override
        public Single<String> build() {
            // The builder is made here with newRequestBuilder, so logCallback applies. The method
            // is set to GET explicitly, and StringConverter hands back the body text unparsed.
            return strategy.apply(new DataHandlers.WarmUpHandler(), execute(NetworkCache.newRequestBuilder(WarmUpRequests.createWarmUpRequest(), new ResponseConverter.StringConverter())
                    .setMethod(RequestTask.RequestMethod.GET)));
        }
    }

    /**
     * Fetches banners for one ad unit type. The placement reaches only the handler.
     */
    public static class BannerTask extends BaseRequestTask<CategoryListResponse> {
        private final BannerUtils.BannerAdUnitType adUnitType;
        private final String placement;

        public BannerTask(final BannerUtils.BannerAdUnitType adUnitType, final String placement) {

            this.adUnitType = adUnitType;
            this.placement = placement;
        }

        @Nonnull
        @Override
        public Single<CategoryListResponse> build() {
            // The handler gets the type's string form and the placement; the request is built from
            // the ad unit type itself.
            return strategy.apply(new DataHandlers.BannerHandler(adUnitType.getType(), placement), execute(BannerRequests.getBannerTask(adUnitType)));
        }
    }

    /**
     * Fetches SKUs through a SkuCaches strategy rather than a DataHandlers handler.
     */
    public static class AllSkusCache extends BaseRequestTask<SkuCacheResult> {
        private final Collection<String> ids;

        private final SkuRequestConfig config;

        public AllSkusCache(final SkuRequestConfig config) {
            // The ids are taken from config.excludedIds. Both the cache strategy and the request
            // receive them together with the whole config.
            this.ids = checkNotNull(config.excludedIds);
            this.config = checkNotNull(config);
        }

        @Override
        public Single<SkuCacheResult> build() {
            // SkuIdsCacheStrategy stands in the handler's place, so caching follows that SkuCaches
            // class.
            return strategy.apply(new SkuIdsCacheStrategy(ids, config), execute(RequestBuilderHelper.getSkusByGuids(ids, config)));
        }
    }

    /**
     * Fetches a page of SKU metadata for a request config.
     */
    @Nonnull
    public static final class PagedSkusCache extends BaseRequestTask<Collection<SkuMetadata>> {
        @Nonnull
        private final SkuRequestConfig config;

        @Nullable
        private final Collection<SkuListResponse.SkuInfo2> skuInfos;

        public PagedSkusCache(@Nonnull final SkuRequestConfig config) {
            // Leaves skuInfos null.
            this(config, null);
        }

        public PagedSkusCache(@Nonnull final SkuRequestConfig config, @Nullable final Collection<SkuListResponse.SkuInfo2> skuInfos) {
            this.config = checkNotNull(config);
            this.skuInfos = skuInfos;
        }

        @Override
        public Single<Collection<SkuMetadata>> build() {
            // The choice is made at each build(). When CollectionUtils.isEmpty reports skuInfos
            // empty, SkuListByIdsCacheStrategy is used; otherwise SkuListCacheStrategy gets those
            // infos. The request sent is the same in both cases.
            return strategy.apply(CollectionUtils.isEmpty(skuInfos)
                            ? new SkuListByIdsCacheStrategy(config)
                            : new SkuListCacheStrategy(skuInfos, config),
                    execute(RequestBuilderHelper.getSkusByConfig(config)));
        }
    }

    @Nonnull
    public static class SkuListTask extends BaseRequestTask<SkuListResponse> {
        /**
         * Checked, and paired with config in both the handler and the sku-tree request.
         */
        private final String categoryId;

        private final SkuRequestConfig config;

        public SkuListTask(final String categoryId, final SkuRequestConfig config) {

            this.categoryId = checkNotNull(categoryId);
            this.config = checkNotNull(config);
        }

        @Override
        public Single<SkuListResponse> build() {
            // The handler also receives config.request apart from the config itself, so it gets
            // the request part and the full config separately.
            return strategy.apply(new GetSkuTreeByTypeDataHandler(config.request, categoryId, config), execute(RequestBuilderHelper.getSkuTree(categoryId, config)));
        }
    }

    /**
     * Uploads a file to S3 and returns the resulting URL response.
     */
    @Nonnull
    public static class S3UploadTask extends BaseRequestTask<UrlResponse> {
        @Nonnull
        private final File file;
        private final boolean isPublic;
        @Nonnull
        private final String folder;
        @Nonnull
        private final String contentType;

        public S3UploadTask(@Nonnull final File file) {
            // The one-argument form uploads as not public, with an empty folder and an empty
            // content type.
            this(file, false, "", "");
        }

        public S3UploadTask(@Nonnull final File file, final boolean isPublic, @Nonnull final String folder, @Nonnull final String contentType) {

            this.file = checkNotNull(file);
            this.isPublic = isPublic;
            this.folder = checkNotNull(folder);
            this.contentType = checkNotNull(contentType);
        }

        @Nonnull
        @Override
        public Single<UrlResponse> build() {
            // The builder is made through newRequestBuilder with the S3 request and converter, so
            // logCallback applies to the upload as well.
            return strategy.apply(new DataHandlers.S3UploadHandler(), execute(NetworkCache.newRequestBuilder(S3UploadRequests.createUploadRequest(file, isPublic, folder, contentType), S3UploadRequests.createResponseConverter())));
        }
    }

    /**
     * Posts a JSON string under a type. No strategy is applied, and each subscription sends it
     * again.
     */
    @Nonnull
    public static class PayloadResponseTask extends BaseRequestTask<BaseResponse> {
        @Nonnull
        private final String type;
        @Nonnull
        private final String jsonString;

        public PayloadResponseTask(@Nonnull final String type, @Nonnull final String jsonString) {
            this.type = type;
            this.jsonString = jsonString;
        }

        @Nonnull
        @Override
        public Single<BaseResponse> build() {
            // type and jsonString are stored unchecked and passed straight to
            // RequestBuilderHelper.getPayloadResponse.
            return execute(RequestBuilderHelper.getPayloadResponse(type, jsonString));
        }
    }

    /**
     * Fetches SKU sets for a collection of SKU ids. withHidden and withMode adjust the request
     * before build().
     */
    @Nonnull
    public static final class SkuSetListTask extends BaseRequestTask<SkuSetsResponse> {
        @Nonnull
        private final Collection<String> skuIds;

        /**
         * Stays DEFAULT unless withMode receives a non-null mode.
         */
        private GetSkuSetList.Mode mode = GetSkuSetList.Mode.DEFAULT;

        /**
         * false until withHidden is called. No method sets it back to false.
         */
        private boolean hidden;

        public SkuSetListTask(@Nonnull final Collection<String> skuIds) {
            this.skuIds = skuIds;
        }

        /**
         * A one-way switch that returns this for chaining, e.g. new
         * SkuSetListTask(ids).withHidden().withMode(m).build().
         */
        @Nonnull
        public SkuSetListTask withHidden() {
            this.hidden = true;
            return this;

        }


        @Nonnull
        public SkuSetListTask withMode(final GetSkuSetList.Mode mode) {
            // A null mode resets the field to DEFAULT instead of storing null, so build() never
            // passes a null mode.
            if (mode == null) {
                this.mode = GetSkuSetList.Mode.DEFAULT;
            } else {
                this.mode = mode;
            }
            return this;
        }

        @Nonnull
        @Override
        public Single<SkuSetsResponse> build() {
            // skuIds, hidden and mode are read at this point, so setters called after build()
            // don't change the request.
            return strategy.apply(new DataHandlers.SkuSetListHandler<>(), execute(NetworkCache.newRequestBuilder(GetSkuSetList.getSkuSetListRequest(skuIds, hidden, mode), GetSkuSetList.getSkuSetListConverter())));
        }
    }

    /**
     * Used only by logCallback, to read the status field of a response body.
     */
    @JsonModel
    private static final class StatusBody {
        /**
         * Compared with "ok", ignoring case, to decide whether a response gets logged.
         */
        private final String status;

        /**
         * Gives status a non-null value in any instance made through this constructor.
         */
        private StatusBody() {
            status = "";
        }
    }

    /**
     * Takes no parameters; the default-config request goes through DefaultConfigHandler.
     */
    public static class DefaultConfigTask extends BaseRequestTask<ItemListResponse> {

        @Nonnull
        @Override
        public Single<ItemListResponse> build() {
            return strategy.apply(new DataHandlers.DefaultConfigHandler(), execute(RequestBuilderHelper.getDefaultConfig()));
        }
    }

    /**
     * Base of every task here: subclasses implement build(). The strategy, priority and
     * requestOption fields it reads come from NetworkRequest.
     */
    public abstract static class BaseRequestTask<T> extends NetworkRequest<T> {
        // Other names callers use for build().
        public Single<T> request() { return build(); }
        public Single<T> query() { return build(); }
        public Single<T> get() { return build(); }
        public Single<T> works() { return build(); }
        public Single<T> toSingle() { return build(); }

        // Defers sending the request until subscription, applying this task's priority and optional request option.
        @Nonnull
        final <NetworkResponse> Single<NetworkResponse> execute(@Nonnull final RequestTask.Builder<NetworkResponse> task) {
            // Single.defer runs the callable once per subscription, so each subscriber sends a
            // fresh request. Priority and requestOption are read at that moment rather than when
            // build() ran, so setting them after build() but before subscribing still takes
            // effect.
            return Single.defer(new Callable<SingleSource<? extends NetworkResponse>>() {
                @Override
                public SingleSource<? extends NetworkResponse> call() throws Exception {
                    // The same builder object is changed on every subscription; a second
                    // subscription writes the current values onto it again.
                    task.setPriority(BaseRequestTask.this.priority);

                    // Without a request option on the task, the builder keeps whatever option it
                    // already had.
                    if (BaseRequestTask.this.requestOption != null) {
                        task.setRequestOption(BaseRequestTask.this.requestOption);
                    }

                    // Submits to the network task manager from NetworkTaskManagerProvider with the
                    // shared io scheduler. The Single returned here is the one the strategy or the
                    // caller subscribes to.
                    return task.submit(NetworkTaskManagerProvider.getNetworkTaskManager(), NetworkCache.scheduler);
                }
            });
        }
    }

    /**
     * Fetches ad config for a set of guids, which can be given as any Iterable.
     */
    public static class BannerNetworkCacheRequest extends BaseRequestTask<AdConfigResponse> {
        @Nonnull
        private final Iterable<String> ids;

        public BannerNetworkCacheRequest(@Nonnull final Iterable<String> guids) {
            ids = guids;
        }

        @Override
        public Single<AdConfigResponse> build() {
            // The same Iterable is read by the request each time build() runs, so it has to allow
            // repeated iteration.
            return strategy.apply(new DataHandlers.AdConfigHandler(), execute(RequestBuilderHelper.getItemsByIterable(ids)));
        }
    }

    /**
     * Uploads a zip file for a brand, type and sub-type. No strategy is applied, and the four
     * values are stored unchecked.
     */
    @Nonnull
    public static class ZipUploadTaskBuilder extends BaseRequestTask<BaseResponse> {

        @Nonnull
        private final String brandId;

        @Nonnull
        private final File file;

        @Nonnull
        private final String type;

        @Nonnull
        private final String subType;

        public ZipUploadTaskBuilder(@Nonnull final String brandId, @Nonnull final File file, @Nonnull final String type, @Nonnull final String subType) {

            this.brandId = brandId;
            this.file = file;
            this.type = type;
            this.subType = subType;
        }

        @Nonnull
        @Override
        public Single<BaseResponse> build() {
            // Each subscription uploads the file again, since execute defers the submission.
            return execute(RequestBuilderHelper.uploadZipFile(brandId, file, type, subType));
        }
    }

    /**
     * Fetches templates by id without a strategy; the caller gets the TemplateResult straight from
     * the request's converter.
     */
    @Nonnull
    public static final class TemplatesByIdsTask extends BaseRequestTask<TemplateLoader.TemplateResult> {

        @Nonnull
        private final List<String> ids;

        public TemplatesByIdsTask(@Nonnull final List<String> ids) {
            this.ids = checkNotNull(ids);
        }

        @Override
        public Single<TemplateLoader.TemplateResult> build() {
            return execute(RequestBuilderHelper.getTemplatesByIds(ids));
        }
    }

    /**
     * Uploads a file for AI processing, with the builder made through newRequestBuilder so
     * logCallback applies.
     */
    public static class AiUploadTaskBuilder
            extends BaseRequestTask<UrlResponse> {
        private final File file;

        public AiUploadTaskBuilder(File file) {

            this.file = checkNotNull(file);
        }

        @Override
        public Single<UrlResponse> build() {
            // The request and its parser both come from AiUploadRequests; AiUploadHandler receives
            // the parsed UrlResponse through the strategy.
            return strategy.apply(new DataHandlers.AiUploadHandler(), execute(NetworkCache.newRequestBuilder(AiUploadRequests.createUploadRequest(file), AiUploadRequests.getResponseParser())));
        }
    }

    /**
     * Asks the server for its current time, parsed by ServerTimeRequests' parser.
     */
    @Nonnull
    public static class ServerTimestampTaskBuilder extends BaseRequestTask<Timestamp> {

        @Nonnull
        @Override
        public Single<Timestamp> build() {
            return strategy.apply(new DataHandlers.ServerTimeHandler(), execute(NetworkCache.newRequestBuilder(ServerTimeRequests.createServerTimeRequest(), ServerTimeRequests.getResponseParser())));
        }
    }

    /**
     * Uploads a file together with a timestamp and gets back a list of looks.
     */
    public static class UploadForAiBaTaskBuilder extends BaseRequestTask<LookListResponse> {
        private final File file;

        private final long timestamp;

        public UploadForAiBaTaskBuilder(final File file, final long timestamp) {

            this.file = checkNotNull(file);
            // The timestamp is passed to the upload request as it is; the handler doesn't see it.
            this.timestamp = timestamp;
        }

        @Override
        public Single<LookListResponse> build() {
            return strategy.apply(new DataHandlers.AiBaUploadHandler(), execute(NetworkCache.newRequestBuilder(AiBaUploadRequests.createUploadRequest(file, timestamp), AiBaUploadRequests.getResponseParser())));
        }
    }

    /**
     * Sends one string id to the store request and receives device info.
     */
    @Nonnull
    public static class StoreTask extends BaseRequestTask<GetDeviceInfoResponse> {
        @Nonnull
        private final String stringId;

        public StoreTask(@Nonnull final String stringId) {

            this.stringId = checkNotNull(stringId);
        }

        @Nonnull
        @Override
        public Single<GetDeviceInfoResponse> build() {
            return strategy.apply(new DataHandlers.StoreHandler(), execute(NetworkCache.newRequestBuilder(StoreRequests2.createStoreRequest(stringId), StoreRequests2.getResponseParser())));
        }
    }

    /**
     * Takes no parameters; the user-info request is decoded as a GuidListResponse.
     */
    @Nonnull
    public static class GuidListTask extends BaseRequestTask<GuidListResponse> {
        @Nonnull
        @Override
        public Single<GuidListResponse> build() {
            return strategy.apply(new DataHandlers.GuidListHandler(), execute(RequestBuilderHelper.getUserInfo()));
        }
    }

    /**
     * Fetches brand details for a set of brand updates through the generic handler.
     */
    @Nonnull
    public static class BrandListTask extends BaseRequestTask<BrandListResponse> {
        @Nonnull
        private final Collection<BrandUpdateResponse.BrandUpdate> updates;

        public BrandListTask(@Nonnull final Collection<BrandUpdateResponse.BrandUpdate> updates) {

            this.updates = updates;
        }

        @Nonnull
        @Override
        public Single<BrandListResponse> build() {
            // Brand ids are read from updates lazily through this view. Each update goes through
            // checkNotNull before its brand id is read, so a null entry is met only when the
            // request iterates ids.
            final Collection<String> ids = Collections2.transform(updates, toBrandId());

            return strategy.apply(new DataHandlers.GenericHandler<>(), execute(RequestBuilderHelper.getDiscoveryByIds(ids)));
        }

        @Nonnull
        private static Function<BrandUpdateResponse.BrandUpdate, String> toBrandId() {
            return new Function<BrandUpdateResponse.BrandUpdate, String>() {
                @Override
                public String apply(@Nonnull final BrandUpdateResponse.BrandUpdate in) {
                    // apply forwards to the private toBrandId, which checks the update and returns
                    // getBrandId().
                    return toBrandId(in);
                }

                private String toBrandId(@Nonnull final BrandUpdateResponse.BrandUpdate update) {
                    checkNotNull(update);
                    return update.getBrandId();
                }
            };
        }
    }

    /**
     * Fetches products for a set of product references. Unlike BrandListTask, the handler gets the
     * references themselves.
     */
    @Nonnull
    public static class ProductListTask extends BaseRequestTask<ProductListResponse> {
        @Nonnull
        private final Collection<BrandUpdateResponse.ProductRef> refs;

        public ProductListTask(@Nonnull final Collection<BrandUpdateResponse.ProductRef> refs) {

            this.refs = refs;
        }

        @Nonnull
        @Override
        public Single<ProductListResponse> build() {
            final Collection<String> ids = Collections2.transform(refs, toProductId());

            // The product ids come from the same lazy view pattern; ProductListHandler gets the
            // original refs for matching.
            return strategy.apply(new DataHandlers.ProductListHandler(refs), execute(RequestBuilderHelper.getDiscoveryByGuids(ids)));
        }

        @Nonnull
        private static Function<BrandUpdateResponse.ProductRef, String> toProductId() {
            return new Function<BrandUpdateResponse.ProductRef, String>() {
                @Override
                public String apply(@Nullable final BrandUpdateResponse.ProductRef in) {
                    // Although the input is marked @Nullable, it goes straight to toProductId,
                    // which runs checkNotNull on it before reading the product id.
                    return toProductId(in);
                }

                private String toProductId(@Nonnull final BrandUpdateResponse.ProductRef ref) {
                    checkNotNull(ref);
                    return ref.getProductId();
                }
            };
        }
    }

    /** The SKUs changed on the server since the check key (of the status response) the app holds. */
    public static final class SkuCheckQuery extends BaseRequestTask<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuCheckResponse> {
        /**
         * Never null: a null argument is stored as "", so the query always carries a skuCheckKey
         * parameter.
         */
        private final String checkKey;

        public SkuCheckQuery(final String checkKey) {
            this.checkKey = checkKey == null ? "" : checkKey;
        }

        @Nonnull
        @Override
        public Single<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuCheckResponse> build() {
            // The lambda acts as the request factory. It starts from the sku-check URL, adds the
            // common parameters and then skuCheckKey, and the body is parsed with the ApiResponse
            // Gson instance into a SkuCheckResponse; no strategy is applied.
            return execute(NetworkCache.fetch(() -> {
                UrlBuilder builder = new UrlBuilder(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI.getSkuCheckUrl());
                face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("skuCheckKey", checkKey);
                return builder;
            }, new ResponseConverter.GsonConverter<>(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse.GSON,
                    new com.google.gson.reflect.TypeToken<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuCheckResponse>() {
                    })));
        }
    }

    /** A page of the beauty tip films of a category: count films from the one-based offset on. */
    public static final class FilmListBuilder {
        /**
         * May be null, in which case lastModified is left out of the request.
         */
        private final CategoryResponse status;
        private final long categoryId;
        private final int offset;
        /**
         * Passed through as it is; no range check is made against offset.
         */
        private final int count;

        public FilmListBuilder(final CategoryResponse status, final long categoryId, final int offset, final int count) {
            this.status = status;
            this.categoryId = categoryId;
            this.offset = offset;
            this.count = count;
        }

        /** The request for the page, for the activity that shows it. */
        public BaseRequestTask<Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata>> with(final android.app.Activity activity) {
            // An anonymous task that reads the enclosing builder's fields. It applies no strategy,
            // and each subscription sends the request again.
            return new BaseRequestTask<Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata>>() {
                @Nonnull
                @Override
                public Single<Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata>> build() {
                    // The body comes back as a plain string and parseFilms turns it into films
                    // inside map, so a JSONException thrown there fails the Single.
                    return execute(NetworkCache.fetch(() -> {
                        UrlBuilder builder = new UrlBuilder(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI.getFilmListUrl());
                        face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI.addCommonParams(builder);
                        // For example, categoryId 12, offset 1 and count 20 add categoryId=12,
                        // offset=1 and count=20 after the common parameters.
                        builder.addParameter("categoryId", String.valueOf(categoryId));
                        builder.addParameter("offset", String.valueOf(offset));
                        builder.addParameter("count", String.valueOf(count));
                        if (status != null) {
                            // The status's last-modified value goes out as text, added only when a
                            // status was given.
                            builder.addParameter("lastModified", String.valueOf(status.getLastModified()));
                        }
                        return builder;
                    }, new ResponseConverter.StringConverter())).map(FilmListBuilder::parseFilms);
                }
            };
        }

        /** The films of a response ({"films": [...]}); entries that don't parse are left out. */
        static Collection<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata> parseFilms(String body) throws org.json.JSONException {
            List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata> films = new ArrayList<>();
            // A body that isn't a JSON object throws JSONException. A missing or non-array "films"
            // makes optJSONArray return null, and the loop then yields an empty list.
            org.json.JSONArray array = new org.json.JSONObject(body).optJSONArray("films");
            for (int i = 0; array != null && i < array.length(); i++) {
                // Only entries that aren't JSON objects are skipped. For [{...}, 7, {...}],
                // optJSONObject returns null for 7, so two FilmMetadata objects are built.
                org.json.JSONObject film = array.optJSONObject(i);
                if (film != null) {
                    films.add(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.FilmMetadata(film));
                }
            }
            return films;
        }
    }

    /**
     * Posts a named payload and receives a UUID. The builder is made through newRequestBuilder, so
     * logCallback applies.
     */
    public static class PayloadTask extends BaseRequestTask<UuidResponse> {
        @Nonnull
        private final String name;
        @Nonnull
        private final String payload;

        public PayloadTask(@Nonnull final String name, @Nonnull final String payload) {

            this.name = checkNotNull(name);
            this.payload = checkNotNull(payload);
        }

        @Nonnull
        @Override
        public Single<UuidResponse> build() {
            return strategy.apply(new DataHandlers.PayloadHandler(), execute(NetworkCache.newRequestBuilder(PayloadRequests.createPayloadRequest(name, payload), PayloadRequests.createPayloadParser())));
        }
    }

    /**
     * Sends a mail through the server. The result type is Object, and GenericHandler receives
     * whatever MailRequests' parser returns.
     */
    public static class MailTask extends BaseRequestTask<Object> {
        @Nonnull
        private final String sender;
        @Nonnull
        private final Collection<String> recipients;
        @Nonnull
        private final String subject;
        @Nonnull
        private final String body;

        public MailTask(@Nonnull final String sender, @Nonnull final Collection<String> recipients, @Nonnull final String subject, @Nonnull final String body) {

            this.sender = checkNotNull(sender);
            // The collection is checked but not copied; the mail request reads it when build()
            // runs.
            this.recipients = checkNotNull(recipients);
            this.subject = checkNotNull(subject);
            this.body = checkNotNull(body);
        }

        @Nonnull
        @Override
        public Single<Object> build() {
            return strategy.apply(new DataHandlers.GenericHandler<>(), execute(NetworkCache.newRequestBuilder(MailRequests.createMailRequest(sender, recipients, subject, body), MailRequests.createMailParser())));
        }
    }

    /**
     * Takes no parameters; it fetches the SKU set types with the request and converter from
     * SkuSetTypeRequest.
     */
    public static final class SkuSetTypeTask extends BaseRequestTask<SkuSetListResponse> {
        @Nonnull
        @Override
        public Single<SkuSetListResponse> build() {
            return strategy.apply(new DataHandlers.SkuSetTypeHandler(), execute(NetworkCache.newRequestBuilder(SkuSetTypeRequest.getSkuSetTypeRequest(), SkuSetTypeRequest.getSkuSetTypeConverter())));
        }
    }

    /**
     * Asks for recommendations in a category; newFashion is passed to the request as it is.
     */
    @Nonnull
    public static class RecommendTask extends BaseRequestTask<RecommendResponse> {
        @Nonnull
        private final String categoryId;
        private final boolean newFashion;

        public RecommendTask(@Nonnull final String categoryId, final boolean newFashion) {

            this.categoryId = categoryId;
            this.newFashion = newFashion;
        }

        @Nonnull
        @Override
        public Single<RecommendResponse> build() {
            return strategy.apply(new DataHandlers.RecommendHandler(), execute(NetworkCache.newRequestBuilder(RecommendRequests.createRecommendRequest(categoryId, newFashion), RecommendRequests.getResponseParser())));
        }
    }

    /**
     * Takes no parameters. The recommendations request is decoded as a VendorListResponse.
     */
    @Nonnull
    public static class VendorListTask extends BaseRequestTask<VendorListResponse> {

        @Nonnull
        @Override
        public Single<VendorListResponse> build() {
            return strategy.apply(new DataHandlers.VendorListHandler(), execute(RequestBuilderHelper.getRecommendations()));
        }
    }

    /**
     * Fetches template info for a list of guids; the handler gets the same guids.
     */
    public static class TemplateInfoTask extends BaseRequestTask<List<TemplateInfo>> {

        @Nonnull
        private final List<String> guids;

        public TemplateInfoTask(@Nonnull final List<String> guids) {

            this.guids = checkNotNull(guids);
        }

        @Nonnull
        @Override
        public Single<List<TemplateInfo>> build() {
            // The locale is read from ConsultationModeUnit at each build(), so a locale change
            // between builds shows up in the next request. The other value is a fixed 5, sent as a
            // string.
            return strategy.apply(new DataHandlers.TemplateInfoHandler(guids), execute(RequestBuilderHelper.getTemplateInfos(guids, ConsultationModeUnit.getLocale(), String.valueOf(5))));
        }
    }

    @Nonnull
    public static class ContestListTask extends BaseRequestTask<ContestListResponse> {
        @Nonnull
        private final List<String> ids;

        /**
         * Holds a ContestType, which is passed with the ids to the contest-list request.
         */
        private final RequestBuilderHelper.ContestType infoMap;

        public ContestListTask(@Nonnull final List<String> ids, @Nonnull final RequestBuilderHelper.ContestType map) {

            this.ids = checkNotNull(ids);
            this.infoMap = checkNotNull(map);
        }

        @Nonnull
        @Override
        public Single<ContestListResponse> build() {
            // Only the ids reach the handler; the contest type affects just the request.
            return strategy.apply(new DataHandlers.ContestListHandler(ids), execute(RequestBuilderHelper.getContestList(ids, infoMap)));
        }
    }

    public static class PayloadListTask extends BaseRequestTask<PayloadListResponse> {
        @Nonnull
        private final List<String> ids;

        public PayloadListTask(@Nonnull final List<String> ids) {

            this.ids = checkNotNull(ids);
        }

        @Nonnull
        @Override
        public Single<PayloadListResponse> build() {
            // A makeup-collection URL is built for the ids only to give the handler its string.
            // The request sent comes from RequestBuilderHelper.getListItems.
            final String payloadString = MakeupCollectionRequests2.buildMakeupCollectionRequest(ids).get().toUrl();

            return strategy.apply(new DataHandlers.PayloadListHandler(payloadString), execute(RequestBuilderHelper.getListItems(ids)));
        }
    }

    /**
     * Takes no parameters; the catalog request is decoded as a BrandUpdateResponse, whose brands
     * and products feed BrandListTask and ProductListTask.
     */
    @Nonnull
    public static class CatalogTask extends BaseRequestTask<BrandUpdateResponse> {

        @Nonnull
        @Override
        public Single<BrandUpdateResponse> build() {
            return strategy.apply(new DataHandlers.CatalogHandler(), execute(RequestBuilderHelper.getCatalog()));
        }
    }

    /**
     * Activates a brand for a user with a code. All three values are checked and go only into the
     * request.
     */
    @Nonnull
    public static class BrandActivationTask extends BaseRequestTask<BrandActivationResponse> {
        @Nonnull
        private final String userId;
        @Nonnull
        private final String brandId;
        @Nonnull
        private final String code;

        public BrandActivationTask(@Nonnull final String userId, @Nonnull final String brandId, @Nonnull final String code) {

            this.userId = checkNotNull(userId);
            this.brandId = checkNotNull(brandId);
            this.code = checkNotNull(code);
        }

        @Nonnull
        @Override
        public Single<BrandActivationResponse> build() {
            return strategy.apply(new DataHandlers.BrandActivationHandler(), execute(NetworkCache.newRequestBuilder(BrandActivationRequests.createRequest(userId, brandId, code), BrandActivationRequests.createResponseConverter())));
        }
    }

    /**
     * Takes no parameters; the discovery-data request goes through SkincareListHandler.
     */
    public static class SkincareListTask extends BaseRequestTask<SkincareListInfo> {
        @Nonnull
        @Override
        public Single<SkincareListInfo> build() {
            return strategy.apply(new DataHandlers.SkincareListHandler(), execute(RequestBuilderHelper.getDiscoveryData()));
        }
    }

    public static class ContentDetailTask extends BaseRequestTask<ContentDetailResponse> {
        @Nonnull
        private final String uuid;

        public ContentDetailTask(@Nonnull final String uuid) {

            this.uuid = checkNotNull(uuid);
            // ALWAYS_NETWORK becomes the default here. build() reads the strategy, so a
            // setStrategy call made after construction and before build() replaces it.
            setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Nonnull
        @Override
        public Single<ContentDetailResponse> build() {
            return strategy.apply(new DataHandlers.GenericHandler<>(), execute(NetworkCache.newRequestBuilder(ContentDetailRequests.createRequest(uuid), ContentDetailRequests.createResponseConverter())));
        }
    }

    /**
     * Fetches a page of beauty categories. The handler gets the CategoryResponse, and the request
     * gets only offset and limit.
     */
    public static final class BeautyCategoryTask extends BaseRequestTask<BeautyCategoryResponse> {
        @Nonnull
        private final CategoryResponse response;

        private final int offset;

        private final int limit;

        public BeautyCategoryTask(@Nonnull final CategoryResponse response, final int offset, final int limit) {
            this.response = checkNotNull(response);
            this.offset = offset;
            this.limit = limit;
        }

        @Nonnull
        @Override
        public Single<BeautyCategoryResponse> build() {
            return strategy.apply(new DataHandlers.BeautyCategoryHandler(response), execute(RequestBuilderHelper.getPagedItems(offset, limit)));
        }
    }

    @Nonnull
    public static class SwitchBrandTask extends BaseRequestTask<StatusResponse> {
        @Nonnull
        private final String userId;
        @Nonnull
        private final String brandId;

        public SwitchBrandTask(@Nonnull final String userId, @Nonnull final String brandId) {

            this.userId = checkNotNull(userId);
            this.brandId = checkNotNull(brandId);
            // Set as the default in the constructor, as in ContentDetailTask, so switching brands
            // always goes to the network unless a caller changes the strategy before build().
            setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Nonnull
        @Override
        public Single<StatusResponse> build() {
            return strategy.apply(new DataHandlers.GenericHandler<>(), execute(NetworkCache.newRequestBuilder(SwitchBrandRequests.createRequest(userId, brandId), SwitchBrandRequests.createResponseConverter())));
        }
    }

    /**
     * Fetches a page of items in one category. The handler gets the CategoryResponse plus the page
     * values.
     */
    @Nonnull
    public static final class CategoryItemsTask extends BaseRequestTask<Collection<CategoryItem>> {
        @Nonnull
        private final CategoryResponse response;

        private final long categoryId;

        private final int offset;

        private final int limit;

        public CategoryItemsTask(@Nonnull final CategoryResponse response, final long categoryId, final int offset, final int limit) {

            this.response = checkNotNull(response);
            this.categoryId = categoryId;
            this.offset = offset;
            this.limit = limit;
        }

        @Nonnull
        @Override
        public Single<Collection<CategoryItem>> build() {
            // The handler gets the response, category, offset and limit; the request takes the
            // same category, offset and limit.
            return strategy.apply(new DataHandlers.CategoryItemsHandler(response, categoryId, offset, limit), execute(RequestBuilderHelper.getPagedItemsByLong(categoryId, offset, limit)));
        }
    }
}
