/*
 * Crops a face region out of a bitmap into a new bitmap with the same pixel config. getFaceImage
 * asks adjustFaceRect for the crop box, which can first widen the detected face rect and then
 * trims one dimension so the box matches a target aspect ratio. getFaceImage then copies that box
 * 1:1 onto a fresh canvas.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

public class FaceImageUtils {

    public static Bitmap getFaceImage(Bitmap srcBitmap, Rect faceRect, UIImageOrientation initOrientation, boolean bEnlargeFaceArea, boolean hd) {
        Log.debug("FaceImageHelper", " getFaceImage with faceRect " + faceRect + " source width " + srcBitmap.getWidth() + " height " + srcBitmap.getHeight() + " bEnlargeFaceArea " + bEnlargeFaceArea);
        final int expectedWidth = 172;
        final int expectedHeight = 211;
        Rect adjustedFaceRect = null;
        // With hd both size arguments are 211, so the target ratio is 1 (square); otherwise it is
        // 172/211, about 0.815.
        if (hd) {
            adjustedFaceRect = FaceImageUtils.adjustFaceRect(faceRect, expectedHeight, expectedHeight, srcBitmap.getWidth(), srcBitmap.getHeight(), bEnlargeFaceArea);
        } else {
            adjustedFaceRect = FaceImageUtils.adjustFaceRect(faceRect, expectedWidth, expectedHeight, srcBitmap.getWidth(), srcBitmap.getHeight(), bEnlargeFaceArea);
        }

        final int newWidth = adjustedFaceRect.right - adjustedFaceRect.left;
        final int newHeight = adjustedFaceRect.bottom - adjustedFaceRect.top;
        // The destination has exactly the crop's size, so drawBitmap copies pixels without
        // scaling.
        RectF dstRect = new RectF(0, 0, newWidth, newHeight);
        final Canvas canvas = new Canvas();
        Bitmap previewBitmap = Bitmaps.createBitmap(newWidth, newHeight, srcBitmap.getConfig());
        canvas.setBitmap(previewBitmap);
        final Paint paint = new Paint();
        // Only the pixels inside adjustedFaceRect are drawn into the new bitmap, and the source
        // bitmap is left as it was.
        canvas.drawBitmap(srcBitmap, adjustedFaceRect, dstRect, paint);

        return previewBitmap;
    }

    private static Rect adjustFaceRect(Rect faceRect, int expectedWidth, int expectedHeight, int bitmapWidth, int bitpmapHeight, boolean bEnlargeFaceArea) {
        // Works on a copy, so the caller's faceRect is not changed.
        Rect adjustedFaceRect = new Rect(faceRect);
        if (bEnlargeFaceArea) {
            // Enlarging adds a quarter of the width on each side and half the height above, and
            // keeps the bottom; e.g. a 100x100 face at (200,200)-(300,300) becomes
            // (175,150)-(325,300), then is clamped to the bitmap.
            int left = faceRect.left - faceRect.width() / 4;
            int right = faceRect.right + faceRect.width() / 4;
            int top = faceRect.top - faceRect.height() / 2;
            int bottom = faceRect.bottom;
            adjustedFaceRect.left = ((left <= 0) ? 0 : left);
            adjustedFaceRect.right = ((right >= bitmapWidth) ? bitmapWidth : right);
            adjustedFaceRect.top = ((top <= 0) ? 0 : top);
            adjustedFaceRect.bottom = ((bottom >= bitpmapHeight) ? bitpmapHeight : bottom);
        }
        int rectWidth = adjustedFaceRect.right - adjustedFaceRect.left;
        int rectHeight = adjustedFaceRect.bottom - adjustedFaceRect.top;
        float dstRatio = (float) expectedWidth / expectedHeight;

        float sx = (float) rectWidth / rectHeight;
        // The second clause makes a landscape box (ratio above 1) keep its height when the target
        // is portrait; e.g. a 200x100 box at ratio 0.815 gets width 81, and its left moves by
        // (int)((200-81)/2.0) = 59.
        if (sx <= dstRatio || (sx > dstRatio && sx > 1 && dstRatio < 1)) {
            //keep height
            int width = (int) (rectHeight * dstRatio);
            // The narrower width is centred horizontally, but never past the left edge. If left
            // plus width reaches the bitmap edge, the height is recomputed from the width instead.
            if (adjustedFaceRect.left + width < bitmapWidth) {
                adjustedFaceRect.left = Math.max(0, adjustedFaceRect.left + (int) ((rectWidth - width) / 2.0));
                adjustedFaceRect.right = adjustedFaceRect.left + width;
            } else {
                int height = (int) (rectWidth / dstRatio);
                adjustedFaceRect.bottom = adjustedFaceRect.top + height;
            }
        } else if (sx > dstRatio) {
            //keep width
            int height = (int) (rectWidth / dstRatio);
            // A 150x150 box at ratio 0.815 has sx 1, which is not above 1, so it lands here; its
            // height becomes (int)(150/0.815) = 184 if that still ends above the bitmap bottom.
            if (adjustedFaceRect.top + height < bitpmapHeight) {
                adjustedFaceRect.bottom = adjustedFaceRect.top + height;
            } else {
                // Otherwise the width shrinks and is centred instead; e.g. 150 becomes 122, left
                // moves right by 14 and the height stays 150.
                int width = (int) (rectHeight * dstRatio);
                adjustedFaceRect.left = adjustedFaceRect.left + (int) ((rectWidth - width) / 2.0);
                adjustedFaceRect.right = adjustedFaceRect.left + width;
            }
        }
        return adjustedFaceRect;
    }
}
