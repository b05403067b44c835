// Stand-in for CameraRenderer.
package com.cyberlink.clgpuimage;

public class CameraRenderer {
}
