/*
 * Builds the ad-unit request lazily and supplies a converter for its reply. The provider's params
 * are assembled only when get() runs. The converter turns the response body into an
 * AdConfigResponse using ApiResponse.GSON.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.AdConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;

/**
 * AdUnit Request
 */
public final class AdUnitRequests2 {

    public static RequestProvider buildAdUnitRequest(Iterable<String> adUnitIds) {
        return () -> {
            RequestParams params = new RequestParams(YMKNetworkAPI.getAdUnitUrl());
            YMKNetworkAPI.addCommonParams(params);

            // add is called once per id under the same adUnitIDs key, in iteration order, so [a,
            // b] makes two calls. An empty iterable adds no ids.
            for (String adUnitID : adUnitIds) {
                params.add("adUnitIDs", adUnitID);
            }

            return params;
        };
    }

    public static ResponseConverter<AdConfigResponse> adUnitResponseParser() {
        return new ResponseConverter.GsonConverter<>(
                ApiResponse.GSON,
                new TypeToken<AdConfigResponse>() {});
    }
}
