/*
 * Builds the brand-settings request for the given brand IDs in the current locale, and parses the
 * reply into a ConsultationListResponse. The provider builds on each get(), reads the locale code
 * at that time and logs the resulting URL through ConsultationModeUnit. No base parameters are
 * added.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.Exceptions;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ConsultationListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.Objects;

/**
 * Constructs request bodies for brand settings APIs.
 */
final class BrandSettingsRequests {
    static RequestProvider createRequest(String brandIds) {
        return new RequestProvider() {
            @Override
            public RequestBuilder get() {
                RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getBrandSettingsUrl());

                // brandIds is sent as a single parameter exactly as passed. It is not split into
                // repeated values the way adUnitIDs are in the ad unit request.
                request.addParam("brandIds", brandIds);
                request.addParam("lang", Value.getLocaleCode());

                ConsultationModeUnit.log("GetBrandSettings", "get brand setting url=" + request.getUrl());
                return request;
            }
        };
    }

    static ResponseConverter<ConsultationListResponse> createResponseConverter() {
        return new ResponseConverter() {
            @Override
            public Object convert(String json) {
                return parseResponse(json);
            }

            public ConsultationListResponse parseResponse(String json) {
                try {
                    return new ConsultationListResponse(json);
                } catch (Throwable t) {
                    // Parse failures from ConsultationListResponse are rethrown unchecked. The raw
                    // convert override hands the parsed object back typed as Object.
                    throw Objects.requireNonNull(Exceptions.unchecked(t));
                }
            }
        };
    }
}
