/*
 * Takes the server timestamp fetched by ProcessFileFunction and builds the AI upload task for the
 * file given at construction. It returns that task's Single of look recommendations.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.Timestamp
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache
import io.reactivex.functions.Function
import io.reactivex.Single
import java.io.File

class UploadFunction(private val file: File) : Function<Timestamp, Single<LookListResponse>> {

    override fun apply(t: Timestamp): Single<LookListResponse> = upload(t)

    fun upload(timestamp: Timestamp): Single<LookListResponse> {
        // Only the timestamp value is read from the response; the file comes from the constructor,
        // so each instance uploads one file.
        return NetworkCache.UploadForAiBaTaskBuilder(file, timestamp.timestamp).build()
    }
}
