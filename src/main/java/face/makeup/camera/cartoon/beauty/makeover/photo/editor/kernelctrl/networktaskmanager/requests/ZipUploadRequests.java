/*
 * Builds a multipart request that uploads a zip file with a secret ID, a name and a GUID, and
 * parses the reply into a BaseResponse. The file is read into memory only when the provider is
 * invoked. Both building and parsing rethrow failures as unchecked exceptions.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.Exceptions;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

/**
 * Constructs request bodies for zip uploading APIs.
 */
public final class ZipUploadRequests {
    public static RequestProvider createRequest(String secretId, File file, String zipFileName, String guidName) {
        return () -> buildRequest(secretId, file, zipFileName, guidName);
    }

    private static RequestBuilder buildRequest(String secretId, File zipFile, String zipFileName, String guidName) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getUploadZipUrl());

        try {
            request.setContentType("multipart/form-data");

            request.addParam("secretId", secretId);
            // The file part is labelled with the file's own name on disk. The zipFileName argument
            // is sent separately as the name parameter, so the two can differ.
            request.addFile("zip", FileUtils.readFileToByteArray(zipFile), "application/octet-stream", zipFile.getName());
            request.addParam("name", zipFileName);
            request.addParam("guid", guidName);

            return request;
        } catch (Throwable e) {
            // A failure while reading the file or adding parameters is rethrown through
            // Exceptions.unchecked, so it leaves the provider's get() as an unchecked exception.
            throw Objects.requireNonNull(Exceptions.unchecked(e));
        }
    }

    public static ResponseConverter<BaseResponse> createResponseConverter() {
        return ZipUploadRequests::parseResponse;
    }

    private static BaseResponse parseResponse(String json) {
        try {
            return new BaseResponse(json);
        } catch (Throwable e) {
            throw Objects.requireNonNull(Exceptions.unchecked(e));
        }
    }
}
