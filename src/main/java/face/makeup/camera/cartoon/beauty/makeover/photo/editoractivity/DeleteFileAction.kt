/*
 * Deletes the file and reports its path to Exporter only when the deletion succeeds. It swallows
 * any Throwable, so this cleanup cannot fail the stream.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter
import io.reactivex.functions.Action
import java.io.File

class DeleteFileAction(private val file: File) : Action {
    override fun run() {
        try {
            val p = file.absolutePath
            if (file.delete()) {
                Exporter.notifyFileDeleted(p)
            }
        } catch (_: Throwable) { }
    }
}
