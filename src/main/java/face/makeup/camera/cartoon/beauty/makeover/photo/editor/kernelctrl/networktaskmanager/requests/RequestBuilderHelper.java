/*
 * Builds the request tasks for the app's back-end calls, each returned as a RequestTask.Builder
 * typed to its response class. Most methods pair a RequestProvider, which assembles a UrlBuilder,
 * with a ResponseConverter, which turns the body string into a typed object, and hand both to
 * NetworkCache.fetch; getDefaultConfig alone builds the RequestTask.Builder itself. Inline
 * providers start from a YMKNetworkAPI endpoint and add shared parameters (addCommonParams,
 * addVersionParams, AppIdentity.addCountry) plus values such as the locale or push token, read
 * when get() runs. Other methods hand both halves to per-feature request classes. The class keeps
 * no state; arguments are captured by the providers and converters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.internal.ExceptionWrapper;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.preconditions.ViewHelper;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.YmkType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.AdConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.AiTransferResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ColorResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ConsultationListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ContentGuidsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ContestListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.EventsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GuidListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.IdsInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ItemListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LanguageConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LocaleConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupCategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupCollectionListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PagedItemsByLongResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PagedItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TemplateListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ResultListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SettingsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StartupConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TemplateVersionResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.VendorListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandUpdateResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.NetworkRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.ProductListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.SkincareListInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.SkuListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.SkuRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.RequestSkuTask;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateLoader.TemplateResult;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static factory methods and one nested enum, so callers reach it through the class
 * name and no instance state exists. Each method builds and returns a builder; none of them sends
 * a request itself.
 */
public final class RequestBuilderHelper {

    /**
     * Takes no arguments, so every call asks for the same provider and parser from
     * MoreMakeupRequests.
     */
    public static RequestTask.Builder<CategoryResponse> getMoreMakeup() {
        return NetworkCache.fetch(MoreMakeupRequests.getMoreMakeupRequest(), MoreMakeupRequests.getMoreMakeupParser());
    }

    /**
     * brandId and displayType are checked up front with ViewHelper.checkNotNull, so the check runs
     * when the builder is asked for, not later when the provider builds the URL. brandMid is a
     * primitive, so it has no null case, and it goes to MakeupCategoryRequests unchanged.
     */
    public static RequestTask.Builder<TreeResponse> getBrandMakeupItems(final String brandId, final long brandMid, final MakeupItemTreeManager.DisplayMakeupType displayType) {
        ViewHelper.checkNotNull(brandId, "brandId must not be null");
        ViewHelper.checkNotNull(displayType, "displayType must not be null");
        return NetworkCache.fetch(MakeupCategoryRequests.createCategoryRequest(brandId, brandMid, displayType), MakeupCategoryRequests.createCategoryParser());
    }

    /**
     * Only the collection reference is checked, so an empty collection or one holding null names
     * is passed on to NamesRequests as it is.
     */
    public static RequestTask.Builder<FileListResponse> getItemsByNames(final Collection<String> names) {
        ViewHelper.checkNotNull(names, "names must not be null");
        return NetworkCache.fetch(NamesRequests.buildNamesRequest(names), NamesRequests.namesResponseParser());
    }

    /**
     * The category ids go to CategoryRequests.buildCategoryRequest, and the matching parser yields
     * a MakeupCategoryResponse; only the collection reference is checked.
     */
    public static RequestTask.Builder<MakeupCategoryResponse> getCategories(final Collection<Long> categories) {
        ViewHelper.checkNotNull(categories, "categories must not be null");
        return NetworkCache.fetch(CategoryRequests.buildCategoryRequest(categories), CategoryRequests.categoryResponseParser());
    }

    /**
     * Builds the typed form of the id lookup. getMakeupTidsRaw below also sends ids, as repeated
     * mkIds parameters at YMKNetworkAPI.getMakeupItemsByIdsUrl, but keeps the body as a plain
     * string.
     */
    public static RequestTask.Builder<MakeupItemsResponse> getMakeupItemsByIds(final Collection<Long> ids) {
        ViewHelper.checkNotNull(ids, "ids must not be null");
        return NetworkCache.fetch(MakeupIdsRequests.buildMakeupIdsRequest(ids), MakeupIdsRequests.makeupIdsResponseParser());
    }

    /**
     * guids and relation are checked; the three booleans are primitives and go to
     * GetMakeupItemByGuids unchanged, together with the relation, to shape the request. The
     * converter from the same class parses the body into a MakeupItemsResponse.
     */
    public static RequestTask.Builder<MakeupItemsResponse> getMakeupItemsByGuids(final Collection<String> guids, final boolean all,
                                                                                 final GetMakeupItemByGuids.Relation relation, final boolean levelInfo, final boolean banner) {
        ViewHelper.checkNotNull(guids, "guids must not be null");
        ViewHelper.checkNotNull(relation, "relation must not be null");
        return NetworkCache.fetch(GetMakeupItemByGuids.getMakeupItemByGuidsRequest(guids, all, relation, levelInfo, banner), GetMakeupItemByGuids.getMakeupItemByGuidsConverter());
    }

