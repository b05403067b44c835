// Stand-in for CLMakeupLiveFaceArtFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceArtFilter {
}
