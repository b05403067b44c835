// Stand-in for the GPU image library's offscreen buffer; reads back what its renderer draws.
package com.cyberlink.clgpuimage;

import android.graphics.Bitmap;

public class OffscreenBuffer {
    private final int width;
    private final int height;
    private ImageRenderer renderer;

    public OffscreenBuffer(int width, int height, Object sharedContext) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(ImageRenderer renderer) {
        this.renderer = renderer;
    }

    /** The drawn image at the buffer's size, or null when nothing is drawn. */
    public Bitmap getBitmap() {
        Bitmap drawn = renderer == null ? null : renderer.render();
        if (drawn == null) {
            return null;
        }
        if (drawn.getWidth() == width && drawn.getHeight() == height) {
            return drawn.copy(drawn.getConfig(), false); // a read-back, not the renderer's own image
        }
        return Bitmap.createScaledBitmap(drawn, width, height, false);
    }

    public void destroy() {
        renderer = null;
    }
}
