// Stand-in for the native stroke/point engine; holds the image it is given and reports its state.
package com.cyberlink.youcammakeup.jniproxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AthenaEngine {
    private ImageBuffer image;
    private boolean processing;

    public boolean initialize(ImageBuffer source) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            return false;
        }
        image = new ImageBuffer();
        image.copyFrom(source);
        return true;
    }

    public boolean isReady() {
        return image != null;
    }

    /** The plain stand-in applies no effect: a stroke is accepted and leaves the image as it is. */
    public boolean applyStroke(AthenaStrokeType type, int value) {
        return image != null && type != null;
    }

    /** A point is accepted when it lies on the image. */
    public boolean applyPoint(float x, float y) {
        return image != null && x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
    }

    /** Answers from the image: a non-empty image has a face box in its centre. */
    public boolean isFaceDetected() {
        if (image == null) {
            return false;
        }
        FaceRect rect = FaceRect.centreOf((int) image.getWidth(), (int) image.getHeight());
        return rect.getRight() > rect.getLeft() && rect.getBottom() > rect.getTop();
    }

    public boolean isFrameReady() {
        return image != null && !processing;
    }

    public boolean isProcessing() {
        return processing;
    }

    /** The current image as RGBA bytes. */
    public Object readBuffer(boolean update) {
        if (image == null) {
            return null;
        }
        int[] pixels = image.getPixels();
        ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int argb : pixels) {
            buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        buffer.rewind();
        return buffer;
    }

    public void release() {
        if (image != null) {
            image.release();
            image = null;
        }
    }
}
