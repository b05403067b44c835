/*
 * Deletes a file when run and reports its path to Exporter only if the deletion succeeded; any
 * throwable is swallowed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter
import io.reactivex.functions.Action
import java.io.File

internal class DeleteFileAction
internal constructor(private val file: File) : Action
{
    override fun run()
    {
        try
        {
            val p = file.absolutePath

            // delete returns false for a missing file, and in that case nothing is reported.
            if (file.delete())
            {
                Exporter.onFileDeleted(p)
            }
        }
        catch (ignore: Throwable)
        {
        }

    }
}
