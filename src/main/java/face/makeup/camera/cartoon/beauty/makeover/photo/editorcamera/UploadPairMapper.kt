/*
 * Wraps each upload response in a Single that pairs it with the upload URL given at construction,
 * so a flatMap keeps the URL alongside the response.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UploadResponse
import io.reactivex.Single
import io.reactivex.functions.Function

class UploadPairMapper
internal constructor(private val uploadUrl: String) : Function<UploadResponse, Single<Pair<String, UploadResponse>>>
{
    override fun apply(response: UploadResponse): Single<Pair<String, UploadResponse>>
    {
        return Single.just(Pair(uploadUrl, response))
    }
}
