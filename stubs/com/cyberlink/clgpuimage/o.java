// Stand-in for the GPU image library's frame pipeline basics (quad vertices, frame receiver, frame).
package com.cyberlink.clgpuimage;

public class o {
    /** The full-screen quad in clip space: bottom-left, bottom-right, top-left, top-right. */
    public static final float[] a = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Receives frames. */
    public interface e<T> {
        void a(T frame);
    }

    /** One frame. */
    public static class i extends FramePipeline.Frame {
        public i(java.nio.ByteBuffer data, int width, int height, int rotation) {
            super(data, width, height, rotation);
        }
    }
}
