// Stand-in for Callback.
package com.cyberlink.clrtc;

public class Callback {
}
