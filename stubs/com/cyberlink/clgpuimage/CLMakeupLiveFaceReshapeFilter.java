// Stand-in for the GPU image library's live face reshape filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceReshapeFilter {
    /** Per-frame face reshape data the engine fills. */
    public static class LiveFaceReshapeMetadata {
    }
}
