package face.makeup.camera.cartoon.beauty.makeover.photo.editor.core;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;

/** Moves pixels between the engine's buffers and bitmaps. */
public final class ImageBufferBridge {
    private ImageBufferBridge() {
    }

    /** A new bitmap of the buffer's pixels, or null without a buffer. */
    public static Bitmap toBitmap(ImageBuffer buffer) {
        return buffer == null ? null : buffer.copyToBitmap();
    }

    /** A new engine buffer of the bitmap's pixels, or null without a bitmap. */
    public static ImageBuffer fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ImageBuffer buffer = new ImageBuffer();
        buffer.copyFromBitmap(bitmap);
        return buffer;
    }
}
