/*
 * Builds the request for one store's settings from a brand ID and a store ID, and parses the JSON
 * reply with ApiResponse.GSON into a StoreSettingResponse. The provider builds only when invoked.
 * Only the two IDs are sent, with no base, common, locale or country parameters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.StoreSettingResponse;

/**
 * Constructs request bodies for store APIs.
 */
public final class StoreRequests {
    public static RequestProvider createRequest(String brandId, String storeId) {
        return () -> buildRequest(brandId, storeId);
    }

    private static RequestBuilder buildRequest(String brandId, String storeId) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getStoreSettingUrl());
        request.addParam("brandId", brandId);
        request.addParam("storeId", storeId);

        return request;
    }

    /**
     * Returns the concrete GsonConverter type rather than the ResponseConverter interface that the
     * sibling factories return.
     */
    public static ResponseConverter.GsonConverter<StoreSettingResponse> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(ApiResponse.GSON,
                new com.google.gson.reflect.TypeToken<StoreSettingResponse>() {});
    }
}
