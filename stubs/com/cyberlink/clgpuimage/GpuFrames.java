// Stand-in for the GPU image library's frame pipeline basics (quad vertices, frame receiver, frame).
package com.cyberlink.clgpuimage;

public class GpuFrames {
    /** The full-screen quad in clip space: bottom-left, bottom-right, top-left, top-right. */
    public static final float[] FULL_QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Receives frames. */
    public interface Receiver<T> {
        void onFrame(T frame);
    }

    /** One frame. */
    public static class Frame extends FramePipeline.Frame {
        public Frame(java.nio.ByteBuffer data, int width, int height, int rotation) {
            super(data, width, height, rotation);
        }
    }
}
