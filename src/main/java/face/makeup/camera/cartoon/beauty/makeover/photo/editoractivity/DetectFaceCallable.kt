/*
 * First pipeline stage: runs face detection on the held bitmap. It fails the Single with
 * PreProcessedImageException when no face is found, so later stages always receive a Rect.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.concurrent.Callable

internal class DetectFaceCallable(private val bitmap: Bitmap) : Callable<Rect> {

    override fun call(): Rect = detectFace()

    fun detectFace(): Rect {
        val rect = AiBaPhotoScanActivity.detectFaceRect(bitmap)
        return rect ?: throw AiBaPhotoScanActivity.PreProcessedImageException("Pre-ProcessImage failed!")
    }
}
