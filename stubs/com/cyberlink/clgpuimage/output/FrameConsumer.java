// Stand-in for the GPU image library's frame consumer.
package com.cyberlink.clgpuimage.output;

public interface FrameConsumer<T> {
    void accept(T frame);
}
