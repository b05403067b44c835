// Stand-in for the GPU image library's live eye makeup filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeFilter {
    /** Per-frame eye makeup data the engine fills. */
    public static class LiveEyeMakeupMetadata {
    }
}
