/*
 * Fetches the config GUID list. The provider adds the common and country params to the config URL
 * on each get(). The converter parses the body into a GuidListResponse using this class's own
 * default-settings Gson rather than ApiResponse.GSON.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GuidListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CountryParamHelper;

/**
 * Config Request
 */

public final class ConfigRequests2 {

    // Shared Gson instance
    public static final Gson gson = new GsonBuilder().create();

    static RequestProvider buildConfigRequest() {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getConfigUrl());
                YMKNetworkAPI.addCommonParams(params);
                // CountryParamHelper adds the country under the key "country", after the common
                // params.
                CountryParamHelper.addCountry(params, "country");
                return params;
            }
        };
    }

    static ResponseConverter<GuidListResponse> configResponseParser()
    {
        // The empty-bodied anonymous TypeToken subclass keeps the GuidListResponse type argument
        // available to Gson at runtime.
        return new ResponseConverter.GsonConverter<>(
                gson,
                new TypeToken<GuidListResponse>() {});
    }
}
