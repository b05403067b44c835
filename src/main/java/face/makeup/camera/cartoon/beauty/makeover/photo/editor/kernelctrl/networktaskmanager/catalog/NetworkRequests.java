/*
 * Builds the catalog HTTP requests and their Gson parsers for the skincare list, brand sync,
 * brands by id and products by id. Each get...Request returns a RequestProvider whose body runs a
 * private builder, so every call of the provider makes a fresh HttpRequest with the common
 * parameters, not one shared instance. Each parser pairs ApiResponse.GSON with one response type.
 * Nothing here binds a request to its parser, so callers must pick the matching pair, for example
 * getBrandsByIdRequest with getBrandListParser.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseParser;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CollectionParams;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.Collection;

public final class NetworkRequests {

    public static RequestProvider getSkincareListRequest() {
        return NetworkRequests::buildSkincareListRequest;
    }

    private static HttpRequest buildSkincareListRequest() {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkincareListUrl());
        YMKNetworkAPI.addCommonParams(request);
        // Adds the device country under the "country" key. The two by-id builders below do not
        // take this step.
        AppIdentity.putCountryCode(request, "country");
        return request;
    }

    public static ResponseParser<SkincareListInfo> getSkincareListParser() {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson knows to build a
        // SkincareListInfo.
        return new ResponseParser.GsonParser<>(ApiResponse.GSON, new TypeToken<SkincareListInfo>() {
        });
    }

    public static RequestProvider getBrandSyncRequest() {
        return NetworkRequests::buildBrandSyncRequest;
    }

    private static HttpRequest buildBrandSyncRequest() {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getBrandSyncUrl());
        YMKNetworkAPI.addCommonParams(request);
        AppIdentity.putCountryCode(request, "country");
        return request;
    }

    public static ResponseParser<BrandUpdateResponse> getBrandSyncParser() {
        return new ResponseParser.GsonParser<>(ApiResponse.GSON, new TypeToken<BrandUpdateResponse>() {
        });
    }

    public static RequestProvider getBrandsByIdRequest(final Collection<String> brandIds){
        // The lambda captures the collection itself, so its contents are read when the request is
        // built, not when the provider is created.
        return () -> buildBrandsByIdRequest(brandIds);
    }

    private static HttpRequest buildBrandsByIdRequest(final Collection<String> brandIds) {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getBrandsByIdUrl());
        YMKNetworkAPI.addCommonParams(request);
        request.addParam("brandIds", CollectionParams.toParamValue(brandIds));
        return request;
    }

    public static ResponseParser<BrandListResponse> getBrandListParser() {
        return new ResponseParser.GsonParser<>(ApiResponse.GSON, new TypeToken<BrandListResponse>() {
        });
    }

    public static RequestProvider getProductsByIdRequest(final Collection<String> productIds) {
        // The same deferred reading applies: productIds is turned into a parameter only when the
        // provider is invoked.
        return () -> buildProductsByIdRequest(productIds);
    }

    private static HttpRequest buildProductsByIdRequest(final Collection<String> productIds) {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getProductsByIdUrl());
        YMKNetworkAPI.addCommonParams(request);
        request.addParam("productIds", CollectionParams.toParamValue(productIds));
        return request;
    }

    public static ResponseParser<ProductListResponse> getProductListParser() {
        return new ResponseParser.GsonParser<>(ApiResponse.GSON, new TypeToken<ProductListResponse>() {
        });
    }
}
