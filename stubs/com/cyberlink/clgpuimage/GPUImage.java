// Stand-in for GPUImage.
package com.cyberlink.clgpuimage;

public class GPUImage {
}
