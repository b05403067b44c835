// Stand-in for the GPU image library's live 3D eyebrow warp filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowWarpFilter {
    /** Per-frame 3D eyebrow warp data the engine fills. */
    public static class LiveEyebrowWarp3DMetadata {
    }
}
