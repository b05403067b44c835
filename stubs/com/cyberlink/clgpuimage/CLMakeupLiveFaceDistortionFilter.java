// Stand-in for CLMakeupLiveFaceDistortionFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceDistortionFilter {
}
