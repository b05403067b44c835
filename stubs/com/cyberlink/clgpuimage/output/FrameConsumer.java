// Stand-in for the GPU image library's frame consumer.
package com.cyberlink.clgpuimage.output;

public interface FrameConsumer<T> extends com.cyberlink.clgpuimage.GpuFrames.Receiver<T> {
    void accept(T frame);

    default void onFrame(T frame) {
        accept(frame);
    }
}
