/*
 * Maps each bitmap in an RxJava stream to a pair of that bitmap and the default export format, so
 * later export steps receive both together.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import android.graphics.Bitmap
import android.util.Pair
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter
import io.reactivex.functions.Function

internal object BitmapPairMapper : Function<Bitmap, Pair<Bitmap, Exporter.ExportFormat>>
{
    override fun apply(o: Bitmap): Pair<Bitmap, Exporter.ExportFormat>
    {
        return Pair.create(o, Exporter.ExportFormat.DEFAULT)
    }
}
