// Stand-in for the GPU image library's image holder; without a GL thread, queued work runs at once.
package com.cyberlink.clgpuimage;

public class GPUImage {
    public enum ScaleType {
        CENTER_INSIDE_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER
    }

    private final GPUImageRenderer renderer;
    private ScaleType scaleType = ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER;

    public GPUImage(GPUImageRenderer renderer) {
        this.renderer = renderer;
    }

    public GPUImageRenderer getRenderer() {
        return renderer;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** Runs the work before the next draw; the plain stand-in draws at once, so it runs now. */
    public void runOnDraw(Runnable runnable) {
        runnable.run();
    }

    /** Runs the work after the next draw; the plain stand-in draws at once, so it runs now. */
    public void runOnDrawEnd(Runnable runnable) {
        runnable.run();
    }
}
