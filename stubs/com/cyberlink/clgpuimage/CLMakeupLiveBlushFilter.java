// Stand-in for CLMakeupLiveBlushFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveBlushFilter {
}
