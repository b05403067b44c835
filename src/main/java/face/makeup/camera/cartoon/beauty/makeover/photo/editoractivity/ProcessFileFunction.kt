/*
 * Turns the exported image file into an upload. It first fetches a server timestamp, then
 * UploadFunction sends the file with that timestamp and yields the look list response.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.Single
import java.io.File

class ProcessFileFunction : Function<File, Single<LookListResponse>> {

    override fun apply(t: File): Single<LookListResponse> = processFile(t)

    fun processFile(file: File): Single<LookListResponse> {
        // doFinally runs after success, error or disposal, so the exported file is deleted whether
        // or not the upload succeeds.
        val delete: Action = DeleteFileAction(file)
        return NetworkCache.ServerTimestampTaskBuilder()
            .build()
            .flatMap(UploadFunction(file))
            .doFinally(delete)
    }
}
