// Stand-in for the makeup engine's native image buffer; keeps ARGB pixels in Java memory.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;

public class ImageBuffer {
    private int width;
    private int height;
    private int[] pixels = new int[0];

    public ImageBuffer() {
    }

    /** Allocates a cleared buffer of the given size (4 bytes a pixel). */
    public boolean create(long width, long height) {
        if (width < 0 || height < 0) {
            return false;
        }
        this.width = (int) width;
        this.height = (int) height;
        this.pixels = new int[this.width * this.height];
        return true;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public long getBytesPerPixel() {
        return 4;
    }

    /** The ARGB pixels, row by row. */
    public int[] getPixels() {
        return pixels;
    }

    /** Copies the bitmap's pixels in, resizing the buffer to the bitmap. */
    public void copyFromBitmap(Bitmap bitmap) {
        create(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Copies the pixels out into a new bitmap, or returns null for an empty buffer. */
    public Bitmap copyToBitmap() {
        if (width == 0 || height == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Copies another buffer's size and pixels in. */
    public void copyFrom(ImageBuffer other) {
        this.width = other.width;
        this.height = other.height;
        this.pixels = other.pixels.clone();
    }

    /** Decodes an image file into the buffer. */
    public boolean load(String path) {
        Bitmap bitmap = ImageCodec.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        copyFromBitmap(bitmap);
        bitmap.recycle();
        return true;
    }

    /** Encodes the buffer to a file, as PNG when the name ends in .png and as JPEG otherwise. */
    public boolean writeToFile(String path) {
        ImageEncodeParam param = new ImageEncodeParam(100, UIImageOrientation.ImageRotate0);
        if (path.toLowerCase(java.util.Locale.US).endsWith(".png")) {
            param.setFormat(UIImageFormat.FORMAT_PNG);
        }
        return new ImageCodec().encode(path, this, param, null) == UIImageCodecErrorCode.UIIMGCODEC_NOERROR;
    }

    /** Ends the caller's use of this buffer; the pixels stay with the engine image that holds it (Java frees them with it). */
    public void release() {
    }
}
