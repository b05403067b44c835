/*
 * Fourth pipeline stage: pairs the cropped bitmap with Exporter.ExportFormat.DEFAULT, the input
 * that Exporter's saveToFile takes next. It holds no state, so the one shared instance is reused.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.graphics.Bitmap
import android.util.Pair
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter
import io.reactivex.functions.Function

internal class WrapWithFormatFunction private constructor() : Function<Bitmap, Pair<Bitmap, Exporter.ExportFormat>> {

    override fun apply(t: Bitmap): Pair<Bitmap, Exporter.ExportFormat> = wrapWithFormat(t)

    fun wrapWithFormat(bitmap: Bitmap): Pair<Bitmap, Exporter.ExportFormat> {
        return Pair.create(bitmap, Exporter.ExportFormat.DEFAULT)
    }

    companion object {
        val instance: WrapWithFormatFunction = WrapWithFormatFunction()
    }
}
