package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache
import io.reactivex.b.a_2
import io.reactivex.b.g
import io.reactivex.u
import java.io.File

class ProcessFileFunction : g<File, u<LookListResponse>> {

    override fun apply(t: File): u<LookListResponse> = processFile(t)

    /**
     * A server timestamp is fetched first and then passed to the upload. DeleteFileAction for the
     * exported file is attached to the resulting stream.
     */
    fun processFile(file: File): u<LookListResponse> {
        val delete: a_2 = DeleteFileAction(file)
        return NetworkCache.ServerTimestampTaskBuilder()
            .build()
            .a(UploadFunction(file))
            .b(delete)
    }
}
