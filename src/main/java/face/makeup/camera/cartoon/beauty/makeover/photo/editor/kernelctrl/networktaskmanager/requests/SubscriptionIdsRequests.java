/*
 * Builds the subscription ids request, a parser that accepts only replies whose status is OK, and
 * joins the two into a request builder through NetworkCache. The URL carries only the basic
 * parameters. The parser maps the JSON into GetSubscriptionIdsResponse with Model.fromJson and
 * turns both parse errors and a non-OK status into unchecked exceptions.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.perfectcorp.model.Model;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Unchecked;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

public class SubscriptionIdsRequests {
    private static RequestProvider createBaseRequest() {
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getSubscriptionIdsUrl());
                YMKNetworkAPI.addBasicParams(request);
                return request;
            }
        };
    }

    private static ResponseConverter<GetSubscriptionIdsResponse> createResponseParser() {
        return new ResponseConverter<GetSubscriptionIdsResponse>() {
            @Override
            public GetSubscriptionIdsResponse convert(String data) {
                try {
                    GetSubscriptionIdsResponse response = Model.fromJson(GetSubscriptionIdsResponse.class, data);
                    // The status match ignores case, so "ok" passes; a null status fails, because
                    // equalsIgnoreCase(null) returns false.
                    if (!"OK".equalsIgnoreCase(response.status)) {
                        throw new Throwable("The status is not OK.");
                    }
                    return response;
                } catch (Throwable throwable) {
                    throw Unchecked.of(throwable);
                }
            }
        };
    }

    /**
     * Returns a builder rather than a running task, so the caller configures and starts it; a
     * fresh provider and parser are created on each call.
     */
    public static RequestTask.Builder<GetSubscriptionIdsResponse> getSubscriptionIds() {
        return NetworkCache.buildRequest(createBaseRequest(), createResponseParser());
    }
}
