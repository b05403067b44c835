// Stand-in for the GPU image library's frame rate monitor.
package com.cyberlink.clgpuimage;

public class FrameRateMonitor {
    /** Is told the measured frame rate. */
    public interface Listener extends GPUImageRenderer.FrameRateListener {
    }
}
