/*
 * Builds the request that fetches the detail of a single content item by ID, with common
 * parameters, locale and country. The JSON reply is parsed with the shared GsonHolder.GSON into a
 * BrandListResponse.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.gson.GsonHolder;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BrandListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

/**
 * Constructs request bodies for getting content detail from server
 */
public final class ContentDetailRequests {
    public static RequestProvider createRequest(String taskId) {
        // The argument, named taskId here, becomes contentId in buildRequest and is sent as the id
        // parameter. The build happens only when the provider is invoked, so locale and country
        // reflect that moment.
        return () -> buildRequest(taskId);
    }

    private static RequestBuilder buildRequest(String contentId) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getContentDetailUrl());

        YMKNetworkAPI.addCommonParams(request);
        request.addParam("lang", Value.getLocaleCode());
        request.addParam("id", contentId);
        AppIdentity.addCountry(request, "country");

        return request;
    }

    public static ResponseConverter<BrandListResponse> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(GsonHolder.GSON,
                new com.google.gson.reflect.TypeToken<BrandListResponse>() {});
    }
}
