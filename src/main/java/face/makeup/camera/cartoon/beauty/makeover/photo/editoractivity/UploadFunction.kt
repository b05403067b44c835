package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.Timestamp
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache
import io.reactivex.b.g
import io.reactivex.u
import java.io.File

/**
 * Each call builds a new upload task for the same file. It is stamped with the timestamp that the
 * preceding server-timestamp task returned.
 */
class UploadFunction(private val file: File) : g<Timestamp, u<LookListResponse>> {

    override fun apply(t: Timestamp): u<LookListResponse> = upload(t)

    fun upload(timestamp: Timestamp): u<LookListResponse> {
        return NetworkCache.UploadForAiBaTaskBuilder(file, timestamp.timestamp).build()
    }
}
