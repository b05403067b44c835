// Stand-in for the GPU image library's live eye contact lens filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeContactFilter {
    /** Per-frame eye contact lens data the engine fills. */
    public static class LiveEyeContactMetadata {
    }
}
