/*
 * Builds a multipart upload request that posts an image to a look-transfer endpoint, and a
 * converter that turns the reply into a LookResult. The provider holds the user, platform, product
 * and file, and builds the HttpRequest only when it is invoked. At that point the base domain is
 * read from the init response held by YMKInitDomainHandler. The converter is meant to be used with
 * this provider's response.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookResult;

import java.util.Objects;

final class AiTransferRequest {
    static RequestProvider getAiTransferRequest(final String user,
                                  final String platform,
                                  final String product,
                                  final NetworkFile.UploadFile file) {
        // Nothing is built here; the domain lookup and the parameters happen on each get() call,
        // so a domain that becomes available later is still used.
        return () -> buildAiTransferRequest(user, platform, product, file);
    }

    private static HttpRequest buildAiTransferRequest(String user, String platform, String product, NetworkFile.UploadFile file) {
        // Stays empty when there is no init response, when it has no AI domain, or when the lookup
        // throws. The request is then built with an empty URL instead of failing here.
        String url = "";
        try {
            InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
            if (initResponse != null && initResponse.getAiDomain() != null) {
                // Calls getInitResponse() a second time instead of reusing initResponse, then
                // appends the fixed path to the domain.
                url = YMKInitDomainHandler.getInitResponse().getAiDomain() + "/api/look-transfer";
            }

        } catch (Throwable e) {
            Log.d("AiTransferRequest", "", e);
        }
        HttpRequest request = new HttpRequest(url);

        request.setContentType("multipart/form-data");

        // Each text field is sent only when it is non-empty, so both null and "" leave the
        // parameter out.
        if (!TextUtils.isEmpty(user)) {
            request.addParam("c_id", user);
        }

        if (!TextUtils.isEmpty(platform)) {
            request.addParam("rev", platform);
        }

        if (!TextUtils.isEmpty(product)) {
            request.addParam("classRev", product);
        }

        // The image part is always attached, so file must not be null.
        request.addFile("image", NetworkFile.createFile(file.content), file.mimeType, file.fileName);

        return request;
    }

    static ResponseConverter<LookResult> getAiTransferConverter() {
        return json -> parseAiTransferResponse(json);
    }

    private static LookResult parseAiTransferResponse(String json) {
        try {
            return new LookResult(json);
        } catch (Throwable e) {
            // Any parse failure is passed to ExceptionWrapper.wrap and the result is thrown;
            // requireNonNull turns a null result into a NullPointerException.
            throw Objects.requireNonNull(com.cyberlink.uma.internal.ExceptionWrapper.wrap(e));
        }
    }
}
