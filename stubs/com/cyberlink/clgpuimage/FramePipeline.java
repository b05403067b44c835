// Stand-in for FramePipeline.
package com.cyberlink.clgpuimage;

public class FramePipeline {
}
