/*
 * Builds the brand-activation request from brand, device and advertising IDs plus the device
 * manufacturer and model, and parses the reply into a BrandActivationResponse. createRequest
 * defers building until the provider is invoked. No base or common parameters are added here.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.os.Build;

import com.cyberlink.uma.internal.Exceptions;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.IdEncoder;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BrandActivationResponse;

import java.util.Objects;

/**
 * Constructs request bodies for brand activation APIs
 */
public final class BrandActivationRequests {
    public static RequestProvider createRequest(String brandId, String deviceId, String advertisingId) {
        return () -> buildRequest(brandId, deviceId, advertisingId);
    }

    private static RequestBuilder buildRequest(String brandId, String deviceId, String advertisingId) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getBrandActivationUrl());
        request.addParam("brandId", brandId);
        request.addParam("deviceId", deviceId);
        // Only the advertising ID is passed through IdEncoder.encode before sending; brandId and
        // deviceId go as given.
        request.addParam("advertisingid", IdEncoder.encode(advertisingId));
        request.addParam("vendorName", Build.MANUFACTURER);
        request.addParam("modelName", Build.MODEL);
        request.addParam("decrypt", Boolean.valueOf(true));
        return request;
    }

    public static ResponseConverter<BrandActivationResponse> createResponseConverter() {
        return BrandActivationRequests::parseResponse;
    }

    private static BrandActivationResponse parseResponse(String json) {
        try {
            return new BrandActivationResponse(json);
        } catch (Throwable e) {
            // Any failure from the BrandActivationResponse constructor, checked or not, is
            // rethrown through Exceptions.unchecked. This lets the method reference fit
            // ResponseConverter without declaring exceptions.
            throw Objects.requireNonNull(Exceptions.unchecked(e));
        }
    }
}
