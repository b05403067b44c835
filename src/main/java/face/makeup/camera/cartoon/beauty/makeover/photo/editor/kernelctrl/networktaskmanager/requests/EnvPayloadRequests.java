/*
 * Sends a payload string tagged with an environment name and parses the reply into a BaseResponse,
 * rethrowing parse failures unchecked. Building is deferred until the provider is invoked, and no
 * base or common parameters are added.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.Exceptions;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;

import java.util.Objects;

/**
 * Constructs request bodies for environment payload APIs.
 */
public final class EnvPayloadRequests {
    public static RequestProvider createRequest(String payload, String vendor) {
        return () -> buildRequest(payload, vendor);
    }

    private static RequestBuilder buildRequest(String payload, String vendor) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getEnvPayloadUrl());
        request.addParam("payload", payload);
        // The vendor argument is sent under the name env.
        request.addParam("env", vendor);

        return request;
    }

    public static ResponseConverter<BaseResponse> createResponseConverter() {
        return EnvPayloadRequests::parseResponse;
    }

    private static BaseResponse parseResponse(String json) {
        try {
            return new BaseResponse(json);
        } catch (Throwable e) {
            // requireNonNull only fixes the type of the throw expression. The exception actually
            // thrown is the one Exceptions.unchecked returns for the parse failure.
            throw Objects.requireNonNull(Exceptions.unchecked(e));
        }
    }
}