    /**
     * Only beginDate is checked; offset and pageNum are plain ints and are forwarded without any
     * range check, so zero or negative values reach NoticeRequests as given.
     */
    public static RequestTask.Builder<NoticeListResponse> getItemsFromDate(final Date beginDate, final int offset, final int pageNum) {
        ViewHelper.checkNotNull(beginDate, "beginDate must not be null");
        return NetworkCache.fetch(NoticeRequests.buildNoticeRequest(beginDate, offset, pageNum), NoticeRequests.noticeResponseParser());
    }

    /**
     * The action collection is checked for null and then handed whole to ResultPagesRequests,
     * which builds both the request and its parser.
     */
    public static RequestTask.Builder<GetResultPagesResponse> getResultPages(final Collection<String> action) {
        ViewHelper.checkNotNull(action, "action must not be null");
        return NetworkCache.fetch(ResultPagesRequests.buildResultPagesRequest(action), ResultPagesRequests.resultPagesResponseParser());
    }

    /**
     * Only order needs a null check, because mid, level and step are primitives; all four values
     * go to GetMakeupItemList to build the request.
     */
    public static RequestTask.Builder<MakeupItemsResponse> getMakeupItemList(final long mid, final int level, final int step, final GetMakeupItemList.Order order) {
        ViewHelper.checkNotNull(order, "order must not be null");
        return NetworkCache.fetch(GetMakeupItemList.getMakeupItemListRequest(mid, level, step, order), GetMakeupItemList.getMakeupItemListConverter());
    }

