// Stand-in for the GPU image library's renderer; keeps the frame and output sizes it is given.
package com.cyberlink.clgpuimage;

public class GPUImageRenderer {
    /** Is told the rendered frame rate. */
    public interface FrameRateListener {
        void onFrameRate(float fps);
    }

    private int frameWidth;
    private int frameHeight;
    private int outputWidth;
    private int outputHeight;

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }
}
