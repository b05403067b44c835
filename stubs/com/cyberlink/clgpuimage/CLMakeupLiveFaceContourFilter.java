// Stand-in for CLMakeupLiveFaceContourFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceContourFilter {
}
