// Stand-in for the GPU image library's live skin smoothing filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveSmoothFilter {
    /** Per-frame skin smoothing data the engine fills. */
    public static class LiveSmoothMetadata {
    }
}
