// Stand-in for the GPU image library's rotations.
package com.cyberlink.clgpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
