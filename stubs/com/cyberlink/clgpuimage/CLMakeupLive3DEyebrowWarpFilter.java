// Stand-in for CLMakeupLive3DEyebrowWarpFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowWarpFilter {
}
