// Stand-in for FrameRateMonitor.
package com.cyberlink.clgpuimage;

public class FrameRateMonitor {
}
