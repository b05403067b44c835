// Stand-in for CLMakeupLiveEyeFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeFilter {
}
