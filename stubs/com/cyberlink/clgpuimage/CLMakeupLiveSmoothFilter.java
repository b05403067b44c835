// Stand-in for CLMakeupLiveSmoothFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveSmoothFilter {
}
