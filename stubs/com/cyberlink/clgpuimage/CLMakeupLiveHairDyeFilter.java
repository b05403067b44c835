// Stand-in for the GPU image library's live hair dye filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveHairDyeFilter {
    /** Per-frame hair dye data the engine fills. */
    public static class HairDyeData {
    }
}
