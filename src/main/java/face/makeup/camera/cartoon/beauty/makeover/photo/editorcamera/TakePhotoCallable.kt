/*
 * Produces the photo bitmap for an AI transfer shot. It records the camera type for events,
 * notifies consultation mode, and then builds the result bitmap from the captured frame.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import android.graphics.Bitmap
import com.pf.makeupcam.camera.LiveMakeupCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.EventHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import java.util.concurrent.Callable

internal class TakePhotoCallable(private val image: LiveMakeupCtrl.CapturedFrame?) : Callable<Bitmap>
{
    override fun call(): Bitmap
    {
        EventHelper.setCamType(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
        ConsultationModeUnit.Companion.onTakePhoto()
        // The event and consultation calls above run even when this check fails; a null frame, a
        // missing bitmap or a recycled bitmap makes the call throw PreProcessedImageException.
        if (image != null && image.bitmap != null && !image.bitmap.isRecycled)
        {
            val resultBitmap = AiRecommendCameraCtrl.createResultBitmap(image)
            // If createResultBitmap returns null, createFallbackBitmap builds the bitmap from the
            // same frame instead.
            return if (resultBitmap != null) resultBitmap else AiRecommendCameraCtrl.createFallbackBitmap(image)
        }
        throw AiRecommendCameraCtrl.PreProcessedImageException("Pre-ProcessImage failed!")
    }
}
