// Stand-in for ImageFilter.
package com.cyberlink.clgpuimage;

public class ImageFilter {
}
