// Stand-in for CLMakeupLiveFoundationFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFoundationFilter {
}
