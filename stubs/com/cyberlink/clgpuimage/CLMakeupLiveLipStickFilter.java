// Stand-in for CLMakeupLiveLipStickFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveLipStickFilter {
}
