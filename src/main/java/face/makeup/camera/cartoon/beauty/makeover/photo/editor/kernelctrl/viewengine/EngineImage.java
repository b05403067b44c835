package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;

/**
 * An engine image: the engine's pixel buffer plus a reference count. The creator holds one
 * reference; {@link #retain()} adds one and {@link #release()} drops one, freeing the buffer at
 * zero. {@link #destroy()} and {@link #recycle()} free the buffer at once.
 */
public class EngineImage {
    private ImageBuffer buffer;
    private int refCount = 1;
    private String bufferFileName = "";
    private String sourceFileName = "";

    public EngineImage() {
    }

    public EngineImage(Bitmap bitmap) {
        createBufferFromBitmap(bitmap);
    }

    /** Allocates an empty buffer of the size; bytesPerPixel is 4 for the engine's ARGB. */
    public synchronized boolean create(long width, long height, long bytesPerPixel) {
        freeBuffer();
        buffer = new ImageBuffer();
        return buffer.create(width, height);
    }

    public boolean createBuffer(long width, long height, long bytesPerPixel) {
        return create(width, height, bytesPerPixel);
    }

    public synchronized void createBufferFromBitmap(Bitmap bitmap) {
        freeBuffer();
        buffer = new ImageBuffer();
        buffer.copyFromBitmap(bitmap);
    }

    /** Makes this a copy of the source's pixels. */
    public synchronized void createBufferFromImageBuffer(EngineImage source) {
        freeBuffer();
        buffer = new ImageBuffer();
        if (source != null && source.getImageBuffer() != null) {
            buffer.copyFrom(source.getImageBuffer());
        }
    }

    public void copyFrom(EngineImage source) {
        createBufferFromImageBuffer(source);
    }

    public synchronized void copyFrom(ImageBuffer source) {
        freeBuffer();
        buffer = new ImageBuffer();
        if (source != null) {
            buffer.copyFrom(source);
        }
    }

    /**
     * Joins the bitmap to the image: an image without pixels takes the bitmap's, and an image with
     * pixels writes them into a writable bitmap of its size (the details page reads the session's
     * photos this way).
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        if (buffer != null && bitmap.isMutable() && buffer.getWidth() == bitmap.getWidth() && buffer.getHeight() == bitmap.getHeight()) {
            bitmap.setPixels(buffer.getPixels(), 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return;
        }
        createBufferFromBitmap(bitmap);
    }

    /** A new ARGB_8888 bitmap of the pixels, or null without a buffer. */
    public synchronized Bitmap getBitmap() {
        return buffer == null ? null : buffer.copyToBitmap();
    }

    /**
     * Writes the pixels, turned by the orientation, to a JPEG file; false without a buffer or when
     * the file can't be written.
     */
    public boolean save(String path, com.cyberlink.youcammakeup.jniproxy.UIImageOrientation orientation) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return false;
        }
        int degrees = orientation == null ? 0 : orientation.getDegrees();
        if (degrees != 0) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (java.io.IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /** Copies the pixels into the bitmap, which must have this image's size. */
    public synchronized void copyToBitmap(Bitmap target) {
        if (buffer == null || target == null) {
            return;
        }
        int w = (int) buffer.getWidth();
        int h = (int) buffer.getHeight();
        target.setPixels(buffer.getPixels(), 0, w, 0, 0, Math.min(w, target.getWidth()), Math.min(h, target.getHeight()));
    }

    public void copyTo(Bitmap target) {
        copyToBitmap(target);
    }

    public synchronized ImageBuffer getImageBuffer() {
        return buffer;
    }

    public ImageBuffer getNativeImage() {
        return getImageBuffer();
    }

    public ImageBuffer getBuffer() {
        return getImageBuffer();
    }

    /** A copy of the pixels as a separate engine buffer, or null without a buffer. */
    public synchronized ImageBuffer toImageBuffer() {
        if (buffer == null) {
            return null;
        }
        ImageBuffer copy = new ImageBuffer();
        copy.copyFrom(buffer);
        return copy;
    }

    public synchronized long getWidth() {
        return buffer == null ? 0 : buffer.getWidth();
    }

    public synchronized long getHeight() {
        return buffer == null ? 0 : buffer.getHeight();
    }

    public String getBufferFileName() {
        return bufferFileName;
    }

    public void setBufferFileName(String name) {
        bufferFileName = name == null ? "" : name;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String name) {
        sourceFileName = name == null ? "" : name;
    }

    public synchronized void retain() {
        refCount++;
    }

    public synchronized void release() {
        if (refCount > 0 && --refCount == 0) {
            freeBuffer();
        }
    }

    public synchronized void recycle() {
        destroy();
    }

    public synchronized void destroy() {
        refCount = 0;
        freeBuffer();
    }

    private void freeBuffer() {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
    }
}
