// Stand-in for RenderTarget.
package com.cyberlink.clgpuimage;

public class RenderTarget {
}
