/*
 * Builds multipart upload requests that send an image file to the AIBA upload endpoint, together
 * with a parser that reads the reply as a LookListResponse. Callers use the static wrappers, which
 * pass through to the shared Factory. The factory returns an UploadBaRequest that only records the
 * file and the caller's timestamp. The actual request is assembled each time get() runs: it reads
 * the file, reads ttl and region from the consultation brand setting, and signs file name,
 * timestamp, region and ttl with S3UploadRequests.computeSignature. Any failure while the request
 * is being built is rethrown unchecked.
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Objects

object AiBaUploadRequests {

    /**
     * A single Factory instance, exposed as a static field so Java callers can reach it.
     */
    @JvmField
    val FACTORY = Factory()

    /**
     * This is the tag for debug logging, not a request parameter.
     */
    private val taskName = "UploadForAIBA"

    @JvmStatic
    fun createUploadRequest(file: File, timestamp: Long): RequestProvider {
        return FACTORY.createUploadRequest(file, timestamp)
    }

    @JvmStatic
    fun getResponseParser(): ResponseParser<LookListResponse> {
        return FACTORY.responseParser
    }

    class Factory {

        fun createUploadRequest(file: File, timestamp: Long): RequestProvider {
            return UploadBaRequest(file, timestamp)
        }

        /**
         * Each read of this property builds a new GsonParser over ApiResponse.GSON.
         */
        val responseParser: ResponseParser<LookListResponse>
            get() = ResponseParser.GsonParser<LookListResponse>(ApiResponse.GSON, UploadBaResponseType())

        private class UploadBaRequest internal constructor(private val file: File, private val timestamp: Long) : RequestProvider {

            override fun get(): RequestBuilder {
                // The brand setting is read inside get(), not when the request object is created,
                // so a change made between creation and sending shows up in the request.
                val ttl = ConsultationModeUnit.getBrandSetting().ttl
                val region = ConsultationModeUnit.getBrandSetting().region
                val request = RequestBuilder(YMKNetworkAPI.getUploadForAIBAUrl())

                request.setContentType("multipart/form-data")
                try {
                    // The whole file is loaded into memory as a byte array. A missing or
                    // unreadable file throws here and is wrapped by the catch below.
                    request.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.name)
                    request.addParameter("ttl", ttl)
                    // When region is empty it is left out of the form, but it is still passed to
                    // computeSignature, so the server must sign the same value for the signature
                    // to match.
                    if (!TextUtils.isEmpty(region)) {
                        request.addParameter("region", region)
                    }
                    // The signature inputs are all strings in the fixed order name, timestamp,
                    // region, ttl. Because the timestamp is supplied by the caller, two requests
                    // with the same file and timestamp get the same signature.
                    val signature = S3UploadRequests.computeSignature(file.name, timestamp.toString(), region, ttl.toString())
                    request.addParameter("signature", signature)
                    request.addParameter("timestamp", timestamp)
                } catch (t: Throwable) {
                    // Checked exceptions from the file read or the builder are rethrown unchecked
                    // through Unchecked.of, so get() declares no checked exception.
                    throw Objects.requireNonNull(Unchecked.of(t))
                }

                Log.debug(taskName, "UploadForAIBA request url: " + request.url)
                return request
            }

        }

        /**
         * An anonymous-style TypeToken subclass keeps the generic type LookListResponse available
         * at runtime for Gson.
         */
        private class UploadBaResponseType : TypeToken<LookListResponse>()
    }

}
