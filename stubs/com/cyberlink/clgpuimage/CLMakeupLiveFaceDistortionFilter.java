// Stand-in for the GPU image library's live face distortion filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceDistortionFilter {
    /** Per-frame face distortion data the engine fills. */
    public static class LiveFaceDistortionMetadata {
    }
}
