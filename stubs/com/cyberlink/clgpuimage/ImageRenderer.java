// Stand-in for the GPU image library's image renderer; the plain stand-in renders the image unchanged.
package com.cyberlink.clgpuimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import javax.microedition.khronos.opengles.GL10;

public class ImageRenderer {
    /** Makes a renderer for a filter. */
    public interface Factory {
        ImageRenderer create(ImageFilter input);
    }

    private final ImageFilter filter;
    private Bitmap image;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public ImageRenderer(ImageFilter filter) {
        this.filter = filter;
    }

    public ImageFilter getFilter() {
        return filter;
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (recycle) {
            bitmap.recycle();
        }
        if (filter != null) {
            if (!filter.isInitialized()) {
                filter.init();
            }
            filter.onOutputSizeChanged(image.getWidth(), image.getHeight());
        }
    }

    public void deleteImage() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    /** Draws one frame; the plain stand-in has nothing to draw on a GL surface. */
    public void onDrawFrame(GL10 gl) {
    }

    /** The image as drawn: turned and flipped as set, the filter leaving pixels as they are. */
    Bitmap render() {
        if (image == null) {
            return null;
        }
        onDrawFrame(null);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation.ordinal() * 90);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
    }
}
