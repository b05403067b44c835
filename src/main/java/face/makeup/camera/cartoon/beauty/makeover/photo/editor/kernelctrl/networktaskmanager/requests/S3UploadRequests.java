/*
 * Builds a signed multipart upload of a file and parses the reply with ApiResponse.GSON into a
 * UrlResponse. createUploadRequest reads the expiry and region from the ConsultationModeUnit
 * singleton at once, but the file is read and the signature computed only when the provider is
 * invoked. Each build draws a fresh nonce, so the signature differs from one build to the next.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.internal.Exceptions;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.RequestBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UrlResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.io.File;
import java.security.MessageDigest;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * Construct request bodies for upload APIs.
 */
public final class S3UploadRequests {
    /**
     * The ttl argument is sent as the type parameter. The ttl parameter itself carries the expiry
     * taken from ConsultationModeUnit.
     */
    public static RequestProvider createUploadRequest(File file, boolean forever, String ttl, String project) {
        int expiry = ConsultationModeUnit.getInstance().getTtl();
        String region = ConsultationModeUnit.getInstance().getRegion();
        return createLazyRequest(file, expiry, region, forever, ttl, project);
    }

    private static RequestProvider createLazyRequest(File file, Integer expiry, String region, boolean forever, String ttl, String project) {
        return () -> buildUploadRequest(file, forever, expiry, region, ttl, project);
    }

    private static RequestBuilder buildUploadRequest(File file, boolean forever, Integer expiry, String region, String ttl, String project) {
        RequestBuilder request = new RequestBuilder(YMKNetworkAPI.getUploadFileUrl());
        request.setContentType("multipart/form-data");

        final String nonce = randomNonce();
        try {
            // The whole file is loaded into memory. If reading fails, the catch below rethrows the
            // error unchecked.
            request.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());
            if (!forever) {
                request.addParam("ttl", expiry);
            }
            if (!TextUtils.isEmpty(region)) {
                request.addParam("region", region);
            }
            // The signed ttl part is the expiry when not forever and an empty string when forever.
            // This matches whether the ttl parameter was sent.
            String signature = computeSignature(forever ? file.getName() : file.getName(), nonce, region, forever ? "" : String.valueOf(expiry));
            request.addParam("signature", signature);
            request.addParam("nonce", nonce);
            if (!TextUtils.isEmpty(ttl)) {
                request.addParam("type", ttl);
            }
            if (!TextUtils.isEmpty(project)) {
                request.addParam("project", project);
            }
        } catch (Throwable e) {
            throw Objects.requireNonNull(Exceptions.unchecked(e));
        }

        Log.debug("UploadFileToS3", "upload to S3 url=" + request.getUrl());
        return request;
    }

    public static ResponseConverter<UrlResponse> createResponseConverter() {
        return new ResponseConverter.GsonConverter<>(ApiResponse.GSON,
                new com.google.gson.reflect.TypeToken<UrlResponse>() {});
    }

/* Signature:
 *  cs = (file_name + nonce + region + ttl + env_secret) --> MD5
 */
    private static final String env_secret = "YOUR_SIGNATURE_SECRET";

    static String randomNonce() {
        // Produces ten random letters, so two builds of the same request get different nonces and
        // signatures.
        return RandomStringUtils.randomAlphabetic(10);
    }

    static String computeSignature(String filename, String nonce, String region, String ttl) {
        String computedSignature = "";
        // Example: file a.jpg, nonce abcdefghij, region us and ttl 3600 give a.jpgabcdefghijus3600
        // followed by env_secret as the hashed text. getBytes uses the platform default charset.
        String strClearText = filename + nonce + region + ttl + env_secret;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(strClearText.getBytes());
            byte result[] = digest.digest();

            for (int i = 0; i < result.length; i++) {
                // Each byte becomes exactly two hex digits. For 0x0A, 10 + 256 = 266 is "10a" in
                // base 16 and substring(1) leaves "0a"; the 16 MD5 bytes give 32 characters.
                computedSignature += Integer.toString((result[i] & 0xFF) + 0x100, 16).substring(1);
            }
        } catch (Exception ex) {
            // On failure only a log entry is written. The method returns what was built so far,
            // which is an empty string if no digest was produced.
            Log.e("UploadFileToS3", "There is a error when MD5 encryption executes");
        }

        return computedSignature; // MD5 Hash Code
    }
}
