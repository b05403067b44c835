/*
 * Second pipeline stage: rejects an empty face rect, saves the avatar crop as a side effect, and
 * returns the padded rect that CropBitmapFunction then crops.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.graphics.Bitmap
import android.graphics.Rect
import io.reactivex.functions.Function

internal class ValidateRectFunction(private val bitmap: Bitmap) : Function<Rect, Rect> {

    override fun apply(t: Rect): Rect = validateRect(t)

    fun validateRect(rect: Rect): Rect {
        if (rect.isEmpty) {
            throw AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
        }

        // The avatar is saved before the size check, so avatarImagePath changes even when the
        // padded rect is then rejected.
        AiBaPhotoScanActivity.cropAndSave(bitmap, rect)

        val padded = AiBaPhotoScanActivity.computePaddedRect(bitmap.width, bitmap.height, rect)
        // Fails unless the padded rect's shorter side exceeds 160.
        if (!AiBaPhotoScanActivity.hasMinimumSize(padded)) {
            throw AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
        }
        return padded
    }
}
