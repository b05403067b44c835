// Stand-in for GPUImageRenderer.
package com.cyberlink.clgpuimage;

public class GPUImageRenderer {
}
