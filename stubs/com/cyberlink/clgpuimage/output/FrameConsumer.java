// Stand-in for the GPU image library's frame consumer.
package com.cyberlink.clgpuimage.output;

public interface FrameConsumer<T> extends com.cyberlink.clgpuimage.o.e<T> {
    void accept(T frame);

    default void a(T frame) {
        accept(frame);
    }
}
