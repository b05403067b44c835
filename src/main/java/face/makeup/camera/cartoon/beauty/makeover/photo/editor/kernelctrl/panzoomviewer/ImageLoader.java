package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer;

import android.graphics.Bitmap;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;

/** Makes the bitmaps the image view shows from the view engine's images. */
public final class ImageLoader {
    /** Which image a buffer holds. */
    public enum BufferName {
        /** The current image (with the makeup applied). */
        curView,
        /** The original photo. */
        fullSource
    }

    /** A bitmap of an image and the scale it was made at. */
    public static class BufferWrapper {
        public final BufferName name;
        public final Bitmap bitmap;
        public final float scale;

        public BufferWrapper(BufferName name, Bitmap bitmap, float scale) {
            this.name = name;
            this.bitmap = bitmap;
            this.scale = scale;
        }
    }

    /** How a buffer is loaded. */
    public static class LoadOptions {
        /** Load again even when the same image is already shown. */
        public boolean forceUpdate;
        /** The longest side of the bitmap; 0 keeps the image's size. */
        public int maxSide;
    }

    private ImageLoader() {
    }

    /** The bitmap of the named image of the current photo, or null when there is none. */
    public static BufferWrapper load(BufferName name, LoadOptions options) {
        long imageId = StatusManager.getInstance().getImageId();
        EngineImage image = name == BufferName.fullSource
                ? ViewEngine.getInstance().getOriginalBuffer(imageId)
                : ViewEngine.getInstance().getImage(imageId);
        if (image == null) {
            return null;
        }
        float scale = 1f;
        try {
            int maxSide = options != null ? options.maxSide : 0;
            long longer = Math.max(image.getWidth(), image.getHeight());
            if (maxSide > 0 && longer > maxSide) {
                scale = maxSide / (float) longer;
                EngineImage scaled = ViewEngine.getInstance().resize(image, scale);
                image.release();
                image = scaled;
            }
            Bitmap bitmap = image != null ? image.getBitmap() : null;
            return bitmap == null ? null : new BufferWrapper(name, bitmap, scale);
        } finally {
            if (image != null) {
                image.release();
            }
        }
    }
}
