/*
 * Supplies both halves of a vendor-list call: a RequestProvider that builds an HttpRequest for the
 * vendor list URL with the shared parameters plus a country parameter, and a Gson-based converter
 * that turns the reply into a VendorListResponse. The provider builds a new request on each get()
 * call, so no request object is shared between calls.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.VendorListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

/**
 * A collection of static factory methods for building API requests.
 */
public final class ApiRequests {
    static RequestProvider countryParamsProvider() {
        return new RequestProvider() {

            @Override
            public HttpRequest get() {
                HttpRequest params = new HttpRequest(YMKNetworkAPI.getVendorListUrl());

                // Both additions go onto the same params object, which is the one returned.
                YMKNetworkAPI.addCommonParameters(params);
                AppIdentity.addParameter(params, "country");

                return params;
            }
        };
    }

    static ResponseConverter<VendorListResponse> vendorListRequest() {
        // Parses with the shared ApiResponse.GSON instance, and the anonymous TypeToken subclass
        // gives Gson VendorListResponse as the target type.
        return new ResponseConverter.GsonConverter<>(ApiResponse.GSON,
                new TypeToken<VendorListResponse>() {
                });
    }
}
