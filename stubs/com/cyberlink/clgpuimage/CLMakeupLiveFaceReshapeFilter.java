// Stand-in for CLMakeupLiveFaceReshapeFilter.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceReshapeFilter {
}
