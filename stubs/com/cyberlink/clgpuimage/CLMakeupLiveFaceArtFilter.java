// Stand-in for the GPU image library's live face art filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceArtFilter {
    /** Per-frame face art data the engine fills. */
    public static class LiveFaceArtMetadata {
    }
}
