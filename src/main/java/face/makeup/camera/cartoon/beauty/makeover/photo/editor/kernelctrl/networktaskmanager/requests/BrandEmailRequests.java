/*
 * Builds a request that sends an email address and free text for a brand along with the shared
 * base parameters, and returns the server's reply as a raw string.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * Creates requests for submitting brand-related emails.
 */
final class BrandEmailRequests {
    static RequestProvider createRequest(String brandId, String email, String text) {
        return () -> buildRequest(brandId, email, text);
    }

    private static RequestBuilder buildRequest(String brandId, String email, String text) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getBrandEmailUrl());
        YMKNetworkAPI.addBaseParams(request);
        request.addParam("brandId", brandId);
        request.addParam("email", email);
        // The caller's text is sent under the name payload. Nothing is built until the provider
        // from createRequest is invoked.
        request.addParam("payload", text);
        return request;
    }

    static ResponseConverter<String> createResponseConverter() {
        return new ResponseConverter.StringConverter();
    }
}
