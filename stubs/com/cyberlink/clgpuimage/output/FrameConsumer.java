// Stand-in for FrameConsumer.
package com.cyberlink.clgpuimage.output;

public class FrameConsumer {
}
