/*
 * Third pipeline stage: crops the padded face rect from the held bitmap at a 160-pixel shorter
 * side. A null crop becomes PreProcessedImageException, which fails the Single.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.graphics.Bitmap
import android.graphics.Rect
import io.reactivex.functions.Function

internal class CropBitmapFunction(private val bitmap: Bitmap) : Function<Rect, Bitmap> {
    override fun apply(t: Rect): Bitmap = cropFace(t)

    fun cropFace(rect: Rect): Bitmap {
        val cropped = AiBaPhotoScanActivity.cropFaceRegion(bitmap, rect)
        return cropped ?: throw AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
    }
}
