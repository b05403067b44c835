// Stand-in for the GPU image library's live 3D eyebrow filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowFilter {
    /** Per-frame 3D eyebrow data the engine fills. */
    public static class LiveEyebrow3DMetadata {
    }
}
