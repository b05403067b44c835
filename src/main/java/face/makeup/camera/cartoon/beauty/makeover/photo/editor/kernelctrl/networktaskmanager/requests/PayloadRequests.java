/*
 * Builds a request that sends a brand id and a payload string to the payload endpoint, and
 * converts the JSON reply into a UuidResponse using the shared ApiResponse Gson instance. The
 * lambda provider defers URL assembly until the network layer asks for it, and no basic or common
 * parameters are added.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UuidResponse;

public final class PayloadRequests {
    public static RequestProvider createPayloadRequest(final String brandId, final String payload) {
        return () -> buildPayloadRequest(brandId, payload);
    }

    private static UrlBuilder buildPayloadRequest(final String brandId, final String payload) {
        final UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getPayloadUrl());
        request.addParam("brandId", brandId);
        request.addParam("payload", payload);
        return request;
    }

    public static ResponseConverter<UuidResponse> createPayloadParser() {
        // Uses the same ApiResponse.GSON converter setup as the makeup collection request.
        return new ResponseConverter.JsonConverter<>(
                ApiResponse.GSON,
                new TypeToken<UuidResponse>() {}
        );
    }
}
