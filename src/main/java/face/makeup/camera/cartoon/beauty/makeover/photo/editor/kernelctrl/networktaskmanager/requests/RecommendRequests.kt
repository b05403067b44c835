/*
 * Builds the request that asks the server for AI product recommendations for an image that has
 * already been uploaded, and gives a parser that reads the reply as a RecommendResponse. Static
 * wrappers pass through to one Factory. The factory returns a RecommendRequest that keeps the
 * image URL and the eyeshadow flag. Its get() adds those values to the request along with the
 * brand id from the consultation brand setting and fixed option values. Any failure while building
 * is rethrown unchecked.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests

import com.cyberlink.uma.internal.Unchecked
import com.google.gson.reflect.TypeToken
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseParser
import com.pf.common.utility.Log
import com.pf.common.utility.RequestBuilder
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.RecommendResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import java.util.Objects

object RecommendRequests {

    @JvmField
    val FACTORY = Factory()

    /**
     * The upload_option value is the same for every request this object builds.
     */
    private val uploadOption = "take_photo"

    private val taskName = "GetAIRecommendProducts"

    @JvmStatic
    fun createRecommendRequest(imageUrl: String, mainColorEyeshadow: Boolean): RequestProvider {
        return FACTORY.createRecommendRequest(imageUrl, mainColorEyeshadow)
    }

    @JvmStatic
    fun getResponseParser(): ResponseParser<RecommendResponse> {
        return FACTORY.responseParser
    }

    class Factory {

        fun createRecommendRequest(imageUrl: String, mainColorEyeshadow: Boolean): RequestProvider {
            return RecommendRequest(imageUrl, mainColorEyeshadow)
        }

        /**
         * A new parser is built on each access. It uses the shared ApiResponse.GSON instance with
         * the RecommendResponseType token.
         */
        val responseParser: ResponseParser<RecommendResponse>
            get() = ResponseParser.GsonParser<RecommendResponse>(ApiResponse.GSON, RecommendResponseType())

        private class RecommendRequest internal constructor(private val imageUrl: String, private val mainColorEyeshadow: Boolean) : RequestProvider {

            override fun get(): RequestBuilder {
                val request = RequestBuilder(YMKNetworkAPI.getAIRecommendProductsUrl())
                try {
                    request.addParameter("imageUrl", imageUrl)
                    // The brand setting is read when get() runs, so the brandId follows the brand
                    // that is current at send time.
                    val brand = ConsultationModeUnit.getBrandSetting()
                    request.addParameter("brandId", brand.brandId)
                    request.addParameter("upload_option", uploadOption)
                    // The redis flag is always sent as the string "true".
                    request.addParameter("redis", true.toString())
                    // The boolean is sent as its string form, "true" or "false".
                    request.addParameter("maincoloreyeshadow", mainColorEyeshadow.toString())
                } catch (t: Throwable) {
                    // Exceptions from adding parameters or reading the brand setting are rethrown
                    // unchecked through Unchecked.of.
                    throw Objects.requireNonNull(Unchecked.of(t))
                }

                Log.debug(taskName, "GetAIRecommendProducts request url: " + request.url)

                return request
            }

        }

        private class RecommendResponseType : TypeToken<RecommendResponse>()
    }

}
