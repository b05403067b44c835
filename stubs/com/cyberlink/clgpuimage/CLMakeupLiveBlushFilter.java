// Stand-in for the GPU image library's live blush filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveBlushFilter {
    /** Per-frame blush data the engine fills. */
    public static class LiveBlushMakeupdata {
    }
}
