/*
 * Builds the request that lists SKU-set types, and a Gson converter that reads the reply as a
 * SkuSetListResponse. The request uses the default parameters plus content version 2.0, a type
 * list that holds only "SkuSet", and the country. It is built fresh on each get().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.Collection;

public final class SkuSetTypeRequest {
    public static RequestProvider getSkuSetTypeRequest() {
                return () -> buildSkuSetTypeRequest();
    }

    private static HttpRequest buildSkuSetTypeRequest() {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkuSetTypeUrl());

        YMKNetworkAPI.appendDefaultParams(request);

        request.addParam("contentver", 2.0f);

        // A one-element list is passed through GuidListFormatter so the type parameter is
        // formatted the same way as the other list parameters.
        Collection<String> types = Lists.newArrayList("SkuSet");
        request.addParam("type", GuidListFormatter.format(types));
        AppIdentity.appendCountry(request, "country");

        return request;
    }

    public static ResponseConverter<SkuSetListResponse> getSkuSetTypeConverter() {
        // The anonymous TypeToken keeps SkuSetListResponse as the runtime target type for the
        // shared Gson instance.
        return new ResponseConverter.GsonConverter<>(ApiResponse.GSON,
                new TypeToken<SkuSetListResponse>() {
                }
        );
    }
}
