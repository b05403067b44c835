// Stand-in for CLMakeupLive3DFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DFilter {
}
