/*
 * Builds three SKU queries and their converters: SKUs by GUID (with a cache variant), a SKU tree
 * for one type, and a version-2 by-GUID lookup capped at 30 GUIDs. Each provider defers building
 * to get(). Every builder sends config.accountId as "lang", the template version, SKU format "4.0"
 * and the country, then logs the final URL through ConsultationModeUnit. By-GUID replies are
 * parsed by GetSkusResponse using the config's download type, and tree replies are parsed by Gson
 * into a SkuListResponse.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CollectionParams;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.RequestSkuTask.SkuRequestConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.Collection;
import java.util.Objects;

public final class SkuRequests {

    public static RequestProvider getSkusByGuidRequest(final SkuRequestConfig config) {
        return () -> buildSkusByGuidRequest(config);
    }

    private static HttpRequest buildSkusByGuidRequest(SkuRequestConfig config)  {
        // keepCache picks the cache endpoint. resetLocal is passed to whichever URL getter is
        // chosen.
        final String url = config.keepCache
                        ? YMKNetworkAPI.getSkusByGuidCacheUrl(config.resetLocal)
                        : YMKNetworkAPI.getSkusByGuidUrl(config.resetLocal);
        final HttpRequest request = new HttpRequest(url);
        // skipTemplateCheck selects the MAKEUP_COLLECTION version type; otherwise the DEFAULT one
        // is used.
        YMKNetworkAPI.appendVersionParams(request, config.skipTemplateCheck ?
                Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);

        request.addParam("lang", config.accountId);
        request.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        request.addParam("skuFormatVer", String.valueOf(4.0f));
        // The "guids" parameter is filled from config.excludedIds.
        request.addParam("guids", CollectionParams.join(config.excludedIds));

        // ignoreStatus is sent in both cases. It is true when the caller forces a refresh or SKU
        // downloads are currently blocked, and false otherwise.
        if (config.forceRefresh || SkuManager3.isSkuDownloadBlockedNow()) {
            request.addParam("ignoreStatus", true);
        } else {
            request.addParam("ignoreStatus", false);
        }

        // mainBody="1" is added only for the cache endpoint.
        if (config.keepCache) {
            request.addParam("mainBody", String.valueOf(1));
        }

        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            request.addParam("brandId", ConsultationModeUnit.getBrandId());
        }

        AppIdentity.appendCountry(request, "country");
        ConsultationModeUnit.logDebug("GetSkus", "get sku by guid url=" + request.getUrl());
        return request;
    }

    public static ResponseConverter<GetSkusResponse> getSkusResponseConverter(final SkuRequestConfig config)  {
        // The converter holds config, and the download type is read from it when each reply is
        // parsed.
        return json -> parseSkusResponse(config, json);
    }

    private static GetSkusResponse parseSkusResponse(SkuRequestConfig config, String json) {
        try {
            return new GetSkusResponse(json, config.downloadType);
        } catch (Throwable e) {
            // Parse errors, including a missing "skus" array, are rethrown through
            // ExceptionWrapper.wrap, not returned as null.
            throw Objects.requireNonNull(com.cyberlink.uma.internal.ExceptionWrapper.wrap(e));
        }
    }

    public static RequestProvider getSkuTreeRequest(final String subscriptionId,
                               final SkuRequestConfig config) {
        // subscriptionId is sent as the "type" parameter.
        return () -> buildSkuTreeRequest(config, subscriptionId);
    }

    private static HttpRequest buildSkuTreeRequest(SkuRequestConfig config, String type) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkuTreeUrl());
        // Uses the common parameters, not the version parameters used by the by-GUID request, so
        // no version type is chosen here.
        YMKNetworkAPI.appendCommonParams(request);
        request.addParam("lang", config.accountId);
        request.addParam("type", type);
        request.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        request.addParam("secretIds", CollectionParams.joinSecretIds(config.secretIds));
        request.addParam("skuFormatVer", String.valueOf(4.0f));
        // brandId is always taken from config, unlike the by-GUID request, which adds a brand id
        // only when the brand preference is on.
        request.addParam("brandId", config.brandId);
        AppIdentity.appendCountry(request, "country");
        ConsultationModeUnit.logDebug("GetSkus", "get sku tree url=" + request.getUrl());
        return request;
    }

    public static ResponseConverter<SkuListResponse> getSkuListResponse() {
        return new ResponseConverter.GsonConverter<>(
                ApiResponse.GSON,
                new TypeToken<SkuListResponse>() {}
        );
    }

    public static RequestProvider getSkusByGuidsV2Request(Collection<String> guids,  final SkuRequestConfig config) {
        // The limit is checked when the provider is created, not when it is built. For example, 31
        // GUIDs throw IllegalArgumentException at once, while 30 are accepted. A null collection
        // throws a NullPointerException here.
        if (guids.size() > 30) {
            throw new IllegalArgumentException("getSkuByGuidsV2 api only support "+ 30 + " skus in one query");
        }
        return () -> buildSkusByGuidsV2Request(config, guids);
    }

    private static HttpRequest buildSkusByGuidsV2Request(SkuRequestConfig config,
                                               Collection guids) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkusByGuidsV2Url());
        YMKNetworkAPI.appendCommonParams(request);
        request.addParam("lang", config.accountId);
        request.addParam("makeupVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
        request.addParam("skuFormatVer", String.valueOf(4.0f));

        // Unlike the first by-GUID request, this one sends the given GUIDs themselves in "guids".
        request.addParam("guids", CollectionParams.join(guids));

        AppIdentity.appendCountry(request, "country");
        ConsultationModeUnit.logDebug("GetSkus", "get sku by guid v2 url=" + request.getUrl());
        return request;
    }
}
