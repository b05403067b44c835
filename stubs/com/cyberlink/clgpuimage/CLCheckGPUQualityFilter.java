// Stand-in for CLCheckGPUQualityFilter.
package com.cyberlink.clgpuimage;

public class CLCheckGPUQualityFilter {
}
