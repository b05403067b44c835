// Stand-in for CLMakeupLiveFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFilter {
}
