// Stand-in for CLMakeupLiveEyeContactFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveEyeContactFilter {
}
