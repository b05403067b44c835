// Stand-in for the GPU image library's rendered frame data.
package com.cyberlink.clgpuimage.output;

import java.nio.ByteBuffer;

public class FrameData {
    public final ByteBuffer data;
    public final int width;
    public final int height;

    public FrameData(ByteBuffer data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
