// Stand-in for the makeup engine's overlay state.
package com.cyberlink.youcammakeup.jniproxy;

public class OverlayState {
}
