/*
 * Builds multipart upload requests that send an image file to the AI upload endpoint, together
 * with a parser that reads the reply as a UrlResponse. It follows the same factory layout as the
 * timestamped AIBA upload. The difference is that each get() call creates a new random nonce from
 * S3UploadRequests. That nonce goes into the signature together with file name, region and ttl,
 * and is also sent as the "nonce" form field so the server can recheck the signature. Errors while
 * the request is being built are rethrown unchecked.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.cyberlink.uma.internal.Unchecked
import com.google.gson.reflect.TypeToken
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseParser
import com.pf.common.utility.Log
import com.pf.common.utility.RequestBuilder
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UrlResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Objects

object AiUploadRequests {

    /**
     * A shared Factory, exposed as a static field so Java code can reach it.
     */
    @JvmField
    val FACTORY = Factory()

    private val taskName = "UploadForAI"

    @JvmStatic
    fun createUploadRequest(file: File): RequestProvider {
        return FACTORY.createUploadRequest(file)
    }

    @JvmStatic
    fun getResponseParser(): ResponseParser<UrlResponse> {
        return FACTORY.responseParser
    }

    class Factory {

        fun createUploadRequest(file: File): RequestProvider {
            return UploadRequest(file)
        }

        /**
         * Each access creates a new Gson-based parser whose type comes from UploadResponseType.
         */
        val responseParser: ResponseParser<UrlResponse>
            get() = ResponseParser.GsonParser<UrlResponse>(ApiResponse.GSON, UploadResponseType())

        private class UploadRequest internal constructor(private val file: File) : RequestProvider {

            override fun get(): RequestBuilder {
                // ttl and region come from the brand setting at the moment get() runs, not when
                // the request object is created.
                val ttl = ConsultationModeUnit.getBrandSetting().ttl
                val region = ConsultationModeUnit.getBrandSetting().region
                val request = RequestBuilder(YMKNetworkAPI.getUploadForAIUrl())

                request.setContentType("multipart/form-data")
                // The nonce is made once per get() call and is used both for the signature and as
                // a parameter. Calling get() twice therefore gives two different nonces and
                // signatures.
                val nonce = S3UploadRequests.randomNonce()
                try {
                    request.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.name)
                    request.addParameter("ttl", ttl)
                    // An empty or null region leaves the field off the form, yet the same value
                    // still feeds the signature below.
                    if (!TextUtils.isEmpty(region)) {
                        request.addParameter("region", region)
                    }
                    // The argument order must be name, nonce, region, ttl as strings, matching the
                    // other upload requests that use computeSignature.
                    val signature = S3UploadRequests.computeSignature(file.name, nonce, region, ttl.toString())
                    request.addParameter("signature", signature)
                    request.addParameter("nonce", nonce)
                } catch (t: Throwable) {
                    // Any Throwable, including an IOException from reading the file, is rethrown
                    // as an unchecked exception.
                    throw Objects.requireNonNull(Unchecked.of(t))
                }

                Log.debug(taskName, "UploadForAI request url: " + request.url)
                return request
            }

        }

        private class UploadResponseType : TypeToken<UrlResponse>()
    }
}
