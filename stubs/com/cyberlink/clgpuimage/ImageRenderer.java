// Stand-in for ImageRenderer.
package com.cyberlink.clgpuimage;

public class ImageRenderer {
}
