// Stand-in for the GPU image library's image filter; the plain stand-in passes images through unchanged.
package com.cyberlink.clgpuimage;

public class ImageFilter extends BaseFilter {
    private int outputWidth;
    private int outputHeight;
    private boolean initialized;

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void destroy() {
        initialized = false;
    }
}
