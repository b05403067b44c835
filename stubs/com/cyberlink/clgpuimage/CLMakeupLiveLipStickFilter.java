// Stand-in for the GPU image library's live lipstick filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveLipStickFilter {
    /** Per-frame lipstick data the engine fills. */
    public static class LipstickData {
    }
}
