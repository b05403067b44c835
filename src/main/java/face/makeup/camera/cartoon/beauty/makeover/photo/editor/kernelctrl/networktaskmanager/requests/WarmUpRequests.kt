package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests

import com.pf.common.network.RequestProvider
import com.pf.common.utility.Log
import com.pf.common.utility.RequestBuilder
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI

/**
 * Gives a parameterless request to the warm-up URL. Only the request is provided here; no response
 * parser is offered.
 */
object WarmUpRequests {

    @JvmField
    val FACTORY = Factory()

    private val taskName = "WarmUp"

    @JvmStatic
    fun createWarmUpRequest(): RequestProvider {
        return FACTORY.createWarmUpRequest()
    }

    class Factory {

        fun createWarmUpRequest(): RequestProvider {
            // Every call returns the same stateless singleton.
            return WarmUpRequest
        }

        private object WarmUpRequest : RequestProvider {

            /**
             * Builds a new RequestBuilder on each call and logs its URL under the WarmUp tag.
             */
            override fun get(): RequestBuilder {
                val request = RequestBuilder(YMKNetworkAPI.getWarmUpUrl())
                Log.debug(taskName, "WarmUp request url: " + request.url)

                return request
            }

        }

    }

}
