/*
 * Builds the lazy request for fetching ad units by ID, and the converter that parses the reply
 * into a ResultListResponse. The provider assembles the URL and parameters only when its get()
 * runs, so base parameters and country are read at that moment. The converter wraps any parse
 * failure in an unchecked exception.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.Exceptions;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ResultListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.Objects;

/**
 * Constructs request bodies for ad unit fetching APIs
 */
final class AdUnitRequests {
    static RequestProvider createRequest(final Iterable<String> queries, final boolean requireCountry) {
        return new RequestProvider() {
            @Override
            public RequestBuilder get() {
                RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getAdUnitUrl());
                YMKNetworkAPI.addBaseParams(request);

                // One adUnitIDs parameter is added per query, repeated under the same name, and an
                // empty iterable sends none. The loop runs on every get(), so the iterable must be
                // re-iterable.
                for (String query : queries) {
                    request.addParam("adUnitIDs", query);
                }

                request.addParam("contentVer", 4.0);

                if (requireCountry) {
                    AppIdentity.addCountry(request, "country");
                }

                return request;
            }
        };
    }

    static ResponseConverter<ResultListResponse> createResponseConverter() {
        return new ResponseConverter() {
            @Override
            public Object convert(String json) {
                return parseResponse(json);
            }

            public ResultListResponse parseResponse(String json) {
                try {
                    return new ResultListResponse(json);
                } catch (Throwable e) {
                    // requireNonNull keeps this a typed throw expression. Whatever
                    // Exceptions.unchecked returns is thrown, so a checked failure from the
                    // ResultListResponse constructor surfaces as an unchecked one.
                    throw Objects.requireNonNull(Exceptions.unchecked(e));
                }
            }
        };
    }
}
