// Stand-in for the GPU image library's live 3D object filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DFilter {
    /** Per-frame 3D object data the engine fills. */
    public static class LiveObject3DMetadata {
    }
}
