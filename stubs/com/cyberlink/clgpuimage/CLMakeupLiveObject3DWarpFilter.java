// Stand-in for CLMakeupLiveObject3DWarpFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveObject3DWarpFilter {
}
