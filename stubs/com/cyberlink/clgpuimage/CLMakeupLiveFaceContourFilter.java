// Stand-in for the GPU image library's live face contour filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceContourFilter {
    /** Per-frame face contour data the engine fills. */
    public static class LiveFaceContourMetadata {
    }
}
