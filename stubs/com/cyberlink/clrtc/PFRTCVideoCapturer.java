// Stand-in for PFRTCVideoCapturer.
package com.cyberlink.clrtc;

public class PFRTCVideoCapturer {
}
