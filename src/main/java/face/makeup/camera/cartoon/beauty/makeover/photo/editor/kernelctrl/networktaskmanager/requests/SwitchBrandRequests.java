/*
 * Builds the brand-switch request carrying two brand IDs together with common parameters, locale
 * and country. The reply is parsed with the shared GsonHolder.GSON into a StatusResponse.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.gson.GsonHolder;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StatusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

/**
 * Constructs request bodies for brand switching APIs.
 */
public final class SwitchBrandRequests {
    public static RequestProvider createRequest(String brandId, String switchBrandId) {
        // Nothing is read until the provider is invoked, so the locale code and country reflect
        // the state at that time rather than when the provider was created.
        return () -> buildRequest(brandId, switchBrandId);
    }

    private static RequestBuilder buildRequest(String brandId, String switchBrandId) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getSwitchBrandUrl());
        YMKNetworkAPI.addCommonParams(request);
        request.addParam("lang", Value.getLocaleCode());
        request.addParam("brandId", brandId);
        request.addParam("switchBrandId", switchBrandId);
        AppIdentity.addCountry(request, "country");
        return request;
    }

    public static ResponseConverter<StatusResponse> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(GsonHolder.GSON,
                new com.google.gson.reflect.TypeToken<StatusResponse>() {});
    }
}
