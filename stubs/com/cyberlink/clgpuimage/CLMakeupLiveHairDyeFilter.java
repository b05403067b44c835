// Stand-in for CLMakeupLiveHairDyeFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveHairDyeFilter {
}
