// Stand-in for FrameData.
package com.cyberlink.clgpuimage.output;

public class FrameData {
}
