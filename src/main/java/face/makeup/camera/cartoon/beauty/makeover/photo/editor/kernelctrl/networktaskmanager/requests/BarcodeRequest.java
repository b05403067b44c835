/*
 * Builds a barcode lookup request and a Gson converter that reads the reply as a
 * BarcodeListResponse. The provider defers building until it is invoked. The barcodes are joined
 * into one parameter and sent with the locale, fixed platform, product and version values, and the
 * caller's customer id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BarcodeListResponse;

import java.util.Collection;

public final class BarcodeRequest {

    public static RequestProvider getBarcodeRequest(Collection<String> barcodes, final String appNameAuthCode) {
        // The collection is captured by reference and joined only when get() runs, so changes made
        // to it before then are included.
        return () -> buildBarcodeRequest(barcodes, appNameAuthCode);
    }

    private static HttpRequest buildBarcodeRequest(Collection barcodes, String appNameAuthCode) {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getBarcodeUrl());

        request.addParam("barcodes", CollectionParams.join(barcodes));
        request.addParam("lang", Value.getLocaleCode());
        // These four fixed values identify the query as a barcode lookup, unlike the
        // appendDefaultParams path used by other requests.
        request.addParam("platform", "all");
        request.addParam("product", "Barcode");
        request.addParam("version", "1.0");
        request.addParam("versiontype", "all");
        request.addParam("customerid", appNameAuthCode);

        return request;
    }

    public static ResponseConverter<BarcodeListResponse> getBarcodeConverter() {
        // The anonymous TypeToken subclass keeps the generic target type at runtime so Gson knows
        // to build a BarcodeListResponse; the shared ApiResponse.GSON instance supplies the
        // parsing settings.
        return new ResponseConverter.GsonConverter<>(ApiResponse.GSON,
                new TypeToken<BarcodeListResponse>() {
                }
        );
    }
}
