// Stand-in for OffscreenBuffer.
package com.cyberlink.clgpuimage;

public class OffscreenBuffer {
}
