// Stand-in for the GPU image library's frame pipeline (frames handed from the camera to receivers).
package com.cyberlink.clgpuimage;

import java.nio.ByteBuffer;

public final class FramePipeline {
    private FramePipeline() {
    }

    /** Is told about each frame. */
    public interface Listener<T> extends GpuFrames.Receiver<T> {
    }

    /** Takes each frame. */
    public interface Sink<T> extends GpuFrames.Receiver<T> {
    }

    /** One camera frame: RGBA bytes, size and clockwise turn. */
    public static class Frame {
        private final ByteBuffer data;
        private final int width;
        private final int height;
        private final int rotation;

        public Frame(ByteBuffer data, int width, int height, int rotation) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        public ByteBuffer getData() {
            return data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRotation() {
            return rotation;
        }
    }
}
