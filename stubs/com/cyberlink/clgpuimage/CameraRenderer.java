// Stand-in for the GPU image library's camera renderer.
package com.cyberlink.clgpuimage;

public class CameraRenderer extends GPUImageRenderer {
    /** Is told the rendered frame rate. */
    public interface RenderFrameRateListener extends GPUImageRenderer.FrameRateListener {
    }
}
