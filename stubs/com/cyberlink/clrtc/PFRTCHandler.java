// Stand-in for PFRTCHandler.
package com.cyberlink.clrtc;

public class PFRTCHandler {
}
