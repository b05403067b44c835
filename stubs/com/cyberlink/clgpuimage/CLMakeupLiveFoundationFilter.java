// Stand-in for the GPU image library's live foundation filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFoundationFilter {
    /** Per-frame foundation data the engine fills. */
    public static class LiveFoundationData {
    }
}