    /**
     * Returns the response body unparsed, through ResponseConverter.StringConverter, so the caller
     * does its own parsing of the string.
     */
    public static RequestTask.Builder<String> getMakeupTidsRaw(final Collection<Long> tids) {
        ViewHelper.checkNotNull(tids, "tids must not be null");
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getMakeupItemsByIdsUrl());
                // Adds one mkIds parameter per id instead of joining them, so ids 3, 5 and 8 give
                // three mkIds entries. An empty collection adds none and requests the bare
                // endpoint; a null element prints as the text "null" through String.valueOf.
                for (final Long t : tids) {
                    builder.addParameter("mkIds", String.valueOf(t));
                }
                return builder;
            }
        }, new ResponseConverter.StringConverter());
    }

    /**
     * Unlike getMakeupTidsRaw, this sends all ids in a single tids parameter at the templates
     * endpoint and adds the current mid; the body again comes back as a raw string.
     */
    public static RequestTask.Builder<String> getMakeupTidsWithMid(final Collection<Long> tids) {
        ViewHelper.checkNotNull(tids, "tids must not be null");
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplatesByTidsUrl());
                // The mid is read from YMKNetworkAPI.getMid() inside get(), so it is the value
                // current when the URL is built, not when this method was called.
                builder.addParameter("mid", String.valueOf(YMKNetworkAPI.getMid()));
                // GuidListFormatter.format turns the whole collection into the one tids value, in
                // place of the repeated parameters used by getMakeupTidsRaw.
                builder.addParameter("tids", GuidListFormatter.format(tids));
                return builder;
            }
        }, new ResponseConverter.StringConverter());
    }

    /**
     * Sends the common parameters, the locale code as lang and the country, and parses the body
     * into a ColorResponse.
     */
    public static RequestTask.Builder<ColorResponse> getLocalizedConfig() {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLocalizedConfigUrl());
                // Common parameters go on before lang and country, so the request-specific
                // parameters are appended after the shared ones.
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("lang", Value.getLocaleCode());
                // AppIdentity.addCountry writes the country under the key given here, "country";
                // the same call and key recur in the settings, events and content-by-type
                // requests.
                AppIdentity.addCountry(builder, "country");
                return builder;
            }
        }, new ResponseConverter() {
            // The converter is a raw ResponseConverter, so convert returns Object; it hands the
            // body to parseResponse, which builds the typed ColorResponse that the builder's type
            // parameter promises.
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public ColorResponse parseResponse(String response) {
                try {
                    return new ColorResponse(response);
                } catch (Throwable e) {
                    // Any Throwable from the constructor, checked or not, is passed through
                    // ExceptionWrapper.wrap and then ViewHelper.toUnchecked before it is thrown,
                    // so convert can fail without declaring checked exceptions. The same pattern
                    // is used by every inline converter in this class except
                    // getPayloadResponseLazy's.
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * The setting object feeds both halves: it shapes the request and also builds the converter,
     * so the same configuration drives both the query and how its SKU response is read.
     */
    public static RequestTask.Builder<GetSkusResponse> getSkusByConfig(final RequestSkuTask.SkuRequestConfig setting) {
        ViewHelper.checkNotNull(setting, "setting must not be null");
        return NetworkCache.fetch(SkuRequests.getSkusByGuidRequest(setting), SkuRequests.getSkusResponseConverter(setting));
    }

    /**
     * Both arguments are checked; skuServerVer goes into the tree request and the list parser
     * yields a SkuListResponse.
     */
    public static RequestTask.Builder<SkuListResponse> getSkuTree(final String skuServerVer, final RequestSkuTask.SkuRequestConfig setting) {
        ViewHelper.checkNotNull(skuServerVer, "type must not be null");
        ViewHelper.checkNotNull(setting, "setting must not be null");
        return NetworkCache.fetch(SkuRequests.getSkuTreeRequest(skuServerVer, setting), SkuRequests.getSkuListResponse());
    }

    /**
     * Shares its converter factory with getSkusByConfig but uses the v2 guid request, so both
     * return a GetSkusResponse shaped by the same setting.
     */
    public static RequestTask.Builder<GetSkusResponse> getSkusByGuids(final Collection<String> guids, final RequestSkuTask.SkuRequestConfig setting) {
        ViewHelper.checkNotNull(guids, "guids must not be null");
        ViewHelper.checkNotNull(setting, "setting must not be null");
        return NetworkCache.fetch(SkuRequests.getSkusByGuidsV2Request(guids, setting), SkuRequests.getSkusResponseConverter(setting));
    }

    /**
     * The makeup brand item id is the only input; BrandSettingsRequests builds both the request
     * and the converter that yields a ConsultationListResponse.
     */
    public static RequestTask.Builder<ConsultationListResponse> getBrandInfo(final String sMakeupBrandItemId) {
        ViewHelper.checkNotNull(sMakeupBrandItemId, "brandId must not be null");
        return NetworkCache.fetch(BrandSettingsRequests.createRequest(sMakeupBrandItemId), BrandSettingsRequests.createResponseConverter());
    }

    /**
     * type and the collection locale and brand filters are checked, while sMakeupBrandFilterId is
     * forwarded without a check. offset, pageNum, sCollectionMakeupId and bMustHasLongImg are
     * primitives passed straight through to ContentRequests.
     */
    public static RequestTask.Builder<TemplateListResponse> getContent(final YmkType type, final int offset, final int pageNum, final long sCollectionMakeupId, final boolean bMustHasLongImg, final String sCollectionLocaleFilterId, final String sCollectionBrandFilterId, final String sMakeupBrandFilterId) {
        ViewHelper.checkNotNull(type, "type must not be null");
        ViewHelper.checkNotNull(sCollectionLocaleFilterId, "eventId must not be null");
        ViewHelper.checkNotNull(sCollectionBrandFilterId, "brandId must not be null");
        return NetworkCache.fetch(ContentRequests.createContentRequest(type, offset, pageNum, sCollectionMakeupId, bMustHasLongImg, sCollectionLocaleFilterId, sCollectionBrandFilterId, sMakeupBrandFilterId), ContentRequests.createContentParser());
    }

    /**
     * Only the guid list and the makeup brand filter are checked; the collection locale filter is
     * forwarded as given, including null.
     */
    public static RequestTask.Builder<ContentGuidsResponse> getItemsByGuidsAndBrand(final List<String> payloadGuidList, final String sMakeupBrandFilterId, final String sCollectionLocaleFilterId) {
        ViewHelper.checkNotNull(payloadGuidList, "guids must not be null");
        ViewHelper.checkNotNull(sMakeupBrandFilterId, "brandId must not be null");
        return NetworkCache.fetch(ContentRequests.createGuidsRequest(payloadGuidList, sMakeupBrandFilterId, sCollectionLocaleFilterId), ContentRequests.createGuidsParser());
    }

    /**
     * Adds only the version parameters, with no locale or country, so the request varies only with
     * what addVersionParams writes.
     */
    public static RequestTask.Builder<StartupConfigResponse> getStartupConfig() {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getStartupConfigUrl());
                YMKNetworkAPI.addVersionParams(builder);
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public StartupConfigResponse parseResponse(String response) {
                try {
                    return new StartupConfigResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * Built like getStartupConfig, version parameters only, but against the home config endpoint
     * and parsed into a CustomerListResponse.
     */
    public static RequestTask.Builder<CustomerListResponse> getHomeConfig() {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getHomeConfigUrl());
                YMKNetworkAPI.addVersionParams(builder);
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public CustomerListResponse parseResponse(String response) {
                try {
                    return new CustomerListResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * Sends fixed product, version, version type and platform values rather than calling
     * addCommonParams or addVersionParams, then adds the account locale and app version.
     */
    public static RequestTask.Builder<GetLauncherFeedResponse> getLauncherFeed() {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLauncherFeedUrl());
                builder.addParameter("product", "Makeup Camera ");
                builder.addParameter("version", "1.0");
                builder.addParameter("versiontype", "for Android");
                builder.addParameter("platform", "Android");
                // The locale comes from AccountManager.getLocale() here, while several other
                // requests in this class send Value.getLocaleCode() under lang instead.
                builder.addParameter("locale", AccountManager.getLocale());
                builder.addParameter("appVersion", Value.getAppVersion());
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public GetLauncherFeedResponse parseResponse(String response) {
                try {
                    return new GetLauncherFeedResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * The ad unit ids and the enabledOnly flag go to AdUnitRequests; only the iterable is checked,
     * so an empty one is passed on.
     */
    public static RequestTask.Builder<ResultListResponse> getAdUnits(final Iterable<String> adUnitIDs, final boolean enabledOnly) {
        ViewHelper.checkNotNull(adUnitIDs, "adUnitIDs must not be null");
        return NetworkCache.fetch(AdUnitRequests.createRequest(adUnitIDs, enabledOnly), AdUnitRequests.createResponseConverter());
    }

    /**
     * The domain string is checked and given to InitRequests, whose parser produces the
     * InitResponse.
     */
    public static RequestTask.Builder<InitResponse> getDomainInfo(String domain) {
        ViewHelper.checkNotNull(domain, "domain must not be null");
        return NetworkCache.fetch(InitRequests.createInitRequest(domain), InitRequests.createInitParser());
    }

    /**
     * Takes a single film id as a long and sends it as filmIds via String.valueOf, so id 42 gives
     * filmIds=42; the body comes back as a raw string.
     */
    public static RequestTask.Builder<String> getFilmsRaw(final long filmIds) {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getFilmsUrl());
                builder.addParameter("filmIds", String.valueOf(filmIds));
                return builder;
            }
        }, new ResponseConverter.StringConverter());
    }

    /**
     * Both strings are checked up front; the JSON they go into is built later, inside get(), when
     * the provider runs.
     */
    public static RequestTask.Builder<TemplateVersionResponse> getTemplateVersion(final String type, final String version) {
        ViewHelper.checkNotNull(type, "type must not be null");
        ViewHelper.checkNotNull(version, "version must not be null");
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplateVersionUrl());
                YMKNetworkAPI.addCommonParams(builder);
                try {
                    // Wraps one object holding type and ver in a JSON array and sends its text as
                    // templateVer, so type "a" with version "1" gives a one-element array whose
                    // object carries "type":"a" and "ver":"1". accumulate on a fresh object sets
                    // each key once, acting like put.
                    final JSONArray firstRequestVer = new JSONArray();
                    final JSONObject templateVer = new JSONObject();
                    templateVer.accumulate("type", type);
                    templateVer.accumulate("ver", version);
                    firstRequestVer.put(templateVer);
                    builder.addParameter("templateVer", firstRequestVer.toString());
                    return builder;
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public TemplateVersionResponse parseResponse(String response) {
                try {
                    return new TemplateVersionResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * offset and limit go to PagedContentRequests unchecked; the matching converter yields a
     * PagedItemsResponse.
     */
    public static RequestTask.Builder<PagedItemsResponse> getPagedItems(final int offset, final int limit) {
        return NetworkCache.fetch(PagedContentRequests.createContentRequest(offset, limit), PagedContentRequests.createContentResponseConverter());
    }

    /**
     * Like getPagedItems but scoped by a category id, with the category request and converter from
     * the same class yielding a PagedItemsByLongResponse.
     */
    public static RequestTask.Builder<PagedItemsByLongResponse> getPagedItemsByLong(final long categoryId, final int offset, final int limit) {
        return NetworkCache.fetch(PagedContentRequests.createCategoryRequest(categoryId, offset, limit), PagedContentRequests.createCategoryResponseConverter());
    }

    /** The id and page of each look, for the device locale (see LookStatusResponse). */
    public static RequestTask.Builder<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookStatusResponse> getLookStatus() {
        // Passes the endpoint as a method reference, so getForLocale reads the URL from
        // YMKNetworkAPI only when the provider runs, and uses the response constructor as the
        // converter.
        return getForLocale(YMKNetworkAPI::getLookStatusUrl, face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookStatusResponse::new);
    }

    /** The community post of each tutorial, for the device locale. */
    public static RequestTask.Builder<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TutorialPostIdsResponse> getTutorialPostIds() {
        return getForLocale(YMKNetworkAPI::getTutorialPostIdsUrl, face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TutorialPostIdsResponse::new);
    }

    /**
     * The url (read when the request is built) with the version parameters and the device locale;
     * a body that the response can't parse surfaces as an unchecked exception.
     */
    private static <T> RequestTask.Builder<T> getForLocale(final com.google.common.base.Supplier<String> url, final ResponseConverter<T> response) {
        // Version parameters go on before lang, so the shared fields lead the URL, the same order
        // getSettings uses. The lambda converter wraps any Throwable from the delegate, so both
        // callers above get unchecked failures without writing their own try block.
        return NetworkCache.fetch(() -> {
            UrlBuilder builder = new UrlBuilder(url.get());
            YMKNetworkAPI.addVersionParams(builder);
            builder.addParameter("lang", Value.getLocaleCode());
            return builder;
        }, body -> {
            try {
                return response.convert(body);
            } catch (Throwable e) {
                throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
            }
        });
    }

    /**
     * Same parameters as getForLocale plus the country, so it is written out here rather than
     * sharing that helper; the body parses into a SettingsResponse.
     */
    public static RequestTask.Builder<SettingsResponse> getSettings() {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSettingsUrl());
                YMKNetworkAPI.addVersionParams(builder);
                builder.addParameter("lang", Value.getLocaleCode());
                AppIdentity.addCountry(builder, "country");
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public SettingsResponse parseResponse(String response) {
                try {
                    return new SettingsResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * Sends only lang, chosen from the account locale with a device-locale fallback.
     */
    public static RequestTask.Builder<LanguageConfigResponse> getLanguageConfig() {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLanguageConfigUrl());
                final String accountLanguage = AccountManager.getLocale();
                // TextUtils.isEmpty is true for both null and "", so an account with no locale set
                // falls back to Value.getLocaleCode(); for example an empty account locale sends
                // the device locale code instead.
                builder.addParameter("lang", TextUtils.isEmpty(accountLanguage) ? Value.getLocaleCode() : accountLanguage);
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public LanguageConfigResponse parseResponse(String response) {
                try {
                    return new LanguageConfigResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * The exclusive id is checked and then sent with the makeup version and the SKU format
     * version, followed by the common parameters.
     */
    public static RequestTask.Builder<BaseResponse> getExclusiveMakeup(final String exclusiveId) {
        ViewHelper.checkNotNull(exclusiveId, "exclusiveId must not be null");
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getExclusiveMakeupUrl());
                builder.addParameter("makeupVer", String.valueOf(TemplateUtils.MAKEUP_VERSION));
                // String.valueOf on the float literal gives the text "4.0", so the parameter is
                // always that fixed value.
                builder.addParameter("skuFormatVer", String.valueOf(4.0f));
                builder.addParameter("exclusiveId", exclusiveId);

                // Common parameters are added last here, after the request's own fields, which is
                // the reverse of getLocalizedConfig and getEventsByEventIds.
                YMKNetworkAPI.addCommonParams(builder);
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }

            public BaseResponse parseResponse(String response) {
                try {
                    return new BaseResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * Sends the push token as phoneId, with fixed product and platform fields, to switch a setting
     * on or off for this device; the body parses into a plain BaseResponse.
     */
    public static RequestTask.Builder<BaseResponse> getPhoneConfig(final boolean enabled) {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getPhoneConfigUrl());
                builder.addParameter("product", "Makeup Camera ");
                builder.addParameter("version", "1.0");
                builder.addParameter("versiontype", "for Android");
                builder.addParameter("platform", "Android");
                builder.addParameter("phoneId", Value.getPushToken());
                // The flag is sent as capitalised "True" or "False", unlike getContentByType,
                // which sends Boolean.toString's lowercase "true" or "false".
                builder.addParameter("on", enabled ? "True" : "False");
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }

            public BaseResponse parseResponse(String response) {
                try {
                    return new BaseResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * Only the collection reference is checked; each element, null included, becomes its own
     * eventIds parameter.
     */
    public static RequestTask.Builder<EventsResponse> getEventsByEventIds(final Collection<String> eventIds) {
        ViewHelper.checkNotNull(eventIds, "eventIds must not be null");
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getEventsUrl());
                YMKNetworkAPI.addCommonParams(builder);
                // One eventIds entry per id, so two ids give two repeated parameters, and an empty
                // collection sends the request with none.
                for (final String eventId : eventIds) {
                    builder.addParameter("eventIds", eventId);
                }
                // Country is added after the ids, so it follows the common parameters and every
                // eventIds entry in the URL.
                AppIdentity.addCountry(builder, "country");
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }

            public EventsResponse parseResponse(String response) {
                try {
                    return new EventsResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * No argument is checked; hashTag is sent as type, and the two flags pick the version set and
     * the content version.
     */
    public static RequestTask.Builder<ShopTheLookResponse> getContentByType(final String hashTag, final boolean makeupCollection, final boolean inPlace) {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getContentByTypeUrl());
                // makeupCollection chooses between the MAKEUP_COLLECTION and DEFAULT version types
                // passed to addVersionParams; the same flag chooses contentVer two lines below.
                YMKNetworkAPI.addVersionParams(builder, makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
                builder.addParameter("lang", Value.getLocaleCode());

                // With makeupCollection true, contentVer is the fixed "4.0"; otherwise it is
                // TemplateUtils.MAKEUP_VERSION as a string.
                builder.addParameter("contentVer", makeupCollection ? "4.0" : String.valueOf(TemplateUtils.MAKEUP_VERSION));
                builder.addParameter("type", hashTag);
                // Boolean.valueOf(...).toString() gives lowercase "true" or "false" for the
                // inplace parameter.
                builder.addParameter("inplace", Boolean.valueOf(inPlace).toString());
                AppIdentity.addCountry(builder, "country");
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }

            public ShopTheLookResponse parseResponse(String content) {
                try {
                    return new ShopTheLookResponse(content);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * Uses ReplacedEcLinkRequests' first request and parser pair, yielding an IdsInfoResponse;
     * getReplacedEcLinks below uses the other pair from the same class.
     */
    public static RequestTask.Builder<IdsInfoResponse> getIdsInfo(final Collection<String> recomKeys) {
        ViewHelper.checkNotNull(recomKeys, "ids must not be null");
        return NetworkCache.fetch(ReplacedEcLinkRequests.buildReplacedEcLinkRequest(recomKeys), ReplacedEcLinkRequests.replacedEcLinkResponseParser());
    }

    /**
     * Same keys and null check as getIdsInfo, but the ids request and its parser yield a
     * GetReplacedECLinkResponse.
     */
    public static RequestTask.Builder<GetReplacedECLinkResponse> getReplacedEcLinks(final Collection<String> recomKeys) {
        ViewHelper.checkNotNull(recomKeys, "ids must not be null");
        return NetworkCache.fetch(ReplacedEcLinkRequests.buildReplacedEcLinkIdsRequest(recomKeys), ReplacedEcLinkRequests.replacedEcLinkIdsResponseParser());
    }

    /**
     * The mail parameters object is checked and handed to ShareMailRequests; the parser's result
     * is a String.
     */
    public static RequestTask.Builder<String> sendEmail(final ShareMailRequests.Parameters emailContent) {
        ViewHelper.checkNotNull(emailContent, "emailContent must not be null");
        return NetworkCache.fetch(ShareMailRequests.createShareMailRequest(emailContent), ShareMailRequests.createShareMailParser());
    }

    /**
     * Only the collection reference is checked before CustomerRequests builds the request and the
     * parser that yields a CustomerInfoResponse.
     */
    public static RequestTask.Builder<CustomerInfoResponse> getCustomers(final Collection<String> customerIds) {
        ViewHelper.checkNotNull(customerIds, "customerIds must not be null");
        return NetworkCache.fetch(CustomerRequests.buildCustomerRequest(customerIds), CustomerRequests.customerResponseParser());
    }

    /**
     * Only transferFile is checked; name, email and type are forwarded as given, including null,
     * to AiTransferRequest.
     */
    public static RequestTask.Builder<AiTransferResponse> uploadAiFile(final String name, final String email, final String type, final NetworkFile.UploadFile transferFile) {
        ViewHelper.checkNotNull(transferFile, "Ai transfer file must not be null");
        return NetworkCache.fetch(AiTransferRequest.getAiTransferRequest(name, email, type, transferFile), AiTransferRequest.getAiTransferConverter());
    }

    /**
     * Takes no input; ProductInfoRequests supplies both the request and the parser that yields an
     * IbonSettingResponse.
     */
    public static RequestTask.Builder<IbonSettingResponse> getPlatformInfo() {
        return NetworkCache.fetch(ProductInfoRequests.buildProductInfoRequest(), ProductInfoRequests.productInfoResponseParser());
    }

    /**
     * Both halves come from the catalog NetworkRequests class, here the skin care list request and
     * its parser.
     */
    public static RequestTask.Builder<SkincareListInfo> getDiscoveryData() {
        return NetworkCache.fetch(NetworkRequests.getSkincareListRequest(), NetworkRequests.getSkincareListParser());
    }

    public static RequestTask.Builder<BrandUpdateResponse> getDiscoveryDataExtra() {
        return NetworkCache.fetch(NetworkRequests.getBrandSyncRequest(), NetworkRequests.getBrandSyncParser());
    }

    /**
     * No null check on ids, unlike most lookups in this class; NetworkRequests builds the
     * brands-by-id request and the brand list parser.
     */
    public static RequestTask.Builder<BrandListResponse> getDiscoveryByIds(final Collection<String> ids) {
        return NetworkCache.fetch(NetworkRequests.getBrandsByIdRequest(ids), NetworkRequests.getBrandListParser());
    }

    /**
     * Like getDiscoveryByIds but for products, using the products-by-id request and the product
     * list parser, again with no null check.
     */
    public static RequestTask.Builder<ProductListResponse> getDiscoveryByGuids(final Collection<String> ids) {
        return NetworkCache.fetch(NetworkRequests.getProductsByIdRequest(ids), NetworkRequests.getProductListParser());
    }


    /**
     * Takes no input; ConfigRequests2 supplies the request and the parser that yields a
     * GuidListResponse.
     */
    public static RequestTask.Builder<GuidListResponse> getUserInfo() {
        return NetworkCache.fetch(ConfigRequests2.buildConfigRequest(), ConfigRequests2.configResponseParser());
    }

    /**
     * No argument is checked here; the list and contest type are used only inside get(), so a null
     * contestType fails when the provider runs, not when this method is called.
     */
    public static RequestTask.Builder<ContestListResponse> getContestList(final List<String> groupIdList, final ContestType contestType) {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getContestListUrl());

                // The group ids are joined into one guid value by CollectionParams.join instead of
                // being sent as repeated parameters.
                builder.addParameter("guid", CollectionParams.join(groupIdList));
                // With the enum's default names, LOOK is sent as "look" and COLLAGE as "collage";
                // Locale.ENGLISH keeps the lowercasing fixed whatever the device locale is.
                builder.addParameter("type", contestType.toString().toLowerCase(Locale.ENGLISH));
                builder.addParameter("bcLocale", AccountManager.getLocale());
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public ContestListResponse parseResponse(String response) {
                try {
                    return new ContestListResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * Sends the account locale as lang with no fallback, unlike getLanguageConfig, so an empty
     * account locale is sent as it is.
     */
    public static RequestTask.Builder<LocaleConfigResponse> getLocaleConfig() {
        return NetworkCache.fetch(new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLocaleConfigUrl());
                builder.addParameter("lang", AccountManager.getLocale());
                return builder;
            }
        }, new ResponseConverter() {
            @Override
            public Object convert(String response) {
                return parseResponse(response);
            }
            public LocaleConfigResponse parseResponse(String response) {
                try {
                    return new LocaleConfigResponse(response);
                } catch (Throwable e) {
                    throw ViewHelper.toUnchecked(ExceptionWrapper.wrap(e));
                }
            }
        });
    }

    /**
     * The ad unit type, type and locale go to BannerRequests unchecked; its converter yields a
     * CategoryListResponse.
     */
    public static RequestTask.Builder<CategoryListResponse> getBannerAds(final BannerUtils.BannerAdUnitType adUnitType, final String type, final String locale) {
        return NetworkCache.fetch(BannerRequests.createRequest(adUnitType, type, locale), BannerRequests.createResponseConverter());
    }

    /**
     * The first argument is the country parameter provider from ApiRequests, and the second, from
     * vendorListRequest(), fills the converter slot that yields a VendorListResponse.
     */
    public static RequestTask.Builder<VendorListResponse> getRecommendations() {
        return NetworkCache.fetch(ApiRequests.countryParamsProvider(), ApiRequests.vendorListRequest());
    }

    /**
     * Builds the StoreRequests request from the platform id and type; getStoreSettingResponse
     * below uses the same request factory with a plain BaseResponse converter.
     */
    public static RequestTask.Builder<StoreSettingResponse> getItemsByPair(final String platFormId, final String type) {
        return NetworkCache.fetch(StoreRequests.createRequest(platFormId, type), StoreRequests.createResponseConverter());
    }

    /**
     * The barcode keys and country go to BarcodeRequest unchecked, and its converter yields a
     * BarcodeListResponse.
     */
    public static RequestTask.Builder<BarcodeListResponse> getBarcodes(final Collection<String> barcodesKey, final String country) {
        return NetworkCache.fetch(BarcodeRequest.getBarcodeRequest(barcodesKey, country), BarcodeRequest.getBarcodeConverter());
    }

    /**
     * The item keys go to AdUnitRequests2, whose parser yields an AdConfigResponse; the iterable
     * is not checked.
     */
    public static RequestTask.Builder<AdConfigResponse> getItemsByIterable(final Iterable<String> itemKeys) {
        return NetworkCache.fetch(AdUnitRequests2.buildAdUnitRequest(itemKeys), AdUnitRequests2.adUnitResponseParser());
    }

    /**
     * Both strings are checked and then handed to EnvPayloadRequests; getPayloadResponseLazy below
     * sends the same two values from a provider built in this class.
     */
    public static RequestTask.Builder<BaseResponse> getPayloadResponse(final String payloadString,
                                                                       final String serviceEnv) {
        ViewHelper.checkNotNull(payloadString, "payload must not be null");
        ViewHelper.checkNotNull(serviceEnv, "env must not be null");
        return NetworkCache.fetch(EnvPayloadRequests.createRequest(payloadString, serviceEnv), EnvPayloadRequests.createResponseConverter());
    }

    /**
     * All four inputs are checked before ZipUploadRequests builds the upload request, so a missing
     * file reference is caught when the builder is asked for.
     */
    public static RequestTask.Builder<BaseResponse> uploadZipFile(final String secretId,
                                                                  final File zipFile,
                                                                  final String name,
                                                                  final String guid) {
        ViewHelper.checkNotNull(secretId, "secretId must not be null");
        ViewHelper.checkNotNull(zipFile, "zipFile must not be null");
        ViewHelper.checkNotNull(name, "name must not be null");
        ViewHelper.checkNotNull(guid, "guid must not be null");
        return NetworkCache.fetch(ZipUploadRequests.createRequest(secretId, zipFile, name, guid), ZipUploadRequests.createResponseConverter());
    }

    /**
     * All three strings are checked; BrandEmailRequests builds the request and a converter whose
     * result is a String.
     */
    public static RequestTask.Builder<String> sendPayloadEmail(final String brandId, final String email, final String payload) {
        ViewHelper.checkNotNull(brandId, "brandId must not be null");
        ViewHelper.checkNotNull(email, "email must not be null");
        ViewHelper.checkNotNull(payload, "payload must not be null");
        return NetworkCache.fetch(BrandEmailRequests.createRequest(brandId, email, payload), BrandEmailRequests.createResponseConverter());
    }

    /**
     * The guid list is forwarded to MakeupCollectionRequests2 without a check; its parser yields a
     * MakeupCollectionListResponse.
     */
    public static RequestTask.Builder<MakeupCollectionListResponse> getListItems(final List<String> payloadGuidList) {
        return NetworkCache.fetch(MakeupCollectionRequests2.buildMakeupCollectionRequest(payloadGuidList), MakeupCollectionRequests2.makeupCollectionResponseParser());
    }

    /**
     * Builds the payload request inline: payload and env become parameters of
     * YMKNetworkAPI.getPayloadUrl inside get(), and the body parses into a BaseResponse.
     */
    public static RequestTask.Builder<BaseResponse> getPayloadResponseLazy(final String payload,
                                                                           final String env) {
        ViewHelper.checkNotNull(payload, "payload must not be null");
        ViewHelper.checkNotNull(env, "env must not be null");
        return NetworkCache.fetch(new RequestProvider() {
                                      @Override
                                      public UrlBuilder get() {
                                          UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getPayloadUrl());
                                          builder.addParameter("payload", payload);
                                          builder.addParameter("env", env);
                                          return builder;
                                      }
                                  }, new ResponseConverter() {
                                      @Override
                                      public Object convert(String response) {
                                          return parseResponse(response);
                                      }

                                      public BaseResponse parseResponse(String response) {
                                          try {
                                              return new BaseResponse(response);
                                          } catch (Throwable e) {
                                              // This converter throws the wrapped exception
                                              // directly rather than through
                                              // ViewHelper.toUnchecked; Objects.requireNonNull
                                              // turns a null result from ExceptionWrapper.wrap
                                              // into a NullPointerException.
                                              throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
                                          }
                                      }
                                  }
        );
    }

    /**
     * The ids are checked and given to IdsRequests, whose parser yields a
     * TemplateLoader.TemplateResult.
     */
    public static RequestTask.Builder<TemplateResult> getTemplatesByIds(final Collection<String> ids) {
        ViewHelper.checkNotNull(ids, "ids must not be null");
        return NetworkCache.fetch(IdsRequests.buildIdsRequest(ids), IdsRequests.idsResponseParser());
    }

    /**
     * The only method that does not go through NetworkCache.fetch: it builds the
     * RequestTask.Builder directly from MakeupCollectionRequests' request and parser.
     */
    public static RequestTask.Builder<ItemListResponse> getDefaultConfig() {
        return new RequestTask.Builder<>(MakeupCollectionRequests.createRequest(), MakeupCollectionRequests.createResponseParser());
    }

    /**
     * getContestList lowercases the constant's name with an English locale and sends it as the
     * type parameter.
     */
    public enum ContestType {
        LOOK,
        COLLAGE
    }

    /** The store setting of a type and sub type, kept as the plain response. */
    public static RequestTask.Builder<BaseResponse> getStoreSettingResponse(final String type, final String subType) {
        // The constructor reference acts as the converter, so the body is kept as a plain
        // BaseResponse instead of the StoreSettingResponse that getItemsByPair yields from the
        // same request factory.
        return NetworkCache.fetch(StoreRequests.createRequest(type, subType), BaseResponse::new);
    }

    /** The templates of the guids, in the locale, for the content version given. */
    public static RequestTask.Builder<face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FilterListResponse> getTemplateInfos(
            final List<String> guids, final String locale, final String contentVersion) {
        ViewHelper.checkNotNull(guids, "guids must not be null");
        // Only guids is checked; locale and contentVersion are sent as lang and contentVer exactly
        // as given, and the guid list is joined into one guids value by GuidListFormatter.
        return NetworkCache.fetch(() -> {
            UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplatesUrl());
            builder.addParameter("guids", GuidListFormatter.format(guids));
            builder.addParameter("lang", locale);
            builder.addParameter("contentVer", contentVersion);
            return builder;
        }, face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FilterListResponse::new);
    }

    /** What changed in the skin care catalog: the brand sync's brands and their products. */
    public static RequestTask.Builder<BrandUpdateResponse> getCatalog() {
        // Delegates to getDiscoveryDataExtra, so both methods return the same brand sync request
        // and parser.
        return getDiscoveryDataExtra();
    }
}
