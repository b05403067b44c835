/*
 * Builds a device-info request keyed by store id and gives a parser for its GetDeviceInfoResponse
 * reply. The static wrappers pass through to one Factory. The factory wraps the store id in a
 * StoreIdRequest, and that object's get() adds the id as the only parameter on the device-info
 * URL. Unlike the other request builders, it does no logging and does no exception wrapping.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseParser
import com.pf.common.utility.RequestBuilder
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetDeviceInfoResponse

object StoreRequests2 {

    @JvmField
    val FACTORY = Factory()

    @JvmStatic
    fun createStoreRequest(storeId: String): RequestProvider {
        return FACTORY.createStoreRequest(storeId)
    }

    @JvmStatic
    fun getResponseParser(): ResponseParser<GetDeviceInfoResponse> {
        return FACTORY.responseParser
    }

    class Factory {

        fun createStoreRequest(storeId: String): RequestProvider {
            // Each call makes a new provider that holds the given storeId, unlike the stateless
            // singletons used for requests that take no parameters.
            return StoreIdRequest(storeId)
        }

        /**
         * Each access builds a new parser over ApiResponse.GSON for GetDeviceInfoResponse.
         */
        val responseParser: ResponseParser<GetDeviceInfoResponse>
            get() = ResponseParser.GsonParser<GetDeviceInfoResponse>(ApiResponse.GSON, StoreResponseType())

        private class StoreIdRequest internal constructor(private val storeId: String) : RequestProvider {

            override fun get(): RequestBuilder {
                val request = RequestBuilder(YMKNetworkAPI.getDeviceInfoUrl())
                // The storeId is passed through as given. An empty string is still sent as the
                // parameter value.
                request.addParameter("storeId", storeId)

                return request
            }

        }

        private class StoreResponseType : TypeToken<GetDeviceInfoResponse>()
    }

}
