// Stand-in for RTCAudioManager.
package com.cyberlink.clrtc.rtc;

public class RTCAudioManager {
}
