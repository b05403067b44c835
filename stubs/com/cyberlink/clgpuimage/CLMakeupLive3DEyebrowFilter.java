// Stand-in for CLMakeupLive3DEyebrowFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLive3DEyebrowFilter {
}
