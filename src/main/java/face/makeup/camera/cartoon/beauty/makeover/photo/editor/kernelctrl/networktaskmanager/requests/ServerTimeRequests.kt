/*
 * Gives a request for the server's current timestamp and a parser that reads the reply into
 * Timestamp. The request has no parameters. For that reason one shared ServerTimeRequest object
 * serves every call, and its get() only builds a RequestBuilder for the timestamp URL and logs
 * that URL.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseParser
import com.pf.common.utility.Log
import com.pf.common.utility.RequestBuilder
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.Timestamp

object ServerTimeRequests {

    @JvmField
    val FACTORY = Factory()

    @JvmStatic
    fun createServerTimeRequest(): RequestProvider {
        return FACTORY.createServerTimeRequest()
    }

    @JvmStatic
    fun getResponseParser(): ResponseParser<Timestamp> {
        return FACTORY.responseParser
    }

    class Factory {

        fun createServerTimeRequest(): RequestProvider {
            // The same stateless singleton is returned every time, so callers share one provider
            // object.
            return ServerTimeRequest
        }

        /**
         * Each access creates a new GsonParser for Timestamp.
         */
        val responseParser: ResponseParser<Timestamp>
            get() = ResponseParser.GsonParser<Timestamp>(ApiResponse.GSON, ServerTimeResponseType())

        private object ServerTimeRequest : RequestProvider {

            // Each call returns a new RequestBuilder, so changing one request does not affect
            // another.
            override fun get(): RequestBuilder {
                val request = RequestBuilder(YMKNetworkAPI.getServerTimestampUrl())
                Log.debug("GetServerTimestamp", "GetServerTimestamp request url: " + request.url)

                return request
            }

        }

        private class ServerTimeResponseType : TypeToken<Timestamp>()

    }

}
