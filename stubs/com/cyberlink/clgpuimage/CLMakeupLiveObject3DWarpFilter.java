// Stand-in for the GPU image library's live 3D object warp filter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveObject3DWarpFilter {
    /** Per-frame 3D object warp data the engine fills. */
    public static class LiveObject3DWarpMetadata {
    }
}
