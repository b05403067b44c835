// Stand-in for CLMakeupLiveLeftRightFlipFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveLeftRightFlipFilter {
}
