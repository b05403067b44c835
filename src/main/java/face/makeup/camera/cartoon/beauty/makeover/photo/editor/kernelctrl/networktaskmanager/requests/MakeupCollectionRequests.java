/*
 * Builds the makeup collection request and a Gson-based converter that maps its JSON reply into an
 * ItemListResponse. The URL takes the version parameters for the MAKEUP_COLLECTION type, the
 * locale, a fixed content version string and the country. The provider is a lambda, so every value
 * is read when the network layer calls it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ItemListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

public final class MakeupCollectionRequests {
    public static RequestProvider createRequest() {
        return () -> buildCollectionRequest();
    }

    private static UrlBuilder buildCollectionRequest() {
        UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getMakeupCollectionUrl());
        YMKNetworkAPI.addVersionParams(request, Value.VersionType.MAKEUP_COLLECTION);
        request.addParam("lang", Value.getLocaleCode());
        // The content version is the literal "4.0" rather than TemplateUtils.contentVersion, so it
        // does not follow the version the other content requests send.
        request.addParam("contentver", "4.0");
        AppIdentity.appendCountry(request, "country");
        return request;
    }

    public static ResponseConverter<ItemListResponse> createResponseParser() {
        return new ResponseConverter.JsonConverter<>(
                ApiResponse.GSON,
                new TypeToken<ItemListResponse>() {}
        );
    }
}
